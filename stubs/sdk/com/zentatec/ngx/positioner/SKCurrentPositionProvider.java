package com.zentatec.ngx.positioner;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

// Stand-in for the map SDK: reports the fixes of Android's GPS and network providers.
public class SKCurrentPositionProvider {
	private final LocationManager _manager;
	private SKCurrentPositionListener _listener;
	private final LocationListener _locationListener = location -> {
		if (_listener != null) {
			_listener.onCurrentPositionUpdate(new SKPosition(location));
		}
	};

	public SKCurrentPositionProvider(Context context) {
		_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setCurrentPositionListener(SKCurrentPositionListener listener) {
		_listener = listener;
	}

	public void requestLocationUpdates(boolean gps, boolean network, boolean thirdParty) {
		if (gps) {
			request(LocationManager.GPS_PROVIDER);
		}
		if (network) {
			request(LocationManager.NETWORK_PROVIDER);
		}
	}

	private void request(String provider) {
		try {
			_manager.requestLocationUpdates(provider, 1000, 0, _locationListener, Looper.getMainLooper());
		} catch (IllegalArgumentException e) {
			// no such provider
		}
	}

	public void stopLocationUpdates() {
		_manager.removeUpdates(_locationListener);
	}
}
