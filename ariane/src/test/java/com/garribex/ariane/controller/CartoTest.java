/*
 * Draws lines on the square survey's map and checks selection and styling through the map and
 * style bar controllers. Each test turns the carto setting on before showing the survey, and the
 * after-each step restores it, clears the selection and returns to stick mode when the map was
 * left in carto mode. Lines are added through the map controller as the line tool adds them, and
 * mouse events are built by hand and passed to the map's handlers.
 */
package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.field;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.ariane.controller.utils.Tool;
import com.garribex.cavelib.carto.LineElement;
import com.garribex.cavelib.carto.OverlayRectangle;
import com.garribex.cavelib.carto.Point;

import javafx.event.ActionEvent;
import javafx.event.EventTarget;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Spinner;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Cartography on the map: selecting drawn elements and styling the selection. */
class CartoTest {

    /**
     * The setting as it was before the test, put back afterwards so other test classes see their
     * own value.
     */
    private boolean showCarto;

    @BeforeEach
    void loadSurvey() throws Exception {
        showCarto = core.settings.showCarto;
        core.settings.showCarto = true;
        Program.show(Program.square());
    }

    @AfterEach
    void backToStickMode() throws Exception {
        core.settings.showCarto = showCarto;
        fx(() -> {
            core.mainCaveFile.resetSelection();
            // Only swaps when still in carto mode, since the swap toggles and would otherwise
            // enter it.
            if (Program.field(core.mapController, "currentEditMode").toString().equals("CARTO")) {
                Program.call(core.mapController, "onSwapEditMode", new ActionEvent());
            }
            return null;
        });
    }

    /** A line drawn from (x, 0) to (x + 10, -10), added as the line tool adds it. */
    private static LineElement line(double x) throws Exception {
        return fx(() -> {
            LineElement line = new LineElement();
            line.setStart(new Point(new Point2D(x, 0)));
            line.setEnd(new Point(new Point2D(x + 10, -10)));
            core.mapController.addElement(line);
            return line;
        });
    }

    private static MouseEvent mouse(EventType<MouseEvent> type, EventTarget target) {
        // Primary button down, no modifier keys, and not moved since the press.
        return new MouseEvent(core.mapController, target, type, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, true, null);
    }

    @Test
    void aShapeClickedWithTheSelectToolIsSelected() throws Exception {
        LineElement line = line(0);
        // A redraw asked while another one runs is dropped, so it is asked again until the line shows.
        Program.await(() -> {
            boolean drawn = line.getMainNode() != null && line.getMainNode().getScene() != null;
            if (!drawn) {
                core.mapController.displayElements();
            }
            return drawn;
        }, "the line drawn");
        fx(() -> {
            // Enters carto mode and picks the select tool before any mouse event is sent.
            Program.call(core.mapController, "onSwapEditMode", new ActionEvent());
            Program.<Tool>field(core.cartoToolController, "selectTool").getControl().setSelected(true);
            // Press then release on the line's own node, as a click on the shape.
            Program.call(core.mapController, "onMainMapPaneMousePressed", mouse(MouseEvent.MOUSE_PRESSED, line.getMainNode()));
            Program.call(core.mapController, "onMainMapPaneMouseReleased", mouse(MouseEvent.MOUSE_RELEASED, line.getMainNode()));
            assertTrue(line.isSelected());
            return null;
        });
    }

    @Test
    void aNewLineTypeAndFillReachEverySelectedElement() throws Exception {
        LineElement first = line(0);
        LineElement second = line(20);
        ChoiceBox<String> lineTypes = field(core.styleBarController, "lineTypeChoiceBox");
        ColorPicker fill = field(core.styleBarController, "fillColorPicker");
        fx(() -> {
            first.select();
            second.select();
            // A type other than both the box's value and the line's, so setting it is a real
            // change and a change that reached the line shows.
            String lineType = lineTypes.getItems().stream()
                    .filter(t -> !t.equals(lineTypes.getValue()) && !t.equals(first.getStyle().getLineType()))
                    .findFirst().orElseThrow();
            // Always differs from the picker's value, so setting it fires a change.
            Color color = Color.ORANGE.equals(fill.getValue()) ? Color.PURPLE : Color.ORANGE;
            lineTypes.setValue(lineType);
            fill.setValue(color);
            for (LineElement line : new LineElement[]{first, second}) {
                assertEquals(lineType, line.getStyle().getLineType());
                assertEquals(color, line.getStyle().getFillColor());
            }
            return null;
        });
    }

    @Test
    void aSelectionWithAnOverlayKeepsTheLineTypeScaleOfItsElements() throws Exception {
        LineElement line = line(0);
        Spinner<Double> scale = field(core.styleBarController, "lineTypeScaleSpinner");
        fx(() -> {
            scale.getValueFactory().setValue(1.0);
            line.getStyle().setLineTypeScale(2.0);
            OverlayRectangle overlay = new OverlayRectangle("scan", null);
            core.mainCaveFile.addElement(overlay);
            line.select();
            overlay.select();
            // The selection mixes a line with an overlay; the line must keep its own 2.0.
            core.styleBarController.syncWithSelection();
            assertEquals(2.0, line.getStyle().getLineTypeScale());
            return null;
        });
    }
}
