/**
 * Stand-in for the licence server: it refuses every request.
 */
module com.garribex.licenceserver {
    requires jdk.httpserver;
    exports com.garribex.licenceserver;
}
