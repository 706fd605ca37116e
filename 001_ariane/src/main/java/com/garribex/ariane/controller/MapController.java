package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.EditMode;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.MapLineType;
import com.garribex.ariane.controller.utils.MapScale;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.ariane.controller.utils.StationInteraction;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.QuadReference;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.cavelib.carto.Style;
import com.garribex.linkedvideo.LinkedVideo;
import com.garribex.linkedvideo.StationTimeLink;
import com.garribex.satellite.SatelliteImage;
import com.garribex.satellite.SatelliteImageProvider;
import com.garribex.satellite.SatelliteImageView;
import com.garribex.types.tools.Utils;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Text;
import javafx.util.Duration;

public final class MapController implements Initializable {

    /**
     * Diameter factors: the cursor is 1.5 times and inactive stations 0.5 times the base.
     */
    static final double LINKEDVIDEOSTATIONDIAMETERFACTOR = 1.0;
    static final double LINKEDVIDEOCURSORDIAMETERFACTOR = 1.5;
    static final double LINKEDVIDEOSTATIONINACTIVEDIAMETERFACTOR = 0.5;
    //Params
    private static final int SCALEPANE_RIGHT_PADDING = 20;
    private static final int SCALEPANE_BOTTOM_PADDING = 10;
    //Layer for overlays
    private static final int LINES_LAYER_INDEX = 5;
    private static final int WALLS_LAYER_INDEX = 4;
    private static final int STATION_LAYER_INDEX = 6;
    private static final int DATA_LAYER_INDEX = 8;
    private static final int STARTS_LAYER_INDEX = 7;
    private static final int SECTIONS_LAYER_INDEX = 9;
    private static final int LINKEDVIDEO_LAYER_INDEX = 10;
    private static final int SATELLITE_LAYER_INDEX = 0;
    private static final int CARTOELEMENTS_LAYER_INDEX = 3;
    private static final int CARTOPAGEELEMENTS_LAYER_INDEX = 2;
    private static final int AGGREGATIONELEMENTS_LAYER_INDEX = 1;
    /**
     * These locks are static, so they are shared by every MapController. The other locks are per
     * instance.
     */
    private static final SingleLock displayElementLock = new SingleLock();
    private static final SingleLock displayElementTempoLock = new SingleLock();
    private static final SingleLock displayElementPageLock = new SingleLock();
    private static final SingleLock displaySelectionRectangleLock = new SingleLock();
    private static final SingleLock displaySelectedElementLock = new SingleLock();
    private static final double DURATIONZOOMANIMATION = 100.0;
    private static final double SNAPSHOTSIZE = 4000.0;
    private static final double FRACTIONKEYMOVE = 400;
    private static final boolean USE_ANIMATION_ZOOM = true;
    private static final boolean USE_FADING = false;
    final double CENTERPANEOPACITY = 0.3;
    final StationInteraction stationInteraction = new StationInteraction();
    private final double RECTANGLESCALEMAXWIDTH = 150;
    private final Paint ANNOTATIONCOLOR = Color.CYAN;
    private final int MINSAMPLEFORAUTOHIDE = 20;
    private final double AUTOHIDEDATAFACTOR = 0.5;
    private final Color COLORLOOPOVERLAY = Color.SEASHELL;
    private final Color ORIGINALLINECOLOR = Color.GRAY;
    /**
     * A fraction, not a duration.
     */
    private final double STATIONANIMATIONPERIOD = 0.4;//40%
    private final StrokeLineJoin STROKELINEJOIN = StrokeLineJoin.ROUND;
    private final double WALLSOPACITY = 0.7;
    private final Color CLOSURECOLOR = Color.GRAY;
    private final int MAX_HIDE_FACTOR = 15;
    private final ArrayList<Transition> animationList = new ArrayList<>();
    private final ArrayList<Transition> selectionTransitions = new ArrayList<>();
    private final ArrayList<SatelliteImageView> downloadingSatelliteImageList = new ArrayList<>();
    private final ArrayList<SatelliteImageView> newGenerationSatelliteImageList = new ArrayList<>();
    private final ArrayList overlays = new ArrayList();
    private final BuilderContext builder = BuilderContext.getInstance();
    private final CoreContext core = CoreContext.getInstance();
    private final SingleLock displayLinesLock = new SingleLock();
    private final SingleLock displayStationLock = new SingleLock();
    private final SingleLock displayLinkedVideoLock = new SingleLock();
    /**
     * The initial size is only a hint; a BitSet grows when a higher bit is set.
     */
    private final BitSet displayedDataBitSet = new BitSet(100000);
    private final SingleLock displayWallLock = new SingleLock();
    private final SingleLock displayDataLock = new SingleLock();
    private final AtomicInteger drawTaskCounter = new AtomicInteger(0);
    private final SingleLock displayStartLock = new SingleLock();
    private final SingleLock displaySectionLock = new SingleLock();
    private final SingleLock displaySatelliteLock = new SingleLock();
    private final MapScale currentScale = new MapScale();
    private final Style defaultCartoStyle = new Style();
    private final Group elementGroup = new Group();
    private final Group elementTempoGroup = new Group();
    private final Group elementPageGroup = new Group();
    private final Group selectedElementGroup = new Group();
    private final Group selectionRectangleGroup = new Group();
    private final BooleanProperty magnetLocked = new SimpleBooleanProperty(false);
    private final List<Element> clipboardElements = new ArrayList<>();
    private final double VIDEOLINKEDITMODEANCHORPANEWIDTH = 160;
    @FXML
    public ChoiceBox satelliteProviderChoiceBox;
    public double rangeLowDepthLevel;
    public double rangeHighDepthLevel;
    public Label titleLabel;
    double relativePositionMaxX;
    double relativePositionMinX;
    double relativePositionMaxY;
    double relativePositionMinY;
    @FXML
    BorderPane mainMapBorderPane;
    /**
     * The VBox which contains Options, Loops, Libraries, and annotations panes.
     */
    @FXML
    VBox centerVBox;

