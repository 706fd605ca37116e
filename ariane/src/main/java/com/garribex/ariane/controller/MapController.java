/*
 * Draws a cave survey into drawPane as stacked layer groups (walls, shot lines, stations, starts,
 * labels, sections, satellite tiles, KML overlays, video-link markers and cartography elements),
 * and turns mouse, wheel and key input into zoom, pan, station picking and drawing of carto
 * elements. Each layer display method tries its SingleLock, swaps in an empty group and runs
 * startDisplayTask, whose FX-thread completion inserts the group by layer index, unlocks and
 * counts down drawTaskCounter. Zoom and pan only append Scale and Translate transforms to
 * drawPane; sizes are then divided by displayScale to keep their screen size. Every drawn
 * coordinate subtracts relativePositionMinX/Y, so setRelativePositionLimits must run before the
 * layers. STICK and CARTO edit modes route the pane's mouse events to different handlers.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.EditMode;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.MapLineType;
import com.garribex.ariane.controller.utils.MapScale;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.ariane.controller.utils.StationInteraction;
import com.garribex.ariane.controller.utils.StationRegion;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.aggregator.StationIDLink;
import com.garribex.cavelib.carto.Constraint;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.ElementType;
import com.garribex.cavelib.carto.EllipseElement;
import com.garribex.cavelib.carto.FixedRectangle;
import com.garribex.cavelib.carto.Grip;
import com.garribex.cavelib.carto.HermiteSplineWithTangent;
import com.garribex.cavelib.carto.Layer;
import com.garribex.cavelib.carto.LineElement;
import com.garribex.cavelib.carto.LinkPoint;
import com.garribex.cavelib.carto.LinkedSurfaceElement;
import com.garribex.cavelib.carto.Magnet;
import com.garribex.cavelib.carto.NodeUpdateable;
import com.garribex.cavelib.carto.PageRectangle;
import com.garribex.cavelib.carto.Point;
import com.garribex.cavelib.carto.QuadReference;
import com.garribex.cavelib.carto.RectangleElement;
import com.garribex.cavelib.carto.SelectionRectangle;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.cavelib.carto.StationMagnet;
import com.garribex.cavelib.carto.Style;
import com.garribex.cavelib.carto.Styles;
import com.garribex.cavelib.carto.TangentGrips;
import com.garribex.cavelib.component.Annotation;
import com.garribex.cavelib.component.DataError;
import com.garribex.cavelib.component.DensityCell;
import com.garribex.cavelib.component.DensityGraph;
import com.garribex.cavelib.component.LineColored;
import com.garribex.cavelib.component.Loop;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.Profile;
import com.garribex.linkedvideo.LinkedVideo;
import com.garribex.linkedvideo.StationTimeLink;
import com.garribex.overlay.KMLLineStringGroup;
import com.garribex.overlay.KMLOverlayView;
import com.garribex.overlay.KMLPoint;
import com.garribex.overlay.KMLPointGroup;
import com.garribex.satellite.SatelliteImage;
import com.garribex.satellite.SatelliteImageProvider;
import com.garribex.satellite.SatelliteImageView;
import com.garribex.types.Constant;
import com.garribex.types.Location;
import com.garribex.types.ToolType;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ScaleTransition;
import javafx.animation.StrokeTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.print.PrinterJob;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.effect.Glow;
import javafx.scene.effect.SepiaTone;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.QuadCurve;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;
import javafx.stage.FileChooser;
import javafx.util.Duration;

/**
 * Controller for the map pane. It draws loops, section labels, annotations and loop errors, and
 * handles station and mouse interaction.
 * <p>
 * Draws the survey map into drawPane with one Group per layer. Each display method takes its
 * layer's SingleLock with tryLock and returns at once if that fails, so overlapping requests are
 * dropped. It then rebuilds the layer as a fresh Group and hands the task, lock and group to
 * startDisplayTask without unlocking here.
 */
public final class MapController implements Initializable {

    /**
     * Multipliers of the station radius for video-link markers: active links 1.0, the playback
     * cursor 1.5 and links of the inactive set 0.5; resizeNodes and the place methods set the
     * stroke to a quarter of the resulting radius.
     */
    static final double LINKEDVIDEOSTATIONDIAMETERFACTOR = 1.0;
    static final double LINKEDVIDEOCURSORDIAMETERFACTOR = 1.5;
    static final double LINKEDVIDEOSTATIONINACTIVEDIAMETERFACTOR = 0.5;
    //Params
    private static final int SCALEPANE_RIGHT_PADDING = 20;
    private static final int SCALEPANE_BOTTOM_PADDING = 10;
    //Layer for overlays
    private static final int LINES_LAYER_INDEX = 5;
    /**
     * Layer indices fix the stacking order in drawPane: addNodeToDrawPane inserts a group before
     * the first child whose index is larger, so satellite tiles (0) end at the bottom and linked
     * video (10) on top; the selection rectangle uses 12 and temporary drawings and the
     * interaction curve 20.
     */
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
     * The carto-element locks are static, so every MapController instance shares them, while the
     * survey-layer locks further down belong to each instance.
     */
    private static final SingleLock displayElementLock = new SingleLock();
    private static final SingleLock displayElementTempoLock = new SingleLock();
    private static final SingleLock displayElementPageLock = new SingleLock();
    private static final SingleLock displaySelectionRectangleLock = new SingleLock();
    private static final SingleLock displaySelectedElementLock = new SingleLock();
    /**
     * Milliseconds of the zoom animation, and also the extra wait handleZoomAnimationFinished adds
     * before the full redraw in onZoomFinished.
     */
    private static final double DURATIONZOOMANIMATION = 100.0;
    /**
     * Longest side in pixels of an exported snapshot: the magnifying factor is 4000 divided by the
     * larger pane side, so a 1000 by 800 pane is captured at factor 4 as 4000 by 3200.
     */
    private static final double SNAPSHOTSIZE = 4000.0;
    /**
     * An arrow key moves the selection by its widest width or tallest height divided by 400; with
     * no selection rectangle the size falls back to 100, a step of 0.25.
     */
    private static final double FRACTIONKEYMOVE = 400;
    private static final boolean USE_ANIMATION_ZOOM = true;
    private static final boolean USE_FADING = false;
    final double CENTERPANEOPACITY = 0.3;
    /**
     * Holds the first and second station picked in STICK mode and their positions; the interaction
     * curve, distance readout and link actions read it.
     */
    final StationInteraction stationInteraction = new StationInteraction();
    /**
     * Upper bound in pixels for the scale bar: setScaleInfo takes the first scale step whose
     * on-screen length fits within it.
     */
    private final double RECTANGLESCALEMAXWIDTH = 150;
    private final Paint ANNOTATIONCOLOR = Color.CYAN;
    /**
     * With this many survey shots or fewer, auto-hide never thins labels and the factor stays 1.
     */
    private final int MINSAMPLEFORAUTOHIDE = 20;
    /**
     * Labels may together cover at most this fraction (half) of the visible map area before
     * auto-hide starts skipping stations.
     */
    private final double AUTOHIDEDATAFACTOR = 0.5;
    private final Color COLORLOOPOVERLAY = Color.SEASHELL;
    private final Color ORIGINALLINECOLOR = Color.GRAY;
    private final double STATIONANIMATIONPERIOD = 0.4;//40%
    private final StrokeLineJoin STROKELINEJOIN = StrokeLineJoin.ROUND;
    private final double WALLSOPACITY = 0.7;
    private final Color CLOSURECOLOR = Color.GRAY;
    /**
     * When the auto-hide factor reaches 15, displayData draws no station labels or loop errors at
     * all, only annotations and project names.
     */
    private final int MAX_HIDE_FACTOR = 15;
    // list of scale animation on selected station
    private final ArrayList<Transition> animationList = new ArrayList<>();
    /**
     * Pulses started by search selection; onClearSearchBox rewinds and stops them, so every pulse
     * added here must also be stoppable there.
     */
    private final ArrayList<Transition> selectionTransitions = new ArrayList<>();
    /**
     * Image views whose background load was already started, so updateSatelliteImageVisibility
     * does not start them twice; unloadImageGroup drops the views of a faded-out level.
     */
    private final ArrayList<SatelliteImageView> downloadingSatelliteImageList = new ArrayList<>();
    /**
     * Image views picked during one visibility pass, cleared at the start of each pass and then
     * merged into the download list.
     */
    private final ArrayList<SatelliteImageView> newGenerationSatelliteImageList = new ArrayList<>();
    /**
     * Raw list of KML views and groups; displayAggregationElements reads it through
     * core.mapController and dispatches on each entry's exact class.
     */
    private final ArrayList overlays = new ArrayList();
    private final BuilderContext builder = BuilderContext.getInstance();
    /**
     * Allows access to the core context.
     */
    private final CoreContext core = CoreContext.getInstance();
    /**
     * One lock covers every line colouring mode, since all of them fill linesGroup; a second
     * colouring request while one runs is dropped.
     */
    private final SingleLock displayLinesLock = new SingleLock();
    private final SingleLock displayStationLock = new SingleLock();
    private final SingleLock displayLinkedVideoLock = new SingleLock();
    /**
     * One bit per station ID, set for each filtered station found inside the visible area since
     * the last displayData, so updateDisplayedData only labels stations that came into view later;
     * BitSet grows past the initial size if needed.
     */
    private final BitSet displayedDataBitSet = new BitSet(100000);
    private final SingleLock displayWallLock = new SingleLock();
    private final SingleLock displayDataLock = new SingleLock();
    /**
     * number of running display tasks before the final redraw
     */
    private final AtomicInteger drawTaskCounter = new AtomicInteger(0);
    private final SingleLock displayStartLock = new SingleLock();
    private final SingleLock displaySectionLock = new SingleLock();
    private final SingleLock displaySatelliteLock = new SingleLock();
    /**
     * Set from the scale dialog in onSaveSnapshot; its value divides the inches-per-pixel figure
     * when the export resolution is computed.
     */
    private final MapScale currentScale = new MapScale();
    /**
     * style used when no style is selected.
     */
    private final Style defaultCartoStyle = new Style();
    /**
     * list of all element.
     */
    private final Group elementGroup = new Group();
    /**
     * list of temporary element in drawing purpose.
     */
    private final Group elementTempoGroup = new Group();
    /**
     * Page frame elements, drawn on their own layer (index 2) under the other carto elements and
     * only clickable with the page adjust tool.
     */
    private final Group elementPageGroup = new Group();
    /**
     * Only emptied here, through resetSelectedElementDisplayGroup, when a click ends with no
     * temporary selection element.
     */
    private final Group selectedElementGroup = new Group();
    private final Group selectionRectangleGroup = new Group();
    private final BooleanProperty magnetLocked = new SimpleBooleanProperty(false);
    /**
     * Holds the selected elements themselves at copy or cut time; pasteElement builds a new copy
     * on each paste, so one clipboard can be pasted several times.
     */
    private final List<Element> clipboardElements = new ArrayList<>();
    /**
     * Width of the video link edit pane when shown, and also the distance from the right edge at
     * which the search and location panes are placed.
     */
    private final double VIDEOLINKEDITMODEANCHORPANEWIDTH = 160;
    @FXML
    public ChoiceBox satelliteProviderChoiceBox;
    /**
     * Depth bounds for range colouring, read by displayLinesColoredWithDepthRangeThresholdAction
     * and adjustThresholdAndRangePane; written by other classes.
     */
    public double rangeLowDepthLevel;
    public double rangeHighDepthLevel;
    public Label titleLabel;
    /**
     * Bounding box of all station positions in map units, filled by setRelativePositionLimits; the
     * minima are subtracted from every drawn coordinate so drawPane content starts near 0,0.
     */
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

    /**
     * Depth at which threshold colouring switches colour; adjustThresholdAndRangePane places its
     * label along the depth scale.
     */
    double thresholdDepthLevel = 0;

    @FXML
    Pane thresholdPane;

    /**
     * pane holding the drawn map groups.
     */
    @FXML
    Pane drawPane;

    @FXML
    AnchorPane editModeAnchorPane;

    /**
     * pane display all map
     */
    @FXML
    Pane mainMapPane;

    /**
     * Set by loadVideo; displayLinkedVideo, the link actions and the cursor methods dereference
     * it, so they expect a video to have been loaded.
     */
    LinkedVideo linkedVideo;
    /**
     * Link set drawn as inactive markers when showVideoLinkSets is on; stations already linked in
     * the loaded video are left out of it.
     */
    private ArrayList<StationTimeLink> stationTimeLinks = new ArrayList<>();

    /**
     * Holds nineteen subgroups, one per imagery level 1 to 19 with the level in userData;
     * resetSatelliteImageDisplayGroup rebuilds them.
     */
    private Group satelliteImageGroup = new Group();

    @FXML
    private Pane locationPane;

    @FXML
    private Text locationText;

    /**
     * True only while the zoom slider is held; the zoom timeline ticks all the time it runs but
     * zooms only when this is set.
     */
    private boolean isZoomFromSlider = false;

    /**
     * Ticks every 300 ms while the slider is pressed, repeating the slider zoom so a held slider
     * keeps zooming.
     */
    private Timeline zoomTimeLine;
    /**
     * Contains the clicked point to start dragging.
     */
    private Point2D startDragPoint = new Point2D(0.0, 0.0);
    /**
     * Cursor saved when Control swaps in the hand cursor; null means nothing to restore on key
     * release.
     */
    private Cursor backedupCursor;
    // current zoom scale of the draw pane
    private double displayScale = 1.0;
    /**
     * to display the scale of the map
     */
    private double scaleMap;
    /**
     * Set to true when dragging the main map.
     */
    private boolean isDraggingMap = false;
    /**
     * Hash of the newest zoom timeline; the finish handler of any older timeline compares against
     * it and stops, so only the last zoom schedules a redraw.
     */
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

    /**
     * contain all line of the project.
     */
    private Group linesGroup = new Group();

    /**
     * contain all result of analysis (magnet, error display, annotation, etc ).
     */
    private Group dataGroup = new Group();

    private Group startGroup = new Group();

    private Group sectionGroup = new Group();
    /**
     * boolean request to center view then redraw is finished
     */
    private boolean willCenterView;
    private Group wallGroup = new Group();

    /**
     * Element being drawn between mouse press and release in CARTO mode; empty when no drawing is
     * in progress.
     */
    private Optional<Element> tempoElement = Optional.empty();

    /**
     * Equals (relativePositionMinX, relativePositionMinY): carto nodes are built in absolute map
     * coordinates and translated by minus this, and mouse positions get it added back before they
     * become element points.
     */
    private Point2D zeroShift;

    /**
     * current mode applied to original line.
     */
    private EditMode currentEditMode = EditMode.STICK;

    @FXML
    private ImageView magnetImageView;
    @FXML
    private ImageView focusImageView;

    @FXML
    private Spinner grisSizeSpinner;

    /**
     * Station of the magnet pressed when a constraint drag starts, read again when the mouse is
     * released.
     */
    private int tempoConstraintStationID;

    /**
     * Grip under the magnet when a spline was started with Shift; releaseMouseSplineTool merges
     * the new spline into it.
     */
    private SplineGrip inSplineGrip;

    /**
     * Cursor to restore when switching into CARTO mode; saved when leaving it.
     */
    private Cursor cartoCursor = Cursor.DEFAULT;

    /**
     * Colouring mode of the current lines, set by each line display method and read by
     * adjustThresholdAndRangePane to choose threshold or range labels.
     */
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
    /**
     * Imagery level currently shown: groups above it fade out, groups at or below fade in, and
     * only this level gets new downloads.
     */
    private int satImageThresholdLevel;
    @FXML
    private SimpleDoubleProperty videoProgressProperty = new SimpleDoubleProperty();

    /**
     * Player status at slider press, so release resumes playing only if it was playing before.
     */
    private MediaPlayer.Status statusMediaPlayer;
    /**
     * Incremented by each zoom; onZoomFinished redraws only if the value is still the one captured
     * at animation end, and resets it to 0.
     */
    private AtomicInteger zoomID = new AtomicInteger(0);
    private File videoFile;
    /**
     * Circle moved by positionMapVideoCursor; placeLinkedVideoCursor replaces it each time the
     * video layer is drawn.
     */
    private Circle linkedVideoCursor;

    /**
     * The video flags live as static fields on MainController, so these accessors read and write
     * state shared with the rest of the application.
     */
    public boolean isShowVideoLinkSets() {
        return MainController.showVideoLinkSets;
    }

    public void setShowVideoLinkSets(boolean showVideoLinkSets) {
        MainController.showVideoLinkSets = showVideoLinkSets;
    }

    public ArrayList<StationTimeLink> getStationTimeLinks() {
        return stationTimeLinks;
    }

    public void setStationTimeLinks(ArrayList<StationTimeLink> stationTimeLinks) {
        this.stationTimeLinks = stationTimeLinks;
    }

    public boolean isShowLinkedVideo() {
        return MainController.showLinkedVideo;
    }

    public void setShowLinkedVideo(boolean showLinkedVideo) {
        MainController.showLinkedVideo = showLinkedVideo;
    }

    public int getSatImageThresholdLevel() {
        return satImageThresholdLevel;
    }

