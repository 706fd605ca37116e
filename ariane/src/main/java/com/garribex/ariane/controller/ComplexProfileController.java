/*
 * Edits one station's cross-section: a set of radius vectors, each with an angle, a length and two
 * tensions. The vectors are drawn as a yellow spline around the centre of a pane and listed as
 * editable rows. updateComplexProfileData selects the station, fills the rows, sets the global
 * tension sliders and the azimut and tilt fields, then draws. After that, the edit paths (entry
 * fields, checkboxes, sliders, clicks, drags, scrolls, the Delete key, remove buttons) write into
 * the station's shape and then call fillListView, updateComplexProfile and/or updateCorridor.
 * Pixels and vectors convert both ways through one scale, three eighths of the pane's smaller side
 * divided by the longest vector, with 0° pointing up and angles growing clockwise. Two DragEvent
 * instances hold the drag state of the vector nodes and of an optional background image kept
 * behind the drawing.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.Constant;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.corridor.HermiteSpline;
import com.garribex.cavelib.component.corridor.RadiusVector;
import com.garribex.types.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;
import javafx.util.converter.NumberStringConverter;

/**
 * The handlers read and write complexProfileSurveyData's shape, so that field must be switched
 * through updateComplexProfileData before edits are meant to reach a new station.
 */
public class ComplexProfileController implements Initializable {

    /**
     * Upper bound for profile tension, shared by the entry-field check, the cell-edit check, each
     * row's slider and the scroll clamp on drawn nodes; the lower bound is 0 on all of these
     * paths.
     */
    public static final double MAXTENSIONPROFILE = 2.0;
    /**
     * Upper bound for corridor tension, used by the entry-field check, the cell-edit check and
     * each row's slider; no scroll path changes corridor tension.
     */
    public static final double MAXTENSIONCORRIDOR = 2.0;
    /**
     * Node drag state: set when a drag is detected on a vector node, moved on each drag step, and
     * cleared only in onComplexProfilePaneMouseClicked.
     */
    final DragEvent dragEvent = new DragEvent();
    /**
     * Background image drag state: set on press and cleared on release of the manipulator.
     */
    final DragEvent dragBGEvent = new DragEvent();
    private final BuilderContext builder = BuilderContext.getInstance();
    private final CoreContext core = CoreContext.getInstance();
    /**
     * Row controls made by fillListView, kept so that the next fill can unbind them before their
     * rows are discarded.
     */
    private final ArrayList<Control> unbindList = new ArrayList<>();
    /**
     * Last station passed to updateComplexProfileData, or null after it was called with null.
     */
    public SurveyData formerData;
    /**
     * Background image node, created by the first load; it stays null until then, which the
     * manipulator and clear handlers check.
     */
    private ImageView profileBGImageView;
    @FXML
    private Tooltip profileTensionSliderTooltip;
    @FXML
    private SplitPane complexProfileSplitPane;

    @FXML
    private Slider profileTensionSlider;

    @FXML
    private ListView radiusVectorListView;

    @FXML
    private Tooltip corridorTensionSliderTooltip;

    @FXML
    private Slider corridorTensionSlider;

    @FXML
    private Label stationIDTextField;

    @FXML
    private Label profileSurfaceLabel;

    @FXML
    private TextField complexProfileNewProfileTensionTextField;

    @FXML
    private TextField complexProfileNewCorridorTensionTextField;
    /**
     * Station under edit; it starts as an empty SurveyData rather than null, so the redraws and
     * listeners set up in initialize work on an empty radius collection.
     */
    private SurveyData complexProfileSurveyData = new SurveyData();

    @FXML
    private CheckBox hasAzimutCheckBox;

    @FXML
    private CheckBox hasTiltCheckBox;

    @FXML
    private TextField complexProfileNewAngleTextField;

    @FXML
    private TextField complexProfileNewLengthTextField;

    @FXML
    private Pane complexProfileDrawPane;

    @FXML
    private TextField complexProfileAzimutTextField;

    @FXML
    private TextField complexProfileTiltTextField;

    @FXML
    private Button absToRelAzimutConvertButton;

    /**
     * Registers the listeners, then draws the empty axes. The azimut and tilt fields and the
     * conversion button are disabled while their checkbox is off. A resize in either direction
     * redraws, because every position in the drawing is computed from the current pane size.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        complexProfileAzimutTextField.textProperty().addListener(onProfileAzimutChanged());

        complexProfileTiltTextField.textProperty().addListener(onProfileTiltChanged());

        hasAzimutCheckBox.selectedProperty().addListener(onHasAzimutChanged());

        hasTiltCheckBox.selectedProperty().addListener(onHasTiltChanged());

        complexProfileAzimutTextField.disableProperty()
                .bind(hasAzimutCheckBox.selectedProperty().not());
        complexProfileTiltTextField.disableProperty()
                .bind(hasTiltCheckBox.selectedProperty().not());
        absToRelAzimutConvertButton.disableProperty()
                .bind(hasAzimutCheckBox.selectedProperty().not());

        corridorTensionSlider.valueProperty()
                .addListener(
                        (obs, oldValue, newValue) -> corridorTensionChanged(obs, oldValue, newValue));

        profileTensionSlider.valueProperty()
                .addListener(
                        (obs, oldValue, newValue) -> profileTensionChanged(obs, oldValue, newValue));

        complexProfileDrawPane.widthProperty()
                .addListener((observable, oldValue, newValue) -> updateComplexProfile());
        complexProfileDrawPane.heightProperty()
                .addListener((observable, oldValue, newValue) -> updateComplexProfile());

        initComplexProfileDrawPane();
    }

    /**
     * Applies the global profile slider to every vector at once, rounded to two decimals. A slider
     * value of 1.234 is stored as 1.23 on each vector and shown in the tooltip.
     */
    private void profileTensionChanged(ObservableValue<? extends Number> obs, Number o, Number n) {
        if (complexProfileSurveyData != null) {
            complexProfileSurveyData.getShape().getRadiusCollection().forEach(rv -> {
                rv.setTensionProfile(Utils.roundTo2Decimal(n));
            });
            profileTensionSliderTooltip.setText(String.valueOf(Utils.roundTo2Decimal(n)));
        }
    }

