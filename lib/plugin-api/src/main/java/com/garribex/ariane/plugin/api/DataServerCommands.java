package com.garribex.ariane.plugin.api;

/**
 * Commands that a data server plug-in sends to the program through its command property.
 */
public enum DataServerCommands {
    /**
     * The command property carries one of these names.
     */
    LOAD, SAVE
}
