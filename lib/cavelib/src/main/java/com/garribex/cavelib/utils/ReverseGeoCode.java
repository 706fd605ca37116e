package com.garribex.cavelib.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks the reverse geocoding server for the name of the place at a position. The server is
 * reached at the address of the system property ariane.geocode.url (default
 * http://127.0.0.1:8096) as GET {url}/reverse?lat={latitude}&amp;lon={longitude}; it answers the
 * place name as UTF-8 plain text.
 */
public final class ReverseGeoCode {

    public static final String URL_PROPERTY = "ariane.geocode.url";
    static final String DEFAULT_URL = "http://127.0.0.1:8096";
    static final int TIMEOUT_MS = 10000;

    private ReverseGeoCode() {
    }

    /** The place name for a position in decimal degrees; IOException when the server fails. */
    public static String fromLatLong(double latitude, double longitude) throws IOException {
        // Trailing slashes are stripped, so a configured base ending in / still gives a single
        // slash before reverse.
        String base = System.getProperty(URL_PROPERTY, DEFAULT_URL).replaceAll("/+$", "");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/reverse?lat=" + latitude
                + "&lon=" + longitude).openConnection();
        // Connecting and reading are each bounded, so a silent server ends in an IOException after
        // ten seconds.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // Any status other than 200 fails, including redirects and other 2xx codes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Geocoding server answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                // strip drops the trailing newline or spaces a plain text answer may carry.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).strip();
            }
        } finally {
            // Runs on every path, including after the status exception.
            connection.disconnect();
        }
    }
}
