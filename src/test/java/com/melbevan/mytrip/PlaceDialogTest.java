/*
 * Tests the place detail dialog opened from a pin's callout on the map, and holds helpers that
 * PlaceShareDialogTest and NewPlaceDialogTest import statically. map signs in a fresh user and
 * seeds the application with the stub service's places before building MapActivity; open and press
 * work on the places it seeds. touch and press send synthetic touch events to the map view, and
 * open turns a place id into the latest shown dialog. camera, gallery and signIn answer the
 * startActivityForResult calls recorded on the activity.
 */
package com.melbevan.mytrip;

import static com.melbevan.mytrip.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.melbevan.mytrip.dto.Place;
import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.map.SKScreenPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.*;


@RunWith(RobolectricTestRunner.class)
public class PlaceDialogTest
{
	// helpers also used by PlaceShareDialogTest and NewPlaceDialogTest
	@After
	public void resetService() throws Exception { TestSupport.settle(); TestSupport.service().reset(); }

	static FordApplication app() { return FordApplication.getInstance(); }

	/**
	 * When fb is not null it is stored as the Facebook token with display name A. Tests pass null
	 * to reach the sign-in prompt.
	 */
	static MapActivity map(String fb)
	{
		TestSupport.signIn();
		if (fb != null) app().setFacebookInfo(fb, "A");
		app().setHasShownTutorial(true);
		app().setPlaces(new ArrayList<>(service().places.values()));
		return Robolectric.buildActivity(MapActivity.class).setup().get();
	}

	static void touch(View v, int action, float x, float y)
	{
		// Down time and event time are both the current uptime, and the meta state is 0. The event
		// is dispatched straight to the view.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	// a tap (or long press) left of the pin tip at the coordinate, clear of the seed pins beside it
	static void press(MapActivity a, double lat, double lng, boolean hold)
	{
		SKScreenPoint p = a._mapView.coordinateToPoint(new SKCoordinate(lng, lat));
		// The touch lands 35 pixels left of and 5 pixels above the projected point; for a point at
		// (400, 300) that is (365, 295). The coordinate is built with longitude first, then
		// latitude.
		touch(a._mapView, MotionEvent.ACTION_DOWN, p.x - 35, p.y - 5);
		// Idling the main looper for one second between down and up turns the press into a long
		// press; without it the pair is a plain tap.
		if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(a._mapView, MotionEvent.ACTION_UP, p.x - 35, p.y - 5);
	}

	/**
	 * Taps the place's pin and then its callout, and returns the newest dialog, which the callout
	 * click is expected to have shown.
	 */
	static PlaceDialog open(MapActivity a, int id)
	{
		Place p = a.findPlaceById(id);
		press(a, p.latitude, p.longitude, false);
		a._calloutView.performClick();
		return (PlaceDialog) ShadowDialog.getLatestDialog();
	}

	static String text(Dialog d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }

	static AlertDialog alert() { return ShadowAlertDialog.getLatestAlertDialog(); }

	static String msg() { return shadowOf(alert()).getMessage().toString(); }

	static void ok()
	{
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling after the click lets work posted to the main looper run before the caller checks
		// its effects.
		idle();
	}

	static void signIn(MapActivity a)
	{
		// Expects the must-sign-in alert, accepts it, then answers the login request recorded on
		// the activity with an access token, as a finished Facebook login would.
		assertEquals(app().getString(R.string.must_sign_in), msg());
		ok();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginManager.REQUEST_CODE, r.requestCode);
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-test-alice"));
	}

