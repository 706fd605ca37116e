package com.garribex.ariane.controller;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.EditMode;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.ariane.controller.utils.StationInteraction;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.Annotation;
import com.garribex.cavelib.component.LineColored;
import com.garribex.cavelib.component.Loop;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.types.Constant;
import com.garribex.types.Location;
import com.garribex.types.ToolType;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javafx.animation.StrokeTransition;
import javafx.animation.Transition;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.QuadCurve;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;
import javafx.util.Duration;

/**
 * Controller for the map pane. It draws loops, section labels, annotations and loop errors, and
 * handles station and mouse interaction.
 */
public final class MapController implements Initializable {

    @FXML
    Pane drawPane;
    @FXML
    Pane mainMapPane;
    final StationInteraction stationInteraction = new StationInteraction();

    private Group satelliteImageGroup = new Group();
    @FXML
    private Text locationText;
    /**
     * Text sizes, offsets and stroke widths are divided by this so they stay constant on screen
     * while the map is scaled.
     */
    private double displayScale = 1.0;
    private Group stationGroup = new Group();
    private Group linesGroup = new Group();
    private Group dataGroup = new Group();
    private Group sectionGroup = new Group();
    private EditMode currentEditMode = EditMode.STICK;

    private final Paint ANNOTATIONCOLOR = Color.CYAN;
    private final Color COLORLOOPOVERLAY = Color.SEASHELL;

    private final StrokeLineJoin STROKELINEJOIN = StrokeLineJoin.ROUND;

    private final ArrayList<Transition> animationList = new ArrayList<>();

    private final CoreContext core = CoreContext.getInstance();

    private final AtomicInteger drawTaskCounter = new AtomicInteger(0);

    /**
     * Allows only one section redraw at a time.
     */
    private final SingleLock displaySectionLock = new SingleLock();

    /**
     * Display Loops selected
     */
    void displayLoops() {
        // Removes every node whose id contains LOOP, which includes the LINE+LOOP overlays from
        // earlier calls. It must run before placeLines, or overlays pile up on each redraw.
        linesGroup.getChildren().removeIf(s -> s.getId() != null && s.getId().contains(MapElementType.LOOP.name()));
        ArrayList<LineColored> datatodraw = new ArrayList<>();
        core.loopController.listWaySelectedLoops.forEach(item
                -> item.pathShots.forEach(shot -> datatodraw.add(new LineColored(shot.inStation.IDStation, String.valueOf(item.ID),
                new Point2D(shot.inStation.position.getX(), shot.inStation.position.getY()),
                new Point2D(shot.outStation.position.getX(), shot.outStation.position.getY()),
                COLORLOOPOVERLAY, shot.inStation.position.getZ(), shot.outStation.position.getZ(),
                core.mainCaveFile.findStartOfStation(shot.inStation.IDStation)))));

        // Loop overlays are drawn 30% wider than survey lines so they stay visible around them. A
        // line thickness of 2 gives 2.6.
        final double LOOPSTROKETHICKNESSFACTOR = 1.3;
        placeLines(datatodraw, core.settings.getStrokeThicknessLine() * LOOPSTROKETHICKNESSFACTOR, Color.TRANSPARENT,
                MapElementType.LINE.name() + MapElementType.LOOP.name());
        // Only nodes whose id contains LINE+LOOP are animated, and animateLine casts each to
        // Polyline. Any other node type carrying that id would fail the cast.
        linesGroup.getChildren().filtered(s -> s.getId() != null && s.getId().contains(MapElementType.LINE.name() + MapElementType.LOOP.name()))
                .forEach(this::animateLine);
    }

