package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.garribex.cavelib.CaveFile;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * The action pane's confidence zone: simulated positions of the station picked on the map, drawn
 * as a density graph annotation by a background task.
 */
class ConfidenceZoneTest {

    /**
     * The station is picked as the map's first interaction, then the action runs on the FX thread.
     * The zone is awaited by the caller.
     */
    private static void startZone(String station) throws Exception {
        fx(() -> {
            core.mapController.stationInteraction.setIDFirstinteraction(Program.id(station));
            return Program.call(core.actionPaneController, "onConfidenceZone");
        });
    }

    @Test
    void theZoneLeavesTheClosedLoopPositionsInPlaceMeanwhile() throws Exception {
        // The square with a long passage on from S5, so that each build of its stations takes a while.
        CaveFile cave = Program.square();
        int from = cave.getSurveyData().stream().filter(s -> s.getName().equals("S5")).findFirst().orElseThrow().getID();
        // Each shot continues from the last one: 5000 shots of 1 at azimuth 90, level.
        for (int i = 0; i < 5000; i++) {
            from = Program.shot(cave, from, "P" + i, 90, 1, 0);
        }
        Program.show(cave);
        // These settings are restored in the finally block, whatever the test leaves them as.
        String formerAlgorithm = core.settings.loopClosingAlgorithName;
        boolean formerAutoClose = core.settings.isLoopAutoCloseMode();
        try {
            Program.closeLoop("S4", "S0");
            int s0 = Program.id("S0");
            int s4 = Program.id("S4");
            startZone("S4");
            // As a background build would, read the closed position while the zone is computed.
            long end = System.nanoTime() + 20_000_000_000L;
            // The loop runs on the test thread until the annotation appears. Throughout that time
            // S4 must stay on S0 to within 1e-6.
            while (core.mainCaveFile.getListAnnotation().isEmpty()) {
                assertEquals(0.0, core.mainCaveFile.getCoordinateStation(s4).distance(core.mainCaveFile.getCoordinateStation(s0)), 1e-6);
                if (System.nanoTime() > end) {
                    fail("timed out waiting for the confidence zone");
                }
            }
        } finally {
            fx(() -> {
                core.settings.loopClosingAlgorithName = formerAlgorithm;
                core.settings.setLoopAutoCloseMode(formerAutoClose);
                return null;
            });
        }
    }

    @Test
    void theGridSizeIsReadAsTheFieldShowsIt() throws Exception {
        Program.show(Program.square());
        TextField grid = fx(() -> Program.field(core.actionPaneController, "gridSizeTextField"));
        try {
            // Text that is no number is flagged, as in the other fields of the pane.
            fx(() -> {
                grid.setText("abc");
                return null;
            });
            startZone("S5");
            // #FF9999 is the style the field takes when flagged.
            assertTrue(fx(grid::getStyle).contains("#FF9999"));
            // A thousand, as the option's field shows it, is computed.
            fx(() -> {
                core.settings.setGridSize(1000);
                return null;
            });
            startZone("S5");
            Program.await(() -> core.mainCaveFile.getListAnnotation().size() == 1, "the confidence zone");
            // The message ends with the grid size used, written as a double.
            assertTrue(fx(() -> core.mainCaveFile.getListAnnotation().get(0).getMessage()).endsWith("(grid:1000.0)"));
        } finally {
            fx(() -> {
                // The value is set back to 3.0, not to the value found, which is not saved.
                core.settings.setGridSize(3.0);
                return null;
            });
        }
    }
}
