package com.garribex.overlay;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A ground overlay image of a KML file: the image and the geographic box (decimal degrees) that
 * it covers, which the map turns into display coordinates.
 */
public class KMLOverlayView extends ImageView {

    private final double north;
    private final double south;
    private final double east;
    private final double west;

    public KMLOverlayView(Image image, double north, double south, double east, double west) {
        super(image);
        this.north = north;
        this.south = south;
        this.east = east;
        this.west = west;
    }

    public double getNorth() {
        return north;
    }

    public double getSouth() {
        return south;
    }

    public double getEast() {
        return east;
    }

    public double getWest() {
        return west;
    }
}
