package com.garribex.ariane.plugin.api;

/**
 * A translation of the user interface; the active one is chosen in its settings.
 */
public interface TranslationPlugin extends Plugin {
}