    /**
     * Display section names and descriptions
     */
    void displaySection() {
        if (!core.mainCaveFile.hasData()) {
            return;
        }

        // A second call while a section draw holds the lock returns at once instead of queuing.
        // The data check above runs first so no lock is taken when there is nothing to draw.
        if (!displaySectionLock.tryLock()) {
            return;
        }

        drawTaskCounter.incrementAndGet();

        // The section group is cleared before the task is started so an interrupted redraw never
        // leaves old and new labels mixed.
        resetSectionDisplayGroup();

        Consumer<Void> displaySectionTask = (t) -> {
            if (core.settings.showSection) {
                if (Constant.PROFILING_CORE) {
                    Profiling.startClock("displaySectionTask");
                }

                final int hidefactor = getAutoHideFactorSection();

                // Grouping on the tag-free name merges stations whose section strings differ only
                // in tags. groupingBy never yields an empty group, so get(0) below always has an
                // element.
                core.mainCaveFile.getListStation().stream()
                        .filter(item -> core.filterArray.get(item.IDStation))
                        .collect(Collectors.groupingBy(station -> SurveyData.getSectionNameWithoutTags(station.section)))
                        .forEach((sectionName, listStation) -> {
                            // Sections are thinned by the ID of the first station in each group.
                            // With a factor of 3 only groups whose first ID is 0, 3, 6… are
                            // labelled. The factor is never below 1.
                            if (listStation.get(0).IDStation % hidefactor == 0) {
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

        startDisplayTask(displaySectionTask, displaySectionLock, sectionGroup, 9);
    }

    private void placeSection(String sectionName, String sectionDescription, List<Station> listStation) {
        // orElse(0) covers an empty list only, which grouped stations never are.
        double centerDisplayX = listStation.stream().mapToDouble(s -> getDisplayCoordinates(s).getX()).average().orElse(0d);
        double centerDisplayY = listStation.stream().mapToDouble(s -> getDisplayCoordinates(s).getY()).average().orElse(0d);
        Text text = new Text(sectionName);
        Font font = new Font(core.settings.fontType, core.settings.fontSizeSection);
        text.setUnderline(true);
        text.setFont(font);
        Translate translate = new Translate();
        // Offsets and the 1/displayScale scale cancel the map zoom, so labels keep a fixed
        // on-screen size and distance from the section centre. The pivot is the text's x/y, which
        // are never set here.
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

        if (!sectionDescription.isBlank()) {
            Text textDescription = new Text(sectionDescription);
            Font fontDescription = new Font(core.settings.fontType, core.settings.fontSizeSection * 0.75);
            textDescription.setFont(fontDescription);
            // The wrap width is twenty section-font sizes. A size of 12 wraps at 240.
            textDescription.setWrappingWidth(core.settings.fontSizeSection * 20d);

            Translate translateDescription = new Translate();
            translateDescription.setX(centerDisplayX - core.settings.getStationRadius() / displayScale);
            // The description starts one section-font height below the title, measured in screen
            // units like the title offset.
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
     * Synchronized because section texts may be added from the display task. The contains check
     * avoids adding the same node twice, which JavaFX children lists reject.
     */
    private synchronized void addSectionTextToGroup(Text text) {
        if (!sectionGroup.getChildren().contains(text)) {
            sectionGroup.getChildren().add(text);
        }
    }

    void displayBackground() {
        if (!core.settings.showSatelliteImagery) {
            // The solid background colour applies only when satellite imagery is off. Clearing the
            // style lets the image group show through.
            mainMapPane.setStyle("-fx-background-color: " + Utils.encodeWebColor(core.settings.backgroundColor));
            satelliteImageGroup.setVisible(false);
        } else {
            mainMapPane.setStyle("");
            satelliteImageGroup.setVisible(true);
        }
    }

    private void animateLine(Node s) {
        // Node must be a Polyline. A cycle count of -1 repeats forever, and auto-reverse makes it
        // blink yellow to black and back every 0.5 s.
        StrokeTransition strokeTransition = new StrokeTransition(Duration.seconds(0.5), (Polyline) s, Color.YELLOW, Color.BLACK);
        strokeTransition.setCycleCount(-1);
        strokeTransition.setAutoReverse(true);
        strokeTransition.play();
    }

    private void synchronizeStationAnimation() {
        // Restarting every station animation from zero keeps them blinking in phase.
        animationList.forEach(s -> s.jumpTo(Duration.ZERO));
    }

    void deleteStationAnimation() {
        animationList.forEach(s -> {
            // Jumping to zero before stopping leaves each node in its start state instead of
            // mid-fade.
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

        dataGroup.getChildren().removeIf(s -> s.getId() != null && s.getId().contains(MapElementType.ANNOTATION.name()));

        if (core.settings.showAnnotation) {
            core.mainCaveFile.getListAnnotation().forEach(annotation -> {
                // -1 marks an unused attachment. The annotation is shown when either attached
                // station passes the filter.
                if ((annotation.getAttachStationA() != -1 && core.filterArray.get(annotation.getAttachStationA()))
                        || (annotation.getAttachStationB() != -1 && core.filterArray.get(annotation.getAttachStationB()))) {
                    placeAnnotation(annotation);
                }
            });
        }
    }

    private void placeAnnotation(Annotation annotation) {
        switch (annotation.getType()) {
            case LINKEDTOTWOSTATION:
                // A two-station annotation is skipped when either station is absent from the
                // station list.
                if (core.mainCaveFile.getListStation().stream().noneMatch(s -> s.IDStation == annotation.getAttachStationA())
                        || core.mainCaveFile.getListStation().stream().noneMatch(s -> s.IDStation == annotation.getAttachStationB())) {
                    return;
                }

                Point2D stationFrom = getDisplayCoordinates(annotation.getAttachStationA());
                Point2D stationTo = getDisplayCoordinates(annotation.getAttachStationB());
                // Position of this annotation among those joined to the same A-then-B station
                // pair, found by list equality. Pairs stored as B-then-A are counted separately.
                // It sets how many blank lines go before the message below.
                int index = core.mainCaveFile.getListAnnotation().stream()
                        .filter(s -> s.getAttachStationA() == annotation.getAttachStationA() && s.getAttachStationB() == annotation.getAttachStationB())
                        .collect(Collectors.toList())
                        .indexOf(annotation);
                Point2D location = stationFrom.midpoint(stationTo);
                StringBuilder stringBuilder = new StringBuilder();
                // Each earlier annotation on the same pair pushes this one down a line so the
                // texts stack instead of overlapping. The third one on a pair gets two leading
                // newlines.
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
                // Unmanaged and mouse-transparent, so the label neither affects layout nor catches
                // station clicks.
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

                // The annotation link is half the normal line width. Its 5-5-10 dash pattern is
                // divided by displayScale to stay constant on screen.
                polyline.setStrokeWidth(core.settings.getStrokeThicknessLine() / 2d / displayScale);

                polyline.getStrokeDashArray().addAll(5d / displayScale, 5d / displayScale, 10d / displayScale);
                polyline.setStrokeLineJoin(STROKELINEJOIN);

                polyline.setFocusTraversable(false);
                polyline.setManaged(false);
                polyline.setMouseTransparent(true);
                polyline.setId(MapElementType.LINE.name() + MapElementType.DATA.name() + MapElementType.ANNOTATION.name());

                dataGroup.getChildren().add(polyline);

                break;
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
        if (core.settings.showData) {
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
        // This temporary file shares survey data, unit and geolocation with the main file so
        // positions are computed the same way. Only the given lines become its section data.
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
        int fractionToShow = 1;

        // With 20 shots or fewer, text is never hidden.
        if (core.mainCaveFile.getSurveyData().size() <= 20) {
            return fractionToShow;
        }

        double surfaceSampleData = calculateSampleDataTextSurface();
        double countData = core.mainCaveFile.getListStation().stream().filter(item -> core.filterArray.get(item.IDStation) && isStationInDisplayedArea(item)).count();

        // When only end-of-line distances and loop errors are enabled, only end stations and loops
        // are counted. A one-line sample is used since those labels are single lines.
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

        // Only the part of the map actually on screen counts, bounded by the pane area.
        double surfaceDrawPaneVisible = Math.min(mainMapPane.getWidth() * mainMapPane.getHeight(), getAreaOfMapInScreen());
        double surfaceTextData = surfaceSampleData * countData;

        if (core.settings.isAutoHideText() && (surfaceTextData > 0.5 * surfaceDrawPaneVisible)) {
            // Sets how many candidates share one shown label. With 300000 of text area against
            // 200000 visible, the limit is 100000 and ceil(3.0) gives 3, so one in three is drawn.
            // The result is always at least 1, and at least 2 once the limit is passed.
            fractionToShow = (int) Math.ceil(surfaceTextData / (surfaceDrawPaneVisible * 0.5));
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
        int fractionToShow = 1;

        if (core.mainCaveFile.getSurveyData().size() <= 20) {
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

        if (core.settings.isAutoHideText() && (surfaceTextData > 0.5 * surfaceDrawPaneVisible)) {
            fractionToShow = (int) Math.ceil(surfaceTextData / (surfaceDrawPaneVisible * 0.5));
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
        // The sample of three lines of about 12 characters approximates one station data label.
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
        // The sample of 21 capitals approximates one section name at section font size.
        Text text = new Text("XXXXXXXXXXXXXXXXXXXXX");
        text.setFont(new Font(core.settings.fontSizeSection));
        return text.getLayoutBounds().getWidth()
                * text.getLayoutBounds().getHeight();
    }

    /**
     * ---------------------------------------------------------------- Mouseenter,mouseexit,mouseclicked stations methods --------------------------------------------
     */
    private EventHandler<MouseEvent> onStationMouseClicked() {
        return (MouseEvent me) -> _lambda$onStationMouseClicked$124(me);
    }

    private EventHandler<? super MouseEvent> onStationMouseEntered() {
        return (MouseEvent me) -> _lambda$onStationMouseEntered$125(me);
    }

    private EventHandler<? super MouseEvent> onStationMouseExited() {
        return (MouseEvent me) -> _lambda$onStationMouseExited$126(me);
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
        switch (currentEditMode) {
            case STICK:
                // Once a first station is chosen and no second one yet, the rubber-band curve and
                // distance replace the coordinate readout.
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
                    // Holding Shift with the spline tool shows the redraw cursor.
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
        Location loc = getLocationFromDisplayCoordinates(drawPane.sceneToLocal(new Point2D(event.getSceneX(), event.getSceneY())));
        // Latitude and longitude are shown to six decimals.
        locationText.setText(" " + String.format("%.6f", loc.getLatitude()) + " : " + String.format("%.6f", loc.getLongitude()));
    }

    private void indicateDistanceInfo(MouseEvent event) {
        Point2D Startpoint;
        Point2D Endpoint;
        Startpoint = stationInteraction.getPositionFirstStation();
        // The event position is converted as drawPane's parent coordinates, so the distance is in
        // drawPane units.
        Endpoint = drawPane.parentToLocal(event.getX(), event.getY());
        locationText.setText(" d=" + String.format("%.2f", Startpoint.distance(Endpoint)));

    }

    private void placeInteractionCurve(MouseEvent event) {
        // Any previous interaction curve is removed first so only one follows the mouse.
        drawPane.getChildren().removeIf(s -> s.getId() != null && s.getId().contains(MapElementType.INTERACTIONCURVE.name()));
        QuadCurve quadCurve = new QuadCurve();
        Point2D Startpoint;
        Point2D Endpoint;
        Startpoint = stationInteraction.getPositionFirstStation();
        Endpoint = drawPane.parentToLocal(event.getX(), event.getY());
        // The vector (-dy, dx) * 0.2 is perpendicular to the segment and 20% of its length. From
        // (0,0) to (10,0) it is (0,2), so the control point is (5,2) and the curve bows to one
        // side.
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
        quadCurve.setUserData(20);
        addNodeToDrawPane(quadCurve);
    }

}
