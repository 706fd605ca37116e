/*
 * Fills the data wizard for a new section branching from S3 of section "main", adds it by the
 * wizard's handler while answering its two dialogs, and checks the stations computed after the
 * build. A second test builds a data table as the application builds its own, ticks a row's
 * Excluded box on a shown stage, and checks that the survey data changed and a redraw was asked
 * for. Both show the square survey first and touch the controls only on the FX thread.
 */
package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.DATE;
import static com.garribex.ariane.controller.Program.assertNear;
import static com.garribex.ariane.controller.Program.at;
import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.field;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.ariane.controller.utils.DataDisplayMode;
import com.garribex.cavelib.component.SurveyData;

import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** A section entered in the data wizard and added by its "add section" handler, its dialogs confirmed. */
class DataEntryTest {

    @Test
    @SuppressWarnings("unchecked")
    void aSectionStartingFromAnotherSectionIsComputed() throws Exception {
        Program.show(Program.square());
        DataWizardController wizard = core.dataWizardController;
        fx(() -> {
            // Starts from station S3 of section "main"
            ((ChoiceBox<String>) field(wizard, "startTypeChoiceBox")).getSelectionModel().select("STARTING FROM OTHER SECTION");
            ((ComboBox<String>) field(wizard, "sectionStartChoiceBox")).getSelectionModel().select("main");
            // Station items start with "ID : ", so S3 is picked by its ID prefix.
            ChoiceBox<String> station = field(wizard, "stationStartChoiceBox");
            station.getSelectionModel().select(station.getItems().stream()
                    .filter(s -> s.startsWith(Program.id("S3") + " : ")).findFirst().orElseThrow());
            ((TextField) field(wizard, "nameNewSectionTextField")).setText("side");
            ((TextField) field(wizard, "explorerNewSectionTextField")).setText("Ann");
            ((TextField) field(wizard, "surveyorNewSectionTextField")).setText("Bob");
            ((DatePicker) field(wizard, "dateNewSectionDatePicker")).setValue(DATE);
            ((ColorPicker) field(wizard, "colorNewSectionColorPicker")).setValue(Color.GREEN);
            ((TextField) field(wizard, "autoNamingCodeNewSectionTextField")).setText("T");
            // Two rows from the count spinner, named T1 and T2: west 4, then 5 long and 4 deeper (3 south)
            Spinner<Integer> count = field(wizard, "countDataWizardSpinner");
            // Going through 0 makes setting 2 a change even when the spinner already held 2, so
            // exactly two fresh rows are made.
            count.getValueFactory().setValue(0);
            count.getValueFactory().setValue(2);
            // Each row is azimuth, length and depth.
            double[][] rows = {{270, 4, 0}, {180, 5, 4}};
            TableView<SurveyData> table = field(wizard, "dataWizardTableView");
            for (int i = 0; i < rows.length; i++) {
                table.getItems().get(i).setAzimut(rows[i][0]);
                table.getItems().get(i).setLength(rows[i][1]);
                table.getItems().get(i).setDepth(rows[i][2]);
            }
            return null;
        });
        // Both dialogs are answered by their texts: the confirmation before adding and the success
        // message after.
        Program.confirming(() -> Program.call(wizard, "onAddSection", new ActionEvent()),
                "Add this section to the project ?", "Section was successfully added");
        Program.awaitBuilt();
        fx(() -> {
            // The square's six stations plus T1 and T2.
            assertEquals(8, core.mainCaveFile.getListStation().size());
            assertTrue(core.mainCaveFile.getListSectionNames().contains("side"));
            // T1 is 4 m west of S3, which lands at (6, 0, 0) from S0.
            assertNear(6, 0, 0, at("T1", "S0"));
            // A 5 m shot that drops 4 m has a horizontal part of √(25 − 16) = 3, so T2 is 3 from
            // T1 in y and 4 lower.
            assertNear(6, 3, -4, at("T2", "S0"));
            return null;
        });
    }

    @Test
    void tickingExcludedInTheDataTableAsksForARedraw() throws Exception {
        Program.show(Program.square());
        fx(() -> {
            // A table built as the data table builds its own
            TableView<SurveyData> table = new TableView<>(core.mainCaveFile.getSurveyData());
            table.setEditable(true);
            Common.buildSurveyDataTableView(table, DataDisplayMode.COMPLETE);
            Stage stage = new Stage();
            // A shown stage and a layout pass are needed for the cells, and so the check boxes, to
            // exist for the lookup.
            stage.setScene(new Scene(table, 1200, 400));
            stage.show();
            table.layout();
            // The check box in row 0 of the column headed "Excluded".
            CheckBox excluded = (CheckBox) table.lookupAll(".check-box").stream()
                    .filter(b -> b.getParent() instanceof TableCell<?, ?> c && c.getIndex() == 0
                            && c.getTableColumn().getText().equals("Excluded")).findFirst().orElseThrow();
            // Cleared first, so the redraw flag can only come from the tick.
            core.setNeedRedraw(false);
            excluded.fire();
            // Closed before the assertions, so a failure does not leave the stage open.
            stage.close();
            assertTrue(table.getItems().get(0).isExcluded());
            assertTrue(core.needRedrawProperty().get());
            return null;
        });
    }
}
