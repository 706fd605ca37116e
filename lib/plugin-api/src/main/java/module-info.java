/**
 * The API that the program's plug-ins implement; the program finds them through ServiceLoader.
 */
module com.garribex.ariane.plugin.api {
    // Transitive, so plug-ins reach the cavelib and JavaFX types of this API without requiring
    // them.
    requires transitive com.garribex.cavelib.api;
    requires transitive javafx.controls;
    exports com.garribex.ariane.plugin.api;
}