    @FXML
    ProgressIndicator loadingProgressIndicator;

    double thresholdDepthLevel = 0;

    @FXML
    Pane thresholdPane;

    @FXML
    Pane drawPane;

    @FXML
    AnchorPane editModeAnchorPane;

    @FXML
    Pane mainMapPane;

    LinkedVideo linkedVideo;
    private ArrayList<StationTimeLink> stationTimeLinks = new ArrayList<>();

    private Group satelliteImageGroup = new Group();

    @FXML
    private Pane locationPane;

    @FXML
    private Text locationText;

    private boolean isZoomFromSlider = false;

    private Timeline zoomTimeLine;
    private Point2D startDragPoint = new Point2D(0.0, 0.0);
    private Cursor backedupCursor;
    private double displayScale = 1.0;
    private double scaleMap;
    private boolean isDraggingMap = false;
    private AtomicInteger lastAnimationHash = new AtomicInteger();

    /**
     * The initial project library
     */
    @FXML
    private LibraryController libraryController;
    /**
     * The option Pane
     */
    @FXML
    private OptionsController optionsController;
    @FXML
    private LoopController loopController;
    @FXML
    private AnnotationController annotationController;

    @FXML
    private ActionPaneController actionPaneController;

    @FXML
    private DisplayToolController displayToolController;

    @FXML
    private CartoToolController cartoToolController;

    @FXML
    private HBox scalePane;

    @FXML
    private ImageView rectangleScale;

    @FXML
    private Label scaleInfoLabel;
    @FXML
    private Slider zoomSlider;

    @FXML
    private StackPane depthscalestackpane;
    @FXML
    private Label labelColorScalemin;
    @FXML
    private Label labelColorScaleminplus;
    @FXML
    private Label labelColorScalemaxmoins;
    @FXML
    private Label labelColorScalemax;
    @FXML
    private Pane searchPane;

    @FXML
    private TextField searchBoxMapTextField;
    @FXML
    private ListView dataErrorListView;

    @FXML
    private Label checkingLicenseLabel;
    @FXML
    private Pane satelliteProviderPane;
    private Group linkedVideoGroup = new Group();

    private Group stationGroup = new Group();

    private Group linesGroup = new Group();

