package com.garribex.overlay;

import javafx.scene.Group;
import javafx.scene.shape.Polyline;

/**
 * The line strings of a KML file, as Polyline children whose points are made as
 * longitude,latitude pairs; the map then replaces them with display coordinates.
 */
public class KMLLineStringGroup extends Group {

    private final double lineStrokeWidth;

    /** lineStrokeWidth is the on-screen width that the lines keep whatever the zoom. */
    public KMLLineStringGroup(double lineStrokeWidth) {
        this.lineStrokeWidth = lineStrokeWidth;
    }

    /** Keeps the lines' on-screen width: stroke width = line width / display scale. */
    public void adjustPolylineLineStrokeWidth(double displayScale) {
        getChildren().stream().filter(Polyline.class::isInstance)
                .forEach(line -> ((Polyline) line).setStrokeWidth(lineStrokeWidth / displayScale));
    }
}
