package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.field;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garribex.ariane.controller.utils.MapLineType;
import com.garribex.cavelib.CaveFile;
import com.garribex.controls.RangeSlider;

import javafx.scene.control.ChoiceBox;

import org.junit.jupiter.api.Test;

/** The draw-mode choice of the display tools, right after a survey is loaded. */
class DisplayToolTest {

    /** Loads the survey with the first mode already selected, as at start, then chooses a mode. */
    private static void loadAndChoose(CaveFile cave, MapLineType mode) throws Exception {
        ChoiceBox<String> modes = fx(() -> field(core.displayToolController, "drawModeChoiceBox"));
        fx(() -> {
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
        Program.shot(cave, 5, "S6", 0, 20, 12);
        loadAndChoose(cave, MapLineType.DEPTH_RANGE);
        RangeSlider range = field(core.displayToolController, "thresholdRangeSlider");
        fx(() -> {
            assertEquals(3.96, range.getLowValue(), 1e-9);
            assertEquals(7.92, range.getHighValue(), 1e-9);
            return null;
        });
        // Both handles dragged below 3, another mode chosen, then DEPTH_RANGE again
        ChoiceBox<String> modes = field(core.displayToolController, "drawModeChoiceBox");
        fx(() -> {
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
            assertEquals(0.99, range.getLowValue(), 1e-9);
            assertEquals(1.98, range.getHighValue(), 1e-9);
            return null;
        });
    }
}