    private Group dataGroup = new Group();

    private Group startGroup = new Group();

    private Group sectionGroup = new Group();
    private boolean willCenterView;
    private Group wallGroup = new Group();

    private Optional<Element> tempoElement = Optional.empty();

    private Point2D zeroShift;

    private EditMode currentEditMode = EditMode.STICK;

    @FXML
    private ImageView magnetImageView;
    @FXML
    private ImageView focusImageView;

    @FXML
    private Spinner grisSizeSpinner;

    private int tempoConstraintStationID;

    private SplineGrip inSplineGrip;

    private Cursor cartoCursor = Cursor.DEFAULT;

    private MapLineType mapLineType;
    @FXML
    private BorderPane errorBorderPane;

    @FXML
    private Label thColorMaxLabel;
    @FXML
    private Label thColorMinLabel;
    @FXML
    private Label thColorLevelLabel;
    @FXML
    private Label thColorLowLevelLabel;
    @FXML
    private Label thColorHighLevelLabel;
    @FXML
    private Rectangle thLevelRectangle;
    @FXML
    private Rectangle thRangeRectangle;
    @FXML
    private Rectangle thScaleRectangle;
    private SingleLock displayAggregationElementsLock = new SingleLock();
    private Group aggregationElementsGroup = new Group();
    @FXML
    private ListView videoLinkListView;
    private int satImageThresholdLevel;
    @FXML
    private SimpleDoubleProperty videoProgressProperty = new SimpleDoubleProperty();

    private MediaPlayer.Status statusMediaPlayer;
    private AtomicInteger zoomID = new AtomicInteger(0);
    private File videoFile;
    private Circle linkedVideoCursor;

    public boolean isShowVideoLinkSets() {
        // Backed by a static field on MainController, so the value is shared by all instances.
        return MainController.showVideoLinkSets;
    }

    public void setShowVideoLinkSets(boolean showVideoLinkSets) {
        MainController.showVideoLinkSets = showVideoLinkSets;
    }

    public ArrayList<StationTimeLink> getStationTimeLinks() {
        return stationTimeLinks;
    }

    public void setStationTimeLinks(ArrayList<StationTimeLink> stationTimeLinks) {
        // Keeps the caller's list itself, not a copy.
        this.stationTimeLinks = stationTimeLinks;
    }

    public boolean isShowLinkedVideo() {
        // Backed by a static field on MainController, like showVideoLinkSets.
        return MainController.showLinkedVideo;
    }

    public void setShowLinkedVideo(boolean showLinkedVideo) {
        MainController.showLinkedVideo = showLinkedVideo;
    }

    public int getSatImageThresholdLevel() {
        return satImageThresholdLevel;
    }

    public ArrayList getOverlays() {
        // Returns the live list; changes made by callers affect this controller.
        return overlays;
    }

    public double getDisplayScale() {
        return displayScale;
    }

    public double getScaleMap() {
        return scaleMap;
    }

    public MapLineType getMapLineType() {
        return mapLineType;
    }

