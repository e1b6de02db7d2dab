/*
 * Robolectric tests for LandingActivity's language toggles and next button. Each test gets a
 * freshly set-up activity from setUp.
 */
package com.melbevan.mytrip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest
{
	LandingActivity a;

	@Before
	public void setUp()
	{
		a = Robolectric.buildActivity(LandingActivity.class).setup().get();
	}

	ToggleButton t(int id)
	{
		return (ToggleButton)a.findViewById(id);
	}

	String next()
	{
		return ((Button)a.findViewById(R.id.btn_next)).getText().toString();
	}

	@Test
	public void nextLabelFollowsTheLanguage()
	{
		ToggleButton en = t(R.id.lang_english), ar = t(R.id.lang_arabic);
		assertTrue(en.isChecked());
		assertEquals("Next", next());
		// The toggles behave as a radio pair: clicking Arabic unchecks English and switches the
		// label to the Arabic text.
		ar.performClick();
		assertFalse(en.isChecked());
		assertTrue(ar.isChecked());
		assertEquals("التالي", next());
		// Clicking the toggle that is already checked leaves it checked.
		ar.performClick();
		assertTrue(ar.isChecked());
		en.performClick();
		assertTrue(en.isChecked());
		assertFalse(ar.isChecked());
		assertEquals("Next", next());
	}

	@Test
	public void nextUnpacksMapsOnceThenOpensIntro()
	{
		// A file from the map resources that the first click should unpack under getMapResPath.
		File f = new File(FordApplication.getInstance().getMapResPath(), "grayscalestyle/grayscalestyle.json");
		a.findViewById(R.id.btn_next).performClick();
		// Unpacking finishes asynchronously, so the test waits for the installed flag instead of
		// asserting straight away.
		TestSupport.waitUntil(() -> FordApplication.getSettings().getBoolean("sk_maps_installed", false));
		assertTrue(f.isFile());
		assertEquals(IntroActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// With the flag set, the second click opens the intro again but does not unpack anything,
		// so the deleted file stays missing.
		assertTrue(f.delete());
		a.findViewById(R.id.btn_next).performClick();
		TestSupport.idle();
		assertEquals(IntroActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(f.exists());
	}
}
