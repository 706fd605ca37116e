/*
 * Adds two annotations tied to S0 and S1, selects the second in the annotations list and removes
 * it through the pane's handler, then checks that only the first remains in the survey.
 */
package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garribex.cavelib.component.Annotation;
import com.garribex.cavelib.component.TypeAnnotation;

import java.util.List;

import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;

/** The annotations pane lists the survey's annotations; its remove button deletes the selected ones. */
class AnnotationTest {

    /**
     * A note tied to the two stations S0 and S1, as the list's annotations are attached.
     */
    private static Annotation note(String message) {
        Annotation annotation = new Annotation();
        annotation.setFromAction("Note");
        annotation.setAttachStationA(Program.id("S0"));
        annotation.setAttachStationB(Program.id("S1"));
        annotation.setMessage(message);
        annotation.setType(TypeAnnotation.LINKEDTOTWOSTATION);
        return annotation;
    }

    @Test
    void removingTheSelectedAnnotationKeepsTheOthers() throws Exception {
        Program.show(Program.square());
        List<Annotation> left = fx(() -> {
            Annotation unnamed = note("");
            // Row 0 is the unnamed note and row 1 "Sump"; the pane's list is refilled after the
            // direct change.
            core.mainCaveFile.getListAnnotation().addAll(List.of(unnamed, note("Sump")));
            core.annotationController.fillAnnotationListView();
            ListView<?> list = Program.field(core.annotationController, "annotationsListView");
            list.getSelectionModel().clearAndSelect(1);
            Program.call(core.annotationController, "onRemoveAnnotation");
            return List.of(unnamed);
        });
        // The survey's list is copied on the FX thread so it is compared as it stood after the
        // removal.
        assertEquals(left, fx(() -> List.copyOf(core.mainCaveFile.getListAnnotation())));
    }
}
