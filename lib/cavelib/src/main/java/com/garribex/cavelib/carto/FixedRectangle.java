package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;

import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Point2D;
import javafx.scene.Node;

/**
 * A rectangle offering no magnets: the rubber band of the selection tool, and the base of pages,
 * overlays and selection rectangles.
 */
public class FixedRectangle extends RectangleElement {

    /** Grips on the corners of the rectangles resized by hand (pages, selection rectangles). */
    @XmlTransient
    protected List<Grip> cornerGrips = new ArrayList<>();
    /** The corner opposite the grabbed one: it stays while the grabbed one is dragged. */
    @XmlTransient
    protected Point2D fixedCorner;
    /**
     * Index in outline() of the corner being dragged.
     */
    @XmlTransient
    protected int grabbedCorner;

    public FixedRectangle() {
        this(ElementType.TEMPO);
    }

    protected FixedRectangle(ElementType type) {
        super(type);
    }

    protected FixedRectangle(FixedRectangle other) {
        super(other);
    }

    @Override
    FixedRectangle copy() {
        return new FixedRectangle(this);
    }

    /**
     * No anchors, so these rectangles offer no magnets.
     */
    @Override
    protected List<Point> anchors() {
        return List.of();
    }

    /** Adds a grip on each corner: dragging it calls drag, releasing it calls release (if any). */
    protected void addCornerGrips(List<Node> nodes, Consumer<Point2D> drag, Runnable release) {
        // Rebuilt on each call, with one grip per outline point, in outline order.
        cornerGrips = new ArrayList<>();
        List<Point2D> corners = outline();
        for (int i = 0; i < corners.size(); i++) {
            int index = i;
            Grip grip = new Grip(this, corners.get(i), () -> {
                        grabbedCorner = index;
                        // The opposite corner is taken two places further on in outline(), so
                        // exactly four corners are assumed. For example, grabbing corner 3 keeps
                        // corner 1 fixed.
                        fixedCorner = outline().get((index + 2) % 4);
                        // Fired on press, before the first drag changes the rectangle.
                        LinkProperties.fire(LinkProperties.createUndoTriggerProperty());
                    },
                    drag, release);
            cornerGrips.add(grip);
            nodes.addAll(grip.buildNodes(displayScale, true, pageFactor));
        }
    }

    /** Puts the corner grips back on the corners. */
    protected void updateCornerGrips() {
        List<Point2D> corners = outline();
        // Stops at the shorter list, so a change in the number of corners since the grips were
        // built does not throw.
        for (int i = 0; i < cornerGrips.size() && i < corners.size(); i++) {
            cornerGrips.get(i).setPosition(corners.get(i));
            cornerGrips.get(i).updateMainNode();
        }
    }
}
