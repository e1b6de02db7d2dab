/*
 * Keeps the app's shared state in one Application instance, which onCreate publishes for static
 * access. Most values live in the private "com.melbevan.mytrip" preferences, either as plain types
 * or as Gson JSON read back with a fallback. The REST service is built lazily against
 * BuildCfg.ServiceBaseUrl. A repeating alarm broadcasts to TrackingAlarmReceiver. Trip-start and
 * proximity events go to a registered listener, or else become notifications that reopen
 * MapActivity with ids in their extras.
 */
package com.melbevan.mytrip;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melbevan.mytrip.dto.AppSettings;
import com.melbevan.mytrip.dto.Place;
import com.melbevan.mytrip.dto.SettingsResponse;
import com.melbevan.mytrip.dto.Trip;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The application: the REST service, the values kept in the "com.melbevan.mytrip" settings, the
 * tracking alarm and the proximity alerts.
 */
public class FordApplication extends Application
{
	/**
	 * While a listener is set, doProximityAlert hands events to it and posts no notification;
	 * doTripStarted calls onTripStarted and still posts its notification.
	 */
	public interface OnProximityListener
	{
		void onNearPlace(Place place);
		void onAtPlace(Trip trip, Place place);
		void onTripStarted();
	}

	/**
	 * Fixed id, so each new trip-start notification replaces the previous one; place alerts use
	 * the place id instead.
	 */
	static final int TripStartedNotificationId = 9000000;
	/**
	 * 60 * 1000 = 60,000 ms, one minute, used both as the first delay and as the repeat interval.
	 */
	static final long AlarmIntervalMillis = 60 * 1000;

	/**
	 * Null until onCreate runs, so getInstance and getSettings must not be used before then.
	 */
	static FordApplication _instance;
	/**
	 * Built on the first getService call and reused afterwards.
	 */
	Service _service;
	OnProximityListener _proximityListener;
	/**
	 * Shared by getJson and putJson for every JSON-backed setting.
	 */
	final Gson _gson = new Gson();

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Published first, because the lines that follow and any later getSettings call go through
		// _instance.
		_instance = this;
		Config.setContext(this);
		// ImageLoader must be initialised before BaseActivity's displayImage call can work.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static FordApplication getInstance()
	{
		return _instance;
	}

	public static SharedPreferences getSettings()
	{
		return _instance.getSharedPreferences("com.melbevan.mytrip", MODE_PRIVATE);
	}

	public Service getService()
	{
		if (_service == null)
			_service = new RestAdapter.Builder().setEndpoint(BuildCfg.ServiceBaseUrl).build().create(Service.class);
		return _service;
	}

	<T> T getJson(String key, Type type, T fallback)
	{
		// A missing key returns the fallback; otherwise Gson parses the stored string with the
		// given Type, which keeps generic element types that erasure would lose.
		String s = getSettings().getString(key, null);
		return s == null ? fallback : _gson.<T>fromJson(s, type);
	}

	void putJson(String key, Object value)
	{
		// apply writes to disk asynchronously, but the in-memory preferences change at once, so a
		// getJson call made right after sees the new value.
		getSettings().edit().putString(key, _gson.toJson(value)).apply();
	}

	public String getToken()
	{
		return getSettings().getString("authToken", null);
	}

	public void setToken(String token)
	{
		getSettings().edit().putString("authToken", token).apply();
	}

	public void setFacebookInfo(String token, String name)
	{
		getSettings().edit().putString("fbToken", token).putString("fbName", name).apply();
	}

	public String getFbToken()
	{
		return getSettings().getString("fbToken", null);
	}

	public String getFbName()
	{
		return getSettings().getString("fbName", null);
	}

	public String getFbPictureURL()
	{
		String token = getFbToken();
		// With no stored token this returns null rather than a URL.
		return token == null ? null : "https://graph.facebook.com/me/picture?type=large&access_token=" + token;
	}

	public String getLang()
	{
		// Only Arabic is kept; any other default language, such as "fr", maps to "en".
		return "ar".equals(Locale.getDefault().getLanguage()) ? "ar" : "en";
	}

	public boolean getHasShownTutorial()
	{
		return getSettings().getBoolean("hasShownTutorial", false);
	}

	public void setHasShownTutorial(boolean shown)
	{
		getSettings().edit().putBoolean("hasShownTutorial", shown).apply();
	}

	public boolean getWishlistAlertsEnabled()
	{
		return getSettings().getBoolean("wishlistAlerts", false);
	}

	public void setWishlistAlertsEnabled(boolean enabled)
	{
		getSettings().edit().putBoolean("wishlistAlerts", enabled).apply();
	}

	public void refreshAppSettings()
	{
		// Asynchronous: on a reply flagged unsuccessful, or on a transport failure, the call only
		// logs, and the previously stored settings stay in place.
		getService().settings(new Callback<SettingsResponse>()
		{
			@Override
			public void success(SettingsResponse result, Response response)
			{
				if (result.success)
					putJson("appSettings", result.settings);
				else
					Log.d("SERVICE ERROR", result.error);
			}

			@Override
			public void failure(RetrofitError error)
			{
				Log.d("SERVICE ERROR", error.toString());
			}
		});
	}

	public AppSettings getAppSettings()
	{
		return getJson("appSettings", AppSettings.class, new AppSettings());
	}

	public List<Place> getPlaces()
	{
		return getJson("places", new TypeToken<ArrayList<Place>>(){}.getType(), new ArrayList<Place>());
	}

