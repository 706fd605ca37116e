/*
 * Immutable latitude and longitude pair, set once by the constructor and read through two getters;
 * no range check is made on either value.
 */
package com.garribex.types;

/**
 * A geographic position in decimal degrees (WGS84).
 */
public final class Location {
    private final double latitude;
    private final double longitude;

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
