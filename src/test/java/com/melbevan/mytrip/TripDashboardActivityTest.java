/*
 * Robolectric tests for the dashboard of one trip. setUp registers a started, uncompleted trip
 * with one post and a distance of 12345.6, then launches the activity with that trip's id in the
 * trip_id extra. Each test finds controls by their shown text and checks either the trip's stored
 * state or the intent the activity started next.
 */
package com.melbevan.mytrip;

import static com.melbevan.mytrip.TestSupport.service;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.melbevan.mytrip.dto.Trip;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class TripDashboardActivityTest
{
	Trip t = new Trip();
	TripDashboardActivity a;

	@Before
	public void setUp()
	{
		t.id = "dash1";
		t.name = "Coast";
		t.place = service().places.get(3);
		t.startDate = new Date(System.currentTimeMillis() - 60000);
		t.postCount = 1;
		// The dashboard is expected to show 12345.6 as "0012" in the km view: divided by 1000, cut
		// to 12 and zero-padded to four digits.
		t.distanceTravelled = 12345.6;
		t.addToTripList();
		a = Robolectric.buildActivity(TripDashboardActivity.class, new Intent().putExtra("trip_id", t.id)).setup().get();
	}

	View find(String s)
	{
		ArrayList<View> l = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(l, s, View.FIND_VIEWS_WITH_TEXT);
		// findViewsWithText matches any view whose text contains s, ignoring case, and this takes
		// the first; it throws IndexOutOfBoundsException when none match.
		return l.get(0);
	}

	String text(int id) { return ((TextView)a.findViewById(id)).getText().toString(); }

	Intent next(Class<?> c)
	{
		// getNextStartedActivity removes the intent it returns, so successive calls walk through
		// the started activities in order. Passing null skips the class check, which the mail
		// intent needs because ACTION_SENDTO carries no component.
		Intent i = shadowOf(a).getNextStartedActivity();
		if (c != null)
			assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void showsTripAndStopCompletesIt()
	{
		assertEquals("Coast", text(R.id.trip_name));
		assertEquals("1 post", text(R.id.trip_post_count));
		assertEquals("0012", text(R.id.km_travelled));
		find("Stop my trip").performClick();
		assertNotNull(Trip.getTripById(t.id).completionDate);
		assertNull(Trip.getActiveTrip());
		assertTrue(a.isFinishing());
	}

	@Test
	public void timelineInviteAndBannerOpenTheirScreens()
	{
		find("Timeline").performClick();
		assertEquals(t.id, next(TripTimelineActivity.class).getStringExtra("trip_id"));
		find("Invite friends").performClick();
		Intent m = next(null);
		assertEquals(Intent.ACTION_SENDTO, m.getAction());
		assertEquals("Join my trip Coast", m.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is read as a CharSequence extra and must end with the trip's timeline URL.
		assertEquals("Follow my trip Coast: " + t.getTimelineURL(), m.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		a.findViewById(R.id.img_banner_ad).performClick();
		next(Marketing2Activity.class);
	}
}
