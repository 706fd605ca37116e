/*
 * Nine entry kinds, the type of DataToolEntry.entryType.
 */
package com.garribex.ariane.controller.utils;

public enum DataToolEntryType {
    LISTSTATION,
    LISTSECTION,
    TEXTFIELD,
    LISTEXPLORER,
    APPLY,
    COLORCHOOSER,
    TEXTLABEL,
    LISTCOLOR,
    CHECKLISTSECTIONS
}
