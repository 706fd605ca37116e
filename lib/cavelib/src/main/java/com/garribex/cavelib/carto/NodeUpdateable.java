package com.garribex.cavelib.carto;

/**
 * Something drawn by JavaFX nodes that it can bring back in line with its model.
 */
public interface NodeUpdateable {

    /** Updates the already built nodes from the current model; does nothing when none is built. */
    void updateMainNode();
}
