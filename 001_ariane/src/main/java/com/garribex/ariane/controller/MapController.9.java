package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.EditMode;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.carto.Constraint;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.ElementType;
import com.garribex.cavelib.carto.EllipseElement;
import com.garribex.cavelib.carto.FixedRectangle;
import com.garribex.cavelib.carto.HermiteSplineWithTangent;
import com.garribex.cavelib.carto.LineElement;
import com.garribex.cavelib.carto.LinkedSurfaceElement;
import com.garribex.cavelib.carto.Magnet;
import com.garribex.cavelib.carto.Point;
import com.garribex.cavelib.carto.RectangleElement;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.cavelib.carto.Style;
import com.garribex.cavelib.carto.Styles;
import com.garribex.cavelib.component.DensityCell;
import com.garribex.cavelib.component.DensityGraph;
import com.garribex.cavelib.component.LineColored;
import com.garribex.cavelib.component.Station;
import com.garribex.types.Constant;
import com.garribex.types.ToolType;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;

public final class MapController implements Initializable {
    /**
     * lock for display element.
     * prevent many generation happen at the same time
     */
    private static final SingleLock displayElementLock = new SingleLock();
    private static final SingleLock displayElementTempoLock = new SingleLock();
    private final Color ORIGINALLINECOLOR = Color.GRAY;
    private final BuilderContext builder = BuilderContext.getInstance();
    private final CoreContext core = CoreContext.getInstance();
    /**
     * number of running display tasks before the final redraw
     */
    private final AtomicInteger drawTaskCounter = new AtomicInteger(0);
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
     * vbox holding all projects info and map display.
     */
    @FXML
    VBox centerVBox;
    /**
     * pane holding the drawn map groups.
     */
    @FXML
    Pane drawPane;
    /**
     * pane display all map
     */
    @FXML
    Pane mainMapPane;
    /**
     * number defining the scale of the map.
     */
    private double displayScale = 1.0;
    /**
     * contain all line of the project.
     */
    private Group linesGroup = new Group();
    /**
     * contain all result of analysis (magnet, error display, annotation, etc ).
     */
    private Group dataGroup = new Group();
    private Group startGroup = new Group();
    /**
     * boolean request to center view then redraw is finished
     */
    private boolean willCenterView;
    /**
     * Empty when nothing is being drawn. Drag handling then does nothing.
     */
    private Optional<Element> tempoElement = Optional.empty();
    private Point2D zeroShift;
    /**
     * current mode applied to original line.
     */
    private EditMode currentEditMode = EditMode.STICK;

    //ALL PROJECT MANAGEMENT
    void displayOriginalCave() {
        if (!core.mainCaveFile.hasData()) {
            return;
        }
        // Earlier original-cave nodes are removed first, so repeated calls do not stack copies.
        linesGroup.getChildren().removeIf(s -> s.getId() != null && s.getId().contains(MapElementType.ORIGINAL.name()));
        ArrayList<LineColored> datatodraw = core.mainCaveFile.getSectionfastData();
        final double LINEORIGINALFACTOR = 0.7;
        // The combined id contains both LINE and ORIGINAL, so the contains-based removals above
        // and in clearLoopTempo match it. The stroke is 70% of the configured line thickness.
        placeLines(datatodraw, core.settings.getStrokeThicknessLine() * LINEORIGINALFACTOR, ORIGINALLINECOLOR, MapElementType.LINE.name() + MapElementType.ORIGINAL.name());
    }

    //LINKED STRUCTURAL ANALYSIS
    void clearLoopTempo() {
        linesGroup.getChildren().removeIf(s -> s.getId() != null && s.getId().contains(MapElementType.LOOP.name()));
        linesGroup.getChildren().removeIf(s -> s.getId() != null && s.getId().contains(MapElementType.ORIGINAL.name()));
    }

    //ERROR ANALYSIS
    private void placeDensityGraph(DensityGraph densityGraph, int startID) {
        //determin percent treshold level to display
        double thresholdpurcent = densityGraph.confidencePercent;
        // With no cells the maximum falls back to 1, so the alpha division below never divides by
        // zero.
        int maxDensity = densityGraph.getCells().stream().mapToInt(DensityCell::getCount).max().orElse(1);
        int total = densityGraph.getCells().stream().mapToInt(DensityCell::getCount).sum();
        // The threshold is the share of all counts that may be left out. For example, with counts
        // 1, 2, 3, 4 and 10 (total 20) and confidencePercent 80, the threshold is 4.
        double globalThreshold = (total * (100 - thresholdpurcent)) / 100;
        int level = 0;
        int minLevel = 0;
        //loop foreach cells sort ascendant
        for (DensityCell item : densityGraph.getCells().stream().sorted(Comparator.comparing(DensityCell::getCount)).collect(Collectors.toList())) {
            level += item.getCount();
            // Counts are summed from the smallest cell upward. The count of the cell that first
            // pushes the sum past the threshold becomes the cut-off. In the example the sums are
            // 1, 3, then 6 > 4, so the cut-off is 3 and cells 3, 4 and 10 are drawn, covering 17
            // of 20. If the sum never passes the threshold, the cut-off stays 0 and every cell is
            // drawn.
            if (level > globalThreshold) {
                minLevel = item.getCount();
                break;
            }
        }
        int minLevelFinal = minLevel;
        densityGraph.getCells().stream().filter(t -> t.getCount() >= minLevelFinal).forEach(t -> placeDensityCell(t, maxDensity, startID, densityGraph.gridSize));
    }

