package com.zentatec.ngx.map;

// Stand-in for the map SDK.
public class SKAnimationSettings {
	public static final int ANIMATION_NONE = 0;
}
