/*
 * Tests the profile overview screen: its posts and trips tabs, their counts and rows, and the
 * controls beside the user name that open profile settings or a help page. Posts are put straight
 * into the stub service's list and trips are stored through TestSupport.trip, both before the
 * activity is built.
 */
package com.melbevan.mytrip;

import static com.melbevan.mytrip.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubservice.StubRestService;

@RunWith(RobolectricTestRunner.class)
public class ProfileOverviewActivityTest
{
	static String user()
	{
		return signIn();
	}

	ProfileOverviewActivity open() { return Robolectric.buildActivity(ProfileOverviewActivity.class).setup().get(); }

	static String text(View v) { return ((TextView)v).getText().toString(); }

	/**
	 * Builds a row straight from the list's adapter with no recycled view, so rows can be checked
	 * without laying out the list.
	 */
	static View row(android.app.Activity a, int list, int i) { ListView l = a.findViewById(list); return l.getAdapter().getView(i, null, l); }

	static void post(String tok, String msg)
	{
		StubRestService.Post p = new StubRestService.Post();
		p.userToken = tok;
		p.message = msg;
		service().posts.add(p);
	}

	@Test
	public void postsTabListsAndCountsMyPosts()
	{
		String tok = user();
		post(tok, "One");
		// A post under another token sits between the user's two posts. The list must therefore
		// filter by token and keep order, giving two rows, One then Two.
		post("x", "Not mine");
		post(tok, "Two");
		ProfileOverviewActivity a = open();
		ListView l = a.findViewById(R.id.post_list);
		// Posts arrive asynchronously, so the row count is awaited before the counter and the rows
		// are read.
		waitUntil(() -> l.getAdapter().getCount() == 2);
		assertEquals("2", text(a.findViewById(R.id.post_count)));
		assertEquals("One", text(row(a, R.id.post_list, 0).findViewById(R.id.description)));
		assertEquals("Two", text(row(a, R.id.post_list, 1).findViewById(R.id.description)));
	}

	@Test
	public void tripsTabListsStoredTripsAndOpensTimeline()
	{
		user();
		// Both trips started a minute ago. done has a completion date and now has none, so only
		// now should show the active marker.
		trip("done", -60000, new Date());
		trip("now", -60000, null);
		ProfileOverviewActivity a = open();
		assertEquals("2", text(a.findViewById(R.id.trip_count)));
		a.findViewById(R.id.trips_tab).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.trip_list).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.post_list).getVisibility());
		View done = row(a, R.id.trip_list, 0), now = row(a, R.id.trip_list, 1);
		assertEquals("done", text(done.findViewById(R.id.trip_name)));
		assertEquals(View.INVISIBLE, done.findViewById(R.id.trip_active).getVisibility());
		assertEquals(View.VISIBLE, now.findViewById(R.id.trip_active).getVisibility());
		// Clicking the active trip's row must open the timeline, with that trip's id as trip_id.
		now.performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(TripTimelineActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("now", i.getStringExtra("trip_id"));
		a.findViewById(R.id.posts_tab).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.post_list).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.trip_list).getVisibility());
	}

	@Test
	public void settingsButtonOpensProfileSettings()
	{
		user();
		ProfileOverviewActivity a = open();
		((ViewGroup)a.findViewById(R.id.user_name).getParent()).getChildAt(3).performClick();
		// Child index 3 beside the user name opens ProfileActivity without show_extras, so that
		// screen keeps its title bar and its start control opens no map.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), i.getComponent().getClassName());
		assertFalse(i.hasExtra("show_extras"));
	}

	@Test
	public void settingsOpensHelpPageOfTheLanguage()
	{
		Locale l = Locale.getDefault();
		user();
		try
		{
			// Arabic is expected to load the ar help page, while French is expected to fall back
			// to en.
			for (String lang : new String[] { "ar", "fr" })
			{
				Locale.setDefault(new Locale(lang));
				ProfileOverviewActivity a = open();
				((ViewGroup)a.findViewById(R.id.user_name).getParent()).getChildAt(2).performClick();
				// Child index 2 beside the user name shows a WebViewDialog titled Help rather than
				// starting an activity.
				WebViewDialog d = (WebViewDialog)ShadowDialog.getLatestDialog();
				assertEquals("Help", text(d.findViewById(R.id.page_title)));
				assertEquals(BuildCfg.ServiceBaseUrl + "/views/" + (lang.equals("ar") ? "ar" : "en") + "/help",
					shadowOf((WebView)d.findViewById(R.id.web_view)).getLastLoadedUrl());
			}
		}
		finally
		{
			Locale.setDefault(l);
		}
	}
}
