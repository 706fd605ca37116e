package com.garribex.cavelib.utils;

/**
 * The hemisphere of a UTM northing.
 */
public enum Hemisphere {
    /**
     * Chooses how GeoUTMConverter.ToLatLon reads a northing back into a latitude.
     */
    NORTH, SOUTH
}
