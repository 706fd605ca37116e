package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.DATE;
import static com.garribex.ariane.controller.Program.assertNear;
import static com.garribex.ariane.controller.Program.at;
import static com.garribex.ariane.controller.Program.builder;
import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

/** Entering a section as the data wizard's "add section" does once its dialogs are confirmed. */
class DataEntryTest {

    @Test
    void aSectionStartingFromAnotherSectionIsComputed() throws Exception {
        Program.show(Program.square());
        fx(() -> {
            core.mainController.createUndo("Add Section to project");
            // Rows T1 (west 4) and T2 (5 long, 4 deeper, so 3 south) chained from the chosen station S3
            int from = Program.id("S3");
            double[][] rows = {{270, 4, 0}, {180, 5, 4}};
            for (int i = 0; i < rows.length; i++) {
                from = core.mainCaveFile.addStation("side", SurveyData.getExplorerSurveyorXML("Ann", "Bob"), DATE,
                        "T" + (i + 1), rows[i][0], rows[i][1], -1.0, rows[i][2], from, -1, TypeShot.REAL.name(),
                        Color.GREEN, 0.0, 0.0, 1, 1, 1, 1, "", ProfileType.VERTICAL.name(), false);
            }
            core.dataWizardController.resetDataWizard();
            builder.rebuildRedraw();
            core.mainController.initHeaderAndDataView();
            core.dataTableController.resetDataFilters();
            core.mainController.goToMap();
            return null;
        });
        Program.awaitBuilt();
        fx(() -> {
            assertEquals(8, core.mainCaveFile.getListStation().size());
            assertTrue(core.mainCaveFile.getListSectionNames().contains("side"));
            assertNear(6, 0, 0, at("T1", "S0"));
            assertNear(6, 3, -4, at("T2", "S0"));
            return null;
        });
    }
}