    /**
     * Corridor counterpart of profileTensionChanged: writes the rounded slider value to each
     * vector's corridor tension and to the tooltip.
     */
    private void corridorTensionChanged(ObservableValue<? extends Number> obs, Number o, Number n) {
        if (complexProfileSurveyData != null) {
            complexProfileSurveyData.getShape().getRadiusCollection().forEach(rv -> {
                rv.setTensionCorridor(Utils.roundTo2Decimal(n));
            });
            corridorTensionSliderTooltip.setText(String.valueOf(Utils.roundTo2Decimal(n)));
        }
    }

    /**
     * Adds the vector typed into the four entry fields. Each field must pass
     * Common.validateTextField: angle 0..360, length 0..5000, each tension 0..its maximum. The
     * vector is also refused when one already has exactly the same angle, compared as doubles, so
     * 45 and 45.0 clash but 45 and 45.01 do not. The duplicate test is last in the && chain, so
     * its parseDouble runs only after all four checks returned true.
     */
    @FXML
    private void onComplexProfileAddValue(ActionEvent event) {
        // validate angle
        boolean validateTextFieldAngle = Common.validateTextField(complexProfileNewAngleTextField, 0.0, 360.0);

        // validate radius        
        boolean validateTextFieldLength = Common.validateTextField(complexProfileNewLengthTextField, 0.0, 5000.0);

        // validate profile tension        
        boolean validateTextFieldPrTension = Common.validateTextField(complexProfileNewProfileTensionTextField, 0.0, MAXTENSIONPROFILE);

        // validate corridor tension        
        boolean validateTextFieldCorTension = Common.validateTextField(complexProfileNewCorridorTensionTextField, 0.0, MAXTENSIONCORRIDOR);

        // check doublon
        if (validateTextFieldCorTension
                && validateTextFieldPrTension
                && validateTextFieldAngle
                && validateTextFieldLength
                && !complexProfileSurveyData.getShape()
                .getRadiusCollection()
                .stream()
                .anyMatch(s -> s.getAngle() == Double.parseDouble(complexProfileNewAngleTextField.getText()))) {

            // Constructor order is angle, length, profile tension, corridor tension, matching the
            // four fields read.
            complexProfileSurveyData.getShape()
                    .getRadiusCollection()
                    .add(new RadiusVector(Double.parseDouble(complexProfileNewAngleTextField.getText()),
                            Double.parseDouble(complexProfileNewLengthTextField.getText()),
                            Double.parseDouble(complexProfileNewProfileTensionTextField.getText()),
                            Double.parseDouble(complexProfileNewCorridorTensionTextField.getText())));

            actionAfterAddRemoveRadiusVector();
        }
    }

    /**
     * Has the builder rebuild every corridor linked to this station's ID, so that shape edits
     * reach those corridors too.
     */
    private void updateCorridor() {
        builder.updateCorridorsLinkedToStation(complexProfileSurveyData.getID());
    }

    /**
     * Deletes the selected row's vector on Delete or Backspace. Each row is an HBox whose user
     * data is its RadiusVector (set in fillListView), so removal goes by that object. An undo
     * point is recorded before removing, then the rows, the drawing and the corridors are
     * refreshed in the same order as actionAfterAddRemoveRadiusVector.
     */
    @FXML
    private void onComplexProfileDataKeyPressed(KeyEvent event) {
        if (event.getCode().equals(KeyCode.DELETE)
                || event.getCode()
                .equals(KeyCode.BACK_SPACE)) {

            // With no row selected there is nothing to delete.
            if (((ListView) event.getSource()).getSelectionModel().getSelectedItem() == null) {
                return;
            }
            core.mainController.createUndo("Delete Station RadiusVector");
            complexProfileSurveyData.getShape().getRadiusCollection()
                    .remove(((HBox) ((ListView) event.getSource()).getSelectionModel()
                    .getSelectedItem()).getUserData());

            fillListView();
            updateComplexProfile();
            updateCorridor();
        }
    }

    /**
     * Makes vector angles relative to the profile azimut by subtracting (azimut − 90) from each.
     * With azimut 120, 30 is subtracted, so 100 becomes 70 and 10 becomes −20, as results are not
     * wrapped into 0..360. It does nothing when the shape has no azimut.
     */
    @FXML
    private void onAbsoluteAzimutToRelativeConvertAction(ActionEvent event) {
        if (complexProfileSurveyData.getShape().isHasProfileAzimut()) {
            double azimutprofile = complexProfileSurveyData.getShape().getProfileAzimut();
            double azimut = azimutprofile - 90.0;
            complexProfileSurveyData.getShape()
                    .getRadiusCollection()
                    .forEach(v -> v.setAngle(v.getAngle() - azimut));
        }
    }

    /**
     * Opens the complex profile tab only while the useComplexProfile setting is on.
     */
    void showComplexProfilePane() {
        if (!core.settings.useComplexProfileProperty().get()) {
            return;
        }

        core.mainController.showComplexProfileTab();
    }

    /**
     * Builds a cell-edit handler for a corridor tension column. A value within
     * 0..MAXTENSIONCORRIDOR is stored on the edited row's vector, found by the edit's row index,
     * then the profile is redrawn and the corridors updated. Any other value puts the old one
     * back, with no redraw.
     */
    private EventHandler<TableColumn.CellEditEvent<RadiusVector, Double>> validateComplexProfileCorTensionCellPositive() {
        return (event) -> {
            if (event.getNewValue() >= 0.0
                    && event.getNewValue() <= MAXTENSIONCORRIDOR) {
                event.getTableView()
                        .getItems()
                        .get(event.getTablePosition()
                                .getRow()).setTensionCorridor(event.getNewValue());

                updateComplexProfile();
                updateCorridor();
            } else {
                event.getTableView()
                        .getItems()
                        .get(event.getTablePosition()
                                .getRow()).setTensionCorridor(event.getOldValue());
            }
        };
    }

