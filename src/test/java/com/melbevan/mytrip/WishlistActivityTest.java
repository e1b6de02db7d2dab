/*
 * Robolectric tests for the wish list, opened from the map screen's wish-list button so its result
 * can be passed back to the map. setUp gives each place a rating of 8 minus its id and favourites
 * places 1, 4 and 7, each added id days after the epoch. Helpers build rows through the adapter
 * and join the place names after the header row. The tests cover the alerts switch, the three sort
 * orders, deleting by long press and what a tap returns with and without return_item.
 */
package com.melbevan.mytrip;

import static com.melbevan.mytrip.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.melbevan.mytrip.dto.Place;

import java.util.*;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WishlistActivityTest
{
	@After
	public void settleService() { TestSupport.settle(); }

	FordApplication app;
	MapActivity map;
	Intent asked;

	@Before
	public void setUp()
	{
		app = FordApplication.getInstance();
		app.setPlaces(new ArrayList<>(service().places.values()));
		List<Place> ps = app.getPlaces();
		// Ratings become 8 - id: place 1 (Old Fort Museum) rates 7, place 4 (Warehouse Gallery) 4
		// and place 7 (Harbour Grill) 1, so the Rating order expected below runs 1, 4, 7.
		ps.forEach(p -> p.rating = 8 - p.id);
		app.setPlaces(ps);
		Map<Integer, Date> f = new HashMap<>();
		for (int id : new int[] { 1, 4, 7 })
			f.put(id, new Date(id * 86400000L));
		app.setFavorites(f);
		map = Robolectric.buildActivity(MapActivity.class).setup().get();
	}

	WishlistActivity open(Intent i) { return Robolectric.buildActivity(WishlistActivity.class, i).setup().get(); }

	WishlistActivity open()
	{
		map.findViewById(R.id.btn_wish_list).performClick();
		// The intent the map started for a result is kept in asked, so the tap test can hand the
		// wish list's result back to the map.
		return open(asked = shadowOf(map).getNextStartedActivityForResult().intent);
	}

	/**
	 * getView with a null convertView builds a fresh row on each call, so rows can be read or
	 * clicked without layout, but reading the same index twice gives two separate views.
	 */
	static View row(WishlistActivity a, int i) { ListView l = a.findViewById(R.id.wish_list); return l.getAdapter().getView(i, null, l); }

	static String text(View v) { return ((TextView)v).getText().toString(); }

	static String names(WishlistActivity a)
	{
		String s = "";
		// Starts at 1 to skip the header row, which holds the alerts switch; each name is followed
		// by a comma.
		for (int i = 1; i < ((ListView)a.findViewById(R.id.wish_list)).getCount(); i++)
			s += text(row(a, i).findViewById(R.id.location_name)) + ",";
		return s;
	}

	@Test
	public void alertsSwitchStoresTheChoice()
	{
		Switch s = row(open(), 0).findViewById(R.id.set_alerts);
		assertFalse(s.isChecked());
		s.performClick();
		assertTrue(app.getWishlistAlertsEnabled());
		// A newly opened wish list must show the switch on, so the choice outlives the activity.
		assertTrue(((Switch)row(open(), 0).findViewById(R.id.set_alerts)).isChecked());
	}

	@Test
	public void sortOrdersOrderRowsAndChangeLabel()
	{
		Location l = new Location("gps");
		l.setLatitude(25.252);
		l.setLongitude(55.333);
		// A simulated fix at 25.252, 55.333 is in place before opening; the Distance order
		// expected for it is Harbour Grill, Old Fort Museum, Warehouse Gallery.
		shadowOf((android.location.LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
		WishlistActivity a = open();
		TextView label = a.findViewById(R.id.sort_order_string);
		String f = "Old Fort Museum,", w = "Warehouse Gallery,", h = "Harbour Grill,";
		String[] want = { "Date added", f + w + h, "Distance", h + f + w, "Rating", h + w + f, "Date added", f + w + h };
		// Each pass checks the label and order, then taps the label to advance; after Rating the
		// cycle returns to Date added.
		for (int i = 0; i < 8; i += 2)
		{
			assertEquals(want[i], text(label));
			assertEquals(want[i + 1], names(a));
			label.performClick();
		}
	}

	@Test
	public void longPressShowsDeleteThatRemovesForGood()
	{
		WishlistActivity a = open();
		View r = row(a, 1), del = r.findViewById(R.id.delete_entry);
		assertEquals(View.GONE, del.getVisibility());
		// The delete control starts GONE and shows on long press. Tapping its area must remove
		// place 1 from the list and from the favourites, and a reopened list must still lack it.
		r.performLongClick();
		assertEquals(View.VISIBLE, del.getVisibility());
		r.findViewById(R.id.delete_tap_area).performClick();
		assertEquals("Warehouse Gallery,Harbour Grill,", names(a));
		assertFalse(app.getFavorites().containsKey(1));
		assertEquals("Warehouse Gallery,Harbour Grill,", names(open()));
	}

	@Test
	public void tapCentresMapOrReturnsPlaceToPlanner()
	{
		WishlistActivity a = open();
		ListView l = a.findViewById(R.id.wish_list);
		// The view for row 2 is rebound as row 0, the header, and clicked; it must not finish, so
		// the click follows the position a view was rebound to.
		l.getAdapter().getView(0, row(a, 2), l).performClick();
		assertFalse(a.isFinishing());
		row(a, 2).performClick();
		assertTrue(a.isFinishing());
		Intent r = shadowOf(a).getResultIntent();
		// Without return_item a tap finishes with center_on set to place id 4, and that result fed
		// to the map must open a PlaceDialog.
		assertEquals(4, r.getIntExtra("center_on", -1));
		shadowOf(map).receiveResult(asked, shadowOf(a).getResultCode(), r);
		assertTrue(ShadowDialog.getLatestDialog() instanceof PlaceDialog);
		// With return_item the same row must return place_id instead of center_on, as the planner
		// reads it.
		a = open(new Intent(app, WishlistActivity.class).putExtra("return_item", true));
		row(a, 2).performClick();
		r = shadowOf(a).getResultIntent();
		assertEquals(4, r.getIntExtra("place_id", -1));
		assertFalse(r.hasExtra("center_on"));
	}
}
