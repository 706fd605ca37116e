package com.garribex.cavelib.api;

/**
 * How the passage profile at a station is oriented, as plug-ins name it.
 */
public enum ProfileType {
    /**
     * Plug-ins pass one of these names as the profileType string of addStation.
     */
    VERTICAL, HORIZONTAL, PERPENDICULAR, BISECTION
}
