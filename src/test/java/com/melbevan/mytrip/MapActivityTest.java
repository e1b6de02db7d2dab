/*
 * Robolectric tests for MapActivity, driven through the real views against the stub service, with
 * a signed-in user before each test and TestSupport.settle after it. Helpers advance the main
 * looper clock for animations, simulate GPS fixes through the shadow LocationManager, and tap pins
 * by turning a stub place's coordinates into a screen point. Several expected names, counts and
 * distances come from the stub's seven-place data set.
 */
package com.melbevan.mytrip;

import static com.melbevan.mytrip.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.*;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.widget.TextView;

import com.melbevan.mytrip.dto.*;
import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.map.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;


@RunWith(RobolectricTestRunner.class)
public class MapActivityTest
{
	@After
	public void settleService() { TestSupport.settle(); }

	/**
	 * Used to preset stored settings before an activity is built.
	 */
	FordApplication app = FordApplication.getInstance();
	ActivityController<MapActivity> c;
	MapActivity a;

	@Before
	public void user()
	{
		signIn();
	}

	/**
	 * The tutorial flag is written before the activity is built so that its start-up sees it; idle
	 * then drains the pending main-thread work.
	 */
	void open(boolean tutorialShown)
	{
		app.setHasShownTutorial(tutorialShown);
		a = (c = Robolectric.buildActivity(MapActivity.class).setup()).get();
		idle();
	}

	/**
	 * Seven is the full place list of the stub, so this waits until the fetched places have been
	 * stored.
	 */
	void openLoaded()
	{
		open(true);
		waitUntil(() -> app.getPlaces().size() == 7);
	}