    /**
     * Profile tension counterpart of validateComplexProfileCorTensionCellPositive, checked against
     * MAXTENSIONPROFILE.
     */
    private EventHandler<TableColumn.CellEditEvent<RadiusVector, Double>> validateComplexProfilePrTensionCellPositive() {
        return (event) -> {
            if (event.getNewValue() >= 0.0
                    && event.getNewValue() <= MAXTENSIONPROFILE) {
                event.getTableView()
                        .getItems()
                        .get(event.getTablePosition()
                                .getRow()).setTensionProfile(event.getNewValue());

                updateComplexProfile();
                updateCorridor();
            } else {
                event.getTableView()
                        .getItems()
                        .get(event.getTablePosition()
                                .getRow()).setTensionProfile(event.getOldValue());
            }
        };
    }

    /**
     * updateLRUD runs on the station before the pane is drawn from it.
     */
    private void updateComplexProfile() {
        complexProfileSurveyData.updateLRUD();
        drawComplexProfile();
    }

    /**
     * Resets the pane to its axes (and any background image). When the cave file has data and the
     * station has vectors, it then draws the spline, the angle labels and one interactive node per
     * vector. The longest vector lands on a ring of radius drawProfileSize/2. A 400 by 300 pane
     * gives drawProfileSize = min(300, 225) = 225, so with a longest length of 10 each length unit
     * is 11.25 pixels.
     */
    private void drawComplexProfile() {

        initComplexProfileDrawPane();

        // The non-empty check guarantees max() below has a value for getAsDouble.
        if (core.mainCaveFile.hasData()
                && !complexProfileSurveyData.getShape().getRadiusCollection().isEmpty()) {

            // Sorted by angle so the spline visits the points in order around the centre.
            List<RadiusVector> listVector
                    = complexProfileSurveyData.getShape()
                            .getRadiusCollection()
                            .stream()
                            .sorted(Comparator.comparing(RadiusVector::getAngle))
                            .collect(Collectors.toList());

            double maxradius = listVector.stream()
                    .mapToDouble(RadiusVector::getLength)
                    .max()
                    .getAsDouble();

            double drawPaneWidth = complexProfileDrawPane.getBoundsInLocal()
                    .getWidth();
            double drawPaneHeight = complexProfileDrawPane.getBoundsInLocal()
                    .getHeight();

            double drawProfileSize = Math.min(drawPaneWidth * 0.75, drawPaneHeight * 0.75);

            //-------------------------------------------------------------------------
            // Draw profile
            ArrayList<Point2D> listpoints = new ArrayList<>();
            // Points are relative to the pane centre: x = k·sin(angle)·length and y =
            // −k·cos(angle)·length, with k = drawProfileSize/2/maxradius, so 0° points up and 90°
            // points right. With k = 11.25, a vector at 90° with length 10 maps to (112.5, 0).
            listVector.forEach(v -> listpoints.add(
                    new Point2D(-drawProfileSize / 2.0 / maxradius
                            * Math.sin(Utils.convertDegreetoRadian(-v.getAngle())) * v.getLength(),
                            -drawProfileSize / 2.0 / maxradius
                            * Math.cos(Utils.convertDegreetoRadian(-v.getAngle())) * v.getLength())));

            // Profile tensions in the same order as listpoints, one per sorted vector, passed to
            // the spline.
            double[] tableau = new double[listpoints.size()];
            listVector.forEach(v -> tableau[listVector.indexOf(v)] = v.getTensionProfile());

            // The spline is built in centre-relative coordinates and moved to the pane centre by
            // its layout, unlike the nodes below, which hold the centre in their own coordinates.
            HermiteSpline profile = new HermiteSpline(listpoints.toArray(new Point2D[0]),
                    0.00, tableau, true, false, 0.005D);
            profile.setStroke(Color.YELLOW);
            profile.setStrokeWidth(2.);
            profile.setId(MapElementType.PROFILE.name());
            profile.setLayoutX(complexProfileDrawPane.getBoundsInLocal()
                    .getWidth() / 2.0);
            profile.setLayoutY(complexProfileDrawPane.getBoundsInLocal()
                    .getHeight() / 2.0);
            // Mouse-transparent so that clicks on the curve fall through to the pane.
            profile.setMouseTransparent(true);
            complexProfileDrawPane.getChildren().add(profile);

            // Each angle label sits on a ring at 1.10 times the drawing radius, beyond the longest
            // vector, in its vector's direction; half the text's width and height are then applied
            // so the text centres on that point.
            listVector.stream()
                    .map(v -> {
                        Point2D centertext = new Point2D(-drawProfileSize * 1.10 / 2.0
                                * Math.sin(Utils.convertDegreetoRadian(-v.getAngle())),
                                -drawProfileSize * 1.10 / 2.0
                                * Math.cos(Utils.convertDegreetoRadian(-v.getAngle())));
                        Text text = new Text(String.valueOf(v.getAngle()));
                        text.setFill(Color.WHITE);
                        text.setFont(Font.font("System", 10));
                        text.setMouseTransparent(true);
                        Bounds bounds = text.getBoundsInLocal();
                        text.setLayoutX(centertext.getX() + drawPaneWidth / 2.0 - bounds.getWidth() / 2.0);
                        text.setLayoutY(centertext.getY() + drawPaneHeight / 2.0 + bounds.getHeight() / 2.0);
                        return text;
                    }
                    )
                    .forEach(text -> {
                        complexProfileDrawPane.getChildren().add(text);
                    }
                    );

            //-------------------------------------------------------------------------
            // Draw node
            listVector.stream()
                    .map(v -> {
                        // Same mapping as listpoints, but with the pane centre added, since a
                        // circle is placed by its own centre coordinates.
                        Point2D center = new Point2D(drawPaneWidth / 2.0
                                - drawProfileSize / 2.0 / maxradius
                                * Math.sin(Utils.convertDegreetoRadian(-v.getAngle())) * v.getLength(),
                                drawPaneHeight / 2.0
                                - drawProfileSize / 2.0 / maxradius
                                * Math.cos(Utils.convertDegreetoRadian(-v.getAngle()))
                                * v.getLength());
                        Circle circle
                                = new Circle(center.getX(), center.getY(), 6);
                        circle.setFill(Color.YELLOW);

                        // scrolling changes the profile tension of this node
                        EventHandler<? super ScrollEvent> mouseScrollEventHandler = event -> {
                            // Each scroll step moves the tension by deltaY/1000, clamped to
                            // 0..MAXTENSIONPROFILE; a delta of 40 from 1.98 would give 2.02, so
                            // 2.0 is stored.
                            v.setTensionProfile(Math.min(MAXTENSIONPROFILE, Math.max(0.0, v.getTensionProfile()
                                    + event.getDeltaY() / 1000.0)));
                        };
                        circle.setOnScroll(mouseScrollEventHandler);

                        // dragging
                        EventHandler<? super MouseEvent> mouseClickEventHandler = event -> {
                            // Starts a node drag at the pointer's scene position; the same flag
                            // later tells the pane click handler to ignore the click that ends the
                            // drag.
                            dragEvent.setDragging(true);
                            dragEvent.setStartX(event.getSceneX());
                            dragEvent.setStartY(event.getSceneY());
                        };
                        circle.setOnDragDetected(mouseClickEventHandler);

                        // On release, the node's final centre is turned back into an angle and a
                        // length with the inverse of the drawing scale, then written to its vector
                        // rounded to whole degrees and one decimal. The circle moves only by drag
                        // deltas, so without a drag the vector gets its own values back up to that
                        // rounding; 45.4° would become 45.
                        EventHandler<? super MouseEvent> MouseReleasedEventHandler = event -> {
                            double posXClick = circle.getCenterX();
                            double posYClick = circle.getCenterY();

                            // relative coords
                            double relativeClickX = (posXClick - drawPaneWidth / 2.0)
                                    / (drawProfileSize / 2.0 / maxradius);
                            double relativeClickY = (posYClick - drawPaneHeight / 2.0)
                                    / (drawProfileSize / 2.0 / maxradius);

                            // relative abs coords
                            double absClickX = Math.abs(relativeClickX);
                            double absClickY = Math.abs(relativeClickY);

                            double magnitudeClick = Math.sqrt(Math.pow(absClickX, 2.0)
                                    + Math.pow(absClickY, 2.0));

                            // Angle from the upward vertical, 0..90, found from the absolute
                            // offsets and then put in its quarter below. Relative (5, −5) gives
                            // acos(5/7.07) = 45 in the upper right, so 45; relative (−5, 5) gives
                            // 45 in the lower left, so 225.
                            double angle = Utils.convertRadiantoDegree(Math.acos(absClickY / magnitudeClick));
                            double correctedAngle = angle;

                            //----------------------------------------------------------------------------------------
                            // lower right quarter (90 to 180°)
                            if (relativeClickX >= 0 && relativeClickY >= 0) {
                                correctedAngle = 180.0 - angle;
                            } //----------------------------------------------------------------------------------------
                            // upper right quarter (0 to 90°)
                            else if (relativeClickX >= 0 && relativeClickY < 0) {
                                correctedAngle = angle;
                            } //----------------------------------------------------------------------------------------
                            // upper left quarter (270 to 360°)
                            else if (relativeClickX < 0 && relativeClickY < 0) {
                                correctedAngle = 360.0 - angle;
                            } //----------------------------------------------------------------------------------------
                            // lower left quarter (180 to 270°)
                            else if (relativeClickX < 0 && relativeClickY >= 0) {
                                correctedAngle = 180.0 + angle;
                            }

                            v.setAngle(Utils.roundTo0Decimal(correctedAngle));
                            v.setLength(Utils.roundTo1Decimal(magnitudeClick));
                        };
                        circle.setOnMouseReleased(MouseReleasedEventHandler);

                        // dragging                    
                        EventHandler<? super MouseEvent> mouseDraggedEventHandler = event -> {

                            // Moves the node by the pointer's scene delta since the previous
                            // event, then makes the current position the new start, so each delta
                            // counts once.
                            if (dragEvent.isDragging()) {
                                circle.setCenterX(circle.getCenterX() + event.getSceneX() - dragEvent.getStartX());
                                circle.setCenterY(circle.getCenterY() + event.getSceneY() - dragEvent.getStartY());
                                dragEvent.setStartX(event.getSceneX());
                                dragEvent.setStartY(event.getSceneY());
                            }
                        };
                        circle.setOnMouseDragged(mouseDraggedEventHandler);

                        // remove RadiusVector if right clicked
                        EventHandler<? super MouseEvent> mouseClickedEventHandler = event
                                -> {
                            // A right click removes this node's vector and rebuilds rows and
                            // drawing, which recreates the nodes without this one.
                            if (event.getButton().equals(MouseButton.SECONDARY)) {
                                complexProfileSurveyData.getShape()
                                        .getRadiusCollection()
                                        .remove(v);
                                actionAfterAddRemoveRadiusVector();
                            }
                        };
                        circle.setOnMouseClicked(mouseClickedEventHandler);

                        return circle;
                    }
                    )
                    .forEach(circle -> {
                        complexProfileDrawPane.getChildren().add(circle);
                    }
                    );
        }
    }

