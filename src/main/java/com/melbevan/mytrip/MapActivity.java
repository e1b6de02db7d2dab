/*
 * Runs the app's main map screen: it sets up the map SDK, follows the device position, draws every
 * known place as a pin, and lets the user filter pins by category through a sliding shelf of
 * category tiles. Places come from a cache on the application object, refreshed from the web
 * service when the cache is empty or an hour old, and are kept in the shared `_places` list.
 * Long-pressing the map creates a place, after a Facebook sign-in if needed. Trip proximity events
 * and notification intents open visit and share dialogs, and picked photos reach those dialogs
 * through onActivityResult request codes.
 */
package com.melbevan.mytrip;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.melbevan.mytrip.dto.Place;
import com.melbevan.mytrip.dto.PlacesResponse;
import com.melbevan.mytrip.dto.Trip;
import com.melbevan.mytrip.dto.UserRequest;
import com.melbevan.mytrip.dto.UserResponse;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.SKMapsInitSettings;
import com.zentatec.ngx.map.SKAnimationSettings;
import com.zentatec.ngx.map.SKAnnotation;
import com.zentatec.ngx.map.SKAnnotationView;
import com.zentatec.ngx.map.SKCalloutView;
import com.zentatec.ngx.map.SKCoordinateRegion;
import com.zentatec.ngx.map.SKMapCustomPOI;
import com.zentatec.ngx.map.SKMapPOI;
import com.zentatec.ngx.map.SKMapSettings;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewHolder;
import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.map.SKPOICluster;
import com.zentatec.ngx.map.SKScreenPoint;
import com.zentatec.ngx.positioner.SKCurrentPositionListener;
import com.zentatec.ngx.positioner.SKCurrentPositionProvider;
import com.zentatec.ngx.positioner.SKPosition;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MapActivity extends BaseActivity implements SKMapSurfaceListener, SKCurrentPositionListener, NewPlaceDialog.OnPlaceAddedListener, FordApplication.OnProximityListener {
	final int PlacesRefreshMinutes = 60;
	/**
	 * Shelf travel in density-independent units; it is multiplied by `_density`, so at density 2.0
	 * a closed shelf sits 180 pixels lower.
	 */
	final int ShelfHeight = 90;
	/**
	 * Nearby radius in metres, used when the app settings report a radius of 0.
	 */
	final int DefaultNearbyRadius = 10000;
	
	/**
	 * Set in onCreate so other classes can reach the live activity through getInstance().
	 */
	static MapActivity _instance;
	
	FordApplication _app;

	SKMapSurfaceView _mapView;
	View _shelf;
	SKPosition _currentPosition;
	boolean _hasPosition = false;
	SKCalloutView _callout;
	TextView _calloutTitle;
	TextView _calloutDesc;
	View _calloutView;
	View _bottom;
	View _top;
	TextView _topLabel;
	View _preview;
	ViewPager _previewPager;
	/**
	 * Starts true, but onCreate closes the shelf right away (tutorial path) or after two seconds,
	 * because toggleShelf flips this flag before moving the shelf.
	 */
	boolean _isShelfOpen = true;
	/**
	 * Blocks category taps until onCreate has closed the shelf for the first time.
	 */
	boolean _isShelfTapIgnored = true;
	/**
	 * True between a category tap and onClickBack; onBackPressed reads it so Back leaves the
	 * category view instead of the activity.
	 */
	boolean _isViewingCategory = false;
	
	float _density;
	
	// Places
	List<Place> _places;

	NewPlaceDialog _newPlaceDialog;
	PlaceShareDialog _placeShareDialog;
	
	SKCurrentPositionProvider _positionProvider;
	
	CallbackManager _callbackManager;

	ViewPager _pager;
	ViewGroup[] _pages;
	ViewGroup[] _categoryViews;
	CategoryPageAdapter _pagerAdapter;
	
	/**
	 * These four arrays run in parallel by category index 0 to 6, which also matches the order of
	 * `_categoryViews`.
	 */
	String[] _categories = { "nearby", "food", "outdoor", "historical", "arts", "shopping", "misc" };
	int[] _normalImages = { R.drawable.category_nearby, R.drawable.category_food, R.drawable.category_outdoor, R.drawable.category_historical, R.drawable.category_arts, R.drawable.category_shopping, R.drawable.category_misc, };
	int[] _hitImages = { R.drawable.category_nearby_hit, R.drawable.category_food_hit, R.drawable.category_outdoor_hit, R.drawable.category_historical_hit, R.drawable.category_arts_hit, R.drawable.category_shopping_hit, R.drawable.category_misc_hit, };
	int[] _categoryLabels = { R.string.category_nearby, R.string.category_food, R.string.category_outdoor, R.string.category_historical, R.string.category_arts, R.string.category_shopping, R.string.category_misc };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_instance = this;
		_app = (FordApplication)getApplication();
		
	    _density = getResources().getDisplayMetrics().density;
	    
		SKMapsInitSettings initMapSettings = new SKMapsInitSettings();
		
		String mapResPath = FordApplication.getInstance().getMapResPath();
		
		// Map resources and the grayscale style folder are both resolved under the application's
		// map resource path.
		initMapSettings.setMapResourcesPaths(mapResPath, new SKMapViewStyle(mapResPath + "grayscalestyle/", "grayscalestyle.json"));
		initMapSettings.setMapDetailLevel("full/");
		initMapSettings.setConnectivityMode(1);
		
        // The SDK is initialized before setContentView inflates the layout that contains the map
        // view holder.
        SKMaps.getInstance().initializeSKMaps(this, initMapSettings, BuildCfg.SkobbleMapsKey);
        
        setContentView(R.layout.activity_map);
        
        prepareVisuals();
        
        SKMapViewHolder mapHolder = (SKMapViewHolder) findViewById(R.id.map_surface_holder);
        _mapView = mapHolder.getMapSurfaceView();
        _mapView.setMapSurfaceListener(this);
        
        _callout = mapHolder.getCalloutView();
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        View view = inflater.inflate(R.layout.layout_callout, null);
        _calloutTitle = (TextView)view.findViewById(R.id.top_text);
        _calloutDesc = (TextView)view.findViewById(R.id.bottom_text);
        _calloutView = view.findViewById(R.id.vw_callout);
        
        _callout.setCustomView(view);
        
        SKMapSettings settings = _mapView.getMapSettings();
        // Zoom stays between levels 4 and 19, and rotation is off, so the map always stays
        // north-up.
        settings.setZoomLimits(4, 19);
        settings.setMapRotationEnabled(false);
        
		_positionProvider = new SKCurrentPositionProvider(this);
		_positionProvider.setCurrentPositionListener(this);
		
		_places = new ArrayList<Place>();

		_bottom = findViewById(R.id.bottom);
		_top = findViewById(R.id.top);
		_topLabel = (TextView)findViewById(R.id.top_label);
		_shelf = findViewById(R.id.shelf);
		
		// Both shelf pages are inflated once and reused by CategoryPageAdapter instead of being
		// rebuilt on each swipe.
		_pages = new ViewGroup[] { (ViewGroup)inflater.inflate(R.layout.page_categories1, null, false), (ViewGroup)inflater.inflate(R.layout.page_categories2, null, false) };
		
		// Child 0 of the first page is not a category tile. It opens MarketingActivity.
		_pages[0].getChildAt(0).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MapActivity.this, MarketingActivity.class);
				MapActivity.this.startActivity(intent);
				
			}
		});
		
		// Maps category index to tile: page 0 children 2 to 4 hold categories 0 to 2 ("nearby",
		// "food", "outdoor"), and page 1 children 0 to 3 hold categories 3 to 6.
		_categoryViews = new ViewGroup[] {
			(ViewGroup)_pages[0].getChildAt(2), (ViewGroup)_pages[0].getChildAt(3), (ViewGroup)_pages[0].getChildAt(4),
			(ViewGroup)_pages[1].getChildAt(0), (ViewGroup)_pages[1].getChildAt(1), (ViewGroup)_pages[1].getChildAt(2), (ViewGroup)_pages[1].getChildAt(3)
		};

		for (int i = 0; i < _categoryViews.length; i++) {
			// `idx` is copied into a final local so each listener keeps its own index.
			final int idx = i;
			_categoryViews[i].setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onClickCategory(idx); } });
		}
		
		_pager = (ViewPager)findViewById(R.id.pager);		
		_pagerAdapter = new CategoryPageAdapter();
		_pager.setAdapter(_pagerAdapter);

		CirclePageIndicator pageIndicator = (CirclePageIndicator)findViewById(R.id.pager_indicator);
		pageIndicator.setViewPager(_pager);
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
				_app.trackAction("home:layer:swipe", null);
			}
		});
		
		_preview = findViewById(R.id.preview);
		_previewPager = (ViewPager)findViewById(R.id.preview_pager);
		
		resetCategories();
		
		// On first launch the tutorial flag is saved at once, so the tutorial shows only once. The
		// shelf is closed without animation and taps are enabled immediately.
		if (!_app.getHasShownTutorial()) {
			_app.setHasShownTutorial(true);
			
			final View rootView = findViewById(R.id.root);
	        
	        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
		        public void onGlobalLayout() {
					rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					
					_showTutorial();
		        }
			});
	        
	        toggleShelf(false);
	        _isShelfTapIgnored = false;
		}
		else {
	        // On later launches the shelf first shows open, then slides closed after two seconds.
	        // Only then are category taps accepted.
	        Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					toggleShelf(true);
					_isShelfTapIgnored = false;
				}
	        }, 2000);
		}
		
		LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// If GPS is off, a dialog that cannot be dismissed by tapping outside it offers to open
		// the system location settings. Cancel just closes it.
		if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog_NoActionBar));
			builder
				.setMessage(R.string.gps_warning)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						dialog.cancel();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Update the current intent to be this one
		setIntent(intent);
		
		// Notification intents carry "placeId". A positive id cancels the notification posted
		// under that id and opens that place. Any other value cancels only the trip-started
		// notification.
		if (intent.getExtras() != null) {
			int placeId = intent.getIntExtra("placeId", 0);
			
			NotificationManager notificationManager = (NotificationManager )getSystemService(Context.NOTIFICATION_SERVICE);
			
			if (placeId > 0) {
				notificationManager.cancel(placeId);
				
				Place place = findPlaceById(placeId);
				
				if (place != null) {
					Trip trip = Trip.getActiveTrip();
					// The "at" extra together with an active trip means the user reached the
					// place, so the visit prompt is shown. Otherwise the plain place dialog opens.
					if (trip != null && intent.getBooleanExtra("at", false)) {
						onAtPlace(trip, place);
					}
					else {
						PlaceDialog placeDialog = new PlaceDialog(this, this, place);
						placeDialog.show();
					}
				}
			}
			else {
				notificationManager.cancel(FordApplication.TripStartedNotificationId);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Config.collectLifecycleData(this);
		
		_mapView.onResume();

		_app.refreshAppSettings();
		
		_app.trackState("home", null);
		
		// The proximity listener is registered here and cleared in onPause, so app proximity
		// callbacks reach this screen only while it is in the foreground.
		_app.setOnProximityListener(this);
		
		View btnTracking = findViewById(R.id.btn_tracking);
		// Recomputed on every resume because a trip may have started or ended in another activity.
		btnTracking.setVisibility(Trip.getActiveTrip() != null ? View.VISIBLE : View.GONE);

		_app.startAlarm();
		
		setHelloName();
	}
	
	/**
	 * Greets the Facebook user by name, or uses the guest string when no name is stored. It is
	 * also called after a Facebook sign-in succeeds.
	 */
	void setHelloName() {
		TextView txtHello = (TextView)findViewById(R.id.txt_hello);
		String fbName = _app.getFbName();
		if (fbName == null)
			fbName = getResources().getString(R.string.guest);
		
		txtHello.setText(getResources().getString(R.string.hello) + " " + fbName);
	}
	
	@Override
	protected void onPause() {
		_app.setOnProximityListener(null);
		
		Config.pauseCollectingLifecycleData();
		
		_mapView.onPause();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		_positionProvider.stopLocationUpdates();
	}
	
	@Override
	public void onBackPressed() {
		if (_isViewingCategory) {
			onClickBack(null);
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Flips `_isShelfOpen` first and then moves the shelf to match. Open means translation 0 with
	 * a down arrow; closed means a drop of `ShelfHeight` times density with an up arrow. Callers
	 * must rely on the current state, because this method does not take a target state.
	 */
	void toggleShelf(boolean animate) {
		ImageView imgShelfArrow = (ImageView)findViewById(R.id.img_shelf_arrow);
		
		_isShelfOpen = !_isShelfOpen;
		
		if (_isShelfOpen) {
			imgShelfArrow.setImageResource(R.drawable.shelf_arrow_down);
			if (animate)
				_shelf.animate().translationY(0);
			else
				_shelf.setTranslationY(0);
		}
		else {
			imgShelfArrow.setImageResource(R.drawable.shelf_arrow_up);
			if (animate)
				_shelf.animate().translationY(_density * ShelfHeight);
			else
				_shelf.setTranslationY(_density * ShelfHeight);
		}
	}
	
	public void onToggleShelf(View view) {
		toggleShelf(true);
		
		_app.trackAction("home:layer", null);
	}
	
	/**
	 * Puts every tile back to its normal icon (child 0) and its normal label colour (child 1).
	 */
	void resetCategories() {
		for (int i = 0; i < _categoryViews.length; i++) {
			ImageView img = (ImageView)_categoryViews[i].getChildAt(0);
			img.setImageResource(_normalImages[i]);
			TextView lbl = (TextView)_categoryViews[i].getChildAt(1);
			lbl.setTextColor(Color.parseColor("#425986"));
		}
	}
	
	/**
	 * Runs the full category flow. It highlights the tile, hides the bottom bar (which toggles the
	 * shelf when the animation ends), shows the category title, builds a sorted list of places,
	 * redraws only those pins and fills the preview pager. Taps are ignored until the shelf has
	 * first closed.
	 */
	void onClickCategory(final int idx) {
		if (!_isShelfTapIgnored) {
			_app.trackAction("home:layer:" + _categories[idx], null);
			
			_app.getAppSettings();
			
			ImageView img = (ImageView)_categoryViews[idx].getChildAt(0);
			img.setImageResource(_hitImages[idx]);
			TextView lbl = (TextView)_categoryViews[idx].getChildAt(1);
			lbl.setTextColor(Color.parseColor("#2d96cd"));
			
			hideBottom();
			showTop(_categoryLabels[idx]);
			
			final String category = _categories[idx];
	
			ArrayList<Place> places = new ArrayList<Place>();
			
			// With no position fix yet this is a default-constructed coordinate, so distances are
			// measured from that point.
			final SKCoordinate coords = getCurrentLocation();
			
			float[] result = new float[1];
	
			if (category.equals("nearby")) {
				// Nearby means within a straight-line distance in metres. For example, with a
				// setting of 0 the radius becomes 10000, so a place 9,800 m away is kept and one
				// 10,200 m away is dropped.
				int radius = _app.getAppSettings().nearbyRadius;
				if (radius == 0)
					radius = DefaultNearbyRadius;
				
				for (Place place : _places) {
					Location.distanceBetween(coords.getLatitude(), coords.getLongitude(), place.latitude, place.longitude, result);
					
					if (result[0] <= radius)
						places.add(place);
				}
			}
			else {
				for (Place place : _places) {
					if (category.equals(place.category))
						places.add(place);
				}
			}
			
			// Sorts nearest first. The float difference becomes -1, 0 or 1 through signum, so gaps
			// below one metre still order correctly instead of truncating to 0. The comparator's
			// result buffer is shared by both distance calls.
			Collections.sort(places, new Comparator<Place>() {
				float[] result = new float[1];
				
				@Override
				public int compare(Place lhs, Place rhs) {
					Location.distanceBetween(coords.getLatitude(), coords.getLongitude(), lhs.latitude, lhs.longitude, result);
					float ldist = result[0];
					Location.distanceBetween(coords.getLatitude(), coords.getLongitude(), rhs.latitude, rhs.longitude, result);
					float rdist = result[0];
					return (int)Math.signum(ldist - rdist);
				}
			});
			
			refreshLocations(places);
			
			// A new adapter and page listener are installed on every category tap, so the preview
			// always matches the list built above.
			_previewPager.setAdapter(new PreviewPageAdapter(places, getCurrentLocation()));
			_previewPager.setOnPageChangeListener(new PreviewPageListener(places));
			
			// An empty category leaves the map where it is and the preview stays hidden. Otherwise
			// the map glides to the nearest place, and after 500 ms the tile highlight is cleared
			// and the preview is shown.
			if (places.size() > 0) {
				_mapView.centerMapOnPositionSmooth(new SKCoordinate(places.get(0).longitude, places.get(0).latitude), 250);
				
		        Handler handler = new Handler();
		        handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						resetCategories();
						_preview.setVisibility(View.VISIBLE);
					}
		        }, 500);
			}
			
			_isViewingCategory = true;
		}
	}

	/**
	 * Leaves category view: the title bar goes away, the bottom bar returns, all places are drawn
	 * again, and the map recenters on the user.
	 */
	public void onClickBack(View view) {
		_isViewingCategory = false;
		
		hideTop();
		showBottom();
		
		refreshLocations(_places);
		
		_preview.setVisibility(View.GONE);
		
		_mapView.centerMapOnCurrentPosition();
	}

	void hideBottom() {
		// Slides the bottom bar down by its own height. When the slide ends, it toggles the shelf
		// through onToggleShelf, which also records the "home:layer" action.
		_bottom.animate().translationY(_bottom.getHeight()).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) { }

			@Override
			public void onAnimationRepeat(Animator animation) { }

			@Override
			public void onAnimationEnd(Animator animation) {
				onToggleShelf(_shelf);
			}

			@Override
			public void onAnimationCancel(Animator animation) { }
		});
	}

	void showBottom() {
		// Snaps back without animation. The listener set in hideBottom stays attached to the
		// animator.
		_bottom.setTranslationY(0);
	}
	
	void hideTop() {
		_top.setVisibility(View.GONE);
	}
	
	void showTop(int label) {
		_topLabel.setText(getResources().getString(label));
		_top.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Used for the wish-list result. It jumps the map to the place and opens its dialog.
	 */
	void centerOnPlace(final Place place) {
		_mapView.centerMapOnPosition(new SKCoordinate(place.longitude, place.latitude));
		
		PlaceDialog placeDialog = new PlaceDialog(this, this, place);
		placeDialog.show();
	}
	
	SKCoordinate getCurrentLocation() {
		return _currentPosition != null ? _currentPosition.getCoordinate() : new SKCoordinate();
	}
	
	static MapActivity getInstance() {
		return _instance;
	}
	
	/**
	 * Uses the cached list when it is non-empty and under an hour old. For example, a list updated
	 * 30 minutes ago is drawn straight away. Otherwise it fetches from the service, replaces and
	 * persists `_places`, and draws the new list. On failure the old list is not drawn here.
	 */
	void startRefreshLocations() {
		_places = _app.getPlaces();
		long lastUpdated = _app.getPlacesUpdated();
		Date currentDate = new Date();
		
		Gson gson = new Gson();
		if (_places.size() == 0 || (currentDate.getTime() - lastUpdated) >= DateUtils.HOUR_IN_MILLIS) {
			Service svc = FordApplication.getInstance().getService();
			svc.places(_app.getToken(), new Callback<PlacesResponse>() {
				
				@Override
				public void success(PlacesResponse result, Response response) {
					if (!result.success) {
						Log.d("SERVICE ERROR", result.error);
					}
					else {
						_places = new ArrayList<Place>(Arrays.asList(result.places));
						_app.setPlaces(_places);
						
						refreshLocations(_places);
					}
				}
				
				@Override
				public void failure(RetrofitError error) {
					Log.d("SERVICE ERROR", error.getMessage());
				}
			});
		}
		else {
			refreshLocations(_places);
		}
	}
	
	/**
	 * Clears every annotation and custom POI, then adds one pin per place. The annotation id is
	 * the place id, which lets onAnnotationSelected find the place again.
	 */
	void refreshLocations(List<Place> places) {
		_mapView.deleteAllAnnotationsAndCustomPOIs();
		
		// One 80 by 80 view is shared by all pins. The offset of (40, 80) is half its width and
		// its full height.
		SKAnnotationView annotationView = new SKAnnotationView();
		annotationView.setDrawableResourceId(R.drawable.place_pin);
		annotationView.setWidth(80);
		annotationView.setHeight(80);
		
		for (Place place : places) {
			SKAnnotation annotation = new SKAnnotation(place.id);
			annotation.setAnnotationType(33);
			annotation.setLocation(new SKCoordinate(place.longitude, place.latitude));
			annotation.setMininumZoomLevel(0);
			annotation.setOffset(new SKScreenPoint(40, 80));
			annotation.setAnnotationView(annotationView);
	
			_mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
		}
	}
	
	/**
	 * Linear search of the master list. It returns null when no place has the id, for example the
	 * -1 default used for the wish-list result.
	 */
	Place findPlaceById(int id) {
		for (Place place : _places) {
			if (place.id == id) {
				return place;
			}
		}
		
		return null;
	}

	@Override
	public void onPlaceAdded(Place place) {
		_places.add(place);
		_app.setPlaces(_places);
		refreshLocations(_places);
	}
	
	//
	// Current location listener
	//

	@Override
	public void onCurrentPositionUpdate(SKPosition pos) {
		_currentPosition = pos;
		_mapView.reportNewGPSPosition(_currentPosition);
		
		if (!_hasPosition) {
			_hasPosition = true;
			_mapView.centerMapOnPosition(pos.getCoordinate());
		}
	}
	
	
	//
	// Implement Map Listener
	//
	
	@Override
	public void onSurfaceCreated() {
		_mapView.centerMapOnCurrentPosition();
		
		_positionProvider.requestLocationUpdates(true, true, false);
		
		startRefreshLocations();
	}

	@Override
	public void onActionPan() {
	}

	@Override
	public void onActionZoom() {
	}

	@Override
	public void onAnnotationSelected(SKAnnotation annotation) {
		float density = getResources().getDisplayMetrics().density;
		
		final String lang = _app.getLang();
		
		final Place place = findPlaceById(annotation.getUniqueID());
		if (place != null) {
			// For the 80 by 80 pin, the size rounds up to 128. The offset is then 128/2 = 64
			// divided by density, which gives 32 at density 2.0.
			int properSize = calculateSizeForView(annotation.getAnnotationView().getWidth(), annotation.getAnnotationView().getHeight());
			_callout.setVerticalOffset(properSize/2 / density);
			_calloutTitle.setText(place.name.get(lang));
			_calloutDesc.setText(getResources().getString(R.string.tap_to_view));
			_callout.showAtLocation(annotation.getLocation(), true);
			_calloutView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					_callout.setVisibility(View.GONE);
					
					PlaceDialog placeDialog = new PlaceDialog(MapActivity.this, MapActivity.this, place);
					placeDialog.show();
				}
			});
		}
	}
	
	/**
	 * Returns the smallest power of two that is at least max(w, h), with a floor of 2. For
	 * example, (80, 80) gives 128 and (100, 20) gives 128.
	 */
	int calculateSizeForView(int w, int h) {
		int max = Math.max(w, h);
		
		int power = 2;
		while (max > power)
			power *= 2;
		
		return power;
	}

	@Override
	public void onCompassSelected() {
	}

	@Override
	public void onCustomPOISelected(SKMapCustomPOI customPoi) {
	}

	@Override
	public void onDoubleTap(SKScreenPoint point) {
	}

	@Override
	public void onInternationalisationCalled(int result) {
	}

	@Override
	public void onInternetConnectionNeeded() {
	}

	@Override
	public void onLongPress(SKScreenPoint point) {
		final SKCoordinate coords = _mapView.pointToCoordinate(point);
		_mapView.centerMapOnPosition(coords);
		
		_callout.setVerticalOffset(0);
		_calloutTitle.setText(getResources().getString(R.string.new_location));
		_calloutDesc.setText(getResources().getString(R.string.tap_to_create));
		_callout.showAtLocation(coords, true);
		_calloutView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_callout.setVisibility(View.GONE);
				
				String token = _app.getFbToken();
				if (token == null) {
					new AlertDialog.Builder(new ContextThemeWrapper(MapActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar))
						.setTitle(R.string.confirm)
						.setMessage(R.string.must_sign_in)
						.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The place is created only from the sign-in success callback. A
								// cancelled or failed sign-in does nothing further.
								doFacebookSignIn(new FacebookSignInCallback() {
									
									@Override
									public void onSuccess() {
										doCreatePlace(coords.getLatitude(), coords.getLongitude());
									}
								});
							}
						}).setNegativeButton(R.string.cancel, null).show();
				}
				else {
					doCreatePlace(coords.getLatitude(), coords.getLongitude());
				}
			}
		});
	}
	
	/**
	 * Kept in a field because photo results for request codes 57 and 58 are delivered to this
	 * dialog from onActivityResult.
	 */
	void doCreatePlace(double lat, double lng) {
		_newPlaceDialog = new NewPlaceDialog(this, lat, lng, this);
		_newPlaceDialog.show();
	}

	@Override
	public void onMapActionDown(SKScreenPoint point) {
	}

	@Override
	public void onMapActionUp(SKScreenPoint point) {
	}

	@Override
	public void onMapPOISelected(SKMapPOI mapPOI) {
	}

	@Override
	public void onMapRegionChangeEnded(SKCoordinateRegion mapRegion) {
	}

	@Override
	public void onMapRegionChangeStarted(SKCoordinateRegion mapRegion) {
	}

	@Override
	public void onMapRegionChanged(SKCoordinateRegion mapRegion) {
	}

	@Override
	public void onPOIClusterSelected(SKPOICluster poiCluster) {
	}

	@Override
	public void onRotateMap() {
	}

	@Override
	public void onScreenOrientationChanged() {
	}

	@Override
	public void onSingleTap(SKScreenPoint point) {
		// Any plain tap on the map dismisses an open callout.
		_callout.setVisibility(View.GONE);
	}

	@Override
	public void onGLInitializationError(String message) {
	}

	@Override
	public void onBoundingBoxImageRendered(int value) {
	}

	@Override
	public void onObjectSelected(int id) {
	}

	@Override
	public void onCurrentPositionSelected() {
	}

	//
	// Buttons
	//

	public void onClickProfile(View view) {
		startActivity(new Intent(getBaseContext(), ProfileOverviewActivity.class));
	}
	
	public void onClickMyTrips(View view) {
		startActivity(new Intent(getBaseContext(), TripListActivity.class));
	}
	
	public void onClickTrack(View view) {
		// A user with no active trip and an empty wish list is told so and stops here. Otherwise
		// "track trip" is recorded before routing.
		if(Trip.getActiveTrip() == null && _app.getFavorites().size()==0)
		{
			new AlertDialog.Builder(new ContextThemeWrapper(MapActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar))
			.setTitle(R.string.trip_no_wish_list_title)
			.setMessage(R.string.trip_no_wish_list_text)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			}).show();
			return;
			
		}
		else
		{
			_app.trackState("track trip",null);
		}
					
		// Routing: an active trip opens its dashboard. An upcoming trip must be discarded before
		// the planner opens, and "keep" just closes the dialog. With neither, the planner opens
		// directly.
		if (Trip.getActiveTrip() == null) {
			if (Trip.hasUpcomingTrip()) {
				new AlertDialog.Builder(new ContextThemeWrapper(MapActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar))
					.setTitle(R.string.confirm)
					.setMessage(R.string.error_upcoming_trip_message)
					.setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Trip.removeUpcomingTrip();
							startActivity(new Intent(getBaseContext(), TripPlannerActivity.class));
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.keep, null).show();
			}
			else
				startActivity(new Intent(getBaseContext(), TripPlannerActivity.class));
		}
		else {
			Intent intent = new Intent(getBaseContext(), TripDashboardActivity.class);
			intent.putExtra("trip_id", Trip.getActiveTrip().id);
			startActivity(intent);
		}
	}
	
	public void onClickDiscover(View view) {
		// Only opens the shelf; it never closes an open one.
		if (!_isShelfOpen)
			toggleShelf(true);
	}
	
	public void onClickWishList(View view) {
		// Request code 59 brings back a place id under "center_on", which onActivityResult passes
		// to centerOnPlace.
		startActivityForResult(new Intent(getBaseContext(), WishlistActivity.class), 59);
	}
	
	/**
	 * Attaches one shared touch listener to each child of the button bar to swap pressed and
	 * normal icons.
	 */
	void prepareVisuals() {
		HitListener hitListener = new HitListener();
		
		ViewGroup buttonBar = (ViewGroup)findViewById(R.id.button_bar);
		for (int i=0;i<buttonBar.getChildCount();i++)
			buttonBar.getChildAt(i).setOnTouchListener(hitListener);
	}
	
	/**
	 * Returns false so the touch still goes on to the buttons' click handling. The icon is the
	 * first child of each button group, and ids outside the five buttons leave the icon unchanged.
	 */
	class HitListener implements View.OnTouchListener {
    	@Override
    	public boolean onTouch(View view, MotionEvent event) {
    		ViewGroup group = (ViewGroup)view;
    		ImageView imgView = (ImageView)group.getChildAt(0);
    		switch (event.getAction()) {
    			case MotionEvent.ACTION_DOWN:
    				onHit(view.getId(), imgView);
    				break;
    			case MotionEvent.ACTION_UP:
    			case MotionEvent.ACTION_CANCEL:
    			case MotionEvent.ACTION_OUTSIDE:
    				onNotHit(view.getId(), imgView);
    				break;
    		}
    		return false;
    	}
    	
    	void onHit(final int id, ImageView view) {
    		switch (id) {
    			case R.id.btn_profile:
    				view.setImageResource(R.drawable.map_icon_profile_hit);
    				break;
    			case R.id.btn_my_trips:
    				view.setImageResource(R.drawable.map_icon_my_trips_hit);
    				break;
    			case R.id.btn_track:
    				view.setImageResource(R.drawable.map_icon_track_hit);
    				break;
    			case R.id.btn_discover:
    				view.setImageResource(R.drawable.map_icon_discover_hit);
    				break;
    			case R.id.btn_wish_list:
    				view.setImageResource(R.drawable.map_icon_wish_list_hit);
    				break;
    		}
    	}
    	
    	void onNotHit(final int id, ImageView view) {
    		switch (id) {
    			case R.id.btn_profile:
    				view.setImageResource(R.drawable.map_icon_profile);
    				break;
    			case R.id.btn_my_trips:
    				view.setImageResource(R.drawable.map_icon_my_trips);
    				break;
    			case R.id.btn_track:
    				view.setImageResource(R.drawable.map_icon_track);
    				break;
    			case R.id.btn_discover:
    				view.setImageResource(R.drawable.map_icon_discover);
    				break;
    			case R.id.btn_wish_list:
    				view.setImageResource(R.drawable.map_icon_wish_list);
    				break;
    		}
    	}
    }
	
	interface FacebookSignInCallback {
		void onSuccess();
	}
	
	/**
	 * Creates a fresh CallbackManager on each call. onActivityResult forwards unmatched results to
	 * it. After the Facebook login, the token is sent to the service's user endpoint, and only
	 * when that succeeds is the Facebook info stored, the greeting updated and the callback run.
	 */
	public void doFacebookSignIn(final FacebookSignInCallback callback) {
		LoginManager loginManager = LoginManager.getInstance();
		_callbackManager = CallbackManager.Factory.create();
		loginManager.registerCallback(_callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				final String fbToken = loginResult.getAccessToken().getToken();

				Service svc = FordApplication.getInstance().getService();
				UserRequest request = new UserRequest();
				request.facebookToken = fbToken;
				final String token = _app.getToken();
				svc.user(token, request, new Callback<UserResponse>() {

					@Override
					public void success(UserResponse result, Response response) {
						if (!result.success) {
							Log.d("SERVICE ERROR", result.error);
						}
						else {
							_app.setFacebookInfo(fbToken, result.name);
							setHelloName();
							
							callback.onSuccess();
						}
					}

					@Override
					public void failure(RetrofitError error) {
						Log.d("SERVICE ERROR", error.toString());
					}
				});
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException exception) {
				Log.d("FB ERROR", exception.getMessage());
			}});

		// Asks for publish permission, which opens the Facebook login flow. Its result comes back
		// through onActivityResult.
		loginManager.logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 57) {
			if (resultCode == RESULT_OK)
				_newPlaceDialog.setSelectedPhoto(data.getData());
		}
		else if (requestCode == 58) {
			if (resultCode == RESULT_OK) {
				_newPlaceDialog.setSelectedPhoto((Bitmap)data.getExtras().get("data"));
			}
		}
		else if (requestCode == 59) {
			if (resultCode == RESULT_OK) {
				centerOnPlace(findPlaceById(data.getIntExtra("center_on", -1)));
			}
		}
		else if (requestCode == 60) {
			if (resultCode == RESULT_OK)
				_placeShareDialog.setSelectedPhoto(data.getData());
		}
		else if (requestCode == 61) {
			if (resultCode == RESULT_OK) {
				_placeShareDialog.setSelectedPhoto((Bitmap)data.getExtras().get("data"));
			}
		}
		// Only call the Facebook callback if it's not one of the above
		else {
			if (_callbackManager != null)
				_callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Points the tutorial at the five button-bar buttons in order.
	 */
	void _showTutorial() {
		new TutorialDialog(this, new View[] {
				findViewById(R.id.btn_profile),
				findViewById(R.id.btn_my_trips),
				findViewById(R.id.btn_track),
				findViewById(R.id.btn_discover),
				findViewById(R.id.btn_wish_list)
		}).show();
	}
	
	/**
	 * The tutorial path closed the shelf in onCreate, so this toggle opens it again.
	 */
	public void onTutorialClosed() {
		toggleShelf(true);
	}
	
	/**
	 * Builds one preview card per place in the filtered list, in the list's nearest-first order.
	 * Pages are inflated fresh for each position and removed on destroy.
	 */
	class PreviewPageAdapter extends PagerAdapter {
		LayoutInflater _inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		List<Place> _places;
		String _lang;
		SKCoordinate _coords;
		Map<Integer, Integer> _myRatings;
		
		public PreviewPageAdapter(List<Place> places, SKCoordinate coords) {
			_places = places;
			_lang = _app.getLang();
			_coords = coords;
			// The user's own ratings, keyed by place id, replace the place's average rating on the
			// cards.
			_myRatings = _app.getRatings();
		}

		@Override
		public int getCount() {
			return _places.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final Place place = _places.get(position);
			
			View itemView = _inflater.inflate(R.layout.page_preview, container, false);
			
			TextView txtName = (TextView)itemView.findViewById(R.id.txt_name);
			txtName.setText(place.name.get(_lang));
			
			TextView txtPage = (TextView)itemView.findViewById(R.id.txt_page);
			// Position is zero-based, so the first of five places shows "1 / 5".
			txtPage.setText((position + 1) + " / " + _places.size());
			
			// Only the first image is shown, loaded from the service's image path by its id.
			// Places without images keep the layout's default photo.
			if (place.images.length > 0) {
				ImageView imgPhoto = (ImageView)itemView.findViewById(R.id.img_photo);
				ImageLoader.getInstance().displayImage(BuildCfg.ServiceBaseUrl + "/img/" + place.images[0].imageId, imgPhoto);
			}
			
			TextView txtDesc = (TextView)itemView.findViewById(R.id.txt_desc);
			String desc = place.description.get(_lang);
			txtDesc.setText(desc);
			
			int rating = place.rating;
			if (_myRatings.containsKey(place.id))
				rating = _myRatings.get(place.id);
			RatingStars ratingStars = (RatingStars)itemView.findViewById(R.id.vw_rating);
			ratingStars.setRating(rating);
			
			float[] results = new float[1];
			Location.distanceBetween(_coords.getLatitude(), _coords.getLongitude(), place.latitude, place.longitude, results);
			
			// Metres to kilometres with one decimal, for example 2345 m becomes "2.3 km".
			float dist = results[0] / 1000.f;
			TextView txtDistance = (TextView)itemView.findViewById(R.id.txt_distance);
			txtDistance.setText(String.format("%.1f", dist) + " km");
			
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					PlaceDialog placeDialog = new PlaceDialog(MapActivity.this, MapActivity.this, place);
					placeDialog.show();
				}
			});
			
			container.addView(itemView);
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
	}

	/**
	 * Keeps the map synced with the preview: swiping to a card smoothly centers that card's place.
	 */
	class PreviewPageListener implements ViewPager.OnPageChangeListener {
		ArrayList<Place> _places;
		
		public PreviewPageListener(ArrayList<Place> places) {
			_places = places;
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			Place place = _places.get(position);
			_mapView.centerMapOnPositionSmooth(new SKCoordinate(place.longitude, place.latitude), 250);
		}
	}

	/**
	 * Serves the two prebuilt shelf pages, so the same view objects are re-added each time a page
	 * is instantiated.
	 */
	class CategoryPageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return _pages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(_pages[position]);
			return _pages[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View)view);
		}
	}

	@Override
	public void onNearPlace(final Place place) {
		new AlertDialog.Builder(new ContextThemeWrapper(MapActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar))
		.setTitle(R.string.notify_wish_list_title)
		.setMessage(String.format(getResources().getString(R.string.notify_wish_list_text), place.name.get(FordApplication.getInstance().getLang())))
		.setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
				PlaceDialog placeDialog = new PlaceDialog(MapActivity.this, MapActivity.this, place);
				placeDialog.show();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
		
	}

	@Override
	public void onAtPlace(final Trip trip, final Place place) {
		new AlertDialog.Builder(new ContextThemeWrapper(MapActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar))
			.setTitle(R.string.place_visit_alert_title)
			.setMessage(String.format(getResources().getString(R.string.place_visit_alert_message), place.name.get(FordApplication.getInstance().getLang())))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					
					trip.placesVisited.add(place.id);
					trip.save();
					
					_placeShareDialog = new PlaceShareDialog(MapActivity.this, place, trip);
					_placeShareDialog.show();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).show();
	}

	@Override
	public void onTripStarted() {
		View btnTracking = findViewById(R.id.btn_tracking);
		btnTracking.setVisibility(View.VISIBLE);
	}
}
