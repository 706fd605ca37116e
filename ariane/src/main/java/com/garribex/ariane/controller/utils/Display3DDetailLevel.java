/*
 * Five detail levels, ordered by ordinal from LOWEST to HIGHEST.
 */
package com.garribex.ariane.controller.utils;

public enum Display3DDetailLevel {
    LOWEST,
    LOW,
    MEDIUM,
    HIGH,
    HIGHEST;
}
