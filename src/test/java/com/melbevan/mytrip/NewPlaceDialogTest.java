/*
 * Covers creating a place from a long press on the map. The new-location callout opens a
 * NewPlaceDialog, and the test fills in its name, description, category and photo and saves them
 * to the stub service. Helpers come from PlaceDialogTest and TestSupport. After each test the
 * service is settled and then reset, so places saved here do not reach the next test.
 */
package com.melbevan.mytrip;

import static com.melbevan.mytrip.PlaceDialogTest.*;
import static com.melbevan.mytrip.TestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.melbevan.mytrip.dto.Place;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewPlaceDialogTest
{
	@After
	public void resetService() throws Exception { TestSupport.settle(); TestSupport.service().reset(); }

	static void pressAndTap(MapActivity a)
	{
		// The press is held, and the callout is then expected to be visible with the new-location
		// title before it is tapped.
		press(a, 0.01, 0.02, true);
		assertEquals(View.VISIBLE, a._callout.getVisibility());
		assertEquals(app().getString(R.string.new_location), a._calloutTitle.getText().toString());
		a._calloutView.performClick();
	}

	static void type(NewPlaceDialog d, int id, String s) { ((EditText) d.findViewById(id)).setText(s); }

	@Test
	public void savedPlaceGetsPinAndIsCached()
	{
		MapActivity a = map("fb-test-alice");
		pressAndTap(a);
		NewPlaceDialog d = (NewPlaceDialog) ShadowDialog.getLatestDialog();
		type(d, R.id.txt_name, "Tea Hut");
		type(d, R.id.txt_description, "Mint tea");
		d._categoryViews[1].performClick();
		d.findViewById(R.id.vw_select_photo).performClick();
		// The camera returns a 1080 by 700 bitmap under request code 58. The asserts below expect
		// it to be shown at 540 by 350, half of each side.
		camera(a, d, 58);
		Bitmap b = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.img_place)).getDrawable()).getBitmap();
		assertEquals(540, b.getWidth());
		assertEquals(350, b.getHeight());
		d.findViewById(R.id.btn_save).performClick();
		waitUntil(() -> !d.isShowing());
		// The saved place is expected last in both the map's list and the application's cached
		// places. Category index 1 is expected to be stored as outdoor.
		Place p = a._places.get(a._places.size() - 1);
		assertEquals("outdoor", service().places.get(p.id).category);
		assertEquals("Tea Hut", service().places.get(p.id).name.get("en"));
		assertEquals(p.id, app().getPlaces().get(app().getPlaces().size() - 1).id);
		// A press at the saved coordinates without holding must now land on the new pin and show
		// its name.
		press(a, p.latitude, p.longitude, false);
		assertEquals("Tea Hut", a._calloutTitle.getText().toString());
	}

	@Test
	public void photoPickedFromAFileIsShown() throws Exception
	{
		MapActivity a = map("fb-test-alice");
		pressAndTap(a);
		NewPlaceDialog d = (NewPlaceDialog) ShadowDialog.getLatestDialog();
		d.findViewById(R.id.vw_select_photo).performClick();
		gallery(a, d, 57);
		ImageView img = d.findViewById(R.id.img_place);
		waitUntil(() -> img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 540);
	}

	@Test
	public void signsInFirstThenChecksFieldsInOrderAndShowsRefusal()
	{
		// With no Facebook info, the callout tap first asks the user to sign in. The dialog
		// appears only after the login result is delivered.
		MapActivity a = map(null);
		pressAndTap(a);
		signIn(a);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof NewPlaceDialog);
		NewPlaceDialog d = (NewPlaceDialog) ShadowDialog.getLatestDialog();
		View save = d.findViewById(R.id.btn_save);
		// Each press of save with one field still missing must show that field's message, in the
		// order name, description, category, photo.
		save.performClick();
		assertEquals(app().getString(R.string.name_required), msg());
		type(d, R.id.txt_name, "Tea Hut");
		save.performClick();
		assertEquals(app().getString(R.string.desc_required), msg());
		type(d, R.id.txt_description, "Mint tea");
		save.performClick();
		assertEquals(app().getString(R.string.category_required), msg());
		d._categoryViews[0].performClick();
		save.performClick();
		assertEquals(app().getString(R.string.photo_required), msg());
		d.findViewById(R.id.vw_select_photo).performClick();
		camera(a, d, 58);
		// The token gone was never registered with the service, so the save is expected to be
		// refused. The dialog must then show the network error and keep save enabled.
		app().setToken("gone");
		save.performClick();
		waitUntil(() -> app().getString(R.string.network_error_message).equals(msg()));
		assertTrue(save.isEnabled());
	}
}
