package com.garribex.cavelib.component.corridor;

/**
 * How the passage profile at a station is oriented: in the vertical plane, flat, perpendicular to
 * the incoming shot, or along the bisection of the incoming and outgoing shots.
 */
public enum ProfileType {
    /**
     * The constants carry no data of their own; the meaning of each is in the type's comment.
     */
    VERTICAL, HORIZONTAL, PERPENDICULAR, BISECTION
}
