package com.garribex.cavelib.component;

import javafx.geometry.Point2D;

/**
 * One square of a density graph: its center and the number of simulated stations that fell in it.
 */
public class DensityCell {
    private final Point2D center;
    private int count;

    public DensityCell(Point2D center, int count) {
        this.center = center;
        this.count = count;
    }

    public Point2D getCenter() {
        return center;
    }

    public int getCount() {
        return count;
    }

    /**
     * The count goes up by one for each simulated position that falls in the cell. Only this
     * package can change it.
     */
    void increment() {
        count++;
    }
}