    /**
     * Removes every child except ImageViews, so a loaded background survives each redraw. It then
     * draws a horizontal and a vertical axis through the pane centre, both mouse-transparent so
     * clicks reach the pane.
     */
    private void initComplexProfileDrawPane() {
        complexProfileDrawPane.getChildren().removeIf(n -> !(n instanceof ImageView));

        double drawPaneWidth = complexProfileDrawPane.getBoundsInLocal()
                .getWidth();
        double drawPaneHeight = complexProfileDrawPane.getBoundsInLocal()
                .getHeight();

        Line lineH = new Line();
        lineH.setStrokeWidth(1.0);
        lineH.setStroke((Color.WHITESMOKE));
        lineH.setStartX(0);
        lineH.setStartY(drawPaneHeight / 2.0);
        lineH.setEndX(drawPaneWidth);
        lineH.setEndY(drawPaneHeight / 2.0);
        lineH.setMouseTransparent(true);
        complexProfileDrawPane.getChildren().add(lineH);
        Line lineV = new Line();

        lineV.setStrokeWidth(1.0);
        lineV.setStroke((Color.GREY));
        lineV.setStartY(0);
        lineV.setStartX(drawPaneWidth / 2.0);
        lineV.setEndY(drawPaneHeight);
        lineV.setEndX(drawPaneWidth / 2.0);
        lineV.setMouseTransparent(true);
        complexProfileDrawPane.getChildren().add(lineV);
    }