	static void camera(MapActivity a, Dialog d, int code)
	{
		d.findViewById(R.id.take_photo).performClick();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// code is the request code the caller expects, which is 58 for a new place and 61 for trip
		// sharing in these tests. The result carries a 1080 by 700 bitmap in the data extra.
		assertEquals(code, r.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(1080, 700, Bitmap.Config.ARGB_8888)));
	}

	// the picked photo is a file, which no content provider answers for
	static void gallery(MapActivity a, Dialog d, int code) throws IOException
	{
		d.findViewById(R.id.from_photo_list).performClick();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(code, r.requestCode);
		// A 1080 by 700 PNG is written to a temp file and returned as a file URI.
		File f = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(f)) { Bitmap.createBitmap(1080, 700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out); }
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	@Test
	public void showsPlaceInCurrentLanguageWithCredit()
	{
		// The Arabic locale is set before the map is built, so the dialog must show the ar entries
		// of the name and description maps.
		Locale old = Locale.getDefault();
		Locale.setDefault(new Locale("ar"));
		try
		{
			MapActivity a = map(null);
			PlaceDialog d = open(a, 1);
			Place p = a.findPlaceById(1);
			assertEquals(p.name.get("ar"), text(d, R.id.txt_place_name));
			assertEquals(p.description.get("ar"), text(d, R.id.txt_place_desc));
			assertEquals(p.rating, ((RatingStars) d.findViewById(R.id.vw_rating)).getRating());
			ImageView img = d.findViewById(R.id.img_place);
			waitUntil(() -> img.getDrawable() != null);
			d.findViewById(R.id.btn_credit).performClick();
			// The credit button on place 1 must open its first image's credit link, while the
			// dialog for place 4 must hide that button.
			assertEquals(p.images[0].creditLink, shadowOf(a).getNextStartedActivity().getDataString());
			assertEquals(View.GONE, open(a, 4).findViewById(R.id.btn_credit).getVisibility());
		}
		finally
		{
			Locale.setDefault(old);
		}
	}

	@Test
	public void rateSendsStarsAndShowsUsersRatingFirst()
	{
		MapActivity a = map(null);
		View stars = open(a, 3).findViewById(R.id.vw_rating);
		// A down and up at (5, 5), near the left edge of the stars, is expected to set a one-star
		// rating.
		touch(stars, MotionEvent.ACTION_DOWN, 5, 5);
		touch(stars, MotionEvent.ACTION_UP, 5, 5);
		// The stub keeps ratings by place id and then by user token, so this waits for place 3 to
		// hold 1 for the current token. getOrDefault with an empty map avoids a null before any
		// rating for place 3 arrives.
		waitUntil(() -> Integer.valueOf(1).equals(service().ratings.getOrDefault(3, Map.of()).get(app().getToken())));
		assertEquals(1, (int) app().getRatings().get(3));
		// Reopening place 3 must show the user's stored rating of 1.
		assertEquals(1, ((RatingStars) open(a, 3).findViewById(R.id.vw_rating)).getRating());
	}

	@Test
	public void addToWishListStoresPlaceWithDate()
	{
		// t is taken one second back, so the stored date, set during the click, must be at or
		// after it.
		long t = System.currentTimeMillis() - 1000;
		open(map(null), 5).findViewById(R.id.btn_add_favorite).performClick();
		assertTrue(app().getFavorites().get(5).getTime() >= t);
		assertEquals(app().getString(R.string.wish_list_message), msg());
	}

	@Test
	public void reportSendsFlagAfterConfirmation()
	{
		// The report count is read first, so the new report is expected at index n even when
		// earlier tests left reports in the service.
		int n = service().reports.size();
		open(map(null), 6).findViewById(R.id.btn_report).performClick();
		assertEquals(app().getString(R.string.confirm_report), msg());
		ok();
		waitUntil(() -> service().reports.size() > n);
		assertEquals(6, (int) service().reports.get(n));
	}

	@Test
	public void navigateStartsMapsWithCoordinates()
	{
		MapActivity a = map(null);
		open(a, 7).findViewById(R.id.btn_navigate).performClick();
		// The coordinates are formatted with six decimals and followed by the place name in
		// parentheses.
		assertEquals("http://maps.google.com/maps?daddr=25.252000,55.333000 (Harbour Grill)", shadowOf(a).getNextStartedActivity().getDataString());
	}
}
