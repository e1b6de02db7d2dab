/*
 * Robolectric tests for LoginActivity's sign-in paths and legal pages, run against the stub
 * service from TestSupport. Views are reached by child index under the content root: 0 opens the
 * social login, 1 is guest sign-up, 2 ticks the agreement, and 3 holds the terms and privacy
 * links. Reordering the layout therefore breaks these tests.
 */
package com.melbevan.mytrip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
	LoginActivity a;
	FordApplication app;

	@Before
	public void setUp()
	{
		// Gets the stub service before the activity is built.
		TestSupport.service();
		a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		app = FordApplication.getInstance();
	}

	/**
	 * Starts at the content root's first child, and each index moves one level down; for example,
	 * click(3, 1) is the second child of the fourth child.
	 */
	void click(int... path)
	{
		View v = ((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0);
		for (int i : path)
			v = ((ViewGroup)v).getChildAt(i);
		v.performClick();
	}

	/**
	 * A dialog that was dismissed counts as no alert, so the result is null rather than its old
	 * message.
	 */
	static String alert()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/**
	 * Clicks the login button, checks that it asked for a login result, then feeds back the given
	 * result code with the token as the extra.
	 */
	void facebook(int result, String token)
	{
		click(0);
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(LoginManager.ACTION_LOGIN, i.getAction());
		shadowOf(a).receiveResult(i, result, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token));
	}

	String started()
	{
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void untickedAgreementShowsAlertAndSendsNothing()
	{
		int users = TestSupport.service().users.size();
		// Without the agreement tick, both buttons 0 and 1 must show the agreement alert.
		for (int b = 0; b < 2; b++)
		{
			click(b);
			assertEquals(a.getString(R.string.agree_message), alert());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		TestSupport.idle();
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		// An unchanged user count shows that no sign-up reached the stub.
		assertEquals(users, TestSupport.service().users.size());
	}

	@Test
	public void guestSignUpStoresTokenAndOpensMap()
	{
		// Ticks the agreement first; otherwise the guest click would only show the alert.
		click(2);
		click(1);
		// Sign-up completes asynchronously, so the test waits for the stored token.
		TestSupport.waitUntil(() -> app.getToken() != null);
		assertTrue(TestSupport.service().users.containsKey(app.getToken()));
		assertEquals(MapActivity.class.getName(), started());
		assertTrue(a.isFinishing());
	}

	@Test
	public void facebookSignInStoresTokenAndName()
	{
		click(2);
		facebook(Activity.RESULT_OK, "fb-test-alice");
		TestSupport.waitUntil(() -> app.getToken() != null);
		assertEquals("fb-test-alice", app.getFbToken());
		assertEquals("Alice Walker", app.getFbName());
		assertEquals("fb-test-alice", TestSupport.service().users.get(app.getToken()).facebookToken);
		assertEquals(MapActivity.class.getName(), started());
	}

	@Test
	public void cancelStaysAndRefusalShowsNetworkError()
	{
		click(2);
		// A cancelled login shows no alert and leaves the activity open.
		facebook(Activity.RESULT_CANCELED, null);
		TestSupport.idle();
		assertNull(alert());
		assertFalse(a.isFinishing());
		// The stub refuses this token, which must surface as the network error alert with no token
		// stored.
		facebook(Activity.RESULT_OK, "fb-test-nobody");
		String err = a.getString(R.string.network_error_message);
		TestSupport.waitUntil(() -> err.equals(alert()));
		assertNull(app.getToken());
		assertFalse(a.isFinishing());
	}

	/**
	 * Opens link index button under group 3 and checks the dialog title and the WebView URL
	 * against the service base URL.
	 */
	void page(int button, int title, String url)
	{
		click(3, button);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(title), ((TextView)d.findViewById(R.id.page_title)).getText().toString());
		assertEquals(BuildCfg.ServiceBaseUrl + url, shadowOf((WebView)d.findViewById(R.id.web_view)).getLastLoadedUrl());
		d.dismiss();
	}

	@Test
	public void termsAndPrivacyOpenTheLegalPageOfTheLanguage()
	{
		page(0, R.string.login_terms, "/views/en/legal#terms");
		page(1, R.string.login_privacy, "/views/en/legal#privacy");
		// Switching the default locale to Arabic changes the language segment of the path. The
		// finally block restores the locale so that later tests keep it.
		Locale l = Locale.getDefault();
		try
		{
			Locale.setDefault(new Locale("ar"));
			page(0, R.string.login_terms, "/views/ar/legal#terms");
		}
		finally
		{
			Locale.setDefault(l);
		}
	}
}
