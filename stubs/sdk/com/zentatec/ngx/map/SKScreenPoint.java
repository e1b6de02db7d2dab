package com.zentatec.ngx.map;

// Stand-in for the map SDK: a point on the map view, in pixels.
public class SKScreenPoint {
	public float x, y;

	public SKScreenPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
