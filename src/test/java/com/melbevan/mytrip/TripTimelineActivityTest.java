/*
 * Robolectric test for the timeline screen. With a session token set and a trip registered, the
 * WebView must load that trip's timeline page with the token in an X-Auth-Token header, load
 * further links on the same service itself with that header, and leave other addresses to default
 * handling.
 */
package com.melbevan.mytrip;

import static com.melbevan.mytrip.TestSupport.service;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.*;
import android.widget.TextView;
import com.melbevan.mytrip.dto.Trip;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TripTimelineActivityTest
{
	@Test
	public void loadsTimelineAndSendsTokenWithServiceLinks()
	{
		FordApplication.getInstance().setToken("tok-timeline");
		Trip t = new Trip();
		t.id = "tl1";
		t.name = "Desert";
		t.place = service().places.get(1);
		t.startDate = new Date();
		t.addToTripList();
		TripTimelineActivity a = Robolectric.buildActivity(TripTimelineActivity.class, new Intent().putExtra("trip_id", t.id)).setup().get();
		assertEquals("Desert", ((TextView)a.findViewById(R.id.trip_name)).getText().toString());
		WebView w = a.findViewById(R.id.timeline_webview);
		ShadowWebView s = shadowOf(w);
		assertEquals(BuildCfg.ServiceBaseUrl + "/views/en/timeline/tl1?app=1", s.getLastLoadedUrl());
		assertEquals("tok-timeline", s.getLastAdditionalHttpHeaders().get("X-Auth-Token"));
		String link = BuildCfg.ServiceBaseUrl + "/views/en/timeline/tl2";
		// true means the client loaded the link itself, so the last URL and header are checked
		// again; the link must load exactly as given, with no app=1 added, while a foreign host
		// gets false.
		assertTrue(s.getWebViewClient().shouldOverrideUrlLoading(w, link));
		assertEquals(link, s.getLastLoadedUrl());
		assertEquals("tok-timeline", s.getLastAdditionalHttpHeaders().get("X-Auth-Token"));
		assertFalse(s.getWebViewClient().shouldOverrideUrlLoading(w, "https://example.com/"));
	}
}