    private void placeDensityCell(DensityCell cell, int maxDensity, int startID, double gridSize) {
        Station virtualStation = new Station();
        // The cell centre is wrapped in a throwaway station with z = 0 and IDStart = startID, so
        // it goes through the same getDisplayCoordinates path as real stations.
        virtualStation.IDStart = startID;
        virtualStation.position = new Point3D(cell.getCenter().getX(), cell.getCenter().getY(), 0);
        Point2D stationCoordinates = getDisplayCoordinates(virtualStation);

        Rectangle rectangle = new Rectangle();
        rectangle.setMouseTransparent(true);
        rectangle.setX(stationCoordinates.getX() - gridSize / 2);
        rectangle.setY(stationCoordinates.getY() - gridSize / 2);
        rectangle.setWidth(gridSize);
        rectangle.setHeight(gridSize);
        // Opacity grows with the count. The densest cell reaches 1 / 1.5 ≈ 0.67, so no cell is
        // fully opaque.
        rectangle.setFill(Color.color(1, 1, 1, (double) cell.getCount() / (maxDensity * 1.5d)));
        // The id concatenates three tags, so a contains filter on any one of them matches this
        // rectangle.
        rectangle.setId(MapElementType.ANNOTATION.name() + MapElementType.CONFIDENCEZONE.name() + MapElementType.DATA.name());

        dataGroup.getChildren().add(rectangle);
    }

    /**
     * display all project on the project library.
     */
    void showProjectLibrary() {
        // The pane is added only once, because JavaFX rejects the same node appearing twice among
        // one parent's children.
        if (!centerVBox.getChildren().contains(core.libraryController.projectsPane)) {
            centerVBox.getChildren().add(core.libraryController.projectsPane);
        }
        Utils.paneFadeTo(core.libraryController.projectsPane, 1);
        core.libraryController.projectsPane.setMouseTransparent(false);
        Utils.nodeFadeOutFast(core.displayToolController.projectsButtonPane);
        repositionMapAnnexePanes();
    }

    private boolean isStationInDisplayedArea(Station item) {
        Point2D stationCoordinates = getDisplayCoordinates(item);
        Point2D stationCoordinatesInMainMapPane = drawPane.localToParent(stationCoordinates);
        // The bounds are half-open: a station exactly at the pane's width or height counts as
        // outside.
        return (stationCoordinatesInMainMapPane.getX() >= 0 && stationCoordinatesInMainMapPane.getX() < mainMapPane.getWidth()) && (stationCoordinatesInMainMapPane.getY() >= 0 && stationCoordinatesInMainMapPane.getY() < mainMapPane.getHeight());
    }

    void resetLineDisplayGroup() {
        // The old group is detached and a fresh one is created, but the new group is not attached
        // here.
        drawPane.getChildren().remove(linesGroup);
        linesGroup = new Group();
        linesGroup.setMouseTransparent(true);
    }

    private void resetStartDisplayGroup() {
        drawPane.getChildren().remove(startGroup);
        startGroup = new Group();
        startGroup.setMouseTransparent(true);
    }

    private void prepareEndRedraw() {
        //decrease counter.
        //centralize if launched while already drawing
        if (drawTaskCounter.decrementAndGet() == 0 && willCenterView) {
            centerView();
            willCenterView = false;
        }
    }