	public void setPlaces(List<Place> places)
	{
		putJson("places", places);
		// Milliseconds since the epoch; getPlacesUpdated reads 0 until places have been stored
		// once.
		getSettings().edit().putLong("placesUpdated", new Date().getTime()).apply();
	}

	public long getPlacesUpdated()
	{
		return getSettings().getLong("placesUpdated", 0);
	}

	public Map<Integer, Date> getFavorites()
	{
		return getJson("favorites", new TypeToken<HashMap<Integer, Date>>(){}.getType(), new HashMap<Integer, Date>());
	}

	public void setFavorites(Map<Integer, Date> favorites)
	{
		putJson("favorites", favorites);
	}

	public void deleteFavorite(int id)
	{
		// Read-modify-write of the whole map; an id that is absent leaves the map unchanged, but
		// it is still written back.
		Map<Integer, Date> favorites = getFavorites();
		favorites.remove(id);
		setFavorites(favorites);
	}

	public Map<Integer, Integer> getRatings()
	{
		return getJson("ratings", new TypeToken<HashMap<Integer, Integer>>(){}.getType(), new HashMap<Integer, Integer>());
	}

	public void setRatings(Map<Integer, Integer> ratings)
	{
		putJson("ratings", ratings);
	}

	public void incrementSharePostCount()
	{
		// Reads then writes; the default of 0 means the first call stores 1.
		getSettings().edit().putInt("sharePostCount", getSharePostCount() + 1).apply();
	}

	public int getSharePostCount()
	{
		return getSettings().getInt("sharePostCount", 0);
	}

	public void setLastLocation(double lat, double lng)
	{
		// SharedPreferences has no double type, so each coordinate is stored as its raw long bits
		// and getLastLocation reverses the conversion.
		getSettings().edit().putLong("lastLat", Double.doubleToLongBits(lat)).putLong("lastLng", Double.doubleToLongBits(lng)).apply();
	}

	/**
	 * Fills the caller's array, which needs at least two slots: [0] is latitude and [1] is
	 * longitude.
	 */
	public void getLastLocation(double[] coords)
	{
		coords[0] = Double.longBitsToDouble(getSettings().getLong("lastLat", 0));
		coords[1] = Double.longBitsToDouble(getSettings().getLong("lastLng", 0));
	}

	public void setAtPlace(int id, long time)
	{
		getSettings().edit().putInt("atPlace", id).putLong("atPlaceTime", time).apply();
	}

	public int getAtPlace()
	{
		// -1 means no place has been stored.
		return getSettings().getInt("atPlace", -1);
	}

	public long getAtPlaceTime()
	{
		return getSettings().getLong("atPlaceTime", 0);
	}

	public void setNearPlace(int id)
	{
		getSettings().edit().putInt("nearPlace", id).apply();
	}

	public int getNearPlace()
	{
		// -1 means no place has been stored.
		return getSettings().getInt("nearPlace", -1);
	}

	public void setOnProximityListener(OnProximityListener listener)
	{
		_proximityListener = listener;
	}

	public void startAlarm()
	{
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// The same request code and target give the same PendingIntent each time, so calling
		// startAlarm again replaces the alarm instead of adding a second one.
		PendingIntent intent = PendingIntent.getBroadcast(this, 0, new Intent(this, TrackingAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// The elapsed-realtime clock keeps running in sleep, and the WAKEUP type wakes the device;
		// the first broadcast comes one interval after the call.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmIntervalMillis, AlarmIntervalMillis, intent);
	}

	public void doTripStarted(Trip trip)
	{
		if (_proximityListener != null)
			_proximityListener.onTripStarted();
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("tripId", trip.id);
		notify(TripStartedNotificationId, getString(R.string.app_name), trip.name, intent);
	}

	public void doProximityAlert(Place closest, Trip trip, Place atPlace)
	{
		// With a listener present, at-place takes priority over near-place, and the return skips
		// the notification.
		if (_proximityListener != null)
		{
			if (atPlace != null)
				_proximityListener.onAtPlace(trip, atPlace);
			else
				_proximityListener.onNearPlace(closest);
			return;
		}
		// atPlace is preferred; when it is null, closest must be non-null or place.name fails.
		Place place = atPlace != null ? atPlace : closest;
		// Names are keyed by the language code from getLang, "ar" or "en".
		String name = place.name.get(getLang());
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("placeId", place.id);
		intent.putExtra("at", atPlace != null);
		// The place id doubles as the notification id, so a repeated alert for the same place
		// replaces the earlier one.
		if (atPlace != null)
			notify(place.id, getString(R.string.place_visit_alert_title), String.format(getString(R.string.place_visit_alert_message), name), intent);
		else
			notify(place.id, getString(R.string.notify_wish_list_title), String.format(getString(R.string.notify_wish_list_text), name), intent);
	}

	void notify(int id, String title, String text, Intent intent)
	{
		// NEW_TASK is required to start an activity from an application context; SINGLE_TOP lets a
		// MapActivity already on top receive the intent instead of a new copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification notification = new Notification.Builder(this)
			.setSmallIcon(R.drawable.place_pin)
			.setContentTitle(title)
			.setContentText(text)
			.setAutoCancel(true)
			.setContentIntent(PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
			.build();
		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}

	public void trackState(String state, Map<String, Object> contextData)
	{
		Analytics.trackState(state, contextData);
	}

	public void trackAction(String action, Map<String, Object> contextData)
	{
		Analytics.trackAction(action, contextData);
	}

	public String getMapResPath()
	{
		// Ends in a slash, so callers can append relative names directly.
		return getFilesDir().getPath() + "/SKMaps/";
	}
}
