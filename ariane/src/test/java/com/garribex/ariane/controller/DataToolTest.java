package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.field;
import static com.garribex.ariane.controller.Program.fx;
import static com.garribex.ariane.controller.Program.id;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garribex.cavelib.component.SurveyData;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

/** The data tools, picked in their choice box and applied by their button. */
class DataToolTest {

    /** Picks a tool and returns its fields, as a user choosing it in the list sees them. */
    @SuppressWarnings("unchecked")
    private static List<?> tool(String name) throws Exception {
        ((ChoiceBox<String>) field(core.dataToolController, "dataToolChoiceBox")).getSelectionModel().select(name);
        // These are the tool's controls in layout order. The tests index into this list, so the
        // order matters.
        return ((VBox) field(core.dataToolController, "dataToolVBox")).getChildren();
    }

    @Test
    @SuppressWarnings("unchecked")
    void toolsWithNoTargetChosenChangeNothing() throws Exception {
        Program.show(Program.square());
        fx(() -> {
            // Sections checked to merge, but no section to merge them into
            List<?> merge = tool("SECTION -> MERGE");
            ((ListView<CheckBox>) merge.get(0)).getItems().forEach(c -> c.setSelected(true));
            ((Button) merge.get(2)).fire();
            // Nothing is merged, so every shot is still in section "main".
            assertEquals(List.of("main"), core.mainCaveFile.getSurveyData().stream().map(SurveyData::getSection).distinct().toList());
            // The button still reads "APPLY" after firing.
            assertEquals("APPLY", ((Button) merge.get(2)).getText());
            // A new color, but no color to replace
            List<?> color = tool("PROJECT -> REPLACE COLOR");
            ((Button) color.get(2)).fire();
            assertEquals("APPLY", ((Button) color.get(2)).getText());
            return null;
        });
    }

    @Test
    void changingTheUnitConvertsTheWallsWithTheShots() throws Exception {
        Program.show(Program.square());
        fx(() -> {
            // Metres to feet: S1 is 10 long with walls of 1 on each side
            ((Button) tool("PROJECT -> CHANGE UNIT").get(1)).fire();
            SurveyData s1 = core.mainCaveFile.findFastByID(id("S1"));
            // 10 m is 32.808 ft, kept as 32.8. The 1 m walls become 3.3 ft.
            assertEquals(32.8, s1.getLength(), 1e-9);
            assertEquals(List.of(3.3, 3.3, 3.3, 3.3), List.of(s1.getLeft(), s1.getRight(), s1.getUp(), s1.getDown()));
            return null;
        });
        // The test waits for the rebuild before it ends.
        Program.awaitBuilt();
    }
}
