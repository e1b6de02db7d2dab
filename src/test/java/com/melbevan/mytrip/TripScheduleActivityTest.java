/*
 * Robolectric tests for the schedule screen, which is built anew for each test as a field. One
 * test moves the day picker three days ahead, sets 15:07 and turns the calendar switch on before
 * Save, then checks the returned result and both labels; the other checks that Delete cancels and
 * finishes.
 */
package com.melbevan.mytrip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.*;
import java.text.SimpleDateFormat;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class TripScheduleActivityTest
{
	TripScheduleActivity a = Robolectric.buildActivity(TripScheduleActivity.class).setup().get();

	void click(String s)
	{
		ArrayList<View> l = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(l, s, View.FIND_VIEWS_WITH_TEXT);
		// Unlike the other tests' helpers, this clicks the last view whose text contains s,
		// ignoring case.
		l.get(l.size() - 1).performClick();
	}

	String text(int id) { return ((TextView)a.findViewById(id)).getText().toString(); }

	@Test
	public void pickersSetDateAndSaveReturnsItWithCalendarChoice()
	{
		NumberPicker p = a.findViewById(R.id.date_picker);
		// The change listener is called directly with old value 0 and new value 3, which must move
		// the date three days past today.
		shadowOf(p).getOnValueChangeListener().onValueChange(p, 0, 3);
		TimePicker t = a.findViewById(R.id.time_picker);
		t.setHour(15);
		t.setMinute(7);
		a.findViewById(R.id.save_to_calendar_switch).performClick();
		click("Save");
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(r.getBooleanExtra("add_to_calendar", false));
		Date d = (Date)r.getSerializableExtra("date");
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 3);
		// Label and returned date are compared as text in the default locale, so the date must be
		// three days ahead at 3:07 PM; seconds are never compared.
		assertEquals(new SimpleDateFormat("MMMM d, yyyy").format(c.getTime()), text(R.id.tripDate));
		assertEquals(text(R.id.tripDate) + " 3:07 PM", new SimpleDateFormat("MMMM d, yyyy h:mm a").format(d));
		assertEquals("3:07 PM", text(R.id.tripTime));
	}

	@Test
	public void deleteReturnsCancel()
	{
		click("Delete");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}
}
