/*
 * Starts a local GeocodeServer on a free loopback port and points ReverseGeoCode at it through a
 * system property. Two positions must then resolve to place names.
 */
package com.garribex.cavelib.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garribex.geocodeserver.GeocodeServer;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

class ReverseGeoCodeTest {

    @Test
    void positionNearAPlaceGivesItsName() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed so the server can bind to
        // it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // The stand-in is started as a run starts it; it stops with the test JVM.
        GeocodeServer.main(new String[]{String.valueOf(port)});
        try {
            // The property redirects ReverseGeoCode to the local server for this test only.
            System.setProperty(ReverseGeoCode.URL_PROPERTY, "http://127.0.0.1:" + port);
            assertEquals("Tulum, Mexico", ReverseGeoCode.fromLatLong(20.25, -87.41));
            assertEquals("Millau, France", ReverseGeoCode.fromLatLong(44.2, 3.2));
        } finally {
            // Clearing the property in finally keeps later tests on the default address, even when
            // an assertion fails.
            System.clearProperty(ReverseGeoCode.URL_PROPERTY);
        }
    }
}
