package com.zentatec.ngx.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.positioner.SKPosition;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the map SDK: no tiles, only pins and the position dot on a plain ground, placed by
// an equirectangular projection around the centre at a fixed scale.
public class SKMapSurfaceView extends View {
	static final float PX_PER_DEG = 2000;

	private final SKMapSettings _settings = new SKMapSettings();
	private final List<SKAnnotation> _annotations = new ArrayList<SKAnnotation>();
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector _detector;
	private SKMapSurfaceListener _listener;
	private boolean _created;
	private SKCoordinate _center = new SKCoordinate();
	private SKPosition _position;

	public SKMapSurfaceView(Context context) {
		super(context);
		_paint.setColor(0xFF3080F0);
		_detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (_listener != null) {
					SKAnnotation a = annotationAt(e.getX(), e.getY());
					if (a != null) {
						_listener.onAnnotationSelected(a);
					} else {
						_listener.onSingleTap(new SKScreenPoint(e.getX(), e.getY()));
					}
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (_listener != null) {
					_listener.onLongPress(new SKScreenPoint(e.getX(), e.getY()));
				}
			}
		});
	}

	public void setMapSurfaceListener(SKMapSurfaceListener listener) {
		_listener = listener;
		surfaceCreated();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		surfaceCreated();
	}

	private void surfaceCreated() {
		if (!_created && _listener != null && isAttachedToWindow()) {
			_created = true;
			_listener.onSurfaceCreated();
		}
	}

	public SKMapSettings getMapSettings() {
		return _settings;
	}

	/**
	 * Empty in this stub, unlike the SDK, where these calls pause and resume the map's drawing.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void centerMapOnPosition(SKCoordinate coordinate) {
		_center = coordinate;
		invalidate();
	}

	/**
	 * The ms argument is ignored here and the map jumps to the coordinate at once, unlike the SDK,
	 * which moves the map there smoothly over that many milliseconds.
	 */
	public void centerMapOnPositionSmooth(SKCoordinate coordinate, int ms) {
		centerMapOnPosition(coordinate);
	}

	public void centerMapOnCurrentPosition() {
		if (_position != null) {
			centerMapOnPosition(_position.getCoordinate());
		}
	}

	public void reportNewGPSPosition(SKPosition position) {
		_position = position;
		invalidate();
	}

	public void addAnnotation(SKAnnotation annotation, int animation) {
		_annotations.add(annotation);
		invalidate();
	}

	public void deleteAllAnnotationsAndCustomPOIs() {
		_annotations.clear();
		invalidate();
	}

	public SKScreenPoint coordinateToPoint(SKCoordinate c) {
		return new SKScreenPoint(getWidth() / 2f + (float) (c.getLongitude() - _center.getLongitude()) * PX_PER_DEG,
				getHeight() / 2f - (float) (c.getLatitude() - _center.getLatitude()) * PX_PER_DEG);
	}

	public SKCoordinate pointToCoordinate(SKScreenPoint p) {
		return new SKCoordinate(_center.getLongitude() + (p.x - getWidth() / 2f) / PX_PER_DEG,
				_center.getLatitude() - (p.y - getHeight() / 2f) / PX_PER_DEG);
	}

	// the topmost pin whose drawable covers (x, y), or null
	SKAnnotation annotationAt(float x, float y) {
		for (int i = _annotations.size() - 1; i >= 0; i--) {
			SKAnnotation a = _annotations.get(i);
			SKScreenPoint p = coordinateToPoint(a.location);
			float left = p.x - a.offset.x, top = p.y - a.offset.y;
			if (x >= left && x <= left + a.view.width && y >= top && y <= top + a.view.height) {
				return a;
			}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return _detector.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFE8E4DC);
		for (SKAnnotation a : _annotations) {
			SKScreenPoint p = coordinateToPoint(a.location);
			Drawable d = getContext().getDrawable(a.view.drawableId);
			int left = Math.round(p.x - a.offset.x), top = Math.round(p.y - a.offset.y);
			d.setBounds(left, top, left + a.view.width, top + a.view.height);
			d.draw(canvas);
		}
		if (_position != null) {
			SKScreenPoint p = coordinateToPoint(_position.getCoordinate());
			canvas.drawCircle(p.x, p.y, 12, _paint);
		}
	}
}
