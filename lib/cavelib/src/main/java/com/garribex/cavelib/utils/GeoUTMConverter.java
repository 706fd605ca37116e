package com.garribex.cavelib.utils;

import com.garribex.types.Location;

import javafx.geometry.Point2D;

/**
 * Conversions between WGS84 latitude/longitude and UTM (transverse Mercator series on the WGS84
 * ellipsoid), and between a ground offset in metres (east, north) from a location and the
 * location it reaches. Offsets go through the UTM grid of the origin's zone, corrected by the
 * grid's local scale factor and convergence at the origin.
 */
public final class GeoUTMConverter {
    private static final double A = 6378137.0;
    private static final double F = 1 / 298.257223563;
    /**
     * E2 is the first eccentricity squared and EP2 the second.
     */
    private static final double E2 = F * (2 - F);
    private static final double EP2 = E2 / (1 - E2);
    private static final double K0 = 0.9996;
    private static final double FALSE_EASTING = 500000.0;
    private static final double FALSE_NORTHING_SOUTH = 10000000.0;
    /**
     * This is the leading coefficient of the meridian arc series, reused by the inverse.
     */
    private static final double M1 = 1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2 * E2 * E2 / 256;
    /** Step in degrees of the finite differences giving the grid's local scale and rotation. */
    private static final double STEP = 1e-4;

    private GeoUTMConverter() {
    }

    /** The UTM zone (1 to 60) of a longitude in degrees. */
    public static int getZone(double longitude) {
        // The longitude is shifted and wrapped into 0..360. 2.35° gives 182.35 / 6, which is zone
        // 31; 180° wraps to zone 1.
        double lon = ((longitude + 180) % 360 + 360) % 360;
        return Math.min(60, (int) Math.floor(lon / 6) + 1);
    }

    private static double centralMeridian(int zone) {
        // Zone 31 has 30 * 6 - 177 = 3° as its central meridian.
        return Math.toRadians((zone - 1) * 6 - 180 + 3);
    }

    /**
     * Easting and northing (metres) of a location in the given zone. The northing is measured from
     * the equator, negative in the southern hemisphere (no false northing).
     */
    public static Point2D LatLonToUTM(double latitude, double longitude, int zone) {
        double phi = Math.toRadians(latitude);
        double sin = Math.sin(phi);
        double cos = Math.cos(phi);
        double n = A / Math.sqrt(1 - E2 * sin * sin);
        double t = Math.tan(phi) * Math.tan(phi);
        double c = EP2 * cos * cos;
        double dl = Math.toRadians(longitude) - centralMeridian(zone);
        // The longitude difference is wrapped into -π..π, so points across the antimeridian stay
        // near the central meridian.
        dl = Math.atan2(Math.sin(dl), Math.cos(dl));
        double a = dl * cos;
        double m = A * (M1 * phi
                - (3 * E2 / 8 + 3 * E2 * E2 / 32 + 45 * E2 * E2 * E2 / 1024) * Math.sin(2 * phi)
                + (15 * E2 * E2 / 256 + 45 * E2 * E2 * E2 / 1024) * Math.sin(4 * phi)
                - (35 * E2 * E2 * E2 / 3072) * Math.sin(6 * phi));
        double easting = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + FALSE_EASTING;
        double northing = K0 * (m + n * Math.tan(phi) * (a * a / 2
                + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
        return new Point2D(easting, northing);
    }

    /**
     * Longitude (x) and latitude (y) in degrees of a UTM position. A SOUTH northing carries the
     * 10 000 000 m false northing.
     */
    public static Point2D ToLatLon(double easting, double northing, int zone, Hemisphere hemisphere) {
        double y = hemisphere == Hemisphere.SOUTH ? northing - FALSE_NORTHING_SOUTH : northing;
        double x = easting - FALSE_EASTING;
        // mu is the footpoint's rectifying latitude, from the meridian arc that y measures.
        double mu = y / K0 / (A * M1);
        double s = Math.sqrt(1 - E2);
        double e1 = (1 - s) / (1 + s);
        double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
        double sin1 = Math.sin(phi1);
        double cos1 = Math.cos(phi1);
        double c1 = EP2 * cos1 * cos1;
        double t1 = Math.tan(phi1) * Math.tan(phi1);
        double n1 = A / Math.sqrt(1 - E2 * sin1 * sin1);
        double r1 = A * (1 - E2) / Math.pow(1 - E2 * sin1 * sin1, 1.5);
        double d = x / (n1 * K0);
        double phi = phi1 - (n1 * Math.tan(phi1) / r1) * (d * d / 2
                - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
        double lambda = centralMeridian(zone) + (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos1;
        // This wraps the result into -180..180.
        double longitude = Math.toDegrees(Math.atan2(Math.sin(lambda), Math.cos(lambda)));
        return new Point2D(longitude, Math.toDegrees(phi));
    }

    /**
     * The grid displacement of one metre east (first) and one metre north (second) on the ground
     * at the origin, in the origin's zone.
     */
    private static Point2D[] groundToGrid(Location origin, int zone) {
        double lat = origin.getLatitude();
        double lon = origin.getLongitude();
        double phi = Math.toRadians(lat);
        double w = Math.sqrt(1 - E2 * Math.sin(phi) * Math.sin(phi));
        // These are the meridian and normal radii of curvature at the origin's latitude.
        double meridianRadius = A * (1 - E2) / (w * w * w);
        double normalRadius = A / w;
        double step = Math.toRadians(STEP);
        // Central differences over ±STEP, divided by the ground distance they span, give grid
        // metres per ground metre.
        Point2D north = LatLonToUTM(lat + STEP, lon, zone).subtract(LatLonToUTM(lat - STEP, lon, zone))
                .multiply(1 / (2 * step * meridianRadius));
        Point2D east = LatLonToUTM(lat, lon + STEP, zone).subtract(LatLonToUTM(lat, lon - STEP, zone))
                .multiply(1 / (2 * step * normalRadius * Math.cos(phi)));
        return new Point2D[]{east, north};
    }

    /** The location reached from the origin by a ground offset in metres (east, north). */
    public static Location move(Location origin, double east, double north) {
        int zone = getZone(origin.getLongitude());
        Point2D[] unit = groundToGrid(origin, zone);
        // The move stays on the origin's zone grid, even when the target falls in another zone.
        Point2D grid = LatLonToUTM(origin.getLatitude(), origin.getLongitude(), zone)
                .add(unit[0].multiply(east)).add(unit[1].multiply(north));
        // NORTH is always passed because LatLonToUTM never adds the false northing, so a negative
        // southern northing goes back unchanged.
        Point2D lonLat = ToLatLon(grid.getX(), grid.getY(), zone, Hemisphere.NORTH);
        return new Location(lonLat.getY(), lonLat.getX());
    }

    /** The ground offset in metres, east (x) and north (y), from the origin to the target. */
    public static Point2D offset(Location origin, Location target) {
        int zone = getZone(origin.getLongitude());
        Point2D[] unit = groundToGrid(origin, zone);
        Point2D grid = LatLonToUTM(target.getLatitude(), target.getLongitude(), zone)
                .subtract(LatLonToUTM(origin.getLatitude(), origin.getLongitude(), zone));
        // This solves grid = east * unit[0] + north * unit[1] by Cramer's rule.
        double det = unit[0].getX() * unit[1].getY() - unit[1].getX() * unit[0].getY();
        double east = (grid.getX() * unit[1].getY() - unit[1].getX() * grid.getY()) / det;
        double north = (unit[0].getX() * grid.getY() - grid.getX() * unit[0].getY()) / det;
        return new Point2D(east, north);
    }
}
