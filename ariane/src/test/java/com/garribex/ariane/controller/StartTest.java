/*
 * Checks that loading the main view fills the shared CoreContext, with every public field whose
 * name ends in Controller set and a main cave file present. It also checks that the view's
 * preferred width fits the window's minimum.
 */
package com.garribex.ariane.controller;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.ariane.CoreContext;

import java.lang.reflect.Field;

import javafx.scene.Parent;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void loadingTheMainViewRegistersEveryController() throws Exception {
        MainView.load();
        CoreContext core = CoreContext.getInstance();
        for (Field field : CoreContext.class.getFields()) {
            if (field.getName().endsWith("Controller")) {
                assertNotNull(field.get(core), field.getName());
            }
        }
        assertNotNull(core.mainCaveFile);
    }

    @Test
    void theMainViewFitsInTheWindowsMinimumWidth() throws Exception {
        // Ariane.start sizes the stage to the scene's preferred size, with a 1024 px minimum.
        Parent root = MainView.load();
        // A height of −1 asks for the preferred width with no height given, and the layout is
        // queried on the FX thread.
        assertTrue(MainView.onFxThread(() -> root.prefWidth(-1)) <= 1024);
    }
}
