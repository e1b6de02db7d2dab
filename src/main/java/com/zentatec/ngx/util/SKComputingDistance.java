package com.zentatec.ngx.util;

import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.map.SKBoundingBox;

/**
 * This class contains method which are used for computing distance
 */
public final class SKComputingDistance {

    /**
     * private constructor to assure that this class cannot be instantiated
     */
    private SKComputingDistance() {

    }

    /**
     * meters in km
     */
    public static final int METERSINKM = 1000;

    // converting metres to feet (1 / 0.3048)
    public static final double METERSTOFEET = 3.2808399;

    public static final double METERSTOYARDS = 1.0936133;

    public static final int FEETINMILE = 5280;

    public static final int YARDSINMILE = 1760;

    /**
     * Converts a speed given in m/s to km/h or mph, depending on the unit type
     *
     * @param metersSec speed in meters per second
     * @param unitType  the distance unit type
     * @return the rounded speed in the chosen unit
     */
    public static int getSpeedByUnit(double metersSec,
            SKMaps.SKDistanceUnitType unitType) {
        double speed;
        if (unitType == SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS) {
            // 1 m/s is 3.6 km/h, so 10 m/s gives 36.
            speed = metersSec * 3.6;
        } else {
            // Every unit type other than kilometers is treated as mph; 10 m/s gives 22.369, which
            // rounds to 22.
            speed = metersSec * 2.2369;
        }
        return (int) Math.round(speed);
    }

    /**
     * Method that computes distance between two coordinates A bounding box is
     * generated around a geo point This is used for get custom POIs near a
     * location.
     *
     * @param latitude
     *            Latitude
     * @param longitude
     *            Longitude
     * @param distance
     *            radius in meters
     * @return
     *         SKBoundingBox
     */
    public static SKBoundingBox getBoundingBoxForPointAndRadius(double latitude, double longitude,
            double distance) {
        // The longitude span widens by 1/cos(latitude). At latitude 60, a 1000 m radius spans
        // about 0.018 degrees of longitude instead of 0.009. Near the poles the cosine approaches
        // zero and the span grows without limit.
        double radiusAngle = Math.toDegrees(distance / 6367444 / Math.cos(Math.toRadians(latitude)));
        double topLeftBoundLongitude = longitude - radiusAngle;
        double bottomRightBoundLongitude = longitude + radiusAngle;
        // The latitude span does not depend on position: 1000 m is about 0.009 degrees.
        double bottomRightBoundLatitude = latitude + Math.toDegrees(distance / 6367444);
        double topLeftBoundLatitude = latitude - Math.toDegrees(distance / 6367444);
        return new SKBoundingBox(bottomRightBoundLatitude, topLeftBoundLongitude,
                topLeftBoundLatitude,
                bottomRightBoundLongitude);

    }

    /**
     * Returns distance in meters, using a flat approximation of the earth
     * around the current point
     *
     * @param currentLon
     * @param currentLat
     * @param destLon
     * @param destLat
     * @return double distance in meters
     */
    public static double distanceBetween(double currentLon, double currentLat,
            double destLon, double destLat) {
        // Flat approximation: the equatorial radius scaled by cos(latitude) for east-west, and the
        // polar radius for north-south. The error grows with distance, so it suits nearby points.
        double parallelRadius = 6378137 * Math.cos(Math.PI / 180 * currentLat);
        // Example: 0.001 degrees of latitude is about 111 m.
        double latDistance = (destLat - currentLat) * (Math.PI / 180) * 6356752.3142;
        double lonDistance = (destLon - currentLon) * (Math.PI / 180) * parallelRadius;
        return Math.sqrt(latDistance * latDistance + lonDistance * lonDistance);
    }

    /**
     * Returns aerial distance in meters computed by the spherical law of cosines
     *
     * @param currentLon
     * @param currentLat
     * @param destLon
     * @param destLat
     * @return aerial distance in meters
     */
    public static double getAirDistance(double currentLon, double currentLat, double destLon,
            double destLat) {

        double currentLatRad = Math.PI / 180 * currentLat;
        double destLatRad = Math.PI / 180 * destLat;
        // cos(pi/2 - lat) equals sin(lat), so this is the spherical law of cosines.
        double cosCurrent = Math.cos(Math.PI / 2 - currentLatRad);
        double cosDest = Math.cos(Math.PI / 2 - destLatRad);
        double cosAngle = Math.cos(Math.PI / 180 * destLon - Math.PI / 180 * currentLon)
                * (Math.sin(Math.PI / 2 - currentLatRad) * Math.sin(Math.PI / 2 - destLatRad))
                + cosDest * cosCurrent;

        // keep the value inside the domain of acos despite rounding errors
        if (cosAngle < -1.0) {
            cosAngle = -1.0;
        }
        // Multiplying by a radius of 6367444 m turns the central angle into meters; one degree of
        // arc is about 111 km.
        return Math.max(0.0, Math.acos(cosAngle > 1.0 ? 1.0 : cosAngle) * 6367444);
    }
}