    /**
     * Listens to the azimut text. Text that fails the 0..360 check leaves the stored azimut
     * unchanged. Accepted text is stored, then the profile is redrawn and the linked corridors
     * updated. It also fires when updateComplexProfileData writes the field.
     */
    private ChangeListener onProfileAzimutChanged() {
        return (ChangeListener<String>) (observable, oldValue, newValue) -> {

            //vérification de la valeur d'azimut de profil
            boolean validateTextFieldAzimut = Common.validateTextField(complexProfileAzimutTextField, 0.0, 360.0);

            if (!validateTextFieldAzimut) {
                return;
            }

            complexProfileSurveyData.getShape()
                    .setProfileAzimut(Double.parseDouble(newValue));

            updateComplexProfile();
            updateCorridor();
        };
    }

    /**
     * Stores whether the shape uses a profile azimut; switching it off also resets the stored
     * azimut to 0, while the text field keeps its text and is disabled by the binding made in
     * initialize.
     */
    private ChangeListener onHasAzimutChanged() {
        return (ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            complexProfileSurveyData.getShape()
                    .setHasProfileAzimut(newValue);

            if (!newValue) {
                complexProfileSurveyData.getShape()
                        .setProfileAzimut(0.0);
            }

            updateComplexProfile();
            updateCorridor();
        };
    }

    /**
     * Tilt counterpart of onHasAzimutChanged: stores the flag and resets the tilt to 0 when it is
     * switched off.
     */
    private ChangeListener onHasTiltChanged() {
        return (ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            complexProfileSurveyData.getShape()
                    .setHasProfileTilt(newValue);

            if (!newValue) {
                complexProfileSurveyData.getShape()
                        .setProfileTilt(0.0);
            }

            updateComplexProfile();
            updateCorridor();
        };
    }

    /**
     * Tilt counterpart of onProfileAzimutChanged, with an accepted range of −90..90.
     */
    private ChangeListener onProfileTiltChanged() {
        return (ChangeListener<String>) (observable, oldValue, newValue) -> {

            // vérification de la valeur d'inclinaison de profil
            boolean validateTextFieldTilt = Common.validateTextField(complexProfileTiltTextField, -90.0, 90.0);

            if (!validateTextFieldTilt) {
                return;
            }

            complexProfileSurveyData.getShape()
                    .setProfileTilt(Double.parseDouble(newValue));

            updateComplexProfile();
            updateCorridor();
        };
    }

    /**
     * Switches the editor to a new station, or empties it when newValue is null. The field is
     * reassigned first, so that listeners fired by the checkbox and text updates below write into
     * the new station and not into the previous one.
     */
    void updateComplexProfileData(SurveyData newValue, SurveyData oldValue) {
        if (newValue != null) {
            complexProfileSurveyData = newValue;
            ArrayList<RadiusVector> radiusVectorArrayList = complexProfileSurveyData.getShape().getRadiusCollection();

            // update Cor Tension in bottom slider
            if (radiusVectorArrayList.stream()
                    .mapToDouble(RadiusVector::getTensionCorridor)
                    .distinct()
                    .count() == 1) {
                // The global corridor slider is enabled only when all vectors share one corridor
                // tension. With differing values, or with no vectors (zero distinct values), it is
                // disabled and keeps its old value.
                corridorTensionSlider.setDisable(false);
                // When this differs from the slider's current value it fires
                // corridorTensionChanged, which writes the value back to every vector rounded to
                // two decimals, so a shared 1.234 becomes 1.23.
                corridorTensionSlider.setValue(radiusVectorArrayList.stream()
                        .mapToDouble(RadiusVector::getTensionCorridor)
                        .findAny()
                        .getAsDouble());

            } else {
                corridorTensionSlider.setDisable(true);
            }

            // update Profile Tension in bottom slider
            if (radiusVectorArrayList.stream()
                    .mapToDouble(RadiusVector::getTensionProfile)
                    .distinct()
                    .count() == 1) {
                // Same rule for the profile tension slider: enabled and set only when every vector
                // has the same profile tension.
                profileTensionSlider.setDisable(false);
                profileTensionSlider.setValue(radiusVectorArrayList.stream()
                        .mapToDouble(RadiusVector::getTensionProfile)
                        .findAny()
                        .getAsDouble());

            } else {
                profileTensionSlider.setDisable(true);
            }

            fillListView();

            // check unbind if last data was not null
            if (oldValue != null) {
                // Releases whatever these controls are bound to before the station label is bound
                // to the new station's ID.
                hasAzimutCheckBox.selectedProperty().unbind();
                hasTiltCheckBox.selectedProperty().unbind();
                complexProfileAzimutTextField.textProperty().unbind();
                complexProfileTiltTextField.textProperty().unbind();
                stationIDTextField.textProperty().unbind();
            }
            formerData = newValue;

            // bind properties
            stationIDTextField.textProperty().bind(complexProfileSurveyData.IDProperty().asString());

            // setSelected fires the flag listeners only when the value changes; those listeners
            // then write the flag into the new station and redraw.
            hasAzimutCheckBox.setSelected(complexProfileSurveyData.getShape()
                    .hasProfileAzimutProperty()
                    .get());
            hasTiltCheckBox.setSelected(complexProfileSurveyData.getShape()
                    .hasProfileTiltProperty()
                    .get());

            // update label with surface area coord
            profileSurfaceLabel.setText(String.format("    %.1f " + core.mainCaveFile.getUnit() + "2",
                    core.mainCaveFile.getProfileSurface(complexProfileSurveyData.getID())));

            // update data
            complexProfileAzimutTextField.setText(String.valueOf(complexProfileSurveyData.getShape()
                    .getProfileAzimut()));
            // Writing the azimut and tilt text fires their listeners, which parse and store the
            // values again and redraw; unchanged text fires nothing.
            complexProfileTiltTextField.setText(String.valueOf(complexProfileSurveyData.getShape()
                    .getProfileTilt()));

            // Explicit draw, since the listeners above fire only on changed values.
            drawComplexProfile();

        } else {
            // Null empties the label, the rows and every pane child, background image included,
            // whereas initComplexProfileDrawPane keeps images.
            formerData = null;
            stationIDTextField.textProperty().unbind();
            stationIDTextField.setText("");
            radiusVectorListView.getItems().clear();
            complexProfileDrawPane.getChildren().clear();
        }
    }

