package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.field;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.garribex.ariane.controller.utils.MapLineType;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.LinkProperties;
import com.garribex.controls.RangeSlider;

import javafx.print.Printer;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;

import org.junit.jupiter.api.Test;

/** The display tools of the map: the draw-mode choice right after a survey is loaded, the grid, printing. */
class DisplayToolTest {

    /** Loads the survey with the first mode already selected, as at start, then chooses a mode. */
    private static void loadAndChoose(CaveFile cave, MapLineType mode) throws Exception {
        // The field is read on the FX thread.
        ChoiceBox<String> modes = fx(() -> field(core.displayToolController, "drawModeChoiceBox"));
        fx(() -> {
            // Index 0 is selected before the load, as at start, so the mode chosen after the load
            // is a change.
            modes.getSelectionModel().select(0);
            return null;
        });
        Program.show(cave);
        fx(() -> {
            modes.setValue(mode.toString());
            return null;
        });
    }

    @Test
    void theFirstModeChosenAfterALoadIsDrawn() throws Exception {
        loadAndChoose(Program.square(), MapLineType.WITH_DIRECTION);
        Program.await(() -> core.mapController.getMapLineType() == MapLineType.WITH_DIRECTION, "the lines drawn with direction");
    }

    @Test
    void theDepthRangeHandlesStartAtAThirdAndTwoThirdsOfTheDepths() throws Exception {
        // Depths 0 to 12: S6 hangs 12 m below S5
        CaveFile cave = Program.square();
        // S6 lies 12 deeper than S5, so the depths run from 0 to 12.
        Program.shot(cave, 5, "S6", 0, 20, 12);
        loadAndChoose(cave, MapLineType.DEPTH_RANGE);
        RangeSlider range = field(core.displayToolController, "thresholdRangeSlider");
        fx(() -> {
            // The handles sit at 0.33 and 0.66 of the span: 0.33 × 12 = 3.96 and 0.66 × 12 = 7.92.
            assertEquals(3.96, range.getLowValue(), 1e-9);
            assertEquals(7.92, range.getHighValue(), 1e-9);
            return null;
        });
        // Both handles dragged below 3, another mode chosen, then DEPTH_RANGE again
        ChoiceBox<String> modes = field(core.displayToolController, "drawModeChoiceBox");
        fx(() -> {
            // The handles are moved, then the mode goes through another one and back. Choosing
            // DEPTH_RANGE again must set the handles back to 3.96 and 7.92.
            range.setLowValue(1);
            range.setHighValue(2);
            modes.setValue(MapLineType.BY_DEPTH.toString());
            modes.setValue(MapLineType.DEPTH_RANGE.toString());
            assertEquals(3.96, range.getLowValue(), 1e-9);
            assertEquals(7.92, range.getHighValue(), 1e-9);
            return null;
        });
        // A later survey with a smaller span: depths 0 to 3
        loadAndChoose(Program.square(), MapLineType.DEPTH_RANGE);
        fx(() -> {
            // A new load rescales the handles to its own span: 0.33 × 3 = 0.99 and 0.66 × 3 =
            // 1.98.
            assertEquals(0.99, range.getLowValue(), 1e-9);
            assertEquals(1.98, range.getHighValue(), 1e-9);
            return null;
        });
    }

    @Test
    void theGridSpinnerWidensTheGridFromItsFirstValue() throws Exception {
        Program.show(Program.square());
        Spinner<Integer> gridSize = field(core.mapController, "grisSizeSpinner");
        Slider controlSize = field(core.cartoToolController, "controlSizeSlider");
        fx(() -> {
            // The carto control size shares the grid factor: 5 halves it
            controlSize.setValue(5);
            // One step down from the spinner's first value must leave the scale factor at 1.0.
            gridSize.decrement();
            assertEquals(1.0, LinkProperties.gridScaleFactor);
            // The control size is put back to 10 for later tests.
            controlSize.setValue(10);
            return null;
        });
    }

    @Test
    void printingTheMapWithNoPrinterDoesNothing() throws Exception {
        // The test is skipped when a default printer exists. Without one, the print action must
        // return without throwing.
        assumeTrue(fx(() -> Printer.getDefaultPrinter() == null), "a printer is installed");
        Program.show(Program.square());
        fx(() -> Program.call(core.mapController, "onPrintMainMap"));
    }

    @Test
    void theRemotenessModeReleasesTheStationLockOnce() throws Exception {
        // A long gallery, so the lines are still being drawn well after the stations are recoloured
        CaveFile cave = Program.square();
        int from = 5;
        // This builds 1500 shots of 1 at azimuth 0, level, each continuing from the last.
        for (int i = 0; i < 1500; i++) {
            from = Program.shot(cave, from, "G" + i, 0, 1, 0);
        }
        Program.show(cave);
        SingleLock stations = field(core.mapController, "displayStationLock");
        SingleLock lines = field(core.mapController, "displayLinesLock");
        // Both locks are free before the mode switch, so any change to them afterwards comes from
        // the remoteness drawing.
        Program.await(() -> stations.isNotLocked() && lines.isNotLocked(), "the drawing done");
        fx(() -> {
            // As the draw-mode choice does once the remoteness is known
            core.mapController.displayLinesColoredByRemoteness();
            assertEquals(MapLineType.BY_REMOTENESS, core.mapController.getMapLineType());
            return null;
        });
        // As a station drawing would, the lock is taken as soon as the mode lets it go
        while (!stations.tryLock()) {
            Thread.onSpinWait();
        }
        Program.await(lines::isNotLocked, "the lines drawn");
        // The lock must still be held once the lines are drawn. A second release by the remoteness
        // drawing would have freed it.
        boolean held = !stations.isNotLocked();
        // The lock is released whatever the result, so later tests can draw.
        stations.unlock();
        assertTrue(held, "the remoteness drawing released the station lock of another drawing");
    }
}
