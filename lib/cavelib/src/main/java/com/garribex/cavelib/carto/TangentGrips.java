/*
 * Stores the in and out tangent vectors of a spline grip as four serialized doubles and draws them
 * as two lines ending in handle grips. The owner back reference is transient and must be set with
 * setOwner before buildNodes or updateMainNode, since both read the owner's position. buildNodes
 * creates the lines and handles, and updateMainNode places them; until buildNodes has run,
 * updateMainNode does nothing. Dragging either handle sets both tangents to the same vector and
 * redraws the parent spline. Releasing a handle asks for the displayed spline to be refreshed.
 */
package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.shape.Line;

/**
 * In and out tangents of a spline grip, shown while the grip is edited as two lines from the grip
 * to handles at a third of each tangent; dragging a handle turns both tangents together.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TangentGrips implements NodeUpdateable {

    @XmlAttribute
    private double inX;
    @XmlAttribute
    private double inY;
    @XmlAttribute
    private double outX;
    @XmlAttribute
    private double outY;
    @XmlTransient
    private SplineGrip owner;
    @XmlTransient
    private Line inLine;
    @XmlTransient
    private Line outLine;
    @XmlTransient
    private Grip inGrip;
    @XmlTransient
    private Grip outGrip;

    public TangentGrips() {
    }

    /**
     * The owner is not copied; the SplineGrip copy constructor sets itself as owner afterwards.
     */
    TangentGrips(TangentGrips other) {
        setInTangent(other.getInTangent());
        setOutTangent(other.getOutTangent());
    }

    void setOwner(SplineGrip owner) {
        this.owner = owner;
    }

    public Point2D getInTangent() {
        return new Point2D(inX, inY);
    }

    public void setInTangent(Point2D tangent) {
        inX = tangent.getX();
        inY = tangent.getY();
    }

    public Point2D getOutTangent() {
        return new Point2D(outX, outY);
    }

    public void setOutTangent(Point2D tangent) {
        outX = tangent.getX();
        outY = tangent.getY();
    }

    List<Node> buildNodes(double displayScale) {
        List<Node> nodes = new ArrayList<>();
        inLine = new Line();
        outLine = new Line();
        inLine.setUserData(this);
        outLine.setUserData(this);
        // The lines take no mouse events; only the handles can be grabbed.
        inLine.setMouseTransparent(true);
        outLine.setMouseTransparent(true);
        Point2D p = owner.getPosition();
        // an undo step is recorded when a handle is grabbed
        Runnable undo = () -> LinkProperties.fire(LinkProperties.createUndoTriggerProperty());
        // Both handles start on the grip itself and are moved to their tangent ends by the
        // updateMainNode call below.
        inGrip = new Grip(owner, p, undo, h -> drag(h, true), this::release);
        outGrip = new Grip(owner, p, undo, h -> drag(h, false), this::release);
        nodes.add(inLine);
        nodes.add(outLine);
        nodes.addAll(inGrip.buildNodes(displayScale, true, 1));
        nodes.addAll(outGrip.buildNodes(displayScale, true, 1));
        updateMainNode();
        return nodes;
    }

    private void drag(Point2D handle, boolean in) {
        // A handle sits a third of its tangent away from the grip, so the offset is tripled, and
        // the in handle lies behind the grip, so its subtraction is reversed. Example: grip (10,
        // 10) with its out handle dragged to (12, 10) gives tangent (6, 0) for both sides.
        Point2D tangent = in ? owner.getPosition().subtract(handle).multiply(3) : handle.subtract(owner.getPosition()).multiply(3);
        setInTangent(tangent);
        setOutTangent(tangent);
        if (owner.getParent() != null) {
            owner.getParent().updateMainNode();
        }
    }

    private void release() {
        if (owner.getParent() instanceof SplineElement spline) {
            LinkProperties.setUpdateDisplayedSplineElement(spline);
        }
    }

    @Override
    public void updateMainNode() {
        if (inLine == null) {
            return;
        }
        Point2D p = owner.getPosition();
        // With tangents (6, 0) at grip (10, 10), the in handle sits at (8, 10) and the out handle
        // at (12, 10).
        Point2D in = p.subtract(getInTangent().multiply(1 / 3.0));
        Point2D out = p.add(getOutTangent().multiply(1 / 3.0));
        boolean visible = owner.isEditActive();
        // The colour and width come from the shared TANGENTGRIP style, so a change made there
        // reaches every grip on its next update; the width is scaled by the owner's handleUnit.
        double width = Styles.TANGENTGRIP.getStrokeThickness() * owner.handleUnit();
        for (Line line : List.of(inLine, outLine)) {
            line.setStartX(p.getX());
            line.setStartY(p.getY());
            line.setStroke(Styles.TANGENTGRIP.getStrokeColor());
            line.setStrokeWidth(width);
            line.setVisible(visible);
        }
        inLine.setEndX(in.getX());
        inLine.setEndY(in.getY());
        outLine.setEndX(out.getX());
        outLine.setEndY(out.getY());
        inGrip.setPosition(in);
        outGrip.setPosition(out);
        inGrip.updateMainNode();
        outGrip.updateMainNode();
        inGrip.setVisible(visible);
        outGrip.setVisible(visible);
    }
}
