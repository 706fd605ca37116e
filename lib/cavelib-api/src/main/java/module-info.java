/**
 * The survey as the plug-ins see it.
 */
module com.garribex.cavelib.api {
    // Transitive, because API signatures such as addStation use JavaFX types like Color.
    requires transitive javafx.graphics;
    exports com.garribex.cavelib.api;
}
