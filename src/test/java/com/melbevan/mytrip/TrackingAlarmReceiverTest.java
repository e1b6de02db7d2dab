/*
 * Tests the alarm that drives location tracking. A boot broadcast must schedule a repeating
 * wake-up alarm aimed at TrackingAlarmReceiver. Each firing of that alarm may start
 * TrackingService and announce a trip that has started. fire triggers the next scheduled alarm
 * through the shadow alarm manager and idles the main looper, so the receiver's work finishes
 * before the asserts run.
 */
package com.melbevan.mytrip;

import static com.melbevan.mytrip.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.melbevan.mytrip.dto.Trip;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TrackingAlarmReceiverTest
{
	@After
	public void settleService() { TestSupport.settle(); }

	private FordApplication app() { return FordApplication.getInstance(); }

	private ShadowAlarmManager alarms() { return shadowOf((AlarmManager)app().getSystemService(Context.ALARM_SERVICE)); }

	private Intent started() { return shadowOf(app()).getNextStartedService(); }

	private void fire()
	{
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		idle();
	}

	@Test
	public void bootArmsTheRepeatingAlarmToTheReceiver()
	{
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// The alarm uses elapsed realtime with wake-up and repeats every 60000 ms, which is one
		// minute.
		assertEquals(60000, alarm.getIntervalMs());
		assertEquals(TrackingAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void alarmAnnouncesAnActiveTripOnceAndStartsTracking()
	{
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		View tracking = map.findViewById(R.id.btn_tracking);
		assertEquals(View.GONE, tracking.getVisibility());
		Trip trip = new Trip();
		trip.id = "alarm-trip";
		trip.name = "Coast run";
		// The trip began a second ago, so the first alarm finds it active, and the map's tracking
		// button must then become visible.
		trip.startDate = new Date(System.currentTimeMillis() - 1000);
		trip.addToTripList();
		fire();
		assertEquals(View.VISIBLE, tracking.getVisibility());
		NotificationManager nm = (NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The start notification uses id 9000000 and carries the trip's name as its text.
		assertEquals("Coast run", shadowOf(nm).getNotification(9000000).extras.getString(Notification.EXTRA_TEXT));
		assertTrue(Trip.getActiveTrip().didNotifyStart);
		assertEquals(TrackingService.class.getName(), started().getComponent().getClassName());
		// After notifications are cleared, a second firing must post nothing, because the trip is
		// already marked as notified.
		nm.cancelAll();
		fire();
		assertNull(shadowOf(nm).getNotification(9000000));
	}

	@Test
	public void alarmStartsTrackingOnlyWithWishListAlertsOrATrip()
	{
		// With wish list alerts off and no trip set up in this test, the receiver is expected to
		// start no service. Turning alerts on must be enough to start one.
		app().sendBroadcast(new Intent(app(), TrackingAlarmReceiver.class));
		idle();
		assertNull(started());
		app().setWishlistAlertsEnabled(true);
		app().sendBroadcast(new Intent(app(), TrackingAlarmReceiver.class));
		idle();
		assertNotNull(started());
	}
}
