package com.garribex.cavelib.api;

/**
 * Length units of a survey, by symbol.
 */
public enum Unit {
    /**
     * The constant names are the symbols themselves, so name() gives the unit.
     */
    m, ft
}
