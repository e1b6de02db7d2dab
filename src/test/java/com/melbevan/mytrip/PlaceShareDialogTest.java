/*
 * Tests sharing a place or a trip post through the share dialog. share opens place 2 and presses
 * its share button, and send types a message and presses send. post finds the stub service's first
 * post made with the current token.
 */
package com.melbevan.mytrip;

import static com.melbevan.mytrip.PlaceDialogTest.*;
import static com.melbevan.mytrip.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.melbevan.mytrip.dto.Place;
import com.melbevan.mytrip.dto.Trip;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.UUID;

import stubservice.StubRestService;

@RunWith(RobolectricTestRunner.class)
public class PlaceShareDialogTest
{
	@After
	public void settleService() { TestSupport.settle(); }

	static Dialog share(MapActivity a)
	{
		open(a, 2).findViewById(R.id.btn_share).performClick();
		return ShadowDialog.getLatestDialog();
	}

	static void send(Dialog d, String m)
	{
		((EditText) d.findViewById(R.id.txt_message)).setText(m);
		d.findViewById(R.id.btn_share).performClick();
	}

	static StubRestService.Post post()
	{
		// Returns null while no post with the current token exists, so it can serve as a wait
		// condition.
		return service().posts.stream().filter(p -> p.userToken.equals(app().getToken())).findFirst().orElse(null);
	}

	@Test
	public void placeShareReachesServiceAndCountsPost()
	{
		Dialog d = share(map("fb-test-alice"));
		send(d, "Great tea");
		waitUntil(() -> !d.isShowing());
		assertEquals("Great tea", post().message);
		assertEquals(1, app().getSharePostCount());
	}

	@Test
	public void shareWithoutFacebookSignsInFirst()
	{
		MapActivity a = map(null);
		open(a, 2).findViewById(R.id.btn_share).performClick();
		signIn(a);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof PlaceShareDialog);
		send(ShadowDialog.getLatestDialog(), "Hi");
		waitUntil(() -> post() != null);
	}

	@Test
	public void emptyMessageAndRefusalAreShown()
	{
		// With the fb-nobody token, an empty send must show the missing-message alert. A non-empty
		// send is expected to fail with the network error and leave the share button enabled.
		Dialog d = share(map("fb-nobody"));
		send(d, "");
		assertEquals(app().getString(R.string.place_share_missing_message), msg());
		send(d, "Hi");
		waitUntil(() -> app().getString(R.string.network_error_message).equals(msg()));
		assertTrue(d.findViewById(R.id.btn_share).isEnabled());
	}

	@Test
	public void tripShareWithCameraPhotoPostsToTrip() throws Exception
	{
		MapActivity a = map("fb-test-alice");
		// The trip record ties the stored trip to place 2 for this user. The trip starts at epoch
		// 0, so it is already under way.
		StubRestService.TripRec r = new StubRestService.TripRec();
		r.userToken = app().getToken();
		r.placeId = 2;
		Trip t = new Trip();
		t.id = UUID.randomUUID().toString();
		t.startDate = new Date(0);
		t.addToTripList();
		service().trips.put(t.id, r);
		Place p = a.findPlaceById(2);
		// Accepting the proximity alert for place 2 on this trip with ok is expected to open the
		// trip share dialog.
		app().doProximityAlert(p, t, p);
		ok();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.img_photo).performClick();
		gallery(a, d, 60);
		// The gallery pick under code 60 is loaded asynchronously, and once it is loaded the
		// camera overlay turns invisible. A camera photo under code 61 then replaces it.
		waitUntil(() -> d.findViewById(R.id.camera_overlay).getVisibility() == View.INVISIBLE);
		d.findViewById(R.id.img_photo).performClick();
		camera(a, d, 61);
		send(d, "Here");
		waitUntil(() -> !d.isShowing());
		assertEquals(t.id, post().tripKey);
		// The post must carry an uploaded photo rather than place 2's first image, and the trip's
		// post count must rise to 1.
		assertNotEquals(p.images[0].imageId, post().imageId);
		assertEquals(1, Trip.getTripById(t.id).postCount);
	}
}
