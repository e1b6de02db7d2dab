package com.melbevan.mytrip;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest
{
	@Test
	public void nextLabelFollowsTheLanguage()
	{
		LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
		assertEquals("Next", ((Button)activity.findViewById(R.id.btn_next)).getText().toString());
	}
}
