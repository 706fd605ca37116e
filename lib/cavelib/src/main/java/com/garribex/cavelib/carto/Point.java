/*
 * Holds a map point as two doubles and a magnetic flag, all stored as XML attributes. getPosition
 * builds a new Point2D on each call, so only setPosition moves the point. Points are magnetic
 * unless built with false; the empty constructor gives a magnetic point at (0,0).
 */
package com.garribex.cavelib.carto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import javafx.geometry.Point2D;

/**
 * A point of an element in map coordinates; a magnetic point offers a magnet other drawings can
 * hook to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Point {

    @XmlAttribute
    private double x;
    @XmlAttribute
    private double y;
    /**
     * Also the value kept when an XML point has no magnetic attribute.
     */
    @XmlAttribute
    private boolean magnetic = true;

    public Point() {
    }

    public Point(Point2D position) {
        this(position, true);
    }

    public Point(Point2D position, boolean magnetic) {
        this.x = position.getX();
        this.y = position.getY();
        this.magnetic = magnetic;
    }

    Point(Point other) {
        this(other.getPosition(), other.magnetic);
    }

    public Point2D getPosition() {
        return new Point2D(x, y);
    }

    public void setPosition(Point2D position) {
        x = position.getX();
        y = position.getY();
    }

    public double getPositionX() {
        return x;
    }

    public double getPositionY() {
        return y;
    }

    public boolean isMagnetic() {
        return magnetic;
    }
}
