package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.assertNear;
import static com.garribex.ariane.controller.Program.at;
import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garribex.cavelib.carto.LineElement;
import com.garribex.cavelib.carto.Point;

import javafx.event.ActionEvent;
import javafx.geometry.Point2D;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Undo and redo (the header buttons) of a drawing change and of a survey change. */
class UndoRedoTest {

    @BeforeEach
    void newProjectWithTheSquare() throws Exception {
        fx(() -> {
            core.mainController.loadEmptyProject();
            return null;
        });
        Program.show(Program.square());
    }

    private static void press(String button) throws Exception {
        fx(() -> button.equals("onUndo") ? Program.call(core.mainController, button, new ActionEvent())
                : Program.call(core.mainController, button));
        Program.awaitBuilt();
    }

    @Test
    void aDrawnLineIsUndoneAndRedone() throws Exception {
        fx(() -> {
            LineElement line = new LineElement();
            line.setStart(new Point(new Point2D(0, 0)));
            line.setEnd(new Point(new Point2D(10, -10)));
            core.mapController.addElement(line);
            return null;
        });
        press("onUndo");
        assertEquals(0, fx(() -> core.mainCaveFile.getElements().size()));
        press("onRedo");
        assertEquals(1, fx(() -> core.mainCaveFile.getElements().size()));
    }

    @Test
    void aRelinkedShotIsUndoneAndRedone() throws Exception {
        // S5 picked after S3 and relinked: it now hangs from S3 instead of S2
        fx(() -> {
            core.mapController.stationInteraction.setIDFirstinteraction(Program.id("S3"));
            core.mapController.stationInteraction.setIDSecondInteraction(Program.id("S5"));
            core.actionPaneController.onRelinkAction(new ActionEvent());
            return null;
        });
        Program.awaitBuilt();
        fx(() -> {
            assertNear(14, 0, -3, at("S5", "S0"));
            return null;
        });
        press("onUndo");
        fx(() -> {
            assertNear(14, -10, -3, at("S5", "S0"));
            return null;
        });
        press("onRedo");
        fx(() -> {
            assertNear(14, 0, -3, at("S5", "S0"));
            return null;
        });
    }
}
