package com.garribex.types;

/**
 * The cartography tools of the map; NONE when no tool is selected, PLACEHOLDER for the empty
 * slots of the tool bar.
 */
public enum ToolType {
    /**
     * NONE and PLACEHOLDER are not tools that can be picked.
     */
    NONE, PLACEHOLDER, SELECT, HAND, LINE, RECTANGLE, ELLIPSE, SPLINE, CONSTRAINT, PAGEADJUST, ERASER,
    CONTROLPOINTEDITOR, LINKEDSURFACE
}
