package com.garribex.ariane.plugin.api;

/**
 * Where a data server plug-in shows its user interface in the main window.
 */
public enum PluginInterface {
    /**
     * WINDOW uses getIcon and showUI; LEFT_TAB uses getUINode.
     */
    WINDOW, LEFT_TAB
}
