/*
 * Draws the current cave file in 3D inside a SubScene whose camera circles a looked-at point.
 * initialize builds the scene graph and wires the mouse, sliders and choices;
 * updateUIMap3DFromSettings then binds those controls to the settings. drawMap3D rebuilds every
 * group from mainCaveFile, filterArray and the settings on each call. Along the way it computes
 * sceneSize, which the far clip, labels, grid, support plate and keyboard moves all scale by, and
 * it recentres the camera only when centerOnNextDraw was set by updateBinding or onCenterView.
 * updateCorridors redraws only the walls near one station, position3DMapVideoCursor moves a cursor
 * sphere from the video time, and an AnimationTimer applies held keys once per frame.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.Display3DDetailLevel;
import com.garribex.ariane.controller.utils.Display3DType;
import com.garribex.ariane.controller.utils.LookAtCamera;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.corridor.Corridor;
import com.garribex.linkedvideo.StationTimeLink;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.AnimationTimer;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.DirectionalLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;
import javafx.util.Duration;

/**
 * The 3D view: stations, shots, starts, section names, walls (the corridors), a grid, a support
 * plate and the OBJ members of an aggregation, in a SubScene seen through a LookAtCamera. The world
 * frame is x east, y south, z down (depths times the depth multiplier), in the survey's unit.
 * The mouse turns (left drag) and zooms (right drag, wheel); the arrows turn, page up/down zoom
 * and W A S D R F move the looked-at point.
 */
