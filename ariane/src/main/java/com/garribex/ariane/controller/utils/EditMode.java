/*
 * Two edit modes, STICK and CARTO, chosen by value.
 */
package com.garribex.ariane.controller.utils;

public enum EditMode {
    STICK,
    CARTO
}
