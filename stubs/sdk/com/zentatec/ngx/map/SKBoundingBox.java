package com.zentatec.ngx.map;

// Stand-in for the map SDK: top left is north-west, bottom right south-east.
public class SKBoundingBox {
	private final double _topLeftLat, _topLeftLon, _bottomRightLat, _bottomRightLon;

	public SKBoundingBox(double topLeftLatitude, double topLeftLongitude, double bottomRightLatitude, double bottomRightLongitude) {
		_topLeftLat = topLeftLatitude;
		_topLeftLon = topLeftLongitude;
		_bottomRightLat = bottomRightLatitude;
		_bottomRightLon = bottomRightLongitude;
	}

	public double getTopLeftLatitude() {
		return _topLeftLat;
	}

	public double getTopLeftLongitude() {
		return _topLeftLon;
	}

	public double getBottomRightLatitude() {
		return _bottomRightLat;
	}

	public double getBottomRightLongitude() {
		return _bottomRightLon;
	}
}
