package com.garribex.satellite;

/**
 * The tile sources offered in the map's provider choice. Tiles are asked in the web-mercator
 * x/y/zoom scheme at the address that the system property ariane.tiles.url gives: a URL template
 * with {provider}, {z}, {x} and {y}, by default the stand-in tile server on this machine.
 */
public enum SatelliteImageProvider {
    GOOGLEMAPS,
    STREETMAP,
    TOPOMAP;

    public static final String TILES_URL_PROPERTY = "ariane.tiles.url";
    public static final String DEFAULT_TILES_URL = "http://127.0.0.1:8095/{provider}/{z}/{x}/{y}.png";

    /** The address of one tile of this provider, read from the template setting at each call. */
    String getTileUrl(int x, int y, int level) {
        return System.getProperty(TILES_URL_PROPERTY, DEFAULT_TILES_URL)
                .replace("{provider}", name().toLowerCase())
                .replace("{z}", String.valueOf(level))
                .replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y));
    }
}
