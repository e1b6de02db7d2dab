/*
 * Checks distance helpers of the map library: speed conversion, two distance calculations for the
 * same pair of points, and the bounding box around a point for a 1000 m radius.
 */
package com.melbevan.mytrip;

import static org.junit.Assert.assertEquals;

import com.zentatec.ngx.SKMaps.SKDistanceUnitType;
import com.zentatec.ngx.map.SKBoundingBox;
import com.zentatec.ngx.util.SKComputingDistance;

import org.junit.Test;

public class SKComputingDistanceTest
{
	static void box(double lat, double lon, double dLat, double dLon)
	{
		SKBoundingBox b = SKComputingDistance.getBoundingBoxForPointAndRadius(lat, lon, 1000);
		assertEquals(lat + dLat, b.getTopLeftLatitude(), 1e-6);
		assertEquals(lon - dLon, b.getTopLeftLongitude(), 1e-6);
		assertEquals(lat - dLat, b.getBottomRightLatitude(), 1e-6);
		assertEquals(lon + dLon, b.getBottomRightLongitude(), 1e-6);
	}

	@Test
	public void distanceRules()
	{
		// A speed of 10 per second becomes 36 in kilometres per hour and 22 in miles per hour, so
		// the result is a whole number.
		assertEquals(36, SKComputingDistance.getSpeedByUnit(10, SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS));
		assertEquals(22, SKComputingDistance.getSpeedByUnit(10, SKDistanceUnitType.DISTANCE_UNIT_MILES_FEET));
		// The two methods differ by about 0.3 m on this pair of points, so each is pinned to its
		// own value within 0.1.
		assertEquals(14984.85, SKComputingDistance.distanceBetween(55.27, 25.2, 55.37, 25.3), 0.1);
		assertEquals(14984.56, SKComputingDistance.getAirDistance(55.27, 25.2, 55.37, 25.3), 0.1);
		// At the equator 1000 m is 0.008998 degrees in both directions. At latitude 60 the
		// longitude half-width doubles to 0.017996, because cos 60° is 0.5.
		box(0, 30, 0.008998, 0.008998);
		box(60, 30, 0.008998, 0.017996);
	}
}