    /**
     * Rebuilds one row per vector, sorted by angle, after unbinding the previous row controls and
     * clearing the list.
     */
    private void fillListView() {
        unbindControlsListView();
        radiusVectorListView.getItems().clear();

        StringConverter<Number> converter = new NumberStringConverter();

        complexProfileSurveyData.getShape()
                .getRadiusCollection()
                .stream()
                .sorted(Comparator.comparing(RadiusVector::getAngle))
                .forEach(rv -> {
                    HBox container = new HBox();
                    container.setAlignment(Pos.CENTER_LEFT);
                    // The row's vector is stored as user data; the Delete-key handler removes by
                    // it.
                    container.setUserData(rv);

                    TextField angleTextField = new TextField();
                    // Two-way binding through the converter: typed numbers update the vector, and
                    // vector changes, such as a node drag, update the text. Each text change
                    // redraws and refreshes the corridors.
                    angleTextField.textProperty()
                            .bindBidirectional(rv.angleProperty(), converter);
                    angleTextField.textProperty()
                            .addListener(
                                    (observable, oldValue, newValue) -> {
                                        updateComplexProfile();
                                        updateCorridor();
                                    });
                    angleTextField.setPrefWidth(40.0);
                    angleTextField.setAlignment(Pos.BASELINE_RIGHT);

                    TextField radiusTextField = new TextField();
                    radiusTextField.textProperty()
                            .bindBidirectional(rv.lengthProperty(), converter);
                    radiusTextField.textProperty()
                            .addListener(
                                    (observable, oldValue, newValue) -> {
                                        updateComplexProfile();
                                        updateCorridor();
                                    });
                    radiusTextField.setPrefWidth(40.0);
                    radiusTextField.setAlignment(Pos.BASELINE_RIGHT);

                    // Row sliders redraw on every value step but refresh corridors only on mouse
                    // release, so a drag updates corridors once.
                    Slider sliderProfileTension = new Slider();
                    sliderProfileTension.setMin(0.0);
                    sliderProfileTension.setMax(MAXTENSIONPROFILE);
                    sliderProfileTension.setPrefWidth(60.0);
                    sliderProfileTension.valueProperty()
                            .bindBidirectional(rv.tensionProfileProperty());
                    sliderProfileTension.valueProperty()
                            .addListener(
                                    (observable, oldValue, newValue) -> updateComplexProfile());
                    sliderProfileTension.setOnMouseReleased(event -> updateCorridor());

                    Slider sliderCorridorTension = new Slider();
                    sliderCorridorTension.setMin(0.0);
                    sliderCorridorTension.setMax(MAXTENSIONCORRIDOR);
                    sliderCorridorTension.setPrefWidth(60.0);
                    sliderCorridorTension.valueProperty()
                            .bindBidirectional(rv.tensionCorridorProperty());
                    sliderCorridorTension.valueProperty()
                            .addListener(
                                    (observable, oldValue, newValue) -> updateComplexProfile());
                    sliderCorridorTension.setOnMouseReleased(event -> updateCorridor());

                    // Removes this row's vector and rebuilds rows, drawing and corridors.
                    Button removeButton = new Button();
                    removeButton.setText("X");
                    EventHandler<ActionEvent> actionEventEventHandler = (ActionEvent event) -> {
                        complexProfileSurveyData.getShape()
                                .getRadiusCollection()
                                .remove(rv);
                        actionAfterAddRemoveRadiusVector();
                    };
                    removeButton.setOnAction(actionEventEventHandler);

                    container.getChildren().addAll(angleTextField,
                            radiusTextField,
                            sliderProfileTension,
                            sliderCorridorTension,
                            removeButton);

                    // The remove button has no binding, so only the four bound controls are
                    // tracked.
                    unbindList.add(angleTextField);
                    unbindList.add(radiusTextField);
                    unbindList.add(sliderProfileTension);
                    unbindList.add(sliderCorridorTension);
                    radiusVectorListView.getItems().add(container);
                });
    }

