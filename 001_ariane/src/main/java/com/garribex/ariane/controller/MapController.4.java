package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.MapLineType;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.corridor.Profile;
import com.garribex.overlay.KMLLineStringGroup;
import com.garribex.overlay.KMLOverlayView;
import com.garribex.overlay.KMLPoint;
import com.garribex.overlay.KMLPointGroup;
import com.garribex.types.Constant;
import com.garribex.types.Location;
import com.garribex.types.tools.Profiling;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

public final class MapController implements Initializable {
    private final StrokeLineJoin STROKELINEJOIN = StrokeLineJoin.ROUND;
    private final Color CLOSURECOLOR = Color.GRAY;
    private final BuilderContext builder = BuilderContext.getInstance();
    private final CoreContext core = CoreContext.getInstance();

    /**
     * Each lock allows at most one running task per layer.
     */
    private final SingleLock displayLinesLock = new SingleLock();
    private final SingleLock displayWallLock = new SingleLock();
    private final AtomicInteger drawTaskCounter = new AtomicInteger(0);
    /**
     * These are the bounds of station positions in map units, before the minimums are subtracted.
     */
    double relativePositionMaxX;
    double relativePositionMinX;
    double relativePositionMaxY;
    double relativePositionMinY;
    private double displayScale = 1.0;
    private Group linesGroup = new Group();
    private boolean willCenterView;
    private Group wallGroup = new Group();
    private Point2D zeroShift;
    private MapLineType mapLineType;

    private SingleLock displayAggregationElementsLock = new SingleLock();
    private Group aggregationElementsGroup = new Group();

    @FXML Pane drawPane;

    public void drawMap(Boolean centerView) {
        if (core.mainCaveFile.hasData()) {
            // The pane is emptied first so that every layer is rebuilt from scratch.
            drawPane.getChildren().clear();
            willCenterView = centerView;
            if (Constant.PROFILING_CORE) Profiling.startTimer();
            // The limits must be computed before any layer, since all layers subtract them.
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
            // The 3D view is flagged for redraw only after the 2D layers have been started.
            builder.setNeed3DDraw(true);
        }
    }

    /**
     * Generate KML view thread to display the import of other data sources.
     * Overlays, lineStrings and points are stored into the class variable <i>aggregationElementsGroup</i>.
     * Display is done with the method <i>placeKMLOverlayImages()</i>, <i>placeKMLLineStringGroup()</i> and <i>placeKMLPointGroup</i>
     */
    private void displayAggregationElements() {
        // tryLock fails while an earlier aggregation task still holds the lock. The request is
        // then dropped and is not queued, and the counter only counts tasks that actually start.
        if (core.mainCaveFile.hasData() && core.mainCaveFile.isAggregation() && displayAggregationElementsLock.tryLock()) {
            drawTaskCounter.incrementAndGet();
            resetAggregationElementsDisplayGroup();

            Consumer<Void> displayAggregationElementsTask = (t) -> {
                if (Constant.PROFILING_CORE) Profiling.startClock("displayAggregationElementsTask");

                // The exact class is matched, so subclasses are skipped. Images are added first,
                // then line strings, then points, so points draw above lines and lines above
                // images.
                core.mapController.getOverlays().stream().filter(o -> o.getClass().equals(KMLOverlayView.class))
                        .forEach(o -> placeKMLOverlayImages((KMLOverlayView) o));
                core.mapController.getOverlays().stream().filter(o -> o.getClass().equals(KMLLineStringGroup.class))
                        .forEach(o -> placeKMLLineStringGroup((KMLLineStringGroup) o));
                core.mapController.getOverlays().stream().filter(o -> o.getClass().equals(KMLPointGroup.class))
                        .forEach(o -> placeKMLPointGroup((KMLPointGroup) o));


                if (Constant.PROFILING_CORE) Profiling.getClock("displayAggregationElementsTask","end");
            };
            startDisplayTask(displayAggregationElementsTask, displayAggregationElementsLock, aggregationElementsGroup, 1);
        }
    }


