/*
 * Five region constants: four named by up or down and right or left, plus ANY.
 */
package com.garribex.ariane.controller.utils;

public enum StationRegion {
    UPRIGHT,
    DOWNRIGHT,
    DOWNLEFT,
    UPLEFT,
    ANY
}
