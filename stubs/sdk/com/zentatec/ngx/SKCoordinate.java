package com.zentatec.ngx;

// Stand-in for the map SDK: a coordinate, longitude first.
public class SKCoordinate {
	private final double _lon, _lat;

	public SKCoordinate() {
		this(0, 0);
	}

	public SKCoordinate(double longitude, double latitude) {
		_lon = longitude;
		_lat = latitude;
	}

	public double getLatitude() {
		return _lat;
	}

	public double getLongitude() {
		return _lon;
	}
}