    private void placeKMLPointGroup(KMLPointGroup pointGroup) {
        pointGroup.getChildren().forEach(point -> {
            // The points' coordinates are rewritten in place: X is read as longitude and Y as
            // latitude, then replaced with display coordinates. Running this twice on the same
            // group would read display values as geographic ones.
            Point2D coord = getDisplayCoordinates(new Location(((KMLPoint)point).getCenterY(),
                    ((KMLPoint)point).getCenterX()));
            ((KMLPoint)point).setCenterX(coord.getX());
            ((KMLPoint)point).setCenterY(coord.getY());
            ((KMLPoint)point).setOriginalRadius(core.settings.getStationRadius());
            ((KMLPoint)point).setRadius(core.settings.getStationRadius() / displayScale);
        });
        aggregationElementsGroup.getChildren().add(pointGroup);
    }

    private void placeKMLLineStringGroup(KMLLineStringGroup lineStringGroup) {
        lineStringGroup.getChildren().forEach(lsg -> {
            ObservableList<Double> listPoints = ((Polyline) lsg).getPoints();
            for (int i = 0; i < listPoints.size() / 2; i++) {
                // Points are stored as x,y pairs, so even indices hold longitude and odd indices
                // latitude until they are overwritten. The integer halving ignores a trailing
                // unpaired value.
                Point2D coord = getDisplayCoordinates(new Location(listPoints.get(i * 2 + 1),
                        listPoints.get(i * 2)));

                ((Polyline) lsg).getPoints().set(i * 2, coord.getX());
                ((Polyline) lsg).getPoints().set(i * 2 + 1, coord.getY());
            }
        });
        aggregationElementsGroup.getChildren().add(lineStringGroup);
    }

    private void placeKMLOverlayImages(KMLOverlayView kmlOverlayView) {
        Point2D displayCoordinatesUpLeft = getDisplayCoordinates(new Location(kmlOverlayView.getNorth(),
                                                                                      kmlOverlayView.getWest()));
        Point2D displayCoordinatesDownRight = getDisplayCoordinates(new Location(kmlOverlayView.getSouth(),
                                                                                        kmlOverlayView.getEast()));
        // abs keeps the size positive whatever the axis directions are. Turning off the preserved
        // ratio makes the image stretch to the geographic box exactly.
        kmlOverlayView.setFitWidth(Math.abs(displayCoordinatesUpLeft.getX() - displayCoordinatesDownRight.getX()));
        kmlOverlayView.setFitHeight(Math.abs(displayCoordinatesUpLeft.getY() - displayCoordinatesDownRight.getY()));
        kmlOverlayView.setPreserveRatio(false);
        kmlOverlayView.setLayoutX(displayCoordinatesUpLeft.getX());
        kmlOverlayView.setLayoutY(displayCoordinatesUpLeft.getY());

        aggregationElementsGroup.getChildren().add(kmlOverlayView);
    }

    /**
     * This scans the station list. An unknown id ends up at (0,0).
     */
    Point2D getDisplayCoordinates(int stationid) {
        return getDisplayCoordinates(core.mainCaveFile.getListStation().stream()
                .filter(s -> s.IDStation == stationid)
                .findAny()
                .orElse(null));
    }

    private Point2D getDisplayCoordinates(Station item) {
        // A missing station maps to (0,0), the map's top-left corner, so an unknown id is not
        // reported as an error.
        if (item == null) return new Point2D(0,0);
        Point3D stationCoordinates = core.mainCaveFile.getOffset(
                item.IDStart,
                (double) item.position.getX(),
                (double) item.position.getY(),
                (double) (-item.position.getZ()));
        // Subtracting the minimums puts the westmost or topmost station at 0. For example, minX
        // -120 and a station at -100 gives x 20.
        return new Point2D(stationCoordinates.getX() - relativePositionMinX, stationCoordinates.getY() - relativePositionMinY);
    }

