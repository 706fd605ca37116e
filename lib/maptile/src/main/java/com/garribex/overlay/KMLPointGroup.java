package com.garribex.overlay;

import javafx.scene.Group;

/**
 * The points (KMLPoint children) of a KML file.
 */
public class KMLPointGroup extends Group {

    /** Keeps the points' on-screen size: radius = original radius / display scale. */
    public void adjustPointRadius(double displayScale) {
        getChildren().stream().filter(KMLPoint.class::isInstance).map(KMLPoint.class::cast)
                .forEach(point -> point.setRadius(point.getOriginalRadius() / displayScale));
    }
}
