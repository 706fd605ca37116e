/**
 * Exports the controls package, passing JavaFX controls and ControlsFX on transitively.
 */
module com.garribex.controls {
    requires transitive javafx.controls;
    requires transitive org.controlsfx.controls;

    exports com.garribex.controls;
}
