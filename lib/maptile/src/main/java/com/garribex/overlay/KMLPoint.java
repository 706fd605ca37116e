package com.garribex.overlay;

import javafx.scene.shape.Circle;

/**
 * A point of a KML file, drawn as a circle. It is made with the longitude as centre X and the
 * latitude as centre Y; the map then replaces them with display coordinates. The original
 * radius is the on-screen radius that the point keeps whatever the zoom.
 */
public class KMLPoint extends Circle {

    private double originalRadius;

    public KMLPoint(double longitude, double latitude) {
        super(longitude, latitude, 1);
        this.originalRadius = 1;
    }

    public double getOriginalRadius() {
        return originalRadius;
    }

    public void setOriginalRadius(double originalRadius) {
        this.originalRadius = originalRadius;
    }
}
