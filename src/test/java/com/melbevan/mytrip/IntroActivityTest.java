/*
 * Robolectric test that builds IntroActivity, clicks its next button and checks that the next
 * started intent targets LoginActivity by class name.
 */
package com.melbevan.mytrip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest
{
	@Test
	public void nextOpensLogin()
	{
		IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
		a.findViewById(R.id.btn_next).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
