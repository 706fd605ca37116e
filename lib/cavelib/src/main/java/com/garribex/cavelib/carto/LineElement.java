/*
 * Draws a straight segment between two optional end Points. The outline method turns whichever
 * ends are set into a list of positions, and updateGeometry copies the first and last of them into
 * a JavaFX Line. The anchors method returns the stored Point objects themselves, so transform
 * moves the ends in place. The copy constructor makes new Points, so a copy's ends move
 * independently of the original.
 */
package com.garribex.cavelib.carto;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.shape.Line;

/**
 * A straight line; its magnetic ends offer magnets.
 */
public class LineElement extends Element {

    @XmlElement
    private Point start;
    @XmlElement
    private Point end;

    public LineElement() {
        super(ElementType.LINE, true);
    }

    public LineElement(LineElement other) {
        super(other);
        // A new Point keeps the magnetic flag of the end it copies.
        start = other.start == null ? null : new Point(other.start);
        end = other.end == null ? null : new Point(other.end);
    }

    @Override
    LineElement copy() {
        return new LineElement(this);
    }

    public void setStart(Point start) {
        this.start = start;
    }

    public void setEnd(Point end) {
        this.end = end;
    }

    @Override
    protected Node createMainNode() {
        return new Line();
    }

    @Override
    protected void updateGeometry() {
        List<Point2D> line = outline();
        // With no end set, the node is left as it was; with only one end set, the list has one
        // entry, so the line below starts and ends at that point.
        if (line.isEmpty()) {
            return;
        }
        Line node = (Line) mainNode;
        node.setStartX(line.get(0).getX());
        node.setStartY(line.get(0).getY());
        node.setEndX(line.get(line.size() - 1).getX());
        node.setEndY(line.get(line.size() - 1).getY());
    }

    @Override
    protected List<Point2D> outline() {
        List<Point2D> line = new ArrayList<>();
        if (start != null) {
            line.add(start.getPosition());
        }
        if (end != null) {
            line.add(end.getPosition());
        }
        return line;
    }

    @Override
    protected List<Point> anchors() {
        List<Point> anchors = new ArrayList<>();
        if (start != null) {
            anchors.add(start);
        }
        if (end != null) {
            anchors.add(end);
        }
        return anchors;
    }

    @Override
    protected void transform(UnaryOperator<Point2D> f) {
        // This works only because anchors hands back the stored Points rather than copies; an
        // unset end is skipped.
        anchors().forEach(p -> p.setPosition(f.apply(p.getPosition())));
    }
}
