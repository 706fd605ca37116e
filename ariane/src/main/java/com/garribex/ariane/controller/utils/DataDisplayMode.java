/*
 * Five display modes, from MINIMAL to ACTIONTABLE, chosen by value.
 */
package com.garribex.ariane.controller.utils;

public enum DataDisplayMode {
    MINIMAL,
    COMPACT,
    COMPLETE,
    DATAWIZARD,
    ACTIONTABLE
}
