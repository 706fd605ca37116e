/*
 * Seven map line types, from STANDARD to WITH_DIRECTION.
 */
package com.garribex.ariane.controller.utils;

public enum MapLineType {
    STANDARD,
    BY_DEPTH,
    BY_REMOTENESS,
    DEPTH_THRESHOLD,
    DEPTH_RANGE,
    BY_DATE,
    WITH_DIRECTION
}
