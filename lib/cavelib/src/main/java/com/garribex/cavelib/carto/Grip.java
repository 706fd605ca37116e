/*
 * Draws a square handle of fixed screen size centered on a point. It turns primary-button presses
 * and drags, and any release, into the press, drag and release actions its owner supplies. Grips
 * get no ID, layer or own style. A drag only calls the drag action; the grip itself moves when its
 * owner calls setPosition.
 */
package com.garribex.cavelib.carto;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.function.Consumer;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Rectangle;

/**
 * A square handle on a point of an element (a page or selection corner, a tangent end) that the
 * user drags; its owner says what a drag does.
 */
public class Grip extends Element {

    @XmlElement
    protected Point point = new Point();
    @XmlTransient
    private Consumer<Point2D> dragAction;
    @XmlTransient
    private Runnable pressAction;
    @XmlTransient
    private Runnable releaseAction;

    public Grip() {
        super(ElementType.GRIP, false);
    }

    protected Grip(ElementType type, boolean identified) {
        super(type, identified);
    }

    /**
     * Actions are left null, so the copy's mouse handlers do nothing beyond consuming events.
     */
    protected Grip(Grip other) {
        super(other);
        point = new Point(other.point);
    }

    Grip(Element owner, Point2D position, Runnable pressAction, Consumer<Point2D> dragAction, Runnable releaseAction) {
        this();
        setParent(owner);
        point = new Point(position, false);
        this.pressAction = pressAction;
        this.dragAction = dragAction;
        this.releaseAction = releaseAction;
    }

    public double getPositionX() {
        return point.getPositionX();
    }

    public double getPositionY() {
        return point.getPositionY();
    }

    public Point2D getPosition() {
        return point.getPosition();
    }

    void setPosition(Point2D position) {
        point.setPosition(position);
    }

    /** Side of the handle in screen pixels. */
    protected double size() {
        return 5.0;
    }

    @Override
    public Style getStyle() {
        return Styles.GRIP;
    }

    @Override
    protected double unit() {
        // Strokes use handleUnit, like the side, so the grip keeps its screen size whichever
        // stroke mode was given to buildNodes.
        return handleUnit();
    }

    @Override
    protected Node createMainNode() {
        Rectangle rectangle = new Rectangle();
        rectangle.setOnMousePressed(e -> {
            if (e.isPrimaryButtonDown()) {
                onPressed(e);
                // Consuming keeps the press from bubbling up to handlers on parent nodes.
                e.consume();
            }
        });
        rectangle.setOnMouseDragged(e -> {
            if (e.isPrimaryButtonDown()) {
                // The position is in the rectangle's local coordinates, the same map coordinates
                // it is drawn in.
                onDragged(new Point2D(e.getX(), e.getY()));
                e.consume();
            }
        });
        rectangle.setOnMouseReleased(e -> {
            // Release has no button check, so the release action runs after any button is let go.
            onReleased();
            e.consume();
        });
        return rectangle;
    }

    protected void onPressed(MouseEvent event) {
        if (pressAction != null) {
            pressAction.run();
        }
    }

    protected void onDragged(Point2D position) {
        if (dragAction != null) {
            dragAction.accept(position);
        }
    }

    protected void onReleased() {
        if (releaseAction != null) {
            releaseAction.run();
        }
    }

    @Override
    protected void updateGeometry() {
        Rectangle rectangle = (Rectangle) mainNode;
        // The side is in map units. With size 5 and handleUnit 0.5, the side is 2.5 and the square
        // spans 1.25 on each side of the point.
        double side = size() * handleUnit();
        rectangle.setX(getPositionX() - side / 2);
        rectangle.setY(getPositionY() - side / 2);
        rectangle.setWidth(side);
        rectangle.setHeight(side);
    }
}
