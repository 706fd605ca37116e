package com.garribex.types;

/**
 * The cave map line symbols a cartography style can draw with; a style stores the name. PLAIN,
 * the first, is a line with no symbol.
 */
public enum LineType {
    /**
     * Styles store the constant name, so renaming or removing one leaves stored names unmatched.
     */
    PLAIN, WALL, PIT, CHIMNEY, LEDGE, SLOPE, DRIPLINE
}
