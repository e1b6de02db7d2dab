/*
 * Robolectric test of the track button's branches. One test walks through them in order: no wish
 * list, an upcoming trip that is kept and then discarded, and an active trip that opens its
 * dashboard.
 */
package com.melbevan.mytrip;

import static com.melbevan.mytrip.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import com.melbevan.mytrip.dto.Trip;
import java.util.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTrackTest
{
	@After
	public void settleService() { TestSupport.settle(); }

	MapActivity a;

	AlertDialog track()
	{
		a.findViewById(R.id.btn_track).performClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void answer(int button)
	{
		track().getButton(button).performClick();
		idle();
	}

	String next()
	{
		Intent i = shadowOf(a).getNextStartedActivity();
		// String concatenation turns a missing trip_id into "null", so a planner without a trip
		// compares equal to its class name plus null.
		return i == null ? null : i.getComponent().getClassName() + i.getStringExtra("trip_id");
	}

	@Test
	public void trackButtonAlertsDiscardsOrKeepsUpcomingAndOpensActiveTrip()
	{
		FordApplication app = FordApplication.getInstance();
		app.setHasShownTutorial(true);
		a = Robolectric.buildActivity(MapActivity.class).setup().get();
		// With no favourites stored, track shows the no-wish-list alert and starts nothing.
		assertEquals(a.getString(R.string.trip_no_wish_list_text), shadowOf(track()).getMessage().toString());
		assertNull(next());
		app.setFavorites(Collections.singletonMap(3, new Date()));
		trip("up", 86400000, null);
		// Negative keeps the upcoming trip and starts nothing; positive discards it and opens the
		// planner.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertNull(next());
		assertTrue(Trip.hasUpcomingTrip());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(TripPlannerActivity.class.getName() + null, next());
		assertFalse(Trip.hasUpcomingTrip());
		trip("act", -60000, null);
		a.findViewById(R.id.btn_track).performClick();
		// An active trip skips the alert and opens its dashboard with its id.
		assertEquals(TripDashboardActivity.class.getName() + "act", next());
	}
}
