package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.at;
import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Loop closing: S4 and S0 are picked on the map and joined by the action pane's "close loop"
 * action; with auto-close on, the rebuild closes the new loop in the background (CloseLoopTask).
 */
class LoopClosingTest {

    @Test
    void closingALoopRemovesItsMisclosure() throws Exception {
        Program.show(Program.square());
        assertEquals(1.0, fx(() -> at("S4", "S0").magnitude()), 1e-9);
        String formerAlgorithm = core.settings.loopClosingAlgorithName;
        boolean formerAutoClose = core.settings.isLoopAutoCloseMode();
        try {
            Program.closeLoop("S4", "S0");
            assertEquals(0.0, fx(() -> at("S4", "S0").magnitude()), 1e-6);
        } finally {
            fx(() -> {
                core.settings.loopClosingAlgorithName = formerAlgorithm;
                core.settings.setLoopAutoCloseMode(formerAutoClose);
                return null;
            });
        }
    }
}
