package com.zentatec.ngx.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// Stand-in for the map SDK: holds the map view and the callout over it.
public class SKMapViewHolder extends FrameLayout {
	private final SKMapSurfaceView _map;
	private final SKCalloutView _callout;

	public SKMapViewHolder(Context context) {
		this(context, null);
	}

	public SKMapViewHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		_map = new SKMapSurfaceView(context);
		addView(_map, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_callout = new SKCalloutView(context, _map);
		addView(_callout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public SKMapSurfaceView getMapSurfaceView() {
		return _map;
	}

	public SKCalloutView getCalloutView() {
		return _callout;
	}
}
