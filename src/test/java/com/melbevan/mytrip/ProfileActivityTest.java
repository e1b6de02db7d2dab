/*
 * Tests the profile settings screen: the shown user name, the language switch that flips the
 * default locale between English and Arabic, and the start control whose effect depends on the
 * show_extras extra. Each test instance captures the default locale when it is created and
 * restores it afterwards.
 */
package com.melbevan.mytrip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest
{
	final Locale locale = Locale.getDefault();

	@After
	public void restore() { Locale.setDefault(locale); }

	ProfileActivity open(Boolean extras)
	{
		Intent i = new Intent(FordApplication.getInstance(), ProfileActivity.class);
		// A null argument leaves the extra absent, which the last test checks as a third case
		// beside true and false.
		if (extras != null) i.putExtra("show_extras", extras);
		return Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
	}

	static String name(ProfileActivity a) { return ((TextView)a.findViewById(R.id.user_name)).getText().toString(); }

	static Switch lang(ProfileActivity a) { return a.findViewById(R.id.language_selector); }

	/**
	 * The start control is found as the fifth child of the language switch's parent.
	 */
	static View start(ProfileActivity a) { return ((ViewGroup)lang(a).getParent()).getChildAt(4); }

	@Test
	public void showsFacebookNameOrGuest()
	{
		assertEquals("Guest", name(open(null)));
		FordApplication.getInstance().setFacebookInfo("fb-test-alice", "Alice Walker");
		assertEquals("Alice Walker", name(open(null)));
	}

	@Test
	public void languageSwitchFollowsAndSetsTheLocale()
	{
		Locale.setDefault(Locale.ENGLISH);
		ProfileActivity a = open(null);
		assertFalse(lang(a).isChecked());
		// The click changes the default locale at once. An activity built afterwards must pick up
		// Arabic in its configuration and show the switch checked.
		lang(a).performClick();
		assertEquals("ar", Locale.getDefault().getLanguage());
		ProfileActivity b = open(null);
		assertEquals("ar", b.getResources().getConfiguration().locale.getLanguage());
		Switch s = lang(b);
		assertTrue(s.isChecked());
		s.performClick();
		assertEquals("en", Locale.getDefault().getLanguage());
	}

	@Test
	public void startOpensMapOnlyWithShowExtras()
	{
		ProfileActivity a = open(true);
		assertEquals(View.VISIBLE, a.findViewById(R.id.title_bar).getVisibility());
		start(a).performClick();
		assertEquals(MapActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		for (Boolean e : new Boolean[] { false, null })
		{
			a = open(e);
			// With show_extras false the title bar is hidden, while an absent extra leaves it
			// visible. In both cases start only finishes the activity and opens no map.
			assertEquals(e == null ? View.VISIBLE : View.GONE, a.findViewById(R.id.title_bar).getVisibility());
			start(a).performClick();
			assertNull(shadowOf(a).getNextStartedActivity());
			assertTrue(a.isFinishing());
		}
	}
}
