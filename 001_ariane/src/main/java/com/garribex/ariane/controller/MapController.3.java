package com.garribex.ariane.controller;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.carto.Constraint;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.EllipseElement;
import com.garribex.cavelib.carto.Grip;
import com.garribex.cavelib.carto.HermiteSplineWithTangent;
import com.garribex.cavelib.carto.LineElement;
import com.garribex.cavelib.carto.LinkPoint;
import com.garribex.cavelib.carto.LinkedSurfaceElement;
import com.garribex.cavelib.carto.Magnet;
import com.garribex.cavelib.carto.PageRectangle;
import com.garribex.cavelib.carto.RectangleElement;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.cavelib.carto.StationMagnet;
import com.garribex.cavelib.carto.Styles;
import com.garribex.cavelib.carto.TangentGrips;
import com.garribex.cavelib.component.LineColored;
import com.garribex.types.Constant;
import com.garribex.types.Location;
import com.garribex.types.tools.Profiling;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.ScaleTransition;
import javafx.animation.Transition;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;
import javafx.util.Duration;

// Controller for the map panel
// Calculate the relative position of lines and stations based on the Common.minX,Y coordinates
public final class MapController implements Initializable {

    // region attributes
    private final StrokeLineJoin STROKELINEJOIN = StrokeLineJoin.ROUND;
    private final ArrayList<Transition> animationList = new ArrayList<>(); // list of scale animation on selected station
    private double displayScale = 1; // current zoom scale of the draw pane
    @FXML
    private StackPane depthscalestackpane;
    private final CoreContext core = CoreContext.getInstance();
    private Group linkedVideoGroup = new Group();
    private Group stationGroup = new Group();
    private Group linesGroup = new Group();
    private Group wallGroup = new Group();

    private final SingleLock displayLinesLock = new SingleLock();
    private final SingleLock displayStationLock = new SingleLock();
    private final SingleLock displayLinkedVideoLock = new SingleLock();
    private final SingleLock displayWallLock = new SingleLock();
    private final SingleLock displayStartLock = new SingleLock();

    double relativePositionMaxX;
    double relativePositionMinX;
    double relativePositionMaxY;
    double relativePositionMinY;
    @FXML
    Pane thresholdPane;
    @FXML
    Pane drawPane;
    @FXML
    Pane mainMapPane;
    // endregion

