package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;

import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Optional;
import java.util.function.Supplier;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.shape.Circle;

/**
 * A small circle drawn on a point other drawings can snap to. While the pointer is over it, it is
 * the hook: drawing tools take its center instead of the pointer position.
 */
public class Magnet extends Element {

    /**
     * At most one magnet is hooked at a time, shared by every element.
     */
    private static Magnet hookMagnet;

    @XmlTransient
    private Supplier<Point2D> position;

    Magnet(Element parent, Supplier<Point2D> position, ElementType type) {
        super(type, false);
        this.position = position;
        setParent(parent);
    }

    public Point2D getCenter() {
        return position.get();
    }

    /** Center of the magnet under the pointer, if any. */
    public static Optional<Point2D> getHook() {
        return getHookMagnet().map(Magnet::getCenter);
    }

    /** The magnet under the pointer; a magnet whose node left the map or was hidden no longer hooks. */
    public static Optional<Magnet> getHookMagnet() {
        Magnet magnet = hookMagnet;
        // Checked each time the hook is read, so a magnet whose node was removed or hidden stops
        // hooking here.
        if (magnet != null && (magnet.mainNode == null || magnet.mainNode.getScene() == null || !magnet.mainNode.isVisible())) {
            setHook(null);
            magnet = null;
        }
        return Optional.ofNullable(magnet);
    }

    private static void setHook(Magnet magnet) {
        hookMagnet = magnet;
        // Keeps the magnet display property true exactly while a magnet is hooked.
        LinkProperties.magnetDisplayProperty().set(magnet != null);
    }

    @Override
    public Style getStyle() {
        return Styles.MAGNET;
    }

    @Override
    protected double unit() {
        return 1 / displayScale;
    }

    @Override
    protected Node createMainNode() {
        Circle circle = new Circle();
        // Starts hidden; a hidden magnet never counts as the hook.
        circle.setVisible(false);
        circle.setOnMouseEntered(e -> setHook(this));
        // Drag-entered too, so a magnet also hooks while a press-drag-release gesture passes over
        // it.
        circle.setOnMouseDragEntered(e -> setHook(this));
        circle.setOnMouseExited(e -> unhook());
        circle.setOnMouseDragExited(e -> unhook());
        return circle;
    }

    private void unhook() {
        // Only the current hook clears itself, so leaving one magnet after entering another keeps
        // the new hook.
        if (hookMagnet == this) {
            setHook(null);
        }
    }

    @Override
    protected void updateGeometry() {
        Circle circle = (Circle) mainNode;
        Point2D center = getCenter();
        circle.setCenterX(center.getX());
        circle.setCenterY(center.getY());
        // A diameter of 6 handle units, so a radius of 3.
        circle.setRadius(6.0 * handleUnit() / 2);
    }
}
