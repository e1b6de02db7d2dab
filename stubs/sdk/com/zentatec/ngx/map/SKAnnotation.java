package com.zentatec.ngx.map;

import com.zentatec.ngx.SKCoordinate;

// Stand-in for the map SDK: a pin; offset is the point of its drawable that sits on its location.
public class SKAnnotation {
	private final int _id;
	SKCoordinate location;
	SKScreenPoint offset = new SKScreenPoint(0, 0);
	SKAnnotationView view;

	public SKAnnotation(int uniqueId) {
		_id = uniqueId;
	}

	public int getUniqueID() {
		return _id;
	}

	public void setAnnotationType(int type) {
	}

	public void setMininumZoomLevel(int level) {
	}

	public void setLocation(SKCoordinate location) {
		this.location = location;
	}

	public SKCoordinate getLocation() {
		return location;
	}

	public void setOffset(SKScreenPoint offset) {
		this.offset = offset;
	}

	public void setAnnotationView(SKAnnotationView view) {
		this.view = view;
	}

	public SKAnnotationView getAnnotationView() {
		return view;
	}
}
