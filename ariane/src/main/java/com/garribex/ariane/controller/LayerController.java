/*
 * Keeps the layer panel in step with the cave file's layer list and tracks which layer is current.
 * Each layer becomes a toggle button in one toggle group, holding a visibility checkbox, a lock
 * checkbox and an editable name field. fillLayerListView rebuilds these buttons from the list
 * after every structural change: new, delete, reorder, bulk show/hide or lock, and file sync.
 * Selecting a toggle goes through the group's listener, which sets currentLayer, mirrors it into
 * LinkProperties.currentLayer, applies the layer's style and refreshes control point editing on
 * the map through the shared CoreContext.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.carto.Layer;
import com.garribex.types.ToolType;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class LayerController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();
    /**
     * One group makes the layer toggles mutually exclusive, and its selected toggle decides the
     * current layer.
     */
    private final ToggleGroup layerToggleGroup = new ToggleGroup();
    @FXML
    private VBox listLayerVBox;
    @FXML
    private ToggleButton useLayerStyleToggleButton;
    /**
     * Written through setCurrentLayer, so LinkProperties.currentLayer holds the same reference.
     */
    private Layer currentLayer;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The starting layer must exist before the first fill, because addLayertoListView compares
        // each layer's name with currentLayer's name.
        setCurrentLayer(Layer.DEFAULT_LAYER);
        LinkProperties.currentLayer = currentLayer;
        fillLayerListView();
        // The listener is added after the first fill, so selecting the starting toggle during that
        // build triggers no style or map updates.
        layerToggleGroup.selectedToggleProperty().addListener(onSelectedLayerChanged());
        // The bidirectional binding lets the toolbar button and the stored setting change each
        // other.
        useLayerStyleToggleButton.selectedProperty().bindBidirectional(
                core.settings.useLayerStyleProperty()
        );
    }

    private ChangeListener<? super Toggle> onSelectedLayerChanged() {
        return (observable, oldValue, newValue) -> {
            if (newValue == null) {
                // Keep the current layer selected when its toggle gets deselected
                layerToggleGroup.getToggles()
                        .stream()
                        .filter(s -> ((Layer) s.getUserData()).getName().equals(this.currentLayer.getName()))
                        .findFirst()
                        .ifPresent(s -> s.setSelected(true));
            } else {
                // currentLayer is set first because the style and tool branches below read it.
                setCurrentLayer((Layer) newValue.getUserData());
                // This runs only when the setting is on and the layer has a style. The map
                // selection and its rectangle are cleared before the style bar takes the layer's
                // style.
                if (core.settings.isUseLayerStyle() && currentLayer.getStyle() != null) {
                    core.mainCaveFile.resetSelection();
                    core.mapController.resetSelectionRectangleDisplayGroup();
                    core.styleBarController.setCurrentStyle(currentLayer.getStyle());
                }
                // With either the control point editor or the constraint tool active, the editable
                // control points switch to those of the new layer and the map redraws its
                // interactive elements. Both tools take the same steps.
                if (core.cartoToolController.getCurrentToolType() == ToolType.CONTROLPOINTEDITOR) {
                    core.mainCaveFile.activateEditableControlPoints(currentLayer.getName());
                    core.mapController.updateDisplayedInteractiveElement(true);
                }
                if (core.cartoToolController.getCurrentToolType() == ToolType.CONSTRAINT) {
                    core.mainCaveFile.activateEditableControlPoints(currentLayer.getName());
                    core.mapController.updateDisplayedInteractiveElement(true);
                }

            }
        };
    }

    @FXML
    private void onNewLayerAction(ActionEvent event) {
        // Picks the first unused name of the form Layer plus a number. For example, with Layer1
        // and Layer2 taken, the loop ends on Layer3. The builder is changed in place rather than
        // reassigned because the lambda may only capture an effectively final variable.
        int counter = 1;
        StringBuilder name = new StringBuilder("Layer" + counter);
        while ((core.mainCaveFile.getLayerList().stream()).anyMatch((s) -> (s.getName().equals(name.toString())))) {
            counter++;
            name.delete(0, name.length());
            name.append("Layer").append(counter);
        }
        // The new layer goes at the end and does not become current, since the rebuild reselects
        // the toggle of the existing current layer.
        core.mainCaveFile.getLayerList().add(new Layer(name.toString()));
        fillLayerListView();
    }

    private void fillLayerListView() {
        // Only toggles created here carry an id (the layer name), so other children of the box
        // survive the rebuild. The old toggles leave the toggle group with the box.
        listLayerVBox.getChildren().removeIf(s -> s.getId() != null);
        layerToggleGroup.getToggles().clear();
        // While it is added, the toggle whose layer name equals the current layer's name is
        // selected.
        core.mainCaveFile.getLayerList().forEach(this::addLayertoListView);
        // A current layer missing from the list (deleted, or absent from a newly opened file) gives
        // way to the first layer, selected as a click does.
        if (layerToggleGroup.getSelectedToggle() == null && !layerToggleGroup.getToggles().isEmpty()) {
            // With an empty layer list there is no toggle, and currentLayer keeps its previous
            // value.
            layerToggleGroup.getToggles().get(0).setSelected(true);
        }
        core.mainCaveFile.getLayerList().forEach((layer) -> {
            layer.nameProperty().addListener(onLayerNameChangedListener());
        });
    }

    private ChangeListener<? super String> onLayerNameChangedListener() {
        return (observable, oldValue, newValue) -> {
            // The rename arrives through the name field's bidirectional binding to the layer's
            // name property. The cave file receives both the old and the new name.
            core.mainCaveFile.renameLayer(oldValue, newValue);
        };
    }

    private void addLayertoListView(Layer layer) {

        // Each checkbox carries its layer as user data, so the shared handlers can tell which
        // layer was clicked.
        CheckBox visibleCheckBox = new CheckBox();
        visibleCheckBox.setSelected(layer.isVisible());
        visibleCheckBox.getStyleClass().add("smaller");
        visibleCheckBox.setUserData(layer);
        visibleCheckBox.setOnAction(getLayerVisibilityActionEventEventHandler());

        CheckBox lockedCheckBox = new CheckBox();
        lockedCheckBox.setSelected(layer.isLocked());
        lockedCheckBox.getStyleClass().add("smaller");
        lockedCheckBox.setUserData(layer);
        lockedCheckBox.setOnAction(getLayerLockedActionEventEventHandler());

        TextField nameLabel = new TextField();
        nameLabel.textProperty().bindBidirectional(layer.nameProperty());
        nameLabel.getStyleClass().add("small");
        // Constant layers show their name but cannot be renamed.
        nameLabel.setEditable(!layer.isConstant());
        nameLabel.setPadding(new Insets(-1, 0, -1, 2));

        HBox hbox = new HBox();
        HBox.setMargin(visibleCheckBox, new Insets(0, 0, 0, 8));
        HBox.setMargin(lockedCheckBox, new Insets(0, 0, 0, 0));
        HBox.setMargin(nameLabel, new Insets(0, 0, 0, 0));

        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.getChildren().add(visibleCheckBox);
        hbox.getChildren().add(lockedCheckBox);
        hbox.getChildren().add(nameLabel);

        ToggleButton toggle = new ToggleButton();

        toggle.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        toggle.setGraphic(hbox);

        toggle.setToggleGroup(layerToggleGroup);
        toggle.getStyleClass().add("cartolayer");
        // The id, which is the layer name, marks this node for removal on the next rebuild.
        toggle.setId(layer.getName());
        // The selection listener gets the Layer back from this user data.
        toggle.setUserData(layer);

        // The match is by name rather than by reference, so a layer from a newly loaded list is
        // selected when its name equals the current one's.
        if (layer.getName().equals(currentLayer.getName())) {
            toggle.setSelected(true);
        }
        listLayerVBox.getChildren().add(toggle);

    }

    private EventHandler<ActionEvent> getLayerLockedActionEventEventHandler() {
        return (event) -> {
            ((Layer) ((CheckBox) event.getSource()).getUserData()).setLocked(((CheckBox) event.getSource()).isSelected());
            // A lock change resets the interactive part of the map display.
            core.mapController.resetInteractiveCartoDisplay();
        };
    }



    private EventHandler<ActionEvent> getLayerVisibilityActionEventEventHandler() {
        return (event) -> {
            ((Layer) ((CheckBox) event.getSource()).getUserData()).setVisible(((CheckBox) event.getSource()).isSelected());
            // A visibility change redraws the map elements.
            core.mapController.displayElements();
        };
    }

    public Layer getCurrentLayer() {
        return currentLayer;
    }

    private void setCurrentLayer(Layer currentLayer) {
        this.currentLayer = currentLayer;
        LinkProperties.currentLayer = currentLayer;
    }

    @FXML
    private void onSetLayerStyleAction(ActionEvent event) {
        // Nothing happens when the style bar has no current style.
        core.styleBarController.getCurrentStyle().ifPresent(s -> currentLayer.setStyle(s));
    }

    /**
     * Called after the cave file's layer list was changed elsewhere, so the panel reflects the new
     * list.
     */
    public void syncWithFile() {
        fillLayerListView();
    }

    @FXML
    private void onDownLayerAction(ActionEvent event) {
        // Moving down means a higher index, so the last layer stays put. For example, in [A,B,C,D]
        // with B current, B is removed at index 1 and inserted at 2, giving [A,C,B,D].
        final int layerIndex = core.mainCaveFile.getLayerList().indexOf(currentLayer);
        if (layerIndex < core.mainCaveFile.getLayerList().size() - 1) {
            core.mainCaveFile.getLayerList().remove(currentLayer);
            core.mainCaveFile.getLayerList().add(layerIndex + 1, currentLayer);
        }
        fillLayerListView();
        core.mapController.displayElements();
    }

    @FXML
    private void onDeleteLayerAction(ActionEvent event) {
        // The rebuilt list makes its first layer current in place of the deleted one.
        core.mainCaveFile.getLayerList().remove(currentLayer);
        fillLayerListView();
        core.mapController.displayElements();
    }

    @FXML
    private void onUpLayerAction(ActionEvent event) {
        // Moving up means a lower index, so the first layer stays put. For example, in [A,B,C]
        // with C current, C is removed at index 2 and inserted at 1, giving [A,C,B].
        final int layerIndex = core.mainCaveFile.getLayerList().indexOf(currentLayer);
        if (layerIndex > 0) {
            core.mainCaveFile.getLayerList().remove(currentLayer);
            core.mainCaveFile.getLayerList().add(layerIndex - 1, currentLayer);
        }
        fillLayerListView();
        core.mapController.displayElements();
    }

    @FXML
    private void onToggleViewHideAction(ActionEvent event) {
        // If more than half the layers are visible, all are hidden; otherwise all are shown. For
        // example, 3 of 5 visible gives 0.6 and hides all, while 2 of 4 gives 0.5 and shows all.
        final double ratio = core.mainCaveFile.getLayerList().stream().filter(Layer::isVisible).count() / (double) core.mainCaveFile.getLayerList().size();
        (core.mainCaveFile.getLayerList().stream()).forEach(layer -> layer.setVisible(!(ratio > 0.5)));
        // The rebuild makes the checkboxes show the new states.
        fillLayerListView();
        core.mapController.displayElements();
    }
    @FXML
    private void onToggleAllLock(ActionEvent event) {
        // Same majority rule for locks: more than half locked unlocks all, otherwise all are
        // locked.
        final double ratio = core.mainCaveFile.getLayerList().stream().filter(Layer::isLocked).count() / (double) core.mainCaveFile.getLayerList().size();
        (core.mainCaveFile.getLayerList().stream()).forEach(layer -> layer.setLocked(!(ratio > 0.5)));
        fillLayerListView();
        core.mapController.displayElements();
        fillLayerListView();
        core.mapController.displayElements();
    }


}
