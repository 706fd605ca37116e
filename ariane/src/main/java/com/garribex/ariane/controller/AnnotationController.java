/*
 * Shows the cave file's annotations as text lines in a multi-select list and lets the user refresh
 * the list or delete the selected ones. Each line is built from an annotation's source action, its
 * two attach stations and its message. Deletion finds the annotation again by rebuilding that same
 * text, so the list format and the removal filter must stay identical. The hover handlers fade the
 * host pane in and out.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.types.tools.Utils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;

public final class AnnotationController implements Initializable {
    private final CoreContext core = CoreContext.getInstance();

    @FXML
    AnchorPane annotationsPane;
    @FXML
    private ListView annotationsListView;

    public void initialize(URL url, ResourceBundle rb) {
        // Multiple selection lets onRemoveAnnotation delete several annotations in one action.
        annotationsListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    @FXML
    private void onScrollAnnotationPane(ScrollEvent event) {
        // Consuming the scroll stops it from propagating to parent handlers.
        event.consume();
    }

    @FXML
    private void onCenterPaneMouseEnter(final MouseEvent event) {
        // The event source is cast to AnchorPane, so this handler must only be wired on AnchorPane
        // nodes or it throws ClassCastException.
        Utils.paneFadeTo((AnchorPane) event.getSource(), 1.0);
    }

    @FXML
    private void onCenterPaneMouseExit(final MouseEvent event) {
        Utils.paneFadeTo((AnchorPane) event.getSource(), 0.3);
    }

    public void fillAnnotationListView() {
        // Clearing first prevents duplicates on a refresh; the line text built below must match
        // the filter in onRemoveAnnotation character for character, or removal finds nothing.
        annotationsListView.getItems().clear();
        core.mainCaveFile.getListAnnotation().forEach(s -> annotationsListView.getItems().add(s.getFromAction() + " : " + s.getAttachStationA() + " ↔ " + s.getAttachStationB() + " : " + s.getMessage()));
    }

    @FXML
    private void onRefreshAnnotation() {
        fillAnnotationListView();
    }

    @FXML
    private void onRemoveAnnotation() {
        // Removes, for each selected line, the first annotation whose line is that text. The list
        // is refilled and the map redrawn afterwards so both show the new state.
        annotationsListView.getSelectionModel().getSelectedItems()
                .forEach(textline -> core.mainCaveFile.getListAnnotation().stream()
                        .filter(s -> textline.equals(s.getFromAction() + " : " + s.getAttachStationA() + " ↔ " + s.getAttachStationB() + " : " + s.getMessage()))
                        .findFirst().ifPresent(core.mainCaveFile.getListAnnotation()::remove)
                );
        fillAnnotationListView();
        core.mapController.displayAnnotation();
    }
}
