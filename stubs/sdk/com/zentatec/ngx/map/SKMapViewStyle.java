package com.zentatec.ngx.map;

// Stand-in for the map SDK: the stand-in map draws no style.
public class SKMapViewStyle {
	public SKMapViewStyle(String path, String file) {
	}
}
