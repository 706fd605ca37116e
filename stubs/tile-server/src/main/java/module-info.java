/** Stand-in for the map tile server behind the satellite images. */
module com.garribex.tileserver {
    requires jdk.httpserver;
    requires java.desktop;
    exports com.garribex.tileserver;
}
