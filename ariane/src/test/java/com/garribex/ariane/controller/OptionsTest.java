package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.ariane.Settings;

import java.util.Arrays;
import java.util.List;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

/** The options are saved under the user's home at exit and read back at the next start. */
class OptionsTest {

    @Test
    void optionsSavedFromAFreshStartLoadBackWithTheUsersChanges() throws Exception {
        Settings former = fx(() -> core.settings);
        try {
            Settings loaded = fx(() -> {
                core.settings = new Settings();
                core.settings.fontSizeProperty().set(14);
                core.settings.uniColorModeProperty().set(true);
                core.save();
                return (Settings) Program.call(core, "loadDisplaySettings");
            });
            assertEquals(14, loaded.getFontSize());
            assertTrue(loaded.isUniColorMode());
            // The carto colours come back as the styles start with, not as the text null.
            assertEquals(List.of(Color.ORANGE, Color.DODGERBLUE, Color.RED),
                    Arrays.asList(loaded.constraintColor, loaded.gripColor, loaded.magnetColor));
        } finally {
            fx(() -> core.settings = former);
        }
    }
}
