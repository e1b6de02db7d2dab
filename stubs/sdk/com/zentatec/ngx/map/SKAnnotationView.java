package com.zentatec.ngx.map;

// Stand-in for the map SDK: the drawable of a pin and its size in pixels.
public class SKAnnotationView {
	int drawableId, width, height;

	public void setDrawableResourceId(int id) {
		drawableId = id;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}
}
