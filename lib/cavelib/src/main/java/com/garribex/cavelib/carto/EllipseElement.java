/*
 * Keeps an axis-aligned ellipse as a center point and two radii and draws it with a JavaFX
 * Ellipse. The base element gets a closed outline of sampled points for bounds, hit tests and line
 * symbols, and the center as its only anchor. transform moves the ellipse by mapping its center
 * and one point on each axis.
 */
package com.garribex.cavelib.carto;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.shape.Ellipse;

/**
 * An axis-aligned ellipse given by its center and radii.
 */
public class EllipseElement extends Element {

    /**
     * 48 points put one sample every 7.5 degrees around the ellipse.
     */
    private static final int OUTLINE_POINTS = 48;

    @XmlElement
    private Point center;
    @XmlAttribute
    private double radiusX;
    @XmlAttribute
    private double radiusY;

    public EllipseElement() {
        super(ElementType.ELLIPSE, true);
    }

    public EllipseElement(EllipseElement other) {
        super(other);
        // A new Point, so moving the copy's center leaves the original's in place.
        center = other.center == null ? null : new Point(other.center);
        radiusX = other.radiusX;
        radiusY = other.radiusY;
    }

    @Override
    EllipseElement copy() {
        return new EllipseElement(this);
    }

    public Point getCenter() {
        return center;
    }

    public void setCenter(Point center) {
        this.center = center;
    }

    public void setRadiusX(double radiusX) {
        this.radiusX = radiusX;
    }

    public void setRadiusY(double radiusY) {
        this.radiusY = radiusY;
    }

    @Override
    protected Node createMainNode() {
        return new Ellipse();
    }

    @Override
    protected void updateGeometry() {
        if (center == null) {
            return;
        }
        Ellipse node = (Ellipse) mainNode;
        node.setCenterX(center.getPositionX());
        node.setCenterY(center.getPositionY());
        node.setRadiusX(radiusX);
        node.setRadiusY(radiusY);
    }

    @Override
    protected List<Point2D> outline() {
        List<Point2D> line = new ArrayList<>();
        // Without a center the outline is empty, so getBounds gives null and hits gives false.
        if (center != null) {
            for (int i = 0; i < OUTLINE_POINTS; i++) {
                double a = 2 * Math.PI * i / OUTLINE_POINTS;
                line.add(center.getPosition().add(radiusX * Math.cos(a), radiusY * Math.sin(a)));
            }
        }
        return line;
    }

    @Override
    protected boolean isClosedOutline() {
        return true;
    }

    @Override
    protected List<Point> anchors() {
        return center == null ? List.of() : List.of(center);
    }

    @Override
    protected void transform(UnaryOperator<Point2D> f) {
        if (center == null) {
            return;
        }
        Point2D c = center.getPosition();
        Point2D moved = f.apply(c);
        // Each new radius is the distance from the mapped center to the mapped axis end. Scaling
        // by 2 about the origin with center (1,1) and radiusX 3 maps (4,1) to (8,2) and (1,1) to
        // (2,2), giving radiusX 6. Under a rotation the radii keep their lengths and the ellipse
        // stays axis-aligned.
        radiusX = f.apply(c.add(radiusX, 0)).distance(moved);
        radiusY = f.apply(c.add(0, radiusY)).distance(moved);
        center.setPosition(moved);
    }
}