    public ArrayList getOverlays() {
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

    /**
     * Called by FXML after injection. The sub-controllers are registered in core first because
     * collapseCenterPane and the bindings below reach them through core.
     */
    public void initialize(URL url, ResourceBundle rb) {
        //Assigns the sub-controllers to the context
        core.libraryController = libraryController;
        core.optionsController = optionsController;
        core.loopController = loopController;
        core.annotationController = annotationController;
        core.actionPaneController = actionPaneController;
        core.displayToolController = displayToolController;
        core.cartoToolController = cartoToolController;

        // The wheel zooms around the pointer through handleScroll.
        mainMapPane.setOnScroll(onScrollMap());
        // Width and height share one handler, so a resize changing both sides runs it twice.
        mainMapPane.widthProperty().addListener(onMainMapPaneSizeChanged());
        mainMapPane.heightProperty().addListener(onMainMapPaneSizeChanged());

        // The license label shows and hides with the loading indicator.
        checkingLicenseLabel.visibleProperty().bind(loadingProgressIndicator.visibleProperty());

        // Starts with every side pane collapsed; showProjectLibrary may reopen the library right
        // after.
        collapseCenterPane();

        //Zoom timeline
        zoomTimeLine = new Timeline(new KeyFrame(Duration.millis(300),
                ae -> handleZoomTimelineTick(ae)));
        // Runs until onZoomSliderReleased stops it; each tick zooms again while the slider is
        // held.
        zoomTimeLine.setCycleCount(Timeline.INDEFINITE);

        // Fills the provider list; its change listener is attached after selectFirst, so the
        // initial selection starts no image rebuild.
        initSatelliteProvider();

        // The auto-close indicator follows the auto-close check box.
        core.displayToolController.loopAutoCloseImageView.visibleProperty()
                .bind(core.loopController.loopAutoCloseCheckBox.selectedProperty());

        // The station action pane stays hidden until a station is clicked.
        core.actionPaneController.hideStationActionPane();

        if (core.settings.isShowProjectLibraryAtStart()) {
            showProjectLibrary();
        }

        // The provider choice is only reachable while satellite images are enabled in settings.
        satelliteProviderPane.visibleProperty().bind(core.settings.useSatelliteImageProperty());

        //Set initial parameters of groupe elementGroup
        elementGroup.setMouseTransparent(false);
        elementGroup.setId(MapElementType.GROUP.name());
        //Set initial parameters of groupe selectionRectangleGroup
        selectionRectangleGroup.setMouseTransparent(false);
        selectionRectangleGroup.setId(MapElementType.GROUP.name());

        magnetImageView.visibleProperty().bind(LinkProperties.magnetDisplayProperty());

        // Key handlers need focus; the icon shows when the map pane has it, and clicks and drags
        // request it.
        focusImageView.visibleProperty().bind(mainMapPane.focusedProperty());

        // The error frame follows the list, which showErrorPane and hideErrorPane toggle.
        errorBorderPane.visibleProperty().bind(dataErrorListView.visibleProperty());

        // Range -2000 to 2000, starting at 0 so both arrows step the grid. At either bound the
        // value stops changing, so no further grid steps fire.
        SpinnerValueFactory.IntegerSpinnerValueFactory spinnerValueFactory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(-2000, 2000, 0);
        grisSizeSpinner.setValueFactory(spinnerValueFactory);
        // Only the direction of each change matters: every step halves or doubles the grid factor.
        grisSizeSpinner.valueProperty().addListener(onSizeGridChanged());

        // The link edit pane starts collapsed at zero width until edit mode is checked.
        editModeAnchorPane.setPrefWidth(0);

        // Several links can be selected and removed at once.
        videoLinkListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // These LinkProperties triggers let other classes request work without a reference to this
        // controller: they set a property, the listener here acts and resets it so the next
        // request fires again.
        LinkProperties.displayElementsTriggerProperty().addListener(onTriggerElementDisplay());

        LinkProperties.resetSelectedElementsDisplayGroupTriggerProperty().addListener(onResetSelectedElementDisplayGroup());

        LinkProperties.updateDisplySelectedElementsTriggerProperty().addListener(onUpdateSelectedElements());

        LinkProperties.updateDisplayedSplineElementProperty().addListener(onUpdateDisplayedSplineElement());

        LinkProperties.updateSelectedFromReferenceChangeTriggerProperty().addListener(onUpdateSelectedFromReferenceChange());

        LinkProperties.removeSplineGripTriggerProperty().addListener(onRemoveSplineGrip());

        LinkProperties.updateSatImageInfoTriggerProperty().addListener((observable, oldValue, newValue) ->
                handleUpdateSatImageInfoTrigger(observable, oldValue, newValue));
    }

    /**
     * Tick of the zoom timeline: while the zoom slider is held, the map keeps zooming by the
     * slider's value.
     */
    private void handleZoomTimelineTick(ActionEvent event) {
        if (isZoomFromSlider) {
            zoomFromSliderValue();
        }
    }

    /**
     * Listener of the satellite image info trigger: passes the new value on to the info update.
     */
    private void handleUpdateSatImageInfoTrigger(ObservableValue<?> observable, Boolean oldValue, Boolean newValue) {
        onUpdateSatImageInfo(newValue);
    }

    /**
     * The label update is deferred to the FX thread with runLater; setting the trigger back to
     * false inside it lets the next true fire the listener again.
     */
    private void onUpdateSatImageInfo(Boolean n) {
        if (n) {
            Platform.runLater(() -> {
                core.mainController.setSatImageDownloadText(String.valueOf(SatelliteImage.getLoadingImages()));
                core.mainController.setSatImageThresholdLevelText(String.valueOf(satImageThresholdLevel));
                LinkProperties.updateSatImageInfoTriggerProperty().set(false);
            });
        }
    }

    /**
     * Going up the spinner calls onGridScaleBiggerClicked, which halves gridScaleFactor for a
     * finer grid; going down doubles it. A null old or new value changes nothing.
     */
    private ChangeListener onSizeGridChanged() {
        return (observableValue, oldValue, newValue) -> {
            if (newValue != null && oldValue != null) {
                if ((Integer) newValue > (Integer) oldValue) {
                    onGridScaleBiggerClicked();
                } else {
                    onGridScaleSmallerClicked();
                }
            }
        };
    }

    /**
     * Removes the grip from its parent spline, refreshes the grip node and the spline's main node,
     * and clears the trigger in finally even if a cast throws; the null write fires this listener
     * again, which the null guard ignores.
     */
    private ChangeListener onRemoveSplineGrip() {
        return (observableValue, oldValue, newValue) -> {
            if (newValue != null) {
                try {
                    SplineGrip splineGrip = (SplineGrip) newValue;

                    ((SplineElement) splineGrip.getParent()).getSplineGrips().remove(splineGrip);
                    splineGrip.updateMainNode();
                    splineGrip.getParent().updateMainNode();
                } finally {
                    LinkProperties.setRemoveSplineGripTrigger(null);
                }
            }
        };
    }

    /**
     * Reshapes every selected element from the old to the new reference quad of the selection
     * rectangle; only the first entry of the map is used.
     */
    private ChangeListener onUpdateSelectedFromReferenceChange() {
        return (observableValue, oldValue, newValue) -> {
            if (newValue != null) {
                try {
                    HashMap<QuadReference, QuadReference> map = (HashMap<QuadReference, QuadReference>) newValue;
                    core.mainCaveFile.getElements()
                            .stream()
                            .filter(Element::isSelected)
                            .forEach(o -> {
                                // The same first key is looked up for each element, so all
                                // selected elements get the same transform.
                                QuadReference key = map.keySet().stream().findFirst().get();
                                o.changeFromSelectionRectangle(key, map.get(key));
                            });

                } finally {
                    LinkProperties.setUpdateSelectedFromReferenceChangeTrigger(null);
                }
            }
        };
    }

    /**
     * Redraws the spline passed through the trigger, then resets the trigger to null so the same
     * spline can be sent again.
     */
    private ChangeListener onUpdateDisplayedSplineElement() {
        return (observableValue, oldValue, newValue) -> {
            if (newValue != null) {
                try {
                    updateDisplayedSplineElement((SplineElement) newValue);
                } finally {
                    LinkProperties.setUpdateDisplayedSplineElement(null);
                }
            }
        };
    }

    /**
     * Wrappers that let the listeners be registered in initialize while the logic stays in the
     * handle methods below.
     */
    private ChangeListener<? super Boolean> onUpdateSelectedElements() {
        return (observable, oldValue, newValue) -> handleUpdateSelectedElements(observable, oldValue, newValue);
    }

    private ChangeListener<? super Boolean> onResetSelectedElementDisplayGroup() {
        return (observable, oldValue, newValue) -> handleResetSelectedElementDisplayGroup(observable, oldValue, newValue);
    }

    private ChangeListener<? super Boolean> onTriggerElementDisplay() {
        return (observable, oldValue, newValue) -> handleTriggerElementDisplay(observable, oldValue, newValue);
    }

    /*
     * The three trigger listeners below act when their trigger turns true and then set it back
     * to false, so that the next request is a change again and fires once more.
     */
    private void handleUpdateSelectedElements(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (Boolean.TRUE.equals(newValue)) {
            updateDisplaySelectedElements();
            LinkProperties.updateDisplySelectedElementsTriggerProperty().set(false);
        }
    }

    private void handleResetSelectedElementDisplayGroup(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (Boolean.TRUE.equals(newValue)) {
            resetSelectedElementDisplayGroup();
            LinkProperties.resetSelectedElementsDisplayGroupTriggerProperty().set(false);
        }
    }

    private void handleTriggerElementDisplay(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (Boolean.TRUE.equals(newValue)) {
            displayElements();
            LinkProperties.displayElementsTriggerProperty().set(false);
        }
    }

    /**
     * One entry per provider constant, stored by name; handleSatelliteProviderChanged turns the
     * name back into the constant with valueOf.
     */
    private void initSatelliteProvider() {
        for (SatelliteImageProvider provider : SatelliteImageProvider.values()) {
            satelliteProviderChoiceBox.getItems().add(provider.name());
        }
        satelliteProviderChoiceBox.getSelectionModel().selectFirst();
        satelliteProviderChoiceBox.valueProperty().addListener(onSatelliteProviderChanged());
    }

    /**
     * Applies loaded settings to the UI; the section font is derived as 1.3 times the base size,
     * e.g. 12 gives 15.6.
     */
    void updateUIMapFromSettings() {
        core.optionsController.updateUIOptionsFromSettings();
        core.settings.fontSizeSection = core.settings.getFontSize() * 1.3;

        // Selecting the saved provider fires handleSatelliteProviderChanged when it differs, which
        // may rebuild the image set.
        satelliteProviderChoiceBox.getSelectionModel().select(core.settings.satelliteImageProvider);

        //Updates Libraries Panel
        core.libraryController.updateUIMapFromSettings();

        //Updates Map display Panel
        core.displayToolController.synchronizeDisplayToggleLabel();

    }

    /**
     * Each side pane fades out and becomes mouse transparent so it no longer catches clicks while
     * fading; the buttons that reopen them fade in, and the panes leave centerVBox so it shrinks.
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
        // showProjectLibrary re-adds a pane before fading it in, so removal here is undone there.
        centerVBox.getChildren().remove(core.loopController.loopsPane);
        centerVBox.getChildren().remove(core.libraryController.projectsPane);
        centerVBox.getChildren().remove(core.annotationController.annotationsPane);

    }

    /**
     * Positions the annexe panes relative to the current map pane size.
     */
    void repositionMapAnnexePanes() {
        // The side VBox is right-aligned with the padding, 34 pixels below the top.
        centerVBox.setLayoutX(mainMapPane.getWidth() - centerVBox.getMaxWidth() - SCALEPANE_RIGHT_PADDING);
        centerVBox.setLayoutY(34);
        // The video pane is sized to cover the whole map pane.
        if (mainMapPane != null && core.mainController != null) {
            core.mainController.videoBorderPane.setPrefWidth(mainMapPane.getWidth());
            core.mainController.videoBorderPane.setPrefHeight(mainMapPane.getHeight());
        }
        // Search and location panes sit the edit pane's width from the right edge.
        searchPane.setLayoutX(mainMapPane.getWidth() - VIDEOLINKEDITMODEANCHORPANEWIDTH);
        locationPane.setLayoutX(mainMapPane.getWidth() - VIDEOLINKEDITMODEANCHORPANEWIDTH);

        scalePane.setLayoutX(mainMapPane.getWidth() - scalePane.getWidth() - 10);
        scalePane.setLayoutY(mainMapPane.getHeight() - scalePane.getHeight() - SCALEPANE_BOTTOM_PADDING);

        // The error list is centred; its vertical centring uses the max height because its
        // preferred height switches between 0 and 200.
        dataErrorListView.setLayoutX(mainMapPane.getWidth() / 2 - dataErrorListView.getWidth() / 2);
        dataErrorListView.setLayoutY(mainMapPane.getHeight() / 2 - dataErrorListView.getMaxHeight() / 2);
        loadingProgressIndicator.setLayoutX(mainMapPane.getWidth() / 2 - loadingProgressIndicator.getMinWidth() / 2);
        loadingProgressIndicator.setLayoutY(mainMapPane.getHeight() / 2 - loadingProgressIndicator.getMinHeight() / 2);

        // The license label sits under the indicator, half the indicator height plus 20 pixels
        // below the centre.
        checkingLicenseLabel.setLayoutX(mainMapPane.getWidth() / 2 - checkingLicenseLabel.getMinWidth() / 2);
        checkingLicenseLabel.setLayoutY(mainMapPane.getHeight() / 2 - checkingLicenseLabel.getMinHeight() / 2 + loadingProgressIndicator.getMinHeight() / 2 + 20);

    }

    /**
     * Empties the results table and search box, then rewinds every search pulse to its first frame
     * before stopping it so nodes return to normal size, and removes glow from nodes whose ID
     * carries SELECTED.
     */
    @FXML
    private void onClearSearchBox() {
        core.actionPaneController.clearTable();
        searchBoxMapTextField.setText("");

        selectionTransitions.forEach(s -> {
            s.jumpTo(Duration.ZERO);
            s.stop();
        });

        stationGroup.getChildren().filtered(s -> s.getId() != null && s.getId()
                .contains(MapElementType.SELECTED.name())).forEach(s -> s.setEffect(null));
    }

    
    @FXML
    private void onSearchMap(){
        //find information in the map and select the corresponding station & Nodes
        String searchtext = searchBoxMapTextField.getText().trim().toLowerCase();
        // Case-insensitive substring search over the shot's text fields and over numbers rendered
        // with String.valueOf, so "12" matches an azimuth of 112.5 or an ID of 312. Each match
        // adds its shot to the action table and pulses its station nodes.
        core.mainCaveFile.getSurveyData().stream().filter(s -> s.getName().toLowerCase().contains(searchtext)
                || s.getComment().toLowerCase().contains(searchtext)
                || s.getColor().toLowerCase().contains(searchtext)
                || s.getDate().toLowerCase().contains(searchtext)
                || s.getExplorer().toLowerCase().contains(searchtext)
                || s.getSection().toLowerCase().contains(searchtext)
                || s.getProfileType().toLowerCase().contains(searchtext)
                || s.getType().toLowerCase().contains(searchtext)
                || String.valueOf(s.getAzimut()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getClosureToID()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getDepth()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getDown()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getFromID()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getID()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getInclination()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getLatitude()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getLeft()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getLength()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getLongitude()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getRight()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getLeft()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getUp()).toLowerCase().contains(searchtext)    ).forEach(s -> {
                    // selectStation only adds the table row; selectNodes starts the pulse on the
                    // drawn station nodes.
                    selectStation(s.getID());
                    selectNodes(s.getID());
                });
    }

    
    /**
     * Builds the error report in a builder task and fills the list on the FX thread: the pane
     * shows when errors exist and hides otherwise. Every end state removes the task from the
     * builder.
     */
    public void fillDataErrorList(){
        Task fillDataErrorListTask = new Task() {
            @Override
            protected Object call() throws Exception {
                if(Constant.PROFILING_CORE) Profiling.startClock("errorReportBuild");
                ArrayList<DataError> reportlist = core.mainCaveFile.reportError();
                if(Constant.PROFILING_CORE) Profiling.getClock("errorReportBuild", "End");
                Platform.runLater(() -> {
                    dataErrorListView.getItems().clear();
                    // The list is cleared first, so a second run replaces rather than appends.
                    if (!reportlist.isEmpty()) {
                        reportlist.forEach((item) -> dataErrorListView.getItems().add(item.getDescription()));
                        showErrorPane();
                    } else {
                        hideErrorPane();
                    }
                });
                return null;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                builder.removeTask(this);
            }

            @Override
            protected void failed() {
                super.failed();
                builder.removeTask(this);
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                builder.removeTask(this);
            }
        };
        builder.executeTask(fillDataErrorListTask, "Data Error Analysis");
    }

    
    /**
     * Shown at 200 pixels high and made clickable.
     */
    private void showErrorPane(){
        dataErrorListView.setPrefHeight(200);
        dataErrorListView.setVisible(true);
        dataErrorListView.setMouseTransparent(false);
    }

    
    /**
     * Preferred height 0 and mouse transparency keep the hidden list from taking space or blocking
     * clicks on the map.
     */
    public void hideErrorPane(){
        dataErrorListView.setPrefHeight(0);
        dataErrorListView.setVisible(false);
        dataErrorListView.setMouseTransparent(true);
    }

    
    /**
     * Does nothing without data, so the last scale bar values stay.
     */
    private void setScaleInfo(){
        if (!core.mainCaveFile.hasData()) {
            return;
        }
        // Takes the first scale step whose on-screen length fits 150 pixels, e.g. at displayScale
        // 2 a step of 100 gives 200 pixels and is skipped, a next step of 50 gives 100 pixels and
        // is used; the loop stops at the last step.
        int i= 0;
        while( getLengthScale(com.garribex.ariane.Constant.SCALE_STEPS[i])> RECTANGLESCALEMAXWIDTH && i < com.garribex.ariane.Constant.SCALE_STEPS.length-1 ) i++;
        // If even the last step is too long, the bar image is hidden and its width capped at 150.
        rectangleScale.setVisible(!(getLengthScale(com.garribex.ariane.Constant.SCALE_STEPS[i])> RECTANGLESCALEMAXWIDTH));
        rectangleScale.setFitWidth(Math.min(getLengthScale(com.garribex.ariane.Constant.SCALE_STEPS[i]),RECTANGLESCALEMAXWIDTH));
        // The label shows the chosen step with the file's unit.
        scaleInfoLabel.setText(com.garribex.ariane.Constant.SCALE_STEPS[i] + " " + core.mainCaveFile.getUnit());
        // Kept for grid labels and for the snapshot resolution.
        scaleMap =  com.garribex.ariane.Constant.SCALE_STEPS[i];
    }

    
    /**
     * Converts a length in map units to screen pixels at the current zoom.
     */
    private double getLengthScale(double value){
        return value * displayScale;
    }

    
    /**
     * Hides the scale pane without data; otherwise refreshes it and shows it per the showScale
     * setting.
     */
    void displayScale(){
        if(!core.mainCaveFile.hasData()){ scalePane.setVisible(false); return; };
        setScaleInfo();
        scalePane.setVisible(core.settings.showScale);
    }

    
    /**
     * Removes the previous grid, then draws lines every scale-bar width times gridScaleFactor
     * pixels, aligned so one vertical and one horizontal line pass through the first start; labels
     * count spacings from that start.
     */
    void displayGrid(){
        mainMapPane.getChildren().removeIf(s -> s.getId() != null && s.getId().contains(MapElementType.GRID.name()));
        // A zero bar width would make the loops below never advance, so the grid is skipped then.
        if(!core.mainCaveFile.hasData() || !core.settings.showGrid || rectangleScale.getFitWidth() == 0.0) return;
        final double cgw, cgh;
        cgw = mainMapPane.getWidth();
        cgh = mainMapPane.getHeight();
        final Color br;
        // Lines contrast with the background colour, or are near-white over satellite imagery.
        if(!core.settings.showSatelliteImagery) br = Utils.chooseWorBforBestContrast(core.settings.backgroundColor);
        else br = Color.WHITESMOKE;
        
        // First start in drawPane coordinates, then in mainMapPane coordinates where the grid
        // lines are drawn.
        Point2D firststartCoordinatesMapPane = getDisplayCoordinates(core.mainCaveFile.getFirstStartId());
        Point2D firststartCoordinatesMainPane = drawPane.localToParent(firststartCoordinatesMapPane);
        // The largest multiple of the spacing not beyond the start; the remainder becomes the
        // offset, e.g. a start at x 230 with spacing 100 gives 200 and shift 30, so lines fall at
        // 30, 130 and 230.
        double integerPartX = Math.floor(firststartCoordinatesMainPane.getX() / rectangleScale.getFitWidth()/ LinkProperties.gridScaleFactor) * rectangleScale.getFitWidth()* LinkProperties.gridScaleFactor;
        double integerPartY = Math.floor(firststartCoordinatesMainPane.getY() / rectangleScale.getFitWidth()/ LinkProperties.gridScaleFactor) * rectangleScale.getFitWidth()* LinkProperties.gridScaleFactor;
        double shiftX = firststartCoordinatesMainPane.getX() - integerPartX;
        double shiftY = firststartCoordinatesMainPane.getY() - integerPartY;
        // In that example ct starts at -2, so labels read -2, -1 and 0 spacings and the line
        // through the start reads 0.
        int ct = (int) -Math.floor(firststartCoordinatesMainPane.getX() / rectangleScale.getFitWidth()/ LinkProperties.gridScaleFactor); // counter for the text 0+destination
        final double GRIDSTROKEWIDTH = 0.5;
        for(double x=0; x< cgw ; x += rectangleScale.getFitWidth() * LinkProperties.gridScaleFactor){ // draw on x 
            Line line = new Line();
            line.setStartX(x + shiftX);
            line.setStartY(0);
            line.setEndX(x + shiftX);
            line.setEndY(cgh);
            line.setStroke(br);
            line.setStrokeWidth(GRIDSTROKEWIDTH);
            line.setId(MapElementType.GRID.name());
            // Inserted at index 1 rather than appended, so the grid goes right after the first
            // child of mainMapPane and below the later ones.
            mainMapPane.getChildren().add(1, line);
            Text text = new Text();
            text.setFill(br);
            text.setFont(new Font(10));
            // A label is the count times scaleMap times the grid factor, in map units with two
            // decimals.
            text.setText(String.format("%.2f", ct * scaleMap * LinkProperties.gridScaleFactor));
            text.setLayoutX(x + shiftX);
            text.setLayoutY(20);
            // Vertical-line labels are rotated to run along the line at the top of the pane.
            text.setRotate(90);
            text.setId(MapElementType.GRID.name());
            mainMapPane.getChildren().add(1, text);
            ct++;
        }
        ct = (int) -Math.floor(firststartCoordinatesMainPane.getY() / rectangleScale.getFitWidth()/ LinkProperties.gridScaleFactor);// counter for the text 0+destination
        for(double y=0; y< cgh ; y += rectangleScale.getFitWidth() * LinkProperties.gridScaleFactor){ //draw on y
            Line line = new Line();
            line.setStartY(y + shiftY);
            line.setStartX(0);
            line.setEndY(y + shiftY);
            line.setEndX(cgw);
            line.setStroke(br);
            line.setStrokeWidth(GRIDSTROKEWIDTH);
            line.setId(MapElementType.GRID.name());
            mainMapPane.getChildren().add(1,line);
            Text text = new Text();
            text.setFill(br);
            text.setFont(new Font(10));
            // The count is negated for horizontal lines so labels grow upward while screen y grows
            // downward.
            text.setText(String.format("%.2f", -ct * scaleMap * LinkProperties.gridScaleFactor));
            text.setLayoutY(y + shiftY );
            // Horizontal-line labels sit 30 pixels in from the right edge.
            text.setLayoutX(cgw -30);
            text.setId(MapElementType.GRID.name());
            mainMapPane.getChildren().add(1,text);
            ct++;
        }
        // Fades the new grid in; zoom and drag fade it out.
        mainMapPane.getChildren().stream().filter(s-> s.getId() != null && s.getId().contains(MapElementType.GRID.name())).forEach(Utils::nodeFadeInFast);
        // The scale pane is placed again at the bottom right.
        scalePane.setLayoutX(mainMapPane.getWidth() - scalePane.getWidth() - SCALEPANE_RIGHT_PADDING);
        scalePane.setLayoutY(mainMapPane.getHeight() - scalePane.getHeight() - SCALEPANE_BOTTOM_PADDING);
    }

    /**
     * Halves the grid factor with a floor of 0.1: 1, 0.5, 0.25, 0.125, then 0.1.
     */
    private void onGridScaleBiggerClicked(){
        LinkProperties.gridScaleFactor *= 0.5;
        LinkProperties.gridScaleFactor = Math.max(0.1, LinkProperties.gridScaleFactor);
        displayScale();
        displayGrid();
    }

    
    /**
     * Doubles the grid factor with a ceiling of 1.
     */
    private void onGridScaleSmallerClicked(){
        LinkProperties.gridScaleFactor *= 2;
        LinkProperties.gridScaleFactor = Math.min(1, LinkProperties.gridScaleFactor);
        displayScale();
        displayGrid();
    }

    /**
     * Pressing the slider starts the repeating zoom.
     */
    @FXML
    private void onZoomSliderPressed(){
        isZoomFromSlider = true;
        zoomTimeLine.play();
    }

    /**
     * Release stops the repeats, springs the slider back to 0 and redraws the labels for the new
     * scale.
     */
    @FXML
    private void onZoomSliderReleased(){
        zoomTimeLine.stop();
        zoomSlider.setValue(0);
        isZoomFromSlider = false;
        displayData();
    }

    
    /**
     * Zooms around the pane centre by 1 plus half the slider value, e.g. 0.4 zooms in by 1.2 per
     * tick and -0.4 out by 0.8.
     */
    private void zoomFromSliderValue(){
        Platform.runLater(() ->{
            zoomMap(1 + zoomSlider.getValue() / 2, mainMapPane.getWidth() / 2, mainMapPane.getHeight() / 2 );
        });
    }

    
    private EventHandler<ScrollEvent> onScrollMap(){
        return (ScrollEvent event) -> {
            handleScroll(event);
        };
    }

    /**
     * The mouse wheel zooms around the pointer by the zoom buttons' factor: up zooms in, down zooms
     * out. A scroll without vertical delta (sideways) does not zoom.
     */
    private void handleScroll(ScrollEvent event) {
        if (event.getDeltaY() == 0) {
            return;
        }
        zoomMap(event.getDeltaY() > 0 ? com.garribex.ariane.Constant.ZOOM_FACTOR : 1.0 / com.garribex.ariane.Constant.ZOOM_FACTOR, event.getX(), event.getY());
        event.consume();
    }

    
    /**
     * compareAndExchange resets zoomID to 0 only if no other zoom began since localZoomID was
     * read; otherwise this pass is dropped. Labels, starts and sections are rebuilt since their
     * 1/displayScale scale was fixed when created.
     */
    private void onZoomFinished(int localZoomID){
        Platform.runLater(() ->{
            if (zoomID.compareAndExchange(localZoomID, 0) == localZoomID) {
                if(Constant.PROFILING_CORE) Profiling.startClock("zoomMapFinished");
                
                resizeNodes(); // resize and reposition the nodes due to the new scale
                if(Constant.PROFILING_CORE) Profiling.getClock("zoomMapFinished", "resizeNodes");
                
                resizeElementNodes(); 
                if(Constant.PROFILING_CORE) Profiling.getClock("zoomMapFinished", "resizeElementNodes");
                
                updateDisplayedInteractiveElement(true); // update the list of interactive element to be displayed
                if(Constant.PROFILING_CORE) Profiling.getClock("zoomMapFinished", "updateDisplayedInteractiveElement");
                //Redraw the not resize node
                if (core.settings.showData) {
                    // The remaining layers are redrawn only when their display setting is on.
                    displayData();
                }
                if (core.settings.showStart) {
                    displayStart();
                }
                if (core.settings.showSection) {
                    displaySection();
                }
                // The scale bar and grid follow the new scale.
                setScaleInfo();
                if (core.settings.showGrid) {
                    displayGrid();
                }
                if (core.settings.showSatelliteImagery) {
                    // Imagery level and downloads are recomputed for the new zoom.
                    updateSatelliteImageVisibility(true);
                }
                if(Constant.PROFILING_CORE) Profiling.getClock("zoomMapFinished", "OtherDisplays");
            }
        });
    }

    
    private EventHandler<ActionEvent> onZoomAnimationFinished(){
        return (ActionEvent event) -> {
            handleZoomAnimationFinished(event);
        };
    }

    /**
     * Only the latest zoom animation (see lastAnimationHash) goes on; one overtaken by a newer zoom
     * ends here. Strokes are adjusted at once, unless lines are being rebuilt. The full redraw
     * waits one more animation time and is dropped by onZoomFinished if another zoom began.
     */
    private void handleZoomAnimationFinished(ActionEvent event) {
        if (event.getSource() == null || event.getSource().hashCode() != lastAnimationHash.get()) {
            return;
        }
        if (displayLinesLock.isNotLocked()) {
            adjustStrokeWidthOnZoom();
        }
        // The current zoom ID is captured now; the delayed call below compares it again.
        int localZoomID = zoomID.get();
        new Timeline(new KeyFrame(Duration.millis(DURATIONZOOMANIMATION), e -> onZoomFinished(localZoomID))).play();
    }

    
    //Resize elements
    private void resizeElementNodes(){
        // Each carto group is resized only when its lock is free; a group being rebuilt is
        // skipped.
        if(displayElementLock.tryLock()){
            elementGroup.getChildren().forEach(this::resizeElementNode);
            displayElementLock.unlock();
        }
        if(displayElementTempoLock.tryLock()){
            elementTempoGroup.getChildren().forEach(this::resizeElementNode);
            displayElementTempoLock.unlock();
        }
    }

    
    /**
     * Synchronized; a zoom requested while not ready or while the data or station layer is rebuilt
     * is dropped rather than queued.
     */
    private synchronized void zoomMap(double scaleFactor, double centerx, double centery) {
        if(!core.isReadyForDisplay) return;
        if(!displayDataLock.isNotLocked()) return;
        if(!displayStationLock.isNotLocked()) return;
        // Marks a new zoom so redraws scheduled by earlier ones give up.
        zoomID.incrementAndGet();
        if(displaySectionLock.isNotLocked()) {}
        if(displayStationLock.isNotLocked()) {}
        if(displayStationLock.isNotLocked()) {}
        if(displayStartLock.isNotLocked()) {}
        if(displayDataLock.isNotLocked()) {}

        // The grid fades out while zooming; onZoomFinished draws it again.
        mainMapPane.getChildren().stream().filter(s-> s.getId() != null && s.getId().contains(MapElementType.GRID.name())).forEach(Utils::nodeFadeOutFast);
        // displayScale takes the new factor at once, while the animation still runs.
        displayScale *= scaleFactor;
        //zoom Transform

        Scale scale = new Scale();
        // The pivot is the pointer converted into drawPane coordinates, so the point under the
        // pointer stays put.
        scale.setPivotX(drawPane.parentToLocal(centerx, centery).getX());
        scale.setPivotY(drawPane.parentToLocal(centerx, centery).getY());
        scale.setX(scaleFactor);
        scale.setY(scaleFactor);
        
        if(Constant.PROFILING_CORE) Profiling.startClock("zoomMap");
        
        // Transforms accumulate: each zoom appends a Scale, and only centerView clears the list.
        drawPane.getTransforms().add(scale);
        if(Constant.PROFILING_CORE) Profiling.getClock("zoomMap", "ResizedLineAndWall");
        
        // Animates the new Scale from 1 to its factor over the animation time, so the map grows
        // smoothly instead of jumping.
        Timeline timeline = new Timeline();
        timeline.setCycleCount(1);
        timeline.setAutoReverse(false);
        final KeyValue kvx = new KeyValue(scale.xProperty(), 1); 
        final KeyValue kvy = new KeyValue(scale.yProperty(), 1);
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(0), kvx));
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(0), kvy));
        final KeyValue kvxa = new KeyValue(scale.xProperty(), scaleFactor); 
        final KeyValue kvya = new KeyValue(scale.yProperty(), scaleFactor);
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(DURATIONZOOMANIMATION), kvxa));
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(DURATIONZOOMANIMATION), kvya));
        timeline.setOnFinished(onZoomAnimationFinished());
        
        // Remembered so the finish handler can tell whether this is still the newest zoom.
        lastAnimationHash.set(timeline.hashCode());
        timeline.play();
    }

    
    
    /**
     * adjust the stroke on line when scaling
     */
    private void adjustStrokeWidthOnZoom(){
        
        // Lines and interaction curves take the full line thickness over displayScale, walls half
        // of it, and KML groups adjust themselves from displayScale.
        linesGroup.getChildren().forEach(s -> ((Shape)s).setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale));
        drawPane.getChildren().stream().filter(node -> node.getId() != null && node.getId().contains(MapElementType.INTERACTIONCURVE.name())).forEach(s -> ((QuadCurve)s).setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale));
        wallGroup.getChildren().forEach(s -> ((Polyline)s).setStrokeWidth(((core.settings.getStrokeThicknessLine() / 2) / displayScale)));
        aggregationElementsGroup.getChildren().stream().filter(s -> s.getClass().equals(KMLLineStringGroup.class)).forEach((group) -> ((KMLLineStringGroup) group).adjustPolylineLineStrokeWidth(displayScale));
        aggregationElementsGroup.getChildren().stream().filter(s -> s.getClass().equals(KMLPointGroup.class)).forEach((group) -> ((KMLPointGroup) group).adjustPointRadius(displayScale));
    }

    // Adapts stroke widths and grip sizes of a drawing element to the current display scale
    private void resizeElementNode(Node node) {
        // userData holds the model object; together with the node's class it tells which part of
        // which element the node draws. Nodes without userData are left alone.
        if (node.getUserData() == null) {
            return;
        }

        // With relative carto sizing the stroke is divided by displayScale to keep its screen
        // width; otherwise it is the style thickness times the page factor and grows with the map.
        if ((node.getUserData().getClass() == SplineElement.class || node.getUserData().getClass() == LineElement.class
                || node.getUserData().getClass() == LinkedSurfaceElement.class) && node.getClass() == HermiteSplineWithTangent.class) {
            ((HermiteSplineWithTangent) node).setStrokeWidth((core.settings.isRelativeSizeCarto() ? ((Element) node.getUserData()).getStyle().getStrokeThickness().doubleValue() / displayScale
                    : core.mainCaveFile.getPageFactor() * ((Element) node.getUserData()).getStyle().getStrokeThickness().doubleValue()));
        }

        // Constraint lines keep the constraint style's screen width.
        if (node.getUserData().getClass() == Constraint.class && node.getClass() == Line.class) {
            ((Line) node).setStrokeWidth(Styles.CONSTRAINT.getStrokeThickness() / displayScale);
        }
        if (node.getUserData().getClass() == EllipseElement.class && node.getClass() == Ellipse.class) {
            ((Ellipse) node).setStrokeWidth(core.settings.isRelativeSizeCarto() ? ((EllipseElement) node.getUserData()).getStyle().getStrokeThickness().doubleValue() / displayScale
                    : core.mainCaveFile.getPageFactor() * ((EllipseElement) node.getUserData()).getStyle().getStrokeThickness().doubleValue());
        }
        // Rectangles, page frames and plain lines follow the same relative or page-based rule as
        // splines.
        if (node.getUserData().getClass() == RectangleElement.class && node.getClass() == Rectangle.class) {
            ((Rectangle) node).setStrokeWidth(
                    (core.settings.isRelativeSizeCarto() ? ((RectangleElement) node.getUserData()).getStyle().getStrokeThickness().doubleValue() / displayScale
                            : core.mainCaveFile.getPageFactor() * ((RectangleElement) node.getUserData()).getStyle().getStrokeThickness().doubleValue()));
        }
        if (node.getUserData().getClass() == PageRectangle.class && node.getClass() == Rectangle.class) {
            ((Rectangle) node).setStrokeWidth((core.settings.isRelativeSizeCarto() ? ((PageRectangle) node.getUserData()).getStyle().getStrokeThickness().doubleValue() / displayScale
                    : core.mainCaveFile.getPageFactor() * ((PageRectangle) node.getUserData()).getStyle().getStrokeThickness().doubleValue()));
        }
        if (node.getUserData().getClass() == LineElement.class && node.getClass() == Line.class) {
            ((Line) node).setStrokeWidth((core.settings.isRelativeSizeCarto() ? ((LineElement) node.getUserData()).getStyle().getStrokeThickness().doubleValue() / displayScale
                    : core.mainCaveFile.getPageFactor() * ((LineElement) node.getUserData()).getStyle().getStrokeThickness().doubleValue()));
        }

        // Magnet
        if (node.getUserData().getClass() == Magnet.class && node.getClass() == Circle.class) {
            ((Circle) node).setStrokeWidth(Styles.MAGNET.getStrokeThickness() / displayScale);
            ((Circle) node).setRadius(6.0 * LinkProperties.gridScaleFactor / displayScale / 2);
        }
        // Magnets get radius 6 times the grid factor over displayScale over 2, e.g. 1.5 at factor
        // 1 and scale 2; link points use 6 times factor over scale, and grips are squares of 9
        // (spline grips) or 5 pixels re-centred on their position.
        if (node.getUserData().getClass() == StationMagnet.class && node.getClass() == Circle.class) {
            ((Circle) node).setStrokeWidth(Styles.MAGNET.getStrokeThickness() / displayScale);
            ((Circle) node).setRadius(6.0 * LinkProperties.gridScaleFactor / displayScale / 2);
        }

        // Link point
        if (node.getUserData().getClass() == LinkPoint.class && node.getClass() == Circle.class) {
            ((Circle) node).setRadius(6.0 * LinkProperties.gridScaleFactor / displayScale);
        }
        // spline grip
        if (node.getUserData().getClass() == SplineGrip.class && node.getClass() == Rectangle.class) {
            ((Rectangle) node).setX(((SplineGrip) node.getUserData()).getPositionX() - (9.0 * LinkProperties.gridScaleFactor / displayScale / 2));
            ((Rectangle) node).setY(((SplineGrip) node.getUserData()).getPositionY() - (9.0 * LinkProperties.gridScaleFactor / displayScale / 2));
            ((Rectangle) node).setHeight(9.0 * LinkProperties.gridScaleFactor / displayScale);
            ((Rectangle) node).setWidth(9.0 * LinkProperties.gridScaleFactor / displayScale);

            ((Rectangle) node).setStrokeWidth(Styles.GRIP.getStrokeThickness() * LinkProperties.gridScaleFactor / displayScale);
        }
        // grip
        if (node.getUserData().getClass() == Grip.class && node.getClass() == Rectangle.class) {
            ((Rectangle) node).setX(((Grip) node.getUserData()).getPositionX() - (5.0 * LinkProperties.gridScaleFactor / displayScale / 2));
            ((Rectangle) node).setY(((Grip) node.getUserData()).getPositionY() - (5.0 * LinkProperties.gridScaleFactor / displayScale / 2));
            ((Rectangle) node).setHeight(5.0 * LinkProperties.gridScaleFactor / displayScale);
            ((Rectangle) node).setWidth(5.0 * LinkProperties.gridScaleFactor / displayScale);

            ((Rectangle) node).setStrokeWidth(Styles.GRIP.getStrokeThickness() * LinkProperties.gridScaleFactor / displayScale);
        }
        // tangent grip to spline
        if (node.getUserData().getClass() == TangentGrips.class && node.getClass() == Line.class) {
            ((Line) node).setStrokeWidth(Styles.TANGENTGRIP.getStrokeThickness() * LinkProperties.gridScaleFactor / displayScale);
        }
    }

    /**
     * Resizes existing station, video, line and wall nodes for the current displayScale; each
     * layer whose lock is held by a rebuild is skipped.
     */
    private synchronized void resizeNodes() {
        if (Constant.PROFILING_CORE) {
            Profiling.startClock("resizeNodes");
        }

        // Only drawn when stations are shown, and only when no station task holds the lock.
        if (core.settings.showStation && displayStationLock.tryLock()) {
            stationGroup.getChildren().forEach(node -> {
                // Unlocked stations are circles, locked ones squares, as told by their ID suffix.
                if (node.getId().contains(MapElementType.UNLOCKED.name())) {
                    ((Circle) node).setRadius(core.settings.getStationRadius() / displayScale);
                } else {
                    Rectangle rect = ((Rectangle) node);
                    // The centre is taken before resizing, so the square can be re-centred: the
                    // new x is the centre minus the new width over 2.
                    Point2D center = new Point2D(rect.getX() + rect.getWidth() / 2, rect.getY() + rect.getHeight() / 2);
                    ((Rectangle) node).setWidth(core.settings.getStationRadius() * 2.0 / displayScale);
                    ((Rectangle) node).setHeight(core.settings.getStationRadius() * 2.0 / displayScale);
                    ((Rectangle) node).setX(center.getX() - rect.getWidth() / 2);
                    ((Rectangle) node).setY(center.getY() - rect.getHeight() / 2);
                }
            });
            displayStationLock.unlock();
        }

        // Video markers are resized by the factor matching their ID: active, inactive or cursor.
        if ((MainController.showVideoLinkSets || MainController.showLinkedVideo) && displayLinkedVideoLock.tryLock()) {
            linkedVideoGroup.getChildren().forEach(node -> {
                if (node.getId().contains(MapElementType.VIDEOLINK.name())) {
                    ((Circle) node).setRadius(LINKEDVIDEOSTATIONDIAMETERFACTOR * core.settings.getStationRadius() / displayScale);
                    ((Circle) node).setStrokeWidth(LINKEDVIDEOSTATIONDIAMETERFACTOR * core.settings.getStationRadius() / 4 / displayScale);
                }
                if (node.getId().contains(MapElementType.VIDEOLINKINACTIVE.name())) {
                    ((Circle) node).setRadius(LINKEDVIDEOSTATIONINACTIVEDIAMETERFACTOR * core.settings.getStationRadius() / displayScale);
                    ((Circle) node).setStrokeWidth(LINKEDVIDEOSTATIONINACTIVEDIAMETERFACTOR * core.settings.getStationRadius() / 4 / displayScale);
                }
                if (node.getId().contains(MapElementType.VIDEOCURSOR.name())) {
                    ((Circle) node).setRadius(LINKEDVIDEOCURSORDIAMETERFACTOR * core.settings.getStationRadius() / displayScale);
                    ((Circle) node).setStrokeWidth(LINKEDVIDEOCURSORDIAMETERFACTOR * core.settings.getStationRadius() / 4 / displayScale);
                }
            });
            displayLinkedVideoLock.unlock();
        }

        // Every line gets the new stroke; closure lines also get their dash pattern rescaled to 5
        // screen pixels.
        if (displayLinesLock.tryLock()) {
            linesGroup.getChildren().stream()
                    .peek(node -> ((Shape) node).setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale))
                    .filter(node -> node.getId().contains(MapElementType.CLOSURE.name())).forEach(node -> {
                        ((Shape) node).getStrokeDashArray().clear();
                        ((Shape) node).getStrokeDashArray().addAll(5 / displayScale, 5 / displayScale);
                    });
            displayLinesLock.unlock();
        }

        // Walls use half the line thickness.
        if (core.settings.showWall && displayWallLock.tryLock()) {
            wallGroup.getChildren().forEach(node -> ((Polyline) node).setStrokeWidth((core.settings.getStrokeThicknessLine() / 2.0) / displayScale));
            displayWallLock.unlock();
        }

        if (core.settings.showStart && displayStartLock.tryLock()) {
            displayStartLock.unlock();
        }

        if (Constant.PROFILING_CORE) {
            Profiling.getClock("resizeNodes", "end");
        }
    }

    // "Center view" button  action
    @FXML
    private void onCenterView() {
        centerView();
        updateSatelliteImageVisibility(true);
    }

    // sub method center the view in the working area
    void centerView() {
        // margin in pixels kept between the drawing and the edges of the pane
        final double CANVASMARGIN = 50;
        // Center of the survey
        double scalefactor = Math.max(
                (relativePositionMaxX - relativePositionMinX) / (mainMapPane.getWidth() - CANVASMARGIN),
                (relativePositionMaxY - relativePositionMinY) / (mainMapPane.getHeight() - CANVASMARGIN));

        // Fits the station box: scalefactor is map units per pixel so the larger side fits with a
        // 50 pixel margin, e.g. a 1000 by 400 box in a 550 by 450 pane gives max(2, 1) = 2 and a
        // 0.5 scale. Earlier zoom and pan transforms are dropped.
        drawPane.getTransforms().clear();
        Scale scale = new Scale(1 / scalefactor, 1 / scalefactor, 1);
        drawPane.getTransforms().add(scale);

        // The free pixels on each axis are split in half; the Translate is listed after the Scale,
        // so it acts in map units and the 25 pixels of the example become 50 units.
        double centerfactorX = (mainMapPane.getWidth() - ((relativePositionMaxX - relativePositionMinX) / scalefactor)) / 2;
        double centerfactorY = (mainMapPane.getHeight() - ((relativePositionMaxY - relativePositionMinY) / scalefactor)) / 2;
        Translate translate = new Translate(centerfactorX * scalefactor, centerfactorY * scalefactor, 0);
        drawPane.getTransforms().add(translate);
        // displayScale restarts from the fitted scale, after which every layer is resized and
        // redrawn.
        displayScale = 1 / scalefactor;
        resizeNodes();
        displayData();
        displayStart();
        displaySection();
        displayElements();
        setScaleInfo();
        displayGrid();
        updateSatelliteImageVisibility(true);
    }

    // centers and selects the station ID position
    void centerView(int stationID) {
        // Puts the map at scale 1 and translates so the station lands at the pane centre, then
        // selects it and redraws. An unknown ID changes nothing.
        core.mainCaveFile.getListStation().stream()
                .filter(s -> s.IDStation == stationID).findFirst()
                .ifPresent(station -> {
                    Point3D coordonateStation = core.mainCaveFile.getOffset(station.IDStart, station.position.getX(),
                            station.position.getY(), -station.position.getZ());

                    // Fixed at 1, so the map is shown at its natural scale around the station.
                    double scalefactor = 1;

                    drawPane.getTransforms().clear();
                    Scale scale = new Scale(1 / scalefactor, 1 / scalefactor, 1);
                    drawPane.getTransforms().add(scale);

                    // Station position in pane coordinates under the fresh scale; the translation
                    // moves it to the centre.
                    Point2D localToParent = drawPane.localToParent(new Point2D(coordonateStation.getX()
                            - relativePositionMinX, coordonateStation.getY() - relativePositionMinY));
                    double centerfactorX = (mainMapPane.getWidth() / 2) / scalefactor - localToParent.getX();
                    double centerfactorY = (mainMapPane.getHeight() / 2) / scalefactor - localToParent.getY();

                    Translate translate = new Translate(centerfactorX, centerfactorY);
                    drawPane.getTransforms().add(translate);
                    displayScale = 1 / scalefactor;
                    resizeNodes();
                    selectStation(station.IDStation);
                    displayData();
                    displayStart();
                    displaySection();
                    displayElements();
                    setScaleInfo();
                    displayGrid();
                });
    }

    // blinking animation of selected station
    void animateStation(int idstation) {
        // A station with no drawn node (filtered out or stations hidden) is placed first so there
        // is something to animate.
        if (stationGroup.getChildren().stream()
                .noneMatch((Node node) -> Common.getIdStation(node) == idstation)) {
            core.mainCaveFile.getListStation().stream()
                    .filter(s -> s.IDStation == idstation).findFirst()
                    .ifPresent(this::placeStation);
        }
        // Tags the node SELECTED, which keeps its glow on mouse exit, and pulses it to double size
        // every 0.4 s.
        stationGroup.getChildren().stream()
                .filter(s -> Common.getIdStation(s) == idstation).forEach(node -> {
                    node.setId(node.getId() + MapElementType.SELECTED.name());
                    ScaleTransition scaleTransition = new ScaleTransition(Duration.seconds(0.4), node);
                    scaleTransition.setToX(2);
                    scaleTransition.setToY(2);
                    scaleTransition.setCycleCount(Animation.INDEFINITE);
                    scaleTransition.setInterpolator(Interpolator.EASE_BOTH);
                    scaleTransition.setAutoReverse(true);
                    scaleTransition.play();
                    animationList.add(scaleTransition);
                    // All pulses are rewound together so selected stations pulse in step.
                    synchronizeStationAnimation();
                });
    }

    // Zoom in button : zoom factor 1.35 around the center of the map
    @FXML
    private void onZoomIn() {
        zoomMap(com.garribex.ariane.Constant.ZOOM_FACTOR, mainMapPane.getWidth() / 2, mainMapPane.getHeight() / 2);
    }

    // Zoom out button : zoom factor 1/1.35 around the center of view
    @FXML
    private void onZoomOut() {
        zoomMap(1.0 / com.garribex.ariane.Constant.ZOOM_FACTOR, mainMapPane.getWidth() / 2, mainMapPane.getHeight() / 2);
    }

    /**
     * Hides both the colour scale and the threshold pane.
     */
    public void hideColorScale() {
        depthscalestackpane.setVisible(false);
        thresholdPane.setVisible(false);
    }

    // Draw the map on the canvas from the data model cavefile
    private void placeLines(CaveFile cavefile, double thickness, Color unicolor, String signature) {
        // Uses the file's own first start as reference, updates the drawing extents and applies
        // the station filter.
        Location firststart = cavefile.firstStartLocation;
        placeLines(cavefile, thickness, unicolor, signature, true, firststart, false);
    }

    // Draw the map on the canvas from the data model cavefile
    // firststart is the reference start location used for the coordinate offsets
    private synchronized void placeLines(CaveFile cavefile, double thickness, Color unicolor, String signature, boolean updateframe, Location firststart,
                                         boolean nofilter) {
        // Groups shots by colour, sorts each group by ID and chains consecutive shots into one
        // polyline while each shot starts within 0.01 of the previous end; a gap starts a new
        // polyline. A straight run of 50 shots thus yields one node instead of 50.
        if (Constant.PROFILING_CORE) {
            Profiling.startClock("placeLines");
        }

        // create line list grouped by color
        Map<Color, List<LineColored>> colorLineMap = cavefile.getSectionfastData().stream()
                .filter(s -> core.filterArray.get(s.ID) || nofilter)
                .collect(Collectors.groupingBy(lineColored -> lineColored.color));

        // sort the lines of each color by ID
        colorLineMap.forEach((color, listLineColor) -> listLineColor.sort(Comparator.comparing(LineColored::getID)));
        if (Constant.PROFILING_CORE) {
            Profiling.getClock("placeLines", "Map");
        }
        // One pass per distinct colour among the kept shots; nofilter true keeps every shot, as
        // for background projects.
        cavefile.getSectionfastData().stream()
                .filter(s -> core.filterArray.get(s.ID) || nofilter)
                .map(s -> s.color).distinct()
                .forEach(item -> {
                    Point3D oldcoord;
                    // Starting at the maximum value makes the first shot always count as a break;
                    // the empty polyline flushed then is skipped by the isEmpty check.
                    oldcoord = new Point3D(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
                    ArrayList<Point3D> lineCoords = new ArrayList<>();
                    for (LineColored segm : colorLineMap.get(item)) {
                        // Creates a list of consecutive points X and Y of the same color, taking into account network shifts
                        Point3D actualcoord = cavefile.getOffset(segm.IDStart, segm.start.getX(),
                                segm.start.getY(), -segm.depthStart, firststart);

                        // When updateframe is on, the extents stored in Common grow to include
                        // every shot start.
                        if (updateframe) {
                            // collects the minima and maxima of the diagram
                            if (actualcoord.getX() < Common.minX) {
                                Common.minX = actualcoord.getX();
                            }
                            if (actualcoord.getX() > Common.maxX) {
                                Common.maxX = actualcoord.getX();
                            }
                            if (actualcoord.getY() < Common.minY) {
                                Common.minY = actualcoord.getY();
                            }
                            if (actualcoord.getY() > Common.maxY) {
                                Common.maxY = actualcoord.getY();
                            }
                        }
                        // A shot that does not start where the chain ended closes the current
                        // polyline.
                        if (oldcoord.distance(actualcoord) > 0.01) {
                            // draws the polyline accumulated so far

                            double[] Points = new double[lineCoords.size() * 2];
                            int nPoints = 0;
                            for (Point3D iteml : lineCoords) {
                                // Points are shifted by the relative minima like every other
                                // layer.
                                Points[2 * nPoints] = iteml.getX() - relativePositionMinX;
                                Points[(2 * nPoints) + 1] = iteml.getY() - relativePositionMinY;
                                nPoints++;
                            }

                            Polyline polyline = new Polyline(Points);
                            // Color.TRANSPARENT as unicolor means no override: each polyline keeps
                            // its shot colour.
                            if (unicolor != Color.TRANSPARENT) {
                                polyline.setStroke(unicolor);
                            } else {
                                polyline.setStroke(segm.color);
                            }

                            // Divided by displayScale so the stroke shows at its set width
                            // whatever the zoom.
                            polyline.setStrokeWidth(thickness / displayScale);
                            polyline.setStrokeLineJoin(STROKELINEJOIN);
                            polyline.setStrokeLineCap(StrokeLineCap.ROUND);
                            polyline.setFocusTraversable(false);
                            // Unmanaged, unfocusable and mouse transparent lines cost no layout or
                            // hit testing, which matters with thousands of them.
                            polyline.setManaged(false);
                            polyline.setMouseTransparent(true);
                            polyline.setId(signature);
                            if (!polyline.getPoints().isEmpty()) {
                                addLineToGroup(polyline);
                            }
                            // the segment is not connected to the previous one: start a new polyline with it
                            Point3D tempocoord = cavefile.getOffset(segm.IDStart, segm.end.getX(), segm.end.getY(),
                                    -segm.depthEnd, firststart);
                            // The new chain starts with this shot's start and end points.
                            lineCoords = new ArrayList<>();
                            lineCoords.add(actualcoord);
                            lineCoords.add(tempocoord);
                            oldcoord = tempocoord;
                        } else {
                            // Connected shot: only its end point is appended to the chain.
                            oldcoord = cavefile.getOffset(segm.IDStart, segm.end.getX(), segm.end.getY(),
                                    -segm.depthEnd, firststart);
                            lineCoords.add(oldcoord);
                        }
                    }
                    // Writes the last line

                    double[] Points = new double[lineCoords.size() * 2];
                    int nPoints = 0;
                    for (Point3D iteml : lineCoords) {
                        Points[2 * nPoints] = iteml.getX() - relativePositionMinX;
                        Points[(2 * nPoints) + 1] = iteml.getY() - relativePositionMinY;
                        nPoints++;
                    }

                    // The chain left open after the loop is flushed as the colour's last polyline.
                    Polyline polyline = new Polyline(Points);
                    if (unicolor != Color.TRANSPARENT) {
                        polyline.setStroke(unicolor);
                    } else {
                        polyline.setStroke(item);
                    }
                    polyline.setStrokeWidth(thickness / displayScale);
                    polyline.setStrokeLineJoin(STROKELINEJOIN);
                    polyline.setStrokeLineCap(StrokeLineCap.ROUND);
                    polyline.setFocusTraversable(false);
                    polyline.setManaged(false);
                    polyline.setMouseTransparent(true);
                    polyline.setId(signature);
                    if (!polyline.getPoints().isEmpty()) {
                        addLineToGroup(polyline);
                    }
                });
        if (Constant.PROFILING_CORE) {
            Profiling.getClock("placeLines",
                    String.valueOf(drawPane.getChildren().stream()
                            .filter(s -> s.getClass().equals(Polyline.class)).count()));
        }
    }

    public void drawMap() {
        drawMap(false);
    }

    /**
     * Clears drawPane, computes the extents every layer subtracts, then starts each layer; most
     * run as builder tasks and finish in any order, with addNodeToDrawPane restoring the stacking
     * order.
     */
    public void drawMap(Boolean centerView) {
        if (core.mainCaveFile.hasData()) {
            drawPane.getChildren().clear();
            // Read by prepareEndRedraw, which centres the view once the last task counted in
            // drawTaskCounter ends.
            willCenterView = centerView;
            if (Constant.PROFILING_CORE) Profiling.startTimer();
            setRelativePositionLimits();

            if (Constant.PROFILING_CORE) Profiling.startClock("DrawMap");
            displayWall();

            if (Constant.PROFILING_CORE) Profiling.getClock("DrawMap","displayWall");
            displayLines();
            if (Constant.PROFILING_CORE) Profiling.getClock("DrawMap","displayLines in DrawMap");
            displayStation();
            if (Constant.PROFILING_CORE) Profiling.getClock("DrawMap","displayStation");
            displayStart();
            if (Constant.PROFILING_CORE) Profiling.getClock("DrawMap","displayStart");
            displayData();
            if (Constant.PROFILING_CORE) Profiling.getClock("DrawMap","displayData");
            displaySection();
            if (Constant.PROFILING_CORE) Profiling.getClock("DrawMap","displaySection");
            displayGrid();
            if (Constant.PROFILING_CORE) Profiling.getClock("DrawMap","displayGrid");
            displayScale();
            if (Constant.PROFILING_CORE) Profiling.getClock("DrawMap","displayScale");
            displaySatelliteImages();
            if (Constant.PROFILING_CORE) Profiling.getClock("DrawMap","displaySatelliteImages");
            displayBackgroundProject();
            if (Constant.PROFILING_CORE) Profiling.getClock("DrawMap","displayBackgroundProject");
            displayBackground();
            if (Constant.PROFILING_CORE) Profiling.getClock("DrawMap","displayBackground");
            displayElements();
            if (Constant.PROFILING_CORE) Profiling.getClock("DrawMap","displayElements");
            displayAggregationElements();
            if (Constant.PROFILING_CORE) Profiling.getClock("DrawMap","displayLinkedVideo");
            displayLinkedVideo();
            // Asks the builder to redraw the 3D view as well.
            builder.setNeed3DDraw(true);
        }
    }

    /**
     * Generate KML view thread to display the import of other data sources.
     * Overlays, lineStrings and points are stored into the class variable <i>aggregationElementsGroup</i>.
     * Display is done with the method <i>placeKMLOverlayImages()</i>, <i>placeKMLLineStringGroup()</i> and <i>placeKMLPointGroup</i>
     */
    private void displayAggregationElements() {
        // Only aggregation files have overlays; the lock drops a request while one runs.
        if (core.mainCaveFile.hasData() && core.mainCaveFile.isAggregation() && displayAggregationElementsLock.tryLock()) {
            // Counted before the task starts so prepareEndRedraw waits for it.
            drawTaskCounter.incrementAndGet();
            resetAggregationElementsDisplayGroup();

            Consumer<Void> displayAggregationElementsTask = (t) -> {
                if (Constant.PROFILING_CORE) Profiling.startClock("displayAggregationElementsTask");

                core.mapController.getOverlays().stream().filter(o -> o.getClass().equals(KMLOverlayView.class))
                        .forEach(o -> placeKMLOverlayImages((KMLOverlayView) o));
                core.mapController.getOverlays().stream().filter(o -> o.getClass().equals(KMLLineStringGroup.class))
                        .forEach(o -> placeKMLLineStringGroup((KMLLineStringGroup) o));
                core.mapController.getOverlays().stream().filter(o -> o.getClass().equals(KMLPointGroup.class))
                        .forEach(o -> placeKMLPointGroup((KMLPointGroup) o));


                if (Constant.PROFILING_CORE) Profiling.getClock("displayAggregationElementsTask","end");
            };
            startDisplayTask(displayAggregationElementsTask, displayAggregationElementsLock, aggregationElementsGroup, AGGREGATIONELEMENTS_LAYER_INDEX);
        }
    }


    /**
     * Each point is also given the station radius both as original radius, read by
     * adjustPointRadius on zoom, and as current radius over displayScale.
     */
    private void placeKMLPointGroup(KMLPointGroup pointGroup) {
        pointGroup.getChildren().forEach(point -> {
            // The points' coordinates are rewritten in place with display coordinates: X is read
            // as longitude and Y as latitude the first time, and kept in the node's properties
            // so that a later redraw starts again from the geographic values.
            Point2D geo = (Point2D) point.getProperties().computeIfAbsent("geo",
                    k -> new Point2D(((KMLPoint)point).getCenterX(), ((KMLPoint)point).getCenterY()));
            // Location takes latitude first, so the y value goes first and x second.
            Point2D coord = getDisplayCoordinates(new Location(geo.getY(), geo.getX()));
            ((KMLPoint)point).setCenterX(coord.getX());
            ((KMLPoint)point).setCenterY(coord.getY());
            ((KMLPoint)point).setOriginalRadius(core.settings.getStationRadius());
            ((KMLPoint)point).setRadius(core.settings.getStationRadius() / displayScale);
        });
        // The group is added to aggregationElementsGroup on the worker thread; the layer group
        // itself reaches the scene only on success.
        aggregationElementsGroup.getChildren().add(pointGroup);
    }

    private void placeKMLLineStringGroup(KMLLineStringGroup lineStringGroup) {
        lineStringGroup.getChildren().forEach(lsg -> {
            // The geographic points are kept in the node's properties the first time, so that a
            // later redraw starts again from them.
            List<Double> listPoints = (List<Double>) lsg.getProperties().computeIfAbsent("geo",
                    k -> new ArrayList<>(((Polyline) lsg).getPoints()));
            for (int i = 0; i < listPoints.size() / 2; i++) {
                // Points are stored as x,y pairs, so even indices hold longitude and odd indices
                // latitude. The integer halving ignores a trailing unpaired value.
                Point2D coord = getDisplayCoordinates(new Location(listPoints.get(i * 2 + 1),
                        listPoints.get(i * 2)));

                ((Polyline) lsg).getPoints().set(i * 2, coord.getX());
                ((Polyline) lsg).getPoints().set(i * 2 + 1, coord.getY());
            }
        });
        aggregationElementsGroup.getChildren().add(lineStringGroup);
    }

    /**
     * Fits the image between the north-west and south-east corners; absolute differences keep the
     * sizes positive and preserveRatio off lets it stretch to that box.
     */
    private void placeKMLOverlayImages(KMLOverlayView kmlOverlayView) {
        Point2D displayCoordinatesUpLeft = getDisplayCoordinates(new Location(kmlOverlayView.getNorth(),
                                                                                      kmlOverlayView.getWest()));
        Point2D displayCoordinatesDownRight = getDisplayCoordinates(new Location(kmlOverlayView.getSouth(),
                                                                                        kmlOverlayView.getEast()));
        kmlOverlayView.setFitWidth(Math.abs(displayCoordinatesUpLeft.getX() - displayCoordinatesDownRight.getX()));
        kmlOverlayView.setFitHeight(Math.abs(displayCoordinatesUpLeft.getY() - displayCoordinatesDownRight.getY()));
        kmlOverlayView.setPreserveRatio(false);
        kmlOverlayView.setLayoutX(displayCoordinatesUpLeft.getX());
        kmlOverlayView.setLayoutY(displayCoordinatesUpLeft.getY());

        aggregationElementsGroup.getChildren().add(kmlOverlayView);
    }

    /**
     * An unknown ID finds no station, and the Station overload returns 0,0 for null.
     */
    Point2D getDisplayCoordinates(int stationid) {
        return getDisplayCoordinates(core.mainCaveFile.getListStation().stream()
                .filter(s -> s.IDStation == stationid)
                .findAny()
                .orElse(null));
    }

    /**
     * Adds the start's geographic offset to the station position through getOffset, then subtracts
     * the relative minima like every drawn coordinate.
     */
    private Point2D getDisplayCoordinates(Station item) {
        if (item == null) return new Point2D(0,0);
        Point3D stationCoordinates = core.mainCaveFile.getOffset(
                item.IDStart,
                item.position.getX(),
                item.position.getY(),
                -item.position.getZ());
        return new Point2D(stationCoordinates.getX() - relativePositionMinX, stationCoordinates.getY() - relativePositionMinY);
    }

    /**
     * Geographic positions are placed relative to the main file's first start.
     */
    private Point2D getDisplayCoordinates(Location location) {
        Point2D stationCoordinates = core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
                location);
        return new Point2D(stationCoordinates.getX() - relativePositionMinX, stationCoordinates.getY() - relativePositionMinY);
    }

    /**
     * Reverse of the display mapping: the displacement from the first start's drawn position, with
     * y negated, is turned into latitude and longitude. Without survey data it returns 0,0.
     */
    private Location getLocationFromDisplayCoordinates(Point2D displayPosition){
        if (core.mainCaveFile.getSurveyData().isEmpty()) return new Location(0,0);
        int idFirstStart = core.mainCaveFile.getFirstStartId();
        Point2D centerDisplay = getDisplayCoordinates(idFirstStart);
        Point2D shiftFromCenter = displayPosition.subtract(centerDisplay);
        return core.mainCaveFile.getLocationFromCenterGPSandOffsetKML(idFirstStart, shiftFromCenter.getX(), -shiftFromCenter.getY(), 0);
    }

    // Every LINE that is in list Master Line is displayed
    void displayLines() {

        mapLineType = MapLineType.STANDARD;

        // Plain colour mode: shots keep their colour or the uni colour, and closure lines are
        // added unless loops are auto-closed.
        if (core.mainCaveFile.hasData() && displayLinesLock.tryLock()) {
            drawTaskCounter.incrementAndGet();
            resetLineDisplayGroup();
            var displayLinesTask = (Consumer<Void>) (t) -> displayLinesAction();
            startDisplayTask(displayLinesTask, displayLinesLock, linesGroup, LINES_LAYER_INDEX);
        }
    }

    /**
     * Displays the lines without using a thread.
     */
    void displayLinesNoTask() {

        // Runs on the caller's thread, without lock, counter or task, so the lines are in place
        // when it returns.
        mapLineType = MapLineType.STANDARD;

        resetLineDisplayGroup();
        displayLinesAction();
        // Set here because startDisplayTask, which normally sets the layer index, is not used.
        core.mapController.linesGroup.setUserData(LINES_LAYER_INDEX);
        core.mapController.addNodeToDrawPane(linesGroup);

    }

    /**
     * Shared by the task and the direct path: draws the shot lines, then the closure lines.
     */
    private void displayLinesAction(){

        if (Constant.PROFILING_CORE) Profiling.startClock("displayLinesTask");
        placeLines(
                core.mainCaveFile, core.settings.getStrokeThicknessLine(),
                core.settings.isUniColorMode() ? core.settings.uniColor : Color.TRANSPARENT,
                MapElementType.LINE.name());
        if (Constant.PROFILING_CORE) Profiling.getClock("displayLinesTask", "End");

        // Closure lines are drawn only when loops are not auto-closed.
        if (!core.settings.isLoopAutoCloseMode()) placeClosureLines();

    }

    /**
     * Draws a dashed half-width line from each kept shot's from-station to its closure station.
     */
    private void placeClosureLines() {
        // Every Station that has a value in CLOSURETOID is in the master table: add a line if Station ID exists
        core.mainCaveFile.getSurveyData().stream()
                .filter(item -> core.filterArray.get(item.getID())
                        && item.getClosureToID() != -1
                        && item.getFromID() != -1)
                .forEach(item -> {
                    // The -1 test below is how a station missing from the list is detected.
                    Station ststart = new Station();
                    Station stend = new Station();
                    for (Station itembis : core.mainCaveFile.getListStation()) {
                        if (itembis.IDStation == item.getFromID()) ststart = itembis;
                        if (itembis.IDStation == item.getClosureToID()) stend = itembis;
                    }
                    if (ststart.IDStation != -1 && stend.IDStation != -1) {
                        // Same position rule as getDisplayCoordinates: station position plus its
                        // start's geographic offset, minus the relative minima.
                        double xstart = ststart.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                core.mainCaveFile.getFirstStartLocation(),
                                core.mainCaveFile.stationGeolocation[ststart.IDStart]).getX() - relativePositionMinX;
                        double ystart = ststart.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                core.mainCaveFile.getFirstStartLocation(),
                                core.mainCaveFile.stationGeolocation[ststart.IDStart]).getY() - relativePositionMinY;
                        double xend = stend.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                core.mainCaveFile.getFirstStartLocation(),
                                core.mainCaveFile.stationGeolocation[stend.IDStart]).getX() - relativePositionMinX;
                        double yend = stend.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                core.mainCaveFile.getFirstStartLocation(),
                                core.mainCaveFile.stationGeolocation[stend.IDStart]).getY() - relativePositionMinY;
                        Polyline polyline = new Polyline(xstart, ystart, xend, yend);

                        if (core.settings.isUniColorMode()) polyline.setStroke(core.settings.uniColor);
                        else polyline.setStroke(CLOSURECOLOR);
                        // Half the line thickness over displayScale.
                        polyline.setStrokeWidth(core.settings.getStrokeThicknessLine() / 2f / displayScale);
                        // Dashes of 5 screen pixels; resizeNodes rescales them after a zoom.
                        polyline.getStrokeDashArray().addAll(5d / displayScale, 5d / displayScale);
                        polyline.setStrokeLineJoin(STROKELINEJOIN);
                        polyline.setFocusTraversable(false);
                        polyline.setManaged(false);
                        polyline.setMouseTransparent(true);
                        // The CLOSURE suffix lets resizeNodes find these lines to re-dash them.
                        polyline.setId(MapElementType.LINE.name() + MapElementType.CLOSURE.name());
                        addLineToGroup(polyline);
                    }
                });
    }

    /**
     * Bounding box of all stations (position plus start offset); an empty list gives 0 to 1. The
     * minima and zeroShift are also copied into the cave file so carto elements use the same
     * origin.
     */
    private void setRelativePositionLimits() {
        relativePositionMaxX = core.mainCaveFile.getListStation().parallelStream()
                .mapToDouble(s -> s.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(
                        core.mainCaveFile.getFirstStartLocation(),
                        core.mainCaveFile.stationGeolocation[s.IDStart]).getX()
                ).max().orElse(1);
        relativePositionMinX = core.mainCaveFile.getListStation().parallelStream()
                .mapToDouble(s -> s.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(
                        core.mainCaveFile.getFirstStartLocation(),
                        core.mainCaveFile.stationGeolocation[s.IDStart]).getX()
                ).min().orElse(0);
        relativePositionMaxY = core.mainCaveFile.getListStation().parallelStream()
                .mapToDouble(s -> s.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(
                        core.mainCaveFile.getFirstStartLocation(),
                        core.mainCaveFile.stationGeolocation[s.IDStart]).getY()
                ).max().orElse(1);
        relativePositionMinY = core.mainCaveFile.getListStation().parallelStream()
                .mapToDouble(s -> s.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(
                        core.mainCaveFile.getFirstStartLocation(),
                        core.mainCaveFile.stationGeolocation[s.IDStart]).getY()
                ).min().orElse(0);
        core.mainCaveFile.relativePositionMinX = this.relativePositionMinX;
        core.mainCaveFile.relativePositionMinY = this.relativePositionMinY;
        zeroShift = new Point2D(relativePositionMinX, relativePositionMinY);
        core.mainCaveFile.zeroShift = zeroShift;
        // drawPane takes the size of the box.
        drawPane.resize(relativePositionMaxX - relativePositionMinX, relativePositionMaxY - relativePositionMinY);
    }

    /**
     * Map box area in square screen pixels, e.g. 400 by 300 units at scale 2 gives 480000.
     */
    private double getAreaOfMapInScreen() {
        return (relativePositionMaxX - relativePositionMinX) * (relativePositionMaxY - relativePositionMinY)
                * displayScale * displayScale;
    }

    /**
     * Walls are drawn only when shown, corridor profiles are ready and some shot has left, right,
     * up and down summing over 0.4.
     */
    public void displayWall() {
        if (core.mainCaveFile.hasData() && displayWallLock.tryLock()) {
            drawTaskCounter.incrementAndGet();
            resetWallDisplayGroup();

            Consumer<Void> displayWallTask = (t) -> {
                if (core.settings.showWall && builder.isProfilesCorridorReady()
                        && core.mainCaveFile.getSurveyData().stream()
                        .mapToDouble(s -> s.getLeft() + s.getRight() + s.getUp() + s.getDown())
                        .anyMatch(d -> d > 0.4d)) {
                    core.mainCaveFile
                            .listProfile
                            .stream()
                            .filter(item -> core.filterArray.get(item.IDStation))
                            .filter(profile -> !profile.isNullProfile())
                            .forEach(item -> {
                                // Each profile draws its cross-section; with full profiles the
                                // passage between it and its upstream profile is filled too.
                                placeProfile(item);
                                // in case of demi or full profile
                                if (core.settings.isDisplayFullProfile()) {
                                    // The upstream profile is the one whose ID is this profile's
                                    // from station and whose toID points back to this one.
                                    Optional<Profile> itemfrom = core.mainCaveFile.listProfile
                                            .stream()
                                            .filter(s -> item.fromID == s.IDStation && (s.toID == item.IDStation))
                                            .findFirst();
                                    if (itemfrom.isPresent()) {
                                        placeWalls(itemfrom.get(), item);
                                    }
                                }
                            });
                }
            };
            startDisplayTask(displayWallTask, displayWallLock, wallGroup, WALLS_LAYER_INDEX);
        }
    }


    /**
     * Draws the left-to-right cross line; full profile adds a roof-to-floor line and a closed
     * roof, left, floor, right outline.
     */
    private void placeProfile(Profile item) {
        Polyline polyline = new Polyline();
        polyline.setStroke(core.settings.lineProfileWallColor);
        polyline.setStrokeWidth(core.settings.getWallLineSize() / displayScale);
        polyline.setOpacity(WALLSOPACITY);
        polyline.getPoints().add(item.leftWall.getX() - relativePositionMinX);
        polyline.getPoints().add(item.leftWall.getY() - relativePositionMinY);
        polyline.getPoints().add(item.rightWall.getX() - relativePositionMinX);
        polyline.getPoints().add(item.rightWall.getY() - relativePositionMinY);
        polyline.setId(MapElementType.WALL.name());
        polyline.setMouseTransparent(true);
        polyline.setStrokeLineCap(StrokeLineCap.ROUND);
        polyline.setStrokeLineJoin(StrokeLineJoin.ROUND);
        wallGroup.getChildren().add(polyline);
        // in case of demi or full profile

        if (core.settings.isDisplayFullProfile()) {
            // line
            polyline = new Polyline();
            // The roof-to-floor line is half the wall width.
            polyline.setStroke(core.settings.lineProfileWallColor);
            polyline.setStrokeWidth(core.settings.getWallLineSize() / 2f / displayScale);
            polyline.setOpacity(WALLSOPACITY);
            polyline.getPoints().add(item.roofWall.getX() - relativePositionMinX);
            polyline.getPoints().add(item.roofWall.getY() - relativePositionMinY);
            polyline.getPoints().add(item.bottomWall.getX() - relativePositionMinX);
            polyline.getPoints().add(item.bottomWall.getY() - relativePositionMinY);
            polyline.setId(MapElementType.WALL.name());
            polyline.setMouseTransparent(true);
            polyline.setStrokeLineCap(StrokeLineCap.ROUND);
            polyline.setStrokeLineJoin(StrokeLineJoin.ROUND);
            wallGroup.getChildren().add(polyline);
            // polygone
            polyline = new Polyline();
            polyline.setStroke(core.settings.lineProfileWallColor);
            polyline.setStrokeWidth(core.settings.getStrokeThicknessLine() / 2f / displayScale);
            polyline.setOpacity(WALLSOPACITY);
            polyline.getPoints().add(item.roofWall.getX() - relativePositionMinX);
            polyline.getPoints().add(item.roofWall.getY() - relativePositionMinY);
            polyline.getPoints().add(item.leftWall.getX() - relativePositionMinX);
            polyline.getPoints().add(item.leftWall.getY() - relativePositionMinY);
            polyline.getPoints().add(item.bottomWall.getX() - relativePositionMinX);
            polyline.getPoints().add(item.bottomWall.getY() - relativePositionMinY);
            polyline.getPoints().add(item.rightWall.getX() - relativePositionMinX);
            polyline.getPoints().add(item.rightWall.getY() - relativePositionMinY);
            polyline.getPoints().add(item.roofWall.getX() - relativePositionMinX);
            polyline.getPoints().add(item.roofWall.getY() - relativePositionMinY);
            polyline.setId(MapElementType.WALL.name());
            polyline.setMouseTransparent(true);
            polyline.setStrokeLineCap(StrokeLineCap.ROUND);
            polyline.setStrokeLineJoin(StrokeLineJoin.ROUND);
            wallGroup.getChildren().add(polyline);
        }
    }

    /**
     * Closed outline joining the left and right walls of two successive profiles, filled with the
     * walls colour, forming the passage between them.
     */
    private void placeWalls(Profile itemfrom, Profile item) {
        Polyline polyline = new Polyline();
        polyline.setStrokeWidth(core.settings.getWallLineSize() / displayScale);
        polyline.setOpacity(WALLSOPACITY);
        polyline.setStroke(core.settings.wallLineColor);
        polyline.setStrokeLineCap(StrokeLineCap.ROUND);
        // Fill uses the walls colour, stroke the wall line colour.
        polyline.setFill(core.settings.wallsColor);
        polyline.getPoints().add(itemfrom.leftWall.getX() - relativePositionMinX);
        polyline.getPoints().add(itemfrom.leftWall.getY() - relativePositionMinY);
        polyline.getPoints().add(itemfrom.rightWall.getX() - relativePositionMinX);
        polyline.getPoints().add(itemfrom.rightWall.getY() - relativePositionMinY);
        polyline.getPoints().add(item.rightWall.getX() - relativePositionMinX);
        polyline.getPoints().add(item.rightWall.getY() - relativePositionMinY);
        polyline.getPoints().add(item.leftWall.getX() - relativePositionMinX);
        polyline.getPoints().add(item.leftWall.getY() - relativePositionMinY);
        polyline.getPoints().add(itemfrom.leftWall.getX() - relativePositionMinX);
        polyline.getPoints().add(itemfrom.leftWall.getY() - relativePositionMinY);
        polyline.setId(MapElementType.WALL.name());
        polyline.setStrokeLineJoin(StrokeLineJoin.ROUND);
        polyline.setMouseTransparent(true);
        wallGroup.getChildren().add(polyline);
    }

    /**
     * Synchronized; every drawPane child must carry an Integer layer index in userData. A node
     * already present is not added twice.
     */
    private synchronized void addNodeToDrawPane(Node node) {
        if (!drawPane.getChildren().contains(node))
        {
            // A node is placed before the first child with a larger index; with equal indices it
            // goes after the existing ones.
            int index = (int) node.getUserData();
            var nodeAfter = drawPane.getChildren()
                    .stream()
                    .filter(s -> (int) s.getUserData() > index)
                    .findFirst();
            if (nodeAfter.isEmpty()) drawPane.getChildren().add(node);
            else drawPane.getChildren().add(drawPane.getChildren().indexOf(nodeAfter.get()), node);
        }
    }

    /**
     * Redraws stations as clickable nodes; a request while one runs is dropped.
     */
    void displayStation() {
        if (!core.mainCaveFile.hasData() || !displayStationLock.tryLock()) {
            return;
        }
        // Counted so a pending centerView waits for this layer.
        drawTaskCounter.incrementAndGet();

        resetStationDisplayGroup();

        Consumer<Void> displayStationTask = v -> {
            if (core.settings.showStation) {
                core.mainCaveFile.getListStation().stream()
                        .filter(item -> core.filterArray.get(item.IDStation))
                        .forEach(item -> {
                            // Locked stations become squares and the others circles; resizeNodes
                            // tells them apart by the ID suffix.
                            if (item.locked) {
                                placeStationLocked(item);
                            } else {
                                placeStation(item);
                            }
                        });
            }
        };
        startDisplayTask(displayStationTask, displayStationLock, stationGroup, STATION_LAYER_INDEX);
    }

    /**
     * The circle carries the station ID in userData, and the click, enter and exit handlers drive
     * the action pane and the hover glow.
     */
    private void placeStation(Station item) {
        Point2D stationCoordinates = getDisplayCoordinates(item);
        Circle circle = new Circle();
        circle.setCenterX(stationCoordinates.getX());
        circle.setCenterY(stationCoordinates.getY());
        circle.setRadius(core.settings.getStationRadius() / displayScale);
        if (core.settings.isUniColorMode()) {
            circle.setFill(core.settings.uniColor);
        } else {
            circle.setFill(item.color);
        }
        circle.setId(MapElementType.STATION.name() + MapElementType.UNLOCKED.name());
        // The station ID in userData identifies the station behind a clicked node.
        circle.setUserData(item.IDStation);
        circle.setOnMouseClicked(onStationMouseClicked());
        circle.setOnMouseEntered(onStationMouseEntered());
        circle.setOnMouseExited(onStationMouseExited());
        stationGroup.getChildren().add(circle);
    }

    /**
     * The square's side is twice the station radius, centred on the station.
     */
    private void placeStationLocked(Station item) {
        Point2D stationCoordinates = getDisplayCoordinates(item);
        Rectangle rectangle = new Rectangle();
        // x and y are the centre minus one radius, so the square covers the same area as the
        // circle would.
        rectangle.setX(stationCoordinates.getX() - core.settings.getStationRadius() / displayScale);
        rectangle.setY(stationCoordinates.getY() - core.settings.getStationRadius() / displayScale);

        rectangle.setWidth(core.settings.getStationRadius() * 2.d / displayScale);
        rectangle.setHeight(core.settings.getStationRadius() * 2.d / displayScale);
        if (core.settings.isUniColorMode()) {
            rectangle.setFill(core.settings.uniColor);
        } else {
            rectangle.setFill(item.color);
        }
        rectangle.setId(MapElementType.STATION.name() + MapElementType.BLOCKED.name());
        rectangle.setUserData(item.IDStation);
        rectangle.setOnMouseClicked(onStationMouseClicked());
        rectangle.setOnMouseEntered(onStationMouseEntered());
        rectangle.setOnMouseExited(onStationMouseExited());
        stationGroup.getChildren().add(rectangle);
    }

    /**
     * Draws the video links: stations linked in the loaded video at full size plus the playback
     * cursor, and with link sets on, the remaining set stations at half size.
     */
    void displayLinkedVideo() {
        if (!core.mainCaveFile.hasData() || !displayLinkedVideoLock.tryLock()) {
            return;
        }
        resetLinkedVideoDisplayGroup();

        Consumer<Void> displayLinkedVideoTask = v -> {
            List<Integer> listActive;
            // Active links come from the loaded video.
            if (MainController.showLinkedVideo) {
                listActive
                        = linkedVideo.getStationTimeLinks().stream()
                                .map(s -> s.getAGGstationID())
                                .collect(Collectors.toList());
                core.mainCaveFile.getListStation().stream()
                        .filter(station -> listActive.contains(station.IDStation))
                        .forEach(station -> placeLinkedVideoStation(station, true));
                // The cursor starts at the station of the first link, or at the first station when
                // the video has no links.
                placeLinkedVideoCursor(core.mainCaveFile.getListStation().stream()
                        .filter(station -> !linkedVideo.getStationTimeLinks().isEmpty()
                                && linkedVideo.getStationTimeLinks().get(0).getAGGstationID() == station.IDStation)
                        .findFirst().orElse(core.mainCaveFile.getListStation().get(0)));
            } else {
                listActive = new ArrayList<>();
            }
            if (MainController.showVideoLinkSets) {
                List<Integer> listID
                        = getStationTimeLinks().stream()
                                .map(s -> s.getAGGstationID())
                                .collect(Collectors.toList());
                // Stations already drawn as active links are not drawn again as inactive.
                listID.removeAll(listActive);
                core.mainCaveFile.getListStation().stream()
                        .filter(station -> listID.contains(station.IDStation))
                        .forEach(station -> placeLinkedVideoStation(station, false));
            }
        };
        startDisplayTask(displayLinkedVideoTask, displayLinkedVideoLock, linkedVideoGroup, LINKEDVIDEO_LAYER_INDEX);
    }

    private void placeLinkedVideoStation(Station item, boolean active) {
        // Active and inactive markers differ only by the radius factor and ID.
        double factor = active ? LINKEDVIDEOSTATIONDIAMETERFACTOR : LINKEDVIDEOSTATIONINACTIVEDIAMETERFACTOR;
        Point2D stationCoordinates = getDisplayCoordinates(item);
        Circle circle = new Circle();
        circle.setCenterX(stationCoordinates.getX());
        circle.setCenterY(stationCoordinates.getY());
        circle.setRadius(factor * core.settings.getStationRadius() / displayScale);
        circle.setFill(Color.TRANSPARENT);
        circle.setStroke(Color.YELLOW);
        circle.setStrokeWidth(factor * core.settings.getStationRadius() / 4.d / displayScale);
        circle.setOnMouseClicked(onLinkVideoStationMouseClicked());
        circle.setOnMouseEntered(onLinkVideoStationMouseEntered());
        circle.setOnMouseExited(onLinkVideoStationMouseExited());
        circle.setId(active ? MapElementType.VIDEOLINK.name() : MapElementType.VIDEOLINKINACTIVE.name());
        circle.setUserData(item.IDStation);
        linkedVideoGroup.getChildren().add(circle);
    }

    private void placeLinkedVideoCursor(Station item) {
        Point2D stationCoordinates = getDisplayCoordinates(item);
        Circle circle = new Circle();
        circle.setCenterX(stationCoordinates.getX());
        circle.setCenterY(stationCoordinates.getY());
        circle.setRadius(LINKEDVIDEOCURSORDIAMETERFACTOR * core.settings.getStationRadius() / displayScale);
        circle.setFill(Color.TRANSPARENT);
        circle.setStroke(Color.YELLOW);
        circle.setStrokeWidth(LINKEDVIDEOCURSORDIAMETERFACTOR * core.settings.getStationRadius() / 4.d / displayScale);
        circle.setId(MapElementType.VIDEOCURSOR.name());
        circle.setUserData(item.IDStation);
        linkedVideoCursor = circle;
        linkedVideoGroup.getChildren().add(circle);
    }

    /**
     * Redraws station labels, loop errors, annotations and project names; needs all builder data
     * ready.
     */
    public void displayData() {
        if (!builder.isAllDataReady()
                || !core.mainCaveFile.hasData()
                || !displayDataLock.tryLock()) {
            return;
        }
        drawTaskCounter.incrementAndGet();

        // The bit set is cleared before the task, so updateDisplayedData sees every station as new
        // until the task marks it.
        resetDataDisplayGroup();

        /* Clear the displayed data bit set */
        displayedDataBitSet.clear();

        Consumer<Void> displayDataTask = t -> {
            if (core.settings.showData) {
                if (Constant.PROFILING_CORE) {
                    Profiling.startClock("displayDataTask");
                }
                /* display only some station data */
                int hidefactor = getAutoHideFactor();

                // Hide factor 15 or more draws no station labels and no loop errors.
                if (hidefactor < MAX_HIDE_FACTOR) {
                    // Runs in parallel, so writes to the bit set are synchronized.
                    core.mainCaveFile.getListStation().parallelStream()
                            .filter(item -> core.filterArray.get(item.IDStation)
                                    && isStationInDisplayedArea(item))
                            .forEach(item -> {
                                synchronized (displayedDataBitSet) {
                                    displayedDataBitSet.set(item.IDStation);
                                }
                                // Keeps stations whose ID is a multiple of the factor, e.g. factor
                                // 3 labels 0, 3, 6 and so on; every visible station is still
                                // marked in the bit set.
                                if (item.IDStation % hidefactor == 0) {
                                    placeData(item);
                                }
                            });
                    displayLoopErrors(hidefactor);
                }
                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("displayDataTask", "EndData");
                }

                // Annotations and background project names are drawn whenever data display is on.
                displayAnnotation();
                displayNameBackgroundProject();
            }
        };
        startDisplayTask(displayDataTask, displayDataLock, dataGroup, DATA_LAYER_INDEX);
    }

    /**
     * Survey layer groups are removed and replaced by new ones, so the task fills a group not yet
     * in the scene; it appears on success.
     */
    private void resetWallDisplayGroup() {
        drawPane.getChildren().remove(wallGroup);
        wallGroup = new Group();
        wallGroup.setId(MapElementType.GROUP.name());
        wallGroup.setMouseTransparent(true);
    }

    private void resetDataDisplayGroup() {
        drawPane.getChildren().remove(dataGroup);
        dataGroup = new Group();
        dataGroup.setMouseTransparent(true);
        dataGroup.setId(MapElementType.GROUP.name() + MapElementType.DATA.name());
    }

    private void resetSectionDisplayGroup() {
        drawPane.getChildren().remove(sectionGroup);
        sectionGroup = new Group();
        sectionGroup.setMouseTransparent(true);
        sectionGroup.setId(MapElementType.GROUP.name());
    }

    /**
     * Stations get a plain group without mouse transparency because station nodes take clicks.
     */
    private void resetStationDisplayGroup() {
        drawPane.getChildren().remove(stationGroup);
        stationGroup = new Group();
    }

    private void resetLinkedVideoDisplayGroup() {
        drawPane.getChildren().remove(linkedVideoGroup);
        linkedVideoGroup = new Group();
    }

    private void resetAggregationElementsDisplayGroup() {
        drawPane.getChildren().remove(aggregationElementsGroup);
        aggregationElementsGroup = new Group();
    }

    /**
     * Creates the nineteen level groups tagged 1 to 19 in order, which placement and visibility
     * look up by userData.
     */
    private void resetSatelliteImageDisplayGroup() {
        drawPane.getChildren().remove(satelliteImageGroup);
        satelliteImageGroup = new Group();
        /* init imageGroup: the image are staged in these groups */
        IntStream.rangeClosed(1, 19).forEach((i) -> {
            Group group = new Group();
            group.setUserData(i);
            satelliteImageGroup
                    .getChildren()
                    .add(group
                    );
        });
    }

    /**
     * called to display only those data in area
     */
    private synchronized void updateDisplayedData() {
        // Labels stations that scrolled into view since the last displayData on the caller's
        // thread, keeping existing labels; it does nothing while the data task holds the lock.
        if (Constant.PROFILING_CORE) {
            Profiling.startClock("updateDisplayData");
        }
        if (!builder.isAllDataReady()) {
            return;
        }
        if (!displayDataLock.tryLock()) {
            return;
        }
        // Only stations not yet in the bit set are considered, and each is marked before the
        // divisibility test.
        if (core.settings.showData) {
            /* display only some station data */
            int hidefactor = getAutoHideFactor();

            if (hidefactor < MAX_HIDE_FACTOR) {
                core.mainCaveFile.getListStation().stream()
                        .filter(item -> core.filterArray.get(item.IDStation)
                                && isStationInDisplayedArea(item)
                                && !displayedDataBitSet.get(item.IDStation))
                        .forEach(item -> {
                            displayedDataBitSet.set(item.IDStation);
                            if (item.IDStation % hidefactor == 0) {
                                placeData(item);
                            }
                        });
            }
        }

        // Unlocked here because no task takes over the lock.
        displayDataLock.unlock();
        if (Constant.PROFILING_CORE) {
            Profiling.getClock("updateDisplayData", "end");
        }
    }

    /**
     * Builds a label from the enabled fields; each group of fields ends with a newline and the
     * last one is removed before measuring.
     */
    private void placeData(Station station) {
        Point2D stationCoordinates = getDisplayCoordinates(station);

        String datatext = "";

        // The survey data is looked up by station ID in the data array.
        SurveyData surveyData = core.mainCaveFile.getDataArray()[station.IDStation];
        /* NameID */
        if (core.settings.showNameID) {
            // A named station reads as ID(name), an unnamed one as its ID.
            datatext += station.name.isEmpty()
                    ? String.valueOf(station.IDStation)
                    : station.IDStation + "(" + station.name + ")";
            datatext += "\n";
        }

        /* Azimut */
        if (core.settings.showAzimut) {
            datatext += surveyData.getAzimut() + "° ";
        }

        /* Length */
        if (core.settings.showLength) {
            datatext += "↔" + surveyData.getLength() + " ";
        }

        /* Depth */
        if (core.settings.showDepth) {
            datatext += "↓" + surveyData.getDepth() + " ";
        }

        // Azimuth, length and depth share one line closed by a single newline.
        if (core.settings.showAzimut || core.settings.showDepth || core.settings.showLength) {
            datatext += "\n";
        }

        /* Comment */
        if (core.settings.showComment && !surveyData.getComment().isEmpty()) {
            datatext += surveyData.getComment() + "\n";
        }

        /* EOL distance */
        if (builder.isEOLDistanceReady()
                && core.settings.showEOLDistance
                && core.mainCaveFile.getListEndStations().contains(station.IDStation)) {
            // Distance to the exit is shown only on end stations, rounded to a whole number.
            datatext += "↨ " + Math.round(core.mainCaveFile.getDistanceFromExitArray()[station.IDStation]) + "\n";
        }

        // Nothing enabled means no label node.
        if (datatext.isEmpty()) {
            return;
        }

        // Removes the trailing newline added by the last field.
        datatext = datatext.substring(0, datatext.length() - 1);

        /* calculate text size on screen */
        Text text = new Text(datatext);
        Font font = new Font(core.settings.fontType, core.settings.getFontSize());
        text.setFontSmoothingType(FontSmoothingType.LCD);
        text.setFont(font);

        // A one-line sample in the same font gives the line height, used to place the first
        // baseline.
        Text testSize = new Text("TEXT");
        testSize.setFontSmoothingType(FontSmoothingType.LCD);
        testSize.setFont(font);
        // Both heights and the width are in unscaled pixels; positions divide them by
        // displayScale.
        final double heightTextLine = testSize.getLayoutBounds().getHeight();
        final double heightText = text.getLayoutBounds().getHeight();
        final double widthText = text.getLayoutBounds().getWidth();

        /* Text regions
        . o           |
        |   UL      | UR
        |           |
      --+-----------+---*----
        |           |
        |   DL      | DR
        |           * o
        | 
         */
        StationRegion stationRegion;
        /* if item is referenced close a start of loop measurement*/
        boolean isFromClosure
                = core.mainCaveFile.getClosureList().stream()
                        .anyMatch(s -> s.getFromID() == station.IDStation);
        /* if item is referenced close to a end of loop measurement*/
        boolean isToClosure
                = core.mainCaveFile.getClosureList().stream()
                        .anyMatch(s -> s.getClosureToID() == station.IDStation);
        // The start station of a closure shot gets its label down-left and a closure target
        // up-right; other stations get the freest quadrant.
        if (isFromClosure) {
            stationRegion = StationRegion.DOWNLEFT;
        } else if (isToClosure) {
            stationRegion = StationRegion.UPRIGHT;
        } else {
            //find best text position
            stationRegion = bestTextRegion(station);
        }

        // Text y is the first baseline, so upper regions lift the text by its height less one line
        // so the last line sits above the station; left regions shift it by its width.
        switch (stationRegion) {
            case ANY:
                // ANY uses the up-right placement.
                text.setX(stationCoordinates.getX() + core.settings.getStationRadius() / displayScale);
                text.setY(stationCoordinates.getY() - core.settings.getStationRadius() / displayScale + (-heightText + heightTextLine) / displayScale);
                break;
            case UPRIGHT:
                text.setX(stationCoordinates.getX() + core.settings.getStationRadius() / displayScale);
                text.setY(stationCoordinates.getY() - core.settings.getStationRadius() / displayScale + (-heightText + heightTextLine) / displayScale);
                break;
            case DOWNLEFT:
                // Down regions drop the first baseline one line below the station radius.
                text.setX(stationCoordinates.getX() - core.settings.getStationRadius() / displayScale - widthText / displayScale);
                text.setY(stationCoordinates.getY() + core.settings.getStationRadius() / displayScale + heightTextLine / displayScale);
                break;
            case DOWNRIGHT:
                text.setX(stationCoordinates.getX() + core.settings.getStationRadius() / displayScale);
                text.setY(stationCoordinates.getY() + core.settings.getStationRadius() / displayScale + heightTextLine / displayScale);
                break;
            case UPLEFT:
                text.setX(stationCoordinates.getX() - core.settings.getStationRadius() / displayScale - widthText / displayScale);
                text.setY(stationCoordinates.getY() - core.settings.getStationRadius() / displayScale + (-heightText + heightTextLine) / displayScale);

                break;
        }

        text.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : core.settings.textColor);
        // A 1/displayScale scale about the text anchor keeps the font at its set screen size.
        Scale scale = new Scale();
        scale.setPivotX(text.getX());
        scale.setPivotY(text.getY());
        scale.setX(1.0 / displayScale);
        scale.setY(1.0 / displayScale);
        // The scale is fixed at creation, which is why labels are rebuilt after each zoom.
        text.getTransforms().add(scale);
        text.setId(MapElementType.DATA.name() + MapElementType.NAMEID.name());

        text.setFocusTraversable(false);
        text.setManaged(false);
        text.setMouseTransparent(true);
        addDataTextToGroup(text);
    }

    /**
     * Synchronized because placeData is called from a parallel stream.
     */
    private synchronized void addDataTextToGroup(Text text) {
        if (!dataGroup.getChildren().contains(text)) {
            dataGroup.getChildren().add(text);
        }
    }

    /**
     * Marks the quadrants used by the reversed incoming shot and by each outgoing shot, then
     * returns the first free one in the order up-right, down-right, down-left, up-left; a station
     * with no from station gets ANY.
     */
    private StationRegion bestTextRegion(Station station) {
        if (core.mainCaveFile.findFastByID(station.IDStation).getFromID() == -1) {
            return StationRegion.ANY;
        }
        // Outgoing shots are those whose from station is this one.
        List<Double> listAzimutOut
                = core.mainCaveFile.getSurveyData().stream()
                        .filter(s -> s.getFromID() == station.IDStation)
                        .map(SurveyData::getAzimut)
                        .collect(Collectors.toList());
        // The reversed incoming direction, e.g. azimuth 10 gives 190, marking quadrant 3; with one
        // outgoing shot at 45 marking quadrant 1, the label goes down-right.
        double azimutIn = (core.mainCaveFile.findFastByID(station.IDStation).getAzimut() + 180) % 360;

        boolean q1 = true;
        boolean q2 = true;
        boolean q3 = true;
        boolean q4 = true;

        if (azimutIn >= 0 && azimutIn < 90) {
            q1 = false;
        }
        if (azimutIn >= 90 && azimutIn < 180) {
            q2 = false;
        }
        if (azimutIn >= 180 && azimutIn < 270) {
            q3 = false;
        }
        // The last quadrant includes 360, so an azimuth of exactly 360 is still counted.
        if (azimutIn >= 270 && azimutIn <= 360) {
            q4 = false;
        }

        // Any outgoing azimuth outside 0 to 360 marks no quadrant.
        for (double azimutOut : listAzimutOut) {
            if (azimutOut >= 0 && azimutOut < 90) {
                q1 = false;
            }
            if (azimutOut >= 90 && azimutOut < 180) {
                q2 = false;
            }
            if (azimutOut >= 180 && azimutOut < 270) {
                q3 = false;
            }
            if (azimutOut >= 270 && azimutOut <= 360) {
                q4 = false;
            }
        }

        // All four quadrants used gives ANY, placed like up-right.
        if (q1) {
            return StationRegion.UPRIGHT;
        }
        if (q2) {
            return StationRegion.DOWNRIGHT;
        }
        if (q3) {
            return StationRegion.DOWNLEFT;
        }
        if (q4) {
            return StationRegion.UPLEFT;
        }
        return StationRegion.ANY;
    }

    /**
     * Draws a star on every kept station that is its own start.
     */
    void displayStart() {
        if (!core.mainCaveFile.hasData() || !displayStartLock.tryLock()) {
            return;
        }
        drawTaskCounter.incrementAndGet();

        /* reset start group */
        resetStartDisplayGroup();

        /* Draw a star on station who have IDStart */
        Consumer<Void> displayStartTask = t -> {
            // A start is a station whose start ID equals its own ID.
            if (core.settings.showStart) {
                core.mainCaveFile.getListStation().stream()
                        .filter(item -> core.filterArray.get(item.IDStation)
                                && item.IDStart == item.IDStation)
                        .forEach(this::placeStart);
            }
        };
        startDisplayTask(displayStartTask, displayStartLock, startGroup, STARTS_LAYER_INDEX);
    }

    /**
     * Both stars alternate tips at twice the station radius with inner points at one radius,
     * scaled by displayScale.
     */
    private void placeStart(Station item) {
        Point2D stationCoordinates = getDisplayCoordinates(item);

        Polygon polygon = new Polygon();

        // CRL stations are chosen from the survey data of the station's ID.
        if (core.mainCaveFile.getDataArray()[item.IDStation].isCRL()) {
            /* Create star for CRL*/
            int branches = 6;
            // Angles here step 60 degrees per point over twelve points, so tips fall at 0, 120 and
            // 240 degrees with inner points between, going round twice: a three-pointed star in
            // cyan.
            for (int i = 0; i < branches; i++) {
                polygon.getPoints().add(
                        stationCoordinates.getX()
                        + Math.cos((Math.PI * 2) / branches * (2 * i))
                        * core.settings.getStationRadius() / displayScale * 2);
                polygon.getPoints().add(
                        stationCoordinates.getY()
                        + Math.sin((Math.PI * 2) / branches * (2 * i))
                        * core.settings.getStationRadius() / displayScale * 2);
                polygon.getPoints().add(
                        stationCoordinates.getX()
                        + Math.cos((Math.PI * 2) / branches * (2 * i + 1))
                        * core.settings.getStationRadius() / displayScale);
                polygon.getPoints().add(
                        stationCoordinates.getY()
                        + Math.sin((Math.PI * 2) / branches * (2 * i + 1))
                        * core.settings.getStationRadius() / displayScale);
            }
            if (core.settings.isUniColorMode()) {
                polygon.setFill(core.settings.uniColor);
            } else {
                polygon.setFill(Color.CYAN);
            }
        } else {
            /* Create star for classic start */
            int branches = 6;
            // Here angles step 30 degrees, so twelve points give six tips once round: a
            // six-pointed star in the start colour.
            for (int i = 0; i < branches; i++) {
                polygon.getPoints().add(
                        stationCoordinates.getX()
                        + Math.cos((Math.PI * 2) / branches / 2 * (2 * i))
                        * core.settings.getStationRadius() / displayScale * 2);
                polygon.getPoints().add(
                        stationCoordinates.getY()
                        + Math.sin((Math.PI * 2) / branches / 2 * (2 * i))
                        * core.settings.getStationRadius() / displayScale * 2);
                polygon.getPoints().add(
                        stationCoordinates.getX()
                        + Math.cos((Math.PI * 2) / branches / 2 * (2 * i + 1))
                        * core.settings.getStationRadius() / displayScale);
                polygon.getPoints().add(
                        stationCoordinates.getY()
                        + Math.sin((Math.PI * 2) / branches / 2 * (2 * i + 1))
                        * core.settings.getStationRadius() / displayScale);
            }
            if (core.settings.isUniColorMode()) {
                polygon.setFill(core.settings.uniColor);
            } else {
                polygon.setFill(core.settings.startColor);
            }
        }
        polygon.setId(MapElementType.START.name());
        startGroup.getChildren().add(polygon);
    }

    /**
     * Display Loops selected
     */
    void displayLoops() {
        // Removes the previous loop overlays, builds shot segments from each selected loop's path,
        // draws them 1.3 times thicker and animates their stroke.
        linesGroup.getChildren().removeIf(s -> s.getId() != null && s.getId().contains(MapElementType.LOOP.name()));
        // Each path shot becomes a LineColored with the overlay colour and its in and out station
        // positions and depths.
        ArrayList<LineColored> datatodraw = new ArrayList<>();
        core.loopController.listWaySelectedLoops.forEach(item
                -> item.pathShots.forEach(shot -> datatodraw.add(new LineColored(shot.inStation.IDStation, String.valueOf(item.ID),
                new Point2D(shot.inStation.position.getX(), shot.inStation.position.getY()),
                new Point2D(shot.outStation.position.getX(), shot.outStation.position.getY()),
                COLORLOOPOVERLAY, shot.inStation.position.getZ(), shot.outStation.position.getZ(),
                core.mainCaveFile.findStartOfStation(shot.inStation.IDStation)))));

        // Loop overlays are drawn 1.3 times the line thickness so they cover the shots below.
        final double LOOPSTROKETHICKNESSFACTOR = 1.3;
        placeLines(datatodraw, core.settings.getStrokeThicknessLine() * LOOPSTROKETHICKNESSFACTOR, Color.TRANSPARENT,
                MapElementType.LINE.name() + MapElementType.LOOP.name());
        // Only the loop overlays just drawn are animated.
        linesGroup.getChildren().filtered(s -> s.getId() != null && s.getId().contains(MapElementType.LINE.name() + MapElementType.LOOP.name()))
                .forEach(this::animateLine);
    }

    /**
     * Display section names and descriptions
     */
    void displaySection() {
        // Draws one label per section name at the average position of its stations, with the
        // optional description under it.
        if (!core.mainCaveFile.hasData()) {
            return;
        }

        if (!displaySectionLock.tryLock()) {
            return;
        }

        drawTaskCounter.incrementAndGet();

        resetSectionDisplayGroup();

        Consumer<Void> displaySectionTask = (t) -> {
            if (core.settings.showSection) {
                if (Constant.PROFILING_CORE) {
                    Profiling.startClock("displaySectionTask");
                }

                // The hide factor counts distinct visible sections.
                final int hidefactor = getAutoHideFactorSection();

                // Stations are grouped by section name without tags, so differently tagged
                // sections with the same name share one label.
                core.mainCaveFile.getListStation().stream()
                        .filter(item -> core.filterArray.get(item.IDStation))
                        .collect(Collectors.groupingBy(station -> SurveyData.getSectionNameWithoutTags(station.section)))
                        .forEach((sectionName, listStation) -> {
                            // Thinning tests the ID of the group's first station.
                            if (listStation.get(0).IDStation % hidefactor == 0) {
                                // The description is the text between SectionDescription tags in
                                // the first station's section field.
                                String sectionTaggedElement = SurveyData.getSectionTaggedElement("<SectionDescription>",
                                        "</SectionDescription>", listStation.get(0).section);

                                placeSection(sectionName, sectionTaggedElement, listStation);
                            }
                        });

                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("displaySectionTask", "end");
                }
            }
        };

        startDisplayTask(displaySectionTask, displaySectionLock, sectionGroup, SECTIONS_LAYER_INDEX);
    }

    private void placeSection(String sectionName, String sectionDescription, List<Station> listStation) {
        // Centre of the label is the mean drawn position of the section's stations.
        double centerDisplayX = listStation.stream().mapToDouble(s -> getDisplayCoordinates(s).getX()).average().orElse(0d);
        double centerDisplayY = listStation.stream().mapToDouble(s -> getDisplayCoordinates(s).getY()).average().orElse(0d);
        Text text = new Text(sectionName);
        Font font = new Font(core.settings.fontType, core.settings.fontSizeSection);
        text.setUnderline(true);
        text.setFont(font);
        // The Translate is listed before the Scale, so it moves in map units while the scale keeps
        // the font at screen size around 0,0.
        Translate translate = new Translate();
        translate.setX(centerDisplayX - core.settings.getStationRadius() / displayScale);
        translate.setY(centerDisplayY - core.settings.getStationRadius() / displayScale);
        text.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : listStation.get(0).color);
        Scale scale = new Scale();
        scale.setPivotX(text.getX());
        scale.setPivotY(text.getY());
        scale.setX(1d / displayScale);
        scale.setY(1d / displayScale);
        text.getTransforms().add(translate);
        text.getTransforms().add(scale);
        text.setId(MapElementType.SECTION.name());
        addSectionTextToGroup(text);

        // The description uses three quarters of the section font, wraps at 20 times the font size
        // and starts one font height below the name.
        if (!sectionDescription.isBlank()) {
            Text textDescription = new Text(sectionDescription);
            Font fontDescription = new Font(core.settings.fontType, core.settings.fontSizeSection * 0.75);
            textDescription.setFont(fontDescription);
            textDescription.setWrappingWidth(core.settings.fontSizeSection * 20d);

            Translate translateDescription = new Translate();
            translateDescription.setX(centerDisplayX - core.settings.getStationRadius() / displayScale);
            translateDescription.setY(centerDisplayY - core.settings.getStationRadius() / displayScale + core.settings.fontSizeSection / displayScale);
            textDescription.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : listStation.get(0).color);
            Scale scaleDescription = new Scale();
            scaleDescription.setPivotX(textDescription.getX());
            scaleDescription.setPivotY(textDescription.getY());
            scaleDescription.setX(1d / displayScale);
            scaleDescription.setY(1d / displayScale);
            textDescription.getTransforms().add(translateDescription);
            textDescription.getTransforms().add(scaleDescription);
            textDescription.setId(MapElementType.SECTION.name());
            addSectionTextToGroup(textDescription);
        }
    }

    /**
     * Synchronized like the data text helper.
     */
    private synchronized void addSectionTextToGroup(Text text) {
        if (!sectionGroup.getChildren().contains(text)) {
            sectionGroup.getChildren().add(text);
        }
    }

    /**
     * Without satellite imagery the pane gets the background colour and the tiles are hidden; with
     * it the pane style is cleared so the tiles show.
     */
    void displayBackground() {
        if (!core.settings.showSatelliteImagery) {
            mainMapPane.setStyle("-fx-background-color: " + Utils.encodeWebColor(core.settings.backgroundColor));
            satelliteImageGroup.setVisible(false);
        } else {
            mainMapPane.setStyle("");
            satelliteImageGroup.setVisible(true);
        }
    }

    /**
     * Strokes the line from yellow to black and back every half second until removed.
     */
    private void animateLine(Node s) {
        StrokeTransition strokeTransition = new StrokeTransition(Duration.seconds(0.5), (Polyline) s, Color.YELLOW, Color.BLACK);
        // -1 is Animation.INDEFINITE.
        strokeTransition.setCycleCount(-1);
        strokeTransition.setAutoReverse(true);
        strokeTransition.play();
    }

    private void synchronizeStationAnimation() {
        // Rewinding all pulses at once keeps them in step.
        animationList.forEach(s -> s.jumpTo(Duration.ZERO));
    }

    void deleteStationAnimation() {
        // Rewinding before stopping leaves each node at its normal size; glow is removed from
        // nodes tagged SELECTED.
        animationList.forEach(s -> {
            s.jumpTo(Duration.ZERO);
            s.stop();
        });
        stationGroup.getChildren().filtered(s -> s.getId() != null && s.getId().contains(MapElementType.SELECTED.name()))
                .forEach(s -> s.setEffect(null));
    }

    /**
     * ------------------------------------------------------------------- Dispay survey data (distances, annotations.)
     * -------------------------------------------------------------
     */

    /**
     * Display Survey Annotations
     */
    public void displayAnnotation() {

        // Removes earlier annotation nodes first, so the method can be called repeatedly; an
        // annotation shows when either attached station passes the filter.
        dataGroup.getChildren().removeIf(s -> s.getId() != null && s.getId().contains(MapElementType.ANNOTATION.name()));

        if (core.settings.showAnnotation) {
            core.mainCaveFile.getListAnnotation().forEach(annotation -> {
                if ((annotation.getAttachStationA() != -1 && core.filterArray.get(annotation.getAttachStationA()))
                        || (annotation.getAttachStationB() != -1 && core.filterArray.get(annotation.getAttachStationB()))) {
                    placeAnnotation(annotation);
                }
            });
        }
    }

    private void placeAnnotation(Annotation annotation) {
        // Two-station annotations draw the message at the midpoint and a dashed link; density
        // graphs draw their confidence cells; other types draw nothing.
        switch (annotation.getType()) {
            case LINKEDTOTWOSTATION:
                // Skipped when either station is missing from the station list.
                if (core.mainCaveFile.getListStation().stream().noneMatch(s -> s.IDStation == annotation.getAttachStationA())
                        || core.mainCaveFile.getListStation().stream().noneMatch(s -> s.IDStation == annotation.getAttachStationB())) {
                    return;
                }

                Point2D stationFrom = getDisplayCoordinates(annotation.getAttachStationA());
                Point2D stationTo = getDisplayCoordinates(annotation.getAttachStationB());
                // Annotations on the same station pair are stacked: each is prefixed by as many
                // newlines as its position among them, so the third starts two lines down.
                int index = core.mainCaveFile.getListAnnotation().stream()
                        .filter(s -> s.getAttachStationA() == annotation.getAttachStationA() && s.getAttachStationB() == annotation.getAttachStationB())
                        .collect(Collectors.toList())
                        .indexOf(annotation);
                Point2D location = stationFrom.midpoint(stationTo);
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < index; i++) {
                    stringBuilder.append("\n");
                }

                stringBuilder.append(annotation.getMessage());

                Text text = new Text(stringBuilder.toString());
                text.setX(location.getX());
                text.setY(location.getY());

                Font font = new Font(core.settings.fontType, core.settings.getFontSize());
                text.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : core.settings.textColor);
                text.setFontSmoothingType(FontSmoothingType.LCD);
                text.setFont(font);
                Scale scale = new Scale();
                scale.setPivotX(text.getX());
                scale.setPivotY(text.getY());
                scale.setX(1d / displayScale);
                scale.setY(1d / displayScale);

                text.getTransforms().add(scale);
                text.setId(MapElementType.DATA.name() + MapElementType.ANNOTATION.name());

                text.setFocusTraversable(false);
                text.setManaged(false);
                text.setMouseTransparent(true);

                Utils.nodeFadeFromToFast(text, 0, 1);

                dataGroup.getChildren().add(text);

                Polyline polyline = new Polyline(new double[]{stationFrom.getX(), stationFrom.getY(), stationTo.getX(), stationTo.getY()});

                if (core.settings.isUniColorMode()) {
                    polyline.setStroke(core.settings.uniColor);
                } else {
                    polyline.setStroke(ANNOTATIONCOLOR);
                }

                polyline.setStrokeWidth(core.settings.getStrokeThicknessLine() / 2d / displayScale);

                // Dash pattern of 5, 5 and 10 screen pixels, so annotation links look unlike
                // closure lines.
                polyline.getStrokeDashArray().addAll(5d / displayScale, 5d / displayScale, 10d / displayScale);
                polyline.setStrokeLineJoin(STROKELINEJOIN);

                polyline.setFocusTraversable(false);
                polyline.setManaged(false);
                polyline.setMouseTransparent(true);
                polyline.setId(MapElementType.LINE.name() + MapElementType.DATA.name() + MapElementType.ANNOTATION.name());

                dataGroup.getChildren().add(polyline);

                break;
            // Needs only the first attached station, which anchors the density cells.
            case DENSITYGRAPH:
                if (core.mainCaveFile.getListStation().stream().noneMatch(s -> s.IDStation == annotation.getAttachStationA())) {
                    return;
                }
                placeDensityGraph(annotation.getAttachedDensityGraph(), annotation.getAttachStationA());
                break;
            default:
        }
    }

    /**
     * Display the loops errors text
     *
     * @param hideFactor the hide factor
     */
    private void displayLoopErrors(final int hideFactor) {
        // Loop errors show when both ends pass the filter and the loop's station ID is a multiple
        // of the hide factor.
        if (core.settings.showLoopError) {
            core.mainCaveFile.listLoop.stream()
                    .filter(selection -> core.filterArray.get(selection.IDfrom)
                            && core.filterArray.get(selection.IDto)
                            && selection.IDStation % hideFactor == 0)
                    .forEach(this::placeLoopErrorText);
        }
    }

    /**
     * Display the loop error texts
     *
     * @param item the loop
     */
    private void placeLoopErrorText(final Loop item) {
        // Also checks showData, so loop errors never show with data display off.
        if (core.settings.showData) {
            // Shows the error percent rounded to two decimals at the midpoint of the loop's two
            // ends.
            Text text = new Text("Err=" + Utils.roundTo2Decimal(item.errorPercent) + "%");
            Point2D stationFrom = getDisplayCoordinates(item.IDfrom);
            Point2D stationTo = getDisplayCoordinates(item.IDto);
            Point2D location = stationFrom.midpoint(stationTo);
            text.setX(location.getX());
            text.setY(location.getY());
            Font font = new Font(core.settings.fontType, core.settings.getFontSize());
            text.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : core.settings.textColor);
            text.setFontSmoothingType(FontSmoothingType.LCD);
            text.setFont(font);
            Scale scale = new Scale();
            scale.setPivotX(text.getX());
            scale.setPivotY(text.getY());
            scale.setX(1d / displayScale);
            scale.setY(1d / displayScale);

            text.getTransforms().add(scale);
            text.setId(MapElementType.DATA.name() + MapElementType.LCERROR.name());
            text.setFocusTraversable(false);
            text.setManaged(false);
            text.setMouseTransparent(true);
            dataGroup.getChildren().add(text);
        }
    }

    /**
     * ------------------------------------------------------------ Place Lines draw methods --------------------------------------------------------
     *
     */
    /**
     * Place lines in linesGroup
     *
     * @param datatodraw the lines to draw
     */
    private void placeLines(ArrayList<LineColored> datatodraw, double thickness, Color unicolor, String signature) {
        // Wraps a list of segments in a temporary CaveFile that shares the main file's survey
        // data, geolocations and first start, so the CaveFile overload can compute offsets for it.
        CaveFile cavegeo = new CaveFile();
        cavegeo.setSurveyData(core.mainCaveFile.getSurveyData());
        cavegeo.setUnit(core.mainCaveFile.getUnit());
        cavegeo.setSectionfastData(datatodraw);
        cavegeo.stationGeolocation = core.mainCaveFile.stationGeolocation;
        cavegeo.firstStartLocation = core.mainCaveFile.getFirstStartLocation();
        placeLines(cavegeo, thickness, unicolor, signature);
    }

    /**
     * ----------------------------------------------------------------- Auto-hide strategy methods
     * ----------------------------------------------------------------------------------------
     */
    /**
     * Get the autohide factor used to decide if it is necessary to hide some station text. Condition: size > 20 and autohideOption selected Take 50% as the count limit at
     * nominal text size.
     *
     * @return the autohide factor for station text
     */
    private int getAutoHideFactor() {
        // Label surface is a sample label's area times the visible station count; when it exceeds
        // half the visible area the factor is the rounded-up ratio, e.g. 6000 times 200 stations
        // against half of 480000 gives 5, one label in five.
        int fractionToShow = 1;

        // Small surveys are never thinned.
        if (core.mainCaveFile.getSurveyData().size() <= MINSAMPLEFORAUTOHIDE) {
            return fractionToShow;
        }

        double surfaceSampleData = calculateSampleDataTextSurface();
        // Only filtered stations inside the visible area are counted.
        double countData = core.mainCaveFile.getListStation().stream().filter(item -> core.filterArray.get(item.IDStation) && isStationInDisplayedArea(item)).count();

        // With only end distances or loop errors shown, the count is end stations plus all loops
        // and the sample is a single line.
        if (!(core.settings.showAnnotation || core.settings.showNameID || core.settings.showAzimut || core.settings.showComment || core.settings.showDepth || core.settings.showLength)) {
            if (core.settings.showEOLDistance || core.settings.showLoopError) {
                //Distance and Loop errors only
                countData = core.mainCaveFile.getListStation().stream().filter(item -> core.filterArray.get(item.IDStation)
                        && isStationInDisplayedArea(item) && core.settings.showEOLDistance && core.mainCaveFile.getListEndStations().contains(item.IDStation)).count();
                if (core.settings.showLoopError) {
                    countData += core.mainCaveFile.listLoop.size();
                }
                surfaceSampleData = calculateSampleDataTextSingleLineSurface();
            }
        }

        // When the whole map is smaller than the pane, the map's on-screen area is used instead of
        // the pane's.
        double surfaceDrawPaneVisible = Math.min(mainMapPane.getWidth() * mainMapPane.getHeight(), getAreaOfMapInScreen());
        double surfaceTextData = surfaceSampleData * countData;

        if (core.settings.isAutoHideText() && (surfaceTextData > AUTOHIDEDATAFACTOR * surfaceDrawPaneVisible)) {
            // Only applies when auto-hide is enabled in settings.
            fractionToShow = (int) Math.ceil(surfaceTextData / (surfaceDrawPaneVisible * AUTOHIDEDATAFACTOR));
        } else {
            fractionToShow = 1;
        }

        return fractionToShow;
    }

    /**
     * Get the autohide factor used to decide if it is necessary to hide some sections text. Condition: size > 20 and autohideOption selected Take 50% as the count limit at
     * nominal text size.
     *
     * @return the autohide factor for section text
     */
    private int getAutoHideFactorSection() {
        // Same rule as station labels, counting distinct visible sections with the section text
        // sample.
        int fractionToShow = 1;

        if (core.mainCaveFile.getSurveyData().size() <= MINSAMPLEFORAUTOHIDE) {
            return fractionToShow;
        }

        double surfaceSampleData = calculateSampleDataTextSurfaceSection();
        double countData = core.mainCaveFile.getListStation().stream()
                .filter(item -> core.filterArray.get(item.IDStation) && isStationInDisplayedArea(item))
                .map(s -> s.section)
                .distinct()
                .count();

        double surfaceDrawPaneVisible = Math.min(mainMapPane.getWidth() * mainMapPane.getHeight(), getAreaOfMapInScreen());
        double surfaceTextData = surfaceSampleData * countData;

        if (core.settings.isAutoHideText() && (surfaceTextData > AUTOHIDEDATAFACTOR * surfaceDrawPaneVisible)) {
            fractionToShow = (int) Math.ceil(surfaceTextData / (surfaceDrawPaneVisible * AUTOHIDEDATAFACTOR));
        } else {
            fractionToShow = 1;
        }
        return fractionToShow;
    }

    /**
     * Get the data text sample surface
     *
     * @return the surface
     */
    private double calculateSampleDataTextSurface() {
        // Three lines of about twelve characters in the label font estimate one station label's
        // footprint.
        Text text = new Text("xxxxxxxxxxxx\nxxxxxxxxxxx\nxxxxxxxxxxxx");
        text.setFont(new Font(core.settings.getFontSize()));
        return text.getLayoutBounds().getWidth()
                * text.getLayoutBounds().getHeight();
    }

    /**
     * Get the data text sample surface
     *
     * @return the surface
     */
    private double calculateSampleDataTextSingleLineSurface() {
        // One line of twelve characters, for single-line labels.
        Text text = new Text("xxxxxxxxxxxx");
        text.setFont(new Font(core.settings.getFontSize()));
        return text.getLayoutBounds().getWidth()
                * text.getLayoutBounds().getHeight();
    }

    /**
     * Get the section text sample surface
     *
     * @return the surface
     */
    private double calculateSampleDataTextSurfaceSection() {
        // Twenty-one capitals in the section font estimate one section label.
        Text text = new Text("XXXXXXXXXXXXXXXXXXXXX");
        text.setFont(new Font(core.settings.fontSizeSection));
        return text.getLayoutBounds().getWidth()
                * text.getLayoutBounds().getHeight();
    }

    /**
     * ---------------------------------------------------------------- Mouseenter,mouseexit,mouseclicked stations methods --------------------------------------------
     */
    private EventHandler<MouseEvent> onStationMouseClicked() {
        // Station handlers are built per node and call the methods below.
        return (MouseEvent me) -> handleStationMouseClicked(me);
    }

    private EventHandler<? super MouseEvent> onStationMouseEntered() {
        return (MouseEvent me) -> handleStationMouseEntered(me);
    }

    private EventHandler<? super MouseEvent> onStationMouseExited() {
        return (MouseEvent me) -> handleStationMouseExited(me);
    }

    /**
     * In stick mode a click on a station feeds the two-station interaction of the action pane. The
     * click that ends a map drag is left to the pane, which clears the drag flag.
     */
    private void handleStationMouseClicked(MouseEvent me) {
        if (isDraggingMap || currentEditMode != EditMode.STICK || me.getButton() != MouseButton.PRIMARY) {
            return;
        }
        core.actionPaneController.updateActionPane(me);
        // Consumed so the pane's own click handling (double click collapse) does not run too.
        me.consume();
    }

    /**
     * Hovering shows a hand cursor and a full glow.
     */
    private void handleStationMouseEntered(MouseEvent me) {
        Node node = (Node) me.getSource();
        node.setCursor(Cursor.HAND);
        node.setEffect(new Glow(1));
    }

    /**
     * Selected stations keep their highlight; deleteStationAnimation and onClearSearchBox remove
     * it.
     */
    private void handleStationMouseExited(MouseEvent me) {
        Node node = (Node) me.getSource();
        if (node.getId() == null || !node.getId().contains(MapElementType.SELECTED.name())) {
            node.setEffect(null);
        }
    }

    /* ------------------------------------------------------------
     * MOUSE OVER DRAW PANE
     * ------------------------------------------------------------
     */
    /**
     * On MouseMoved event
     *
     * @param event a mouse event
     */
    @FXML
    private void onMainMapPaneMouseMoved(MouseEvent event) {
        // In STICK mode, once a first station is picked and no second one, the pointer draws the
        // curve and distance from it; otherwise the pointer's latitude and longitude show. In
        // CARTO mode the spline tool cursor changes while Shift is held.
        switch (currentEditMode) {
            case STICK:
                if (stationInteraction.isFirstInteraction()
                        && !stationInteraction.isSecondInteraction()) {
                    if (core.isReadyForDisplay) {
                        placeInteractionCurve(event);
                        indicateDistanceInfo(event);
                    }
                } else if (core.isReadyForDisplay) {
                    displayMouseCoordinates(event);
                }
                break;
            case CARTO:
                if (getCurrentToolType() == ToolType.SPLINE) {
                    if (event.isShiftDown()) {
                        core.mapController.setMapCursor(core.cartoToolController.imageSplineRedrawCursor);
                    } else {
                        core.mapController.setMapCursor(core.cartoToolController.splineTool.getCursor());
                    }
                }
                break;
            default:
                break;
        }
    }

    private void displayMouseCoordinates(MouseEvent event) {
        // Pointer position converted from scene to drawPane coordinates, then to a location shown
        // with six decimals.
        Location loc = getLocationFromDisplayCoordinates(drawPane.sceneToLocal(new Point2D(event.getSceneX(), event.getSceneY())));
        locationText.setText(" " + String.format("%.6f", loc.getLatitude()) + " : " + String.format("%.6f", loc.getLongitude()));
    }

    /**
     * Distance in drawPane units from the first picked station to the pointer, two decimals.
     */
    private void indicateDistanceInfo(MouseEvent event) {
        Point2D Startpoint;
        Point2D Endpoint;
        Startpoint = stationInteraction.getPositionFirstStation();
        Endpoint = drawPane.parentToLocal(event.getX(), event.getY());
        locationText.setText(" d=" + String.format("%.2f", Startpoint.distance(Endpoint)));

    }

    /**
     * Replaces the previous curve with a quadratic curve to the pointer; the control point is the
     * midpoint pushed sideways by a fifth of the chord, e.g. chord (100, 0) gives offset (0, 20).
     */
    private void placeInteractionCurve(MouseEvent event) {
        drawPane.getChildren().removeIf(s -> s.getId() != null && s.getId().contains(MapElementType.INTERACTIONCURVE.name()));
        QuadCurve quadCurve = new QuadCurve();
        Point2D Startpoint;
        Point2D Endpoint;
        Startpoint = stationInteraction.getPositionFirstStation();
        Endpoint = drawPane.parentToLocal(event.getX(), event.getY());
        Point2D deviationvector = new Point2D(Endpoint.subtract(Startpoint).getY() * -0.2d,
                Endpoint.subtract(Startpoint).getX() * 0.2d);
        Point2D beziercontrolpoint = (Startpoint.midpoint(Endpoint)).add(deviationvector);
        quadCurve.setStartX(Startpoint.getX());
        quadCurve.setStartY(Startpoint.getY());
        quadCurve.setControlX(beziercontrolpoint.getX());
        quadCurve.setControlY(beziercontrolpoint.getY());
        quadCurve.setEndX(Endpoint.getX());
        quadCurve.setEndY(Endpoint.getY());
        quadCurve.setStroke(Color.YELLOW);
        quadCurve.getStrokeDashArray().addAll(5d / displayScale, 5d / displayScale, 10d / displayScale);
        quadCurve.setFill(Color.TRANSPARENT);
        quadCurve.setId(MapElementType.INTERACTIONCURVE.name());
        quadCurve.setMouseTransparent(true);
        quadCurve.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
        // Index 20 keeps the curve above every layer.
        quadCurve.setUserData(20);
        addNodeToDrawPane(quadCurve);
    }


	/**
	 * Same curve between both picked stations, with dashes that grow and shrink between half and
	 * full length every second.
	 */
	void placeInteractionCurveLocked() {
		drawPane.getChildren()
				.removeIf(s -> s.getId() != null && s.getId().contains(MapElementType.INTERACTIONCURVE.name()));
		QuadCurve quadCurve = new QuadCurve();
		Point2D Startpoint = stationInteraction.getPositionFirstStation();
		Point2D Endpoint = stationInteraction.getPositionSecondStation();
		// perpendicular offset that bends the curve away from the straight line
		Point2D deviationvector = new Point2D(Endpoint.subtract(Startpoint).getY() * -0.2,
				Endpoint.subtract(Startpoint).getX() * 0.2);
		Point2D beziercontrolpoint = Startpoint.midpoint(Endpoint).add(deviationvector);
		quadCurve.setStartX(Startpoint.getX());
		quadCurve.setStartY(Startpoint.getY());
		quadCurve.setControlX(beziercontrolpoint.getX());
		quadCurve.setControlY(beziercontrolpoint.getY());
		quadCurve.setEndX(Endpoint.getX());
		quadCurve.setEndY(Endpoint.getY());
		quadCurve.setStroke(Color.YELLOW);
		Animation animation = new Transition() {
			{
				setCycleDuration(Duration.millis(1000));
				setCycleCount(Animation.INDEFINITE);
				setAutoReverse(true);
			}

			protected void interpolate(double frac) {
				quadCurve.getStrokeDashArray().clear();
				// Dash lengths follow the animation fraction, scaled by displayScale.
				quadCurve.getStrokeDashArray().addAll(5 * (0.5 + (frac / 2)) / displayScale,
						5 * (0.5 + (frac / 2)) / displayScale, 10 * (0.5 + (frac / 2)) / displayScale);
			}
		};
		animation.play();
		// The animation stops once the curve is taken off the pane.
		quadCurve.parentProperty().addListener((observable, oldParent, newParent) -> {
			if (newParent == null) {
				animation.stop();
			}
		});
		// Starting dash pattern, used until the first animation frame replaces it.
		quadCurve.getStrokeDashArray().addAll(5 / displayScale, 5 / displayScale, 10 / displayScale);
		quadCurve.setFill(Color.TRANSPARENT);
		quadCurve.setId(MapElementType.INTERACTIONCURVE.name());
		quadCurve.setMouseTransparent(true);
		quadCurve.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
		quadCurve.setUserData(20);
		addNodeToDrawPane(quadCurve);
	}

	/**
	 * Clears both picked stations and the curve; the action pane is hidden only on request.
	 */
	public void resetInteractionStation(boolean hidePane) {
		stationInteraction.reset();
		drawPane.getChildren()
				.removeIf(s -> s.getId() != null && s.getId().contains(MapElementType.INTERACTIONCURVE.name()));
		if (hidePane) core.actionPaneController.hideStationActionPane();
	}


	/**
	 * One row for a single pick, two when the second pick is another station.
	 */
	ObservableList<SurveyData> getSurveyDatafromInteraction(StationInteraction interaction) {
		ArrayList<SurveyData> list = new ArrayList<>();
		if (interaction.isFirstInteraction()) {
			list.add(core.mainCaveFile.findFastByID(interaction.getIDFirstInteraction()));
			if (interaction.isSecondInteraction()
					&& interaction.getIDFirstInteraction() != interaction.getIDSecondInteraction()) {
				list.add(core.mainCaveFile.findFastByID(interaction.getIDSecondInteraction()));
			}
		}
		return FXCollections.observableArrayList(list);
	}


	/**
	 * Adds the station's row, tags the node SELECTED and pulses it; the pulse is in both lists, so
	 * both onClearSearchBox and deleteStationAnimation stop it.
	 */
	private void selectStation(Node node) {
		int idStation = Common.getIdStation(node);
		core.actionPaneController.showStationActionPane();
		core.actionPaneController.actionTableView.getItems().add(core.mainCaveFile.findFastByID(idStation));

		node.setId(node.getId() + "#" + MapElementType.SELECTED.name());
		ScaleTransition scaleTransition = new ScaleTransition(Duration.seconds(0.7), node);
		scaleTransition.setToX(2);
		scaleTransition.setToY(2);
		scaleTransition.setCycleCount(Animation.INDEFINITE);
		scaleTransition.setAutoReverse(true);

		scaleTransition.play();
		selectionTransitions.add(scaleTransition);
		animationList.add(scaleTransition);
		synchronizeStationAnimation();
	}

	/**
	 * Only shows the action pane and adds the station's row.
	 */
	private void selectStation(int IDStation) {
		core.actionPaneController.showStationActionPane();
		core.actionPaneController.actionTableView.getItems().add(core.mainCaveFile.findFastByID(IDStation));
	}

	/**
	 * Pulses every node of the station; these pulses are kept only in selectionTransitions.
	 */
	private void selectNodes(int ID) {
		stationGroup.getChildren().filtered(node -> {
			return Common.getIdStation(node) == ID;
		}).forEach(node -> {
			node.setId(node.getId() + "#" + MapElementType.SELECTED.name());
			ScaleTransition scaleTransition = new ScaleTransition(Duration.seconds(0.7), node);
			scaleTransition.setToX(2);
			scaleTransition.setToY(2);
			scaleTransition.setCycleCount(Animation.INDEFINITE);
			scaleTransition.setAutoReverse(true);

			scaleTransition.play();
			selectionTransitions.add(scaleTransition);
		});

	}


	/**
	 * Pseudo buttons tint sepia while hovered.
	 */
	@FXML private void onPseudoButtonMouseEnter(final MouseEvent event) {
		((Node) event.getSource()).setEffect(new SepiaTone(1));
	}

	@FXML private void onPseudoButtonMouseExit(final MouseEvent event) {
		((Node) event.getSource()).setEffect(null);
	}

	/**
	 * The drag flag is cleared after the double-click check, so the click that ends a drag is not
	 * taken as a double click.
	 */
	@FXML private void onMainPaneMouseClicked(final MouseEvent event) {
		onDoubleClickMainPane(event);
		isDraggingMap = false;
	}

	/**
	 * A double click that is not a drag collapses the side panes, clears station picks and pulses,
	 * disables the action menu, and repositions the panes after layout.
	 */
	private void onDoubleClickMainPane(final MouseEvent event) {
		if (!isDraggingMap && event.getClickCount() >= 2) {
			collapseCenterPane();
			resetInteractionStation(true);
			deleteStationAnimation();
			core.actionPaneController.actionMenuBar.setDisable(true);
			Platform.runLater(this::repositionMapAnnexePanes);
		}
	}


	/**
	 * Recolours stations and shots by depth; it needs the station lock too because it refills
	 * existing station nodes, and when that lock is busy the lines lock is released and nothing
	 * happens.
	 */
	void displayLinesColoredByDepth() {
		if (core.mainCaveFile.hasData() && displayLinesLock.tryLock()) {
			if (!displayStationLock.tryLock()) {
				displayLinesLock.unlock();
				return;
			}
			drawTaskCounter.incrementAndGet();
			resetLineDisplayGroup();
			mapLineType = MapLineType.BY_DEPTH;
			Consumer<Void> displayLinesColoredByDepthTask = t -> {
				if (Constant.PROFILING_CORE) Profiling.startClock("displayLinesColoredByDepthTask");
				// Depth limits and average come from the kept shots; with no shots the average
				// falls back to the middle.
				double maxdepth = getMaxDepth();
				double mindepth = getMinDepth();
				double averagedepth = core.mainCaveFile.getSectionfastData().stream()
						.filter(s -> core.filterArray.get(s.ID))
						.mapToDouble(s -> s.depthEnd)
						.average()
						.orElse((maxdepth + mindepth) / 2);

				// Station nodes take their depth colour from the survey data of their ID.
				stationGroup.getChildren().forEach(s -> {
					((Shape) s).setFill(Utils.interpolateColor(
							core.mainCaveFile.getDataArray()[Common.getIdStation(s)].getDepth(), mindepth,
							maxdepth, averagedepth));
				});

				// The station lock is released here; the lines lock stays held until
				// startDisplayTask ends.
				displayStationLock.unlock();
				// Each kept shot is drawn from its own station to its from station.
				core.mainCaveFile.getSectionfastData().parallelStream().filter(s -> core.filterArray.get(s.ID))
						.forEach(segm -> {

							int indexstart = segm.ID;
							int indexend = core.mainCaveFile.getDataArray()[segm.ID].getFromID();

							Station ststart = core.mainCaveFile.getListStation().stream()
									.filter(s -> s.IDStation == indexstart)
									.findAny()
									.orElse(null);
							Station stend = core.mainCaveFile.getListStation().stream()
									.filter(s -> s.IDStation == indexend)
									.findAny()
									.orElse(null);

							// The non-short-circuit & evaluates all three tests; all must hold for
							// the line to be drawn.
							if (indexend != -1 & ststart != null & stend != null) {
								double xstart = ststart.position.getX() + core.mainCaveFile
										.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
												core.mainCaveFile.stationGeolocation[ststart.IDStart])
										.getX() - relativePositionMinX;
								double ystart = ststart.position.getY() + core.mainCaveFile
										.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
												core.mainCaveFile.stationGeolocation[ststart.IDStart])
										.getY() - relativePositionMinY;

								double xend = stend.position.getX() + core.mainCaveFile
										.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
												core.mainCaveFile.stationGeolocation[stend.IDStart])
										.getX() - relativePositionMinX;
								double yend = stend.position.getY() + core.mainCaveFile
										.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
												core.mainCaveFile.stationGeolocation[stend.IDStart])
										.getY() - relativePositionMinY;
								// The gradient radius is the shot length: its own station gets the
								// end-depth colour and the colour reaches the start-depth colour
								// at the from station.
								double radius = Math.sqrt(Math.pow(xstart - xend, 2) + Math.pow(ystart - yend, 2));
								Color colorin = Utils.interpolateColor(segm.depthStart, mindepth, maxdepth,
										averagedepth);
								Color colorout = Utils.interpolateColor(segm.depthEnd, mindepth, maxdepth,
										averagedepth);
								RadialGradient radialGradient = new RadialGradient(0, 0, xstart, ystart, radius, false,
										CycleMethod.NO_CYCLE, new Stop[]{new Stop(0, colorout), new Stop(1, colorin)});
								Line line = new Line(xstart, ystart, xend, yend);
								line.setStroke(radialGradient);
								line.setFocusTraversable(false);
								line.setManaged(false);
								line.setMouseTransparent(true);
								line.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
								line.setOpacity(1);
								line.setId(MapElementType.LINE.name() + MapElementType.BYDEPTH.name());
								line.setStrokeLineCap(StrokeLineCap.ROUND);
								addLineToGroup(line);
							}
						});
				if (Constant.PROFILING_CORE) Profiling.getClock("displayLinesColoredByDepthTask", "End");
			};
			startDisplayTask(displayLinesColoredByDepthTask, displayLinesLock, linesGroup, LINES_LAYER_INDEX);
		}
	}



	/**
	 * Shows survey direction: each shot fades from its full colour at its own station to a tenth
	 * of its opacity at the from station.
	 */
	void displayLinesColoredWithDirection() {
		if (core.mainCaveFile.hasData() && displayLinesLock.tryLock()) {
			drawTaskCounter.incrementAndGet();
			resetLineDisplayGroup();
			mapLineType = MapLineType.WITH_DIRECTION;
			Consumer<Void> displayLinesColoredBySurveyDirectionTask = t -> {
				if (Constant.PROFILING_CORE) Profiling.startClock("displayLinesColoredBySurveyDirectionTask");
				core.mainCaveFile.getSectionfastData().parallelStream().filter(s -> core.filterArray.get(s.ID))
						.forEach(segm -> {

							int indexstart = segm.ID;
							int indexend = core.mainCaveFile.getDataArray()[segm.ID].getFromID();

							Station ststart = core.mainCaveFile.getListStation().stream()
									.filter(s -> s.IDStation == indexstart)
									.findAny()
									.orElse(null);
							Station stend = core.mainCaveFile.getListStation().stream()
									.filter(s -> s.IDStation == indexend)
									.findAny()
									.orElse(null);

							if (indexend != -1 & ststart != null & stend != null) {
								double xstart = ststart.position.getX() + core.mainCaveFile
										.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
												core.mainCaveFile.stationGeolocation[ststart.IDStart])
										.getX() - relativePositionMinX;
								double ystart = ststart.position.getY() + core.mainCaveFile
										.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
												core.mainCaveFile.stationGeolocation[ststart.IDStart])
										.getY() - relativePositionMinY;

								double xend = stend.position.getX() + core.mainCaveFile
										.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
												core.mainCaveFile.stationGeolocation[stend.IDStart])
										.getX() - relativePositionMinX;
								double yend = stend.position.getY() + core.mainCaveFile
										.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
												core.mainCaveFile.stationGeolocation[stend.IDStart])
										.getY() - relativePositionMinY;
								double radius = Math.sqrt(Math.pow(xstart - xend, 2) + Math.pow(ystart - yend, 2));
								// Same colour as the shot with its opacity cut to a tenth.
								Color colorin = Color.color(segm.color.getRed(), segm.color.getGreen(), segm.color.getBlue(),
										segm.color.getOpacity() * 0.1);
								Color colorout = segm.color;
								RadialGradient radialGradient = new RadialGradient(0, 0, xstart, ystart, radius, false,
										CycleMethod.NO_CYCLE, new Stop[]{new Stop(0, colorout), new Stop(1, colorin)});
								Line line = new Line(xstart, ystart, xend, yend);
								line.setStroke(radialGradient);
								line.setFocusTraversable(false);
								line.setManaged(false);
								line.setMouseTransparent(true);
								line.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
								line.setOpacity(1);
								line.setId(MapElementType.LINE.name() + MapElementType.WITHDIRECTION.name());
								line.setStrokeLineCap(StrokeLineCap.ROUND);
								addLineToGroup(line);
							}
						});
				if (Constant.PROFILING_CORE)
					Profiling.getClock("displayLinesColoredBySurveyDirectionTask", "End");
			};
			startDisplayTask(displayLinesColoredBySurveyDirectionTask, displayLinesLock, linesGroup, LINES_LAYER_INDEX);
		}
	}


	/**
	 * Depth limits over kept shots, taking each shot's shallower or deeper end; 0 when none are
	 * kept.
	 */
	double getMinDepth() {
		return core.mainCaveFile.getSectionfastData().stream()
				.filter(s -> core.filterArray.get(s.ID))
				.mapToDouble(s -> Math.min(s.depthStart, s.depthEnd)).min().orElse(0);
	}

	double getMaxDepth() {
		return core.mainCaveFile.getSectionfastData().stream()
				.filter(s -> core.filterArray.get(s.ID))
				.mapToDouble(s -> Math.max(s.depthStart, s.depthEnd)).max().orElse(0);
	}

	/**
	 * Synchronized because the colouring modes add lines from parallel streams.
	 */
	private synchronized void addLineToGroup(Shape shape) {
		linesGroup.getChildren().add(shape);
	}


	/**
	 * Labels the depth scale at min, one third, two thirds and max, e.g. 0 and 90 give 0, 30, 60
	 * and 90; closure shots are excluded.
	 */
	void fillColorScale() {
		depthscalestackpane.setVisible(true);
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(0);
		double maxdepth = core.mainCaveFile.getSurveyData().stream()
				.filter(s -> (!s.getType().equals(TypeShot.CLOSURE.name())) && core.filterArray.get(s.getID()))
				.mapToDouble(SurveyData::getDepth)
				.max()
				.orElse(0.0);
		double mindepth = core.mainCaveFile.getSurveyData().stream()
				.filter(s -> (!s.getType().equals(TypeShot.CLOSURE.name())) && core.filterArray.get(s.getID()))
				.mapToDouble(SurveyData::getDepth)
				.min()
				.orElse(0.0);
		labelColorScalemax.setText(nf.format(maxdepth));
		labelColorScalemin.setText(nf.format(mindepth));
		// Two thirds of the way from min to max.
		labelColorScalemaxmoins.setText(nf.format(2 * maxdepth / 3 + mindepth / 3));
		labelColorScaleminplus.setText(nf.format(maxdepth / 3 + 2 * mindepth / 3));
	}

	public void fillColorScaleDate() {

		// Dates are parsed with LocalDate.parse, so each shot date must be ISO formatted.
		LocalDate minDate = core.mainCaveFile.getSurveyData().stream()
				.map(s -> LocalDate.parse(s.getDate()))
				.sorted()
				.findFirst()
				.orElse(LocalDate.now());
		long minDay = core.mainCaveFile.getSurveyData().stream()
				.mapToLong(s -> LocalDate.parse(s.getDate()).toEpochDay())
				.min()
				.orElse(0L);
		long maxDay = core.mainCaveFile.getSurveyData().stream()
				.mapToLong(s -> LocalDate.parse(s.getDate()).toEpochDay())
				.max()
				.orElse(0L);

		depthscalestackpane.setVisible(true);
		// The labels show the years at 0, one third, two thirds and all of the span from the
		// earliest date.
		labelColorScalemax.setText(String.valueOf(minDate.plusDays(maxDay - minDay).getYear()));
		labelColorScalemin.setText(String.valueOf(minDate.plusDays(0).getYear()));
		labelColorScalemaxmoins.setText(
				String.valueOf(minDate.plusDays(((maxDay - minDay) * 2 / 3)).getYear()));
		labelColorScaleminplus.setText(
				String.valueOf(minDate.plusDays((maxDay - minDay) * 1 / 3).getYear()));
	}

	/**
	 * Largest distance to the exit among kept non-closure shots, 0 when none.
	 */
	private double getFilteredMaxDistance() {
		return core.mainCaveFile.getSurveyData().stream()
				.filter(s -> (!s.getType().equals(TypeShot.CLOSURE.name())) && core.filterArray.get(s.getID()))
				.mapToDouble(s -> core.mainCaveFile.getDistanceFromExitArray()[s.getID()])
				.max()
				.orElse(0.0);
	}

	/**
	 * The remoteness scale runs from 0 to the largest distance.
	 */
	void fillRemotenessScale() {
		depthscalestackpane.setVisible(true);
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(0);
		double maxdistance = getFilteredMaxDistance();
		double mindistance = 0.0;
		labelColorScalemax.setText(nf.format(maxdistance));
		labelColorScalemin.setText(nf.format(mindistance));
		labelColorScalemaxmoins.setText(nf.format(2 * maxdistance / 3 + mindistance / 3));
		labelColorScaleminplus.setText(nf.format(maxdistance / 3 + 2 * mindistance / 3));
	}

    
    /**
     * Colours stations and shots by distance to the exit, with the colour midpoint at half the
     * maximum.
     */
    void displayLinesColoredByRemoteness() {

        if (core.mainCaveFile.hasData() && displayLinesLock.tryLock()) {
            if (!displayStationLock.tryLock()) {
                displayLinesLock.unlock();
                return;
            }
            drawTaskCounter.incrementAndGet();
            resetLineDisplayGroup();
            mapLineType = MapLineType.BY_REMOTENESS;

            Consumer<Void> displayLinesColoredByRemotenessTask = (t) -> {
                if (Constant.PROFILING_CORE) {
                    Profiling.startClock("displayLinesColoredByRemotenessTask");
                }

                // Same maximum as fillRemotenessScale, so the scale labels match the colours.
                final double maxdistance = getFilteredMaxDistance();
                final double mindistance = 0.0;

                stationGroup.getChildren().forEach((s) -> {
                    ((Shape) s).setFill(Utils.interpolateColor(core.mainCaveFile.getDistanceFromExitArray()[Common.getIdStation(s)], mindistance, maxdistance, maxdistance / 2.0));
                });
                displayStationLock.unlock();

                core.mainCaveFile.getSectionfastData().parallelStream().filter((s) -> (core.filterArray.get(s.ID))).forEach((segm) -> {
                    int indexstart = segm.ID;
                    int indexend = core.mainCaveFile.getDataArray()[segm.ID].getFromID();

                    Station ststart = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == indexstart).findAny().orElse(null);
                    Station stend = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == indexend).findAny().orElse(null);

                    // Lines are drawn for shots with a from station.
                    if (indexend != -1) {

                        double xstart = ststart.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[ststart.IDStart]).getX() - relativePositionMinX;
                        double ystart = ststart.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[ststart.IDStart]).getY() - relativePositionMinY;

                        double xend = stend.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stend.IDStart]).getX() - relativePositionMinX;
                        double yend = stend.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stend.IDStart]).getY() - relativePositionMinY;

                        Line line = new Line(xstart, ystart, xend, yend);

                        // Shots take the colour of their own station's distance.
                        line.setStroke(Utils.interpolateColor(core.mainCaveFile.getDistanceFromExitArray()[segm.ID],mindistance,maxdistance,maxdistance/2.0));
                        line.setFocusTraversable(false);
                        line.setManaged(false);
                        line.setMouseTransparent(true);
                        line.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
                        line.setOpacity(1);
                        line.setId(MapElementType.LINE.name() + MapElementType.BYREMOTENESS.name());
                        line.setStrokeLineCap(StrokeLineCap.ROUND);

                        addLineToGroup(line);
            
                    }
                });
                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("displayLinesColoredByRemotenessTask", "end");
                }
            };

            startDisplayTask(displayLinesColoredByRemotenessTask, displayLinesLock, linesGroup, LINES_LAYER_INDEX);
        }
    }

    @FXML
    private void onPrintMainMap() throws IOException {
        // No job is made without a printer, and cancelling the dialog prints nothing.
        PrinterJob printerJob = PrinterJob.createPrinterJob();
        // No job is made when the machine has no printer.
        if (printerJob == null) {
            return;
        }

        printerJob.getJobSettings().setJobName(core.mainCaveFile.getCaveName());

        // The dialog is owned by the main window.
        if (!printerJob.showPrintDialog(core.root.getScene().getWindow())) {
            // The printing has been canceled
            return;
        }

        // Nodes tagged PrintHidden are made transparent while printing.
        hidePrintHidden();
        
        ArrayList<Node> nodes = new ArrayList<>();
        Node clipnode = mainMapPane.getClip();
        double mapWidth = mainMapPane.getWidth();
        double mapHeight = mainMapPane.getHeight();
        double prefWidth = mainMapPane.getPrefWidth();
        double prefHeight = mainMapPane.getPrefHeight();
        // The pane is clipped at its current size and taken out of the border pane so printing
        // does not resize the layout.
        mainMapPane.setClip(new Rectangle(mainMapPane.getWidth(), mainMapPane.getHeight()));
        mainMapBorderPane.getChildren().remove(mainMapPane);
        mainMapPane.setPrefSize(mapWidth, mapHeight);
        nodes.add(mainMapPane);

        // Printing works on the detached pane.
        Common.printNodes(nodes, printerJob, this);

        // Clip, size, place and stacking are restored in that order, then hidden nodes show again.
        mainMapPane.setClip(clipnode);
        mainMapPane.setPrefSize(prefWidth, prefHeight);
        mainMapBorderPane.setCenter(mainMapPane);
        mainMapPane.toBack();
        showPrintHidden();

    }

    private void hidePrintHidden(){                
                // Opacity rather than visibility, so layout does not change.
                mainMapPane.getChildren().filtered(s ->s.getId()!=null&& s.getId().contains("PrintHidden")).forEach(s -> s.setOpacity(0));
      }

    private void showPrintHidden(){
        mainMapPane.getChildren().filtered(s ->s.getId()!=null && s.getId().contains("PrintHidden")).forEach(s -> s.setOpacity(1));
      }

    public void displaySatelliteImages() {

        // Requires data, imagery shown and enabled, and a free satellite lock.
        if (!core.mainCaveFile.hasData() || !core.settings.showSatelliteImagery || !core.settings.isUseSatelliteImage() || !displaySatelliteLock.tryLock()) {
            return;
        }

        drawTaskCounter.incrementAndGet();
        resetSatelliteImageDisplayGroup();

        Consumer<Void> displaySatelliteImageTask = (t) -> {
            if (Constant.PROFILING_CORE) {
                Profiling.startClock("displaySatelliteImageTask");
            }
            // Places one view per image in parallel, each added through the synchronized helper.
            core.satelliteImageSet.getItems().parallelStream().forEach(this::placeSatelliteImage);
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("displaySatelliteImageTask", "end");
            }
            // Called without the lock because this task already holds it.
            updateSatelliteImageVisibility(false);
        };

        startDisplayTask(displaySatelliteImageTask, displaySatelliteLock, satelliteImageGroup, SATELLITE_LAYER_INDEX);
    }

    private ChangeListener<String> onSatelliteProviderChanged() {

        return (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            handleSatelliteProviderChanged(observable, oldValue, newValue);
        };
    }

    /**
     * Stores the chosen provider in the settings. Images come from one provider only, so with
     * satellite images in use the image set is rebuilt; its task redraws the images when done.
     */
    private void handleSatelliteProviderChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        if (newValue == null) {
            return;
        }
        core.settings.satelliteImageProvider = newValue;
        if (core.mainCaveFile.hasData() && core.settings.isUseSatelliteImage()) {
            builder.startBuildSatelliteImageSetsTask(SatelliteImageProvider.valueOf(newValue));
        }
    }

    /**
     * Centres the image on its geographic centre and scales it from image pixels to map units
     * around its middle.
     */
    private void placeSatelliteImage(SatelliteImage satelliteImage) {

        SatelliteImageView satelliteImageView = new SatelliteImageView(satelliteImage, LinkProperties.updateSatImageInfoTriggerProperty());

        Point2D displayCoordinates = getDisplayCoordinates(satelliteImage.getCenter());

        satelliteImageView.setImage(satelliteImage.getImage());

        int imageSize = satelliteImage.getImageSize();
        satelliteImageView.setFitWidth(imageSize);
        satelliteImageView.setFitHeight(imageSize);

        // The transforms apply last to first: the image is scaled about its centre, moved so its
        // centre sits on the display coordinate, then shifted back by half its size.
        satelliteImageView.getTransforms().add(new Translate(-imageSize / 2.0, -imageSize / 2.0));
        satelliteImageView.getTransforms().add(new Translate(displayCoordinates.getX(), displayCoordinates.getY()));

        satelliteImageView.getTransforms().add(new Scale(
                satelliteImage.getScaleFactorX(),
                satelliteImage.getScaleFactorY(),
                imageSize / 2.0,
                imageSize / 2.0));
        satelliteImageView.setId(MapElementType.TERRAIN.name());

        addSatelliteImageToGroup(satelliteImage, satelliteImageView);

    }

    private synchronized void addSatelliteImageToGroup(SatelliteImage satelliteImage, SatelliteImageView satelliteImageView) {
        // Synchronized for the parallel placement; the view goes first in its level group.
        satelliteImageGroup.getChildren().stream().filter(s -> ((int) s.getUserData()) == satelliteImage.getLevel()).map(s -> (Group) s).forEach(g -> g.getChildren().add(0, satelliteImageView));
    }

    private EventHandler<ActionEvent> unLoadImage(Group group) {
        return (ActionEvent event) -> unloadImageGroup(group, event);
    }

    /**
     * Runs when a level group has faded out: its image views are removed, so their images can be
     * freed, and they leave the download list. A level that became visible again meanwhile is
     * kept.
     */
    private void unloadImageGroup(Group group, ActionEvent event) {
        if ((int) group.getUserData() <= satImageThresholdLevel) {
            return;
        }
        downloadingSatelliteImageList.removeAll(group.getChildren());
        group.getChildren().clear();
    }

    /**
     * Picks the level for the current zoom, fades out the levels above it (unloading their images
     * after the fade with dynamic loading) and fades in the rest, then starts downloads for
     * visible tiles of that level.
     */
    private void updateSatelliteImageVisibility(boolean useLock) {
        if (!core.mainCaveFile.hasData() || !core.settings.showSatelliteImagery) {
            return;
        }

        // With useLock false the caller already holds the satellite lock.
        if (useLock && !displaySatelliteLock.tryLock()) {
            return;
        }

        if (Constant.PROFILING_CORE) {
            Profiling.startClock("updateSatelliteImageVisibility");
        }

        satImageThresholdLevel = calculateThresholdZoomLevel();

        // true holds the levels above the threshold, false those at or below.
        Map<Boolean, List<Group>> visibleAndHiddenGroups = satelliteImageGroup.getChildren().stream()
                .map(s -> (Group) s)
                .collect(Collectors.partitioningBy(node -> ((int) node.getUserData()) > satImageThresholdLevel));

        // With dynamic loading the faded-out levels release their images once the fade ends.
        if (core.settings.isDynamicSatImageLoad()) {
            visibleAndHiddenGroups.get(true).forEach(s -> Utils.nodeFadeOutFast(s, unLoadImage(s)));
        }
        else{
            visibleAndHiddenGroups.get(true).forEach(Utils::nodeFadeOutFast);
        }
        visibleAndHiddenGroups.get(false).forEach(Utils::nodeFadeInFast);

        // The visible pane rectangle in drawPane coordinates, used to find on-screen tiles.
        Bounds ScreenBox = drawPane.parentToLocal(new BoundingBox(0, 0, mainMapPane.getWidth(), mainMapPane.getHeight()));

        newGenerationSatelliteImageList.clear();

        // Only tiles at the threshold level that are not loaded, not loading and on screen are
        // considered.
        satelliteImageGroup.getChildren().stream()
                .filter(s -> ((int) s.getUserData()) == satImageThresholdLevel)
                .forEach(group -> ((Group) group).getChildren().stream()
                .filter(s -> !((SatelliteImageView) s).getSatelliteImage().isLoading() && ((SatelliteImageView) s).getSatelliteImage().isNotLoaded())
                .filter(s -> s.getBoundsInParent().intersects(ScreenBox))
                .forEach(s -> {
                    // A tile not yet in the download list starts loading; one already listed but
                    // still unloaded stays in this pass's list.
                    if (!downloadingSatelliteImageList.contains(s)) {
                        ((SatelliteImageView) s).getSatelliteImage().loadImageInBackground();
                        newGenerationSatelliteImageList.add((SatelliteImageView) s);
                    } else if (((SatelliteImageView) s).getSatelliteImage().isNotLoaded()) {
                        newGenerationSatelliteImageList.add((SatelliteImageView) s);
                    }
                }));

        // Asks for the download count and level labels to refresh.
        LinkProperties.updateSatImageInfoTriggerProperty().set(true);
        
        try{
          downloadingSatelliteImageList.addAll(newGenerationSatelliteImageList);   
        }
        catch (NullPointerException ex){
            core.mainController.showMessage("ERROR IN SAT.IMAGE");
        }

        if (Constant.PROFILING_CORE) {
            Profiling.getClock("updateSatelliteImageVisibility", "end");
        }

        // Only a lock taken here is released here.
        if (useLock) {
            displaySatelliteLock.unlock();
        }
    }

    /**
     * Images of the level currently shown.
     */
    public List<SatelliteImage> getSatelliteImageAtCurrentLevel() {
        return getSatelliteImageAtLevel(satImageThresholdLevel);
    }

    private List<SatelliteImage> getSatelliteImageAtLevel(int level) {
        return core.satelliteImageSet.getItems().stream().filter(s -> s.getLevel() == level).collect(Collectors.toList());
    }

    /**
     * Scans levels 5 to 19 and returns the first whose scale times displayScale is under 1 on both
     * axes; when none qualifies, 19 stays.
     */
    private int calculateThresholdZoomLevel() {
        int thresholdLevel = 19;

        for (int level = 5; level <= 19; level++) {
            Scale scale = SatelliteImage.getScaleFactor(core.mainCaveFile.getFirstStartLocation(), level, core.mainCaveFile.getUnit());
            if (Math.max(scale.getX() * displayScale, scale.getY() * displayScale) < 1.0) {
                thresholdLevel = level;
                break;
            }
        }
        return thresholdLevel;
    }

    @FXML
    private void onAutoCorrectLengths(ActionEvent event) {
        // Fixes inconsistent data and rebuilds everything.
        core.mainCaveFile.correctDataInconsistency();
        builder.rebuildRedraw();
    }

    /**
     * Exports the map as a PNG whose resolution matches the chosen printing scale.
     */
    @FXML
    private void onSaveSnapshot(ActionEvent event) {

        List<String> choices = new ArrayList<>();
                                                                    
                  choices.add("1/100");
                  choices.add("1/200");
                  choices.add("1/250");
                  choices.add("1/300");
                  choices.add("1/500");
                  choices.add("1/1000");
                  choices.add("1/5000");
                  choices.add("1/10000");
                  choices.add("1/20000");
                  choices.add("1/25000");
                  choices.add("1/50000");
                  choices.add("1/100000");
                  choices.add("1/250000");
                  choices.add("1/500000");
                  choices.add("1/1000000");

                  // The dialog starts at 1/1000.
                  ChoiceDialog<String> dialog = new ChoiceDialog("1/1000", choices);
                  dialog.setTitle("Scale");
                  dialog.setHeaderText("Indicate the scale at which the image should be printed");
                  dialog.setContentText("Scale :");

                  Optional<String> result = dialog.showAndWait();
                  result.ifPresent((String selectedScale) -> {

                      // Each choice sets the matching MapScale value used for the resolution.
                      switch (selectedScale) {
                          case "1/100":
                              currentScale.setValue(MapScale.SCALE100);
                              break;
              
                          case "1/200":
                              currentScale.setValue(MapScale.SCALE200);
                              break;    
                                    
                          case "1/250":
                              currentScale.setValue(MapScale.SCALE250);
                              break;

                          case "1/300":
                              currentScale.setValue(MapScale.SCALE300);
                              break;

                          case "1/500":
                              currentScale.setValue(MapScale.SCALE500);
                              break;        
        
                          case "1/1000":
                              currentScale.setValue(MapScale.SCALE1000);
                              break;
                          case "1/5000":
                              currentScale.setValue(MapScale.SCALE5000);
                              break;
        
                          case "1/10000":
                              currentScale.setValue(MapScale.SCALE10000);
                              break;
                          case "1/20000":
                              currentScale.setValue(MapScale.SCALE20000);
                              break;
        
                          case "1/25000":
                              currentScale.setValue(MapScale.SCALE25000);
                              break;
        
                          case "1/50000":
                              currentScale.setValue(MapScale.SCALE50000);
                              break;
        
                          case "1/100000":
                              currentScale.setValue(MapScale.SCALE100000);
                              break;
                              
                          case "1/250000":
                              currentScale.setValue(MapScale.SCALE250000);
                              break;
                              
                          case "1/500000":
                              currentScale.setValue(MapScale.SCALE500000);
                              break;
                          case "1/1000000":
                              currentScale.setValue(MapScale.SCALE1000000);
                              break;
                              
        
                      }
        
                  });

        double mapWidth = mainMapPane.getWidth();
        double mapHeight = mainMapPane.getHeight();
        // Magnification to reach 4000 pixels on the longest side.
        double magnifyingFactor = SNAPSHOTSIZE / Math.max(mapWidth, mapHeight);

        WritableImage image = getWritableImageMainMap(mapWidth, mapHeight, magnifyingFactor);

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save PNG File");
        fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_PNG);

        File file = fileChooser.showSaveDialog(core.root.getScene().getWindow());
        // Nothing is written when no file is chosen.
        if (file != null) {

            // The chosen folder becomes the starting folder next time.
            core.settings.lastFolder = file.getParent();

            try {
                BufferedImage bimg = SwingFXUtils.fromFXImage(image, null);

                // Ls is map units per screen pixel, e.g. a 10 m scale step drawn 100 pixels wide
                // gives 0.1.
                double Xpx = getLengthScale(scaleMap);
                // Ls is converted to inches: times 12 for feet, times 39.3701 for metres, so 0.1 m
                // becomes about 3.937.
                double Ls = scaleMap / Xpx;

                // convert the length to inches
                if (core.mainCaveFile.getUnit().contains(com.garribex.cavelib.Constant.FEETUNIT.getSymbol())) {
                    Ls = Ls * 12;
                } else {
                    Ls = Ls * 39.3701;
                }

                // With a scale value of 1000 the example gives about 254 dots per inch, then
                // multiplied by the magnification of the snapshot.
                double dpi = currentScale.getValue() / Ls;

                dpi = dpi * magnifyingFactor;

                // The resolution is written into the saved image.
                Utils.saveBufferedImage(file, bimg, dpi);
                core.mainController.showMessage("IMAGE EXPORTED");
            } 
            catch (IOException e) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, e);
                core.mainController.showMessage("ERROR ! NOT EXPORTED.");
            }
            catch (Exception e){
              e.printStackTrace();
            }    
        }

    }

    double getMainMapPaneWidth() {
        return mainMapPane.getWidth();
    }

    double getMainMapPaneHeight() {
        return mainMapPane.getHeight();
    }

    /**
     * Detaches and clips the pane, hides PrintHidden nodes and snapshots at the magnification on a
     * transparent fill, then reattaches it and restores its computed size.
     */
    WritableImage getWritableImageMainMap(double mapWidth, double mapHeight, double magnifyingFactor) {

        Node clipnode = mainMapPane.getClip();

        mainMapPane.setClip(new Rectangle(mainMapPane.getWidth(), mainMapPane.getHeight()));
        hidePrintHidden();
        mainMapBorderPane.getChildren().remove(mainMapPane);
        mainMapPane.setPrefSize(mapWidth, mapHeight);

        SnapshotParameters snapshotParameters = new SnapshotParameters();
        // The transform enlarges the capture instead of resizing the pane.
        snapshotParameters.setTransform(new Scale(magnifyingFactor, magnifyingFactor));
        snapshotParameters.setFill(Color.TRANSPARENT);
        WritableImage image = mainMapPane.snapshot(snapshotParameters, null);

        mainMapPane.setClip(clipnode);
        mainMapBorderPane.setCenter(mainMapPane);
        mainMapPane.toBack();
        mainMapPane.setPrefSize(-1, -1);
        // The background style is applied again after the snapshot.
        displayBackground();
        showPrintHidden();

        return image;
    }

    /**
     * Removes the loading indicator and license label from the map pane for good.
     */
    public void hideLicenseIndicator() {
        mainMapPane.getChildren().remove(loadingProgressIndicator);
        mainMapPane.getChildren().remove(checkingLicenseLabel);
    }

    /**
     * Draws other visible, loaded library projects in the uni colour, aligned on the main file's
     * first start, without updating extents or applying the filter.
     */
    private void displayBackgroundProject() {

        if (!core.mainCaveFile.hasData()) {
            return;
        }

        core.libraryController.projectsTableView.getItems().stream()
                .filter(item -> (item.isLoaded() && item.isVisible() && !item.getUrl().equals(core.mainCaveFile.url)))
                .forEach(item -> placeLines(item.getCavefile(), core.settings.getStrokeThicknessLine(), core.settings.uniColor, MapElementType.LINE.name() + MapElementType.BACKGROUND.name(), false, core.mainCaveFile.firstStartLocation, true));

    }

    /**
     * Places each background project's name at its first start.
     */
    private void displayNameBackgroundProject() {
        core.libraryController.projectsTableView.getItems().stream()
                .filter(item -> (item.isLoaded() && item.isVisible() && !item.getUrl().equals(core.mainCaveFile.url)))
                .forEach(item -> placeProjectName(item.getCavefile()));
    }

    private void placeProjectName(CaveFile cavefile) {

        // The project's first start is located relative to the main file's first start.
        Point3D tempocoord = cavefile.getOffset(cavefile.getFirstStartId(), 0, 0, 0, core.mainCaveFile.firstStartLocation);

        Text text = new Text(cavefile.getCaveName());
        text.setX(tempocoord.getX() - relativePositionMinX + core.settings.getStationRadius() / displayScale);
        text.setY(tempocoord.getY() - relativePositionMinY - core.settings.getStationRadius() / displayScale);
        text.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : core.settings.textColor);
        Font font = new Font(core.settings.fontType, core.settings.getFontSize());

        text.setFontSmoothingType(FontSmoothingType.GRAY);

        text.setFont(font);

        // Same 1/displayScale scale as other labels.
        Scale scale = new Scale();
        scale.setPivotX(text.getX());
        scale.setPivotY(text.getY());
        scale.setX(1.0 / displayScale);
        scale.setY(1.0 / displayScale);
        text.getTransforms().add(scale);
        text.setId(MapElementType.DATA.name() + MapElementType.BACKGROUND.name());
        text.setFocusTraversable(false);
        text.setManaged(false);
        text.setMouseTransparent(true);

        dataGroup.getChildren().add(text);

    }

    /**
     * A pane resize acts like a finished drag.
     */
    private ChangeListener<Number> onMainMapPaneSizeChanged() {
        return (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            handleMainMapPaneSizeChanged(observable, oldValue, newValue);
        };
    }

    /**
     * Keeps the annexe panes on the pane's edges, and refreshes what depends on the visible area,
     * as after a map drag: satellite tiles, interactive elements, data labels and grid.
     */
    private void handleMainMapPaneSizeChanged(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        repositionMapAnnexePanes();
        updateSatelliteImageVisibility(true);
        updateDisplayedInteractiveElement(true);
        updateDisplayedData();
        displayGrid();
    }

    //ALL PROJECT MANAGEMENT
    void displayOriginalCave() {
        // Draws the current shots again as thinner gray lines, removing an earlier copy first.
        if (!core.mainCaveFile.hasData()) {
            return;
        }
        linesGroup.getChildren().removeIf(s -> s.getId() != null && s.getId().contains(MapElementType.ORIGINAL.name()));
        ArrayList<LineColored> datatodraw = core.mainCaveFile.getSectionfastData();
        final double LINEORIGINALFACTOR = 0.7;
        placeLines(datatodraw, core.settings.getStrokeThicknessLine() * LINEORIGINALFACTOR, ORIGINALLINECOLOR, MapElementType.LINE.name() + MapElementType.ORIGINAL.name());
    }

    //LINKED STRUCTURAL ANALYSIS
    void clearLoopTempo() {
        // Removes both loop overlays and original-line copies.
        linesGroup.getChildren().removeIf(s -> s.getId() != null && s.getId().contains(MapElementType.LOOP.name()));
        linesGroup.getChildren().removeIf(s -> s.getId() != null && s.getId().contains(MapElementType.ORIGINAL.name()));
    }

    //ERROR ANALYSIS
    private void placeDensityGraph(DensityGraph densityGraph, int startID) {
        //determin percent treshold level to display
        double thresholdpurcent = densityGraph.confidencePercent;
        // The densest cell sets the opacity scale; the total gives the threshold.
        int maxDensity = densityGraph.getCells().stream().mapToInt(DensityCell::getCount).max().orElse(1);
        int total = densityGraph.getCells().stream().mapToInt(DensityCell::getCount).sum();
        // Cells are added from the sparsest until their sum exceeds (100 minus confidence) percent
        // of the total; that cell's count becomes the minimum shown. E.g. counts 1, 2, 3, 4 at 80
        // percent: threshold 2, sums 1 then 3, so cells of 2 or more show.
        double globalThreshold = (total * (100 - thresholdpurcent)) / 100;
        int level = 0;
        int minLevel = 0;
        //loop foreach cells sort ascendant
        for (DensityCell item : densityGraph.getCells().stream().sorted(Comparator.comparing(DensityCell::getCount)).collect(Collectors.toList())) {
            level += item.getCount();
            if (level > globalThreshold) {
                minLevel = item.getCount();
                break;
            }
        }
        int minLevelFinal = minLevel;
        // With a threshold never exceeded, the minimum stays 0 and every cell shows.
        densityGraph.getCells().stream().filter(t -> t.getCount() >= minLevelFinal).forEach(t -> placeDensityCell(t, maxDensity, startID, densityGraph.gridSize));
    }

    /**
     * Draws a cell as a square of the grid size centred on the cell centre, placed through a
     * virtual station of the given start.
     */
    private void placeDensityCell(DensityCell cell, int maxDensity, int startID, double gridSize) {
        Station virtualStation = new Station();
        virtualStation.IDStart = startID;
        virtualStation.position = new Point3D(cell.getCenter().getX(), cell.getCenter().getY(), 0);
        Point2D stationCoordinates = getDisplayCoordinates(virtualStation);

        Rectangle rectangle = new Rectangle();
        rectangle.setMouseTransparent(true);
        rectangle.setX(stationCoordinates.getX() - gridSize / 2);
        rectangle.setY(stationCoordinates.getY() - gridSize / 2);
        rectangle.setWidth(gridSize);
        rectangle.setHeight(gridSize);
        // Opacity is count over 1.5 times the maximum, so the densest cell reaches about two
        // thirds.
        rectangle.setFill(Color.color(1, 1, 1, (double) cell.getCount() / (maxDensity * 1.5d)));
        rectangle.setId(MapElementType.ANNOTATION.name() + MapElementType.CONFIDENCEZONE.name() + MapElementType.DATA.name());

        dataGroup.getChildren().add(rectangle);
    }

    /**
     * display all project on the project library.
     */
    void showProjectLibrary() {
        // The pane is put back in the VBox before fading in, since collapseCenterPane removes it.
        if (!centerVBox.getChildren().contains(core.libraryController.projectsPane)) {
            centerVBox.getChildren().add(core.libraryController.projectsPane);
        }
        Utils.paneFadeTo(core.libraryController.projectsPane, 1);
        core.libraryController.projectsPane.setMouseTransparent(false);
        Utils.nodeFadeOutFast(core.displayToolController.projectsButtonPane);
        repositionMapAnnexePanes();
    }

    /**
     * True when the station's drawn position falls inside the visible pane.
     */
    private boolean isStationInDisplayedArea(Station item) {
        Point2D stationCoordinates = getDisplayCoordinates(item);
        Point2D stationCoordinatesInMainMapPane = drawPane.localToParent(stationCoordinates);
        return (stationCoordinatesInMainMapPane.getX() >= 0 && stationCoordinatesInMainMapPane.getX() < mainMapPane.getWidth()) && (stationCoordinatesInMainMapPane.getY() >= 0 && stationCoordinatesInMainMapPane.getY() < mainMapPane.getHeight());
    }

    /**
     * Package-visible so other callers can clear lines before redrawing.
     */
    void resetLineDisplayGroup() {
        drawPane.getChildren().remove(linesGroup);
        linesGroup = new Group();
        linesGroup.setMouseTransparent(true);
    }

    /**
     * Start stars are not clickable.
     */
    private void resetStartDisplayGroup() {
        drawPane.getChildren().remove(startGroup);
        startGroup = new Group();
        startGroup.setMouseTransparent(true);
    }

    /**
     * Called once per finished display task; when the last pending one ends and centring was
     * asked, the view is centred once.
     */
    private void prepareEndRedraw() {
        //decrease counter.
        //centralize if launched while already drawing
        if (drawTaskCounter.decrementAndGet() == 0 && willCenterView) {
            // centerView redraws layers itself, which count up again, and the flag is cleared so
            // it runs only once.
            centerView();
            willCenterView = false;
        }
    }

    /**
     * Runs the layer work on the builder's executor; on the FX thread, success tags the group with
     * its index, inserts it, unlocks and counts down, while failure shows a message, unlocks and
     * counts down without inserting.
     */
    private void startDisplayTask(Consumer<Void> displayTask, Lock lock, Group group, int index) {
        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() {
                // The lock taken by the caller stays held until one of the handlers below runs.
                displayTask.accept(null);
                return null;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                builder.removeTask(this);
                // Scene changes happen on the FX thread.
                Platform.runLater(() -> {
                    group.setUserData(index);
                    addNodeToDrawPane(group);
                    lock.unlock();
                    prepareEndRedraw();
                });

            }

            @Override
            protected void failed() {
                super.failed();
                builder.removeTask(this);
                // On failure the old group was already removed, so that layer stays empty until
                // the next redraw.
                Platform.runLater(() -> {
                    core.mainController.showMessage("ERROR IN DISPLAY");
                    lock.unlock();
                    prepareEndRedraw();
                });
            }
        };
        // Registered with the builder so its task list tracks it.
        builder.executeTask(task, "DRAWING MAP");
    }

    void clearMap() {
        // Empties every plain Group child of drawPane but keeps the groups in place.
        drawPane.getChildren().stream().filter(s -> s.getClass().equals(Group.class)).forEach(s -> ((Group) s).getChildren().clear());
    }

    // ALL TOOL HANDLING

    private void displayTempoElementWhileDragged(MouseEvent event) {
        // Updates the preview of the element being drawn; each point is the hooked magnet if any,
        // otherwise the pointer converted to absolute coordinates by adding zeroShift.
        if (tempoElement.isPresent()) {
            // The tool decides which kind of element tempoElement holds.
            switch (getCurrentToolType()) {
                case CONSTRAINT:
                    LineElement constraintLineElement = (LineElement) tempoElement.get();
                    constraintLineElement.setStyle(Styles.CONSTRAINT);
                    constraintLineElement
                            .setEnd(new Point(Magnet.getHook()
                                    .orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY()))), false));
                    placeElementTempoRelative(constraintLineElement);
                    break;
                case SPLINE:
                    SplineElement splineElement = (SplineElement) tempoElement.get();
                    // The spline preview takes the current style, or the default one when none is
                    // selected.
                    splineElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
                    Point point = new Point(Magnet.getHook()
                            .orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY()))));
                    splineElement.addBuildPoint(point);
                    // Once a preview polyline exists, each new point is appended to it instead of
                    // rebuilding the preview.
                    Node node = elementTempoGroup.getChildren().stream()
                            .filter(s -> s.getId() != null && s.getId().contains(ElementType.TEMPO.name())).findFirst().orElse(null);
                    if (node != null && node.getClass() == Polyline.class) {
                        ((Polyline) node).getPoints().addAll(point.getPositionX(), point.getPositionY());
                    } else {
                        placeElementTempo(splineElement);
                    }
                    break;
                case LINE:
                    LineElement lineElement = (LineElement) tempoElement.get();
                    lineElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
                    lineElement
                            .setEnd(new Point(Magnet.getHook()
                                    .orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY()))), false));
                    placeElementTempo(lineElement);
                    break;
                case RECTANGLE:
                    RectangleElement rectangleElement = (RectangleElement) tempoElement.get();
                    rectangleElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
                    rectangleElement.setEndCorner(new Point(Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
                    rectangleElement.updateInterCorners();
                    placeElementTempo(rectangleElement);
                    break;
                case ELLIPSE:
                    EllipseElement ellipseElement = (EllipseElement) tempoElement.get();
                    ellipseElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
                    Point2D radiusVector = Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY()))).subtract(ellipseElement.getCenter().getPosition());
                    ellipseElement.setRadiusX(Math.abs(radiusVector.getX()));
                    ellipseElement.setRadiusY(Math.abs(radiusVector.getY()));
                    placeElementTempo(ellipseElement);
                    break;
                case SELECT:
                    tempoElement.ifPresent(element -> {
                        FixedRectangle fixedRectangle = (FixedRectangle) element;
                        fixedRectangle.setStyle(Styles.SELECTRECTANGLE);
                        fixedRectangle.setEndCorner(new Point(Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
                        fixedRectangle.updateInterCorners();
                        placeElementTempo(fixedRectangle);
                    });
            }
            // The preview group sits at index 20, above every layer.
            elementTempoGroup.setUserData(20);
            addNodeToDrawPane(elementTempoGroup);
        }
    }

    private void displayLinkedSurfaceElementTempo() {
        // Skipped while another preview update holds the lock.
        if (displayElementTempoLock.tryLock()) {
            tempoElement.ifPresent(element -> {
                LinkedSurfaceElement linkedSurfaceElement = (LinkedSurfaceElement) element;
                linkedSurfaceElement.select();
                linkedSurfaceElement.buildSplineGrips(core.mainCaveFile.getSplineElements());
                placeElementTempo(linkedSurfaceElement);
                placeLinkPoints(linkedSurfaceElement);
            });
            elementTempoGroup.setUserData(20);
            addNodeToDrawPane(elementTempoGroup);
            displayElementTempoLock.unlock();
        }
    }

    /**
     * Adds the link points of the surface being built; every point except the first gets the
     * remove cursor, since clicking the first closes the loop.
     */
    private void placeLinkPoints(LinkedSurfaceElement linkedSurfaceElement) {
        if (tempoElement.isPresent()) {
            // The first point's grip ID marks the closing point.
            int firstSplineGripID = linkedSurfaceElement.getLinkPoints().get(0).getLinkedGripID();
            List<Node> linkPointNodes = linkedSurfaceElement.getLinkPoints().stream().map(s -> {
                s.setParent(linkedSurfaceElement);
                Node node = s.buildNode(displayScale, core.settings.isRelativeSizeCarto(), core.mainCaveFile.getPageFactor());
                shiftNode(node);
                // Other points show that clicking removes them.
                if (s.getLinkedGripID() != firstSplineGripID) {
                    node.setCursor(core.cartoToolController.imageControlPointRemoveCursor);
                }
                return node;
            }).collect(Collectors.toList());
            elementTempoGroup.getChildren().addAll(linkPointNodes);
        }
    }

    //ELEMENT DISPLAYING

    public void displayElements() {
        // Nothing is drawn until the builder has applied the constraints.
        if (!builder.isConstraintsApplied()) {
            return;
        }
        // Pages are redrawn first, on their own lock.
        displayElementsPage();
        // Clearing fails while an element task runs, and the request is then dropped.
        if (!resetElementDisplayGroup()) {
            return;
        }
        if (!core.mainCaveFile.hasData()) {
            return;
        }

        // Turning carto off leaves the group empty.
        if (displayElementLock.tryLock()) {
            if (!core.settings.showCarto) {
                displayElementLock.unlock();
                return;
            }
            // Counted so a pending centerView waits for it.
            drawTaskCounter.incrementAndGet();

            //determine if carto element are selectable or not
            if (getCurrentToolType() == ToolType.PAGEADJUST || currentEditMode == EditMode.STICK) {
                // Elements are not clickable in STICK mode or with the page adjust tool.
                elementGroup.setMouseTransparent(true);
            } else {
                elementGroup.setMouseTransparent(false);
            }
            Consumer<Void> displayElementTask = t -> {
                if (Constant.PROFILING_CORE) {
                    Profiling.startClock("displayElements");
                }
                if (Constant.PROFILING_CORE) {
                    Profiling.startAccumulationClock("displayElements:MenuCreation");
                }
                if (Constant.PROFILING_CORE) {
                    Profiling.startAccumulationClock("displayElements:Analyse");
                }
                //search station to display
                core.mainCaveFile.getListStation().stream().filter(item -> core.filterArray.get(item.IDStation))
                        .forEach(this::placeStationMagnet);
                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("displayElements", "magnetsDisplayed");
                }
                // Read once for the whole pass.
                double pageFactor = core.mainCaveFile.getPageFactor();
                //place all elements foreach layer
                core.mainCaveFile.getLayerList().forEach(layer -> {
                    // Elements are drawn layer by layer in list order, skipping hidden layers, so
                    // later layers end up above.
                    core.mainCaveFile.getElements().stream()
                            .filter(s -> s.getLayer().getName().equals(layer.getName()) && core.mainCaveFile.isLayerVisible(s.getLayer().getName()))
                            .forEach(element -> {
                                // A linked surface first rebuilds its grips from the splines, then
                                // falls through to be drawn as a spline.
                                switch (element.getType()) {
                                    case LINKEDSURFACE:
                                        ((LinkedSurfaceElement) element).buildSplineGrips(core.mainCaveFile.getSplineElements());
                                        // linked surfaces are then drawn as splines
                                    case SPLINE:
                                        displaySplineElement((SplineElement) element, false);
                                        break;
                                    case RECTANGLE:
                                    case ELLIPSE:
                                    case LINE:
                                    case OVERLAY:
                                        // The other shapes build their nodes directly and are
                                        // shifted by zeroShift.
                                        List<Node> nodes = element.buildNodes(displayScale, core.settings.isRelativeSizeCarto(), pageFactor);
                                        shiftNodes(nodes);
                                        try {
                                            elementGroup.getChildren().addAll(nodes);
                                        } catch (Exception ignored) {
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            });
                    if (Constant.PROFILING_CORE) {
                        Profiling.getClock("displayElements", "layerDisplay:" + layer.getName());
                    }
                });
                if (Constant.PROFILING_CORE) {
                    Profiling.readAccumulationClock("displayElements:MenuCreation", "");
                }
                if (Constant.PROFILING_CORE) {
                    Profiling.readAccumulationClock("displayElements:Analyse", "");
                }//Place all constraint Line
                // Constraint lines come after the elements.
                displayElementConstraintLine(pageFactor);
                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("displayElements", "displayElementConstraintLine");
                }
                // Called without the lock, which this task already holds.
                updateDisplayedInteractiveElement(false);
                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("displayElements", "updateDisplayedInteractiveElement");
                }

            };
            startDisplayTask(displayElementTask, displayElementLock, elementGroup, CARTOELEMENTS_LAYER_INDEX);
        }
    }

    private void displaySplineElement(SplineElement element) {
        displaySplineElement(element, true);
    }

    /**
     * Builds a spline's nodes; for plain splines it also attaches the Close/Open and Simplify menu
     * and the editing handlers.
     */
    private void displaySplineElement(SplineElement element, boolean removeFormerNodes) {
        // Removing the old nodes first lets the spline be redrawn alone.
        if (removeFormerNodes) {
            elementGroup.getChildren().removeAll(element.getNodes());
        }
        if (Constant.PROFILING_CORE) {
            Profiling.accumulationInClock("displayElements:Analyse");
        }
        if (Constant.PROFILING_CORE) {
            Profiling.accumulationOutClock("displayElements:Analyse");
        }

        //draw nodes
        List<Node> nodesSpline = element.buildNodes(displayScale, core.settings.isRelativeSizeCarto(), core.mainCaveFile.getPageFactor());
        // Nodes are built in absolute coordinates and shifted by zeroShift.
        shiftNodes(nodesSpline);
        //ignore option menu and node listener foreach linked element
        if (!(element instanceof LinkedSurfaceElement)) {
            // Linked surfaces get no menu or handlers.
            if (Constant.PROFILING_CORE) {
                Profiling.accumulationInClock("displayElements:MenuCreation");
            }
            //prepare spline option menu
            ContextMenu contextMenu = new ContextMenu();
            // The item toggles the current state and is labelled with the opposite one.
            MenuItem itemClose = new MenuItem(element.isClosed() ? "Open" : "Close");
            // Toggling, like simplifying, rebuilds the curve and redraws every element.
            itemClose.setOnAction(event -> {
                element.setClosed(!element.isClosed());
                element.buildSpline();
                updateDisplayedElement();
            });
            // Simplify removes grips and redraws.
            MenuItem itemSimplify = new MenuItem("Simplify");
            itemSimplify.setOnAction(event -> {
                simplifySpline(element);
                element.buildSpline();
                updateDisplayedElement();
            });
            contextMenu.getItems().addAll(itemSimplify);
            contextMenu.getItems().addAll(itemClose);
            // The spline menu opens only on a secondary press with Shift held (a context-menu
            // request carries no modifier state).
            element.getMainNode().setOnMousePressed(event -> {
                if (event.isShiftDown() && event.isSecondaryButtonDown()) {
                    contextMenu.show(element.getMainNode(), event.getScreenX(), event.getScreenY());
                }
            });

            if (Constant.PROFILING_CORE) {
                Profiling.accumulationOutClock("displayElements:MenuCreation");
            }

            // Only curves on the current layer react to clicks and show edit cursors.
            nodesSpline.stream()
                    .filter(s -> s.getClass().equals(HermiteSplineWithTangent.class))
                    .filter(s -> ((SplineElement) s.getUserData()).getLayer().getName().equals(LinkProperties.currentLayer.getName()))
                    .forEach(s -> {
                        s.setOnMouseClicked(event -> onSplineClicked(event));
                        s.setOnMouseMoved(event -> onSplineMouseMoved(event));
                    });
            // Grip nodes change cursor with the keys held.
            nodesSpline.stream().filter(s -> s.getUserData() != null && s.getUserData().getClass().equals(SplineGrip.class)).forEach(s -> {
                s.setOnMouseMoved(event -> onGripMouseMoved(event));
            });
        }
        // Nodes are added last, after the handlers are attached.
        elementGroup.getChildren().addAll(nodesSpline);
    }

    /**
     * Redraws the carto elements after one was changed in place from its menu (closed, opened or
     * simplified).
     */
    private void updateDisplayedElement() {
        // Full redraw of the carto elements.
        displayElements();
    }

    /**
     * Removes each interior grip at an even index, e.g. 2 and 4 of seven grips, unless a
     * constraint targets it or a linked surface uses it.
     */
    private void simplifySpline(SplineElement element) {
        gripLoop:
        for (int i = 1; i < element.getSplineGrips().size() - 1; i++) {
            // Only even indices are removed, so no two removed grips are adjacent.
            if (i % 2 == 0) {
                for (Constraint constraint : core.mainCaveFile.getConstraints()) {
                    if (constraint.targetGrip == element.getSplineGrips().get(i)) {
                        //grips targeted by a constraint are kept
                        continue gripLoop;
                    }
                }
                for (LinkedSurfaceElement linkedSurfaceElement : core.mainCaveFile.getLinkedSurfaceElements()) {
                    if (linkedSurfaceElement.getLinkIDList().contains(element.getSplineGrips().get(i).getID())) {
                        //grips linked to a surface are kept
                        continue gripLoop;
                    }
                }
                // Marked null first so the indices stay stable during the scan.
                element.getSplineGrips().set(i, null);
            }
        }
        // A grip next to a removed one doubles its tangent on that side so the curve still spans
        // the wider gap.
        for (int i = 1; i < element.getSplineGrips().size() - 1; i++) {
            SplineGrip splineGrip = element.getSplineGrips().get(i);
            // In the seven-grip example grip 3 doubles both tangents and grips 1 and 5 one each.
            if (element.getSplineGrips().get(i - 1) == null) {
                splineGrip.getTangentGrips().setInTangent(splineGrip.getTangentGrips().getInTangent().multiply(2d));
            }
            if (element.getSplineGrips().get(i + 1) == null) {
                splineGrip.getTangentGrips().setOutTangent(splineGrip.getTangentGrips().getOutTangent().multiply(2d));
            }
        }
        // The marked grips are then removed; first and last grips are never touched.
        element.getSplineGrips().removeIf(Objects::isNull);

    }

    private void displayElementConstraintLine(double pageFactor) {
        // Constraints show when the setting is on or the constraint tool is active, on visible
        // layers only.
        if (core.settings.isShowConstraintsCarto() || core.cartoToolController.getCurrentToolType() == ToolType.CONSTRAINT) {
            core.mainCaveFile.getConstraints()
                    .stream()
                    .filter(constraint -> core.mainCaveFile.isLayerVisible(constraint.getLayer().getName()))
                    .forEach(c -> elementGroup.getChildren().addAll(shiftNodes(c.buildNodes(displayScale, true, pageFactor))));
        }
    }

	/**
	 * Magnets use absolute station coordinates and are then shifted like other carto nodes.
	 */
	private void placeStationMagnet(Station item) {
		elementGroup.getChildren().addAll(shiftNodes(new StationMagnet(getCoordinates(item), item.IDStation)
				.buildNodes(displayScale, core.settings.isRelativeSizeCarto(), core.mainCaveFile.getPageFactor())));
	}

	/**
	 * With the control point editor, Shift shows the remove cursor over grips.
	 */
	private void onGripMouseMoved(MouseEvent event) {
		if (core.cartoToolController.getCurrentToolType() == ToolType.CONTROLPOINTEDITOR) {
			Rectangle source = (Rectangle) event.getSource();
			if (event.isShiftDown()) {
				source.setCursor(core.cartoToolController.imageControlPointRemoveCursor);
			} else {
				source.setCursor(core.cartoToolController.imageControlPointEditorCursor);
			}
		}
	}

	/**
	 * With the control point editor, Shift shows the add cursor over a spline and Control the cut
	 * cursor.
	 */
	private void onSplineMouseMoved(MouseEvent event) {
		if (core.cartoToolController.getCurrentToolType() == ToolType.CONTROLPOINTEDITOR) {
			HermiteSplineWithTangent source = (HermiteSplineWithTangent) event.getSource();
			if (event.isShiftDown()) {
				source.setCursor(core.cartoToolController.imageControlPointAddCursor);
			} else if (event.isControlDown()) {
				source.setCursor(core.cartoToolController.imageControlPointCutCursor);
			} else {
				source.setCursor(core.cartoToolController.imageControlPointEditorCursor);
			}
		}
	}

	/**
	 * Shift-click inserts a grip after the control point under the click; Control-click cuts the
	 * spline there into two splines.
	 */
	private void onSplineClicked(MouseEvent event) {
		// Undo is recorded before the grip is inserted.
		if (event.isShiftDown()) {
			HermiteSplineWithTangent source = (HermiteSplineWithTangent) event.getSource();
			core.mainController.createUndo("Add SplineGrip");
			Point2D clickPoint = new Point2D(event.getX(), event.getY());
			// The click is in the curve node's own coordinates; the index is that of the control
			// point before it.
			int index = source.getInControlPointIndex(clickPoint);
			((SplineElement) source.getUserData()).getSplineGrips().add(index + 1,
					new SplineGrip(new Point(clickPoint), ((SplineElement) source.getUserData())));
			((SplineElement) source.getUserData()).buildCatmullRomDerivative(index + 1);
			// Control points of the current layer become editable.
			core.mainCaveFile.activateEditableControlPoints(LinkProperties.currentLayer.getName());
			updateDisplayedSplineElement(((SplineElement) source.getUserData()));
			event.consume();
		}
		// Cutting: part A keeps grips 0 to the index, part B the rest; both copy style, layer and
		// z-order, and replace the spline in the file.
		if (event.isControlDown()) {
			HermiteSplineWithTangent source = (HermiteSplineWithTangent) event.getSource();
			core.mainController.createUndo("Add SplineGrip");
			Point2D clickPoint = new Point2D(event.getX(), event.getY());
			int index = source.getInControlPointIndex(clickPoint);
			SplineElement spline = (SplineElement) source.getUserData();
			SplineElement partA = new SplineElement();
			SplineElement partB = new SplineElement();
			// The grip lists are shared, not copied.
			spline.getSplineGrips().subList(0, index + 1).stream().forEach(s -> partA.getSplineGrips().add(s));
			spline.getSplineGrips().stream().skip(index + 1).forEach(s -> partB.getSplineGrips().add(s));
			partA.setStyle(spline.getStyle());
			partB.setStyle(spline.getStyle());
			partA.setLayer(spline.getLayer());
			partB.setLayer(spline.getLayer());
			partA.setZOrder(spline.getZOrder());
			partB.setZOrder(spline.getZOrder());
			// The original spline leaves the file's spline list before the parts join it.
			core.mainCaveFile.getSplineElements().remove(spline);
			core.mainCaveFile.getSplineElements().add(partA);
			core.mainCaveFile.getSplineElements().add(partB);
			// A linked surface that uses grips from both parts gets the two cut grips inserted
			// after the last linked grip of whichever part comes first in its link order, so its
			// outline still follows the cut.
			core.mainCaveFile.getLinkedSurfaceElements().stream().forEach(ls -> {
				if (ls.getLinkIDList().stream().anyMatch(i -> partA.getIDs().contains(i))
						&& ls.getLinkIDList().stream().anyMatch(i -> partB.getIDs().contains(i))) {
					// Those of A's grips that the surface links to.
					List<Integer> listIDinA;
					listIDinA = partA.getIDs().stream().filter(id -> ls.getLinkIDList().contains(id)).toList();
					Integer lastIDA = listIDinA.get(listIDinA.size() - 1);
					List<Integer> listIDinB;
					listIDinB = partB.getIDs().stream().filter(id -> ls.getLinkIDList().contains(id)).toList();
					Integer lastIDB = listIDinB.get(listIDinB.size() - 1);
					// The grips are inserted in the order that follows the surface's direction.
					if (ls.getLinkIDList().indexOf(lastIDA) < ls.getLinkIDList().indexOf(lastIDB)) {
						ls.getLinkIDList().add(ls.getLinkIDList().indexOf(lastIDA) + 1,
								spline.getSplineGrips().get(index).getID());
						ls.getLinkIDList().add(ls.getLinkIDList().indexOf(lastIDA) + 2,
								spline.getSplineGrips().get(index + 1).getID());
					} else {
						ls.getLinkIDList().add(ls.getLinkIDList().indexOf(lastIDB) + 1,
								spline.getSplineGrips().get(index + 1).getID());
						ls.getLinkIDList().add(ls.getLinkIDList().indexOf(lastIDB) + 2,
								spline.getSplineGrips().get(index).getID());
					}
				}
			});
			// The parts are drawn before the full redraw.
			core.mapController.displaySplineElement(partA);
			core.mapController.displaySplineElement(partB);
			core.mapController.displayElements();
			event.consume();
		}
	}

	void displayElementsPage() {
		// Page frames are cleared first; a busy lock drops the request.
		if (!resetDisplayGroup(elementPageGroup, displayElementPageLock)) {
			return;
		}
		// The same lock is taken again for the task.
		if (!core.mainCaveFile.hasData() || !displayElementPageLock.tryLock()) {
			return;
		}
		drawTaskCounter.incrementAndGet();
		// Pages are clickable only with the page adjust tool.
		elementPageGroup.setMouseTransparent(this.getCurrentToolType() != ToolType.PAGEADJUST);
		Consumer<Void> displayElementPageTask = t -> {
			if (core.settings.showCarto) {
				core.mainCaveFile.getElements().forEach(element -> {
					if (element.getType() == ElementType.PAGE) {
						elementPageGroup.getChildren().addAll(shiftNodes(element.buildNodes(displayScale,
								core.settings.isRelativeSizeCarto(), core.mainCaveFile.getPageFactor())));
					}
				});
			}
		};
		startDisplayTask(displayElementPageTask, displayElementPageLock, elementPageGroup, CARTOPAGEELEMENTS_LAYER_INDEX);
	}

	/**
	 * Refreshes selected elements and selection rectangles in place instead of rebuilding them.
	 */
	private void updateDisplaySelectedElements() {
		if (Constant.PROFILING_CORE) {
			Profiling.startClock("updateDisplaySelectedElements");
		}
		// Selection rectangles first, then selected elements.
		core.mainCaveFile.getSelectionRectangleElements().forEach((element) -> {
			element.updateMainNode();
		});
		core.mainCaveFile.getElements().stream().filter(element -> element.isSelected()).forEach((element) -> {
			element.updateMainNode();
		});
		if (Constant.PROFILING_CORE) {
			Profiling.getClock("updateDisplaySelectedElements", "end");
		}
	}

	public void displaySelectionRectangleElement() {
		// Clearing fails while busy, and then nothing is drawn.
		if (!resetSelectionRectangleDisplayGroup()) {
			return;
		}
		if (!core.mainCaveFile.hasData() || !displaySelectionRectangleLock.tryLock()) {
			return;
		}
		core.mainCaveFile.getElements().stream()
				.filter(element -> element.getType() == ElementType.SELECTIONRECTANGLE).forEach((element) -> {
					// A rectangle that already has a node is updated; a new one gets its nodes and
					// a Simplify menu.
					if (element.getMainNode() != null) {
						element.updateMainNode();
					} else {
						selectionRectangleGroup.getChildren().addAll(
								shiftNodes(element.buildNodes(displayScale, true, core.mainCaveFile.getPageFactor())));
						final ContextMenu contextMenu = new ContextMenu();
						final MenuItem itemSimplify = new MenuItem("Simplify");
						itemSimplify.setOnAction((ActionEvent event) -> simplifySelectedSplines(event));
						contextMenu.getItems().addAll(itemSimplify);
						element.getMainNode().setOnContextMenuRequested((ContextMenuEvent event) ->
								showSelectionRectangleContextMenu(contextMenu, element, event));
					}
				});
		// Index 12 puts the selection rectangle above the survey layers.
		selectionRectangleGroup.setUserData(12);
		addNodeToDrawPane(selectionRectangleGroup);
		displaySelectionRectangleLock.unlock();
	}

	/**
	 * Simplify from the selection rectangle's menu: simplifies every selected spline.
	 */
	private void simplifySelectedSplines(ActionEvent event) {
		// Simplify from the rectangle's menu applies to every selected spline.
		core.mainCaveFile.getElements().stream()
				.filter(element -> element.isSelected() && element.getType() == ElementType.SPLINE)
				.forEach(element -> {
					simplifySpline((SplineElement) element);
					((SplineElement) element).buildSpline();
				});
		updateDisplayedElement();
	}

	/**
	 * The menu shows at the click position and the event stops here.
	 */
	private void showSelectionRectangleContextMenu(ContextMenu contextMenu, Element element, ContextMenuEvent event) {
		contextMenu.show(element.getMainNode(), event.getScreenX(), event.getScreenY());
		event.consume();
	}

	/**
	 * The element group is reused and emptied in place, unlike the survey layer groups.
	 */
	private boolean resetElementDisplayGroup() {
		return resetDisplayGroup(elementGroup, displayElementLock);
	}

	/**
	 * Holds the lock only for the clear; returns false when a task holds it, letting callers skip
	 * the rebuild.
	 */
	private boolean resetDisplayGroup(final Group group, final SingleLock lock) {
		if (!lock.tryLock()) {
			return false;
		}
		try {
			drawPane.getChildren().remove(group);
			group.getChildren().clear();
		} finally {
			lock.unlock();
		}
		return true;
	}

	private void resetSelectedElementDisplayGroup() {
		resetDisplayGroup(selectedElementGroup, displaySelectedElementLock);
	}

	/**
	 * Also resets the style bar, which follows the selection.
	 */
	public boolean resetSelectionRectangleDisplayGroup() {
		if (resetDisplayGroup(selectionRectangleGroup, displaySelectionRectangleLock)) {
			core.styleBarController.resetAppearance();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The tool is read from the carto tool controller.
	 */
	public ToolType getCurrentToolType() {
		return core.cartoToolController.getCurrentToolType();
	}

	/**
	 * Absolute map coordinates: the display position plus zeroShift.
	 */
	private Point2D getCoordinates(int stationid) {
		return getDisplayCoordinates(core.mainCaveFile.getListStation().stream() // NOSONAR
				.filter(s -> s.IDStation == stationid).findAny().orElse(null)).add(zeroShift);
	}

	/**
	 * Absolute coordinates of a station, without the relative minima.
	 */
	private Point2D getCoordinates(Station item) {
		Point3D stationCoordinates = core.mainCaveFile.getOffset(item.IDStart, item.position.getX(),
				item.position.getY(), -item.position.getZ());
		return new Point2D(stationCoordinates.getX(), stationCoordinates.getY());
	}

	public void arrangeMagnets() {
		arrangeMagnets(elementGroup);
	}

	/**
	 * Moves visible magnets to the end of the children, so they draw on top and are hit first by
	 * the mouse.
	 */
	private void arrangeMagnets(Group group) {
		List<Node> listnode = group.getChildren().stream()
				.filter(s -> (s.getId() != null
						&& (s.getId().equals(ElementType.MAGNET.name()) || s.getId().equals(ElementType.MAGNETEXTREMITY.name())))
						&& s.isVisible())
				.collect(Collectors.toList());
		// Removing then adding puts each node last.
		listnode.forEach(s -> {
			group.getChildren().remove(s);
			group.getChildren().add(s);
		});
	}

	/**
	 * Adds the constraint to the file and draws it, then ends the drawing.
	 */
	private void addConstraint(Constraint constraint) {
		core.mainCaveFile.addConstraint(constraint);
		addConstraintToDisplay(constraint);
		tempoElement = Optional.empty();
	}

	/**
	 * Drawn only when its layer is visible.
	 */
	private void addConstraintToDisplay(Constraint constraint) {
		if (core.mainCaveFile.isLayerVisible(constraint.getLayer().getName())) {
			elementGroup.getChildren().addAll(shiftNodes(constraint.buildNodes(displayScale, true, core.mainCaveFile.getPageFactor())));
		}
	}

	/**
	 * Builds the preview node with relative sizing forced on, as the constraint preview needs.
	 */
	private void placeElementTempoRelative(Element tempoElement) {
		elementTempoGroup.getChildren().clear();
		if (tempoElement != null) {
			// Preview nodes ignore the mouse so they do not block the drag.
			Node node = tempoElement.buildNode(displayScale, true, core.mainCaveFile.getPageFactor());
			node.setId(ElementType.TEMPO.name());
			node.setMouseTransparent(true);
			shiftNode(node);
			elementTempoGroup.getChildren().add(node);
		}
	}

	/**
	 * Uses the relative sizing setting; null just clears the preview.
	 */
	private void placeElementTempo(Element tempoElement) {
		elementTempoGroup.getChildren().clear();
		if (tempoElement != null) {
			Node node = tempoElement.buildNode(displayScale, core.settings.isRelativeSizeCarto(), core.mainCaveFile.getPageFactor());
			node.setId(ElementType.TEMPO.name());
			node.setMouseTransparent(true);
			shiftNode(node);
			elementTempoGroup.getChildren().add(node);
		}
	}

	/**
	 * Returns the same nodes after shifting them by minus zeroShift.
	 */
	private List<Node> shiftNodes(final List<Node> nodes) {
		return nodes.stream().peek(this::shiftNode).collect(Collectors.toList());
	}

	/**
	 * Carto nodes are built in absolute coordinates and moved by minus zeroShift to meet the
	 * survey layers.
	 */
	private void shiftNode(Node n) {
		n.setTranslateX(-zeroShift.getX());
		n.setTranslateY(-zeroShift.getY());
	}

	private Cursor getMapCursor() {
		return mainMapPane.getCursor();
	}

	/**
	 * The cursor applies to the whole map pane.
	 */
	void setMapCursor(final Cursor cursor) {
		mainMapPane.setCursor(cursor);
	}

	/**
	 * Ends any drawing in progress and clears the preview.
	 */
	public void resetTempoElement() {
		tempoElement = Optional.empty();
		placeElementTempo(null);
	}

	@FXML
	private void onSwapEditMode(ActionEvent event) {
		// Swaps between STICK and CARTO, toggling the tool bars, cursor and element clickability.
		switch (currentEditMode) {
		// Entering CARTO collapses side panes, ends station picks and pulses, and creates a
		// default page over the map extents when the file has none.
		case STICK -> {
			currentEditMode = EditMode.CARTO;
			displayToolController.hide();
			cartoToolController.show();
			mainMapPane.setCursor(cartoCursor);
			elementGroup.setMouseTransparent(false);
			collapseCenterPane();
			resetInteractionStation(true);
			deleteStationAnimation();
			if(!core.mainCaveFile.hasPage()) {
				core.mainCaveFile.setDefaultPage(relativePositionMinX,relativePositionMinY,relativePositionMaxX,relativePositionMaxY);
			}
		}
		case CARTO -> {
			currentEditMode = EditMode.STICK;
			// Keep the carto cursor so it is restored when switching back
			cartoCursor = mainMapPane.getCursor();
			// STICK uses a crosshair.
			mainMapPane.setCursor(Cursor.CROSSHAIR);
			elementGroup.setMouseTransparent(true);
			displayToolController.show();
			cartoToolController.hide();
		}
		// Any other mode goes back to STICK.
		default -> {
			currentEditMode = EditMode.STICK;
			displayToolController.show();
			cartoToolController.hide();
		}
		}
	}

	/**
	 * The element joins the current layer, undo is recorded before the change, then it is stored
	 * and drawn.
	 */
	public void addElement(Element element) {
		element.setLayer(LinkProperties.currentLayer);
		core.mainController.createUndo("Add Element :" + element.getType());
		core.mainCaveFile.addElement(element);
		addElementToDisplay(element);
		tempoElement = Optional.empty();
	}

	/**
	 * Splines are added alone; other types redraw all elements.
	 */
	private void addElementToDisplay(Element element) {
		if (element.getType() == ElementType.SPLINE) {
			addSplineToDisplay((SplineElement) element);
		} else {
			displayElements();
		}
	}

	/**
	 * Interactive elements are refreshed so the new spline's grips are filtered like the rest.
	 */
	private void addSplineToDisplay(SplineElement element) {
		displaySplineElement(element, false);
		updateDisplayedInteractiveElement(true);
	}

	/**
	 * Control pans in any tool; the hand tool pans, the eraser erases under the pointer, and other
	 * tools update the preview.
	 */
	private void dragCartoMap(final MouseEvent event) {
		if (event.isControlDown()) {
			dragMap(event);
		} else {
			switch (this.getCurrentToolType()) {
			case HAND -> {
				dragMap(event);
			}
			case ERASER -> {
				// A small circle around the pointer in absolute coordinates serves as the eraser
				// tip.
				Circle spotCircle = spotCircleShapeOnMap(event);
				spotCircle.setId(ElementType.TEMPO.name());
				spotCircle.setFill(Color.TRANSPARENT);
				// Undo is recorded only when something lies under the tip.
				if (core.mainCaveFile.hasIntersectionElements(spotCircle, LinkProperties.currentLayer)) {
					core.mainController.createUndo("Erase Element");
					eraseElements(spotCircle, LinkProperties.currentLayer);
				}
			}
			default -> {
				displayTempoElementWhileDragged(event);
			}
			}
		}
	}

	/**
	 * Selects what the shape touches on the layer; if any element of an unlocked layer or any
	 * constraint got selected, removes it, and drops constraints that were selected or lost their
	 * target.
	 */
	private void eraseElements(Shape shape, Layer layer) {
		core.mainCaveFile.selectElements(shape, layer);
		if (!core.mainCaveFile.getElements().stream()
				.allMatch(s -> !s.isSelected() || !s.getLayer().getName().equals(layer.getName()) || layer.isLocked())
				|| !core.mainCaveFile.getConstraints().stream().noneMatch(Element::isSelected)) {
			// Nodes go before the model elements, while they can still be found from the elements.
			removeSelectedElementsNodes(layer);
			core.mainCaveFile.removeElementIf(
					s -> s.isSelected() && s.getLayer().getName().equals(layer.getName()) && !layer.isLocked());
			// IDs of every element that remains, to find constraints whose target was erased.
			ArrayList<Integer> arrayIDs = core.mainCaveFile.getElements().stream().map(Element::getIDs)
					.flatMap(Collection::stream).collect(Collectors.toCollection(ArrayList::new));
			core.mainCaveFile.getConstraints()
					.stream().filter(s -> (s.isSelected() && s.getLayer().getName().equals(layer.getName())
							&& !layer.isLocked()) || !arrayIDs.contains(s.getTargetElementID()))
					.forEach(constraint -> elementGroup.getChildren().removeAll(constraint.getNodes()));
			// The same rule removes the constraints from the file.
			core.mainCaveFile.getConstraints().removeIf(s -> (s.isSelected() && s.getLayer().getName().equals(layer.getName())
					&& !layer.isLocked()) || !arrayIDs.contains(s.getTargetElementID()));
			// Survivors are unselected.
			core.mainCaveFile.getConstraints().forEach(Constraint::unSelect);
		}
	}

	/**
	 * Removes the nodes of selected elements on an unlocked layer.
	 */
	private void removeSelectedElementsNodes(Layer layer) {
		core.mainCaveFile.getElements().stream().filter(
				s -> s.isSelected() && s.getLayer().getName().equals(layer.getName()) && !layer.isLocked())
				.forEach(element -> {
					elementGroup.getChildren().removeAll(element.getNodes());
				});
	}

	/**
	 * Appends a Translate after every Scale, so it acts in map units: a 10 pixel drag at scale 2
	 * moves 5 units.
	 */
	private void dragMap(final MouseEvent event) {
		final Translate translate = new Translate((event.getX() - startDragPoint.getX()) / displayScale,
				(event.getY() - startDragPoint.getY()) / displayScale);
		drawPane.getTransforms().add(translate);
		// The next drag step starts from this point.
		startDragPoint = new Point2D(event.getX(), event.getY());
		// The grid fades out once, at the first drag step.
		if (!isDraggingMap) {
			mainMapPane.getChildren().filtered(s -> s.getId() != null && s.getId().contains(MapElementType.GRID.name()))
					.forEach(Utils::nodeFadeOutFast);
		}
		isDraggingMap = true;
	}

	/**
	 * Shows or hides magnets and grips for the current tool, then moves visible magnets to the end
	 * of the children; with lockRequired false the caller holds the element lock.
	 */
	public synchronized void updateDisplayedInteractiveElement(boolean lockRequired) {
		if (Constant.PROFILING_CORE) {
			Profiling.startClock("updateDisplayedInteractiveElement");
		}
		// Nothing happens until builder data is ready.
		if (!builder.isAllDataReady()) {
			return;
		}
		if (lockRequired && !displayElementLock.tryLock()) {
			return;
		}
		try {
			if (Constant.PROFILING_CORE) {
				Profiling.counter.set(0);
			}
			if (core.settings.showCarto) {
				// Drawing tools and constraints show magnets, the control point editor shows
				// magnets and grips, and other tools show neither.
				switch (core.cartoToolController.getCurrentToolType()) {
				case CONSTRAINT ->
					updateDisplayedSplineGrips(true, false);
				case LINE,RECTANGLE,ELLIPSE,SPLINE,LINKEDSURFACE ->
					updateDisplayedSplineGrips(true, false);
				case SELECT -> updateDisplayedSplineGrips(false, false);
				case CONTROLPOINTEDITOR -> updateDisplayedSplineGrips(true, true);
				default -> updateDisplayedSplineGrips(false, false);
				}
			}
			// Visible magnets are moved to the end to draw on top.
			List<Node> listnode = elementGroup.getChildren().stream()
					.filter(s -> (s.getId() != null && (s.getId().equals(ElementType.STATIONMAGNET.name())
							|| s.getId().equals(ElementType.MAGNET.name())) && s.isVisible()))
					.collect(Collectors.toList());
			elementGroup.getChildren().removeAll(listnode);
			elementGroup.getChildren().addAll(listnode);
		} catch (ConcurrentModificationException ex) {
			// A concurrent change to the children is logged and reported as busy instead of
			// failing.
			Logger.getLogger(CoreContext.class.getName()).log(Level.INFO, null, ex);
			core.mainController.showMessage("BUSY");
		} finally {
			if (lockRequired) {
				displayElementLock.unlock();
			}
			if (Constant.PROFILING_CORE) {
				Profiling.getClock("updateDisplayedInteractiveElement", "end");
			}
		}
	}

    /**
     * @param magnetVisible Should the magnet Icons be visible
     * @param gripsVisible  Should the grip Icons be visible
     */
    private void updateDisplayedSplineGrips(boolean magnetVisible, boolean gripsVisible) {
        // Station and extremity magnets follow magnetVisible.
        elementGroup.getChildren().stream()
                .filter(s -> s.getId() != null && s.getId().equals(ElementType.STATIONMAGNET.name()))
                .forEach(node -> node.setVisible(magnetVisible));
        elementGroup.getChildren().stream()
                .filter(s -> s.getId() != null && s.getId().equals(ElementType.MAGNETEXTREMITY.name()))
                .forEach(node -> node.setVisible(magnetVisible));
        // Spline grips are thinned, then their magnet and edit states set.
        List<Node> listnode = elementGroup.getChildren().stream()
                .filter(s -> s.getId() != null && s.getId().equals(ElementType.SPLINEGRIP.name()))
                .collect(Collectors.toList());
        if (Constant.PROFILING_CORE) {
            Profiling.counter.set(0);
        }
        // The same thinning keeps a similar number of grips on screen at any zoom.
        int hidefactor = getSplineHideFactor(listnode);
        listnode.forEach(node -> {
            // A grip is shown only if its ID is a multiple of the factor and it lies on screen.
            boolean isFiltered = ((SplineGrip) node.getUserData()).getID() % hidefactor != 0;
            boolean isVisible = !isFiltered && isSplineGripNodeInDisplayedArea(node);
            boolean isDisplayed = isVisible && !isFiltered;
            if (Constant.PROFILING_CORE && isDisplayed && magnetVisible) {
                Profiling.counter.incrementAndGet();
            }
            ((SplineGrip) node.getUserData()).setMagnetActive(isDisplayed && magnetVisible);
            ((SplineGrip) node.getUserData()).
                    setEditActive(isDisplayed && gripsVisible && ((SplineGrip) node.getUserData()).isEditActivated());
        });
        if (Constant.PROFILING_CORE) {
            Profiling.displayCounter("Magnet Displayed");
        }
    }

    /**
     * Return a factor by which we should divide the number of grips,
     * to keep a near constant number of displayed grip on screen should we zoom.
     *
     * @param listnode Grip ListNode
     * @return hideFactor
     */
    private int getSplineHideFactor(List<Node> listnode) {
        // Counts the grips on screen and returns one more than that count divided by 300, e.g. 650
        // gives 3.
        long visiblesNodes = listnode.stream()
                .filter(this::isSplineGripNodeInDisplayedArea)
                .count();
        return (int) (visiblesNodes / 300 + 1);
    }

    /**
     * Find if the grip node is inside the shown area on the map.
     *
     * @param node The node to test
     * @return true if the node is within the displayed area
     */
    private boolean isSplineGripNodeInDisplayedArea(Node node) {
        // The grip square's x,y corner is shifted by the relative minima like survey coordinates,
        // then tested against the pane.
        Point2D center = new Point2D(
                (((Rectangle) node).getX() - relativePositionMinX),
                (((Rectangle) node).getY() - relativePositionMinY));
        Point2D centerInMainMap = drawPane.localToParent(center);
        return centerInMainMap.getX() >= 0d && (centerInMainMap.getX() < mainMapPane.getWidth()) && centerInMainMap.getY() >= 0d && (centerInMainMap.getY() < mainMapPane.getHeight());
    }

    /**
     * A mouse pressed event on the topology map.
     *
     * @param event the event
     */
    private void pressedCartoMap(MouseEvent event) {
        // Control starts a pan instead of drawing.
        if (event.isControlDown()) {
            startDragPoint = new Point2D(event.getX(), event.getY());
            return;
        }
        // Each drawing tool starts its element only if none is in progress.
        switch (getCurrentToolType()) {
            case CONSTRAINT:
                Node node = (Node) event.getTarget();
                // A constraint can start only on a station magnet.
                if (node.getUserData() != null && node.getUserData().getClass().equals(StationMagnet.class)) {
                    StationMagnet magnet = (StationMagnet) node.getUserData();
                    tempoConstraintStationID = magnet.getStationID();
                    if (tempoElement.isEmpty()) {
                        LineElement lineElement = new LineElement();
                        lineElement.setStyle(Styles.CONSTRAINT);
                        lineElement.setStart(new Point(magnet.getCenter()));
                        tempoElement = Optional.of(lineElement);
                    }
                }
                break;
            case LINE:
                if (tempoElement.isEmpty()) {
                    LineElement lineElement = new LineElement();
                    lineElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
                    lineElement.setStart(new Point(Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
                    tempoElement = Optional.of(lineElement);
                }
                break;
            case SELECT:
                if (tempoElement.isEmpty()) {
                    // Without Shift a new selection replaces the old one.
                    if (!event.isShiftDown() && core.mainCaveFile.getElements().stream().anyMatch(Element::isSelected)) {
                        core.mainCaveFile.resetSelection();
                        resetSelectionRectangleDisplayGroup();
                    }
                    // The selection rectangle starts at the hooked point or the pointer.
                    FixedRectangle fixedRectangle = new FixedRectangle();
                    fixedRectangle.setStyle(Styles.SELECTRECTANGLE);
                    fixedRectangle.setStartCorner(new Point(Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
                    tempoElement = Optional.of(fixedRectangle);
                }
                break;
            case RECTANGLE:
                if (tempoElement.isEmpty()) {
                    RectangleElement rectangleElement = new RectangleElement();
                    rectangleElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
                    rectangleElement.setStartCorner(new Point(Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
                    tempoElement = Optional.of(rectangleElement);
                }
                break;
            case ELLIPSE:
                if (tempoElement.isEmpty()) {
                    EllipseElement ellipseElement = new EllipseElement();
                    ellipseElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
                    ellipseElement.setCenter(new Point(Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
                    tempoElement = Optional.of(ellipseElement);
                }
                break;
            case SPLINE:
                if (tempoElement.isEmpty()) {
                    SplineElement splineElement = new SplineElement();
                    splineElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
                    splineElement.addBuildPoint(new Point(Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
                    // The magnet under the pointer, if any.
                    Element element = Magnet.getHookMagnet().orElse(null);
                    // Shift on a spline grip's magnet records the grip so the new spline merges
                    // into it.
                    if (event.isShiftDown() && element != null && element.getParent().getClass().equals(SplineGrip.class)) {
                        inSplineGrip = (SplineGrip) element.getParent();
                    } else {
                        inSplineGrip = null;
                    }
                    tempoElement = Optional.of(splineElement);
                }
                break;
            // The hand tool records the start of the pan.
            case HAND:
                startDragPoint = new Point2D(event.getX(), event.getY());
                break;
        }
    }

    /**
     * A dragged rectangle selects or, with Shift, inverts the elements inside it; a click on an
     * element selects it. A non-empty result becomes a selection rectangle.
     */
    private void releaseMouseSelectTool(MouseEvent event) {
        if (tempoElement.isPresent()) {
            Element element = tempoElement.get();
            Bounds selectionBox = null;
            // Locked layers cannot be selected.
            if (!LinkProperties.currentLayer.isLocked()) {
                // A rectangle with bounds means a drag, not a click.
                if (element.getBounds() != null) {
                    if (event.isShiftDown()) {
                        selectionBox = core.mainCaveFile.invertSelectionElements((Shape) element.getMainNode(), LinkProperties.currentLayer);
                    } else {
                        selectionBox = core.mainCaveFile.selectElements((Shape) element.getMainNode(), LinkProperties.currentLayer);
                    }
                } else if (event.getTarget() instanceof Shape && ((Shape) event.getTarget()).getUserData() instanceof Element) {
                    ((Element) ((Shape) event.getTarget()).getUserData()).select();
                    selectionBox = ((Element) ((Shape) event.getTarget()).getUserData()).getBounds();
                }
            }
            // Zero width means nothing selected, so the overlay selection is reset instead.
            if (selectionBox != null && selectionBox.getWidth() > 0d) {
                SelectionRectangle selection = new SelectionRectangle(selectionBox);
                core.mainCaveFile.addSelectionRectangle(selection);
                resetTempoElement();
                displaySelectionRectangleElement();
                core.styleBarController.syncWithSelection();
            } else {
                resetTempoElement();
                core.cartoToolController.resetOverlaySelection();
            }
        } else {
            // With no selection element in progress, the selected element group is also cleared.
            resetTempoElement();
            core.cartoToolController.resetOverlaySelection();
            resetSelectedElementDisplayGroup();
        }
    }

    /**
     * A constraint is made only when the release lands on a spline grip's magnet; it links the
     * station pressed at the start to that grip.
     */
    private void releaseMouseConstraintTool(MouseEvent event) {
        tempoElement.ifPresent(element -> {
            Node node = (Node) event.getTarget();
            if (Magnet.getHookMagnet().isPresent() && Magnet.getHookMagnet().get().getParent() != null && Magnet.getHookMagnet().get().getParent().getClass().equals(SplineGrip.class)) {
                Constraint constraint = new Constraint();
                constraint.setOriginStationID(tempoConstraintStationID);
                constraint.setTargetElementID(Magnet.getHookMagnet().get().getParent().getID());
                // The station's absolute position is stored with the constraint.
                constraint.setOriginalStationPosition(getCoordinates(tempoConstraintStationID));
                constraint.setLayer(LinkProperties.currentLayer);
                resetTempoElement();
                addConstraint(constraint);
            }
        });
    }

    /**
     * Reset the display group onscreen.
     */
    public void resetInteractiveCartoDisplay() {
        // Clears drawing, selection and the selection rectangle.
        core.mapController.resetTempoElement();
        core.mainCaveFile.resetSelection();
        core.mapController.resetSelectionRectangleDisplayGroup();
    }

    /**
     * Completes the line at the hooked point or pointer and adds it.
     */
    private void releaseMouseLineTool(MouseEvent event) {
        tempoElement.ifPresent(element -> {
            LineElement lineElement = (LineElement) element;
            lineElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
            // The point gets zeroShift added to become absolute.
            lineElement.setEnd(new Point(Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
            resetTempoElement();
            addElement(lineElement);
        });
    }

    /**
     * Completes the rectangle at the release corner.
     */
    private void releaseMouseRectangleTool(MouseEvent event) {
        tempoElement.ifPresent(element -> {
            RectangleElement rectangleElement = (RectangleElement) element;
            rectangleElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
            rectangleElement.setEndCorner(new Point(Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
            rectangleElement.updateInterCorners();
            resetTempoElement();
            addElement(rectangleElement);
        });
    }

    /**
     * Radii are the absolute offsets from the centre, so dragging any direction works.
     */
    private void releaseMouseEllipseTool(MouseEvent event) {
        tempoElement.ifPresent(element -> {
            EllipseElement ellipseElement = (EllipseElement) element;
            ellipseElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
            Point2D radiusVector = Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY()))).subtract(ellipseElement.getCenter().getPosition());
            ellipseElement.setRadiusX(Math.abs(radiusVector.getX()));
            ellipseElement.setRadiusY(Math.abs(radiusVector.getY()));
            resetTempoElement();
            addElement(ellipseElement);
        });
    }

    /**
     * Completes the spline; with Shift on a grip at either end it merges into the existing spline,
     * and if merging yields nothing it is added as new.
     */
    private void releaseMouseSplineTool(MouseEvent event) {
        if (tempoElement.isPresent()) {
            SplineElement splineElement = (SplineElement) tempoElement.get();
            splineElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
            splineElement.addBuildPoint(new Point(Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
            // The magnet under the release point, if any.
            Element element = Magnet.getHookMagnet().orElse(null);
            SplineGrip outSplineGrip;
            // Shift on a grip's magnet records the end grip for merging.
            if (event.isShiftDown() && element != null && element.getParent().getClass().equals(SplineGrip.class)) {
                outSplineGrip = (SplineGrip) element.getParent();
            } else {
                outSplineGrip = null;
            }
            // The build points become the spline's grips before it is added or merged.
            splineElement.buildOriginalSpline();
            resetTempoElement();
            // No grip at either end: plain new spline.
            if (inSplineGrip == null && outSplineGrip == null) {
                addElement(splineElement);
                tempoElement = Optional.empty();
            } else {
                // Merging may change IDs and constraints, hence the clean-up calls below.
                List<SplineElement> mergedElements = SplineElement.merge(splineElement, inSplineGrip, outSplineGrip);
                if (!mergedElements.isEmpty()) {
                    core.mainCaveFile.removeOrphanConstraints();
                    core.mainCaveFile.addMissingIDs();
                    core.mainCaveFile.removeEmptySplines();
                    tempoElement = Optional.empty();
                    mergedElements.forEach(this::updateDisplayedSplineElement);
                    updateDisplayedInteractiveElement(true);
                } else {
                    // A merge that returns nothing falls back to a new spline.
                    addElement(splineElement);
                    tempoElement = Optional.empty();
                }
            }
        }
    }

    /**
     * Circle whose diameter is the spot box width, centred on it, in absolute coordinates.
     */
    private Circle spotCircleShapeOnMap(MouseEvent event) {
        Bounds box = spotBoundingBoxOnMap(event);
        return new Circle((box.getMinX() + box.getMaxX()) / 2 + (zeroShift.getX()), zeroShift.getY() + (box.getMinY() + box.getMaxY()) / 2, box.getWidth() / 2, Color.BLACK);
    }

    private void releaseMouseHandTool() {
        // Only after an actual drag are satellite tiles, interactive elements, magnets, labels and
        // grid refreshed.
        if (isDraggingMap) {
            updateSatelliteImageVisibility(true);
            updateDisplayedInteractiveElement(true);
            arrangeMagnets();
            updateDisplayedData();
            displayGrid();
        }
    }

    private Bounds spotBoundingBoxOnMap(MouseEvent event) {
        // A 6 by 6 pixel box near the pointer converted to drawPane coordinates.
        return drawPane.parentToLocal(new BoundingBox(event.getX() - 2, event.getY() - 2, 6, 6));
    }

    /**
     * User key released event on the map; restores the cursor saved when Control was pressed.
     *
     * @param event Key release event
     */
    @FXML
    private void onKeyReleased(KeyEvent event) {
        if (event.getCode() == KeyCode.CONTROL && backedupCursor != null) {
            setMapCursor(backedupCursor);
            backedupCursor = null;
        }
    }

    /**
     * User key pressed event on the map.
     *
     * @param event Key press event
     */
    @FXML
    private void onKeyPressed(KeyEvent event) {
        Point2D vector;
        // Arrows nudge the selection in CARTO mode; Control swaps in the hand cursor; Ctrl+X, V
        // and C cut, paste and copy; Escape clears the selection; Delete and Backspace erase it.
        switch (event.getCode()) {
            case RIGHT:
            case LEFT:
            case UP:
            case DOWN:
                // Arrows do nothing in STICK mode.
                switch (currentEditMode) {
                    case CARTO:
                        core.mainController.createUndo("Modification");
                        // Step sizes come from the widest and tallest selection rectangle, 100
                        // when there is none.
                        double selectionWidth = core.mainCaveFile.getSelectionRectangleElements().stream().mapToDouble(r -> r.getEndCorner().getPositionX() - r.getStartCorner().getPositionX()).max().orElse(100d);
                        double selectionHeight = core.mainCaveFile.getSelectionRectangleElements().stream().mapToDouble(r -> r.getEndCorner().getPositionY() - r.getStartCorner().getPositionY()).max().orElse(100d);
                        // Each arrow moves by the size over 400 along its axis, upward being
                        // negative y.
                        vector = new Point2D(0d, 0d);
                        switch (event.getCode()) {
                            case RIGHT:
                                vector = new Point2D(selectionWidth / FRACTIONKEYMOVE, 0d);
                                break;
                            case LEFT:
                                vector = new Point2D(-selectionWidth / FRACTIONKEYMOVE, 0d);
                                break;
                            case UP:
                                vector = new Point2D(0d, -selectionHeight / FRACTIONKEYMOVE);
                                break;
                            case DOWN:
                                vector = new Point2D(0d, selectionHeight / FRACTIONKEYMOVE);
                                break;
                        }
                        Point2D shiftVector = vector;
                        // Rectangles move, then their nodes and the selected elements' nodes are
                        // refreshed.
                        core.mainCaveFile.getSelectionRectangleElements().forEach(e -> e.moveSelectedRectangle(shiftVector));
                        core.mainCaveFile.getSelectionRectangleElements().forEach(SelectionRectangle::updateMainNode);
                        core.mainCaveFile.getElements().stream().filter(Element::isSelected).forEach(NodeUpdateable::updateMainNode);
                        break;
                }
                break;
            case CONTROL:
                // Key repeat sends more presses: the hand cursor is never saved as the one to restore.
                if (getMapCursor() != core.cartoToolController.handTool.getCursor()) {
                    backedupCursor = getMapCursor();
                    setMapCursor(core.cartoToolController.handTool.getCursor());
                }
                break;
            // Letters act only with Control held.
            case X:
                if (event.isControlDown()) {
                    cutSelection();
                }
                break;
            case V:
                if (event.isControlDown()) {
                    pasteSelection();
                }
                break;
            case C:
                if (event.isControlDown()) {
                    copySelection();
                }
                break;
            // Escape clears the selection and redraws.
            case ESCAPE:
                switch (currentEditMode) {
                    case STICK:
                        break;
                    case CARTO:
                        core.mainCaveFile.resetSelection();
                        resetSelectionRectangleDisplayGroup();
                        displayElements();
                        break;
                }
                break;
            // Erase works on the current layer and records undo first.
            case DELETE:
            case BACK_SPACE:
                switch (currentEditMode) {
                    case STICK:
                        break;
                    case CARTO:
                        core.mainController.createUndo("Delete Element");
                        // Then selection and style bar are reset.
                        core.mainCaveFile.eraseSelectedElements(LinkProperties.currentLayer);
                        core.mainCaveFile.resetSelection();
                        resetSelectionRectangleDisplayGroup();
                        displayElements();
                        core.styleBarController.syncWithSelection();
                        break;
                }
        }
    }

    /**
     * Pastes a new copy of a spline, linked surface, rectangle, ellipse or line on the current
     * layer; other types are skipped.
     */
    private void pasteElement(Element element) {
        Optional<Element> copy = Optional.empty();
        switch (element.getType()) {
            case SPLINE:
                copy = Optional.of(new SplineElement((SplineElement) element));
                break;
            case LINKEDSURFACE:
                copy = Optional.of(new LinkedSurfaceElement((LinkedSurfaceElement) element));
                break;
            case RECTANGLE:
                copy = Optional.of(new RectangleElement((RectangleElement) element));
                break;
            case ELLIPSE:
                copy = Optional.of(new EllipseElement((EllipseElement) element));
                break;
            case LINE:
                copy = Optional.of(new LineElement((LineElement) element));
                break;
        }
        // New IDs are given after adding.
        copy.ifPresent(elementConsumer -> {
            elementConsumer.setLayer(LinkProperties.currentLayer);
            core.mainCaveFile.addElement(elementConsumer);
            core.mainCaveFile.addMissingIDs();
        });
    }

    /**
     * Undo, then every clipboard element is copied in.
     */
    private void pasteSelection() {
        core.mainController.createUndo("Paste Element");
        clipboardElements.forEach(this::pasteElement);
        displayElements();
    }

    /**
     * The removed elements stay in the clipboard; constraints left without target are dropped.
     */
    private void cutSelection() {
        core.mainController.createUndo("Cut Element");
        clipboardElements.clear();
        // Selected elements, in file order.
        clipboardElements.addAll(core.mainCaveFile.getElements().stream().filter(Element::isSelected).collect(Collectors.toList()));
        // Removing them from the file is what makes it a cut.
        core.mainCaveFile.removeElementIf(Element::isSelected);
        core.mainCaveFile.removeOrphanConstraints();
        displayElements();
    }

    /**
     * Copy keeps references only; copies are made when pasting.
     */
    private void copySelection() {
        clipboardElements.clear();
        clipboardElements.addAll(core.mainCaveFile.getElements().stream().filter(Element::isSelected).collect(Collectors.toList()));
    }

    @FXML
    private void onMainMapDragDetected(MouseEvent event) {
        // A full drag lets drag events reach nodes other than the pane.
        mainMapPane.startFullDrag();
        // Control at drag start swaps in the hand cursor, saving the old one unless it is already
        // the hand.
        if (event.isControlDown() && getMapCursor() != core.cartoToolController.handTool.getCursor()) {
            backedupCursor = getMapCursor();
            setMapCursor(core.cartoToolController.handTool.getCursor());
        }
    }

    @FXML
    private void onMainMapPaneMouseClicked(MouseEvent event) {
        // Focus is requested so key handlers work after a click.
        mainMapPane.requestFocus();
        switch (currentEditMode) {
            case STICK:
                clickStickMap(event);
                break;
            case CARTO:
                clickCartoMap(event);
                break;
        }
    }

    @FXML
    private void onMainMapPaneMouseDragged(MouseEvent event) {
        // In STICK mode any drag pans; in CARTO mode only primary drags act.
        mainMapPane.requestFocus();
        switch (currentEditMode) {
            case STICK:
                dragMap(event);
                break;
            case CARTO:
                if (event.isPrimaryButtonDown()) {
                    dragCartoMap(event);
                }
                break;
        }
    }

    @FXML
    private void onMainMapPaneMousePressed(MouseEvent event) {
        switch (currentEditMode) {
            case STICK:
                // STICK only records where a pan starts.
                startDragPoint = new Point2D(event.getX(), event.getY());
                break;
            case CARTO:
                // CARTO reacts to the primary button only.
                if (event.getButton() == MouseButton.PRIMARY) {
                    pressedCartoMap(event);
                }
                break;
        }
    }

    @FXML
    private void onMainMapPaneMouseReleased(MouseEvent event) {
        switch (currentEditMode) {
            case STICK:
                releaseMouseHandTool();
                break;
            case CARTO:
                // Control ends a pan whatever the tool; otherwise the primary release completes
                // the current tool.
                if (event.isControlDown()) {
                    releaseMouseHandTool();
                } else {
                    if (event.getButton() == MouseButton.PRIMARY) {
                        switch (getCurrentToolType()) {
                            case CONSTRAINT:
                                releaseMouseConstraintTool(event);
                                break;
                            case LINE:
                                releaseMouseLineTool(event);
                                break;
                            case SELECT:
                                releaseMouseSelectTool(event);
                                break;
                            case RECTANGLE:
                                releaseMouseRectangleTool(event);
                                break;
                            case ELLIPSE:
                                releaseMouseEllipseTool(event);
                                break;
                            case SPLINE:
                                releaseMouseSplineTool(event);
                                break;
                            case HAND:
                                releaseMouseHandTool();
                                break;
                        }
                    }
                }
                break;
        }
    }

  /**
   * Double-click check first, then the drag flag is cleared, as in onMainPaneMouseClicked.
   */
  private void clickStickMap(MouseEvent event) {
    onDoubleClickMainPane(event);
    isDraggingMap = false;
  }

  private void clickCartoMap(MouseEvent event) {
    // Only primary clicks with the linked surface tool build surfaces.
    if (event.getButton() == MouseButton.PRIMARY && getCurrentToolType() == ToolType.LINKEDSURFACE) {
      Node node = (Node) event.getTarget();
      Integer idSplineGrip = -1;
      // A magnet gives the grip of its parent; a link point gives its linked grip.
      if (node.getUserData() != null && node.getUserData().getClass().equals(Magnet.class)) {
        Magnet magnet = (Magnet) node.getUserData();
        idSplineGrip = magnet.getParent().getID();
      }
      if (node.getUserData() != null && node.getUserData().getClass().equals(LinkPoint.class)) {
        LinkPoint linkPoint = (LinkPoint) node.getUserData();
        idSplineGrip = linkPoint.getLinkedGripID();
      }
      // Clicks on anything else are ignored.
      if (idSplineGrip != -1) {
        // The first click starts a new surface with the current style or the default surface
        // style.
        if (tempoElement.isEmpty()) {
          LinkedSurfaceElement linkedSurfaceElement = new LinkedSurfaceElement();
          linkedSurfaceElement.setStyle(core.styleBarController.getCurrentStyle().orElse(Styles.DEFAULTSURFACE));
          linkedSurfaceElement.getLinkIDList().add(idSplineGrip);
          tempoElement = Optional.of(linkedSurfaceElement);
          displayLinkedSurfaceElementTempo();
        } else {
          // A grip not yet linked, or the first grip, is appended; any other linked grip is
          // removed, e.g. clicking the second grip of 7, 8, 9 leaves 7, 9.
          if (!((LinkedSurfaceElement) tempoElement.get()).getLinkIDList().contains(idSplineGrip) || ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList().indexOf(idSplineGrip) <= 0) {
            ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList().add(idSplineGrip);
          } else {
            ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList().remove(idSplineGrip);
          }
          // The list of grips linked so far.
          ArrayList<Integer> indices = ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList();
          // the loop is closed when the last grip is the first one again
          if (indices.get(0).equals(indices.get(indices.size() - 1)) && indices.size() > 1) {
            // The first grip clicked again closes the loop and creates the surface element.
            tempoElement.ifPresent(element -> {
              LinkedSurfaceElement linkedSurfaceElement = (LinkedSurfaceElement) element;
              linkedSurfaceElement.setType(ElementType.LINKEDSURFACE);
              linkedSurfaceElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
              linkedSurfaceElement.unSelect();
              resetTempoElement();
              addElement(linkedSurfaceElement);
            });
          } else
            displayLinkedSurfaceElementTempo();
        }
      }
    }
  }

  /**
   * Removes the spline's nodes, draws it again and refreshes the constraints and linked surfaces
   * that use its grips.
   */
  private void updateDisplayedSplineElement(SplineElement element) {
    if (Constant.PROFILING_CORE)  Profiling.startClock("updateDisplayedSplineElement");

    // displaySplineElement removes them again, which finds none the second time.
    elementGroup.getChildren().removeAll(element.getNodes());

    if (Constant.PROFILING_CORE)  Profiling.getClock("updateDisplayedSplineElement", "removeAll");

    displaySplineElement(element);

    if (Constant.PROFILING_CORE)  Profiling.getClock("updateDisplayedSplineElement", "displaySplineElement");

    // Grips are refiltered with the lock.
    updateDisplayedInteractiveElement(true);
    // Constraints targeting one of the spline's grips are updated.
    core.mainCaveFile.getConstraints().stream().filter(constraint -> element.getIDs().contains(constraint.targetGrip.getID())).forEach(Constraint::updateMainNode);
    // Linked surfaces using any of its grips rebuild their outline.
    core.mainCaveFile.getLinkedSurfaceElements().forEach(linkedSurfaceElement -> {
      if (element.getSplineGrips().stream().map(Element::getID).anyMatch(integer -> linkedSurfaceElement.getLinkIDList().contains(integer))) {
        linkedSurfaceElement.buildSplineGrips(core.mainCaveFile.getSplineElements());
        linkedSurfaceElement.updateMainNode();
      }
    });
    if (Constant.PROFILING_CORE)  Profiling.getClock("updateDisplayedSplineElement", "finished");
  }

  void displayLinesColoredWithDepthThreshold() {
    if (core.mainCaveFile.hasData() && displayLinesLock.tryLock()) { // only one call of this task can be started at a time, if another call while task running -> ignore it
      // The station lock is needed because the action recolours station nodes; if busy, the lines
      // lock is released and nothing happens.
      if (!displayStationLock.tryLock()) {
        displayLinesLock.unlock();
        return;
      }
      drawTaskCounter.incrementAndGet();
      resetLineDisplayGroup();
      mapLineType = MapLineType.DEPTH_THRESHOLD;
      // The depth scale gives way to the threshold pane.
      depthscalestackpane.setVisible(false);
      thresholdPane.setVisible(true);
      // Positions the threshold label before drawing.
      adjustThresholdAndRangePane();
      Consumer<Void> displayLinesColoredByDepthThresholdTask = t -> displayLinesColoredWithDepthThresholdAction();
      startDisplayTask(displayLinesColoredByDepthThresholdTask, displayLinesLock, linesGroup, LINES_LAYER_INDEX);
    }
  }

  private void displayLinesColoredWithDepthThresholdAction() {
    if (Constant.PROFILING_CORE)  Profiling.startClock("displayLinesColoredByDepthThresholdTask");
    // Stations take the threshold colour of their depth; the station lock is released right after.
    stationGroup.getChildren().forEach(s -> {
      ((Shape) s).setFill(Utils.interpolateColorThreshold(core.mainCaveFile.getDataArray()[Common.getIdStation(s)].getDepth(), thresholdDepthLevel));
    });
    displayStationLock.unlock();

    // Shots are drawn with a gradient between threshold colours of their two ends, as in depth
    // colouring.
    core.mainCaveFile.getSectionfastData().parallelStream()
        .filter(s -> core.filterArray.get(s.ID))
        .forEach(segm -> {
          int indexstart = segm.ID;
          int indexend = core.mainCaveFile.getDataArray()[segm.ID].getFromID();
          Station ststart = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == indexstart).findAny().orElse(null);
          Station stend = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == indexend).findAny().orElse(null);
          if (indexend != -1 & ststart != null & stend != null) {
            double xstart = ststart.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[ststart.IDStart]).getX() - relativePositionMinX;
            double ystart = ststart.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[ststart.IDStart]).getY() - relativePositionMinY;

            double xend = stend.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stend.IDStart]).getX() - relativePositionMinX;
            double yend = stend.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stend.IDStart]).getY() - relativePositionMinY;

            // The gradient radius is the shot length from its own station.
            double radius = Math.sqrt(Math.pow(xstart - xend, 2) + Math.pow(ystart - yend, 2));
            Color colorin = Utils.interpolateColorThreshold(segm.depthStart, thresholdDepthLevel);
            Color colorout = Utils.interpolateColorThreshold(segm.depthEnd, thresholdDepthLevel);
            RadialGradient radialGradient = new RadialGradient(0, 0, xstart, ystart, radius, false, CycleMethod.NO_CYCLE,
                new Stop(0.0, colorout),
                new Stop(1.0, colorin));
            Line line = new Line(xstart, ystart, xend, yend);

            line.setStroke(radialGradient);
            line.setFocusTraversable(false);
            line.setManaged(false);
            line.setMouseTransparent(true);
            line.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
            line.setOpacity(1.0);
            line.setId(MapElementType.LINE.name() + MapElementType.BYDEPTH.name());
            line.setStrokeLineCap(StrokeLineCap.ROUND);
            addLineToGroup(line);
          }
        });
    if (Constant.PROFILING_CORE)  Profiling.getClock("displayLinesColoredByDepthThresholdTask", "End");
  }

  /**
   * Places the threshold or range labels along the scale rectangle by depth fraction, e.g. min 0,
   * max 100, level 25 on a 200 pixel scale puts the label 50 pixels below its top.
   */
  void adjustThresholdAndRangePane() {
    double maxDepth = core.mapController.getMaxDepth();
    double minDepth = core.mapController.getMinDepth();
    double level = core.mapController.thresholdDepthLevel;
    double lowLevel = core.mapController.rangeLowDepthLevel;
    double highLevel = core.mapController.rangeHighDepthLevel;

    thColorMaxLabel.setText(String.valueOf(maxDepth));
    thColorMinLabel.setText(String.valueOf(minDepth));

    // Threshold mode shows one level label and hides the range.
    if (mapLineType == MapLineType.DEPTH_THRESHOLD) {
      thRangeRectangle.setVisible(false);
      thColorLevelLabel.setVisible(true);
      thColorLowLevelLabel.setVisible(false);
      thColorHighLevelLabel.setVisible(false);
      thColorLevelLabel.setText(String.valueOf(Utils.roundTo1Decimal(core.mapController.thresholdDepthLevel)));
      // The fraction is the level's share of the depth span.
      double diff = maxDepth - minDepth;
      double fact = (level - minDepth) / diff;
      // Labels are centred on their position by half their height.
      thColorLevelLabel.setLayoutY(thScaleRectangle.getLayoutY() + fact * thScaleRectangle.getHeight() - thColorLevelLabel.getHeight() / 2.0);
      // The level rectangle grows from the top to the threshold.
      thLevelRectangle.setHeight(thScaleRectangle.getHeight() * fact);
    } else if (mapLineType == MapLineType.DEPTH_RANGE) {
      // Range mode shows the low and high labels and the band between them.
      thRangeRectangle.setVisible(true);
      thColorLevelLabel.setVisible(false);
      thColorLowLevelLabel.setVisible(true);
      thColorHighLevelLabel.setVisible(true);
      thColorLowLevelLabel.setText(String.valueOf(Utils.roundTo1Decimal(core.mapController.rangeLowDepthLevel)));
      thColorHighLevelLabel.setText(String.valueOf(Utils.roundTo1Decimal(core.mapController.rangeHighDepthLevel)));
      double diff = maxDepth - minDepth;
      // Each bound gets its own fraction of the span.
      double factLow = (lowLevel - minDepth) / diff;
      double factHigh = (highLevel - minDepth) / diff;
      thColorLowLevelLabel.setLayoutY(thScaleRectangle.getLayoutY() + factLow * thScaleRectangle.getHeight() - thColorLowLevelLabel.getHeight() / 2.0);
      thColorHighLevelLabel.setLayoutY(thScaleRectangle.getLayoutY() + factHigh * thScaleRectangle.getHeight() - thColorHighLevelLabel.getHeight() / 2.0);
      // The level rectangle reaches the low bound.
      thLevelRectangle.setHeight(thScaleRectangle.getHeight() * factLow);
      // The range band spans from low to high, starting at the low bound.
      thRangeRectangle.setHeight(thScaleRectangle.getHeight() * (factHigh - factLow));
      thRangeRectangle.setLayoutY(thScaleRectangle.getLayoutY() + thScaleRectangle.getHeight() * factLow);
    }
  }

  /**
   * Runs the threshold drawing directly on the caller's thread. The action releases the station
   * lock, so it is taken first; while another drawing holds it the call is ignored.
   */
  public void displayLinesColoredWithDepthThresholdNoTask() {
    if (!displayStationLock.tryLock()) return;
    displayLinesColoredWithDepthThresholdAction();
    core.mapController.linesGroup.setUserData(LINES_LAYER_INDEX);
    core.mapController.addNodeToDrawPane(linesGroup);
  }

  /**
   * Shows the threshold pane without redrawing.
   */
  public void showThresholdPane() {
    thresholdPane.setVisible(true);
  }

  /**
   * Like threshold colouring but with a low and high bound; needs both locks.
   */
  public void displayLinesColoredWithDepthRangeThreshold() {
    if (core.mainCaveFile.hasData() && displayLinesLock.tryLock()) { // only one call of this task can be started at a time, if another call while task running -> ignore it
      if (!displayStationLock.tryLock()) {
        displayLinesLock.unlock();
        return;
      }
      drawTaskCounter.incrementAndGet();
      resetLineDisplayGroup();
      mapLineType = MapLineType.DEPTH_RANGE;
      depthscalestackpane.setVisible(false);
      thresholdPane.setVisible(true);
      adjustThresholdAndRangePane();
      Consumer<Void> displayLinesColoredByDepthRangeThresholdTask = t -> displayLinesColoredWithDepthRangeThresholdAction();
      startDisplayTask(displayLinesColoredByDepthRangeThresholdTask, displayLinesLock, linesGroup, LINES_LAYER_INDEX);
    }
  }

  /**
   * Stations and shots take the range colour of their depth; the station lock is released after
   * the stations.
   */
  private void displayLinesColoredWithDepthRangeThresholdAction() {
    if (Constant.PROFILING_CORE)  Profiling.startClock("displayLinesColoredByDepthRangeThresholdTask");
    stationGroup.getChildren().forEach(s -> {
      ((Shape) s).setFill(Utils.interpolateColorRangeThreshold(core.mainCaveFile.getDataArray()[Common.getIdStation(s)].getDepth(), rangeLowDepthLevel, rangeHighDepthLevel));
    });
    displayStationLock.unlock();

    core.mainCaveFile.getSectionfastData().parallelStream()
        .filter(s -> core.filterArray.get(s.ID))
        .forEach(segm -> {
          int indexstart = segm.ID;
          int indexend = core.mainCaveFile.getDataArray()[segm.ID].getFromID();
          Station ststart = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == indexstart).findAny().orElse(null);
          Station stend = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == indexend).findAny().orElse(null);
          if (indexend != -1 & ststart != null & stend != null) {
            double xstart = ststart.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[ststart.IDStart]).getX() - relativePositionMinX;
            double ystart = ststart.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[ststart.IDStart]).getY() - relativePositionMinY;

            double xend = stend.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stend.IDStart]).getX() - relativePositionMinX;
            double yend = stend.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stend.IDStart]).getY() - relativePositionMinY;

            double radius = Math.sqrt(Math.pow(xstart - xend, 2) + Math.pow(ystart - yend, 2));
            Color colorin = Utils.interpolateColorRangeThreshold(segm.depthStart, rangeLowDepthLevel, rangeHighDepthLevel);
            Color colorout = Utils.interpolateColorRangeThreshold(segm.depthEnd, rangeLowDepthLevel, rangeHighDepthLevel);
            RadialGradient radialGradient = new RadialGradient(0, 0, xstart, ystart, radius, false, CycleMethod.NO_CYCLE,
                new Stop(0.0, colorout),
                new Stop(1.0, colorin));
            Line line = new Line(xstart, ystart, xend, yend);

            line.setStroke(radialGradient);

            line.setFocusTraversable(false);
            line.setManaged(false);
            line.setMouseTransparent(true);
            line.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
            line.setOpacity(1.0);
            line.setId(MapElementType.LINE.name() + MapElementType.BYDEPTH.name());
            line.setStrokeLineCap(StrokeLineCap.ROUND);
            addLineToGroup(line);
          }
        });
    if (Constant.PROFILING_CORE)  Profiling.getClock("displayLinesColoredByDepthRangeThresholdTask", "End");
  }

  /**
   * Sets the map title text.
   */
  public void setTitle(String text) {
    titleLabel.setText(text);
  }

  public void emptyTitle() {
    setTitle("");
  }

  /**
   * Colours stations and shots by survey date as epoch day, with the colour midpoint between the
   * first and last date.
   */
  public void displayLinesColoredByDate() {
    if (core.mainCaveFile.hasData() && displayLinesLock.tryLock()) { // only one call of this task can be started at a time, if another call while task running -> ignore it
      if (!displayStationLock.tryLock()) {
        displayLinesLock.unlock();
        return;
      }
      drawTaskCounter.incrementAndGet();
      resetLineDisplayGroup();
      // Date limits are computed on the FX thread before the task.
      mapLineType = MapLineType.BY_DATE;
      // Every shot date is parsed, so all must be ISO dates.
      long minDay = core.mainCaveFile.getSurveyData().stream().mapToLong(s -> LocalDate.parse(s.getDate()).toEpochDay()).min().orElse(0);
      long maxDay = core.mainCaveFile.getSurveyData().stream().mapToLong(s -> LocalDate.parse(s.getDate()).toEpochDay()).max().orElse(0);
      Consumer<Void> displayLinesColoredByDateTask = t -> {
        if (Constant.PROFILING_CORE) {
          Profiling.startClock("displayLinesColoredByRemotenessTask");
        }
        // Stations take the colour of their shot's date.
        stationGroup.getChildren().forEach(s -> {
          ((Shape) s).setFill(Utils.interpolateColor(LocalDate.parse(core.mainCaveFile.findByID(Common.getIdStation(s)).getDate()).toEpochDay(), minDay, maxDay, (maxDay + minDay) / 2.0));
        });
        // The station lock is released after recolouring.
        displayStationLock.unlock();

        core.mainCaveFile.getSectionfastData().parallelStream()
            .filter(s -> core.filterArray.get(s.ID))
            .forEach(segm -> {
              int indexstart = segm.ID;
              int indexend = core.mainCaveFile.getDataArray()[segm.ID].getFromID();
              Station ststart = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == indexstart).findAny().orElse(null);
              Station stend = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == indexend).findAny().orElse(null);
              if (indexend != -1 & ststart != null & stend != null) {
                double xstart = ststart.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[ststart.IDStart]).getX() - relativePositionMinX;
                double ystart = ststart.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[ststart.IDStart]).getY() - relativePositionMinY;

                double xend = stend.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stend.IDStart]).getX() - relativePositionMinX;
                double yend = stend.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stend.IDStart]).getY() - relativePositionMinY;

                Line line = new Line(xstart, ystart, xend, yend);
                // Each shot takes its own date's colour.
                line.setStroke(Utils.interpolateColor(LocalDate.parse(core.mainCaveFile.findFastByID(segm.ID).getDate()).toEpochDay(), minDay, maxDay, (maxDay + minDay) / 2.0));
                line.setFocusTraversable(false);
                line.setManaged(false);
                line.setMouseTransparent(true);
                line.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
                line.setOpacity(1.0);
                line.setId(MapElementType.LINE.name() + MapElementType.BYDATE.name());
                line.setStrokeLineCap(StrokeLineCap.ROUND);
                addLineToGroup(line);
              }
            });
        if (Constant.PROFILING_CORE) {
          Profiling.getClock("displayLinesColoredByRemotenessTask", "end");
        }
      };
      startDisplayTask(displayLinesColoredByDateTask, displayLinesLock, linesGroup, LINES_LAYER_INDEX);
    }
  }

    /**
     * Replaces the player with one for the file, wires the time label, progress slider and map
     * cursors, loads or creates its links, and shows them on the map.
     */
    public void loadVideo(String filePath) {

        // Any previous player is stopped first.
        MediaPlayer loadedMediaPlayer = core.mainController.mediaView.getMediaPlayer();
        if (loadedMediaPlayer != null) {
            loadedMediaPlayer.stop();
        }

        // Kept so onSaveLinkFileAction writes the links next to the video.
        videoFile = new File(filePath);

        // Media needs a URI string.
        Media media = new Media(videoFile.toURI().toString());
        MediaPlayer mediaPlayer = new MediaPlayer(media);

        core.mainController.mediaView.setMediaPlayer(mediaPlayer);

        core.mainController.videoBorderPane.setVisible(true);

        // Each time change updates progress, the mm:ss label and both map cursors.
        mediaPlayer.currentTimeProperty().addListener((obs, oldValue, newValue) -> {
            // Progress is the fraction of the total duration.
            videoProgressProperty.set(newValue.toSeconds() / mediaPlayer.getTotalDuration().toSeconds());
            // Minutes and seconds, both two digits.
            core.mainController.videoTimeLabel.setText(String.format("%02d:%02d", (int) newValue.toMinutes(), (int) (newValue.toSeconds() % 60)));
            positionMapVideoCursor(newValue);
            core.map3DController.position3DMapVideoCursor(newValue);
        });

        // The slider follows playback through the bound progress property.
        core.mainController.linkedVideoTimeSlider.valueProperty().bind(videoProgressProperty);

        // While dragging, every slider change seeks to the same fraction of the video.
        ChangeListener<Number> numberChangeListener = (obs, oldValue, newValue) -> {
            mediaPlayer.seek(Duration.seconds(newValue.doubleValue() * mediaPlayer.getTotalDuration().toSeconds()));
        };

        // Press remembers the status, pauses, unbinds the slider and starts seeking on change.
        core.mainController.linkedVideoTimeSlider.setOnMousePressed(event -> {
            statusMediaPlayer = mediaPlayer.getStatus();
            mediaPlayer.pause();
            core.mainController.linkedVideoTimeSlider.valueProperty().unbind();
            core.mainController.linkedVideoTimeSlider.valueProperty().addListener(numberChangeListener);
        });

        // Release seeks to the final position, restores the binding and resumes if it was playing.
        core.mainController.linkedVideoTimeSlider.setOnMouseReleased(event -> {
            mediaPlayer.seek(Duration.seconds(core.mainController.linkedVideoTimeSlider.getValue()
                    * mediaPlayer.getTotalDuration().toSeconds()));
            core.mainController.linkedVideoTimeSlider.valueProperty().removeListener(numberChangeListener);
            core.mainController.linkedVideoTimeSlider.valueProperty().bind(videoProgressProperty);
            if (statusMediaPlayer == MediaPlayer.Status.PLAYING) {
                mediaPlayer.play();
            }
        });

        // Links are read from the file with the video path plus .vlnk, or start empty for the
        // video's name.
        if (Files.exists(Paths.get(filePath + ".vlnk"))) {
            linkedVideo = LinkedVideo.loadLinkedVideo(filePath + ".vlnk");
        } else {
            linkedVideo = new LinkedVideo(videoFile.getName());
        }

        updateLinkPanel();

        // Turns on the video layer before drawing it.
        MainController.showLinkedVideo = true;

        displayLinkedVideo();
    }

    /**
     * Position a cursor on the map corresponding to the video position
     *
     * @param time Time of video
     */
    private void positionMapVideoCursor(Duration time) {

        // Interpolates the cursor between the links just before and after the time; with only one
        // found, the cursor sits on it; with none, it stays put.
        StationTimeLink highTimeLink = linkedVideo.getNextStation(time);
        StationTimeLink lowTimeLink = linkedVideo.getPreviousStation(time);

        Station highStation = null;
        Station lowStation = null;
        if (highTimeLink != null) {
            highStation = core.mainCaveFile.getListStation().stream().filter(s -> (s.IDStation == highTimeLink.getAGGstationID())).findFirst().orElse(null);
        }
        if (lowTimeLink != null) {
            lowStation = core.mainCaveFile.getListStation().stream().filter(s -> (s.IDStation == lowTimeLink.getAGGstationID())).findFirst().orElse(null);
        }

        Point2D cursorCoordinates;
        // Both stations must exist in the list.
        if (highStation != null && lowStation != null) {
            Point2D highStationCoordinates = getDisplayCoordinates(highStation);
            Point2D lowStationCoordinates = getDisplayCoordinates(lowStation);
            // The same link on both sides means the cursor sits on that station.
            if (highStation == lowStation) {
                cursorCoordinates = lowStationCoordinates;
            } else {
                // Linear interpolation by time, e.g. links at 10 s and 30 s with the time at 15 s
                // put the cursor a quarter of the way.
                cursorCoordinates = lowStationCoordinates.add(highStationCoordinates.subtract(lowStationCoordinates).multiply((time.toSeconds() - lowTimeLink.getDuration()) / (highTimeLink.getDuration() - lowTimeLink.getDuration())));
            }
        } else if (highStation == null && lowStation != null) {
            // Past the last link the cursor stays on it.
            cursorCoordinates = getDisplayCoordinates(lowStation);
        } else if (highStation != null && lowStation == null) {
            cursorCoordinates = getDisplayCoordinates(highStation);
        } else {
            return;
        }

        // Only the cursor's centre moves; its size follows zoom through resizeNodes.
        linkedVideoCursor.setCenterX(cursorCoordinates.getX());
        linkedVideoCursor.setCenterY(cursorCoordinates.getY());

    }

    /**
     * Toggles play and pause and swaps the button icon to show the other action.
     */
    void onPlayPauseLinkedVideo(final ActionEvent actionEvent) {

        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
        if (mediaPlayer != null) {

            MediaPlayer.Status status = mediaPlayer.getStatus();

            // Pausing shows the play icon, playing the pause icon.
            if (status == MediaPlayer.Status.PLAYING) {
                mediaPlayer.pause();
                ((ImageView) core.mainController.playPauseLinkedVideoButton.getGraphic()).setImage(new Image(this.getClass().getResourceAsStream("/images/video_play.png")));
            } else {
                mediaPlayer.play();
                ((ImageView) core.mainController.playPauseLinkedVideoButton.getGraphic()).setImage(new Image(this.getClass().getResourceAsStream("/images/video_pause.png")));
            }

        }
    }

    void onHideLinkedVideo(final ActionEvent actionEvent) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
        // Stops and detaches the player and hides the video pane; without a player nothing
        // changes.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            core.mainController.mediaView.setMediaPlayer(null);
            core.mainController.videoBorderPane.setVisible(false);
            MainController.showLinkedVideo = false;
        }

    }

    void onLinkEditModeAction(final ActionEvent actionEvent) {
        // The edit pane opens to its fixed width when edit mode is checked.
        editModeAnchorPane.setPrefWidth(core.mainController.editModeCheckBox.isSelected() ? VIDEOLINKEDITMODEANCHORPANEWIDTH : 0);
        updateLinkPanel();
    }

    public void onAddLinkAction(ActionEvent actionEvent) {

        // A link is added only when the same station was picked as both first and second station.
        if (core.mapController.stationInteraction.isFirstInteraction()
                && core.mapController.stationInteraction.isSecondInteraction()
                && core.mapController.stationInteraction.getIDFirstInteraction() == core.mapController.stationInteraction.getIDSecondInteraction()) {

            MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
            if (mediaPlayer == null) {
                return;
            }
            // The link time is the current play time in whole seconds.
            Duration time = mediaPlayer.getCurrentTime();

            // The aggregated station ID is traced back to its source project and source ID.
            StationIDLink sourceStation = AggregatorController.aggregation.getStationSourceIDLink(core.mapController.stationInteraction.getIDFirstInteraction());

            linkedVideo.getStationTimeLinks().add(new StationTimeLink(sourceStation.getProjectName(), sourceStation.getID(), core.mapController.stationInteraction.getIDFirstInteraction(),
                    (int) time.toSeconds()));

            updateLinkPanel();

        } else {
            core.mainController.showMessage("SELECT STATION");
        }

    }

    private void updateLinkPanel() {

        // The list is rebuilt from the links each time.
        videoLinkListView.getItems().clear();

        linkedVideo.getStationTimeLinks().stream().forEach(s -> {
            Label link = new Label();
            // The link time as mm:ss.
            String duration = String.format("%02d:%02d", s.getDuration() / 60, s.getDuration() % 60);

            // Reads as aggregated ID, source ID in brackets, project name upper-cased without its
            // .TMLU or .TML extension, then the time.
            link.setText(s.getAGGstationID() + " (" + s.getStationID() + ")" + " - "
                    + s.getStationFileName().toUpperCase().replace(".TMLU", "").replace(".TML", "") + " @ " + duration);

            // The link is kept on the label so removal can find it.
            link.setUserData(s);

            videoLinkListView.getItems().add(link);
        });

    }

    public void onRemoveLinkAction(ActionEvent actionEvent) {

        // Removes the links of all selected labels, then rebuilds the list.
        videoLinkListView.getSelectionModel().getSelectedItems().stream().forEach(s -> 
                linkedVideo.getStationTimeLinks().remove(((Node) s).getUserData()) );

        updateLinkPanel();
    }

    public void onSaveLinkFileAction(ActionEvent actionEvent) {

        // The same file name loadVideo looks for.
        String uri = videoFile.getPath() + ".vlnk";

        try {
            // Writes the links as formatted XML with JAXB.
            JAXBContext context = JAXBContext.newInstance(LinkedVideo.class
            );
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // try-with-resources closes the stream after writing.
            try (FileOutputStream outstream = new FileOutputStream(uri)) {
                m.marshal(linkedVideo, outstream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (JAXBException ex) {
            Logger.getLogger(CoreContext.class
                    .getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * No player means nothing to mute.
     */
    public void muteVideo(boolean b) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();

        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.setMute(b);
    }

    private EventHandler<MouseEvent> onLinkVideoStationMouseClicked() {
        return me -> {
            seekLinkStation((Node) me.getSource());
            // Consumed so the map click handlers do not also act.
            me.consume();
        };
    }

    /**
     * Seeks to the first link of the clicked station and moves both cursors and the progress
     * slider there.
     */
    private void seekLinkStation(Node node) {
        int idStation = Common.getIdStation(node);
        linkedVideo.getStationTimeLinks().stream()
                .filter(s -> (s.getAGGstationID() == idStation))
                .findFirst()
                .ifPresent(s -> {
                    Duration duration = Duration.seconds(s.getDuration());
                    core.mainController.mediaView.getMediaPlayer().seek(duration);
                    positionMapVideoCursor(duration);
                    core.map3DController.position3DMapVideoCursor(duration);
                    // Update the media progress bar slider 
                    MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
                    if (mediaPlayer != null) {
                        // Progress is set directly, since the seek event may come later.
                        videoProgressProperty.set(s.getDuration() / mediaPlayer.getTotalDuration().toSeconds());
                    }
                });

    }

    private EventHandler<? super MouseEvent> onLinkVideoStationMouseEntered() {
        // Hover fills the marker yellow; exit clears it.
        return event -> ((Circle) event.getSource()).setFill(Color.YELLOW);
    }

    private EventHandler<? super MouseEvent> onLinkVideoStationMouseExited() {
        return event -> ((Circle) event.getSource()).setFill(Color.TRANSPARENT);
    }

    public void onPreviousStationLinkedVideo(ActionEvent actionEvent) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();

        if (mediaPlayer == null) {
            return;
        }

        Duration currentTime = mediaPlayer.getCurrentTime();
        StationTimeLink previousStation = linkedVideo.getPreviousStation(currentTime);
        // When play sits exactly on a link, the search starts one second earlier so the button
        // moves past that link.
        if (previousStation != null && previousStation.getDuration() == currentTime.toSeconds()) {
            previousStation = linkedVideo.getPreviousStation(currentTime.subtract(Duration.seconds(1)));
        }
        if (previousStation != null) {
            mediaPlayer.seek(Duration.seconds(previousStation.getDuration()));
        }

    }

    public void onNextStationLinkedVideo(ActionEvent actionEvent) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();

        if (mediaPlayer == null) {
            return;
        }

        Duration currentTime = mediaPlayer.getCurrentTime();
        StationTimeLink nextStation = linkedVideo.getNextStation(currentTime);
        // Likewise one second later for the next link.
        if (nextStation != null && nextStation.getDuration() == currentTime.toSeconds()) {
            nextStation = linkedVideo.getNextStation(currentTime.add(Duration.seconds(1)));
        }
        if (nextStation != null) {
            mediaPlayer.seek(Duration.seconds(nextStation.getDuration()));
        }

    }

}
