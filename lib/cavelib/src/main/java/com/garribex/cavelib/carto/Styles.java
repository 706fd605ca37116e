package com.garribex.cavelib.carto;

import javafx.scene.paint.Color;

/**
 * Shared styles of the editing helpers (grips, magnets, constraints, selection) and of new linked
 * surfaces. The colour pickers of the map change them in place.
 */
public final class Styles {

    /**
     * These instances are shared, so a setter call on one changes every helper drawn with it.
     * Trailing numbers are the dash pattern in points.
     */
    public static final Style GRIP = new Style(Color.DODGERBLUE, Color.WHITE, 1);
    public static final Style TANGENTGRIP = new Style(Color.GRAY, Color.TRANSPARENT, 1);
    public static final Style MAGNET = new Style(Color.RED, Color.TRANSPARENT, 1.5);
    public static final Style CONSTRAINT = new Style(Color.ORANGE, Color.TRANSPARENT, 1.5, 4.0, 4.0);
    public static final Style SELECTRECTANGLE = new Style(Color.DODGERBLUE, Color.TRANSPARENT, 1, 5.0, 5.0);
    public static final Style DEFAULTSURFACE = new Style(Color.DARKGRAY, Color.rgb(120, 160, 220, 0.4), 1);

    private Styles() {
    }
}
