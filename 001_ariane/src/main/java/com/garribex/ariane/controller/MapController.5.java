package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.ariane.controller.utils.StationRegion;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.linkedvideo.LinkedVideo;
import com.garribex.types.Constant;
import com.garribex.types.tools.Profiling;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;

/**
 * Draws the survey map into drawPane with one Group per layer. Each display method takes its
 * layer's SingleLock with tryLock and returns at once if that fails, so overlapping requests are
 * dropped. It then rebuilds the layer as a fresh Group and hands the task, lock and group to
 * startDisplayTask without unlocking here.
 */
public final class MapController implements Initializable {

    @FXML
    Pane drawPane;
    private final BuilderContext builder = BuilderContext.getInstance();
    private final CoreContext core = CoreContext.getInstance();
    private final SingleLock displayStationLock = new SingleLock();
    private final SingleLock displayLinkedVideoLock = new SingleLock();
    /**
     * Holds the stations already considered for a label since the last full data redraw, indexed
     * by IDStation. The BitSet grows past its initial size, but IDs must not be negative.
     */
    private final BitSet displayedDataBitSet = new BitSet(100000);
    private final SingleLock displayDataLock = new SingleLock();
    private final AtomicInteger drawTaskCounter = new AtomicInteger(0);
    private final SingleLock displayStartLock = new SingleLock();
    /**
     * Shape sizes are divided by this so markers keep the same on-screen size when the scale
     * changes. For example, radius 6 at scale 3 is 2 map units.
     */
    private double displayScale = 1;
    private Group stationGroup = new Group();
    private Group sectionGroup = new Group();
    private Group wallGroup = new Group();
    private Group aggregationElementsGroup = new Group();
    void displayStation() {
        if (!core.mainCaveFile.hasData() || !displayStationLock.tryLock()) {
            return;
        }
        drawTaskCounter.incrementAndGet();

        // The old group leaves drawPane before the task runs, and the new one is not attached
        // here.
        resetStationDisplayGroup();

        Consumer<Void> displayStationTask = v -> {
            // Only filtered stations are drawn. Locked stations become squares and the others
            // become circles.
            if (core.settings.showStation) {
                core.mainCaveFile.getListStation().stream()
                        .filter(item -> core.filterArray.get(item.IDStation))
                        .forEach(item -> {
                            if (item.locked) {
                                placeStationLocked(item);
                            } else {
                                placeStation(item);
                            }
                        });
            }
        };
        startDisplayTask(displayStationTask, displayStationLock, stationGroup, 6);
    }

    private void placeStation(Station item) {
        Point2D stationCoordinates = getDisplayCoordinates(item);
        Circle circle = new Circle();
        circle.setCenterX(stationCoordinates.getX());
        circle.setCenterY(stationCoordinates.getY());
        circle.setRadius(core.settings.getStationRadius() / displayScale);
        // Uni-color mode overrides the station's own color.
        if (core.settings.isUniColorMode()) {
            circle.setFill(core.settings.uniColor);
        } else {
            circle.setFill(item.color);
        }
        circle.setId(MapElementType.STATION.name() + MapElementType.UNLOCKED.name());
        circle.setUserData(item.IDStation);
        circle.setOnMouseClicked(onStationMouseClicked());
        circle.setOnMouseEntered(onStationMouseEntered());
        circle.setOnMouseExited(onStationMouseExited());
        stationGroup.getChildren().add(circle);
    }

