/*
 * Keeps an axis-aligned rectangle as two persisted opposite corners and derives the other two as
 * transient Points. The outline lists the corners as start, (end x, start y), end, (start x, end
 * y); placeCorner uses the same 0 to 3 order. anchors refreshes the derived corners and returns
 * all four Point objects, and transform moves the two stored corners and then refreshes the
 * others, so any holder of a corner sees it move.
 */
package com.garribex.cavelib.carto;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;
import java.util.function.UnaryOperator;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.shape.Rectangle;

/**
 * An axis-aligned rectangle given by two opposite corners (start, end); the two other corners
 * (inter corners) follow from them. The corners of a drawn rectangle offer magnets.
 */
public class RectangleElement extends Element {

    @XmlElement
    protected Point startCorner;
    @XmlElement
    protected Point endCorner;
    @XmlTransient
    protected Point interCorner1;
    @XmlTransient
    protected Point interCorner2;

    public RectangleElement() {
        this(ElementType.RECTANGLE);
    }

    protected RectangleElement(ElementType type) {
        super(type, true);
    }

    public RectangleElement(RectangleElement other) {
        super(other);
        // The copy owns new corner Points and derives its own inter corners.
        startCorner = other.startCorner == null ? null : new Point(other.startCorner);
        endCorner = other.endCorner == null ? null : new Point(other.endCorner);
        updateInterCorners();
    }

    @Override
    RectangleElement copy() {
        return new RectangleElement(this);
    }

    public Point getStartCorner() {
        return startCorner;
    }

    public void setStartCorner(Point startCorner) {
        // Setting a corner does not refresh the inter corners; anchors, transform, placeCorner or
        // an explicit updateInterCorners does.
        this.startCorner = startCorner;
    }

    public Point getEndCorner() {
        return endCorner;
    }

    public void setEndCorner(Point endCorner) {
        this.endCorner = endCorner;
    }

    /** Computes the two corners not given by start and end (in place, so their magnets follow). */
    public void updateInterCorners() {
        if (startCorner == null || endCorner == null) {
            // Dropped when a corner is missing, and built anew once both are set again.
            interCorner1 = null;
            interCorner2 = null;
            return;
        }
        Point2D c1 = new Point2D(endCorner.getPositionX(), startCorner.getPositionY());
        Point2D c2 = new Point2D(startCorner.getPositionX(), endCorner.getPositionY());
        // Inter corners are created once and moved afterwards, so references to them stay valid;
        // they are magnetic only if both given corners were magnetic when created.
        if (interCorner1 == null) {
            boolean magnetic = startCorner.isMagnetic() && endCorner.isMagnetic();
            interCorner1 = new Point(c1, magnetic);
            interCorner2 = new Point(c2, magnetic);
        } else {
            interCorner1.setPosition(c1);
            interCorner2.setPosition(c2);
        }
    }

    /**
     * Places the corners so that the corner of the given outline index (0 start, 1 end x start y,
     * 2 end, 3 start x end y) is at moving and the opposite one at fixed.
     */
    void placeCorner(int index, Point2D fixed, Point2D moving) {
        Point2D s;
        Point2D e;
        // E.g. index 1, fixed (0,10), moving (8,2): start becomes (0,2) and end (8,10), so outline
        // corner 1 (8,2) is the moving point and corner 3 (0,10) the fixed one.
        switch (index) {
            case 0 -> {
                s = moving;
                e = fixed;
            }
            case 1 -> {
                s = new Point2D(fixed.getX(), moving.getY());
                e = new Point2D(moving.getX(), fixed.getY());
            }
            case 2 -> {
                s = fixed;
                e = moving;
            }
            // Any index other than 0, 1 or 2 is treated as 3.
            default -> {
                s = new Point2D(moving.getX(), fixed.getY());
                e = new Point2D(fixed.getX(), moving.getY());
            }
        }
        // Both corners must already be set; they are moved in place.
        startCorner.setPosition(s);
        endCorner.setPosition(e);
        updateInterCorners();
    }

    /** Frame of the rectangle, null while it has no end corner. */
    QuadReference getQuad() {
        // The two corners are sorted into a top left first frame whatever the drag direction;
        // startCorner must be set whenever endCorner is.
        return endCorner == null ? null : QuadReference.of(startCorner.getPosition(), endCorner.getPosition());
    }

    @Override
    protected Node createMainNode() {
        return new Rectangle();
    }

    @Override
    protected void updateGeometry() {
        if (startCorner == null) {
            return;
        }
        Point2D s = startCorner.getPosition();
        // While only the start is set, the rectangle is drawn with zero size at the start.
        Point2D e = endCorner == null ? s : endCorner.getPosition();
        Rectangle node = (Rectangle) mainNode;
        node.setX(Math.min(s.getX(), e.getX()));
        node.setY(Math.min(s.getY(), e.getY()));
        node.setWidth(Math.abs(e.getX() - s.getX()));
        node.setHeight(Math.abs(e.getY() - s.getY()));
    }

    @Override
    protected List<Point2D> outline() {
        if (startCorner == null || endCorner == null) {
            // Nothing to outline until both corners exist.
            return List.of();
        }
        Point2D s = startCorner.getPosition();
        Point2D e = endCorner.getPosition();
        return List.of(s, new Point2D(e.getX(), s.getY()), e, new Point2D(s.getX(), e.getY()));
    }

    @Override
    protected boolean isClosedOutline() {
        return true;
    }

    @Override
    protected List<Point> anchors() {
        // Refreshed first so the derived corners match corners changed through the setters.
        updateInterCorners();
        return interCorner1 == null ? List.of() : List.of(startCorner, interCorner1, endCorner, interCorner2);
    }

    @Override
    protected void transform(UnaryOperator<Point2D> f) {
        if (startCorner != null && endCorner != null) {
            startCorner.setPosition(f.apply(startCorner.getPosition()));
            endCorner.setPosition(f.apply(endCorner.getPosition()));
            // Only the two stored corners go through f; the others are rebuilt from them, so the
            // result stays axis-aligned.
            updateInterCorners();
        }
    }
}
