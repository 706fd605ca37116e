/*
 * JavaFX controller for the station action pane, driven by two successive station clicks on the
 * map. updateActionPane records each click in the stationInteraction state held by
 * core.mapController, and on the second click it shows the pane and fills the table.
 * showStationActionPane then enables menu items according to whether the two stations are the
 * same, directly linked or on one chain. Each menu handler reads the stored pair and acts on
 * core.mainCaveFile: annotations, inserted or triangulated stations, closures, relinks and density
 * graphs. Handlers that alter stations or links record an undo step first and finish with a
 * rebuild or redraw request.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.DataDisplayMode;
import com.garribex.ariane.controller.utils.Triangulation;
import com.garribex.cavelib.component.Annotation;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeAnnotation;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.types.tools.Utils;

import java.net.URL;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.util.converter.NumberStringConverter;

public class ActionPaneController implements Initializable {
    
    /**
     * Shared context that rebuilds the drawing and starts background tasks such as the density
     * graph.
     */
    private final BuilderContext builder;
    /**
     * Shared context giving access to the other controllers, the settings and the open cave file,
     * which this controller reads and changes.
     */
    private final CoreContext core;
    
    /**
     * Initializes the controller class.
     */
    public ActionPaneController() {
        // The two contexts are fetched from singletons, so every controller that does the same
        // works on the same state.
        this.builder = BuilderContext.getInstance();
        this.core = CoreContext.getInstance();
    }
    
    /**
     * Holds the survey rows between the two clicked stations; package-private so code in the same
     * package can reach it.
     */
    @FXML
    TableView<SurveyData> actionTableView;
    /**
     * Enabled only once a second station is picked, and hidden together with the pane;
     * updateActionPane disables it again when a third click restarts the pair.
     */
    @FXML
    MenuBar actionMenuBar;
    @FXML
    private Menu relinkMenu;
    @FXML
    private MenuItem stationActionRelinkMenuItem;
    @FXML
    private MenuItem stationActionCloseLoopMenuItem;
    @FXML
    private MenuItem stationActionNewSectionMenuItem;
    @FXML
    private MenuItem stationActionPushSectionMenuItem;
    /**
     * A custom item embedding a text field; its disabled state also drives insertMenu and
     * distanceInsertTextField through bindings.
     */
    @FXML
    private CustomMenuItem stationActionInsertMenuItem;
    /**
     * Distance from the first station at which a new station is inserted; it must lie between 0
     * and the second station's shot length.
     */
    @FXML
    private TextField distanceInsertTextField;
    @FXML
    private MenuItem stationActionDistanceMenuItem;
    @FXML
    private MenuItem stationActionSwimDistanceMenuItem;
    /**
     * Its disabled state also drives SACTextField and speedTextField, so both fields are usable
     * only for two different stations.
     */
    @FXML
    private CustomMenuItem stationActionGasRequirementsMenuItem;
    @FXML
    private CustomMenuItem stationActionConfidenceZoneMenuItem;
    @FXML
    private CustomMenuItem stationActionTriangulateMenuItem;
    @FXML
    private Menu insertMenu;
    @FXML
    private Menu confidenceZoneMenu;
    @FXML
    private Menu annotationMenu;
    @FXML
    private Menu closureMenu;
    @FXML
    private Menu sectionMenu;
    /**
     * Air consumption rate, accepted by onGasRequirementsAction only within 5 to 100.
     */
    @FXML
    private TextField SACTextField;
    /**
     * Progress speed, accepted by onGasRequirementsAction only within 2 to 200.
     */
    @FXML
    private TextField speedTextField;
    /**
     * Bound both ways to the settings lock flag; while it is selected, hideStationActionPane
     * leaves the pane open.
     */
    @FXML
    private ToggleButton lockActionDataPaneToggleButton;
    /**
     * Confidence percentage for the density graph, accepted only within 1 to 100.
     */
    @FXML
    private TextField confidencePercentTextField;
    /**
     * The three standard deviation fields are each accepted only within 0 to 100 before the
     * density graph starts.
     */
    @FXML
    private TextField stdLengthTextField;
    @FXML
    private TextField stdAzimutTextField;
    @FXML
    private TextField stdDepthTextField;
    /**
     * Grid size for the density graph; any value of zero or more passes validation.
     */
    @FXML
    private TextField gridSizeTextField;
    /**
     * The distances from each station to the new point and its depth; each must be zero or more.
     */
    @FXML
    private TextField distanceATriangulateTextField;
    @FXML
    private TextField distanceBTriangulateTextField;
    @FXML
    private TextField depthTriangulateTextField;
    @FXML
    MenuItem stationActionAddDataMixerMenuItem;
    @FXML
    Menu dataMixerMenu;
    /**
     * Placed at the bottom of mainMapBorderPane when shown and removed after the fade-out when
     * hidden.
     */
    @FXML
    AnchorPane stationActionPane;
    
    /**
     * Top-level menus and input fields follow the disabled state of their lead item through
     * bindings, so code only changes the items. Settings fields are two-way bound through a number
     * converter writing plain digits with a dot, the form onConfidenceZone parses.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Every selection change in the table feeds the complex profile and the 3D camera.
        actionTableView.getSelectionModel().selectedItemProperty().addListener(onActionTableSelectionChanged());
        distanceInsertTextField.disableProperty().bind(stationActionInsertMenuItem.disableProperty());
        SACTextField.disableProperty().bind(stationActionGasRequirementsMenuItem.disableProperty());
        speedTextField.disableProperty().bind(stationActionGasRequirementsMenuItem.disableProperty());
        // The lock toggle and the stored setting stay in step, so the lock survives as a setting
        // rather than as button state.
        lockActionDataPaneToggleButton.selectedProperty().bindBidirectional(core.settings.actionDataPaneLockProperty());
        confidenceZoneMenu.disableProperty().bind(stationActionConfidenceZoneMenuItem.disableProperty());
        insertMenu.disableProperty().bind(stationActionInsertMenuItem.disableProperty());
        closureMenu.disableProperty().bind(stationActionCloseLoopMenuItem.disableProperty());
        annotationMenu.disableProperty().bind(stationActionDistanceMenuItem.disableProperty());
        sectionMenu.disableProperty().bind(stationActionPushSectionMenuItem.disableProperty());
        relinkMenu.disableProperty().bind(stationActionRelinkMenuItem.disableProperty());
        dataMixerMenu.disableProperty().bind(stationActionAddDataMixerMenuItem.disableProperty());
        // Column setup is shared with the other survey tables and chosen here by the ACTIONTABLE
        // display mode.
        Common.buildSurveyDataTableView(actionTableView, DataDisplayMode.ACTIONTABLE);
        // The pattern keeps up to ten fractional digits and drops trailing zeros, so a stored 3.0
        // shows as "3" and 0.25 as "0.25".
        Bindings.bindBidirectional(stdAzimutTextField.textProperty(), core.settings.stdAzimutProperty(), new NumberStringConverter(Locale.ROOT, "0.##########"));
        Bindings.bindBidirectional(stdLengthTextField.textProperty(), core.settings.stdLengthProperty(), new NumberStringConverter(Locale.ROOT, "0.##########"));
        Bindings.bindBidirectional(stdDepthTextField.textProperty(), core.settings.stdDepthProperty(), new NumberStringConverter(Locale.ROOT, "0.##########"));
        Bindings.bindBidirectional(confidencePercentTextField.textProperty(), core.settings.confidenceZonePercentProperty(), new NumberStringConverter(Locale.ROOT, "0.##########"));
        Bindings.bindBidirectional(gridSizeTextField.textProperty(), core.settings.gridSizeProperty(), new NumberStringConverter(Locale.ROOT, "0.##########"));
    }

    /**
     * Item states are set in two mutually exclusive branches; if the two interaction flags are not
     * both set, every item keeps its previous state.
     */
    void showStationActionPane() {
        core.mapController.mainMapBorderPane.setBottom(stationActionPane);
        Utils.nodeFadeInFast(stationActionPane);
        core.displayToolController.rightToolBottomVBox.getChildren()
                .remove(core.displayToolController.actionPaneShowButton);
        actionMenuBar.setVisible(true);
        actionMenuBar.setMouseTransparent(false);
        
        // Two different stations: measuring, closure, relink and gas items are on, while section
        // and confidence-zone items are off.
        if (core.mapController.stationInteraction.isFirstInteraction()
                && core.mapController.stationInteraction.isSecondInteraction()
                && core.mapController.stationInteraction.getIDFirstInteraction() != core.mapController.stationInteraction.getIDSecondInteraction()) {
            stationActionRelinkMenuItem.setDisable(false);
            stationActionCloseLoopMenuItem.setDisable(false);
            stationActionNewSectionMenuItem.setDisable(true);
            stationActionPushSectionMenuItem.setDisable(true);
            stationActionDistanceMenuItem.setDisable(false);
            stationActionSwimDistanceMenuItem.setDisable(false);
            stationActionGasRequirementsMenuItem.setDisable(false);
            stationActionConfidenceZoneMenuItem.setDisable(true);
            // The insert item is enabled only when the second station is shot directly from the
            // first, e.g. second 15 with fromID 12 and first 12; triangulation is enabled either
            // way.
            if (core.mainCaveFile.findFastByID(core.mapController.stationInteraction.getIDSecondInteraction()).getFromID()
                    == core.mapController.stationInteraction.getIDFirstInteraction()) {
                stationActionInsertMenuItem.setDisable(false);
                stationActionTriangulateMenuItem.setDisable(false);
            } else {
                stationActionInsertMenuItem.setDisable(true);
                stationActionTriangulateMenuItem.setDisable(false);
            }
            // Walk up the chain from the second station to see whether it leads to the first one
            int ID = core.mapController.stationInteraction.getIDSecondInteraction();
            // -1 marks a station without a parent. For the chain 12→15→20 with first 12 and second
            // 20, the loop reads 15, then 12 and stops, so the data mixer is enabled; reaching -1
            // instead disables it.
            int FromID = -1;
            do {
                FromID = core.mainCaveFile.findFastByID(ID).getFromID();
                ID = FromID;
            } while (FromID != -1 && FromID != core.mapController.stationInteraction.getIDFirstInteraction());
            stationActionAddDataMixerMenuItem.setDisable(FromID == -1);
        }
        
        // The same station clicked twice: only the section, confidence-zone and triangulate items
        // remain available.
        if (core.mapController.stationInteraction.isFirstInteraction()
                && core.mapController.stationInteraction.isSecondInteraction()
                && core.mapController.stationInteraction.getIDFirstInteraction() == core.mapController.stationInteraction.getIDSecondInteraction()) {
            stationActionRelinkMenuItem.setDisable(true);
            stationActionCloseLoopMenuItem.setDisable(true);
            stationActionNewSectionMenuItem.setDisable(false);
            stationActionPushSectionMenuItem.setDisable(false);
            stationActionDistanceMenuItem.setDisable(true);
            stationActionSwimDistanceMenuItem.setDisable(true);
            stationActionGasRequirementsMenuItem.setDisable(true);
            stationActionConfidenceZoneMenuItem.setDisable(false);
            stationActionInsertMenuItem.setDisable(true);
            stationActionTriangulateMenuItem.setDisable(false);
            stationActionAddDataMixerMenuItem.setDisable(true);
        }
        // The complex profile pane is opened together with the action pane whatever the
        // interaction state.
        core.complexProfileController.showComplexProfilePane();
    }

    /**
     * Does nothing while the lock setting is on, so a locked pane survives any call that would
     * hide it.
     */
    void hideStationActionPane() {
        if (core.settings.isActionDataPaneLock()){
            return;
        } //We abort
         // The border pane slot is cleared only in the fade-out callback, so the pane stays
         // visible while it fades.
         Utils.nodeFadeOutFast(stationActionPane, (ActionEvent e) -> {
            core.mapController.mainMapBorderPane.setBottom(null);
        });

        // The show button is added only if absent, because a JavaFX parent rejects a node that is
        // already one of its children.
        if (!core.displayToolController.rightToolBottomVBox.getChildren().contains(core.displayToolController.actionPaneShowButton)) {
            core.displayToolController.rightToolBottomVBox.getChildren().add(core.displayToolController.actionPaneShowButton);
        }
        actionMenuBar.setVisible(false);
        actionMenuBar.setMouseTransparent(true);
    }
        
    /**
     * Passes both the new and the previous row to the complex profile; the camera is centred only
     * on a non-null row, since clearing or emptying the table selects nothing.
     */
    private ChangeListener<SurveyData> onActionTableSelectionChanged() {
        return (ChangeListener<SurveyData>) (ObservableValue<? extends SurveyData> observable, SurveyData oldValue, SurveyData newValue) -> {
            core.complexProfileController.updateComplexProfileData(newValue, oldValue);
            if (newValue != null) { core.map3DController.centerCameraViewOnStation(newValue.getID());}
        };
    }
    
    /**
     * Empties the rows of the table without touching the cave file.
     */
    void clearTable() {
        actionTableView.getItems().clear();
    }
    
    /**
     * Three-step click cycle: with no first station the click becomes the first; with a first but
     * no second it becomes the second and opens the pane; with both set the pair is reset and the
     * click starts a new first station. The station ID comes from the clicked node through
     * Common.getIdStation.
     */
    void updateActionPane ( MouseEvent me) {
        if (!core.mapController.stationInteraction.isFirstInteraction()) {
            core.mapController.stationInteraction.setFirstInteraction(true);
            core.mapController.stationInteraction.setIDFirstinteraction(Common.getIdStation((Node) me.getSource()));
            Point2D coordinatesStationClicked = core.mapController.getDisplayCoordinates(core.mapController.stationInteraction.getIDFirstInteraction());
            core.mapController.stationInteraction.setPositionFirstStation(coordinatesStationClicked);
            core.mapController.animateStation(Common.getIdStation((Node) me.getSource()));
        } else {
            if (!core.mapController.stationInteraction.isSecondInteraction()) {
                actionMenuBar.setDisable(false);
                core.mapController.stationInteraction.setSecondInteraction(true);
                core.mapController.stationInteraction.setIDSecondInteraction(Common.getIdStation((Node) me.getSource()));
                Point2D coordinatesStationClicked = core.mapController.getDisplayCoordinates(core.mapController.stationInteraction.getIDSecondInteraction());
                core.mapController.stationInteraction.setPositionSecondStation(coordinatesStationClicked);
                core.mapController.placeInteractionCurveLocked();
                // The pane is shown before the table is filled, so the menu states reflect the new
                // pair first.
                showStationActionPane();
                actionTableView.setItems(core.mapController.getSurveyDatafromInteraction(core.mapController.stationInteraction));
                if (core.mapController.stationInteraction.getIDFirstInteraction() != core.mapController.stationInteraction.getIDSecondInteraction()) {
                    core.mapController.animateStation(Common.getIdStation((Node) me.getSource()));
                }   else {
                    // Selecting the first row of a one-station pair triggers the selection
                    // listener, which updates the profile and centres the 3D view.
                    actionTableView.getSelectionModel().select(0);                
                }
            } else {
                // Clears the previous pair and its animation before the click is recorded as the
                // first station, so the cycle restarts from step one.
                core.mapController.resetInteractionStation(false);
                core.actionPaneController.actionMenuBar.setDisable(true);
                core.mapController.deleteStationAnimation();
                core.mapController.stationInteraction.setFirstInteraction(true);
                core.mapController.stationInteraction.setIDFirstinteraction(Common.getIdStation((Node) me.getSource()));
                Point2D coordinatesStationClicked = core.mapController.getDisplayCoordinates(core.mapController.stationInteraction.getIDFirstInteraction());
                core.mapController.stationInteraction.setPositionFirstStation(coordinatesStationClicked);
                core.mapController.animateStation(Common.getIdStation((Node) me.getSource()));
            }
        }
    }

    @FXML
    private void onAddNewSectionAction(ActionEvent event) {
        // Switches to the data wizard, then hands it the current interaction so the new section
        // starts from the chosen station.
        core.mainController.goToDataWizard();
        core.dataWizardController.startNewSection(core.mapController.stationInteraction);
    }

    @FXML
    private void onPushSectionAction(ActionEvent event) {
        core.mainController.goToDataWizard(); 
        core.dataWizardController.pushSection(core.mapController.stationInteraction);
    }

    /**
     * Annotates the straight-line distance between the two stations, e.g. 12.34 becomes "d=12.3"
     * followed by the file unit; the annotation is linked to both stations.
     */
    @FXML
    private void onDistanceAction(ActionEvent event) {
        Annotation annotation = new Annotation();
        annotation.setAttachStationA(core.mapController.stationInteraction.getIDFirstInteraction());
        annotation.setAttachStationB(core.mapController.stationInteraction.getIDSecondInteraction());
        annotation.setMessage("d=" + Utils.roundTo1Decimal(core.mainCaveFile.distanceLineaire(core.mapController.stationInteraction.getIDFirstInteraction(), 
                core.mapController.stationInteraction.getIDSecondInteraction())) + core.mainCaveFile.getUnit());
        annotation.setFromAction("Distance");
        annotation.setType(TypeAnnotation.LINKEDTOTWOSTATION);
        core.mainCaveFile.getListAnnotation().add(annotation);
        core.mapController.displayAnnotation();
    }

    /**
     * Uses the shortest path through the survey instead of the straight line; an empty result
     * means no path joins the stations, and only a message is shown.
     */
    @FXML
    private void onSwimDistanceAction(ActionEvent event) {
        OptionalDouble distance = core.mainCaveFile.getShortestWay(core.mapController.stationInteraction.getIDFirstInteraction(),
                core.mapController.stationInteraction.getIDSecondInteraction());
        if (distance.isEmpty()){
            core.mainController.showMessage("NOT CONNECTED");
        } else {
            Annotation annotation = new Annotation();
            annotation.setAttachStationA(core.mapController.stationInteraction.getIDFirstInteraction());
            annotation.setAttachStationB(core.mapController.stationInteraction.getIDSecondInteraction());
            annotation.setMessage("d(swim)=" + Utils.roundTo1Decimal(distance.getAsDouble()) + core.mainCaveFile.getUnit());
            annotation.setFromAction("Swim Distance");
            annotation.setType(TypeAnnotation.LINKEDTOTWOSTATION);
            core.mainCaveFile.getListAnnotation().add(annotation);
            core.mapController.displayAnnotation();
        }
    }

    /**
     * Records an undo step, then removes the selected rows from the cave file first and from the
     * table second, clears the selection and flags the main view for a redraw.
     */
    @FXML
    private void onDeleteStation(ActionEvent event) {
        core.mainController.createUndo("Delete Station");
        ObservableList<SurveyData> selected = actionTableView.getSelectionModel().getSelectedItems();
        core.mainCaveFile.getSurveyData().removeAll(selected);
        actionTableView.getItems().removeAll(selected);
        actionTableView.getSelectionModel().clearSelection();
        core.setNeedRedraw(true); //Request main redraw
    }

    /**
     * Both fields are validated before either check aborts, so each invalid field is flagged in
     * one pass; parsing happens only after both pass.
     */
    @FXML
    private void onGasRequirementsAction(ActionEvent event) {
        Annotation annotation = new Annotation();
        annotation.setAttachStationA(core.mapController.stationInteraction.getIDFirstInteraction());
        annotation.setAttachStationB(core.mapController.stationInteraction.getIDSecondInteraction());
        
        boolean validateTextField = Common.validateTextField(SACTextField, 5, 100);
        boolean validateTextField1 = Common.validateTextField(speedTextField, 2, 200);
        if (!validateTextField1 || !validateTextField){
            return;
        }

        double sac = Double.parseDouble(SACTextField.getText());
        double progressspeed = Double.parseDouble(speedTextField.getText());
        OptionalDouble gasusage = core.mainCaveFile.getShortestWayGas(annotation.getAttachStationA(),
                annotation.getAttachStationB(),
                sac,
                progressspeed
        );

        if (gasusage.isPresent()) {
            // The gas amount is truncated to whole litres, e.g. 1234.7 gives "gas= 1234l"; the
            // doubles print with a decimal, so a SAC of 20 appears as "20.0".
            String text = "gas= " + (int) gasusage.getAsDouble() + "l @SAC=" + sac + "l/min/bar @speed=" + progressspeed + core.mainCaveFile.getUnit() + "/min";
            annotation.setFromAction("Gas Usage");
            annotation.setMessage(text);
            annotation.setType(TypeAnnotation.LINKEDTOTWOSTATION);
            core.mainCaveFile.getListAnnotation().add(annotation);
            core.mapController.displayAnnotation();
        } else {
            core.mainController.showMessage("NOT CONNECTED");
        }
    }

    /**
     * Adds two shots, one from each selected station, ending at a point found from the two entered
     * distances and the depth; nothing is added if no such point exists.
     */
    @FXML
    private void onTriangulateStationAction(ActionEvent event) {
        core.mainController.createUndo("AddTriangulateStation");

        SurveyData AStation = core.mainCaveFile.findFastByID(core.mapController.stationInteraction.getIDFirstInteraction());
        SurveyData BStation = core.mainCaveFile.findFastByID(core.mapController.stationInteraction.getIDSecondInteraction());

        boolean validateTextFieldA = Common.validateTextField(distanceATriangulateTextField, 0, Double.MAX_VALUE);
        boolean validateTextFieldB = Common.validateTextField(distanceBTriangulateTextField, 0, Double.MAX_VALUE);
        boolean validateTextFieldC = Common.validateTextField(depthTriangulateTextField, 0, Double.MAX_VALUE);

        Point3D StationAPosition = core.mainCaveFile.getCoordinateStation(core.mapController.stationInteraction.getIDFirstInteraction());
        Point3D StationBPosition = core.mainCaveFile.getCoordinateStation(core.mapController.stationInteraction.getIDSecondInteraction());
        if (!(validateTextFieldA && validateTextFieldB && validateTextFieldC)){
            return;
        }

        // The depth is passed negated, as the Z coordinate of the point, while the stored shots
        // below take the positive depth.
        Optional<Point3D> newStation = Triangulation.triangulateCoordinate(StationAPosition, 
                StationBPosition,                 
                Double.parseDouble(distanceATriangulateTextField.getText()), 
                Double.parseDouble(distanceBTriangulateTextField.getText()), 
                -Double.parseDouble(depthTriangulateTextField.getText()));

        // The declination correction of the first station rotates the north reference; with a
        // correction of 0 the reference vector is (0, -1, z), so north lies along negative Y.
        double correctionAngle = Utils.convertDegreetoRadian(core.mainCaveFile.getDeclinationCorrection(core.mapController.stationInteraction.getIDFirstInteraction()));
        // Runs only when triangulation returned a point, so an empty result adds no stations and
        // triggers no rebuild.
        newStation.ifPresent((point3D) -> {

            //Angle between the new position and the north
            double calculatedAzimuthA = Utils.convertRadiantoDegree(-Utils.angleBetween(
                    new Point3D(Math.sin(correctionAngle), -Math.cos(correctionAngle), point3D.getZ()),
                    point3D.subtract(StationAPosition)));

            double calculatedAzimuthB = Utils.convertRadiantoDegree(-Utils.angleBetween(
                    new Point3D(Math.sin(correctionAngle), -Math.cos(correctionAngle), point3D.getZ()),
                    point3D.subtract(StationBPosition)));

            // The shot from station A is named "A-B", uses the entered distance A and the depth,
            // and copies section, explorer, colour, walls and profile type from A.
            core.mainCaveFile.addStation(AStation.getSectionNoTags(),
                    AStation.getExplorer(),
                    LocalDate.now(),
                    AStation.getName() + '-' + BStation.getName(),
                    calculatedAzimuthA,
                    Double.parseDouble(distanceATriangulateTextField.getText()),
                    0,
                    (Double.parseDouble(depthTriangulateTextField.getText())),
                    AStation.getID(),
                    -1,
                    TypeShot.REAL.name(),
                    Color.web(AStation.getColor()),
                    0.0,
                    0.0,
                    AStation.getUp(), AStation.getDown(), AStation.getLeft(), AStation.getRight(), "",
                    AStation.getProfileType(),
                    false);

            // The matching shot from station B is named "B-A" and uses distance B, so both new
            // shots end at the same triangulated point.
            core.mainCaveFile.addStation(BStation.getSectionNoTags(),
                    BStation.getExplorer(),
                    LocalDate.now(),
                    BStation.getName() + '-' + AStation.getName(),
                    calculatedAzimuthB,
                    Double.parseDouble(distanceBTriangulateTextField.getText()),
                    0,
                    (Double.parseDouble(depthTriangulateTextField.getText())),
                    BStation.getID(),
                    -1,
                    TypeShot.REAL.name(),
                    Color.web(BStation.getColor()),
                    0.0,
                    0.0,
                    BStation.getUp(), BStation.getDown(), BStation.getLeft(), BStation.getRight(), "",
                    BStation.getProfileType(),
                    false);

            builder.rebuildRedraw();

        });



        
    }

    /**
     * Splits the shot from the first station to the second at the entered distance; this is only
     * enabled when the second station's parent is the first.
     */
    @FXML
    private void onInsertStationAction(ActionEvent event) {
        core.mainController.createUndo("InsertStation");

        SurveyData fromStation = core.mainCaveFile.findFastByID(core.mapController.stationInteraction.getIDFirstInteraction());
        SurveyData toStation = core.mainCaveFile.findFastByID(core.mapController.stationInteraction.getIDSecondInteraction());

        boolean validateTextField = Common.validateTextField(distanceInsertTextField, 0, toStation.getLength());
        if (!validateTextField){
            return;
        }

        // Fraction of the shot at which the new station sits. With length 10 and distance 4, the
        // weight is 0.4, and depths 5 and 15 give a new depth of 0.4 * 10 + 5 = 9; wall sizes are
        // interpolated the same way.
        double weight = (Double.parseDouble(distanceInsertTextField.getText())) / toStation.getLength();
        //We add the new station, interpolated between the two stations
        toStation.setFromID(core.mainCaveFile.addStation(toStation.getSectionNoTags(),
                toStation.getExplorer(),
                LocalDate.now(),
                fromStation.getName() + '-' + toStation.getName(),
                toStation.getAzimut(),
                (Double.parseDouble(distanceInsertTextField.getText())),
                0,
                weight * (toStation.getDepth() - fromStation.getDepth()) + fromStation.getDepth(),
                fromStation.getID(),
                -1,
                TypeShot.REAL.name(),
                Color.web(toStation.getColor()),
                0.0,
                0.0,
                fromStation.getUp() + weight * (toStation.getUp() - fromStation.getUp()),
                fromStation.getDown() + weight * (toStation.getDown() - fromStation.getDown()),
                fromStation.getLeft() + weight * (toStation.getLeft() - fromStation.getLeft()),
                fromStation.getRight() + weight * (toStation.getRight() - fromStation.getRight()),
                "", fromStation.getProfileType(),
                false)
        ); 
        // The second station now hangs from the inserted one, so its shot keeps only the remaining
        // part, e.g. 10 * 0.6 = 6, rounded to two decimals.
        toStation.setLength(Utils.roundTo2Decimal(toStation.getLength() * (1.0 - weight)));
        builder.rebuildRedraw();
    }

    @FXML
    private void onConfidenceZone() {
        // Non-short-circuit & runs every validation so every bad field is flagged at once.
        if ((Common.validateTextField(confidencePercentTextField, 1, 100) 
                & Common.validateTextField(stdDepthTextField, 0, 100) 
                & Common.validateTextField(stdLengthTextField, 0, 100)
                & Common.validateTextField(stdAzimutTextField, 0, 100)
                & Common.validateTextField(gridSizeTextField, 0, Double.MAX_VALUE))){
                    // Only the first station's ID is passed; the graph is built as a background
                    // task from the five parsed settings.
                    builder.startBuildDensityGraphTask(core.mapController.stationInteraction.getIDFirstInteraction(), 
                            Double.parseDouble(stdAzimutTextField.getText()),
                            Double.parseDouble(stdLengthTextField.getText()),
                            Double.parseDouble(stdDepthTextField.getText()),
                            Double.parseDouble(confidencePercentTextField.getText()),
                            Double.parseDouble(gridSizeTextField.getText()));
            }
    }
    
    @FXML
    private void onCloseLoopAction(ActionEvent event) {
        // Records an undo step, adds a closure between the two stations and mirrors it in the
        // aggregator when the file is an aggregation. The drawing is then rebuilt and the data
        // table reloaded.
        core.mainController.createUndo("CloseLoop");
        core.mainCaveFile.addClosing(core.mapController.stationInteraction.getIDFirstInteraction(),
                core.mapController.stationInteraction.getIDSecondInteraction());
        if (core.mainCaveFile.isAggregation()) { core.aggregatorController.addClosure(core.mapController.stationInteraction.getIDFirstInteraction(),
                core.mapController.stationInteraction.getIDSecondInteraction()); }
        builder.rebuildRedraw();
        core.dataTableController.resetDataTableViewContent();
    }

    @FXML
    public void onRelinkAction(ActionEvent actionEvent) {
        // Records an undo step and lets the cave file relink the pair, then rebuilds the drawing
        // and reloads the data table so both show the new link.
        core.mainController.createUndo("Relink");
        core.mainCaveFile.relink(core.mapController.stationInteraction.getIDFirstInteraction(),
                core.mapController.stationInteraction.getIDSecondInteraction());
        builder.rebuildRedraw();
        core.dataTableController.resetDataTableViewContent();
    }

    /**
     * Passes the pair to the data mixer without an undo step; the menu item is enabled only when
     * the first station lies up the parent chain of the second.
     */
    public void onAddDataMixerAction(ActionEvent actionEvent) {
        core.dataMixerController.addDataSet(
            core.mapController.stationInteraction.getIDFirstInteraction(), 
            core.mapController.stationInteraction.getIDSecondInteraction());
    }

}
