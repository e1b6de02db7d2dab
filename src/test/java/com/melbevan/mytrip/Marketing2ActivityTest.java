/*
 * Drives the trip dashboard under Robolectric. A trip with id m2 is stored, and the dashboard for
 * it is built and its banner ad is clicked. The activity that the click starts is then built from
 * the recorded intent, so that its web view URL and its close control can be checked.
 */
package com.melbevan.mytrip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melbevan.mytrip.dto.Trip;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Marketing2ActivityTest
{
	@Test
	public void dashboardBannerOpensTripBanner()
	{
		Trip t = new Trip();
		t.id = "m2";
		t.name = "Coast";
		t.startDate = new Date();
		// The trip is added before the dashboard is built, because the dashboard is opened by the
		// trip_id extra m2.
		t.addToTripList();
		Intent i = new Intent(FordApplication.getInstance(), TripDashboardActivity.class).putExtra("trip_id", "m2");
		TripDashboardActivity d = Robolectric.buildActivity(TripDashboardActivity.class, i).setup().get();
		d.findViewById(R.id.img_banner_ad).performClick();
		Marketing2Activity a = Robolectric.buildActivity(Marketing2Activity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		WebView w = a.findViewById(R.id.web_view);
		// The URL is read from the shadow web view. Then the sibling at index 2 under the web
		// view's parent is clicked, and that click must finish the activity.
		assertEquals(a.getString(R.string.trip_banner_url), shadowOf(w).getLastLoadedUrl());
		((ViewGroup)w.getParent()).getChildAt(2).performClick();
		assertTrue(a.isFinishing());
	}
}