    private Point2D getDisplayCoordinates(Location location) {
        Point2D stationCoordinates = core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
                location);
        return new Point2D(stationCoordinates.getX() - relativePositionMinX, stationCoordinates.getY() - relativePositionMinY);
    }
    private Location getLocationFromDisplayCoordinates(Point2D displayPosition){
        // With no survey data the location falls back to (0,0).
        if (core.mainCaveFile.getSurveyData().isEmpty()) return new Location(0,0);
        int idFirstStart = core.mainCaveFile.getFirstStartId();
        Point2D centerDisplay = getDisplayCoordinates(idFirstStart);
        Point2D shiftFromCenter = displayPosition.subtract(centerDisplay);
        // The y shift is negated because pane y grows downward.
        return core.mainCaveFile.getLocationFromCenterGPSandOffsetKML(idFirstStart, shiftFromCenter.getX(), -shiftFromCenter.getY(), 0);
    }

    // Every LINE that is in list Master Line is displayed
    void displayLines() {

        // The line type is reset even when no task is started.
        mapLineType = MapLineType.STANDARD;

        // Like the other layers, a new task starts only if there is data and no lines task holds
        // the lock.
        if (core.mainCaveFile.hasData() && displayLinesLock.tryLock()) {
            drawTaskCounter.incrementAndGet();
            resetLineDisplayGroup();
            var displayLinesTask = (Consumer<Void>) (t) -> displayLinesAction();
            startDisplayTask(displayLinesTask, displayLinesLock, linesGroup, 5);
        }
    }

    /**
     * Displays the lines without using a thread.
     */
    void displayLinesNoTask() {

        // This runs on the calling thread and ignores displayLinesLock.
        mapLineType = MapLineType.STANDARD;

        resetLineDisplayGroup();
        displayLinesAction();
        // addNodeToDrawPane reads userData as the layer index, so it must be set before the call.
        core.mapController.linesGroup.setUserData(2);
        core.mapController.addNodeToDrawPane(linesGroup);

    }

    private void displayLinesAction(){

        if (Constant.PROFILING_CORE) Profiling.startClock("displayLinesTask");
        placeLines(
                core.mainCaveFile, core.settings.getStrokeThicknessLine(),
                core.settings.isUniColorMode() ? core.settings.uniColor : Color.TRANSPARENT,
                MapElementType.LINE.name());
        if (Constant.PROFILING_CORE) Profiling.getClock("displayLinesTask", "End");

        // Closure lines are only drawn when loop auto-close is off.
        if (!core.settings.isLoopAutoCloseMode()) placeClosureLines();

    }

    private void placeClosureLines() {
        // Every Station that has a value in CLOSURETOID is in the master table: add a line if Station ID exists
        core.mainCaveFile.getSurveyData().stream()
                .filter(item -> core.filterArray.get(item.getID())
                        && item.getClosureToID() != -1
                        && item.getFromID() != -1)
                .forEach(item -> {
                    Station ststart = new Station();
                    Station stend = new Station();
                    // A linear scan in which the last station with a matching id wins.
                    for (Station itembis : core.mainCaveFile.getListStation()) {
                        if (itembis.IDStation == item.getFromID()) ststart = itembis;
                        if (itembis.IDStation == item.getClosureToID()) stend = itembis;
                    }
                    // A station whose id is still -1 counts as not found, and the closure is
                    // skipped.
                    if (ststart.IDStation != -1 && stend.IDStation != -1) {
                        // This is the same formula as setRelativePositionLimits, so closure lines
                        // line up with the station layer.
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
                        // Width and dash lengths are divided by the zoom so that they look the
                        // same at any scale. Closures use half the normal line thickness.
                        polyline.setStrokeWidth(core.settings.getStrokeThicknessLine() / 2f / displayScale);
                        polyline.getStrokeDashArray().addAll(5d / displayScale, 5d / displayScale);
                        polyline.setStrokeLineJoin(STROKELINEJOIN);
                        polyline.setFocusTraversable(false);
                        polyline.setManaged(false);
                        polyline.setMouseTransparent(true);
                        polyline.setId(MapElementType.LINE.name() + MapElementType.CLOSURE.name());
                        addLineToGroup(polyline);
                    }
                });
    }

    private void setRelativePositionLimits() {
        // Four passes over the stations use position plus the map offset of each station's start.
        // An empty list gives max 1 and min 0, a 1 by 1 extent. Every place method subtracts these
        // minimums, so this must run before them.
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
        // The minimums and zero shift are copied into the cave file so that other code can use the
        // same origin.
        core.mainCaveFile.relativePositionMinX = this.relativePositionMinX;
        core.mainCaveFile.relativePositionMinY = this.relativePositionMinY;
        zeroShift = new Point2D(relativePositionMinX, relativePositionMinY);
        core.mainCaveFile.zeroShift = zeroShift;
        // The pane is sized to the stations' extent in map units.
        drawPane.resize(relativePositionMaxX - relativePositionMinX, relativePositionMaxY - relativePositionMinY);
    }

    private double getAreaOfMapInScreen() {
        // This is the map's area in screen pixels, so the scale is squared. For example, 200 by
        // 100 at scale 2 gives 80000.
        return (relativePositionMaxX - relativePositionMinX) * (relativePositionMaxY - relativePositionMinY)
                * displayScale * displayScale;
    }

    public void displayWall() {
        if (core.mainCaveFile.hasData() && displayWallLock.tryLock()) {
            drawTaskCounter.incrementAndGet();
            resetWallDisplayGroup();

            Consumer<Void> displayWallTask = (t) -> {
                // Walls are drawn only when profiles are ready and at least one shot has left,
                // right, up and down summing above 0.4. Otherwise every shot is treated as having
                // no dimensions.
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
                                placeProfile(item);
                                // in case of demi or full profile
                                if (core.settings.isDisplayFullProfile()) {
                                    // This finds the profile at this shot's from-station that
                                    // points back to this one, so that a wall segment joins two
                                    // consecutive profiles. Only the first match is used.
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
            startDisplayTask(displayWallTask, displayWallLock, wallGroup, 4);
        }
    }


    private void placeProfile(Profile item) {
        Polyline polyline = new Polyline();
        polyline.setStroke(core.settings.lineProfileWallColor);
        polyline.setStrokeWidth(core.settings.getWallLineSize() / displayScale);
        polyline.setOpacity(0.7);
        // A cross-section from the left wall to the right wall, shifted into display coordinates.
        polyline.getPoints().add((double) item.leftWall.getX() - relativePositionMinX);
        polyline.getPoints().add((double) item.leftWall.getY() - relativePositionMinY);
        polyline.getPoints().add((double) item.rightWall.getX() - relativePositionMinX);
        polyline.getPoints().add((double) item.rightWall.getY() - relativePositionMinY);
        polyline.setId(MapElementType.WALL.name());
        polyline.setMouseTransparent(true);
        polyline.setStrokeLineCap(StrokeLineCap.ROUND);
        polyline.setStrokeLineJoin(StrokeLineJoin.ROUND);
        wallGroup.getChildren().add(polyline);
        // in case of demi or full profile

        if (core.settings.isDisplayFullProfile()) {
            // line
            polyline = new Polyline();
            polyline.setStroke(core.settings.lineProfileWallColor);
            polyline.setStrokeWidth(core.settings.getWallLineSize() / 2f / displayScale);
            polyline.setOpacity(0.7);
            polyline.getPoints().add((double) item.roofWall.getX() - relativePositionMinX);
            polyline.getPoints().add((double) item.roofWall.getY() - relativePositionMinY);
            polyline.getPoints().add((double) item.bottomWall.getX() - relativePositionMinX);
            polyline.getPoints().add((double) item.bottomWall.getY() - relativePositionMinY);
            polyline.setId(MapElementType.WALL.name());
            polyline.setMouseTransparent(true);
            polyline.setStrokeLineCap(StrokeLineCap.ROUND);
            polyline.setStrokeLineJoin(StrokeLineJoin.ROUND);
            wallGroup.getChildren().add(polyline);
            // polygone
            polyline = new Polyline();
            polyline.setStroke(core.settings.lineProfileWallColor);
            polyline.setStrokeWidth(core.settings.getStrokeThicknessLine() / 2f / displayScale);
            polyline.setOpacity(0.7);
            // A closed diamond through the roof, left, bottom and right walls, returning to the
            // roof.
            polyline.getPoints().add((double) item.roofWall.getX() - relativePositionMinX);
            polyline.getPoints().add((double) item.roofWall.getY() - relativePositionMinY);
            polyline.getPoints().add((double) item.leftWall.getX() - relativePositionMinX);
            polyline.getPoints().add((double) item.leftWall.getY() - relativePositionMinY);
            polyline.getPoints().add((double) item.bottomWall.getX() - relativePositionMinX);
            polyline.getPoints().add((double) item.bottomWall.getY() - relativePositionMinY);
            polyline.getPoints().add((double) item.rightWall.getX() - relativePositionMinX);
            polyline.getPoints().add((double) item.rightWall.getY() - relativePositionMinY);
            polyline.getPoints().add((double) item.roofWall.getX() - relativePositionMinX);
            polyline.getPoints().add((double) item.roofWall.getY() - relativePositionMinY);
            polyline.setId(MapElementType.WALL.name());
            polyline.setMouseTransparent(true);
            polyline.setStrokeLineCap(StrokeLineCap.ROUND);
            polyline.setStrokeLineJoin(StrokeLineJoin.ROUND);
            wallGroup.getChildren().add(polyline);
        }
    }

    /**
     * A closed quad from the previous profile's left and right walls to this one's right and left
     * walls. The first point is repeated to close it, and it is filled with the walls colour.
     */
    private void placeWalls(Profile itemfrom, Profile item) {
        Polyline polyline = new Polyline();
        polyline.setStrokeWidth(core.settings.getWallLineSize() / displayScale);
        polyline.setOpacity(0.7);
        polyline.setStroke(core.settings.wallLineColor);
        polyline.setStrokeLineCap(StrokeLineCap.ROUND);
        polyline.setFill(core.settings.wallsColor);
        polyline.getPoints().add((double) itemfrom.leftWall.getX() - relativePositionMinX);
        polyline.getPoints().add((double) itemfrom.leftWall.getY() - relativePositionMinY);
        polyline.getPoints().add((double) itemfrom.rightWall.getX() - relativePositionMinX);
        polyline.getPoints().add((double) itemfrom.rightWall.getY() - relativePositionMinY);
        polyline.getPoints().add((double) item.rightWall.getX() - relativePositionMinX);
        polyline.getPoints().add((double) item.rightWall.getY() - relativePositionMinY);
        polyline.getPoints().add((double) item.leftWall.getX() - relativePositionMinX);
        polyline.getPoints().add((double) item.leftWall.getY() - relativePositionMinY);
        polyline.getPoints().add((double) itemfrom.leftWall.getX() - relativePositionMinX);
        polyline.getPoints().add((double) itemfrom.leftWall.getY() - relativePositionMinY);
        polyline.setId(MapElementType.WALL.name());
        polyline.setStrokeLineJoin(StrokeLineJoin.ROUND);
        polyline.setMouseTransparent(true);
        wallGroup.getChildren().add(polyline);
    }

    /**
     * Synchronized because background display tasks and direct calls can both insert into
     * drawPane.
     */
    private synchronized void addNodeToDrawPane(Node node) {
        // JavaFX refuses the same node twice in one child list, so a node that is already present
        // is left where it is.
        if (!drawPane.getChildren().contains(node))
        {
            // Every child of drawPane and the node being added must carry an Integer in userData,
            // or the casts here fail. The node goes in front of the first child with a larger
            // value, so children stay sorted by ascending userData and higher values are drawn on
            // top. Nodes with equal values keep their insertion order.
            int index = (int) node.getUserData();
            var nodeAfter = drawPane.getChildren()
                    .stream()
                    .filter(s -> (int) s.getUserData() > index)
                    .findFirst();
            if (nodeAfter.isEmpty()) drawPane.getChildren().add(node);
            else drawPane.getChildren().add(drawPane.getChildren().indexOf(nodeAfter.get()), node);
        }
    }

}
