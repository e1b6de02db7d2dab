package com.zentatec.ngx;

import android.content.Context;

// Stand-in for the map SDK: there is nothing to initialise and no key is kept.
public class SKMaps {
	private static final SKMaps _instance = new SKMaps();

	public enum SKDistanceUnitType { DISTANCE_UNIT_KILOMETER_METERS, DISTANCE_UNIT_MILES_FEET, DISTANCE_UNIT_MILES_YARDS }

	public static SKMaps getInstance() {
		return _instance;
	}

	public void initializeSKMaps(Context context, SKMapsInitSettings settings, String key) {
	}
}
