/*
 * Robolectric tests for the trip planner screen. setUp loads TestSupport's places into the
 * application, signs in and launches the activity; helpers type into the location field, read rows
 * of the suggestion list, press buttons by their text and read the latest alert or started intent.
 * The tests cover the location filter in two locales, the wish-list pick, the input checks,
 * starting and scheduling a trip, the Facebook sign-in detour and inviting friends by mail.
 */
package com.melbevan.mytrip;

import static com.melbevan.mytrip.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.View;
import android.widget.*;
import com.facebook.login.LoginManager;
import com.melbevan.mytrip.dto.Trip;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TripPlannerActivityTest
{
	FordApplication app;
	TripPlannerActivity a;

	@Before
	public void setUp()
	{
		app = FordApplication.getInstance();
		app.setPlaces(new ArrayList<>(service().places.values()));
		signIn();
		a = Robolectric.buildActivity(TripPlannerActivity.class).setup().get();
	}

	TextView tv(int id) { return (TextView)a.findViewById(id); }

	View row(int i, int id)
	{
		// The field is focused and the looper idled before reading, so the list has laid-out rows
		// to return. Per the tests, row 0 holds the wish-list button and matching places begin at
		// row 1.
		tv(R.id.location_name).requestFocus();
		idle();
		return ((ListView)a.findViewById(R.id.location_list)).getChildAt(i).findViewById(id);
	}

	void click(String s)
	{
		ArrayList<View> l = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(l, s, View.FIND_VIEWS_WITH_TEXT);
		// Clicks the first view whose text contains s, ignoring case.
		l.get(0).performClick();
	}

	AlertDialog alert() { return ShadowAlertDialog.getLatestAlertDialog(); }

	String msg() { return shadowOf(alert()).getMessage().toString(); }

	Intent next() { return shadowOf(a).getNextStartedActivity(); }

	/**
	 * Leaves a valid form: the first place matching "park" (id 3, per the start-now test) and the
	 * trip name "Trip".
	 */
	void pick()
	{
		tv(R.id.location_name).setText("park");
		row(1, R.id.location_cell).performClick();
		tv(R.id.trip_name).setText("Trip");
	}

	@Test
	public void locationListFiltersByLanguageAndTakesWishListPick()
	{
		tv(R.id.location_name).setText("PARK");
		// "PARK" gives two entries, the wish-list row and Creek Park, so the filter ignores case.
		assertEquals(2, ((ListView)a.findViewById(R.id.location_list)).getCount());
		assertEquals("Creek Park", ((TextView)row(1, R.id.location_name)).getText().toString());
		Locale l = Locale.getDefault();
		try
		{
			// The default locale is switched to Arabic and restored in finally, so later steps and
			// tests keep English; the Arabic query must find the place by its Arabic name.
			Locale.setDefault(new Locale("ar"));
			tv(R.id.location_name).setText("الخور");
			assertEquals("حديقة الخور", ((TextView)row(1, R.id.location_name)).getText().toString());
		}
		finally
		{
			Locale.setDefault(l);
		}
		row(0, R.id.wish_list).performClick();
		Intent w = shadowOf(a).getNextStartedActivityForResult().intent;
		assertTrue(w.getBooleanExtra("return_item", false));
		// The wish list answers with place id 5, which must fill the field with Gold Market; a
		// cancelled result with null data afterwards must leave the selection at id 5.
		shadowOf(a).receiveResult(w, Activity.RESULT_OK, new Intent().putExtra("place_id", 5));
		assertEquals("Gold Market", tv(R.id.location_name).getText().toString());
		shadowOf(a).receiveResult(w, Activity.RESULT_CANCELED, null);
		assertEquals(5, a._current.id);
	}

	@Test
	public void checksRefuseMissingLocationThenName()
	{
		click("Start now");
		// With nothing picked, the location error comes first; only after a pick with an empty
		// name does the name error show.
		assertEquals(a.getString(R.string.error_no_trip_location), msg());
		pick();
		tv(R.id.trip_name).setText("");
		click("Start now");
		assertEquals(a.getString(R.string.error_no_trip_name), msg());
	}

	@Test
	public void startNowCreatesActiveTripAndOpensDashboard()
	{
		// A stored Facebook token lets Start now submit at once; without one a sign-in alert comes
		// first, as the next test shows.
		app.setFacebookInfo("fb-test-alice", "Alice Walker");
		pick();
		click("Start now");
		// Creation finishes later, so the test polls until an active trip exists, then checks that
		// the service stored it with place 3.
		waitUntil(() -> Trip.getActiveTrip() != null);
		String id = Trip.getActiveTrip().id;
		assertEquals(3, service().trips.get(id).placeId);
		Intent i = next();
		assertEquals(TripDashboardActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getStringExtra("trip_id"));
	}

	@Test
	public void withoutFacebookTokenSignsInThenSubmits()
	{
		pick();
		click("Start now");
		// Confirming the alert starts the sign-in for a result. Answering with a token string
		// makes the CallbackManager report success, after which the name for that token must be
		// stored and the trip submitted.
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent fb = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(fb, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-test-alice"));
		waitUntil(() -> Trip.getActiveTrip() != null);
		assertEquals("Alice Walker", app.getFbName());
		assertTrue(service().trips.containsKey(Trip.getActiveTrip().id));
	}

	@Test
	public void scheduleStoresUpcomingTripAndOpensCalendar()
	{
		app.setFacebookInfo("fb-test-alice", "Alice Walker");
		pick();
		click("Schedule");
		Intent s = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(TripScheduleActivity.class.getName(), s.getComponent().getClassName());
		// The date is one day ahead. The stored start time is compared in whole seconds, and with
		// add_to_calendar set the planner must then open a calendar insert titled with the trip
		// name.
		Date d = new Date(System.currentTimeMillis() + 86400000);
		shadowOf(a).receiveResult(s, Activity.RESULT_OK, new Intent().putExtra("date", d).putExtra("add_to_calendar", true));
		waitUntil(() -> Trip.hasUpcomingTrip());
		assertEquals(d.getTime() / 1000, Trip.getTrips().get(0).startDate.getTime() / 1000);
		Intent c = next();
		assertEquals(Intent.ACTION_INSERT, c.getAction());
		assertEquals("Trip", c.getStringExtra("title"));
	}

	@Test
	public void inviteFriendsMailsOrShowsNoMailAlert()
	{
		click("Invite friends");
		Intent i = next();
		assertEquals(Intent.ACTION_SENDTO, i.getAction());
		assertEquals("mailto:", i.getDataString());
		// checkActivities(true) makes startActivity throw when no activity resolves the intent, so
		// the second invite must fall back to the no-email alert.
		shadowOf(a.getApplication()).checkActivities(true);
		click("Invite friends");
		assertEquals(a.getString(R.string.no_email_client), msg());
	}
}
