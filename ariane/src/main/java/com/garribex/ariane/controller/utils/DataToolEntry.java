/*
 * Immutable pair of an entry type and its display text, both public final fields.
 */
package com.garribex.ariane.controller.utils;

public final class DataToolEntry {
    public final DataToolEntryType entryType;
    public final String displayName;

    public DataToolEntry(DataToolEntryType entryType, String displayName) {
        this.entryType = entryType;
        this.displayName = displayName;
    }
}
