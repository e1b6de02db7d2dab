package com.zentatec.ngx;

import com.zentatec.ngx.map.SKMapViewStyle;

// Stand-in for the map SDK: the stand-in map needs none of these settings.
public class SKMapsInitSettings {
	public void setMapResourcesPaths(String path, SKMapViewStyle style) {
	}

	public void setMapDetailLevel(String level) {
	}

	public void setConnectivityMode(int mode) {
	}
}
