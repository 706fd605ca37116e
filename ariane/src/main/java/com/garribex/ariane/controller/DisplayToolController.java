/*
 * A JavaFX controller for the map's display panel. It keeps the map view in step with user
 * choices, working through the shared CoreContext and BuilderContext singletons. Each toggle label
 * flips one flag in core.settings, or the builder's big-data mode, then repaints itself and asks
 * core.mapController to refresh the affected layer. The draw-mode choice box picks how survey
 * lines are coloured, and onRedrawMap dispatches on that mode. The core needRedraw property
 * disables the mode and slider controls while it is true. resetDrawMode and the mode change
 * listener share resetToken so that a programmatic reset does not trigger a redraw.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MapLineType;
import com.garribex.controls.RangeSlider;
import com.garribex.types.Constant;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;

import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.SepiaTone;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.Duration;

public class DisplayToolController implements Initializable {

    /**
     * Both contexts are process-wide singletons, so settings changed here are seen by every other
     * controller reading the same instances.
     */
    private final BuilderContext builder = BuilderContext.getInstance();
    private final CoreContext core = CoreContext.getInstance();

    //-------------------------------------------
    //---------------FXML Attributes-------------
    //-------------------------------------------
    @FXML
    public StackPane sliderStackPane;
    @FXML
    Label projectsButtonPane;
    @FXML
    Label loopsButtonPane;
    @FXML
    ImageView loopAutoCloseImageView;
    @FXML
    Label annotationsButtonPane;
    @FXML
    Label optionsButtonPane;
    @FXML
    VBox redrawContainerVBox;
    @FXML
    VBox rightToolBottomVBox;
    @FXML
    Button actionPaneShowButton;
    @FXML
    private ImageView needRedrawImage;
    @FXML
    private Label displayStationToggleLabel;
    @FXML
    private Label displaySectionToggleLabel;
    @FXML
    private Label displayStartToggleLabel;
    @FXML
    private Label displayWallToggleLabel;
    @FXML
    private Label displayDataToggleLabel;
    @FXML
    private Label displayNameIdToggleLabel;
    @FXML
    private Label displayDepthToggleLabel;
    @FXML
    private Label displayLengthToggleLabel;
    @FXML
    private Label displayAzimutToggleLabel;
    @FXML
    private Label displayCommentToggleLabel;
    @FXML
    private Label displayAnnotationToggleLabel;
    @FXML
    private Label displayLoopErrorToggleLabel;
    @FXML
    private Label displayEOLDistanceToggleLabel;
    @FXML
    private Label displaySatelliteImageryToggleLabel;
    @FXML
    private Label displayGridToggleLabel;
    @FXML
    private Label displayScaleToggleLabel;
    @FXML
    private Label displayCartoToggleLabel;
    @FXML
    private Label bigDataModeToggleLabel;
    @FXML
    private ChoiceBox drawModeChoiceBox;
    @FXML
    private Slider thresholdSlider;
    @FXML
    private Tooltip thresholdSliderToolTip;
    @FXML
    private Tooltip thresholdRangeSliderToolTip;
    @FXML
    private RangeSlider thresholdRangeSlider;
    @FXML
    private VBox root;

    /**
     * Set by resetDrawMode only when the selection will really change; the next draw-mode change
     * event consumes it and skips one redraw.
     */
    private boolean resetToken = false;

    /**
     * Runs once after FXML injection; the mode change listener is attached only after the initial
     * selection, so startup draws nothing.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        //  Progress indicator rotation initialization
        RotateTransition rotateTransition = new RotateTransition(Duration.seconds(2), needRedrawImage);
        // One full turn every two seconds, repeated forever; the animation keeps playing while the
        // icon is hidden.
        rotateTransition.setFromAngle(0);
        rotateTransition.setToAngle(360);
        rotateTransition.setCycleCount(Timeline.INDEFINITE);
        rotateTransition.setAutoReverse(false);
        rotateTransition.play();

        // The spinning icon is visible exactly while core reports that a redraw is pending.
        needRedrawImage.visibleProperty().bind(core.needRedrawProperty());
        // Because the disable state is bound, it cannot be set directly; it follows needRedraw
        // alone.
        drawModeChoiceBox.disableProperty().bind(core.needRedrawProperty());
        // When a redraw becomes pending the mode falls back to the first entry. That selection
        // fires the mode listener, which sees needRedraw true and does not redraw.
        drawModeChoiceBox.disableProperty().addListener((InvalidationListener)
                (e) -> {
                    if (core.needRedrawProperty().get()) {
                        drawModeChoiceBox.getSelectionModel().select(0);
                    }
                });
        // -------------------------------
        //----Populate choiceBox items-----
        // -------------------------------
        displaySatelliteImageryToggleLabel.disableProperty().bind(core.settings.useSatelliteImageProperty().not());
        // Entries are the MapLineType constants as strings, in declaration order, so index 0 is
        // the first constant, the one both resets fall back to.
        Arrays.stream(MapLineType.values()).forEach(s -> drawModeChoiceBox.getItems().add(s.toString()));
        // Selected before the listener below is attached, so this initial choice fires no redraw.
        drawModeChoiceBox.getSelectionModel().select(0);
        drawModeChoiceBox.valueProperty().addListener(onDrawModeChanged());
        thresholdSlider.disableProperty().bind(core.needRedrawProperty());
        thresholdRangeSlider.disableProperty().bind(core.needRedrawProperty());
        // Redraws only when the handle is released, not on every value change during a drag; the
        // sliders are disabled while a redraw is pending.
        thresholdSlider.setOnMouseReleased(event -> onRedrawMap(null));
        thresholdRangeSlider.setOnMouseReleased(event -> onRedrawMap(null));
        // Both sliders stay hidden until DEPTH_THRESHOLD or DEPTH_RANGE is chosen in the mode
        // listener.
        thresholdSlider.setVisible(false);
        thresholdRangeSlider.setVisible(false);
        // The tooltip tracks the slider live, showing one decimal; the range tooltip shows both
        // handles as "low -> high".
        thresholdSliderToolTip.textProperty().bind(thresholdSlider.valueProperty().asString("%.1f"));
        thresholdRangeSliderToolTip.textProperty()
                .bind(thresholdRangeSlider.lowValueProperty().asString("%.1f").concat(" -> ")
                        .concat(thresholdRangeSlider.highValueProperty().asString("%.1f")));
        // Brings every toggle label into line with the flags that already exist at startup.
        synchronizeDisplayToggleLabel();
    }

    //--------------------------------------------
    //----------------Event Handlers--------------
    //--------------------------------------------

    private ChangeListener onDrawModeChanged() {
        // Hides both sliders first, then shows and re-bounds only the one the new mode uses, so
        // switching away from a depth mode always hides its slider.
        return (ChangeListener<String>) (observableValue, oldValue, newValue) -> {
            this.thresholdSlider.setVisible(false);
            this.thresholdRangeSlider.setVisible(false);
            if (newValue.equals(MapLineType.DEPTH_THRESHOLD.toString())) {
                this.thresholdSlider.setVisible(true);
                // Bounds come from the map's current depth extent, so they are refreshed on every
                // switch into this mode.
                this.thresholdSlider.setMax(core.mapController.getMaxDepth());
                this.thresholdSlider.setMin(core.mapController.getMinDepth());

            } else if (newValue.equals(MapLineType.DEPTH_RANGE.toString())) {
                this.thresholdRangeSlider.setVisible(true);
                this.thresholdRangeSlider.setMin(core.mapController.getMinDepth());
                this.thresholdRangeSlider.setMax(core.mapController.getMaxDepth());
                // The two handles start at one third and two thirds of the depth span; with depths
                // 10 to 40 the low handle starts at 19.9 and the high one at 29.8.
                // The high handle goes to the top first, so wherever it was left cannot clamp the
                // low one.
                this.thresholdRangeSlider.setHighValue(core.mapController.getMaxDepth());
                this.thresholdRangeSlider.setLowValue(core.mapController.getMinDepth() + 0.33 * (core.mapController.getMaxDepth() - core.mapController.getMinDepth()));
                this.thresholdRangeSlider.setHighValue(core.mapController.getMinDepth() + 0.66 * (core.mapController.getMaxDepth() - core.mapController.getMinDepth()));
            }

            // A reset event is produced by resetDrawMode().
            // The token prevents redraw triggering.
            if (resetToken) {
                // Cleared before returning, so only the single event caused by the reset is
                // swallowed.
                resetToken = false;
                return;
            }

            // With a redraw pending, the mode change is only recorded; the map is not recoloured
            // until the pending redraw is done.
            if (!core.needRedrawProperty().get()) {

                onRedrawMap(null);
            }
        };
    }
    // --------------------------------------------------
    // ---------- Display toggle label synch ------------
    //---------------------------------------------------

    void synchronizeDisplayToggleLabel() {
        // Repaints each label from its current flag; the big-data label alone reads the builder
        // instead of core.settings.
        Common.displayToggleLabelRepaint(displayStationToggleLabel, core.settings.showStation);
        Common.displayToggleLabelRepaint(displaySatelliteImageryToggleLabel, core.settings.showSatelliteImagery);
        Common.displayToggleLabelRepaint(displayDataToggleLabel, core.settings.showData);
        Common.displayToggleLabelRepaint(displayLengthToggleLabel, core.settings.showLength);
        Common.displayToggleLabelRepaint(displayNameIdToggleLabel, core.settings.showNameID);
        Common.displayToggleLabelRepaint(displayAzimutToggleLabel, core.settings.showAzimut);
        Common.displayToggleLabelRepaint(displayCommentToggleLabel, core.settings.showComment);
        Common.displayToggleLabelRepaint(displayDepthToggleLabel, core.settings.showDepth);
        Common.displayToggleLabelRepaint(displayStartToggleLabel, core.settings.showStart);
        Common.displayToggleLabelRepaint(displaySectionToggleLabel, core.settings.showSection);
        Common.displayToggleLabelRepaint(displayWallToggleLabel, core.settings.showWall);
        Common.displayToggleLabelRepaint(displayAnnotationToggleLabel, core.settings.showAnnotation);
        Common.displayToggleLabelRepaint(displayEOLDistanceToggleLabel, core.settings.showEOLDistance);
        Common.displayToggleLabelRepaint(displayLoopErrorToggleLabel, core.settings.showLoopError);
        Common.displayToggleLabelRepaint(displayGridToggleLabel, core.settings.showGrid);
        Common.displayToggleLabelRepaint(displayScaleToggleLabel, core.settings.showScale);
        Common.displayToggleLabelRepaint(displayCartoToggleLabel, core.settings.showCarto);
        Common.displayToggleLabelRepaint(bigDataModeToggleLabel, builder.isBigDataMode());
    }

    /**
     * Display toggles and buttons event handlers
     */
    @FXML
    private void onBigDataToggleLabelClicked(MouseEvent event) {
        // All toggle handlers follow the same order: flip the flag, repaint the clicked label from
        // the event's source, then ask the map controller to refresh the matching layer.
        builder.setBigDataMode(!builder.isBigDataMode());
        Common.displayToggleLabelRepaint(event, builder.isBigDataMode());
        core.mapController.displayData();
    }
    @FXML
    private void onDisplayNameIdToggleLabelClicked(MouseEvent event) {
        core.settings.showNameID = !core.settings.showNameID;
        Common.displayToggleLabelRepaint(event, core.settings.showNameID);
        core.mapController.displayData();
    }

    @FXML
    private void onDisplayDataToggleLabelClicked(MouseEvent event) {
        core.settings.showData = !core.settings.showData;
        Common.displayToggleLabelRepaint(event, core.settings.showData);
        core.mapController.displayData();
    }

    @FXML
    private void onDisplayAnnotationToggleLabelClicked(MouseEvent event) {
        core.settings.showAnnotation = !core.settings.showAnnotation;
        Common.displayToggleLabelRepaint(event, core.settings.showAnnotation);
        core.mapController.displayData();
    }

    @FXML
    private void onDisplayWallToggleLabelClicked(MouseEvent event) {
        // Walls are refreshed through displayWall rather than the general displayData call used by
        // most text toggles.
        core.settings.showWall = !core.settings.showWall;
        Common.displayToggleLabelRepaint(event, core.settings.showWall);
        core.mapController.displayWall();
    }

    @FXML
    private void onDisplayLengthToggleLabelClicked(MouseEvent event) {
        core.settings.showLength = !core.settings.showLength;
        Common.displayToggleLabelRepaint(event, (core.settings.showLength));
        core.mapController.displayData();
    }

    @FXML
    private void onDisplayAzimutToggleLabelClicked(MouseEvent event) {
        core.settings.showAzimut = !core.settings.showAzimut;
        Common.displayToggleLabelRepaint(event, core.settings.showAzimut);
        core.mapController.displayData();
    }

    @FXML
    private void onDisplayDepthToggleLabelClicked(MouseEvent event) {
        core.settings.showDepth = !core.settings.showDepth;
        Common.displayToggleLabelRepaint(event, core.settings.showDepth);
        core.mapController.displayData();
    }

    @FXML
    private void onDisplaySatelliteImageToggleLabelClicked(MouseEvent event) {
        core.settings.showSatelliteImagery = !core.settings.showSatelliteImagery;
        Common.displayToggleLabelRepaint(event, core.settings.showSatelliteImagery);
        // Two refreshes are made here: the satellite images first, then the background.
        core.mapController.displaySatelliteImages();
        core.mapController.displayBackground();
    }

    @FXML
    private void onDisplayCommentToggleLabelClicked(MouseEvent event) {
        core.settings.showComment = !core.settings.showComment;
        Common.displayToggleLabelRepaint(event, core.settings.showComment);
        core.mapController.displayData();
    }

    /**
     * Stations have their own refresh, displayStation, instead of displayData.
     */
    @FXML
    private void onDisplayStationToggleLabelClicked(MouseEvent event) {
        core.settings.showStation = !core.settings.showStation;
        Common.displayToggleLabelRepaint(event, core.settings.showStation);
        core.mapController.displayStation();
    }

    @FXML
    private void onDisplaySectionToggleLabelClicked(MouseEvent event) {
        core.settings.showSection = !core.settings.showSection;
        Common.displayToggleLabelRepaint(event, core.settings.showSection);
        core.mapController.displaySection();
    }

    @FXML
    private void onDisplayStartToggleLabelClicked(MouseEvent event) {
        core.settings.showStart = !core.settings.showStart;
        Common.displayToggleLabelRepaint(event, core.settings.showStart);
        core.mapController.displayStart();
    }

    @FXML
    private void onDisplayLoopErrorToggleLabelClicked(MouseEvent event) {
        core.settings.showLoopError = !core.settings.showLoopError;
        Common.displayToggleLabelRepaint(event, core.settings.showLoopError);
        core.mapController.displayData();
    }

    @FXML
    private void onDisplayEOLDistanceToggleLabelClicked(MouseEvent event) {
        core.settings.showEOLDistance = !core.settings.showEOLDistance;
        Common.displayToggleLabelRepaint(event, core.settings.showEOLDistance);
        core.mapController.displayData();
    }

    @FXML
    private void onDisplayScaleToggleLabelClicked(MouseEvent event) {
        core.settings.showScale = !core.settings.showScale;
        Common.displayToggleLabelRepaint(event, core.settings.showScale);
        core.mapController.displayScale();
    }

    @FXML
    private void onDisplayGridToggleLabelClicked(MouseEvent event) {
        core.settings.showGrid = !core.settings.showGrid;
        Common.displayToggleLabelRepaint(event, core.settings.showGrid);
        core.mapController.displayGrid();
    }

    @FXML
    private void onRedrawMap(ActionEvent event) {
        // With no survey data, a blocking error dialog is shown and nothing is drawn.
        if (core.mainCaveFile.getSurveyData().isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR, "No Data to display.", ButtonType.OK);
            alert.initModality(Modality.APPLICATION_MODAL);
            // Owning the dialog by the main window keeps it modal to the application; showAndWait
            // blocks until OK is pressed.
            alert.initOwner(core.root.getScene().getWindow());
            alert.getDialogPane().setHeaderText(null);
            alert.showAndWait();
            return;
        }
        // A missing or empty unit stops the redraw the same way; only the unit is checked here.
        if (core.mainCaveFile.getUnit() == null || core.mainCaveFile.getUnit().isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR, "Name or unit have not been defined for the project.", ButtonType.OK);
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(core.root.getScene().getWindow());
            alert.getDialogPane().setHeaderText(null);
            alert.showAndWait();
            return;
        }
        // Turns the selected display string back into its MapLineType constant to choose the
        // branch.
        final MapLineType type = MapLineType.valueOf(drawModeChoiceBox.getSelectionModel().getSelectedItem().toString());
        // The colour scale is hidden for every mode; only BY_DEPTH and BY_DATE refill it directly,
        // and BY_REMOTENESS fills its own remoteness scale once its task succeeds.
        core.mapController.hideColorScale();
        switch (type) {

            case STANDARD: {
                // The timer is started only for the standard redraw and only when core profiling
                // is on.
                if (Constant.PROFILING_CORE) {
                    Profiling.startTimer();
                }

                // The standard mode goes through the builder's full rebuild instead of a map
                // controller colouring call.
                builder.rebuildRedraw();
                break;
            }
            case WITH_DIRECTION: {
                core.mapController.displayLinesColoredWithDirection();
                break;
            }
            case BY_DEPTH: {
                core.mapController.displayLinesColoredByDepth();
                core.mapController.fillColorScale();
                break;
            }
            case BY_REMOTENESS: {
                // Remoteness colouring needs end-of-line distances computed first by a background
                // task; all three outcome handlers are attached before executeTask, so each ends
                // by removing the task from the builder.
                builder.initTaskBuildEOLDistance();

                // On success the lines are coloured, the task is dropped, and then the remoteness
                // scale is filled.
                builder.getBuildEOLDistanceTask().setOnSucceeded((event1) -> {
                    event1.consume();

                    core.mapController.displayLinesColoredByRemoteness();
                    builder.removeTask(builder.getBuildEOLDistanceTask());
                    core.mapController.fillRemotenessScale();
                });
                builder.getBuildEOLDistanceTask().setOnFailed((event1) -> {
                    event1.consume();
                    builder.removeTask(builder.getBuildEOLDistanceTask());
                });
                builder.getBuildEOLDistanceTask().setOnCancelled((event1) -> {
                    event1.consume();
                    builder.removeTask(builder.getBuildEOLDistanceTask());
                });
                // Runs the task under the "REMOTENESS" label; this method returns at once and
                // colouring happens later in the success handler.
                builder.executeTask(builder.getBuildEOLDistanceTask(), "REMOTENESS");
                break;
            }
            case DEPTH_THRESHOLD: {
                // The slider value is stored on the map controller before asking it to recolour
                // the lines.
                core.mapController.thresholdDepthLevel = thresholdSlider.getValue();
                core.mapController.displayLinesColoredWithDepthThreshold();
                break;
            }
            case DEPTH_RANGE: {
                // Both handle values are copied before the recolouring call, so it gets a
                // consistent low/high pair taken at one moment.
                core.mapController.rangeLowDepthLevel = thresholdRangeSlider.getLowValue();
                core.mapController.rangeHighDepthLevel = thresholdRangeSlider.getHighValue();
                core.mapController.displayLinesColoredWithDepthRangeThreshold();
                break;
            }
            // Date colouring fills its own date scale instead of the depth scale.
            case BY_DATE: {
                core.mapController.displayLinesColoredByDate();
                core.mapController.fillColorScaleDate();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Hover gives the pseudo-button a full sepia tint; leaving it clears all effects on that node.
     */
    @FXML
    private void onPseudoButtonMouseEnter(MouseEvent event) {
        ((Node) event.getSource()).setEffect(new SepiaTone(1));
    }

    @FXML
    private void onPseudoButtonMouseExit(MouseEvent event) {
        ((Node) event.getSource()).setEffect(null);
    }

    @FXML
    private void onLoopsButtonClicked(MouseEvent event) {
        // Added to the centre box only once, because JavaFX rejects adding the same node twice to
        // one parent; later clicks just fade it back in.
        if (!core.mapController.centerVBox.getChildren().contains(core.loopController.loopsPane)) {
            core.mapController.centerVBox.getChildren().add(core.loopController.loopsPane);
        }
        // The pane fades in and takes mouse input again, while the loops button fades out; the
        // annex panes are then repositioned around it.
        Utils.paneFadeTo(core.loopController.loopsPane, 1);
        core.loopController.loopsPane.setMouseTransparent(false);
        Utils.nodeFadeOutFast(core.displayToolController.loopsButtonPane);
        core.mapController.repositionMapAnnexePanes();
    }

    @FXML
    private void onAnnotationsButtonClicked(MouseEvent event) {
        // Same add-once guard as the loops pane.
        if (!core.mapController.centerVBox.getChildren().contains(core.annotationController.annotationsPane)) {
            core.mapController.centerVBox.getChildren().add(core.annotationController.annotationsPane);
        }

        Utils.paneFadeTo(core.annotationController.annotationsPane, 1);
        core.annotationController.annotationsPane.setMouseTransparent(false);
        Utils.nodeFadeOutFast(core.displayToolController.annotationsButtonPane);
        // The annotation list is rebuilt each time the pane opens, so it reflects annotations
        // added since it was last shown.
        core.annotationController.fillAnnotationListView();

        core.mapController.repositionMapAnnexePanes();
    }

    @FXML
    private void onProjectsButtonClicked(MouseEvent event) {
        core.mapController.showProjectLibrary();
    }

    @FXML
    private void onOptionsButtonClicked(MouseEvent event) {
        // Same add-once guard and fade sequence as the loops and annotations panes.
        if (!core.mapController.centerVBox.getChildren().contains(core.optionsController.optionsPane)) {
            core.mapController.centerVBox.getChildren().add(core.optionsController.optionsPane);
        }
        Utils.paneFadeTo(core.optionsController.optionsPane, 1);
        core.optionsController.optionsPane.setMouseTransparent(false);
        Utils.nodeFadeOutFast(core.displayToolController.optionsButtonPane);
        core.mapController.repositionMapAnnexePanes();
    }

    @FXML
    private void onActionPaneShow() {
        // Opening is handed to the action pane controller with no local state change.
        core.actionPaneController.showStationActionPane();
    }

    /**
     * Common hide method
     */
    public void hide() {
        // Only visibility changes; an invisible JavaFX node still takes its place in the layout.
        root.setVisible(false);
    }

    /**
     * Common show method
     */
    public void show() {
        root.setVisible(true);
    }

    @FXML
    private void onDisplayCartoToggleLabelClicked(MouseEvent event) {
        core.settings.showCarto = !core.settings.showCarto;
        Common.displayToggleLabelRepaint(event, core.settings.showCarto);
        // The carto toggle refreshes through displayElements.
        core.mapController.displayElements();
    }

    /**
     * Puts the mode back to the first entry without redrawing. From index 2, the token becomes
     * true, select(0) fires the listener, and the listener clears the token and returns. From
     * index 0 the token stays false.
     */
    public void resetDrawMode() {
        // Selecting the entry already selected fires no change, so no token is left to swallow the
        // user's next choice.
        resetToken = drawModeChoiceBox.getSelectionModel().getSelectedIndex() != 0;
        drawModeChoiceBox.getSelectionModel().select(0);
    }

}
