/*
 * Keeps the view-options panel and the shared settings in step, and redraws the affected map
 * layers when a value changes. initialize attaches redraw listeners to the sliders and binds
 * several checkboxes both ways. updateUIOptionsFromSettings then binds the sliders and other
 * checkboxes to settings properties, and it copies the colours into the pickers one way only.
 * Picker actions write each colour back into the settings and redraw the layers that use it. A
 * button shows the satellite image cache size and can clear it.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.satellite.SatelliteImageSet;
import com.garribex.types.tools.Utils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

/**
 * FXML Controller class option of view
 *
 */
public final class OptionsController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();

    @FXML
    AnchorPane optionsPane;
    @FXML
    private Slider wallLineSizeSizeSlider;
    @FXML
    private ColorPicker wallLineColorPicker;
    @FXML
    private CheckBox satImageRefreshDynamicCheckBox;
    @FXML
    private CheckBox cudaDisableCheckBox;
    @FXML
    private ColorPicker backgroundColorPicker;
    @FXML
    private CheckBox uniColorCheckBox;
    @FXML
    private ColorPicker uniColorPicker;
    @FXML
    private Slider lineThicknessSlider;
    @FXML
    private Slider stationSizeSlider;
    @FXML
    private Slider textSizeSlider;
    @FXML
    private ColorPicker textColorPicker;
    @FXML
    private ColorPicker wallColorPicker;
    @FXML
    private VBox exportParameterVBox;
    @FXML
    private Slider exportSizeSlider;
    @FXML
    private ColorPicker exportColorPicker;
    @FXML
    private CheckBox exportUseDisplaySettingsCheckBox;
    @FXML
    private CheckBox autoHideDataTextCheckBox;
    @FXML
    private CheckBox useComplexProfileCheckBox;
    @FXML
    private CheckBox deactivate3DWallCheckBox;
    @FXML
    private CheckBox startFullScreenCheckBox;
    @FXML
    private CheckBox showSatelliteImageCheckBox;
    @FXML
    private CheckBox penModeCheckBox;

    @FXML
    private CheckBox LRProfileCheckBox;
    @FXML
    private Button imageCacheButton;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The listeners are attached here, and the sliders are bound to settings later in
        // updateUIOptionsFromSettings; once bound, a settings change that moves a slider also
        // triggers these redraws.
        textSizeSlider.valueProperty().addListener(onTextSizeChanged());
        stationSizeSlider.valueProperty().addListener(onStationSizeChanged());
        lineThicknessSlider.valueProperty().addListener(onLineThicknessChanged());
        wallLineSizeSizeSlider.valueProperty().addListener(onWallLineThicknessChanged());
        deactivate3DWallCheckBox.selectedProperty().bindBidirectional(core.settings.deactivate3DWallProperty());
        useComplexProfileCheckBox.selectedProperty().bindBidirectional(core.settings.useComplexProfileProperty());
        satImageRefreshDynamicCheckBox.selectedProperty().bindBidirectional(core.settings.dynamicSatImageLoadProperty());
        cudaDisableCheckBox.selectedProperty().bindBidirectional(core.settings.cudaDisableProperty());

        // On an os.name containing "Mac", the full-screen box is disabled and left unbound, so
        // this panel never changes that setting there.
        if (System.getProperty("os.name").contains("Mac")) {
            startFullScreenCheckBox.setDisable(true);
        } else {
            startFullScreenCheckBox.selectedProperty().bindBidirectional(core.settings.startFullScreenProperty());
        }
    }

    @FXML
    private void onScrollOptionPane(ScrollEvent event) {
        // Consumes the scroll so it does not reach parent nodes.
        event.consume();
    }

    @FXML
    private void onCenterPaneMouseEnter(MouseEvent event) {
        Utils.paneFadeTo((AnchorPane) event.getSource(), 1.0);
    }

    @FXML
    private void onCenterPaneMouseExit(MouseEvent event) {
        Utils.paneFadeTo((AnchorPane) event.getSource(), 0.3);
    }

    @FXML
    private void onResetSatImageCache(ActionEvent event) {
        // The button label is refreshed right after clearing so it shows the new size.
        SatelliteImageSet.clearCache();
        updateCacheSize();
    }

    private ChangeListener<Number> onTextSizeChanged() {
        return (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            // Keeps the section font at 1.3 times the settings font size, so a size of 10 gives
            // 13, then redraws the text, section and annotation layers.
            core.settings.fontSizeSection = (core.settings.getFontSize() * 1.3d);
            core.mapController.displayData();
            core.mapController.displaySection();
            core.mapController.displayAnnotation();
        };
    }

    private ChangeListener<Number> onStationSizeChanged() {
        return (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            // Station size affects both the station markers and the start marker, so both are
            // redrawn.
            core.mapController.displayStation();
            core.mapController.displayStart();
        };
    }

    private ChangeListener<Number> onLineThicknessChanged() {
        return (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            core.mapController.displayLines();
        };
    }

    private ChangeListener<Number> onWallLineThicknessChanged() {
        return (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            core.mapController.displayWall();
        };
    }

    @FXML
    private void onBackgroundColorPickerChanged(ActionEvent event) {
        // The background colour is applied to both the 3D view and the 2D map.
        core.settings.backgroundColor = ((ColorPicker) event.getSource()).getValue();
        core.map3DController.updateBackground3D();
        core.mapController.displayBackground();
    }

    @FXML
    private void onUniColorPickerChanged(ActionEvent event) {
        // Changing the single colour redraws the whole map.
        core.settings.uniColor = (((ColorPicker) event.getSource()).getValue());
        core.mapController.drawMap();
    }

    @FXML
    private void onTextColorPickerChanged(ActionEvent event) {
        core.settings.textColor = (((ColorPicker) event.getSource()).getValue());
        core.mapController.displayData();
        core.mapController.displaySection();
    }

    @FXML
    private void onWallColorPickerChanged(ActionEvent event) {
        core.settings.wallsColor = (((ColorPicker) event.getSource()).getValue());
        core.mapController.displayWall();
    }

    @FXML
    private void onWallLineColorPickerChanged(ActionEvent event) {
        core.settings.wallLineColor = (((ColorPicker) event.getSource()).getValue());
        // One picker sets both the wall line colour and the profile wall line colour.
        core.settings.lineProfileWallColor = (((ColorPicker) event.getSource()).getValue());
        core.mapController.displayWall();
    }

    @FXML
    private void onUniColorCheckBoxClicked(ActionEvent event) {
        // The checkbox state reaches the settings through the binding set up in
        // updateUIOptionsFromSettings, so this handler only redraws.
        core.mapController.drawMap();
    }

    /**
     * bind and fill the option controls from the current settings
     */
    void updateUIOptionsFromSettings() {
        // Must run after the settings are loaded; the sliders and checkboxes are bound both ways,
        // while the colour pickers only receive a copy and are written back by their action
        // handlers.
        lineThicknessSlider.valueProperty().bindBidirectional(core.settings.strokeThicknessLineProperty());
        stationSizeSlider.valueProperty().bindBidirectional(core.settings.stationRadiusProperty());
        textSizeSlider.valueProperty().bindBidirectional(core.settings.fontSizeProperty());
        backgroundColorPicker.setValue(core.settings.backgroundColor);
        uniColorPicker.setValue(core.settings.uniColor);
        textColorPicker.setValue(core.settings.textColor);
        wallColorPicker.setValue(core.settings.wallsColor);
        wallLineColorPicker.setValue(core.settings.wallLineColor);
        uniColorCheckBox.selectedProperty().bindBidirectional(core.settings.uniColorModeProperty());
        autoHideDataTextCheckBox.selectedProperty().bindBidirectional(core.settings.autoHideTextProperty());
        exportUseDisplaySettingsCheckBox.selectedProperty().bindBidirectional(core.settings.exportUseDisplaySettingsProperty());
        // The export size and colour controls stay disabled while export reuses the display
        // settings.
        exportParameterVBox.disableProperty().bind(core.settings.exportUseDisplaySettingsProperty());
        exportSizeSlider.valueProperty().bindBidirectional(core.settings.exportSizeProperty());
        exportColorPicker.setValue(core.settings.exportColor);
        showSatelliteImageCheckBox.selectedProperty().bindBidirectional(core.settings.useSatelliteImageProperty());
        wallLineSizeSizeSlider.valueProperty().bindBidirectional(core.settings.wallLineSizeProperty());
        // This listener is added after the two-way binding above, so the setting already holds the
        // new state when it runs; unchecking the box also turns off showSatelliteImagery.
        showSatelliteImageCheckBox.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldvalue, Boolean newvalue) -> {
            if (!core.settings.isUseSatelliteImage()) {
                core.settings.showSatelliteImagery = false;
            }
        });
        penModeCheckBox.selectedProperty().bindBidirectional(core.settings.penModeProperty());
        LRProfileCheckBox.selectedProperty().bindBidirectional(core.settings.displayLRProfileProperty());
        updateCacheSize();
    }

    /**
     * show the satellite image cache size on the clear cache button
     */
    private void updateCacheSize() {
        // The size is formatted with two decimals in the default locale, so a size of 3.456 shows
        // as "CLEAR CACHE (3.46Mo)".
        imageCacheButton.setText("CLEAR CACHE (" + String.format("%.2f", SatelliteImageSet.getCacheSize()) + "Mo)");
    }

    @FXML
    private void onExportColorPickerChanged(ActionEvent event) {
        // The export colour is only stored in the settings, and nothing is redrawn.
        core.settings.exportColor = (exportColorPicker.getValue());
    }

    @FXML
    private void onAutoHideDataText() {
        // Redraws the data text so the new auto-hide setting takes effect.
        core.mapController.displayData();
    }

}
