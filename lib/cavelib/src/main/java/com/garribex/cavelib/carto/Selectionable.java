package com.garribex.cavelib.carto;

/**
 * Something the user can select and unselect.
 */
public interface Selectionable {

    boolean isSelected();

    void select();

    void unSelect();
}
