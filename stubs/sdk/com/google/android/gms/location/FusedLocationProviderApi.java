// Stand-in for Play services' FusedLocationProviderApi, backed by Android's GPS and network providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
	final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

	static LocationManager manager(GoogleApiClient client) {
		return (LocationManager)client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		removeLocationUpdates(client, listener);
		android.location.LocationListener l = listener::onLocationChanged;
		listeners.put(listener, l);
		LocationManager lm = manager(client);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				lm.requestLocationUpdates(provider, request.interval, 0, l);
			} catch (RuntimeException e) {
				Log.w("FusedLocationApi", provider + ": " + e);
			}
		}
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener l = listeners.remove(listener);
		if (l != null)
			manager(client).removeUpdates(l);
	}
}