    /**
     * Unbinds the tracked text fields and sliders, then empties the list. The class test is exact,
     * so only plain TextField and Slider instances are handled.
     */
    public void unbindControlsListView() {
        unbindList.forEach(c -> {
            if (c.getClass() == TextField.class) {
                ((TextField) c).textProperty().unbind();
            }
            if (c.getClass() == Slider.class) {
                ((Slider) c).valueProperty().unbind();
            }
        });
        unbindList.clear();
    }

    /**
     * Applies the global corridor slider value, rounded to two decimals, to every vector. It then
     * reruns updateComplexProfileData with the same station as old and new, which rebinds,
     * rebuilds rows and sliders, and redraws.
     */
    public void onCorridorTensionSliderMouseReleased(MouseEvent mouseEvent) {

        if (complexProfileSurveyData != null) {
            complexProfileSurveyData.getShape()
                    .getRadiusCollection()
                    .forEach(rv -> rv.setTensionCorridor(Utils.roundTo2Decimal(corridorTensionSlider.getValue())));

            updateComplexProfileData(complexProfileSurveyData, complexProfileSurveyData);
        }

        corridorTensionSliderTooltip.hide();
        updateCorridor();
    }

    /**
     * Shows the value tooltip in screen coordinates, 10 pixels right of the slider's right edge,
     * level with its top.
     */
    public void onCorridorTensionSliderMousePressed(MouseEvent mouseEvent) {
        corridorTensionSliderTooltip.show(corridorTensionSlider,
                corridorTensionSlider.localToScreen(corridorTensionSlider.getWidth() + 10, 0).getX(),
                corridorTensionSlider.localToScreen(corridorTensionSlider.getWidth() + 10, 0).getY());
    }

    public void onProfileTensionSliderMousePressed(MouseEvent mouseEvent) {
        profileTensionSliderTooltip.show(profileTensionSlider,
                profileTensionSlider.localToScreen(profileTensionSlider.getWidth() + 10, 0).getX(),
                profileTensionSlider.localToScreen(profileTensionSlider.getWidth() + 10, 0).getY());
    }

    /**
     * Profile counterpart of onCorridorTensionSliderMouseReleased.
     */
    public void onProfileTensionSliderMouseReleased(MouseEvent mouseEvent) {

        if (complexProfileSurveyData != null) {
            complexProfileSurveyData.getShape()
                    .getRadiusCollection()
                    .forEach(rv -> rv.setTensionProfile(Utils.roundTo2Decimal(profileTensionSlider.getValue())));

            updateComplexProfileData(complexProfileSurveyData, complexProfileSurveyData);
        }

        profileTensionSliderTooltip.hide();
        updateCorridor();
    }

    public SplitPane getComplexProfileSplitPane() {
        return complexProfileSplitPane;
    }

    public void setComplexProfileSplitPane(SplitPane complexProfileSplitPane) {
        this.complexProfileSplitPane = complexProfileSplitPane;
    }

    public void onResetTensionAction(ActionEvent actionEvent) {

        // Every vector gets 1.0, and so do both sliders; a slider already at 1.0 fires no change
        // listener, so the vectors are written here.
        complexProfileSurveyData.getShape().getRadiusCollection().forEach(rv -> {
            rv.setTensionCorridor(1.0);
            rv.setTensionProfile(1.0);
        });
        corridorTensionSlider.setValue(1.0);
        profileTensionSlider.setValue(1.0);

        updateComplexProfile();
        updateCorridor();
    }

    /**
     * Adds a vector where the pane is clicked with the primary button.
     */
    public void onComplexProfilePaneMouseClicked(MouseEvent mouseEvent) {
        // The click that ends a node drag arrives here as well; it only clears the drag flag, so
        // it adds no vector.
        if (dragEvent.isDragging()) {
            dragEvent.setDragging(false);
            return;
        }

        if (!mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
            return;
        }

        // The scale must match drawComplexProfile exactly, or clicks would map to the wrong angle
        // and length. With no vector yet, the ring of the drawing stands for a length of 1.
        List<RadiusVector> listVector
                = complexProfileSurveyData.getShape()
                        .getRadiusCollection()
                        .stream()
                        .sorted(Comparator.comparing(RadiusVector::getAngle))
                        .collect(Collectors.toList());

        double maxradius = listVector.stream()
                .mapToDouble(RadiusVector::getLength)
                .max()
                .orElse(1.0);

        double drawPaneWidth = complexProfileDrawPane.getBoundsInLocal()
                .getWidth();
        double drawPaneHeight = complexProfileDrawPane.getBoundsInLocal()
                .getHeight();

        double drawProfileSize = Math.min(drawPaneWidth * 0.75, drawPaneHeight * 0.75);

        // Click position from the event, converted with the same centre and scale as the drawing.
        double posXClick = mouseEvent.getX();
        double posYClick = mouseEvent.getY();

        // relative coords
        double relativeClickX = (posXClick - drawPaneWidth / 2.0) / (drawProfileSize / 2.0 / maxradius);
        double relativeClickY = (posYClick - drawPaneHeight / 2.0) / (drawProfileSize / 2.0 / maxradius);

        // relative abs coords
        double absClickX = Math.abs(relativeClickX);
        double absClickY = Math.abs(relativeClickY);

        double magnitudeClick = Math.sqrt(Math.pow(absClickX, 2.0) + Math.pow(absClickY, 2.0));

        // Angle from the upward vertical, then put in its quarter. In a 400 by 300 pane with scale
        // 11.25, a click at (312.5, 150) gives relative (10, 0), acos(0) = 90, and the lower right
        // rule gives 180 − 90 = 90 with length 10.
        double angle = Utils.convertRadiantoDegree(Math.acos(absClickY / magnitudeClick));
        double correctedAngle = angle;

        //----------------------------------------------------------------------------------------
        // lower right quarter (90 to 180°)
        if (relativeClickX >= 0 && relativeClickY >= 0) {
            correctedAngle = 180.0 - angle;
        }
        //----------------------------------------------------------------------------------------
        // upper right quarter (0 to 90°)
        else if (relativeClickX >= 0 && relativeClickY < 0) {
            correctedAngle = angle;
        }
        //----------------------------------------------------------------------------------------
        // upper left quarter (270 to 360°)
        else if (relativeClickX < 0 && relativeClickY < 0) {
            correctedAngle = 360.0 - angle;
        }
        //----------------------------------------------------------------------------------------
        // lower left quarter (180 to 270°)
        else if (relativeClickX < 0 && relativeClickY >= 0) {
            correctedAngle = 180.0 + angle;
        }

        // then create radiusvector
        complexProfileSurveyData.getShape()
                .getRadiusCollection()
                .add(new RadiusVector(Utils.roundTo0Decimal(correctedAngle), Utils.roundTo1Decimal(magnitudeClick)));

        // Unlike onComplexProfileAddValue, no duplicate-angle test is made here; the new vector
        // takes whatever tensions the two-argument constructor gives.
        actionAfterAddRemoveRadiusVector();
    }

