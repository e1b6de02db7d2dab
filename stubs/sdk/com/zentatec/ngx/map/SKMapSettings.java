package com.zentatec.ngx.map;

// Stand-in for the map SDK: the stand-in map neither zooms nor rotates.
public class SKMapSettings {
	public void setZoomLimits(float min, float max) {
	}

	public void setMapRotationEnabled(boolean enabled) {
	}
}