    // Adapts stroke widths and grip sizes of a drawing element to the current display scale
    private void resizeElementNode(Node node) {
        if (node.getUserData() == null) {
            return;
        }

        // Classes are compared exactly, so subclasses of these element or node types are not
        // resized.
        if ((node.getUserData().getClass() == SplineElement.class || node.getUserData().getClass() == LineElement.class
                || node.getUserData().getClass() == LinkedSurfaceElement.class) && node.getClass() == HermiteSplineWithTangent.class) {
            ((HermiteSplineWithTangent) node).setStrokeWidth((core.settings.isRelativeSizeCarto() ? ((Element) node.getUserData()).getStyle().getStrokeThickness().doubleValue() / displayScale
                    : core.mainCaveFile.getPageFactor() * ((Element) node.getUserData()).getStyle().getStrokeThickness().doubleValue()));
        }

        if (node.getUserData().getClass() == Constraint.class && node.getClass() == Line.class) {
            ((Line) node).setStrokeWidth(Styles.CONSTRAINT.getStrokeThickness() / displayScale);
        }
        if (node.getUserData().getClass() == EllipseElement.class && node.getClass() == Ellipse.class) {
            ((Ellipse) node).setStrokeWidth(core.settings.isRelativeSizeCarto() ? ((EllipseElement) node.getUserData()).getStyle().getStrokeThickness().doubleValue() / displayScale
                    : core.mainCaveFile.getPageFactor() * ((EllipseElement) node.getUserData()).getStyle().getStrokeThickness().doubleValue());
        }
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

    private synchronized void resizeNodes() {
        if (Constant.PROFILING_CORE) {
            Profiling.startClock("resizeNodes");
        }

        // tryLock skips a group whose lock is already held instead of waiting, so that group keeps
        // its old sizes until the next resize.
        if (core.settings.showStation && displayStationLock.tryLock()) {
            stationGroup.getChildren().forEach(node -> {
                if (node.getId().contains(MapElementType.UNLOCKED.name())) {
                    ((Circle) node).setRadius(core.settings.getStationRadius() / displayScale);
                } else {
                    Rectangle rect = ((Rectangle) node);
                    // The center is taken before resizing because rect and node are the same
                    // object. After setWidth, rect.getWidth() returns the new size, so the square
                    // shrinks or grows about its old center. Example: x 10, width 8, new width 4
                    // gives center 14 and new x 12.
                    Point2D center = new Point2D(rect.getX() + rect.getWidth() / 2, rect.getY() + rect.getHeight() / 2);
                    ((Rectangle) node).setWidth(core.settings.getStationRadius() * 2.0 / displayScale);
                    ((Rectangle) node).setHeight(core.settings.getStationRadius() * 2.0 / displayScale);
                    ((Rectangle) node).setX(center.getX() - rect.getWidth() / 2);
                    ((Rectangle) node).setY(center.getY() - rect.getHeight() / 2);
                }
            });
            displayStationLock.unlock();
        }

        if ((MainController.showVideoLinkSets || MainController.showLinkedVideo) && displayLinkedVideoLock.tryLock()) {
            linkedVideoGroup.getChildren().forEach(node -> {
                if (node.getId().contains(MapElementType.VIDEOLINK.name())) {
                    ((Circle) node).setRadius(1.0 * core.settings.getStationRadius() / displayScale);
                    ((Circle) node).setStrokeWidth(1.0 * core.settings.getStationRadius() / 4 / displayScale);
                }
                // VIDEOLINKINACTIVE contains VIDEOLINK, so an inactive node also matched the first
                // test; this branch must stay after it so the smaller inactive sizes overwrite the
                // active ones.
                if (node.getId().contains(MapElementType.VIDEOLINKINACTIVE.name())) {
                    ((Circle) node).setRadius(0.5 * core.settings.getStationRadius() / displayScale);
                    ((Circle) node).setStrokeWidth(0.5 * core.settings.getStationRadius() / 4 / displayScale);
                }
                if (node.getId().contains(MapElementType.VIDEOCURSOR.name())) {
                    ((Circle) node).setRadius(1.5 * core.settings.getStationRadius() / displayScale);
                    ((Circle) node).setStrokeWidth(1.5 * core.settings.getStationRadius() / 4 / displayScale);
                }
            });
            displayLinkedVideoLock.unlock();
        }

        if (displayLinesLock.tryLock()) {
            // peek runs before the filter, so every line gets the new width, and closure lines
            // also get their dashes.
            linesGroup.getChildren().stream()
                    .peek(node -> ((Shape) node).setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale))
                    .filter(node -> node.getId().contains(MapElementType.CLOSURE.name())).forEach(node -> {
                        ((Shape) node).getStrokeDashArray().clear();
                        ((Shape) node).getStrokeDashArray().addAll(5 / displayScale, 5 / displayScale);
                    });
            displayLinesLock.unlock();
        }

        if (core.settings.showWall && displayWallLock.tryLock()) {
            // Walls are drawn at half the survey line thickness.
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

        drawPane.getTransforms().clear();
        Scale scale = new Scale(1 / scalefactor, 1 / scalefactor, 1);
        drawPane.getTransforms().add(scale);

        double centerfactorX = (mainMapPane.getWidth() - ((relativePositionMaxX - relativePositionMinX) / scalefactor)) / 2;
        double centerfactorY = (mainMapPane.getHeight() - ((relativePositionMaxY - relativePositionMinY) / scalefactor)) / 2;
        // The translate is added after the scale, so it acts in unscaled drawing units; the pixel
        // offset is multiplied by scalefactor. Example: (550 - 1000/2)/2 = 25 pixels becomes 50
        // units.
        Translate translate = new Translate(centerfactorX * scalefactor, centerfactorY * scalefactor, 0);
        drawPane.getTransforms().add(translate);
        // This must be set before resizeNodes, since every size there is divided by displayScale.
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
        // An unknown station ID leaves the view unchanged.
        core.mainCaveFile.getListStation().stream()
                .filter(s -> s.IDStation == stationID).findFirst()
                .ifPresent(station -> {
                    Point3D coordonateStation = core.mainCaveFile.getOffset(station.IDStart, station.position.getX(),
                            station.position.getY(), -station.position.getZ());

                    // Centering on a station resets the zoom to 1:1 rather than keeping the
                    // current zoom.
                    double scalefactor = 1;

                    drawPane.getTransforms().clear();
                    Scale scale = new Scale(1 / scalefactor, 1 / scalefactor, 1);
                    drawPane.getTransforms().add(scale);

                    // This is read after the new scale is applied, so it gives the station
                    // position in the map pane. The translate below then moves that point to the
                    // pane center.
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
        if (stationGroup.getChildren().stream()
                .noneMatch((Node node) -> Common.getIdStation(node) == idstation)) {
            // A station not yet drawn is placed first so it has a node to animate. If the ID is
            // unknown, nothing is animated.
            core.mainCaveFile.getListStation().stream()
                    .filter(s -> s.IDStation == idstation).findFirst()
                    .ifPresent(this::placeStation);
        }
        stationGroup.getChildren().stream()
                .filter(s -> Common.getIdStation(s) == idstation).forEach(node -> {
                    // The suffix is appended on each call, so animating the same station twice
                    // repeats it in the ID.
                    node.setId(node.getId() + MapElementType.SELECTED.name());
                    // Each 0.4 second cycle grows the node to twice its size and auto-reverses,
                    // repeating until stopped through animationList.
                    ScaleTransition scaleTransition = new ScaleTransition(Duration.seconds(0.4), node);
                    scaleTransition.setToX(2);
                    scaleTransition.setToY(2);
                    scaleTransition.setCycleCount(Animation.INDEFINITE);
                    scaleTransition.setInterpolator(Interpolator.EASE_BOTH);
                    scaleTransition.setAutoReverse(true);
                    scaleTransition.play();
                    animationList.add(scaleTransition);
                    synchronizeStationAnimation();
                });
    }

    // Zoom in button : zoom factor 1.35 around the center of the map
    @FXML
    private void onZoomIn() {
        zoomMap(1.35, mainMapPane.getWidth() / 2, mainMapPane.getHeight() / 2);
    }

    // Zoom out button : zoom factor 1/1.35 around the center of view
    @FXML
    private void onZoomOut() {
        // 1/1.35 is the exact inverse of the zoom in factor, so one zoom in followed by one zoom
        // out returns to the same scale up to rounding.
        zoomMap(1.0 / 1.35, mainMapPane.getWidth() / 2, mainMapPane.getHeight() / 2);
    }

    public void hideColorScale() {
        depthscalestackpane.setVisible(false);
        thresholdPane.setVisible(false);
    }

    // Draw the map on the canvas from the data model cavefile
    private void placeLines(CaveFile cavefile, double thickness, Color unicolor, String signature) {
        Location firststart = cavefile.firstStartLocation;
        // This defaults to updating the frame bounds and applying the section filter.
        placeLines(cavefile, thickness, unicolor, signature, true, firststart, false);
    }

    // Draw the map on the canvas from the data model cavefile
    // firststart is the reference start location used for the coordinate offsets
    private synchronized void placeLines(CaveFile cavefile, double thickness, Color unicolor, String signature, boolean updateframe, Location firststart,
                                         boolean nofilter) {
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
        cavefile.getSectionfastData().stream()
                .filter(s -> core.filterArray.get(s.ID) || nofilter)
                .map(s -> s.color).distinct()
                .forEach(item -> {
                    Point3D oldcoord;
                    // Starting at Double.MAX_VALUE makes the first segment always take the gap
                    // branch. The flush there sees an empty list, and the isEmpty check skips the
                    // empty polyline.
                    oldcoord = new Point3D(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
                    ArrayList<Point3D> lineCoords = new ArrayList<>();
                    // The map was built with the same filter as the stream of distinct colors, so
                    // every color here has a list.
                    for (LineColored segm : colorLineMap.get(item)) {
                        // Creates a list of consecutive points X and Y of the same color, taking into account network shifts
                        Point3D actualcoord = cavefile.getOffset(segm.IDStart, segm.start.getX(),
                                segm.start.getY(), -segm.depthStart, firststart);

                        // Bounds only ever widen here; Common.minX/maxX/minY/maxY are not reset in
                        // this method.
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
                        // Segments are sorted by ID within one color, so a segment whose start
                        // lies within 0.01 of the previous end extends the current polyline. Any
                        // larger gap flushes the accumulated points and starts a new polyline.
                        if (oldcoord.distance(actualcoord) > 0.01) {
                            // draws the polyline accumulated so far

                            double[] Points = new double[lineCoords.size() * 2];
                            int nPoints = 0;
                            for (Point3D iteml : lineCoords) {
                                // Points are shifted by relativePositionMinX/Y, not by the Common
                                // bounds just collected.
                                Points[2 * nPoints] = iteml.getX() - relativePositionMinX;
                                Points[(2 * nPoints) + 1] = iteml.getY() - relativePositionMinY;
                                nPoints++;
                            }

                            Polyline polyline = new Polyline(Points);
                            // Color.TRANSPARENT as unicolor means each segment keeps its own
                            // color; any other color overrides all segments.
                            if (unicolor != Color.TRANSPARENT) {
                                polyline.setStroke(unicolor);
                            } else {
                                polyline.setStroke(segm.color);
                            }

                            // The width is divided by the zoom so newly drawn lines match lines
                            // already resized by resizeNodes.
                            polyline.setStrokeWidth(thickness / displayScale);
                            polyline.setStrokeLineJoin(STROKELINEJOIN);
                            polyline.setStrokeLineCap(StrokeLineCap.ROUND);
                            polyline.setFocusTraversable(false);
                            // Unmanaged and mouse transparent, the polyline is ignored by pane
                            // layout and never takes clicks meant for elements below.
                            polyline.setManaged(false);
                            polyline.setMouseTransparent(true);
                            // The signature becomes the node ID, which is how resizeNodes finds
                            // closure lines by substring.
                            polyline.setId(signature);
                            if (!polyline.getPoints().isEmpty()) {
                                addLineToGroup(polyline);
                            }
                            // the segment is not connected to the previous one: start a new polyline with it
                            Point3D tempocoord = cavefile.getOffset(segm.IDStart, segm.end.getX(), segm.end.getY(),
                                    -segm.depthEnd, firststart);
                            lineCoords = new ArrayList<>();
                            lineCoords.add(actualcoord);
                            lineCoords.add(tempocoord);
                            oldcoord = tempocoord;
                        } else {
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

                    Polyline polyline = new Polyline(Points);
                    if (unicolor != Color.TRANSPARENT) {
                        polyline.setStroke(unicolor);
                    } else {
                        // The group key is used here because segm is out of scope; all segments in
                        // the group share this color.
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
        // This defaults the drawMap flag to false.
        drawMap(false);
    }

}
