package com.zentatec.ngx.map;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.zentatec.ngx.SKCoordinate;

// Stand-in for the map SDK: a view over the map whose bottom centre is shown at a coordinate.
public class SKCalloutView extends FrameLayout {
	private final SKMapSurfaceView _map;
	private float _offset;

	SKCalloutView(Context context, SKMapSurfaceView map) {
		super(context);
		_map = map;
		setVisibility(GONE);
	}

	public void setCustomView(View view) {
		removeAllViews();
		addView(view);
	}

	// dp above the point
	public void setVerticalOffset(float offset) {
		_offset = offset;
	}

	public void showAtLocation(SKCoordinate coordinate, boolean animate) {
		SKScreenPoint p = _map.coordinateToPoint(coordinate);
		measure(0, 0);
		setX(p.x - getMeasuredWidth() / 2f);
		setY(p.y - getMeasuredHeight() - _offset * getResources().getDisplayMetrics().density);
		setVisibility(VISIBLE);
	}
}