    private void startDisplayTask(Consumer<Void> displayTask, Lock lock, Group group, int index) {
        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() {
                displayTask.accept(null);
                return null;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                builder.removeTask(this);
                Platform.runLater(() -> {
                    // The element group is passed as 3 and the temporary group as 20 before either
                    // reaches addNodeToDrawPane.
                    group.setUserData(index);
                    addNodeToDrawPane(group);
                    // The lock is released only after the group is attached, on success and on
                    // failure alike. A new display run cannot start while the previous result is
                    // still pending.
                    lock.unlock();
                    prepareEndRedraw();
                });

            }

            @Override
            protected void failed() {
                super.failed();
                builder.removeTask(this);
                Platform.runLater(() -> {
                    core.mainController.showMessage("ERROR IN DISPLAY");
                    lock.unlock();
                    prepareEndRedraw();
                });
            }
        };
        builder.executeTask(task, "DRAWING MAP");
    }

    void clearMap() {
        // Only children whose class is exactly Group are emptied, not subclasses. The groups
        // themselves stay attached to drawPane.
        drawPane.getChildren().stream().filter(s -> s.getClass().equals(Group.class)).forEach(s -> ((Group) s).getChildren().clear());
    }

    // ALL TOOL HANDLING

    private void displayTempoElementWhileDragged(MouseEvent event) {
        if (tempoElement.isPresent()) {
            switch (getCurrentToolType()) {
                case CONSTRAINT:
                    LineElement constraintLineElement = (LineElement) tempoElement.get();
                    constraintLineElement.setStyle(Styles.CONSTRAINT);
                    // orElse is eager, so the pointer fallback, including zeroShift, is computed
                    // even when a magnet hook exists. zeroShift must therefore be set before any
                    // drag with a temporary element.
                    constraintLineElement
                            .setEnd(new Point(Magnet.getHook()
                                    .orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY()))), false));
                    placeElementTempoRelative(constraintLineElement);
                    break;
                case SPLINE:
                    SplineElement splineElement = (SplineElement) tempoElement.get();
                    splineElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
                    Point point = new Point(Magnet.getHook()
                            .orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY()))));
                    splineElement.addBuildPoint(point);
                    Node node = elementTempoGroup.getChildren().stream()
                            .filter(s -> s.getId() != null && s.getId().contains(ElementType.TEMPO.name())).findFirst().orElse(null);
                    // If a temporary polyline already exists, the new point is appended to it
                    // instead of rebuilding the whole preview.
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
                    // The radii are the absolute offsets from the centre. For a centre (10,10) and
                    // a pointer (13,4), radiusX is 3 and radiusY is 6.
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
            // The temporary group is re-added after each drag update under index 20.
            elementTempoGroup.setUserData(20);
            addNodeToDrawPane(elementTempoGroup);
        }
    }

    private void displayLinkedSurfaceElementTempo() {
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

        }
        displayElementTempoLock.unlock();
    }

    private void placeLinkPoints(LinkedSurfaceElement linkedSurfaceElement) {
        if (tempoElement.isPresent()) {
            // At least one link point is required, or get(0) throws. Every point linked to a
            // different grip than the first gets the remove cursor.
            int firstSplineGripID = linkedSurfaceElement.getLinkPoints().get(0).getLinkedGripID();
            List<Node> linkPointNodes = linkedSurfaceElement.getLinkPoints().stream().map(s -> {
                s.setParent(linkedSurfaceElement);
                Node node = s.buildNode(displayScale, core.settings.isRelativeSizeCarto(), core.mainCaveFile.getPageFactor());
                shiftNode(node);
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
        if (!builder.isConstraintsApplied()) {
            return;
        }
        displayElementsPage();
        if (!resetElementDisplayGroup()) {
            return;
        }
        if (!core.mainCaveFile.hasData()) {
            return;
        }

        // If a display run already holds the lock, this call is dropped, not queued. When carto is
        // hidden the lock is released at once, because no task will release it.
        if (displayElementLock.tryLock()) {
            if (!core.settings.showCarto) {
                displayElementLock.unlock();
                return;
            }
            // The counter is incremented only when a task is actually launched. This keeps it
            // balanced with the single decrement in prepareEndRedraw.
            drawTaskCounter.incrementAndGet();

            //determine if carto element are selectable or not
            if (getCurrentToolType() == ToolType.PAGEADJUST || currentEditMode == EditMode.STICK) {
                // Carto elements take no mouse input in page-adjust or stick mode.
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
                double pageFactor = core.mainCaveFile.getPageFactor();
                //place all elements foreach layer
                core.mainCaveFile.getLayerList().forEach(layer -> {
                    // Elements are drawn layer by layer in getLayerList order, so later layers sit
                    // above earlier ones. An element whose layer name matches no listed layer is
                    // never drawn.
                    core.mainCaveFile.getElements().stream()
                            .filter(s -> s.getLayer().getName().equals(layer.getName()) && core.mainCaveFile.isLayerVisible(s.getLayer().getName()))
                            .forEach(element -> {
                                switch (element.getType()) {
                                    // Fall-through is intentional. Grips are rebuilt from the
                                    // current spline elements on every redraw.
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
                // Constraint lines are added after every layer, so they end up above all elements
                // in the group.
                displayElementConstraintLine(pageFactor);
                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("displayElements", "displayElementConstraintLine");
                }
                updateDisplayedInteractiveElement(false);
                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("displayElements", "updateDisplayedInteractiveElement");
                }

            };
            startDisplayTask(displayElementTask, displayElementLock, elementGroup, 3);
        }
    }

    private void displaySplineElement(SplineElement element) {
        displaySplineElement(element, true);
    }

    private void displaySplineElement(SplineElement element, boolean removeFormerNodes) {
        if (removeFormerNodes) {
            // Only a single-spline update removes its old nodes first. The full redraw in
            // displayElements passes false.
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
        shiftNodes(nodesSpline);
        //ignore option menu and node listener foreach linked element
        if (!(element instanceof LinkedSurfaceElement)) {
            if (Constant.PROFILING_CORE) {
                Profiling.accumulationInClock("displayElements:MenuCreation");
            }
            //prepare spline option menu
            ContextMenu contextMenu = new ContextMenu();
            MenuItem itemClose = new MenuItem(element.isClosed() ? "Open" : "Close");
            itemClose.setOnAction(event -> {
                element.setClosed(!element.isClosed());
                element.buildSpline();
                updateDisplayedElement();
            });
            MenuItem itemSimplify = new MenuItem("Simplify");
            itemSimplify.setOnAction(event -> {
                simplifySpline(element);
                element.buildSpline();
                updateDisplayedElement();
            });
            contextMenu.getItems().addAll(itemSimplify);
            contextMenu.getItems().addAll(itemClose);
            // The spline menu opens only when Shift is held during the context request.
            element.getMainNode().setOnContextMenuRequested(event -> {
                if (event.isShiftDown()) {
                    contextMenu.show(element.getMainNode(), event.getScreenX(), event.getScreenY());
                }
            });

            if (Constant.PROFILING_CORE) {
                Profiling.accumulationOutClock("displayElements:MenuCreation");
            }

            // Click and move handlers go only to spline nodes on the current layer. Their user
            // data must be a SplineElement for the cast to hold.
            nodesSpline.stream()
                    .filter(s -> s.getClass().equals(HermiteSplineWithTangent.class))
                    .filter(s -> ((SplineElement) s.getUserData()).getLayer().getName().equals(LinkProperties.currentLayer.getName()))
                    .forEach(s -> {
                        s.setOnMouseClicked(event -> onSplineClicked((MouseEvent) event));
                        s.setOnMouseMoved(event -> onSplineMouseMoved((MouseEvent) event));
                    });
            nodesSpline.stream().filter(s -> s.getUserData() != null && s.getUserData().getClass().equals(SplineGrip.class)).forEach(s -> {
                s.setOnMouseMoved(event -> onGripMouseMoved((MouseEvent) event));
            });
        }
        elementGroup.getChildren().addAll(nodesSpline);
    }

    private void simplifySpline(SplineElement element) {
        // Only even interior indices are candidates. The first and last grips and all odd-indexed
        // grips are always kept. With 7 grips, only indices 2 and 4 can go.
        gripLoop:
        for (int i = 1; i < element.getSplineGrips().size() - 1; i++) {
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
                // Removed grips are first set to null rather than deleted. This keeps the indices
                // stable for the tangent pass below.
                element.getSplineGrips().set(i, null);
            }
        }
        // A neighbour of a removed grip is never null, because only even indices are cleared. Its
        // tangent facing the gap is doubled so the curve still spans the longer distance. In the
        // 7-grip example, grip 1 doubles its out tangent, and grip 3 doubles both its tangents.
        for (int i = 1; i < element.getSplineGrips().size() - 1; i++) {
            SplineGrip splineGrip = element.getSplineGrips().get(i);
            if (element.getSplineGrips().get(i - 1) == null) {
                splineGrip.getTangentGrips().setInTangent(splineGrip.getTangentGrips().getInTangent().multiply(2d));
            }
            if (element.getSplineGrips().get(i + 1) == null) {
                splineGrip.getTangentGrips().setOutTangent(splineGrip.getTangentGrips().getOutTangent().multiply(2d));
            }
        }
        // The nulls are dropped only after the tangents have been adjusted, because that pass
        // reads them to find the gaps.
        element.getSplineGrips().removeIf(Objects::isNull);

    }

    private void displayElementConstraintLine(double pageFactor) {
        if (core.settings.isShowConstraintsCarto() || core.cartoToolController.getCurrentToolType() == ToolType.CONSTRAINT) {
            core.mainCaveFile.getConstraints()
                    .stream()
                    .filter(constraint -> core.mainCaveFile.isLayerVisible(constraint.getLayer().getName()))
                    .forEach(c -> elementGroup.getChildren().addAll(shiftNodes(c.buildNodes(displayScale, true, pageFactor))));
        }
    }

}
