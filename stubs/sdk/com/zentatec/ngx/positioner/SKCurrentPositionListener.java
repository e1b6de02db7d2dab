package com.zentatec.ngx.positioner;

// Stand-in for the map SDK.
public interface SKCurrentPositionListener {
	void onCurrentPositionUpdate(SKPosition position);
}
