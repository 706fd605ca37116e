package com.garribex.ariane.plugin.api;

/**
 * What every plug-in offers: a name, a kind and its settings dialog.
 */
public interface Plugin {
    String getName();

    /**
     * Must be one of PluginType's constants.
     */
    PluginType getType();

    void showSettings();
}
