/*
 * Lists the cave file's special loops, lets the user pick some or all of them, and hands the
 * picked loops to a background closing task or resets every correction. The list is rebuilt from
 * the main cave file by fillLoopList, and each label carries its Loop as user data. Selection
 * changes refill listWaySelectedLoops and ask the map to show those loops. The auto-close checkbox
 * and the correction-algorithm choice are tied to the shared settings, and changing the algorithm
 * rebuilds and redraws through the builder context.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.LoopCorrectionAlgorithm;
import com.garribex.cavelib.component.Loop;
import com.garribex.cavelib.component.Way;
import com.garribex.cavelib.exceptions.DrawingException;
import com.garribex.cavelib.exceptions.OrphanException;
import com.garribex.types.tools.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;

/**
 * FXML Controller class special loop
 *
 */
public final class LoopController implements Initializable {

    /**
     * Holds the loops currently picked in the list; it is package-visible, and it is cleared and
     * refilled on every selection change before the map redraws the loops.
     */
    final ArrayList<Way> listWaySelectedLoops = new ArrayList<>();
    private final CoreContext core = CoreContext.getInstance();
    private final BuilderContext builder = BuilderContext.getInstance();

    @FXML
    AnchorPane loopsPane;
    @FXML
    CheckBox loopAutoCloseCheckBox;
    @FXML
    private ListView<Label> loopsListView;
    @FXML
    private ChoiceBox loopCorrectionAlgorithmChoiceBox;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Reacts to selected-index changes; the handler does nothing until the core reports it is
        // ready for display.
        loopsListView.getSelectionModel().selectedIndexProperty().addListener(onLoopSelectedChanged());
        loopAutoCloseCheckBox.selectedProperty().bindBidirectional(core.settings.loopAutoCloseModeProperty());
        Stream.of(LoopCorrectionAlgorithm.values())
                .forEach(alg -> loopCorrectionAlgorithmChoiceBox.getItems().add(alg.name()));
        // The stored algorithm is selected before the change listener is attached, so this first
        // selection does not start a rebuild.
        loopCorrectionAlgorithmChoiceBox.getSelectionModel().select(core.settings.loopClosingAlgorithName);
        loopCorrectionAlgorithmChoiceBox.getSelectionModel().selectedItemProperty()
                .addListener(onLoopCorrectionAlgorithmChanged());

    }

    private ChangeListener<Object> onLoopCorrectionAlgorithmChanged() {
        return (observable, oldValue, newValue) -> {
            // The choice items come from the enum's own names, so valueOf maps the selected string
            // back to a constant before it is stored in the settings.
            core.settings.loopClosingAlgorithName = LoopCorrectionAlgorithm.valueOf((String) newValue).name();
            builder.rebuildRedraw();
        };
    }

    @FXML
    private void onScrollLoopPane(ScrollEvent event) {
        // Consumes the scroll so it does not reach parent nodes.
        event.consume();
    }

    /**
     * display in the list, the special loops in the file
     */
    public void fillLoopList() {
        // Clears the old list before it is swapped out.
        loopsListView.getItems().clear();
        int countloop = 0;
        final ObservableList<Label> loopitems = FXCollections.observableArrayList();
        // A null loop list leaves the view empty.
        if (core.mainCaveFile.listLoop != null) {
            for (Loop item : core.mainCaveFile.listLoop) {
                // The label has the form mark, type and running index, then the from and to
                // section names and the station ID; for example, the third loop, if closed, begins
                // "o " + typeLoop + "2 : ".
                Label e = new Label((item.closed ? "o " : "- ")
                        + item.typeLoop + countloop + " : "
                        + core.mainCaveFile.findFastByID(item.IDfrom).getSectionNoTags()
                        + " => " + core.mainCaveFile.findFastByID(item.IDto).getSectionNoTags()
                        + "    @" + item.IDStation + "#");
                // The Loop is kept on the label so later selections can recover it without
                // searching.
                e.setUserData(item);
                loopitems.add(e);

                countloop++;
            }
        }
        loopsListView.setItems(loopitems);
        // Multiple selection lets several loops be closed in one task.
        loopsListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    /**
     * when the user change the selection
     */
    private void updateSelectedLoops() {
        listWaySelectedLoops.clear();
        // Selected indices are mapped back to labels and then to their stored Loop objects.
        loopsListView.getSelectionModel().getSelectedIndices().stream()
                .map(item -> loopsListView.getItems().get(item))
                .forEach(selection -> listWaySelectedLoops.add((Loop) selection.getUserData()));
        core.mapController.displayLoops();
    }

    private ChangeListener<Number> onLoopSelectedChanged() {
        return (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            if (core.isReadyForDisplay) {
                updateSelectedLoops();
            }
        };
    }

    @FXML
    private void onCloseLoop(ActionEvent event) {
        event.consume();
        closeSelectedLoops(false);
    }

    /**
     * close the loops selected in the list
     *
     * @param centerView passed on to the loop closing task
     */
    private void closeSelectedLoops(Boolean centerView) {
        // With nothing selected, no task is started.
        if (loopsListView.getSelectionModel().isEmpty()) {
            return;
        }

        // Copies the selected loops into a separate list, so the task does not hold the live
        // selection.
        List<Loop> selectedLoopTaskParameterList = new ArrayList<>(loopsListView.getSelectionModel().getSelectedItems().stream()
                .map(s -> (Loop) s.getUserData()).collect(Collectors.toList()));
        builder.startCloseSelectedLoopTask(selectedLoopTaskParameterList, centerView);
    }

    @FXML
    private void onDisplayOriginalCave(ActionEvent event) {
        event.consume();
        try {
            // Rebuilds the display data with false; if the build fails, the error list is shown
            // and the original cave is not displayed.
            core.mainCaveFile.buildDisplayData(false);
        } catch (DrawingException | OrphanException ex) {
            core.mapController.fillDataErrorList();
            return;
        }
        core.mapController.displayOriginalCave();
    }

    @FXML
    private void onClearLoopTempo(ActionEvent event) {
        event.consume();
        loopsListView.getSelectionModel().clearSelection();
        core.mapController.clearLoopTempo();
    }

    @FXML
    private void onResetClosures(ActionEvent event) {
        event.consume();
        resetClosure();
    }

    /**
     * Clears temporary loop drawing and the selection, then resets corrections and refills the
     * list so the open and closed marks change. If the rebuild fails, it stops before the distance
     * tasks and the redraw.
     */
    private void resetClosure() {
        core.mapController.clearLoopTempo();
        loopsListView.getSelectionModel().clearSelection();
        core.mainCaveFile.resetCorrection();
        fillLoopList();
        try {
            core.mainCaveFile.buildDisplayData(true);
        } catch (DrawingException | OrphanException ex) {
            core.mapController.fillDataErrorList();
            return;
        }
        builder.startListEOLDistanceTask();
        builder.startListProfileCorridorTask();
        core.mapController.drawMap();
    }

    /**
     * activate loop correction automatically
     */
    @FXML
    private void onLoopAutoClose() {
        // Checking the box closes all loops; unchecking it undoes every closure.
        if (loopAutoCloseCheckBox.isSelected()) {
            loopsListView.getSelectionModel().selectAll();
            closeSelectedLoops(false);
        } else {
            resetClosure();
        }

    }

    /**
     * auto close all loops
     *
     * @param centerView to change view
     */
    public void autoCloseLoop(Boolean centerView) {
        // Selecting all also fires the selection listener, which updates the displayed loops once
        // the core is ready.
        loopsListView.getSelectionModel().selectAll();
        closeSelectedLoops(centerView);
    }

    @FXML
    private void onCenterPaneMouseEnter(MouseEvent event) {
        // The pane fades to full opacity while hovered and back to 0.3 when the mouse leaves.
        Utils.paneFadeTo((AnchorPane) event.getSource(), 1.0);
    }

    @FXML
    private void onCenterPaneMouseExit(MouseEvent event) {
        Utils.paneFadeTo((AnchorPane) event.getSource(), 0.3);
    }

}