	/**
	 * Moves the main looper clock forward, running delayed posts such as animations that fall due
	 * within ms.
	 */
	static void later(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	SKMapViewHolder holder()
	{
		return a.findViewById(R.id.map_surface_holder);
	}

	String text(int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	void touch(int action, SKScreenPoint p)
	{
		// ACTION_DOWN gets event time 0 and any other action gets 50 ms, so a down-up pair reads
		// as a short tap.
		holder().getMapSurfaceView().dispatchTouchEvent(MotionEvent.obtain(0, action == 0 ? 0 : 50, action, p.x, p.y - 1, 0));
	}

	/**
	 * Returns the callout's title, or null when no callout appears, for example when the pin is
	 * filtered out.
	 */
	String tap(int placeId)
	{
		Place p = service().places.get(placeId);
		// SKCoordinate takes longitude first here.
		SKScreenPoint s = holder().getMapSurfaceView().coordinateToPoint(new SKCoordinate(p.longitude, p.latitude));
		touch(MotionEvent.ACTION_DOWN, s);
		touch(MotionEvent.ACTION_UP, s);
		return holder().getCalloutView().getVisibility() == View.VISIBLE ? text(R.id.top_text) : null;
	}

	/**
	 * Stamps the fix with the current time and idles so that the activity's location callback runs
	 * before the test asserts.
	 */
	void fix(double lat, double lng)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	static String dialogText(int id)
	{
		return ((TextView)ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	String started()
	{
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	View v(int id)
	{
		return a.findViewById(id);
	}

	void click(int id)
	{
		v(id).performClick();
		idle();
	}

	/**
	 * Waits 1000 ms for the shelf animation; a translationY of 0 means it is open.
	 */
	boolean shelfOpen()
	{
		later(1000);
		return v(R.id.shelf).getTranslationY() == 0;
	}

	/**
	 * Clicks the parent of the first view showing the label, then waits 600 ms for the result to
	 * settle.
	 */
	void category(String label)
	{
		ArrayList<View> l = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(l, label, View.FIND_VIEWS_WITH_TEXT);
		((View)l.get(0).getParent()).performClick();
		later(600);
	}

	/**
	 * Finds the pager child whose page text starts with "i /"; if none matches, getChildAt
	 * eventually returns null and the loop ends in an exception.
	 */
	View page(int i)
	{
		ViewGroup g = (ViewGroup)v(R.id.preview_pager);
		for (int j = 0; ; j++)
			if (((TextView)g.getChildAt(j).findViewById(R.id.txt_page)).getText().toString().startsWith(i + " /"))
				return g.getChildAt(j);
	}

	static String text(View page, int id)
	{
		return ((TextView)page.findViewById(id)).getText().toString();
	}

	/**
	 * Latitude under the map surface's centre pixel.
	 */
	double centreLat()
	{
		SKMapSurfaceView m = holder().getMapSurfaceView();
		return m.pointToCoordinate(new SKScreenPoint(m.getWidth() / 2f, m.getHeight() / 2f)).getLatitude();
	}

	@Test
	public void placesLoadAsPinsAndTheCalloutOpensThePlace()
	{
		openLoaded();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Old Fort Museum", tap(1));
		assertEquals("Harbour Grill", tap(7));
		click(R.id.vw_callout);
		// Opening the callout hides it and shows a PlaceDialog for the tapped place.
		assertEquals(View.GONE, holder().getCalloutView().getVisibility());
		assertTrue(ShadowDialog.getLatestDialog() instanceof PlaceDialog);
		assertEquals("Harbour Grill", dialogText(R.id.txt_place_name));
		tap(1);
		// A tap on an empty corner of the map closes an open callout.
		touch(MotionEvent.ACTION_DOWN, new SKScreenPoint(0, 0));
		touch(MotionEvent.ACTION_UP, new SKScreenPoint(0, 0));
		assertEquals(View.GONE, holder().getCalloutView().getVisibility());
	}

	@Test
	public void placesCachedWithinAnHourAreDrawnWithoutAsking()
	{
		Place p = new Place();
		p.id = 1;
		p.latitude = 25.2635;
		p.longitude = 55.2972;
		p.name = Map.of("en", "Cached Fort");
		// setPlaces stamps the current time, so the cache counts as fresh and the cached name
		// appears on the pin.
		app.setPlaces(Arrays.asList(p));
		open(true);
		assertEquals("Cached Fort", tap(1));
	}

	@Test
	public void greetingShowsFacebookNameOrGuest()
	{
		open(true);
		assertEquals("Hello Guest", text(R.id.txt_hello));
		app.setFacebookInfo("fb-test-alice", "Alice Walker");
		// A pause and resume re-reads the stored name into the greeting.
		c.pause().resume();
		assertEquals("Hello Alice Walker", text(R.id.txt_hello));
	}

	@Test
	public void gpsOffWarnsAndOkOpensLocationSettings()
	{
		// GPS is disabled before the activity opens, so the warning appears during start-up.
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		open(true);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.gps_warning), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void firstFixCentresTheMapOnce()
	{
		open(true);
		fix(25.26, 55.29);
		assertEquals(25.26, centreLat(), 1e-6);
		fix(25.30, 55.31);
		// A second fix leaves the centre where the first fix put it.
		assertEquals(25.26, centreLat(), 1e-6);
	}

	@Test
	public void trackingButtonShowsOnlyWhileATripIsActive()
	{
		open(true);
		assertEquals(View.GONE, v(R.id.btn_tracking).getVisibility());
		// The following check shows that this offset makes the trip count as active.
		Trip t = trip("t1", -60000, null);
		c.pause().resume();
		assertEquals(View.VISIBLE, v(R.id.btn_tracking).getVisibility());
		t.stopTrip();
		c.pause().resume();
		assertEquals(View.GONE, v(R.id.btn_tracking).getVisibility());
		// doTripStarted reaches the activity through its proximity listener, so the button shows
		// without a resume.
		app.doTripStarted(trip("t2", -60000, null));
		assertEquals(View.VISIBLE, v(R.id.btn_tracking).getVisibility());
	}

	@Test
	public void tutorialWalksTheButtonsOnFirstRunOnly()
	{
		open(false);
		Dialog d = ShadowDialog.getLatestDialog();
		String[] texts = a.getResources().getStringArray(R.array.tutorial_section_text);
		// Five sections; the last title comes from a resource, while the others are literal.
		String[] titles = { "Profile", "My trips", "Track", "Discover", a.getString(R.string.wish_list_title) };
		for (int i = 0; i < 5; i++)
		{
			assertEquals(titles[i], dialogText(R.id.section_title));
			assertEquals(texts[i], dialogText(R.id.section_description));
			d.findViewById(R.id.next).performClick();
		}
		assertFalse(d.isShowing());
		assertTrue(shelfOpen());
		// With the flag reset, the tutorial shows again, and Skip also closes it and opens the
		// shelf.
		app.setHasShownTutorial(false);
		a = Robolectric.buildActivity(MapActivity.class).setup().get();
		idle();
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.skip_tutorial).performClick();
		assertFalse(d.isShowing());
		assertTrue(shelfOpen());
		// Skipping stored the flag, so the third build shows no new dialog and the latest one is
		// still d.
		a = Robolectric.buildActivity(MapActivity.class).setup().get();
		idle();
		assertSame(d, ShadowDialog.getLatestDialog());
	}

	@Test
	public void shelfTogglesAndDiscoverOpensIt()
	{
		open(true);
		// Waits for any opening animation so that the shelf starts closed.
		later(2000);
		assertFalse(shelfOpen());
		click(R.id.img_shelf_arrow);
		assertTrue(shelfOpen());
		click(R.id.img_shelf_arrow);
		assertFalse(shelfOpen());
		click(R.id.btn_discover);
		assertTrue(shelfOpen());
		// Discover only opens the shelf; a second click leaves it open.
		click(R.id.btn_discover);
		assertTrue(shelfOpen());
	}

	@Test
	public void categoryShowsItsPlacesNearestFirstAndBackRestoresAll()
	{
		// A stored rating of 2 for place 2 should appear in its preview page.
		app.setRatings(Map.of(2, 2));
		openLoaded();
		// Distances in the preview are measured from this fix.
		fix(25.2635, 55.2972);
		// The first click, made right after loading, leaves the top bar hidden; only after 2000 ms
		// more does the same click select Food.
		category("Food");
		assertEquals(View.GONE, v(R.id.top).getVisibility());
		later(2000);
		category("Food");
		assertEquals("Food", text(R.id.top_label));
		assertEquals(View.VISIBLE, v(R.id.preview).getVisibility());
		View p = page(1);
		assertEquals("Spice Lane Cafe", text(p, R.id.txt_name));
		assertEquals("1 / 2", text(p, R.id.txt_page));
		assertEquals("Tea, dates and flatbread beside the spice market.", text(p, R.id.txt_desc));
		assertEquals(2, ((RatingStars)p.findViewById(R.id.vw_rating)).getRating());
		assertEquals("2.4 km", text(p, R.id.txt_distance));
		assertEquals(1, ((RatingStars)page(2).findViewById(R.id.vw_rating)).getRating());
		// With Food selected, place 7 still has a pin, while place 1 is hidden and tap returns
		// null.
		assertEquals("Harbour Grill", tap(7));
		assertNull(tap(1));
		((ViewGroup)v(R.id.top)).getChildAt(0).performClick();
		assertEquals(View.GONE, v(R.id.top).getVisibility());
		assertEquals(View.GONE, v(R.id.preview).getVisibility());
		assertEquals("Old Fort Museum", tap(1));
	}

	@Test
	public void nearbyUsesTheSettingsRadiusOr10000()
	{
		// The stub's settings are saved here and restored in the finally block, so other tests see
		// the originals.
		AppSettings s = service().settings;
		try
		{
			openLoaded();
			// The stub's radius of 20000 reaches the app through the stored app settings.
			waitUntil(() -> app.getAppSettings().nearbyRadius == 20000);
			later(2000);
			fix(25.367, 55.301);
			category("Nearby");
			// From this fix, a 20000 radius covers all seven places.
			assertEquals("1 / 7", text(page(1), R.id.txt_page));
			assertEquals("Gold Market", text(page(1), R.id.txt_name));
			// Default settings give a stored radius of 0, so Nearby falls back to its default
			// radius, which covers only one place from here.
			service().settings = new AppSettings();
			c.pause().resume();
			waitUntil(() -> app.getAppSettings().nearbyRadius == 0);
			// Back with a category showing does not finish the activity.
			a.onBackPressed();
			assertFalse(a.isFinishing());
			category("Nearby");
			assertEquals("1 / 1", text(page(1), R.id.txt_page));
		}
		finally
		{
			service().settings = s;
		}
	}

	@Test
	public void buttonsOpenTheirScreensAndWishListResultCentresOnThePlace()
	{
		openLoaded();
		click(R.id.btn_profile);
		assertEquals(ProfileOverviewActivity.class.getName(), started());
		click(R.id.btn_my_trips);
		assertEquals(TripListActivity.class.getName(), started());
		click(R.id.btn_wish_list);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(WishlistActivity.class.getName(), r.intent.getComponent().getClassName());
		// The wish list returns center_on 3; the map centres on place 3 and opens its dialog.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("center_on", 3));
		assertEquals(25.2395, centreLat(), 1e-6);
		assertEquals("Creek Park", dialogText(R.id.txt_place_name));
	}

	@Test
	public void notificationTapsOpenThePlaceOrTheVisitPrompt()
	{
		openLoaded();
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted under the place id is cancelled when a placeId intent arrives.
		nm.notify(3, new Notification());
		c.newIntent(new Intent(a, MapActivity.class).putExtra("placeId", 3));
		assertNull(shadowOf(nm).getNotification(3));
		assertEquals("Creek Park", dialogText(R.id.txt_place_name));
		Trip t = trip("t1", -60000, null);
		// The "at" extra, with a trip active, asks whether to share the visit; yes records place 3
		// on the trip and opens the share dialog.
		c.newIntent(new Intent(a, MapActivity.class).putExtra("placeId", 3).putExtra("at", true));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You are at Creek Park. Share your visit?", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList(3), Trip.getTripById(t.id).placesVisited);
		assertTrue(ShadowDialog.getLatestDialog() instanceof PlaceShareDialog);
		// 9000000 is the trip-start notification id, cancelled when a tripId intent arrives.
		nm.notify(9000000, new Notification());
		c.newIntent(new Intent(a, MapActivity.class).putExtra("tripId", t.id));
		assertNull(shadowOf(nm).getNotification(9000000));
	}
}
