/*
 * Exercises the complex profile editor on station S1 of the square survey: deleting rows with the
 * delete key, adding a first vector by a click on the empty drawing, image controls with no image,
 * and resetting tensions. Each test shows the survey afresh and loads S1 into the editor, then
 * calls its handlers on the FX thread, private ones through Program.call. Results are read from
 * the station's radius collection, so they show what the editor wrote to the survey, not just what
 * it displays.
 */
package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.call;
import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.field;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.corridor.RadiusVector;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The complex profile editor on station S1 of the square survey, which has no vectors of its own.
 */
class ComplexProfileTest {

    /**
     * The editor under test and station S1, both taken anew before each test.
     */
    private ComplexProfileController editor;
    private SurveyData station;

    @BeforeEach
    void showSquare() throws Exception {
        Program.show(Program.square());
        editor = core.complexProfileController;
        station = core.mainCaveFile.findByID(Program.id("S1"));
    }

    /** Each vector of the station as "angle length tensionProfile tensionCorridor". */
    private List<String> vectors() {
        // Sorted, so the order the editor keeps vectors in does not matter; the expected values
        // show a tension of 1.0 on vectors built with angle and length alone.
        return station.getShape().getRadiusCollection().stream()
                .map(v -> v.getAngle() + " " + v.getLength() + " " + v.getTensionProfile() + " " + v.getTensionCorridor())
                .sorted().collect(Collectors.toList());
    }

    @Test
    void theDeleteKeyRemovesOnlyTheSelectedRow() throws Exception {
        station.getShape().getRadiusCollection().addAll(List.of(new RadiusVector(0, 2), new RadiusVector(90, 3)));
        int rows = fx(() -> {
            editor.updateComplexProfileData(station, null);
            ListView<?> list = field(editor, "radiusVectorListView");
            KeyEvent delete = new KeyEvent(list, list, KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false);
            // The first delete has no row selected and must remove nothing; the second removes row
            // 0, the 0° vector.
            list.getSelectionModel().clearSelection();
            call(editor, "onComplexProfileDataKeyPressed", delete);
            list.getSelectionModel().select(0);
            call(editor, "onComplexProfileDataKeyPressed", delete);
            return list.getItems().size();
        });
        assertEquals(List.of("90.0 3.0 1.0 1.0"), vectors());
        assertEquals(1, rows);
    }

    @Test
    void aClickOnTheEmptyDrawingAddsTheFirstVector() throws Exception {
        fx(() -> {
            editor.updateComplexProfileData(station, null);
            Pane pane = field(editor, "complexProfileDrawPane");
            // At 400 × 300 the drawing's centre is (200, 150).
            pane.resize(400, 300);
            // The ring is 225 / 2 px from the centre (200, 150): a click on it to the right
            MouseEvent click = new MouseEvent(MouseEvent.MOUSE_CLICKED, 312.5, 150, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, false, false, false, false, false, true, null);
            // Public handler, called directly with a click event that has no source or target.
            editor.onComplexProfilePaneMouseClicked(click);
            return null;
        });
        // A click on the ring to the right gives a vector at 90° of length 1.0 with both tensions
        // 1.0.
        assertEquals(List.of("90.0 1.0 1.0 1.0"), vectors());
    }

    @Test
    void theImageControlsDoNothingWithoutAnImage() throws Exception {
        fx(() -> {
            // With no image loaded every handler here must return without throwing; the test
            // passes if none does.
            call(editor, "onClearBGImageAction", (Object) null);
            MouseEvent press = new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, true, null);
            call(editor, "onManipulatorMousePressed", press);
            // The same press, retyped as a drag.
            call(editor, "onManipulatorMouseDragged", press.copyFor(null, null, MouseEvent.MOUSE_DRAGGED));
            call(editor, "onManipulatorMouseReleased", press);
            return null;
        });
    }

    @Test
    void resetSetsEveryTensionToOneWhileTheSlidersShowOne() throws Exception {
        // The first vector has tensions 0.5 and 1.5; the second already has 1 and 1.
        station.getShape().getRadiusCollection().addAll(List.of(new RadiusVector(0, 2, 0.5, 1.5), new RadiusVector(90, 3, 1, 1)));
        fx(() -> {
            ((Slider) field(editor, "profileTensionSlider")).setValue(1.0);
            ((Slider) field(editor, "corridorTensionSlider")).setValue(1.0);
            editor.updateComplexProfileData(station, null);
            editor.onResetTensionAction(null);
            return null;
        });
        // Angles and lengths stay; every tension is 1.0 afterwards.
        assertEquals(List.of("0.0 2.0 1.0 1.0", "90.0 3.0 1.0 1.0"), vectors());
    }
}
