/*
 * Robolectric test for the trip list. Two trips come from TestSupport.trip, l1 with a completion
 * date an hour ago and l2 with none; the list is then checked row by row for name, short
 * completion date, active marker and thumbnail, and a tap on the second row must open that trip's
 * timeline.
 */
package com.melbevan.mytrip;

import static com.melbevan.mytrip.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.*;
import java.text.DateFormat;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class TripListActivityTest
{
	@Test
	public void listsTripsAndTapOpensTimeline()
	{
		Date done = new Date(System.currentTimeMillis() - 3600000);
		trip("l1", -86400000, done);
		trip("l2", -86400000, null);
		TripListActivity a = Robolectric.buildActivity(TripListActivity.class).setup().get();
		ListView l = a.findViewById(R.id.trip_list);
		// Rows are read only after idle(), because getChildAt returns only views the list has
		// already laid out.
		idle();
		View r0 = l.getChildAt(0), r1 = l.getChildAt(1);
		assertEquals("l1", ((TextView)r0.findViewById(R.id.trip_name)).getText().toString());
		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(done), ((TextView)r0.findViewById(R.id.trip_date)).getText().toString());
		// The trip with no completion date shows an empty date, and only it shows the active
		// marker.
		assertEquals("", ((TextView)r1.findViewById(R.id.trip_date)).getText().toString());
		assertEquals(View.INVISIBLE, r0.findViewById(R.id.trip_active).getVisibility());
		assertEquals(View.VISIBLE, r1.findViewById(R.id.trip_active).getVisibility());
		// The thumbnail is set later, so the test polls with waitUntil instead of checking at
		// once.
		waitUntil(() -> ((ImageView)r0.findViewById(R.id.thumbnail)).getDrawable() != null);
		r1.performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(TripTimelineActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("l2", i.getStringExtra("trip_id"));
	}
}
