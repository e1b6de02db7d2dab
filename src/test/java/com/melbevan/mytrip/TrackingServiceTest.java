/*
 * Tests TrackingService by feeding it simulated GPS fixes and checking what it records and
 * announces: distance added to the active trip, wish-list nearby alerts, visit alerts at a place,
 * and their dialog form when the map is in front. Before each test the application's places are
 * limited to the stub service's places with ids up to 7. Most steps use track, which creates a
 * fresh service and sends one fix, because the first test shows that a service stops itself after
 * one accurate fix.
 */
package com.melbevan.mytrip;

import static com.melbevan.mytrip.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.melbevan.mytrip.dto.Trip;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest
{
	@After
	public void settleService() { TestSupport.settle(); }

	/**
	 * LAT1, LNG1 and LAT2, LNG2 are used as the spots near places 1 and 2. The offset of 0.0027
	 * degrees latitude added below is about 300 m.
	 */
	static final double LAT1 = 25.2635, LNG1 = 55.2972, LAT2 = 25.2708, LNG2 = 55.3195;
	FordApplication app;

	@Before
	public void places()
	{
		app = FordApplication.getInstance();
		app.setPlaces(service().places.values().stream().filter(p -> p.id <= 7).collect(Collectors.toList()));
	}

	private void settings()
	{
		app.refreshAppSettings();
		// The settings arrive asynchronously, so this waits for the near distance of 500 served by
		// the stub.
		waitUntil(() -> app.getAppSettings().nearDistance == 500);
	}

	private ShadowNotificationManager notes() { return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)); }

	private void fix(double lat, double lng, float accuracy)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		// The looper is advanced two seconds before each fix is stamped, so successive fixes carry
		// increasing elapsed times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	private TrackingService start()
	{
		TrackingService s = Robolectric.buildService(TrackingService.class).create().get();
		idle();
		return s;
	}

	private void track(double lat, double lng)
	{
		start();
		fix(lat, lng, 10);
	}

	private String title(int id)
	{
		Notification n = notes().getNotification(id);
		return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
	}

	private static float dist(double lat1, double lat2)
	{
		float[] r = new float[1];
		// Gives the distance in metres between two latitudes on the 55.2 meridian; 0.01 degree is
		// about 1.1 km.
		Location.distanceBetween(lat1, 55.2, lat2, 55.2, r);
		return r[0];
	}

	@Test
	public void accurateFixIsHandledOnceAndAddsTheTripsLegs()
	{
		trip("track", -1000, null);
		TrackingService s = start();
		// An 80 m accuracy fix leaves the service running. A 10 m fix at the same spot is handled,
		// and the service then stops itself.
		fix(25.2, 55.2, 80);
		assertFalse(shadowOf(s).isStoppedBySelf());
		fix(25.2, 55.2, 10);
		assertTrue(shadowOf(s).isStoppedBySelf());
		// A fix sent after the service stopped adds nothing, so the distance stays 0.
		fix(25.21, 55.2, 10);
		assertEquals(0, Trip.getActiveTrip().distanceTravelled, 0);
		// Each track call makes a new service with one fix. The legs 25.2 to 25.21 and 25.4 to
		// 25.41 are counted, but the jump from 25.21 to 25.4, about 21 km, is not.
		track(25.21, 55.2);
		track(25.4, 55.2);
		track(25.41, 55.2);
		assertEquals(dist(25.2, 25.21) + dist(25.4, 25.41), Trip.getActiveTrip().distanceTravelled, 0.01);
	}

	@Test
	public void failedConnectionStopsTheServiceCleanly()
	{
		ServiceController<TrackingService> c = Robolectric.buildService(TrackingService.class);
		c.get().onCreate();
		// The controller's lifecycle is bypassed by calling onCreate directly. A failed connection
		// must stop the service, and destroy must then run without error.
		c.get().onConnectionFailed(new ConnectionResult());
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
	}

	@Test
	public void wishListedPlaceNearbyAlertsOnceAndIsCancelledWhenAway()
	{
		app.setFavorites(Collections.singletonMap(1, new Date()));
		// Before settings are fetched, no nearby alert is raised even about 300 m from place 1.
		track(LAT1 + 0.0027, LNG1);
		assertNull(title(1));
		settings();
		// The visit tests below set the arrival time 61000 ms back, which is expected to exceed
		// this stay duration.
		assertEquals(60, app.getAppSettings().atDuration);
		track(LAT1 + 0.0027, LNG1);
		assertEquals("Wish list place nearby", title(1));
		Notification first = notes().getNotification(1);
		track(LAT1 + 0.0027, LNG1);
		// A second fix nearby must leave the same notification object in place. A move to 25.2,
		// 55.2 then cancels it.
		assertSame(first, notes().getNotification(1));
		track(25.2, 55.2);
		assertNull(title(1));
	}

	@Test
	public void stayingAtAPlaceDuringATripRaisesTheVisitAlertOnce()
	{
		settings();
		trip("track", -1000, null);
		track(LAT2, LNG2);
		track(LAT2, LNG2);
		assertNull(title(2));
		// Two fixes at place 2 raise nothing until its arrival time is set 61000 ms in the past.
		// Then the visit alert appears and place 2 joins the trip's visited places.
		app.setAtPlace(2, System.currentTimeMillis() - 61000);
		track(LAT2, LNG2);
		assertEquals("You have arrived", title(2));
		assertTrue(Trip.getActiveTrip().placesVisited.contains(2));
		track(25.2, 55.2);
		assertNull(title(2));
		// Returning to place 2 after leaving must not raise the visit alert again.
		track(LAT2, LNG2);
		assertNull(title(2));
	}

	@Test
	public void withTheMapInFrontAlertsAreDialogsAndNearbyUsesTheRadius()
	{
		app.setFavorites(Collections.singletonMap(1, new Date()));
		trip("track", -1000, null);
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		// Building MapActivity is expected to fetch the settings itself, so the test waits for
		// them instead of calling settings.
		waitUntil(() -> app.getAppSettings().nearDistance == 500);
		track(LAT1 + 0.0027, LNG1);
		assertEquals("Old Fort Museum from your wish list is nearby.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		app.setAtPlace(2, System.currentTimeMillis() - 61000);
		track(LAT2, LNG2);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You are at "));
		// While the map is showing, alerts come as alert dialogs and no notification is posted.
		assertTrue(notes().getAllNotifications().isEmpty());
		track(25.1, LNG1);
		ViewGroup pages = map.findViewById(R.id.pager);
		((ViewGroup)pages.getChildAt(0)).getChildAt(2).performClick();
		// After a fix at 25.1, the control at index 2 on the first page is expected to fill the
		// preview pager with six places within the near radius.
		assertEquals(6, ((ViewPager)map.findViewById(R.id.preview_pager)).getAdapter().getCount());
	}
}
