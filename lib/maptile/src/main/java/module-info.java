/**
 * Module for map tiles; typedef and JavaFX controls pass to users.
 */
module com.garribex.maptile {
    requires transitive com.garribex.typedef;
    requires transitive javafx.controls;
    requires java.net.http;
    exports com.garribex.satellite;
    exports com.garribex.overlay;
}
