package com.garribex.cavelib.carto;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.shape.Line;

/**
 * Ties a spline grip to a survey station: when the survey changes and the station moves, the grip
 * (and with it its spline) moves by the same amount. Drawn as a line from the station to the grip.
 */
public class Constraint extends Element {

    @XmlAttribute
    private int originStationID = -1;
    @XmlAttribute
    private int targetElementID = -1;
    @XmlAttribute
    private double stationX;
    @XmlAttribute
    private double stationY;
    /** The grip with ID targetElementID, linked by the cave file. */
    @XmlTransient
    public SplineGrip targetGrip;

    public Constraint() {
        super(ElementType.CONSTRAINT, true);
        // No style of its own is kept: getStyle always gives the shared constraint style.
        setStyle(null);
    }

    /**
     * targetGrip is not copied; linkConstraintTargets links the copy again.
     */
    private Constraint(Constraint other) {
        super(other);
        originStationID = other.originStationID;
        targetElementID = other.targetElementID;
        stationX = other.stationX;
        stationY = other.stationY;
    }

    @Override
    Constraint copy() {
        return new Constraint(this);
    }

    public int getOriginStationID() {
        return originStationID;
    }

    public void setOriginStationID(int originStationID) {
        this.originStationID = originStationID;
    }

    public int getTargetElementID() {
        return targetElementID;
    }

    public void setTargetElementID(int targetElementID) {
        this.targetElementID = targetElementID;
    }

    /** Station position the grip is placed against (map coordinates), updated as the constraint is applied. */
    public Point2D getOriginalStationPosition() {
        return new Point2D(stationX, stationY);
    }

    public void setOriginalStationPosition(Point2D position) {
        stationX = position.getX();
        stationY = position.getY();
    }

    @Override
    public Style getStyle() {
        return Styles.CONSTRAINT;
    }

    @Override
    protected Node createMainNode() {
        return new Line();
    }

    @Override
    protected void updateGeometry() {
        List<Point2D> line = outline();
        Line node = (Line) mainNode;
        // outline always gives two points.
        node.setStartX(line.get(0).getX());
        node.setStartY(line.get(0).getY());
        node.setEndX(line.get(1).getX());
        node.setEndY(line.get(1).getY());
    }

    @Override
    protected List<Point2D> outline() {
        Point2D station = getOriginalStationPosition();
        // An unlinked constraint draws as a zero-length line at the station.
        return List.of(station, targetGrip == null ? station : targetGrip.getPosition());
    }
}
