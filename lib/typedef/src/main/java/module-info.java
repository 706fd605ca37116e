/**
 * Transitive requires let users of Utils see JavaFX and AWT types in its signatures.
 */
module com.garribex.typedef {
    requires transitive javafx.controls;
    requires transitive java.desktop;
    exports com.garribex.types;
    exports com.garribex.types.tools;
}
