/*
 * Two 3D display types, WIRE and FILL.
 */
package com.garribex.ariane.controller.utils;

public enum Display3DType {
    WIRE,
    FILL
}