    public void initialize(URL url, ResourceBundle rb) {
        //Assigns the sub-controllers to the context
        core.libraryController = libraryController;
        core.optionsController = optionsController;
        core.loopController = loopController;
        core.annotationController = annotationController;
        core.actionPaneController = actionPaneController;
        core.displayToolController = displayToolController;
        core.cartoToolController = cartoToolController;

        mainMapPane.setOnScroll(onScrollMap());
        mainMapPane.widthProperty().addListener(onMainMapPaneSizeChanged());
        mainMapPane.heightProperty().addListener(onMainMapPaneSizeChanged());

        // The license label is shown exactly while the progress indicator is visible.
        checkingLicenseLabel.visibleProperty().bind(loadingProgressIndicator.visibleProperty());

        // Safe to call at startup: removing a pane that is not in centerVBox leaves the children
        // unchanged.
        collapseCenterPane();

        //Zoom timeline
        zoomTimeLine = new Timeline(new KeyFrame(Duration.millis(300),
                ae -> _lambda$initialize$0(ae)));
        zoomTimeLine.setCycleCount(Timeline.INDEFINITE);

        initSatelliteProvider();

        core.displayToolController.loopAutoCloseImageView.visibleProperty()
                .bind(core.loopController.loopAutoCloseCheckBox.selectedProperty());

        core.actionPaneController.hideStationActionPane();

        if (core.settings.isShowProjectLibraryAtStart()) {
            showProjectLibrary();
        }

        satelliteProviderPane.visibleProperty().bind(core.settings.useSatelliteImageProperty());

        //Set initial parameters of groupe elementGroup
        elementGroup.setMouseTransparent(false);
        // Tagged with the GROUP type name so these groups can be told apart from element nodes by
        // id.
        elementGroup.setId(MapElementType.GROUP.name());
        //Set initial parameters of groupe selectionRectangleGroup
        selectionRectangleGroup.setMouseTransparent(false);
        selectionRectangleGroup.setId(MapElementType.GROUP.name());

        magnetImageView.visibleProperty().bind(LinkProperties.magnetDisplayProperty());

        focusImageView.visibleProperty().bind(mainMapPane.focusedProperty());

        errorBorderPane.visibleProperty().bind(dataErrorListView.visibleProperty());

        // Range -2000 to 2000; with no initial value given, the spinner starts at -2000. At either
        // bound the value stops changing, so no further grid steps fire.
        SpinnerValueFactory.IntegerSpinnerValueFactory spinnerValueFactory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(-2000, 2000);
        grisSizeSpinner.setValueFactory(spinnerValueFactory);
        grisSizeSpinner.valueProperty().addListener(onSizeGridChanged());

        // Starts at zero width, so the edit mode pane takes no space until it is widened.
        editModeAnchorPane.setPrefWidth(0);

        videoLinkListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        LinkProperties.displayElementsTriggerProperty().addListener(onTriggerElementDisplay());

        LinkProperties.resetSelectedElementsDisplayGroupTriggerProperty().addListener(onResetSelectedElementDisplayGroup());

        LinkProperties.updateDisplySelectedElementsTriggerProperty().addListener(onUpdateSelectedElements());

        LinkProperties.updateDisplayedSplineElementProperty().addListener(onUpdateDisplayedSpineElement());

        LinkProperties.updateSelectedFromReferenceChangeTriggerProperty().addListener(onUpdateSelectedFromReferenceChange());

        LinkProperties.removeSplineGripTriggerProperty().addListener(onRemoveSplineGrip());

        LinkProperties.updateSatImageInfoTriggerProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initialize$1(observable, (Boolean) oldValue, (Boolean) newValue));
    }

    private void onUpdateSatImageInfo(Boolean n) {
        // Unboxing a null value here would throw NullPointerException.
        if (n) {
            Platform.runLater(() -> {
                core.mainController.setSatImageDownloadText(String.valueOf(SatelliteImage.getLoadingImages()));
                core.mainController.setSatImageThresholdLevelText(String.valueOf(satImageThresholdLevel));
                // Reset from inside the runLater, so while an update is pending, further set(true)
                // calls cause no change event and are merged into this one. The later change to
                // false reaches this method with false and does nothing.
                LinkProperties.updateSatImageInfoTriggerProperty().set(false);
            });
        }
    }

    private ChangeListener onSizeGridChanged() {
        return (observableValue, oldValue, newValue) -> {
            // The first value set (old value null) causes no step. Each change moves the grid
            // exactly one step, whatever the size of the jump. A change listener never sees equal
            // values, so the else branch always means a decrease.
            if (newValue != null && oldValue != null) {
                if ((Integer) newValue > (Integer) oldValue) {
                    onGridScaleBiggerClicked();
                } else {
                    onGridScaleSmallerClicked();
                }
            }
        };
    }

    private ChangeListener onRemoveSplineGrip() {
        return (observableValue, oldValue, newValue) -> {
            if (newValue != null) {
                try {
                    SplineGrip splineGrip = (SplineGrip) newValue;

                    ((SplineElement) splineGrip.getParent()).getSplineGrips().remove(splineGrip);
                    splineGrip.updateMainNode();
                    splineGrip.getParent().updateMainNode();
                } finally {
                    // Reset to null whether or not the removal succeeded, so the same grip can be
                    // sent again. A parent that is not a SplineElement throws ClassCastException
                    // before this.
                    LinkProperties.setRemoveSplineGripTrigger(null);
                }
            }
        };
    }

    private ChangeListener onUpdateSelectedFromReferenceChange() {
        return (observableValue, oldValue, newValue) -> {
            if (newValue != null) {
                try {
                    HashMap<QuadReference, QuadReference> map = (HashMap<QuadReference, QuadReference>) newValue;
                    core.mainCaveFile.getElements()
                            .stream()
                            .filter(Element::isSelected)
                            .forEach(o -> {
                                // Every selected element gets the same single pair: the first key
                                // of the map and its value. The map is expected to hold one entry.
                                // If it is empty, get() throws NoSuchElementException, but only
                                // when at least one element is selected; the trigger is still
                                // cleared by the finally block.
                                QuadReference key = map.keySet().stream().findFirst().get();
                                o.changeFromSelectionRectangle(key, map.get(key));
                            });

                } finally {
                    // Clearing the trigger to null lets the next change be reported even if it
                    // carries the same map. The listener then runs again with null and the null
                    // check ignores it.
                    LinkProperties.setUpdateSelectedFromReferenceChangeTrigger(null);
                }
            }
        };
    }

    private ChangeListener onUpdateDisplayedSpineElement() {
        return (observableValue, oldValue, newValue) -> {
            if (newValue != null) {
                try {
                    updateDisplayedSplineElement((SplineElement) newValue);
                } finally {
                    // Cleared even if the update throws, so the same element can trigger a later
                    // refresh.
                    LinkProperties.setUpdateDisplayedSplineElement(null);
                }
            }
        };
    }

    private ChangeListener<? super Boolean> onUpdateSelectedElements() {
        return (observable, oldValue, newValue) -> _lambda$onUpdateSelectedElements$8(observable, oldValue, newValue);
    }

    private ChangeListener<? super Boolean> onResetSelectedElementDisplayGroup() {
        return (observable, oldValue, newValue) -> _lambda$onResetSelectedElementDisplayGroup$9(observable, oldValue, newValue);
    }

    private ChangeListener<? super Boolean> onTriggerElementDisplay() {
        return (observable, oldValue, newValue) -> _lambda$onTriggerElementDisplay$10(observable, oldValue, newValue);
    }

    private void initSatelliteProvider() {
        for (SatelliteImageProvider provider : SatelliteImageProvider.values()) {
            // Items are the provider enum names, in declaration order.
            satelliteProviderChoiceBox.getItems().add(provider.name());
        }
        // The first item is selected before the listener is added, so this initial choice does not
        // fire onSatelliteProviderChanged.
        satelliteProviderChoiceBox.getSelectionModel().selectFirst();
        satelliteProviderChoiceBox.valueProperty().addListener(onSatelliteProviderChanged());
    }

    void updateUIMapFromSettings() {
        core.optionsController.updateUIOptionsFromSettings();
        // Section font is 1.3 times the base font, e.g. 10 gives 13.
        core.settings.fontSizeSection = core.settings.getFontSize() * 1.3;

        // Unlike the startup selection, this runs after the listener is attached, so it can fire
        // onSatelliteProviderChanged.
        satelliteProviderChoiceBox.getSelectionModel().select(core.settings.satelliteImageProvider);

        //Updates Libraries Panel
        core.libraryController.updateUIMapFromSettings();

        //Updates Map display Panel
        core.displayToolController.synchronizeDisplayToggleLabel();

    }

    /**
     * Hides the four side panes and shows their toggle buttons instead. Making each pane mouse
     * transparent keeps it from catching clicks while it fades. Removing it from centerVBox frees
     * its layout space.
     */
    void collapseCenterPane() {
        Utils.paneFadeOut(core.optionsController.optionsPane);
        core.optionsController.optionsPane.setMouseTransparent(true);

        Utils.paneFadeOut(core.loopController.loopsPane);
        core.loopController.loopsPane.setMouseTransparent(true);

        Utils.paneFadeOut(core.libraryController.projectsPane);
        core.libraryController.projectsPane.setMouseTransparent(true);

        Utils.paneFadeOut(core.annotationController.annotationsPane);
        core.annotationController.annotationsPane.setMouseTransparent(true);

        Utils.nodeFadeInFast(core.displayToolController.optionsButtonPane);
        Utils.nodeFadeInFast(core.displayToolController.loopsButtonPane);
        Utils.nodeFadeInFast(core.displayToolController.projectsButtonPane);
        Utils.nodeFadeInFast(core.displayToolController.annotationsButtonPane);

        //Collapse main VBox
        centerVBox.getChildren().remove(core.optionsController.optionsPane);
        centerVBox.getChildren().remove(core.loopController.loopsPane);
        centerVBox.getChildren().remove(core.libraryController.projectsPane);
        centerVBox.getChildren().remove(core.annotationController.annotationsPane);

    }

    /**
     * Positions the annexe panes relative to the current map pane size.
     */
    void repositionMapAnnexePanes() {
        // Uses the max width, not the current width, so the x position does not move as panes are
        // added or collapsed. E.g. a map width of 1200 and a max width of 300 give 1200 - 300 - 20
        // = 880.
        centerVBox.setLayoutX(mainMapPane.getWidth() - centerVBox.getMaxWidth() - SCALEPANE_RIGHT_PADDING);
        centerVBox.setLayoutY(34);
        if (mainMapPane != null && core.mainController != null) {
            // The video pane is sized to the map pane only once mainController exists.
            core.mainController.videoBorderPane.setPrefWidth(mainMapPane.getWidth());
            core.mainController.videoBorderPane.setPrefHeight(mainMapPane.getHeight());
        }
        searchPane.setLayoutX(mainMapPane.getWidth() - VIDEOLINKEDITMODEANCHORPANEWIDTH);
        locationPane.setLayoutX(mainMapPane.getWidth() - VIDEOLINKEDITMODEANCHORPANEWIDTH);

        // Anchors the scale bar to the bottom right corner. E.g. map 1200x800 with a 200x40 pane
        // gives x = 990 and y = 750.
        scalePane.setLayoutX(mainMapPane.getWidth() - scalePane.getWidth() - 10);
        scalePane.setLayoutY(mainMapPane.getHeight() - scalePane.getHeight() - SCALEPANE_BOTTOM_PADDING);

        dataErrorListView.setLayoutX(mainMapPane.getWidth() / 2 - dataErrorListView.getWidth() / 2);
        dataErrorListView.setLayoutY(mainMapPane.getHeight() / 2 - dataErrorListView.getMaxHeight() / 2);
        loadingProgressIndicator.setLayoutX(mainMapPane.getWidth() / 2 - loadingProgressIndicator.getMinWidth() / 2);
        loadingProgressIndicator.setLayoutY(mainMapPane.getHeight() / 2 - loadingProgressIndicator.getMinHeight() / 2);

        checkingLicenseLabel.setLayoutX(mainMapPane.getWidth() / 2 - checkingLicenseLabel.getMinWidth() / 2);
        // Placed below the progress indicator: centre minus half the label, plus half the
        // indicator, plus 20. E.g. height 800, label 20, indicator 60 gives 400 - 10 + 30 + 20 =
        // 440.
        checkingLicenseLabel.setLayoutY(mainMapPane.getHeight() / 2 - checkingLicenseLabel.getMinHeight() / 2 + loadingProgressIndicator.getMinHeight() / 2 + 20);

    }

    @FXML
    private void onClearSearchBox() {
        core.actionPaneController.clearTable();
        searchBoxMapTextField.setText("");

        // Each animation jumps back to its start before stopping, so no node is left frozen
        // mid-animation.
        selectionTransitions.forEach(s -> {
            s.jumpTo(Duration.ZERO);
            s.stop();
        });

        // Only station nodes whose id contains SELECTED lose their effect. Nodes without an id are
        // skipped by the null check.
        stationGroup.getChildren().filtered(s -> s.getId() != null && s.getId()
                .contains(MapElementType.SELECTED.name())).forEach(s -> s.setEffect(null));
    }

}
