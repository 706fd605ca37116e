package com.garribex.ariane.plugin.api;

/**
 * The kind of a plug-in.
 */
public enum PluginType {
    /**
     * Data server and translation plug-ins still answer getType with one of these.
     */
    IMPORT, EXPORT
}
