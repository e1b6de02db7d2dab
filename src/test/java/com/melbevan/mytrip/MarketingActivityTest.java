/*
 * Checks that the first child of the map's first page opens an advert page whose URL carries the
 * language of the default locale, for English and then Arabic. It also checks that the close
 * control beside the web view finishes that activity. The stub service is settled after the test.
 */
package com.melbevan.mytrip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketingActivityTest
{
	@After
	public void settleService() { TestSupport.settle(); }

	@Test
	public void bannerOpensAdvertOfTheDeviceLanguage()
	{
		Locale l = Locale.getDefault();
		try
		{
			MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
			for (String lang : new String[] { "en", "ar" })
			{
				// Only the default locale changes between rounds. The same map activity is reused,
				// so each round reads the next started activity recorded on it.
				Locale.setDefault(new Locale(lang));
				map._pages[0].getChildAt(0).performClick();
				MarketingActivity a = Robolectric.buildActivity(MarketingActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
				WebView w = a.findViewById(R.id.web_view);
				assertEquals(BuildCfg.ServiceBaseUrl + "/views/" + lang + "/advert", shadowOf(w).getLastLoadedUrl());
				((ViewGroup)w.getParent()).getChildAt(2).performClick();
				assertTrue(a.isFinishing());
			}
		}
		finally
		{
			// The locale is restored in finally, so a failed assertion cannot leave later tests
			// running in Arabic.
			Locale.setDefault(l);
		}
	}
}