    private void placeStationLocked(Station item) {
        Point2D stationCoordinates = getDisplayCoordinates(item);
        Rectangle rectangle = new Rectangle();
        // This is a square of side 2·radius centred on the station, covering the same extent as
        // the unlocked circle.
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

    /* Fields for LINKED VIDEO */
    private Group satelliteImageGroup = new Group();
    LinkedVideo linkedVideo;
    private Group linkedVideoGroup = new Group();
    private Circle linkedVideoCursor;

    void displayLinkedVideo() {
        if (!core.mainCaveFile.hasData() || !displayLinkedVideoLock.tryLock()) {
            return;
        }
        resetLinkedVideoDisplayGroup();

        Consumer<Void> displayLinkedVideoTask = v -> {
            List<Integer> listActive;
            if (MainController.showLinkedVideo) {
                listActive
                        = linkedVideo.getStationTimeLinks().stream()
                                .map(s -> s.getAGGstationID())
                                .collect(Collectors.toList());
                core.mainCaveFile.getListStation().stream()
                        .filter(station -> listActive.contains(station.IDStation))
                        .forEach(station -> placeLinkedVideoStation(station, true));
                // The cursor starts on the station of the first time link and falls back to the
                // first station when no station has that ID.
                placeLinkedVideoCursor(core.mainCaveFile.getListStation().stream()
                        .filter(station -> linkedVideo.getStationTimeLinks().get(0).getAGGstationID() == station.IDStation)
                        .findFirst().orElse(core.mainCaveFile.getListStation().get(0)));
            } else {
                // This list is empty, so nothing is removed from the link-set list below.
                listActive = new ArrayList<>();
            }
            if (MainController.showVideoLinkSets) {
                List<Integer> listID
                        = getStationTimeLinks().stream()
                                .map(s -> s.getAGGstationID())
                                .collect(Collectors.toList());
                // Stations of the current video are drawn once as active, not again as inactive.
                listID.removeAll(listActive);
                core.mainCaveFile.getListStation().stream()
                        .filter(station -> listID.contains(station.IDStation))
                        .forEach(station -> placeLinkedVideoStation(station, false));
            }
        };
        startDisplayTask(displayLinkedVideoTask, displayLinkedVideoLock, linkedVideoGroup, 10);
    }

    private void placeLinkedVideoStation(Station item, boolean active) {
        double factor = active ? 1.d : 0.5d;
        Point2D stationCoordinates = getDisplayCoordinates(item);
        Circle circle = new Circle();
        circle.setCenterX(stationCoordinates.getX());
        circle.setCenterY(stationCoordinates.getY());
        // Inactive marks are half size. Active marks get radius R and stroke R/4, inactive ones
        // R/2 and R/8, all divided by displayScale. For example, R = 8 at scale 2 gives an active
        // radius of 4 and a stroke of 1.
        circle.setRadius((active ? 1.d : 0.5d) * core.settings.getStationRadius() / displayScale);
        circle.setFill(Color.TRANSPARENT);
        circle.setStroke(Color.YELLOW);
        circle.setStrokeWidth((active ? 1.d : 0.5d) * core.settings.getStationRadius() / 4.d / displayScale);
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
        // At 1.5 times the station radius, the cursor encloses an active mark on the same station.
        circle.setRadius(1.5d * core.settings.getStationRadius() / displayScale);
        circle.setFill(Color.TRANSPARENT);
        circle.setStroke(Color.YELLOW);
        circle.setStrokeWidth(1.5d * core.settings.getStationRadius() / 4.d / displayScale);
        circle.setId(MapElementType.VIDEOCURSOR.name());
        circle.setUserData(item.IDStation);
        linkedVideoCursor = circle;
        linkedVideoGroup.getChildren().add(circle);
    }

    /* Fields for DATA */
    private Group dataGroup = new Group();
    public void displayData() {
        if (!builder.isAllDataReady()
                || !core.mainCaveFile.hasData()
                || !displayDataLock.tryLock()) {
            return;
        }
        drawTaskCounter.incrementAndGet();

        // A full redraw starts from an empty group and an empty bit set, so every visible station
        // is considered again.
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

                // At a factor of 15 or more, no labels are placed. Below that, only stations whose
                // ID is a multiple of the factor get a label (factor 3: IDs 0, 3, 6…). Every
                // visible filtered station is still marked in the bit set, so updateDisplayedData
                // skips it later.
                if (hidefactor < 15) {
                    core.mainCaveFile.getListStation().parallelStream()
                            .filter(item -> core.filterArray.get(item.IDStation)
                                    && isStationInDisplayedArea(item))
                            .forEach(item -> {
                                displayedDataBitSet.set(item.IDStation);
                                if (item.IDStation % hidefactor == 0) {
                                    placeData(item);
                                }
                            });
                    displayLoopErrors(hidefactor);
                }
                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("displayDataTask", "EndData");
                }

                displayAnnotation();
                displayNameBackgroundProject();
            }
        };
        startDisplayTask(displayDataTask, displayDataLock, dataGroup, 8);
    }

    private void resetWallDisplayGroup() {
        drawPane.getChildren().remove(wallGroup);
        wallGroup = new Group();
        // Wall, data and section groups ignore the mouse so clicks pass through them. Station and
        // linked-video shapes carry their own handlers.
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
        if (Constant.PROFILING_CORE) {
            Profiling.startClock("updateDisplayData");
        }
        // This is an incremental pass. It visits only stations that are visible now and not yet in
        // displayedDataBitSet, so existing labels stay and none is added twice.
        if (!builder.isAllDataReady()) {
            return;
        }
        // If a full redraw holds the lock, this pass is skipped, not queued. Unlike the display
        // methods, this method releases the lock itself.
        if (!displayDataLock.tryLock()) {
            return;
        }
        if (core.settings.showData) {
            /* display only some station data */
            int hidefactor = getAutoHideFactor();

            if (hidefactor < 15) {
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

        displayDataLock.unlock();
        if (Constant.PROFILING_CORE) {
            Profiling.getClock("updateDisplayData", "end");
        }
    }

    private void placeData(Station station) {
        Point2D stationCoordinates = getDisplayCoordinates(station);

        String datatext = "";

        SurveyData surveyData = core.mainCaveFile.getDataArray()[station.IDStation];
        /* NameID */
        if (core.settings.showNameID) {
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
            // The distance is shown only for end stations, only once it has been computed, and
            // rounded to a whole number.
            datatext += "↨ " + Math.round(core.mainCaveFile.getDistanceFromExitArray()[station.IDStation]) + "\n";
        }

        if (datatext.isEmpty()) {
            return;
        }

        // Every segment appended above ends with a newline, so this drops only the last one. The
        // empty case has already returned, and substring would throw on it.
        datatext = datatext.substring(0, datatext.length() - 1);

        /* calculate text size on screen */
        Text text = new Text(datatext);
        Font font = new Font(core.settings.fontType, core.settings.getFontSize());
        text.setFontSmoothingType(FontSmoothingType.LCD);
        text.setFont(font);

        // This measures the height of a single line in the same font. Text y is the first line's
        // baseline, so the line height and block height together set the offsets below.
        Text testSize = new Text("TEXT");
        testSize.setFontSmoothingType(FontSmoothingType.LCD);
        testSize.setFont(font);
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
        // Loop-closure ends get fixed opposite corners, so the labels at the two ends of a closure
        // face different ways. A station that is both a from and a to end takes DOWNLEFT.
        if (isFromClosure) {
            stationRegion = StationRegion.DOWNLEFT;
        } else if (isToClosure) {
            stationRegion = StationRegion.UPRIGHT;
        } else {
            //find best text position
            stationRegion = bestTextRegion(station);
        }

        // Text sizes are measured at screen size, hence the division by displayScale. Up regions
        // raise the first baseline by all lines but one, so the last line ends just above the
        // station. Down regions drop it by one line, so the first line starts below it. For
        // example, with 3 lines of about 15 px at scale 1, the up shift is about 30 beyond the
        // radius. Left regions subtract the text width so the text ends left of the station.
        switch (stationRegion) {
            // ANY is placed the same way as UPRIGHT.
            case ANY:
                text.setX(stationCoordinates.getX() + core.settings.getStationRadius() / displayScale);
                text.setY(stationCoordinates.getY() - core.settings.getStationRadius() / displayScale + (-heightText + heightTextLine) / displayScale);
                break;
            case UPRIGHT:
                text.setX(stationCoordinates.getX() + core.settings.getStationRadius() / displayScale);
                text.setY(stationCoordinates.getY() - core.settings.getStationRadius() / displayScale + (-heightText + heightTextLine) / displayScale);
                break;
            case DOWNLEFT:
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
        // Pivoting at the anchor keeps x and y in place while the glyphs shrink by 1/displayScale.
        // The font therefore shows at its configured size whatever the map scale.
        Scale scale = new Scale();
        scale.setPivotX(text.getX());
        scale.setPivotY(text.getY());
        scale.setX(1.0 / displayScale);
        scale.setY(1.0 / displayScale);
        text.getTransforms().add(scale);
        text.setId(MapElementType.DATA.name() + MapElementType.NAMEID.name());

        text.setFocusTraversable(false);
        // The node is unmanaged, so the Group's layout leaves the computed position alone.
        text.setManaged(false);
        text.setMouseTransparent(true);
        addDataTextToGroup(text);
    }

    /**
     * This is synchronized because placeData is reached from a parallel stream in displayData, and
     * the child list must not take concurrent adds. The contains check keeps a node from being
     * added twice, which JavaFX rejects.
     */
    private synchronized void addDataTextToGroup(Text text) {
        if (!dataGroup.getChildren().contains(text)) {
            dataGroup.getChildren().add(text);
        }
    }

    private StationRegion bestTextRegion(Station station) {
        // -1 marks a station with no incoming shot, so there is no direction to avoid.
        if (core.mainCaveFile.findFastByID(station.IDStation).getFromID() == -1) {
            return StationRegion.ANY;
        }
        List<Double> listAzimutOut
                = core.mainCaveFile.getSurveyData().stream()
                        .filter(s -> s.getFromID() == station.IDStation)
                        .map(SurveyData::getAzimut)
                        .collect(Collectors.toList());
        // This is the reverse of the incoming shot, pointing back toward the previous station. An
        // azimuth of 30 gives 210, and 250 gives 70.
        double azimutIn = (core.mainCaveFile.findFastByID(station.IDStation).getAzimut() + 180) % 360;

        boolean q1 = true;
        boolean q2 = true;
        boolean q3 = true;
        boolean q4 = true;

        // Each direction at the station blocks the quadrant it points into. Quadrant 1 is 0 to 90
        // (up-right), and the others follow clockwise. 360 counts in quadrant 4, and values
        // outside 0 to 360 block nothing.
        if (azimutIn >= 0 && azimutIn < 90) {
            q1 = false;
        }
        if (azimutIn >= 90 && azimutIn < 180) {
            q2 = false;
        }
        if (azimutIn >= 180 && azimutIn < 270) {
            q3 = false;
        }
        if (azimutIn >= 270 && azimutIn <= 360) {
            q4 = false;
        }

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

        // The first free quadrant wins, in the order UPRIGHT, DOWNRIGHT, DOWNLEFT, UPLEFT. For
        // example, an incoming 30 (back 210, quadrant 3) plus one outgoing shot at 100 (quadrant
        // 2) leaves quadrant 1 free, so the result is UPRIGHT.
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
        // Every quadrant already has a shot in it.
        return StationRegion.ANY;
    }

    /* Fields for START */
    private Group startGroup = new Group();
    void displayStart() {
        if (!core.mainCaveFile.hasData() || !displayStartLock.tryLock()) {
            return;
        }
        drawTaskCounter.incrementAndGet();

        /* reset start group */
        resetStartDisplayGroup();

        /* Draw a star on station who have IDStart */
        Consumer<Void> displayStartTask = t -> {
            if (core.settings.showStart) {
                core.mainCaveFile.getListStation().stream()
                        .filter(item -> core.filterArray.get(item.IDStation)
                                && item.IDStart == item.IDStation)
                        .forEach(this::placeStart);
            }
        };
        startDisplayTask(displayStartTask, displayStartLock, startGroup, 7);
    }
    private void placeStart(Station item) {
        Point2D stationCoordinates = getDisplayCoordinates(item);

        Polygon polygon = new Polygon();

        // CRL starts get a cyan three-pointed star, and other starts get a six-pointed star in
        // startColor. Uni-color mode overrides both fills.
        if (core.mainCaveFile.getDataArray()[item.IDStation].isCRL()) {
            /* Create star for CRL*/
            int branches = 6;
            for (int i = 0; i < branches; i++) {
                // The angle step is 2π/6, so indexes 0 to 11 sweep 720°. Outer points (2·radius)
                // fall at 0°, 120° and 240°, and inner points (radius) at 60°, 180° and 300°. Each
                // is visited twice, which gives a three-pointed star.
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
            for (int i = 0; i < branches; i++) {
                // The angle step is 2π/12 = 30°. The 12 points alternate between outer points
                // (2·radius) at 0°, 60°, 120°… and inner points (radius) at 30°, 90°, 150°…, which
                // gives a six-pointed star.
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

}
