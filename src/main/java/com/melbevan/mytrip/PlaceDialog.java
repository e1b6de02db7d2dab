/*
 * Shows one place in a fixed-size popup: its first image, its name and description in the app
 * language, and a star rating, above a bar of action buttons. The stars show the user's own stored
 * rating when one exists for the place id, and the place's rating otherwise. Rating and reporting
 * both build a PlaceRequest and hand it to doPlaceUpdate, which posts it asynchronously and only
 * logs failures. Sharing needs a Facebook token; without one the user is asked to sign in through
 * the parent MapActivity, whose success callback then opens PlaceShareDialog.
 */
package com.melbevan.mytrip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevan.mytrip.dto.BaseResponse;
import com.melbevan.mytrip.dto.Place;
import com.melbevan.mytrip.dto.PlaceRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PlaceDialog extends Dialog implements RatingStars.OnRateListener
{
	Place _place;
	/**
	 * Maps place id to the user's own rating. It is read from the application in onCreate and
	 * written back through setRatings after each rate, so it is null until onCreate has run.
	 */
	Map<Integer, Integer> _myRatings;
	RatingStars _vwStars;
	/**
	 * Used only to start the Facebook sign-in flow when sharing without a token.
	 */
	MapActivity _parent;
	FordApplication _app;
	
	public PlaceDialog(Context context, MapActivity parent, Place place)
	{
		super(context, R.style.Custom_OverlayDialog);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		_place = place;
		_parent = parent;
		_app = FordApplication.getInstance();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Window  window = this.getWindow();
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// Converts a 320 by 480 dp window to pixels, adding 0.5 before the int cast to round to
		// nearest; at density 1.5, 320 * 1.5 + 0.5 = 480.5, which gives 480 px wide.
		int w = (int) (320.0f * metrics.density + 0.5f);
		int h = (int) (480.0f * metrics.density + 0.5f);
		window.setLayout(w, h);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		
		this.setContentView(R.layout.dialog_place);
		
		String lang = _app.getLang();
		
		if( _place.images.length > 0)
		{
			// display place full image
			ImageView imgPlace = (ImageView) this.findViewById(R.id.img_place);
			String imgUrl = BuildCfg.ServiceBaseUrl + "/img/" + _place.images[0].imageId;
			
			ImageLoader loader = ImageLoader.getInstance();
			loader.displayImage(imgUrl, imgPlace);	
			
			// display photo credit button
			if( _place.images[0].creditLink.length() > 0 )
			{
				// The credit button is made visible here only when the first image has a non-empty
				// credit link.
				this.findViewById(R.id.btn_credit).setVisibility(View.VISIBLE);
			}
		}
		
		// display place title and description
		String placeName = _place.name.get(lang);
		// Name and description are maps keyed by language code, and the current app language picks
		// the text.
		String placeDesc = _place.description.get(lang);
		((TextView)this.findViewById(R.id.txt_place_name)).setText(placeName);
		((TextView)this.findViewById(R.id.txt_place_desc)).setText(placeDesc);
		
		// display rating and allow touching to toggle
		int rating = _place.rating;
		_myRatings = _app.getRatings();
		// A stored personal rating overrides the place's rating; for example, a place rating of 3
		// with a stored 5 shows 5 stars.
		if( _myRatings.containsKey(_place.id) )
		{
			rating = _myRatings.get(_place.id).intValue();
		}
		_vwStars = (RatingStars)this.findViewById(R.id.vw_rating);
	    _vwStars.setRating(rating);
	    _vwStars.setOnRateListener(this);
		
		// setup hit listeners 
		HitListener hitListener = new HitListener();
		// Every child of the button bar gets the same HitListener, so each button gets the press
		// highlight without needing its own listener.
		ViewGroup buttonBar = (ViewGroup) this.findViewById(R.id.button_bar);
		for (int i = 0; i < buttonBar.getChildCount(); ++i) 
		{
		    View nextChild = buttonBar.getChildAt(i);
		    nextChild.setOnTouchListener(hitListener);
		}
		
		// setup button listeners
		this.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickShare();
			}
		});
		this.findViewById(R.id.btn_navigate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickNavigate();
			}
		});
		this.findViewById(R.id.btn_add_favorite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickAddFavorite();
			}
		});
		this.findViewById(R.id.btn_report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickReport();
			}
		});
		this.findViewById(R.id.btn_credit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPhotoCredit();
			}
		});
		
		// ADOBE: track detail page view
		_app.trackAction("home:layer:detail", null);
	}
	
	public void onClickShare()
	{
		// if not logged into facebook then force that right now
		String fbToken = _app.getFbToken();
		
		// A null token is the signed-out case; the share runs at once only when a token already
		// exists.
		if( null == fbToken )
		{
			new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Dialog_NoActionBar))
				.setTitle( R.string.confirm )
				.setMessage( R.string.must_sign_in )
				.setPositiveButton( R.string.sign_in,  
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Only onSuccess is overridden, so doShare runs only after a
							// successful sign-in.
							_parent.doFacebookSignIn(
								new MapActivity.FacebookSignInCallback()
								{
									@Override
									public void onSuccess()
									{
										PlaceDialog.this.doShare();
									}
								});
						}
					})
				.setNegativeButton(R.string.cancel,  null)
				.show();
		}
		else
		{
			doShare();
		}
	}
	
	void doShare()
	{
		PlaceShareDialog dlg = new PlaceShareDialog(getContext(), _place);
		dlg.show();
		// The tracking key uses the English name, so it stays the same whatever the display
		// language is.
		_app.trackAction("home:layer:"+_place.category+":"+_place.name.get("en")+":detail:share", null);
	}
	
	public void onClickNavigate()
	{
		String lang = _app.getLang();
		// Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six decimals; for
		// example, latitude 25.2 and longitude 55.3 become "daddr=25.200000,55.300000 (name)".
		String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", 
				_place.latitude, _place.longitude, _place.name.get(lang));
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		// Targets the Google Maps app directly by class name first. If that activity is not found,
		// the catch sends the same URI with no target, so any app that handles it can open it.
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		try {
			getContext().startActivity(intent);
		} 
		catch( ActivityNotFoundException ex  )
		{
			Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
			getContext().startActivity(unrestrictedIntent);
		}		
	}
	
	public void onClickAddFavorite()
	{
		// set mark in saved places
		Map<Integer,Date> favorites = _app.getFavorites();
		// Re-adding a place that is already a favorite just replaces its date with now, and the
		// whole map is then written back with setFavorites.
		favorites.put(_place.id, new Date());
		_app.setFavorites(favorites);
		
		_app.trackAction("home:layer:"+_place.category+":"+_place.name.get("en")+":favorite", null);
		
		new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Dialog_NoActionBar))
			.setTitle( R.string.wish_list_title )
			.setMessage( R.string.wish_list_message )
			.setPositiveButton( R.string.ok, 
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
			.show();
	}
	
	public void onClickReport()
	{
		new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Dialog_NoActionBar))
			.setTitle( R.string.confirm )
			.setMessage( R.string.confirm_report )
			.setPositiveButton( "Report", 
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						PlaceRequest request = new PlaceRequest();
						// A report is a PlaceRequest with only flag set, and it is sent only after
						// the user confirms.
						request.flag = true;
						doPlaceUpdate(request);
					}
				})
			.setNegativeButton(R.string.cancel,  null)
			.show();
	}
	
	public void onClickPhotoCredit()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_place.images[0].creditLink));
		getContext().startActivity(intent);
	}
	
	@Override
	public void onRate(int rating) 
	{
		_vwStars.setRating(rating);
		
		PlaceRequest request = new PlaceRequest();
		request.rating = rating;
		// The request is asynchronous, so the local rating below is stored whatever the server
		// later answers.
		doPlaceUpdate(request);
		
		_myRatings.put(_place.id, request.rating);
		_app.setRatings(_myRatings);
		
		_app.trackAction("home:layer:"+_place.category+":"+_place.name.get("en")+":detail:rate", null);
	}
	
	void doPlaceUpdate(PlaceRequest request)
	{
		// Sends the session token and the place id with the request. The response is checked only
		// for its success field: a false result and a transport failure are both just logged, and
		// the user sees no message.
		Service svc = FordApplication.getInstance().getService();
		String token = _app.getToken();
		svc.place(token, _place.id, request, new Callback<BaseResponse>()
		{
			@Override
			public void success(BaseResponse result, Response response)
			{
				if( result.success == false )
				{
					Log.d("SERVICE ERROR", result.error);
				}
			}

			@Override
			public void failure(RetrofitError error)
			{
				Log.d("SERVICE ERROR", error.toString());
			}
		});
	}
	
	class HitListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			// A press sets the highlight color, and up, cancel or outside all restore the normal
			// color, so the highlight is cleared however the touch ends.
			switch( event.getAction() )
			{
			case MotionEvent.ACTION_DOWN:
				view.setBackgroundColor(Color.parseColor("#daecf6"));
				break;
				
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
				view.setBackgroundColor(Color.parseColor("#ffffff"));
				break;
			}
			
			// Returning false leaves the event unconsumed, so the view still handles the touch and
			// its click listener fires.
			return false;
		}
	}
}
