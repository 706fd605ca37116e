/*
 * Runs the tool panel of the cartography mode: it builds the drawing tools, switches the map
 * cursor and interactive display when a tool is picked, and manages overlay images, the page
 * format and display options. initialize must run first, after FXML injection, because it
 * registers this panel's sub-controllers in the shared CoreContext, builds both toolbars through
 * initToolSet and attaches every listener. State is shared with the rest of the program through
 * the CoreContext singleton and the static LinkProperties fields, which this class reads and
 * writes. Those fields include currentToolType, currentLayer and gridScaleFactor. Overlays are
 * matched everywhere by their designation string, the text shown in overlayComboBox.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.Constant;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.Tool;
import com.garribex.ariane.controller.utils.ToolSet;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.ElementType;
import com.garribex.cavelib.carto.OverlayRectangle;
import com.garribex.cavelib.carto.PageRectangle;
import com.garribex.cavelib.carto.Point;
import com.garribex.cavelib.carto.SelectionRectangle;
import com.garribex.cavelib.carto.Styles;
import com.garribex.types.ToolType;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.BoundingBox;
import javafx.geometry.Point2D;
import javafx.print.Paper;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public class CartoToolController implements Initializable {
    
    /**
     * Step, in degrees, of the overlay rotation spinner. It is reused when updateSelectedOverlay
     * rebuilds the spinner's value factory, so the step stays the same after an overlay is
     * selected.
     */
    private static final double ROTATIONANGLESPINNERDELTA = 0.1;

    //Blank ToolSet to manage Carto Mode Button ToggleGroup
    private final ToolSet cartoToolSet = new ToolSet();
    /**
     * Holds only the page adjust tool, which initToolSet places in pageSetupToolbar instead of the
     * main tool flow pane.
     */
    private final ToolSet cartoPageSetupToolSet = new ToolSet();

    /**
     * Shared singleton through which this controller reaches the map controller, the main cave
     * file, the settings and the other controllers.
     */
    private final CoreContext core = CoreContext.getInstance();
    /**
     * These cursors stay null until initToolSet runs. The editor cursor serves the control point
     * editor tool, and the add cursor is also reused by the linked surface tool.
     */
    public ImageCursor imageControlPointEditorCursor;
    public ImageCursor imageControlPointAddCursor;
    public ImageCursor imageControlPointCutCursor;
    public ImageCursor imageControlPointRemoveCursor;
    public ImageCursor imageSplineRedrawCursor;


    public Tool handTool;
    Tool splineTool;
    @FXML
    private FlowPane cartoToolBar;
    @FXML
    private ToolBar pageSetupToolbar;
    private Tool eraserTool;
    private Tool lineTool;
    private Tool pageAdjustTool;
    private Tool rectangleTool;
    @FXML
    private ToggleButton relativeModeToggleButton;
    @FXML
    private ToggleButton uniColorToggleButton;
    @FXML
    private ToggleButton showConstraintsToggleButton;
    @FXML
    private VBox root;
    private Tool selectTool;
    private Tool ellipseTool;
    private Tool controlPointEditorTool;
    private Tool linkedSurfaceTool;
    @FXML
    private StyleBarController styleBarController;
    @FXML
    private LayerController layerController;
    @FXML
    private Accordion toolAccordion;
    @FXML
    private TitledPane drawingTitledPane;
    @FXML
    private ChoiceBox pageSizeComboBox;
    @FXML
    private ChoiceBox overlayComboBox;
    @FXML
    private Button overlayAdjustButton;
    @FXML
    private Spinner rotationAngleSpinner;
    private Tool constraintTool;
    @FXML
    private ColorPicker gripColorPicker;
    @FXML
    private ColorPicker magnetColorPicker;
    @FXML
    private ColorPicker constraintColorPicker;
    @FXML
    private Slider controlSizeSlider;
    @FXML
    private TitledPane optionsTitledPane;
    @FXML
    private TitledPane overlaysTitledPane;
    @FXML
    private TitledPane pageTitledPane;
    @FXML
    private TitledPane styleTitledPane;
    @FXML
    private TitledPane layersTitledPane;

    /**
     * Like the other drawing tool handlers below, this puts the tool's own cursor on the map and
     * passes true to updateDisplayedInteractiveElement to refresh the interactive display.
     */
    private void eraserToolClicked() {
        core.mapController.setMapCursor(eraserTool.getCursor());
        core.mapController.updateDisplayedInteractiveElement(true);
    }

    /**
     * Reads only cartoToolSet, so it does not reflect the page adjust tool, which belongs to
     * cartoPageSetupToolSet. LinkProperties.currentToolType, by contrast, is updated from both
     * sets.
     */
    public ToolType getCurrentToolType() {
        return cartoToolSet.getSelectedToolType();
    }

    private void handToolClicked() {
        core.mapController.setMapCursor(handTool.getCursor());
        core.mapController.updateDisplayedInteractiveElement(true);
    }

    public void hide() {
        root.setVisible(false);
    }

    /**
     * Creates every Tool, adds it to its ToolSet and then builds the toolbars. The order of the
     * add calls is the order the tools are handed to buildToolbar. It reads the injected toolbars,
     * so it must run after FXML injection.
     */
    private void initToolSet() {
        Image imageConstraint = new Image(this.getClass().getResourceAsStream("/images/constrainttoolcursor.png"));
        // The two numbers are the cursor hotspot inside the image, in pixels. Here the click point
        // sits at (16, 16).
        ImageCursor imageConstraintCursor = new ImageCursor(imageConstraint, 16, 16);
        // The placeholders carry no icon, label, cursor or action. They are added between the
        // linked surface tool and the line tool.
        Tool placeHolderTool1 = new Tool(ToolType.PLACEHOLDER, null, null, null, null);
        Tool placeHolderTool2 = new Tool(ToolType.PLACEHOLDER, null, null, null, null);
        constraintTool = new Tool(ToolType.CONSTRAINT, "/images/constrainttool.png", "CONSTRAINT", imageConstraintCursor, actionEvent -> constraintToolClicked());
        lineTool = new Tool(ToolType.LINE, "/images/linetool.png", "LINE", Cursor.CROSSHAIR, actionEvent -> lineToolClicked());
        selectTool = new Tool(ToolType.SELECT, "/images/selecttool.png", "SELECTION", Cursor.DEFAULT, actionEvent -> selectToolClicked());
        handTool = new Tool(ToolType.HAND, "/images/handtool.png", "MOVE/ZOOM", Cursor.HAND, actionEvent -> handToolClicked());
        rectangleTool = new Tool(ToolType.RECTANGLE, "/images/rectangletool.png", "RECTANGLE", Cursor.CROSSHAIR, actionEvent -> rectangleToolClicked());
        ellipseTool = new Tool(ToolType.ELLIPSE, "/images/ellipsetool.png", "ELLIPSE", Cursor.CROSSHAIR, actionEvent -> ellipseToolClicked());
        splineTool = new Tool(ToolType.SPLINE, "/images/splinetool.png", "SPLINE CURVE", Cursor.CROSSHAIR, actionEvent -> splineToolClicked());
        pageAdjustTool = new Tool(ToolType.PAGEADJUST, "/images/pageadjusttool.png", "ADJUST PAGE SIZE", Cursor.DEFAULT, actionEvent -> pageAdjustToolClicked());
        Image imageEraser = new Image(this.getClass().getResourceAsStream("/images/erasertool16.png"));
        // For the eraser the hotspot is (9, 21), a point away from the image centre, rather than
        // the centre-like values used by the other cursors.
        ImageCursor imageEraserCursor = new ImageCursor(imageEraser, 9, 21);
        eraserTool = new Tool(ToolType.ERASER, "/images/erasertool.png", "ERASER", imageEraserCursor, actionEvent -> eraserToolClicked());
        Image imageControlPointEditor = new Image(this.getClass().getResourceAsStream("/images/imagecontrolpointtool.png"));
        imageControlPointEditorCursor = new ImageCursor(imageControlPointEditor, 15, 14);
        controlPointEditorTool = new Tool(ToolType.CONTROLPOINTEDITOR, "/images/controlpointeditortool.png", "EDIT SPLINE CONTROL POINTS",
                imageControlPointEditorCursor, actionEvent -> controlPointEditorClicked());
        Image imageControlAddEditor = new Image(this.getClass().getResourceAsStream("/images/imagecontrolpointaddtool.png"));
        imageControlPointAddCursor = new ImageCursor(imageControlAddEditor, 15, 14);
        Image imageControlCutEditor = new Image(this.getClass().getResourceAsStream("/images/imagecontrolpointcuttool.png"));
        imageControlPointCutCursor = new ImageCursor(imageControlCutEditor, 15, 14);
        Image imageControlRemoveEditor = new Image(this.getClass().getResourceAsStream("/images/imagecontrolpointremovetool.png"));
        imageControlPointRemoveCursor = new ImageCursor(imageControlRemoveEditor, 15, 14);
        Image imageSplineRedraw = new Image(this.getClass().getResourceAsStream("/images/redrawsplinecursor.png"));
        imageSplineRedrawCursor = new ImageCursor(imageSplineRedraw, 16, 16);
        // This tool takes the control point add cursor and does not load an image of its own.
        linkedSurfaceTool = new Tool(ToolType.LINKEDSURFACE, "/images/linkedsurfacetool.png", "LINKED SURFACE",
                imageControlPointAddCursor, actionEvent -> linkSurfaceToolClicked());
        
        cartoPageSetupToolSet.getToolSet().add(pageAdjustTool);

        cartoToolSet.getToolSet().add(handTool);
        cartoToolSet.getToolSet().add(selectTool);
        cartoToolSet.getToolSet().add(eraserTool);
        cartoToolSet.getToolSet().add(splineTool);
        cartoToolSet.getToolSet().add(controlPointEditorTool);
        cartoToolSet.getToolSet().add(constraintTool);
        cartoToolSet.getToolSet().add(linkedSurfaceTool);
        cartoToolSet.getToolSet().add(placeHolderTool1);
        cartoToolSet.getToolSet().add(placeHolderTool2);
        cartoToolSet.getToolSet().add(lineTool);
        cartoToolSet.getToolSet().add(rectangleTool);
        cartoToolSet.getToolSet().add(ellipseTool);

        // The same ToggleGroup instance is passed to both buildToolbar calls. A listener is then
        // attached to whatever group each ToolSet reports, so picking either toolbar's tool goes
        // through onCartoToolChanged.
        ToggleGroup toggleGroup = new ToggleGroup();
        cartoToolSet.buildToolbar(cartoToolBar, toggleGroup);
        cartoToolSet.getToggleGroup().selectedToggleProperty()
                .addListener((observable, oldValue, newValue) -> onCartoToolChanged(newValue));
        cartoPageSetupToolSet.buildToolbar(pageSetupToolbar, toggleGroup);
        cartoPageSetupToolSet.getToggleGroup().selectedToggleProperty()
                .addListener((observable, oldValue, newValue) -> onCartoToolChanged(newValue));
    }

    /**
     * Unlike the drawing tool handlers, this redraws all elements through displayElements instead
     * of refreshing only the interactive element.
     */
    private void linkSurfaceToolClicked() {
        core.mapController.setMapCursor(linkedSurfaceTool.getCursor());
        core.mapController.displayElements();
    }

    /**
     * Returns the picked image file, or null when the dialog is cancelled. Any failure while
     * setting the start folder or the filters is logged, and the dialog still opens with whatever
     * setup succeeded. For example, a null lastFolder makes new File throw NullPointerException.
     */
    private File chooseOverlayImage() {
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open File");
        //display file chooser and retrieve selected file
        try {
            if (new File(core.settings.lastFolder).exists()) {
                fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
            }
            fileChooser.getExtensionFilters().add(Constant.EXTFILTER_JPEG);
            fileChooser.getExtensionFilters().add(Constant.EXTFILTER_BMP);
            fileChooser.getExtensionFilters().add(Constant.EXTFILTER_PNG);
            fileChooser.getExtensionFilters().add(Constant.EXTFILTER_GIF);
        } catch (Exception ex) {
            // The initial directory is set only when the last used folder still exists, because
            // FileChooser rejects a folder that does not exist.
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
        }

        File file = fileChooser.showOpenDialog(root.getScene().getWindow());
        if (file != null) {
            return file;
        }
        return null;
    }

    @FXML
    private void onOverlayRemoveButtonAction() {
        // The undo point is recorded before the removal so the removed overlay can be restored.
        core.mainController.createUndo("Remove Overlay");
        // Removes every overlay whose designation equals the selected combo text, so overlays that
        // share a name all go. With "-None-" selected, nothing is removed unless an overlay
        // carries that name.
        core.mainCaveFile.removeElementIf(s -> s.getType() == ElementType.OVERLAY 
                && ((OverlayRectangle)s).getDesignation().equals(overlayComboBox.getSelectionModel().getSelectedItem()));
        // The selection, its rectangles and the style bar are cleared and resynced, because the
        // removed overlay may have been the selected element.
        core.mainCaveFile.resetSelection();
        core.mapController.resetSelectionRectangleDisplayGroup();
        core.mapController.displayElements();
        core.styleBarController.syncWithSelection();
        updateOverlayList();
    }

    @FXML
    private void onOverlayAddButtonAction() {
        // On cancel it returns before createUndo, so no empty undo step is recorded.
        File file = chooseOverlayImage();
        if (file == null) {
            return;
        }
        core.mainController.createUndo("Add Overlay");
        // The designation is the bare file name and the absolute path locates the image. Two
        // images with the same name in different folders therefore get the same designation.
        OverlayRectangle overlayRectangle = new OverlayRectangle(file.getName(), file.getAbsolutePath());

        //check if page size has already been defined
        if (!core.mainCaveFile.getPageRectangles().isEmpty()) {
            // The overlay is sized to the first page rectangle, using new Point objects built from
            // its positions. Without a page it spans from (0, 0) to (20, 20).
            overlayRectangle.setStartCorner(new Point(core.mainCaveFile.getPageRectangles().get(0).getStartCorner().getPosition()));
            overlayRectangle.setEndCorner(new Point(core.mainCaveFile.getPageRectangles().get(0).getEndCorner().getPosition()));
        } else { //if not copy the default values
            overlayRectangle.setStartCorner(new Point(new Point2D(0.0, 0.0)));
            overlayRectangle.setEndCorner(new Point(new Point2D(20.0, 20.0)));
        }
        core.mapController.addElement(overlayRectangle);
        updateOverlayList();

    }

    /**
     * Index 0 is always "-None-", followed by the overlays' designations in the cave file's
     * element order. Index 0 is what resetOverlaySelection and the overlays pane rely on.
     */
    public void updateOverlayList() {
        overlayComboBox.getItems().clear();
        overlayComboBox.getItems().add("-None-");
        core.mainCaveFile.getElements().stream().filter(e -> e.getType() == ElementType.OVERLAY)
                .forEach(e -> overlayComboBox.getItems().add(((OverlayRectangle) e).getDesignation()));

    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The nested controllers are published in the core first, because other handlers here,
        // such as updateSelectedOverlay, reach the style bar through core.styleBarController.
        core.styleBarController = this.styleBarController;
        core.layerController = this.layerController;
        relativeModeToggleButton.selectedProperty().bindBidirectional(core.settings.relativeSizeCartoProperty());
        relativeModeToggleButton.setToggleGroup(new ToggleGroup());
        uniColorToggleButton.selectedProperty().bindBidirectional(core.settings.uniColorModeProperty());
        initToolSet();
        toolAccordion.setExpandedPane(drawingTitledPane);
        // The paper names are filled before the selection listener is attached.
        fillPageSizeFormat();
        // Each pick writes the page format to the cave file. A name with no matching Paper
        // constant, such as "Custom Size", gets the A4 width and height through orElse.
        pageSizeComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
            core.mainCaveFile.setPageFormat(newValue.toString(),
                    core.cartoToolController.getPaperFormat(newValue.toString()).orElse(Paper.A4).getWidth(),
                    core.cartoToolController.getPaperFormat(newValue.toString()).orElse(Paper.A4).getHeight());
            core.mapController.displayElements();
        });
        // Range is -180 to 180 degrees, starting at 0, with a step of 0.1.
        rotationAngleSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-180, 180, 0, ROTATIONANGLESPINNERDELTA));
        rotationAngleSpinner.valueProperty().addListener(rotationAngleSpinnerChangeListener());
        overlayComboBox.getSelectionModel().selectedItemProperty().addListener(overlayComboBoxChangeListener());
        gripColorPicker.setValue(core.settings.gripColor);
        magnetColorPicker.setValue(core.settings.magnetColor);
        constraintColorPicker.setValue(core.settings.constraintColor);
        // The slider shows gridScaleFactor multiplied by 10, for example 1.5 shown as 15.
        // onControlSizeChanged divides the value by 10 again.
        controlSizeSlider.setValue(LinkProperties.gridScaleFactor * 10);
        controlSizeSlider.valueProperty().addListener(onControlSizeChanged());

        // Together these listeners make the options pane exclusive: opening any other pane
        // collapses it, and opening it collapses the others.
        optionsTitledPane.expandedProperty().addListener(onOptionsTitledPaneExpandedChanged());
        overlaysTitledPane.expandedProperty().addListener(onOverlaysTitledPaneExpandedChanged());
        pageTitledPane.expandedProperty().addListener(onPageTitledPaneExpandedChanged());
        styleTitledPane.expandedProperty().addListener(onStyleTitledPaneExpandedChanged());
        drawingTitledPane.expandedProperty().addListener(onDrawingTitledPaneExpandedChanged());
        layersTitledPane.expandedProperty().addListener(onLayersTitledPaneExpandedChanged());
        
        showConstraintsToggleButton.selectedProperty().bindBidirectional(core.settings.showConstraintsCartoProperty());
    }

    /**
     * The layers, drawing and style panes only collapse the options pane when they open.
     * Collapsing them does nothing.
     */
    private ChangeListener<? super Boolean> onLayersTitledPaneExpandedChanged() {
        return (observable, oldValue, newValue) -> {
            if (newValue)
            optionsTitledPane.setExpanded(false);
        };
    }

    private ChangeListener<? super Boolean> onDrawingTitledPaneExpandedChanged() {
        return (observable, oldValue, newValue) -> {
            if (newValue)
            optionsTitledPane.setExpanded(false);
        };
    }

    private ChangeListener<? super Boolean> onStyleTitledPaneExpandedChanged() {
        return (observable, oldValue, newValue) -> {
            if (newValue)
            optionsTitledPane.setExpanded(false);
        };
    }

    /**
     * Opening the page pane also syncs the paper combo with the first page rectangle before
     * collapsing the options pane.
     */
    private ChangeListener<? super Boolean> onPageTitledPaneExpandedChanged() {
        return (observable, oldValue, newValue) -> {
            if (newValue){
                updateSelectedPageInComboBox();
                optionsTitledPane.setExpanded(false);
            }
        };
    }

    private ChangeListener<? super Boolean> onOverlaysTitledPaneExpandedChanged() {
        return (observable, oldValue, newValue) -> {
            if (newValue) {
                // Selecting index 0, "-None-", goes through overlayComboBoxChangeListener. No
                // overlay matches that name, so the current selection is simply cleared.
                overlayComboBox.getSelectionModel().select(0); //Display None by default
                optionsTitledPane.setExpanded(false);
            }
        };
    }

    /**
     * Only direct children of root whose class is exactly TitledPane are collapsed. Subclasses and
     * panes nested deeper, for example inside the accordion, are left as they are.
     */
    private ChangeListener<? super Boolean> onOptionsTitledPaneExpandedChanged() {
        return (observable, oldValue, newValue) -> {
            if (newValue)
                root.getChildren().stream().filter(s -> s.getClass() == TitledPane.class)
                        .filter(s -> s != this.optionsTitledPane)
                        .forEach(s -> ((TitledPane) s).setExpanded(false));
        };
    }

    private ChangeListener<? super Number> onControlSizeChanged() {
        return (observable, oldValue, newValue) -> {
            // Redraws only when the factor really changes. For example, moving the slider to 12
            // sets the factor to 1.2 and triggers one redraw.
            if (LinkProperties.gridScaleFactor != newValue.doubleValue() / 10) {
                LinkProperties.gridScaleFactor = newValue.doubleValue() / 10;
                core.mapController.displayElements();
            }
        };
    }

    private ChangeListener overlayComboBoxChangeListener() {
        return (observable, oldValue, newValue) -> {
            // The null check skips moments when the combo has no selection, for instance while its
            // items are cleared and refilled.
            if (newValue != null) {
                updateSelectedOverlay(newValue.toString());
            }
        };
    }

    /**
     * Clears the map selection, then selects the first overlay with this designation and surrounds
     * it with a selection rectangle. When no overlay matches, such as for "-None-", only the
     * clearing and the redisplay happen.
     */
    private void updateSelectedOverlay(String newValue) {
        //clear any selection
        core.mainCaveFile.resetSelection();
        core.mapController.resetSelectionRectangleDisplayGroup();
        //search for overlay in model to sync angle rotation spinner
        core.mainCaveFile.getOverlayElements().stream()
                .filter(s -> s.getDesignation().equals(newValue))
                .findFirst()
                .ifPresent((s) -> {
                    // A new value factory is built with the overlay's current angle, so the
                    // spinner shows that angle instead of the last one entered.
                    core.cartoToolController.rotationAngleSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-180, 180, s.getRotationAngle(), ROTATIONANGLESPINNERDELTA));
                    s.select();
                    // The box spans from the start corner to the end corner. For example, a start
                    // of (2, 3) and an end of (12, 8) give a box at (2, 3) that is 10 wide and 5
                    // high.
                    SelectionRectangle selection = new SelectionRectangle(new BoundingBox(
                            s.getStartCorner().getPositionX(),
                            s.getStartCorner().getPositionY(),
                            s.getEndCorner().getPositionX() - s.getStartCorner().getPositionX(),
                            s.getEndCorner().getPositionY() - s.getStartCorner().getPositionY()));
                    core.mainCaveFile.addSelectionRectangle(selection);
                });
        core.mapController.resetTempoElement();
        core.mapController.displaySelectionRectangleElement();
        core.styleBarController.syncWithSelection();
    }

    private ChangeListener<Number> rotationAngleSpinnerChangeListener() {
        return (observable, oldValue, newValue) -> updateRotationAngle(newValue.doubleValue());
    }

    /**
     * Writes the angle to every overlay whose designation equals the combo selection.
     * updateMainNode then redraws each one so the rotation shows at once.
     */
    private void updateRotationAngle(double v) {
        //update relevant overlay element angle
        core.mainCaveFile.getElements().stream()
                .filter(s -> s.getType() == ElementType.OVERLAY)
                .filter(s -> ((OverlayRectangle) s).getDesignation().equals(overlayComboBox.getSelectionModel().getSelectedItem()))
                .forEach(s -> {
                    //update model
                    ((OverlayRectangle) s).setRotationAngle(v);
                    //update display
                    s.updateMainNode();
                });
    }

    /**
     * The interactive display is reset on every toggle change, even when the change is a
     * deselection with a null value.
     */
    private void onCartoToolChanged(Toggle newValue) {
        core.mapController.resetInteractiveCartoDisplay();
        if (newValue != null) {
            // The tool type comes from the toggle's user data, which is expected to hold a
            // ToolType.
            LinkProperties.currentToolType = (ToolType) newValue.getUserData();
        }
        // Only the control point editor and the page adjust tool keep edit state and spline grips.
        // Any other tool first ends editing and hides the grips on the current layer.
        if (newValue != null && LinkProperties.currentToolType != controlPointEditorTool.getToolType()
                && LinkProperties.currentToolType != pageAdjustTool.getToolType()) {
            //exit editable state
            core.mainCaveFile.editDeactivate();
            //hide spline grips attached to splines in current layer
            core.mainCaveFile.deactivateSplineGrips(LinkProperties.currentLayer.getName());
        }
    }

    private void lineToolClicked() {
        core.mapController.setMapCursor(lineTool.getCursor());
        core.mapController.updateDisplayedInteractiveElement(true);
    }

    @FXML
    private void onRelativeMode() {
        core.mapController.displayElements();
    }

    private void pageAdjustToolClicked() {
        core.mapController.setMapCursor(pageAdjustTool.getCursor());
        // Puts every page rectangle into edit state. onCartoToolChanged skips editDeactivate for
        // this tool type, so they stay editable while the tool is active.
        core.mainCaveFile.getPageRectangles().forEach(Element::editActivate);
        core.mapController.displayElements();
    }

    private void rectangleToolClicked() {
        core.mapController.setMapCursor(rectangleTool.getCursor());
        core.mapController.updateDisplayedInteractiveElement(true);
    }

    private void selectToolClicked() {
        core.mapController.setMapCursor(selectTool.getCursor());
        core.mapController.updateDisplayedInteractiveElement(true);
        // Unlike the other tool handlers, the select tool also calls arrangeMagnets after
        // refreshing the display.
        core.mapController.arrangeMagnets();
    }

    public void show() {
        root.setVisible(true);
    }

    @FXML
    private void onUniColor() {
        // Both the map and the elements are redrawn here, whereas the other display toggles only
        // call displayElements.
        core.mapController.drawMap();
        core.mapController.displayElements();
    }

    @FXML
    private void onShowConstraintsToggleButtonAction() {
        core.mapController.displayElements();
    }

    private void ellipseToolClicked() {
        core.mapController.setMapCursor(ellipseTool.getCursor());
        core.mapController.updateDisplayedInteractiveElement(true);
    }

    private void splineToolClicked() {
        core.mapController.setMapCursor(splineTool.getCursor());
        core.mapController.updateDisplayedInteractiveElement(true);
    }

    private void controlPointEditorClicked() {
        core.mapController.setMapCursor(controlPointEditorTool.getCursor());
        //show spline grips attached to splines in current layer
        core.mainCaveFile.activateEditableControlPoints(LinkProperties.currentLayer.getName());
        core.mapController.updateDisplayedInteractiveElement(true);
    }

    private void constraintToolClicked() {
        core.mapController.setMapCursor(constraintTool.getCursor());
        core.mapController.updateDisplayedInteractiveElement(true);
    }

    /**
     * Uses reflection to read every public field of javafx.print.Paper and lists the name of each
     * Paper constant. Any field that cannot be read as a Paper is skipped silently, and "Custom
     * Size" is then inserted at index 0.
     */
    private void fillPageSizeFormat() {
        Arrays.stream(Paper.class.getFields()).forEach(t -> {
            try {
                pageSizeComboBox.getItems().add(((Paper) t.get(null)).getName());
            } catch (Exception ex) {
            }
        });
        pageSizeComboBox.getItems().add(0, "Custom Size");
    }

    /**
     * Finds the Paper constant whose name equals formatName. It returns an empty Optional for a
     * name with no matching constant, such as "Custom Size", and the caller in initialize then
     * falls back to A4.
     */
    private Optional<Paper> getPaperFormat(String formatName) {
        return Arrays.stream(Paper.class.getFields())
                .filter(t -> {
                    try {
                        return ((Paper) t.get(null)).getName().equals(formatName);
                    } catch (IllegalAccessException e) {
                        return false;
                    }
                })
                .map(t -> {
                    try {
                        return (Paper) t.get(null);
                    } catch (IllegalAccessException e) {
                        return null;
                    }
                }).findAny();
    }

    /**
     * Selects by item text, so the name must match a Paper name or "Custom Size" exactly.
     */
    private void setSelectedPaper(String paperName) {
        pageSizeComboBox.getSelectionModel().select(paperName);
    }

    public void resetOverlaySelection() {
        // Index 0 is "-None-", so this clears the overlay selection through the combo listener.
        overlayComboBox.getSelectionModel().select(0);
    }

    @FXML
    private void onGripColorPickerAction() {
        // Colors are compared by their string form, so re-applying the same color skips the style
        // update, the settings write and the redraw. The two methods below work the same way for
        // the magnet and constraint styles.
        if (!Styles.GRIP.getStrokeColor().toString().equals(gripColorPicker.getValue().toString())) {
            // The static style is updated for display, and the settings store the color's string
            // form.
            Styles.GRIP.setStrokeColor(gripColorPicker.getValue());
            core.settings.setGripColor(gripColorPicker.getValue().toString());
            core.mapController.displayElements();
        }
    }

    @FXML
    private void onMagnetColorPickerAction() {
        if (!Styles.MAGNET.getStrokeColor().toString().equals(magnetColorPicker.getValue().toString())) {
            Styles.MAGNET.setStrokeColor(magnetColorPicker.getValue());
            core.settings.setMagnetColor(magnetColorPicker.getValue().toString());
            core.mapController.displayElements();
        }
    }

    @FXML
    private void onConstraintColorPickerAction() {
        if (!Styles.CONSTRAINT.getStrokeColor().toString().equals(constraintColorPicker.getValue().toString())) {
            Styles.CONSTRAINT.setStrokeColor(constraintColorPicker.getValue());
            core.settings.setConstraintColor(constraintColorPicker.getValue().toString());
            core.mapController.displayElements();
        }
    }

    /**
     * Only the first page rectangle is read. With no page defined, the combo is left unchanged.
     */
    private void updateSelectedPageInComboBox() {
        //no page defined yet, nothing to select
        if (core.mainCaveFile.getPageRectangles().isEmpty()) {
            return;
        }
        setSelectedPaper(core.mainCaveFile.getPageRectangles().get(0).getPaperType());
    }
}
