package com.zentatec.ngx.positioner;

import android.location.Location;

import com.zentatec.ngx.SKCoordinate;

// Stand-in for the map SDK: a position fix.
public class SKPosition {
	private final SKCoordinate _coordinate;

	public SKPosition(Location location) {
		this(location.getLatitude(), location.getLongitude());
	}

	public SKPosition(double latitude, double longitude) {
		_coordinate = new SKCoordinate(longitude, latitude);
	}

	public SKCoordinate getCoordinate() {
		return _coordinate;
	}
}
