/*
 * Drives MainController's undo and redo handlers over two changes made in a fixed order, a drawn
 * line and then a relinked shot, and over a line deleted with the Delete key in edit mode. Each
 * press waits for the survey build. The line count, the position of S5 and the disabled state of
 * the header buttons are then read on the FX thread.
 */
package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.assertNear;
import static com.garribex.ariane.controller.Program.at;
import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.carto.ElementType;
import com.garribex.cavelib.carto.LineElement;
import com.garribex.cavelib.carto.Point;

import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;

/** Undo and redo (the header buttons) of a drawing change and of a survey change, in any order. */
class UndoRedoTest {

    private static void press(String button) throws Exception {
        // onUndo takes an ActionEvent and onRedo takes none. Program.call picks the method by name
        // and argument count, so each needs its own call.
        fx(() -> button.equals("onUndo") ? Program.call(core.mainController, button, new ActionEvent())
                : Program.call(core.mainController, button));
        Program.awaitBuilt();
    }

    /** Checks the drawn line count and where S5 lies (hanging from S3 once relinked, else from S2). */
    private static void assertState(int lines, boolean relinked) throws Exception {
        fx(() -> {
            assertEquals(lines, core.mainCaveFile.getElements().size());
            // Hanging from S3 (10 east, 0 north), S5 lies at (14, 0, −3). From S2 (10 east, 10
            // north) it lies at (14, −10, −3), being 4 m horizontal and 3 m down.
            assertNear(14, relinked ? 0 : -10, -3, at("S5", "S0"));
            return null;
        });
    }

    /** A new project showing the square survey, with one line drawn on its map. */
    private static LineElement squareWithALine() throws Exception {
        fx(() -> {
            // Starting from an empty project keeps state that earlier tests left in the shared
            // core out of the counts below.
            core.mainController.loadEmptyProject();
            return null;
        });
        Program.show(Program.square());
        return fx(() -> {
            LineElement line = new LineElement();
            line.setStart(new Point(new Point2D(0, 0)));
            line.setEnd(new Point(new Point2D(10, -10)));
            core.mapController.addElement(line);
            return line;
        });
    }

    @Test
    void aDrawnLineAndARelinkedShotAreUndoneAndRedone() throws Exception {
        squareWithALine();
        fx(() -> {
            // S5 picked after S3 and relinked: it now hangs from S3 instead of S2
            core.mapController.stationInteraction.setIDFirstinteraction(Program.id("S3"));
            core.mapController.stationInteraction.setIDSecondInteraction(Program.id("S5"));
            // The relink comes after the line, so the first undo takes back only the relink and
            // the line count stays 1.
            core.actionPaneController.onRelinkAction(new ActionEvent());
            return null;
        });
        Program.awaitBuilt();
        assertState(1, true);
        press("onUndo");
        assertState(1, false);
        press("onRedo");
        assertState(1, true);
        // Redoing the latest change leaves nothing to redo, so the button is disabled.
        assertDisabled("redoImageButton");
        press("onUndo");
        assertState(1, false);
        press("onUndo");
        assertState(0, false);
        // With both changes undone, the undo button is disabled. The two redos that follow bring
        // the changes back in their first order.
        assertDisabled("undoImageButton");
        press("onRedo");
        assertState(1, false);
        press("onRedo");
        assertState(1, true);
        assertDisabled("redoImageButton");
    }

    @Test
    void elementsDeletedWithTheDeleteKeyComeBackOnUndo() throws Exception {
        LineElement line = squareWithALine();
        fx(() -> {
            // The delete happens in edit mode: swap into it, select the line, send a Delete key
            // press, then swap back.
            Program.call(core.mapController, "onSwapEditMode", new ActionEvent());
            line.select();
            Program.call(core.mapController, "onKeyPressed",
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false));
            Program.call(core.mapController, "onSwapEditMode", new ActionEvent());
            assertEquals(0, lines());
            return null;
        });
        press("onUndo");
        assertEquals(1, fx(UndoRedoTest::lines));
    }

    /** The drawn lines, leaving out the page that the carto mode adds. */
    private static long lines() {
        return core.mainCaveFile.getElements().stream().filter(e -> e.getType() == ElementType.LINE).count();
    }

    private static void assertDisabled(String button) throws Exception {
        assertTrue(fx(() -> Program.<Node>field(core.mainController, button).isDisable()), button);
    }
}