public final class Map3DController implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(Map3DController.class.getName());

    private final CoreContext core = CoreContext.getInstance();
    private final BuilderContext builder = BuilderContext.getInstance();

    @FXML public BorderPane mainBorderPane;
    @FXML public Pane map3DPane;

    @FXML private ToggleButton show3DStationToggleButton;
    @FXML private ToggleButton show3DLineToggleButton;
    @FXML private ToggleButton show3DStartToggleButton;
    @FXML private ToggleButton show3DSectionToggleButton;
    @FXML private ToggleButton show3DWallToggleButton;
    @FXML private ToggleButton show3DGridToggleButton;
    @FXML private ToggleButton show3DSupportToggleButton;
    @FXML private ChoiceBox<Display3DType> display3DTypeChoiceBox;
    @FXML private ChoiceBox<String> wall3DDetailLevelChoiceBox;
    @FXML private Slider station3DSizeSlider;
    @FXML private Slider line3DThicknessSlider;
    @FXML private Slider depthMultiplierSlider;

    private final LookAtCamera camera = new LookAtCamera(true);
    private final Group world = new Group();
    private final Group linesGroup = new Group();
    private final Group stationsGroup = new Group();
    private final Group sectionsGroup = new Group();
    private final Group wallsGroup = new Group();
    private final Group gridGroup = new Group();
    private final Group objectsGroup = new Group();
    /**
     * A single sphere, moved by position3DMapVideoCursor and hidden by clearMap and updateBinding,
     * so it is never drawn twice.
     */
    private final Sphere videoCursor = new Sphere(1);
    private SubScene subScene;

    /**
     * One material per colour, shared by every shape of that colour, so a redraw does not make a
     * new material for each station or shot.
     */
    private final Map<Color, PhongMaterial> materials = new HashMap<>();
    private final Set<KeyCode> pressedKeys = EnumSet.noneOf(KeyCode.class);
    /**
     * Runs only while at least one key is held; each frame applies all held keys together, so W
     * with D moves diagonally.
     */
    private final AnimationTimer keyTimer = new AnimationTimer() {
        @Override
        public void handle(long now) {
            applyPressedKeys();
        }
    };

    /** Largest extent of the drawn cave, for the far clip and the moves. */
    private double sceneSize = 100;
    /** When true the next draw points the camera at the whole cave. */
    private boolean centerOnNextDraw = true;
    /**
     * Empty unless the main file is an aggregation; these files are read again from disk on each
     * draw.
     */
    private List<File> aggregationObjects = List.of();
    /** True while the controls are set from the settings, so they do not act. */
    private boolean settingControls;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The lights are children of the world, so they light every group in it.
        world.getChildren().addAll(new AmbientLight(Color.gray(0.55)), directionalLight(), gridGroup, objectsGroup,
                wallsGroup, linesGroup, stationsGroup, sectionsGroup, videoCursor);
        videoCursor.setMaterial(material(Color.LIME));
        videoCursor.setVisible(false);

        // Starts at 100 by 100 with a depth buffer; its size then follows the pane through the
        // bindings below.
        subScene = new SubScene(world, 100, 100, true, SceneAntialiasing.BALANCED);
        subScene.setCamera(camera);
        subScene.widthProperty().bind(map3DPane.widthProperty());
        subScene.heightProperty().bind(map3DPane.heightProperty());
        map3DPane.getChildren().add(subScene);
        // Lets the pane shrink: the SubScene, whose size follows the pane, would otherwise hold
        // the pane's minimum at its own size.
        map3DPane.setMinSize(0, 0);

        subScene.setOnMousePressed(e -> {
            // The primary button turns the camera; any other button starts a distance drag, which
            // zooms.
            if (e.getButton() == MouseButton.PRIMARY) {
                camera.startRotationalManipulation(new Point2D(e.getX(), e.getY()));
            } else {
                camera.startDistanceManipulation(new Point2D(e.getX(), e.getY()));
            }
            // Double-clicking a station looks at it.
            if (e.getClickCount() == 2 && e.getPickResult().getIntersectedNode() != null
                    && e.getPickResult().getIntersectedNode().getUserData() instanceof Integer) {
                // Only station spheres carry an Integer as user data (set in drawMap3D); every
                // other shape is mouse transparent.
                centerCameraViewOnStation(Common.getIdStation(e.getPickResult().getIntersectedNode()));
            }
        });
        subScene.setOnMouseDragged(e -> {
            if (camera.isRotating()) {
                camera.rotateManipulation(new Point2D(e.getX(), e.getY()));
            }
            if (camera.isMoving()) {
                camera.moveManipulation(new Point2D(e.getX(), e.getY()));
            }
            // The camera only moves to its new place once positionCamera is called after the
            // manipulation.
            camera.positionCamera();
        });
        subScene.setOnMouseReleased(e -> camera.stopManipulation());
        subScene.setOnScroll(e -> {
            // The distance is multiplied by exp(-0.002 × deltaY): a wheel step of 40 gives about
            // 0.923, so 8% closer; it never goes below 2.
            camera.distanceProperty().set(Math.max(2, camera.distanceProperty().get() * Math.exp(-e.getDeltaY() * 0.002)));
            camera.positionCamera();
        });

        display3DTypeChoiceBox.getItems().setAll(Display3DType.values());
        // Ignored while the settings are put into the controls, so loading them does not redraw;
        // otherwise every toggle is read again, as a toggle press would do.
        display3DTypeChoiceBox.setOnAction(e -> {
            if (!settingControls) {
                onDisplayToggleAction(null);
            }
        });
        for (Display3DDetailLevel level : Display3DDetailLevel.values()) {
            // The choice holds the level names as strings, matching the string property it is
            // bound to.
            wall3DDetailLevelChoiceBox.getItems().add(level.name());
        }
        // The corridors are computed at the chosen detail.
        wall3DDetailLevelChoiceBox.setOnAction(e -> {
            // A new level only starts the corridor task of the builder; nothing is redrawn here,
            // and an empty file starts nothing.
            if (!settingControls && core.mainCaveFile.hasData()) {
                builder.startListProfileCorridorTask();
            }
        });
        for (Slider slider : List.of(station3DSizeSlider, line3DThicknessSlider, depthMultiplierSlider)) {
            // Redraw when a value is set, or once the thumb is released, not at every step of a drag.
            slider.valueProperty().addListener((observable, oldValue, newValue) -> {
                if (!slider.isValueChanging()) {
                    drawMap3D();
                }
            });
            slider.valueChangingProperty().addListener((observable, oldValue, changing) -> {
                if (!changing) {
                    drawMap3D();
                }
            });
        }
        // Places the camera once before anything has been drawn.
        camera.positionCamera();
    }

    private static DirectionalLight directionalLight() {
        DirectionalLight light = new DirectionalLight(Color.gray(0.6));
        // The light shines mostly along +z, which is down in this world, tilted a little towards
        // east and north.
        light.setDirection(new Point3D(0.4, -0.3, 1));
        return light;
    }

    private PhongMaterial material(Color color) {
        return materials.computeIfAbsent(color, c -> {
            PhongMaterial material = new PhongMaterial(c);
            // The specular highlight is a brighter shade of the same colour.
            material.setSpecularColor(c.brighter());
            return material;
        });
    }

    /**
     * Sets the view's controls from the settings and binds the sizes, the depth multiplier and
     * the wall detail to them.
     */
    public void updateUIMap3DFromSettings() {
        // While this is true, the display type and wall detail choices do not act on their
        // changes.
        settingControls = true;
        show3DStationToggleButton.setSelected(core.settings.show3DStation);
        show3DLineToggleButton.setSelected(core.settings.show3DLine);
        show3DStartToggleButton.setSelected(core.settings.show3DStart);
        show3DSectionToggleButton.setSelected(core.settings.show3DSection);
        show3DWallToggleButton.setSelected(core.settings.show3DWall);
        show3DGridToggleButton.setSelected(core.settings.show3DGrid);
        show3DSupportToggleButton.setSelected(core.settings.show3DSupport);
        // A missing display type in the settings shows as FILL.
        display3DTypeChoiceBox.setValue(core.settings.display3DType == null ? Display3DType.FILL
                : Display3DType.valueOf(core.settings.display3DType));

        // Each binding is undone before it is made, so repeated calls do not add bindings;
        // bindBidirectional also gives the slider the settings value at once.
        station3DSizeSlider.valueProperty().unbindBidirectional(core.settings.station3DSizeProperty());
        station3DSizeSlider.valueProperty().bindBidirectional(core.settings.station3DSizeProperty());
        line3DThicknessSlider.valueProperty().unbindBidirectional(core.settings.line3DThicknessProperty());
        line3DThicknessSlider.valueProperty().bindBidirectional(core.settings.line3DThicknessProperty());
        depthMultiplierSlider.valueProperty().unbindBidirectional(core.settings.depthMultiplierProperty());
        depthMultiplierSlider.valueProperty().bindBidirectional(core.settings.depthMultiplierProperty());
        wall3DDetailLevelChoiceBox.valueProperty().unbindBidirectional(core.settings.wall3DDetailLevelProperty());
        wall3DDetailLevelChoiceBox.valueProperty().bindBidirectional(core.settings.wall3DDetailLevelProperty());
        settingControls = false;
        updateBackground3D();
    }

    @FXML
    private void onDisplayToggleAction(ActionEvent event) {
        // Every toggle writes all the display settings, not only its own, and then the whole view
        // is redrawn.
        core.settings.show3DStation = show3DStationToggleButton.isSelected();
        core.settings.show3DLine = show3DLineToggleButton.isSelected();
        core.settings.show3DStart = show3DStartToggleButton.isSelected();
        core.settings.show3DSection = show3DSectionToggleButton.isSelected();
        core.settings.show3DWall = show3DWallToggleButton.isSelected();
        core.settings.show3DGrid = show3DGridToggleButton.isSelected();
        core.settings.show3DSupport = show3DSupportToggleButton.isSelected();
        // The display type is kept as its enum name, and only when one is chosen.
        if (display3DTypeChoiceBox.getValue() != null) {
            core.settings.display3DType = display3DTypeChoiceBox.getValue().name();
        }
        drawMap3D();
    }

    @FXML
    private void onCenterView(ActionEvent event) {
        // The next draw looks at the whole cave again, whatever the user turned or moved.
        centerOnNextDraw = true;
        drawMap3D();
    }

    /**
     * The view follows a newly loaded cave file: the next draw looks at all of it.
     */
    public void updateBinding() {
        centerOnNextDraw = true;
        // Cursor positions from the previous file's video no longer apply.
        videoCursor.setVisible(false);
        // The OBJ files belong to an aggregation only: another cave file drops them.
        if (!core.mainCaveFile.isAggregation()) {
            aggregationObjects = List.of();
        }
    }

    /**
     * The OBJ files of an aggregation, drawn with the cave (x east, y up, z south, in the
     * survey's unit, from the first start).
     */
    public void setAggregationObjects(List<File> objFiles) {
        // A copy, so later changes to the caller's list do not reach the view.
        aggregationObjects = List.copyOf(objFiles);
    }

    /**
     * Shows the background colour of the settings, or lets the video behind the view show through.
     */
    public void updateBackground3D() {
        // The background is transparent when the video pane is shown and sits inside this pane, or
        // when no background colour is set.
        boolean videoBehind = core.mainController != null && core.mainController.videoBorderPane.isVisible()
                && map3DPane.getChildren().contains(core.mainController.videoBorderPane);
        subScene.setFill(videoBehind || core.settings.backgroundColor == null ? Color.TRANSPARENT : core.settings.backgroundColor);
    }

    public void setFarClip() {
        // The far clip is sized for four times the cave's extent, so the cave stays visible when
        // the camera backs away.
        camera.setSizeSubject(sceneSize * 4);
        camera.setBestFarClip();
    }

    /**
     * Empties the view.
     */
    public void clearMap() {
        // gridGroup also holds the support plate; the video cursor is only hidden, because it
        // stays a child of the world.
        for (Group group : List.of(linesGroup, stationsGroup, sectionsGroup, wallsGroup, gridGroup, objectsGroup)) {
            group.getChildren().clear();
        }
        videoCursor.setVisible(false);
    }

    /** A station's place in the 3D world. */
    private Point3D toWorld(Station station) {
        Point3D p = Common.getDisplay3DCoordinates(station);
        // The z of the display coordinates is negated into the world's downward z.
        return new Point3D(p.getX(), p.getY(), -p.getZ());
    }

    /** A point of the frame of a start, given by its depth, in the 3D world. */
    private Point3D toWorld(int idStart, Point2D plan, double depth) {
        // The depth enters getOffset as a negative height scaled by the depth multiplier (depth 10
        // with multiplier 2 gives -20), placing the point from start idStart; the result is
        // flipped back like a station's.
        Point3D p = core.mainCaveFile.getOffset(idStart, plan.getX(), plan.getY(), -depth * core.settings.getDepthMultiplier());
        return new Point3D(p.getX(), p.getY(), -p.getZ());
    }

    private Station findStation(int id) {
        // Searches every station of the file, filtered or not, and gives null for an unknown ID.
        return core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == id).findFirst().orElse(null);
    }

    /**
     * Draws the cave (the stations passing the filter) with what the settings show.
     */
    public void drawMap3D() {
        // Each draw starts from an empty view; the builder is told no 3D draw is pending any more.
        clearMap();
        builder.setNeed3DDraw(false);
        // Only stations passing the filter are drawn; with none the view stays empty and the
        // camera does not move.
        List<Station> stations = core.mainCaveFile.hasData() ? core.mainCaveFile.getListStation().stream()
                .filter(s -> core.filterArray.get(s.IDStation)).toList() : List.of();
        if (stations.isEmpty()) {
            return;
        }
        Map<Integer, Point3D> positions = new HashMap<>();
        stations.forEach(s -> positions.put(s.IDStation, toWorld(s)));
        // The bounding box of the drawn stations; get() always has a value here because stations
        // is not empty.
        Point3D min = positions.values().stream().reduce((a, b) -> new Point3D(Math.min(a.getX(), b.getX()),
                Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()))).get();
        Point3D max = positions.values().stream().reduce((a, b) -> new Point3D(Math.max(a.getX(), b.getX()),
                Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()))).get();
        // The box diagonal, at least 10: a box of 30 by 40 by 0 gives 50.
        sceneSize = Math.max(10, max.subtract(min).magnitude());
        if (centerOnNextDraw) {
            centerOnNextDraw = false;
            // Looks at the middle of the box from 1.5 times its diagonal: 75 for a diagonal of 50.
            Point3D center = min.midpoint(max);
            camera.lookAtPointXProperty().set(center.getX());
            camera.lookAtPointYProperty().set(center.getY());
            camera.lookAtPointZProperty().set(center.getZ());
            camera.distanceProperty().set(sceneSize * 1.5);
        }
        setFarClip();
        camera.positionCamera();

        // The setting is a thickness, halved into the cylinder's radius.
        double lineRadius = core.settings.getLine3DThickness() / 2;
        if (core.settings.show3DLine) {
            // Shots are filtered by their own ID and placed in the frame of their start; a
            // zero-length shot has no direction and is skipped.
            core.mainCaveFile.getSectionfastData().stream().filter(l -> core.filterArray.get(l.ID)).forEach(l -> {
                Point3D from = toWorld(l.IDStart, l.start, l.depthStart);
                Point3D to = toWorld(l.IDStart, l.end, l.depthEnd);
                if (from.distance(to) > 0) {
                    linesGroup.getChildren().add(segment(from, to, lineRadius, material(l.color)));
                }
            });
        }
        double stationRadius = core.settings.getStation3DSize() / 2;
        for (Station s : stations) {
            // A start is a station whose ID is that of its own start.
            boolean start = s.IDStation == s.IDStart;
            if (core.settings.show3DStation || (start && core.settings.show3DStart)) {
                // Starts are drawn even when stations are hidden, as long as starts are shown, and
                // then at twice the station radius.
                Sphere sphere = new Sphere(start && core.settings.show3DStart ? stationRadius * 2 : stationRadius, 8);
                // The start colour is used only when set; otherwise a start takes its station
                // colour.
                sphere.setMaterial(material(start && core.settings.show3DStart && core.settings.startColor != null
                        ? core.settings.startColor : s.color));
                place(sphere, positions.get(s.IDStation));
                // The ID read by the double-click handler to look at this station.
                sphere.setUserData(s.IDStation);
                stationsGroup.getChildren().add(sphere);
            }
        }
        if (core.settings.show3DSection) {
            Map<String, Station> firstOfSection = new HashMap<>();
            // Each section is labelled once, at its first station in list order; names without
            // tags, so tagged variants of a section share one label.
            stations.forEach(s -> firstOfSection.putIfAbsent(SurveyData.getSectionNameWithoutTags(s.section), s));
            firstOfSection.forEach((section, s) -> sectionsGroup.getChildren().add(label(section, positions.get(s.IDStation))));
        }
        if (core.settings.show3DWall) {
            // Walls appear only once the builder has computed the corridors.
            drawWalls();
        }
        if (core.settings.show3DGrid) {
            drawGrid(min, max);
        }
        if (core.settings.show3DSupport) {
            // A plate under the cave, lowered by the support shift.
            double margin = sceneSize * 0.05;
            double thickness = Math.max(0.1, sceneSize * 0.005);
            Box plate = new Box(max.getX() - min.getX() + 2 * margin, max.getY() - min.getY() + 2 * margin, thickness);
            PhongMaterial plateMaterial = new PhongMaterial(Color.gray(0.5, 0.6));
            plate.setMaterial(plateMaterial);
            // Placed below the deepest station (largest z) by the margin plus the support shift
            // scaled by the depth multiplier.
            place(plate, new Point3D((min.getX() + max.getX()) / 2, (min.getY() + max.getY()) / 2,
                    max.getZ() + margin + core.settings.getSupport3DShift() * core.settings.getDepthMultiplier()));
            // Kept in gridGroup so clearMap removes it with the grid.
            gridGroup.getChildren().add(plate);
        }
        aggregationObjects.forEach(this::drawObject);
        // Fill or wire applies to the walls and the OBJ objects only.
        applyDrawMode();
    }

    private void applyDrawMode() {
        // Any display type other than WIRE, including none, draws filled.
        DrawMode mode = Display3DType.WIRE.name().equals(core.settings.display3DType) ? DrawMode.LINE : DrawMode.FILL;
        wallsGroup.getChildren().forEach(n -> ((Shape3D) n).setDrawMode(mode));
        objectsGroup.getChildren().forEach(n -> ((Shape3D) n).setDrawMode(mode));
    }

    private static void place(Node node, Point3D p) {
        node.setTranslateX(p.getX());
        node.setTranslateY(p.getY());
        node.setTranslateZ(p.getZ());
    }

    /** A cylinder from a to b (a cylinder's axis is its Y axis). */
    private static Cylinder segment(Point3D a, Point3D b, double radius, PhongMaterial material) {
        // The cylinder's own Y axis is turned onto a→b about their cross product and the cylinder
        // is moved to the midpoint; a segment along Y gives a null axis and needs no turn, and a
        // cylinder looks the same reversed.
        Point3D direction = b.subtract(a);
        Cylinder cylinder = new Cylinder(radius, direction.magnitude(), 6);
        cylinder.setMaterial(material);
        Point3D axis = Rotate.Y_AXIS.crossProduct(direction);
        double angle = Rotate.Y_AXIS.angle(direction);
        Point3D mid = a.midpoint(b);
        // Transforms apply from the last one: the turn about the cylinder's own centre comes
        // first, then the move to the midpoint.
        cylinder.getTransforms().add(new Translate(mid.getX(), mid.getY(), mid.getZ()));
        if (axis.magnitude() > 1e-9) {
            cylinder.getTransforms().add(new Rotate(angle, axis));
        }
        cylinder.setMouseTransparent(true);
        return cylinder;
    }

    /** A text at p that turns with the camera so it always faces it. */
    private Text label(String text, Point3D p) {
        Text label = new Text(text);
        // A font size of 0 or less in the settings falls back to 20.
        label.setFont(Font.font(core.settings.fontSize3DSection > 0 ? core.settings.fontSize3DSection : 20));
        label.setFill(core.settings.textColor == null ? Color.WHITESMOKE : core.settings.textColor);
        // A font size of 20 reads as a fiftieth of the cave's size.
        double scale = sceneSize / 1000;
        Rotate azimut = new Rotate(0, Rotate.Y_AXIS);
        azimut.angleProperty().bind(camera.azimutProperty());
        Rotate tilt = new Rotate(0, Rotate.X_AXIS);
        tilt.angleProperty().bind(camera.tiltProperty());
        // Applied from the right: the scale, then tilt and azimut, which follow the camera through
        // their bindings, then a fixed 90° turn about X, and last the move to p.
        label.getTransforms().addAll(new Translate(p.getX(), p.getY(), p.getZ()), new Rotate(90, Rotate.X_AXIS),
                azimut, tilt, new Scale(scale, scale, scale));
        label.setMouseTransparent(true);
        return label;
    }

    /** A grid at the level of the highest station, raised by the grid shift, over the cave. */
    private void drawGrid(Point3D min, Point3D max) {
        // The largest power of ten not above a tenth of the cave: size 500 gives 10, and the
        // minimum size 10 gives 1.
        double step = Math.pow(10, Math.floor(Math.log10(sceneSize / 10)));
        // The smallest z is the highest station; the grid is raised above it by the grid shift
        // scaled by the depth multiplier.
        double z = min.getZ() - core.settings.getGrid3DShift() * core.settings.getDepthMultiplier();
        // The ends are snapped outward to the step: a minimum x of 13 with step 10 starts the grid
        // at 10.
        double x0 = Math.floor(min.getX() / step) * step;
        double x1 = Math.ceil(max.getX() / step) * step;
        double y0 = Math.floor(min.getY() / step) * step;
        double y1 = Math.ceil(max.getY() / step) * step;
        PhongMaterial gridMaterial = material(Color.gray(0.7));
        // The line radius is a hundredth of the step, never under 0.02.
        double radius = Math.max(0.02, step / 100);
        // Half a step of slack lets the last line be drawn even when the summed steps fall just
        // above x1.
        for (double x = x0; x <= x1 + step / 2; x += step) {
            gridGroup.getChildren().add(segment(new Point3D(x, y0, z), new Point3D(x, y1, z), radius, gridMaterial));
        }
        for (double y = y0; y <= y1 + step / 2; y += step) {
            gridGroup.getChildren().add(segment(new Point3D(x0, y, z), new Point3D(x1, y, z), radius, gridMaterial));
        }
    }

    /**
     * Draws the corridors (the 3D walls along the shots passing the filter) once they are
     * computed, in the walls colour and opacity.
     */
    private void drawWalls() {
        wallsGroup.getChildren().clear();
        if (builder.isProfilesCorridorReady()) {
            PhongMaterial wallMaterial = wallMaterial();
            // A corridor is drawn when its station passes the filter.
            core.mainCaveFile.listCorridor.stream().filter(c -> core.filterArray.get(c.IDStation))
                    .forEach(c -> wallsGroup.getChildren().add(corridorView(c, wallMaterial)));
        }
    }

    private PhongMaterial wallMaterial() {
        // Red unless a walls colour is set; the opacity goes into the colour's alpha, so this
        // material is made for each draw rather than cached.
        Color color = core.settings.wallsColor == null ? Color.RED : core.settings.wallsColor;
        return new PhongMaterial(color.deriveColor(0, 1, 1, core.settings.getWallsOpacity()));
    }

    /** The mesh of a corridor, its z up turned into the world's scaled depth. */
    private MeshView corridorView(Corridor corridor, PhongMaterial wallMaterial) {
        float multiplier = (float) core.settings.getDepthMultiplier();
        // A copy, so the corridor's own points keep their z up; every third value is z: 3 with
        // multiplier 2 becomes -6.
        float[] points = corridor.points.clone();
        for (int i = 2; i < points.length; i += 3) {
            points[i] = -points[i] * multiplier;
        }
        // One texture coordinate, shared by every vertex.
        int[] faces = new int[corridor.faces.length * 2];
        for (int i = 0; i < corridor.faces.length; i++) {
            // The corridor's faces hold point indices only; TriangleMesh wants point and texture
            // pairs, so [0,1,2] becomes [0,0,1,0,2,0], the zeros of the new array pointing at the
            // single texture coordinate.
            faces[2 * i] = corridor.faces[i];
        }
        TriangleMesh mesh = new TriangleMesh();
        mesh.getPoints().setAll(points);
        mesh.getTexCoords().setAll(0, 0);
        mesh.getFaces().setAll(faces);
        MeshView view = new MeshView(mesh);
        // No culling, so the walls show from inside the corridor as well as from outside.
        view.setCullFace(CullFace.NONE);
        view.setMaterial(wallMaterial);
        view.setMouseTransparent(true);
        // Lets updateCorridors find this mesh by its corridor.
        view.setUserData(corridor);
        return view;
    }

    /**
     * Draws again the corridors rebuilt around a station (those of its shot and of the shots
     * leaving it), after their update.
     */
    public void updateCorridors(int id) {
        // Nothing is done while walls are hidden or not yet computed; the next full draw covers
        // them.
        if (!core.settings.show3DWall || !builder.isProfilesCorridorReady()) {
            return;
        }
        Set<Integer> near = new HashSet<>();
        near.add(id);
        // For station 5, with its shot from 4 and shots 6 and 7 leaving it, near becomes {5, 4, 6,
        // 7}.
        core.mainCaveFile.getSurveyData().stream()
                .filter(s -> s.getID() == id || s.getFromID() == id)
                .forEach(s -> near.add(s.getID() == id ? s.getFromID() : s.getID()));
        // A corridor touching a near station at either end is removed and then built again from
        // listCorridor, if its station passes the filter.
        wallsGroup.getChildren().removeIf(n -> n.getUserData() instanceof Corridor c
                && (near.contains(c.fromID) || near.contains(c.IDStation)));
        PhongMaterial wallMaterial = wallMaterial();
        core.mainCaveFile.listCorridor.stream()
                .filter(c -> (near.contains(c.fromID) || near.contains(c.IDStation)) && core.filterArray.get(c.IDStation))
                .forEach(c -> wallsGroup.getChildren().add(corridorView(c, wallMaterial)));
        // The new meshes take the current fill or wire mode.
        applyDrawMode();
    }

    /**
     * Reads the vertices and faces of an OBJ file into a mesh of the aggregation's objects.
     */
    private void drawObject(File file) {
        try {
            TriangleMesh mesh = new TriangleMesh();
            // The single texture coordinate used by every face.
            mesh.getTexCoords().addAll(0, 0);
            for (String line : Files.readAllLines(file.toPath())) {
                // A blank line gives a first token of "", so it matches neither v nor f.
                String[] token = line.trim().split("\\s+");
                if (token[0].equals("v") && token.length >= 4) {
                    // OBJ is y up: x east, y up, z south.
                    mesh.getPoints().addAll(Float.parseFloat(token[1]), Float.parseFloat(token[3]),
                            -Float.parseFloat(token[2]) * (float) core.settings.getDepthMultiplier());
                } else if (token[0].equals("f") && token.length >= 4) {
                    // The vertices read so far: a negative OBJ index counts back from them (-1 is
                    // the last), a positive one is 1-based; in "3/1/2" only the part before the
                    // first slash is used.
                    int count = mesh.getPoints().size() / 3;
                    int[] index = new int[token.length - 1];
                    for (int i = 1; i < token.length; i++) {
                        int value = Integer.parseInt(token[i].split("/")[0]);
                        index[i - 1] = value < 0 ? count + value : value - 1;
                    }
                    // Polygons are cut into a fan of triangles.
                    for (int i = 1; i + 1 < index.length; i++) {
                        mesh.getFaces().addAll(index[0], 0, index[i], 0, index[i + 1], 0);
                    }
                }
            }
            MeshView view = new MeshView(mesh);
            view.setCullFace(CullFace.NONE);
            view.setMaterial(material(Color.LIGHTGRAY));
            view.setMouseTransparent(true);
            objectsGroup.getChildren().add(view);
        } catch (IOException | RuntimeException ex) {
            LOGGER.log(Level.WARNING, "Cannot read " + file, ex);
        }
    }

    /**
     * Points the camera at a station.
     */
    public void centerCameraViewOnStation(int id) {
        Station station = findStation(id);
        // An unknown ID leaves the looked-at point unchanged.
        if (station != null) {
            Point3D p = toWorld(station);
            camera.lookAtPointXProperty().set(p.getX());
            camera.lookAtPointYProperty().set(p.getY());
            camera.lookAtPointZProperty().set(p.getZ());
        }
    }

    /**
     * Puts the video cursor where the video is at this time, between the stations linked before
     * and after it.
     */
    public void position3DMapVideoCursor(Duration time) {
        if (core.mapController.linkedVideo == null) {
            return;
        }
        // The links just after and just before the time; their IDs are those of the stations in
        // the current join.
        StationTimeLink high = core.mapController.linkedVideo.getNextStation(time);
        StationTimeLink low = core.mapController.linkedVideo.getPreviousStation(time);
        Station highStation = high == null ? null : findStation(high.getAGGstationID());
        Station lowStation = low == null ? null : findStation(low.getAGGstationID());
        Point3D p;
        // With two distinct stations at different link times the cursor moves in a straight line
        // between them: low at 10 s, high at 20 s and time 15 s put it halfway.
        if (highStation != null && lowStation != null && highStation != lowStation
                && high.getDuration() != low.getDuration()) {
            p = toWorld(lowStation).add(toWorld(highStation).subtract(toWorld(lowStation))
                    .multiply((time.toSeconds() - low.getDuration()) / (high.getDuration() - low.getDuration())));
        } else if (lowStation != null) {
            p = toWorld(lowStation);
        } else if (highStation != null) {
            p = toWorld(highStation);
        } else {
            return;
        }
        // The cursor radius is the full station size, at least 0.5, while station spheres use half
        // of it, so the cursor stands out.
        videoCursor.setRadius(Math.max(0.5, core.settings.getStation3DSize()));
        place(videoCursor, p);
        videoCursor.setVisible(true);
    }

    public void onSceneKeyPressed(KeyEvent e) {
        // The timer starts with the first key held; the set keeps each held key once, whatever the
        // key repeats send.
        if (pressedKeys.isEmpty()) {
            keyTimer.start();
        }
        pressedKeys.add(e.getCode());
        e.consume();
    }

    public void onSceneKeyReleased(KeyEvent e) {
        pressedKeys.remove(e.getCode());
        // The timer stops when the last held key is released.
        if (pressedKeys.isEmpty()) {
            keyTimer.stop();
        }
        e.consume();
    }

    /**
     * One frame of keyboard moves: arrows turn, page up/down zoom, W A S D move the looked-at
     * point on the level (forward is where the camera looks) and R F up and down.
     */
    private void applyPressedKeys() {
        // Each frame moves the point by a two-hundredth of the cave's size: 0.25 for a cave of
        // size 50.
        double step = sceneSize / 200;
        double azimut = Math.toRadians(camera.getAzimut());
        // At azimut 0 the camera looks north (towards -y).
        Point3D forward = new Point3D(Math.sin(azimut), -Math.cos(azimut), 0);
        // Right is forward turned a quarter turn clockwise: at azimut 90 forward is east (1, 0, 0)
        // and right is south (0, 1, 0).
        Point3D right = new Point3D(Math.cos(azimut), Math.sin(azimut), 0);
        Point3D move = Point3D.ZERO;
        for (KeyCode code : pressedKeys) {
            switch (code) {
                // Each frame turns the azimut by 1 degree and the tilt by 0.5, with the tilt kept
                // within ±89.9.
                case LEFT -> camera.azimutProperty().set(camera.getAzimut() - 1);
                case RIGHT -> camera.azimutProperty().set(camera.getAzimut() + 1);
                case UP -> camera.tiltProperty().set(Math.min(89.9, camera.getTilt() + 0.5));
                case DOWN -> camera.tiltProperty().set(Math.max(-89.9, camera.getTilt() - 0.5));
                // Each frame moves 2% closer, never nearer than 2, or 2% further away.
                case PAGE_UP -> camera.distanceProperty().set(Math.max(2, camera.distanceProperty().get() * 0.98));
                case PAGE_DOWN -> camera.distanceProperty().set(camera.distanceProperty().get() * 1.02);
                case W -> move = move.add(forward);
                case S -> move = move.subtract(forward);
                case D -> move = move.add(right);
                case A -> move = move.subtract(right);
                // R moves up, towards smaller z in this z-down world; F moves down.
                case R -> move = move.add(0, 0, -1);
                case F -> move = move.add(0, 0, 1);
                default -> {
                }
            }
        }
        // Keys held together add up, so W and S cancel out.
        if (!move.equals(Point3D.ZERO)) {
            camera.lookAtPointXProperty().set(camera.getLookAtPointX() + move.getX() * step);
            camera.lookAtPointYProperty().set(camera.getLookAtPointY() + move.getY() * step);
            camera.lookAtPointZProperty().set(camera.getLookAtPointZ() + move.getZ() * step);
        }
        // Called every frame, so turns and zooms from the keys show even when the point does not
        // move.
        camera.positionCamera();
    }
}
