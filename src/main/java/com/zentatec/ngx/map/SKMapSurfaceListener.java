package com.zentatec.ngx.map;

/**
 * Callbacks from the map surface. None has a default body, so an implementer must define every
 * method, even ones it ignores.
 */
public interface SKMapSurfaceListener
{
	void onSurfaceCreated();
	void onBoundingBoxImageRendered(int value);
	void onGLInitializationError(String message);
	void onScreenOrientationChanged();
	void onMapRegionChanged(SKCoordinateRegion region);
	void onMapRegionChangeStarted(SKCoordinateRegion region);
	void onMapRegionChangeEnded(SKCoordinateRegion region);
	void onActionPan();
	void onActionZoom();
	void onMapActionDown(SKScreenPoint point);
	void onMapActionUp(SKScreenPoint point);
	void onSingleTap(SKScreenPoint point);
	void onDoubleTap(SKScreenPoint point);
	void onRotateMap();
	void onLongPress(SKScreenPoint point);
	void onInternetConnectionNeeded();
	void onMapPOISelected(SKMapPOI mapPOI);
	void onAnnotationSelected(SKAnnotation annotation);
	void onCustomPOISelected(SKMapCustomPOI customPOI);
	void onCompassSelected();
	void onCurrentPositionSelected();
	void onObjectSelected(int id);
	void onInternationalisationCalled(int result);
	void onPOIClusterSelected(SKPOICluster cluster);
}
