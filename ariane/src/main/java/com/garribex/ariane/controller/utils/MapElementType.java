/*
 * Twenty-nine map element kinds as plain constants; ordinals follow declaration order, so
 * inserting a constant shifts every later ordinal.
 */
package com.garribex.ariane.controller.utils;

public enum MapElementType {
    LINE,
    INTERACTIONCURVE,
    STATION,
    START,
    SECTION,
    WALL,
    TERRAIN,
    ANNOTATION,
    CLOSURE,
    GRID,
    DATA,
    PROFILE,
    SELECTED,
    UNLOCKED,
    BLOCKED,
    NAMEID,
    LOOP,
    LCERROR,
    BYDEPTH,
    BYREMOTENESS,
    BYDATE,
    BACKGROUND,
    ORIGINAL,
    CONFIDENCEZONE,
    GROUP,
    WITHDIRECTION,
    VIDEOCURSOR,
    VIDEOLINK,
    VIDEOLINKINACTIVE
}