    /**
     * Shared refresh after a vector is added or removed: rows first, then the drawing, then the
     * corridors.
     */
    private void actionAfterAddRemoveRadiusVector() {
        fillListView();
        updateComplexProfile();
        updateCorridor();
    }

    /**
     * Lets the user pick a JPEG to show behind the drawing. The chooser starts in the last used
     * folder if it still exists; an exception while preparing the chooser is logged and the dialog
     * still opens. Cancelling returns without change.
     */
    @FXML
    private void loadBGImageAction(ActionEvent event) throws FileNotFoundException {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select File");

        // try to define initial dir
        try {
            if (new File(core.settings.lastFolder).exists()) {
                fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
            }
            fileChooser.getExtensionFilters().add(Constant.EXTFILTER_JPEG);

        } catch (Exception ex) {
            Logger.getLogger(CoreContext.class
                    .getName()).log(Level.SEVERE, null, ex);
        }

        File file = fileChooser.showOpenDialog(core.root.getScene().getWindow());

        if (file == null) {
            return;
        }
        // Remembers the chosen folder for the next dialog.
        core.settings.lastFolder = file.getParent();

        FileInputStream inputstream = new FileInputStream(file);
        Image image = new Image(inputstream);

        profileBGImageView = new ImageView(image);
        profileBGImageView.setMouseTransparent(true);

        // Scaled to fit inside the pane's current size with its aspect ratio kept.
        profileBGImageView.setPreserveRatio(true);
        profileBGImageView.setFitWidth(complexProfileDrawPane.getWidth());
        profileBGImageView.setFitHeight(complexProfileDrawPane.getHeight());

        // cleaning
        complexProfileDrawPane.getChildren().removeIf(n -> (n instanceof ImageView));

        // Any earlier background is removed first. The new one goes in at index 0, so the axes,
        // spline and nodes draw over it, and it is mouse-transparent so clicks still reach the
        // pane.
        complexProfileDrawPane.getChildren().add(0, profileBGImageView);
    }

    /**
     * With the primary button the image moves by the pointer delta. With the secondary button it
     * is resized, width growing as the pointer goes right and height as it goes up: moving 10
     * right and 5 up adds 10 to fit width and 5 to fit height. It does nothing before an image is
     * loaded.
     */
    @FXML
    private void onManipulatorMouseDragged(MouseEvent event) {
        if (dragBGEvent.isDragging() && profileBGImageView != null) {
            if (event.isPrimaryButtonDown()) {
                profileBGImageView.setX(profileBGImageView.getX() + event.getSceneX() - dragBGEvent.getStartX());
                profileBGImageView.setY(profileBGImageView.getY() + event.getSceneY() - dragBGEvent.getStartY());

                dragBGEvent.setStartX(event.getSceneX());
                dragBGEvent.setStartY(event.getSceneY());
            } else if (event.isSecondaryButtonDown()) {
                profileBGImageView.setFitWidth(profileBGImageView.getFitWidth() + event.getSceneX() - dragBGEvent.getStartX());
                profileBGImageView.setFitHeight(profileBGImageView.getFitHeight() - event.getSceneY() + dragBGEvent.getStartY());

                dragBGEvent.setStartX(event.getSceneX());
                dragBGEvent.setStartY(event.getSceneY());
            }

        }
    }

    /**
     * Starts a background drag at the pointer's scene position.
     */
    @FXML
    private void onManipulatorMousePressed(MouseEvent event) {
        dragBGEvent.setDragging(true);

        dragBGEvent.setStartX(event.getSceneX());
        dragBGEvent.setStartY(event.getSceneY());
    }

    @FXML
    private void onManipulatorMouseReleased(MouseEvent event) {
        dragBGEvent.setDragging(false);
    }

    /**
     * Empties the image but keeps the node; a later load removes it through the ImageView cleanup
     * and adds a fresh one.
     */
    @FXML
    private void onClearBGImageAction(ActionEvent event) {
        if (profileBGImageView != null) {
            profileBGImageView.setImage(null);
        }
    }

    /**
     * Drag state: a flag plus the last pointer scene position, which the handlers update on each
     * step so that moves use deltas since the previous event.
     */
    public static class DragEvent {

        boolean dragging;
        private double startY;
        private double startX;

        public DragEvent() {
            setDragging(false);
        }

        public boolean isDragging() {
            return dragging;
        }

        public void setDragging(boolean dragging) {
            this.dragging = dragging;
        }

        public double getStartY() {
            return startY;
        }

        public void setStartY(double startY) {
            this.startY = startY;
        }

        public double getStartX() {
            return startX;
        }

        public void setStartX(double startX) {
            this.startX = startX;
        }

    }
}
