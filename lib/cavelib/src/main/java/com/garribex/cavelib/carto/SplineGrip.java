/*
 * Handles a spline control point that the control point editor lets the user drag or Shift-click.
 * The grip owns a TangentGrips holding its in and out tangents, and it builds a new Magnet each
 * time its helper nodes are built. The tangents need a back reference to this grip, so every way
 * of making one sets the owner: the default constructor, the copy constructor and the step after
 * XML unmarshalling. updateGeometry hides the handle and the magnet unless their flag is on and
 * the parent spline still lists this grip. The mouse handlers act only while the current tool is
 * the control point editor.
 */
package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;
import com.garribex.types.ToolType;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * A control point of a spline with its tangents. In the control point editor it is a handle the
 * user drags (the curve follows) or Shift-clicks to remove; it also carries a magnet other drawings
 * and constraints hook to.
 */
public class SplineGrip extends Grip {

    @XmlElement
    private TangentGrips tangentGrips = new TangentGrips();
    @XmlTransient
    private boolean editActive;
    @XmlTransient
    private boolean magnetActive;
    @XmlTransient
    private Magnet magnet;

    public SplineGrip() {
        super(ElementType.SPLINEGRIP, true);
        // A grip keeps no layer or style of its own.
        setLayer(null);
        setStyle(null);
        tangentGrips.setOwner(this);
    }

    public SplineGrip(Point point, SplineElement parent) {
        this();
        // Only the position is taken from the given point: a new Point is built with false rather
        // than keeping the caller's instance.
        this.point = new Point(point.getPosition(), false);
        setParent(parent);
    }

    SplineGrip(SplineGrip other) {
        super(other);
        tangentGrips = new TangentGrips(other.tangentGrips);
        tangentGrips.setOwner(this);
    }

    @Override
    void afterUnmarshal(Unmarshaller unmarshaller, Object owner) {
        super.afterUnmarshal(unmarshaller, owner);
        // The owner field of the tangents is transient and is not read from XML, so it is set
        // again once unmarshalling is done.
        tangentGrips.setOwner(this);
    }

    @Override
    SplineGrip copy() {
        return new SplineGrip(this);
    }

    public TangentGrips getTangentGrips() {
        return tangentGrips;
    }

    boolean isEditActive() {
        return editActive;
    }

    /** Shows or hides the handle and its tangents. */
    public void setEditActive(boolean editActive) {
        this.editActive = editActive;
        updateMainNode();
    }

    /** Shows or hides the magnet of the grip. */
    public void setMagnetActive(boolean magnetActive) {
        this.magnetActive = magnetActive;
        updateMainNode();
    }

    void moveTo(Point2D position) {
        setPosition(position);
    }

    @Override
    protected double size() {
        return 9.0;
    }

    @Override
    protected void addHelperNodes(List<Node> nodes) {
        nodes.addAll(tangentGrips.buildNodes(displayScale));
        // Each build replaces any earlier magnet, and the new one follows the grip through the
        // getPosition supplier.
        magnet = new Magnet(this, this::getPosition, ElementType.MAGNET);
        nodes.addAll(magnet.buildNodes(displayScale, true, pageFactor));
    }

    @Override
    protected void updateGeometry() {
        super.updateGeometry();
        // A grip stays hidden whatever its flags if its parent is not a SplineElement or no longer
        // lists it among its grips.
        boolean inSpline = getParent() instanceof SplineElement s && s.getSplineGrips().contains(this);
        mainNode.setVisible(editActive && inSpline);
        tangentGrips.updateMainNode();
        // The magnet is null until addHelperNodes has run.
        if (magnet != null) {
            magnet.updateMainNode();
            magnet.setVisible(magnetActive && inSpline);
        }
    }

    @Override
    protected void onPressed(MouseEvent event) {
        if (LinkProperties.currentToolType != ToolType.CONTROLPOINTEDITOR) {
            return;
        }
        // The undo step is fired first, so it is recorded before any Shift-click removal is
        // requested.
        LinkProperties.fire(LinkProperties.createUndoTriggerProperty());
        if (event.isShiftDown()) {
            LinkProperties.setRemoveSplineGripTrigger(this);
        }
    }

    @Override
    protected void onDragged(Point2D position) {
        if (LinkProperties.currentToolType == ToolType.CONTROLPOINTEDITOR && getParent() != null) {
            moveTo(position);
            // The parent is redrawn on every drag step, so the curve follows the handle while the
            // mouse is still down.
            getParent().updateMainNode();
        }
    }

    @Override
    protected void onReleased() {
        if (LinkProperties.currentToolType == ToolType.CONTROLPOINTEDITOR && getParent() instanceof SplineElement spline) {
            LinkProperties.setUpdateDisplayedSplineElement(spline);
        }
    }
}
