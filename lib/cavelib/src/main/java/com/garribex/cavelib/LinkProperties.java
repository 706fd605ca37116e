package com.garribex.cavelib;

import com.garribex.cavelib.carto.Layer;
import com.garribex.cavelib.carto.QuadReference;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.types.ToolType;

import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Shared state and triggers joining the cartography model to the map: the model sets a trigger
 * where it changes (a grip dragged, a selection moved...) and the map, listening, redraws what
 * the trigger names, then clears it.
 */
public final class LinkProperties {

    /** Layer on which new elements are drawn and selections are made. */
    public static Layer currentLayer = Layer.DEFAULT_LAYER;
    /** Cartography tool selected on the map. */
    public static ToolType currentToolType = ToolType.NONE;
    /** Size factor of the map grid and of the editing handles (0.1 to 1). */
    public static double gridScaleFactor = 1.0;

    /**
     * Triggers start false, and listeners react only to changes, so setting the value already held
     * notifies nobody.
     */
    private static final BooleanProperty createUndoTrigger = new SimpleBooleanProperty(false);
    private static final BooleanProperty displayElementsTrigger = new SimpleBooleanProperty(false);
    private static final BooleanProperty resetSelectedElementsDisplayGroupTrigger = new SimpleBooleanProperty(false);
    private static final BooleanProperty updateDisplySelectedElementsTrigger = new SimpleBooleanProperty(false);
    private static final BooleanProperty updateSatImageInfoTrigger = new SimpleBooleanProperty(false);
    private static final BooleanProperty magnetDisplay = new SimpleBooleanProperty(false);
    private static final ObjectProperty<SplineElement> updateDisplayedSplineElement = new SimpleObjectProperty<>();
    private static final ObjectProperty<SplineGrip> removeSplineGripTrigger = new SimpleObjectProperty<>();
    /**
     * Holds at most one frame pair at a time; the map reads the key and its value.
     */
    private static final ObjectProperty<HashMap<QuadReference, QuadReference>> updateSelectedFromReferenceChangeTrigger =
            new SimpleObjectProperty<>();

    private LinkProperties() {
    }

    /** Sets a boolean trigger so that its listeners see a change to true even if nobody cleared it. */
    public static void fire(BooleanProperty trigger) {
        // Going through false first makes a listener see a change to true even when the trigger
        // was left true.
        trigger.set(false);
        trigger.set(true);
    }

    /** Asks the program to record an undo step before the model changes. */
    public static BooleanProperty createUndoTriggerProperty() {
        return createUndoTrigger;
    }

    /**
     * Setting true while the trigger is already true reaches no listener; use fire to raise it
     * again.
     */
    public static void setCreateUndoTrigger(boolean value) {
        createUndoTrigger.set(value);
    }

    /** Asks the map to redraw every element. */
    public static BooleanProperty displayElementsTriggerProperty() {
        return displayElementsTrigger;
    }

    /** Asks the map to empty the group showing the selected elements (the selection was reset). */
    public static BooleanProperty resetSelectedElementsDisplayGroupTriggerProperty() {
        return resetSelectedElementsDisplayGroupTrigger;
    }

    /** Asks the map to update the nodes of the selected elements (the selection was moved or resized). */
    public static BooleanProperty updateDisplySelectedElementsTriggerProperty() {
        return updateDisplySelectedElementsTrigger;
    }

    /** Asks the program to refresh the satellite image download information. */
    public static BooleanProperty updateSatImageInfoTriggerProperty() {
        return updateSatImageInfoTrigger;
    }

    /** True while the pointer is over a magnet that drawing tools will hook to. */
    public static BooleanProperty magnetDisplayProperty() {
        return magnetDisplay;
    }

    /** A spline whose nodes the map must rebuild (after one of its grips or tangents was edited). */
    public static ObjectProperty<SplineElement> updateDisplayedSplineElementProperty() {
        return updateDisplayedSplineElement;
    }

    /**
     * Listeners hear only a new value, so the spline already held, set again, is not seen as a
     * change.
     */
    public static void setUpdateDisplayedSplineElement(SplineElement element) {
        updateDisplayedSplineElement.set(element);
    }

    /** A spline grip the user asked to remove from its spline. */
    public static ObjectProperty<SplineGrip> removeSplineGripTriggerProperty() {
        return removeSplineGripTrigger;
    }

    /**
     * As with the spline, the grip already held, set again, is not seen as a change.
     */
    public static void setRemoveSplineGripTrigger(SplineGrip grip) {
        removeSplineGripTrigger.set(grip);
    }

    /**
     * One pair old frame to new frame of a moved or resized selection rectangle: the map carries
     * every selected element from the first to the second.
     */
    public static ObjectProperty<HashMap<QuadReference, QuadReference>> updateSelectedFromReferenceChangeTriggerProperty() {
        return updateSelectedFromReferenceChangeTrigger;
    }

    /**
     * Passing the map already held, even with new content, reaches no listener; only a different
     * value is seen.
     */
    public static void setUpdateSelectedFromReferenceChangeTrigger(HashMap<QuadReference, QuadReference> change) {
        updateSelectedFromReferenceChangeTrigger.set(change);
    }
}
