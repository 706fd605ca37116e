/** Stand-in for the reverse geocoding server. */
module com.garribex.geocodeserver {
    requires transitive jdk.httpserver;
    exports com.garribex.geocodeserver;
}
