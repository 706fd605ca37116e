package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;
import com.garribex.types.ToolType;

import jakarta.xml.bind.annotation.XmlTransient;

import java.util.HashMap;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;

/**
 * The frame drawn around selected elements. With the selection tool, dragging it moves the
 * selection and dragging a corner resizes it: each change is sent to the map as an old frame / new
 * frame pair, and the map carries the selected elements along.
 */
public class SelectionRectangle extends FixedRectangle {

    @XmlTransient
    private Point2D dragPoint;

    public SelectionRectangle() {
        super(ElementType.SELECTIONRECTANGLE);
    }

    public SelectionRectangle(Bounds bounds) {
        this();
        // Non-magnetic corners make the inter corners non-magnetic too, so the frame offers no
        // magnets.
        startCorner = new Point(new Point2D(bounds.getMinX(), bounds.getMinY()), false);
        endCorner = new Point(new Point2D(bounds.getMaxX(), bounds.getMaxY()), false);
        updateInterCorners();
    }

    private SelectionRectangle(SelectionRectangle other) {
        super(other);
    }

    @Override
    SelectionRectangle copy() {
        return new SelectionRectangle(this);
    }

    @Override
    public Style getStyle() {
        return Styles.SELECTRECTANGLE;
    }

    /** Moves the frame by vector; the selected elements are carried along by the map. */
    public void moveSelectedRectangle(Point2D vector) {
        // Taken before the move; the map needs both the old and the new frame to carry the
        // elements.
        QuadReference before = getQuad();
        startCorner.setPosition(startCorner.getPosition().add(vector));
        endCorner.setPosition(endCorner.getPosition().add(vector));
        updateInterCorners();
        sendChange(before, getQuad());
    }

    private void sendChange(QuadReference before, QuadReference after) {
        HashMap<QuadReference, QuadReference> change = new HashMap<>();
        change.put(before, after);
        LinkProperties.setUpdateSelectedFromReferenceChangeTrigger(change);
        LinkProperties.fire(LinkProperties.updateDisplySelectedElementsTriggerProperty());
    }

    private boolean isActive() {
        return LinkProperties.currentToolType == ToolType.SELECT;
    }

    @Override
    protected Node createMainNode() {
        Node node = super.createMainNode();
        node.setOnMousePressed(e -> {
            if (isActive() && e.isPrimaryButtonDown()) {
                // One undo snapshot is taken per press, before the first move, so a whole drag
                // undoes in one step.
                LinkProperties.fire(LinkProperties.createUndoTriggerProperty());
                dragPoint = new Point2D(e.getX(), e.getY());
                e.consume();
            }
        });
        node.setOnMouseDragged(e -> {
            if (isActive() && dragPoint != null) {
                Point2D p = new Point2D(e.getX(), e.getY());
                // Moves by the change since the last event, then resets the reference point so the
                // moves don't add up twice.
                moveSelectedRectangle(p.subtract(dragPoint));
                dragPoint = p;
                updateMainNode();
                e.consume();
            }
        });
        node.setOnMouseReleased(e -> {
            // Cleared whatever the tool is, so a tool change during a drag leaves no stale drag
            // point.
            if (dragPoint != null) {
                dragPoint = null;
                e.consume();
            }
        });
        return node;
    }

    @Override
    protected void addHelperNodes(List<Node> nodes) {
        addCornerGrips(nodes, this::dragCorner, null);
    }

    /** Resizes the frame: the grabbed corner follows p, the opposite one stays. */
    private void dragCorner(Point2D p) {
        // A pointer level with the fixed corner would give a zero-width or zero-height frame,
        // which QuadReference can only shift.
        if (!isActive() || fixedCorner == null || p.getX() == fixedCorner.getX() || p.getY() == fixedCorner.getY()) {
            return;
        }
        // frames spanned from the fixed corner, so that a corner dragged across it mirrors the selection
        QuadReference before = frame(fixedCorner, outline().get(grabbedCorner));
        placeCorner(grabbedCorner, fixedCorner, p);
        sendChange(before, frame(fixedCorner, p));
        updateMainNode();
    }

    /**
     * Corners run from the fixed one, so u and v are measured from it. Example: fixed (0,0), old
     * corner (10,10), p (-10,10) maps (5,5) to (-5,5).
     */
    private static QuadReference frame(Point2D fixed, Point2D moving) {
        return new QuadReference(fixed, new Point2D(moving.getX(), fixed.getY()), moving, new Point2D(fixed.getX(), moving.getY()));
    }

    @Override
    protected void updateGeometry() {
        super.updateGeometry();
        updateCornerGrips();
    }
}
