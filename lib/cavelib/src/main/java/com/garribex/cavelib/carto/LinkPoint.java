/*
 * Marks a fixed position with a circle whose radius is six handle units, centered where it was
 * created.
 */
package com.garribex.cavelib.carto;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.shape.Circle;

/**
 * Marker of a spline grip chosen as a corner of a linked surface being drawn.
 */
public class LinkPoint extends Element {

    private final int linkedGripID;
    /**
     * Final and never updated, so the marker does not follow its grip; it must be rebuilt to move.
     */
    private final Point2D position;

    LinkPoint(int linkedGripID, Point2D position) {
        super(ElementType.LINKPOINT, false);
        this.linkedGripID = linkedGripID;
        this.position = position;
    }

    public int getLinkedGripID() {
        return linkedGripID;
    }

    @Override
    public Style getStyle() {
        return Styles.GRIP;
    }

    @Override
    protected double unit() {
        // The reciprocal of the display scale, e.g. 0.5 at scale 2.
        return 1 / displayScale;
    }

    @Override
    protected Node createMainNode() {
        return new Circle();
    }

    @Override
    protected void updateGeometry() {
        Circle circle = (Circle) mainNode;
        circle.setCenterX(position.getX());
        circle.setCenterY(position.getY());
        circle.setRadius(6.0 * handleUnit());
    }
}
