package com.garribex.cavelib.carto;

/**
 * Kinds of cartography elements; the name of a kind is also the id given to the element's main node.
 */
public enum ElementType {
    SPLINE, LINKEDSURFACE, LINE, RECTANGLE, ELLIPSE, OVERLAY, PAGE, SELECTIONRECTANGLE, CONSTRAINT,
    /**
     * TEMPO marks temporary elements, such as a surface still being drawn or the selection rubber
     * band.
     */
    SPLINEGRIP, GRIP, MAGNET, MAGNETEXTREMITY, STATIONMAGNET, LINKPOINT, TEMPO
}
