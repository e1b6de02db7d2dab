// Stand-in for Play services' FusedLocationProviderApi, backed by Android's network provider, and by GPS
// too at high accuracy. Like the real one, it refuses a client that is not connected.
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

	/**
	 * Returns nothing here, where Play services returns a PendingResult.
	 */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		removeLocationUpdates(client, listener);
		android.location.LocationListener l = listener::onLocationChanged;
		listeners.put(listener, l);
		LocationManager lm = manager(client);
		String[] providers = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
				? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
				: new String[] { LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				lm.requestLocationUpdates(provider, request.interval, 0, l);
			} catch (RuntimeException e) {
				Log.w("FusedLocationApi", provider + ": " + e);
			}
		}
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		if (!client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		android.location.LocationListener l = listeners.remove(listener);
		if (l != null)
			manager(client).removeUpdates(l);
	}
}
