package com.garribex.ariane.controller;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.EditMode;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.carto.Constraint;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.ElementType;
import com.garribex.cavelib.carto.EllipseElement;
import com.garribex.cavelib.carto.FixedRectangle;
import com.garribex.cavelib.carto.LineElement;
import com.garribex.cavelib.carto.LinkedSurfaceElement;
import com.garribex.cavelib.carto.Magnet;
import com.garribex.cavelib.carto.NodeUpdateable;
import com.garribex.cavelib.carto.Point;
import com.garribex.cavelib.carto.RectangleElement;
import com.garribex.cavelib.carto.SelectionRectangle;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.cavelib.carto.StationMagnet;
import com.garribex.cavelib.carto.Style;
import com.garribex.cavelib.carto.Styles;
import com.garribex.types.Constant;
import com.garribex.types.tools.Profiling;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

public final class MapController implements Initializable {

    /**
     * Allows access to the core context.
     */
    private final CoreContext core = CoreContext.getInstance();
    /**
     * default style.
     */
    private final Style defaultCartoStyle = new Style();
    private final Group elementGroup = new Group();
    private final List<Element> clipboardElements = new ArrayList<>();
    /**
     * The main drawing pane.
     */
    @FXML
    Pane drawPane;
    /**
     * The main map pane.
     */
    @FXML
    Pane mainMapPane;
    /**
     * Contains the clicked point to start dragging.
     */
    private Point2D startDragPoint = new Point2D(0d, 0d);
    private Cursor backedupCursor;
    /**
     * Set to true when dragging the main map.
     */
    private boolean isDraggingMap = false;
    /**
     * Element for temporary drawing.
     */
    private Optional<Element> tempoElement = Optional.empty();
    private Point2D zeroShift;
    private EditMode currentEditMode = EditMode.STICK;
    double relativePositionMinX;
    double relativePositionMinY;
    private int tempoConstraintStationID;
    private SplineGrip inSplineGrip;

    /**
     * @param magnetVisible Should the magnet Icons be visible
     * @param gripsVisible  Should the grip Icons be visible
     */
    private void updateDisplayedSplineGrips(boolean magnetVisible, boolean gripsVisible) {
        // Station magnets and magnet extremities are found by the node ID set to their element
        // type name.
        elementGroup.getChildren().stream()
                .filter(s -> s.getId() != null && s.getId().equals(ElementType.STATIONMAGNET.name()))
                .forEach(node -> node.setVisible(magnetVisible));
        elementGroup.getChildren().stream()
                .filter(s -> s.getId() != null && s.getId().equals(ElementType.MAGNETEXTREMITY.name()))
                .forEach(node -> node.setVisible(magnetVisible));
        List<Node> listnode = elementGroup.getChildren().stream()
                .filter(s -> s.getId() != null && s.getId().equals(ElementType.SPLINEGRIP.name()))
                .collect(Collectors.toList());
        // The profiling counter is reset so it counts only the magnets displayed in this pass.
        if (Constant.PROFILING_CORE) {
            Profiling.counter.set(0);
        }
        int hidefactor = getSplineHideFactor(listnode);
        listnode.forEach(node -> {
            // A grip is filtered out when its ID is not a multiple of the hide factor. With a
            // factor of 1 no grip is filtered.
            boolean isFiltered = ((SplineGrip) node.getUserData()).getID() % hidefactor != 0;
            // The area test only runs for grips that passed the ID filter.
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
        long visiblesNodes = listnode.stream()
                .filter(this::isSplineGripNodeInDisplayedArea)
                .count();
        // Integer division gives 1 for up to 299 visible grips, so every grip is kept; 650 visible
        // gives 3, so only every third grip by ID is kept. The result is never below 1, so the
        // modulo in the grip loop cannot divide by zero.
        return (int) (visiblesNodes / 300 + 1);
    }

    /**
     * Find if the grip node is inside the shown area on the map.
     *
     * @param node The node to test
     * @return true if the node is within the displayed area
     */
    private boolean isSplineGripNodeInDisplayedArea(Node node) {
        // The rectangle coordinates are offset by relativePositionMin to reach drawPane local
        // space. localToParent then maps them into mainMapPane space, where the visible range is 0
        // inclusive to the pane size exclusive.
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
        // Control with a press only records the drag start, and no tool acts. The matching release
        // goes to the hand-tool handling.
        if (event.isControlDown()) {
            startDragPoint = new Point2D(event.getX(), event.getY());
            return;
        }
        // Each drawing tool creates its temporary element only when none exists, so a second press
        // during a drag keeps the element already in progress.
        switch (getCurrentToolType()) {
            case CONSTRAINT:
                Node node = (Node) event.getTarget();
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
                    // A magnet hook wins over the raw mouse position. The fallback is the mouse
                    // point in drawPane local space plus zeroShift. Optional.orElse evaluates its
                    // argument even when a hook is present, so zeroShift must be set before any
                    // tool press or release.
                    lineElement.setStart(new Point(Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
                    tempoElement = Optional.of(lineElement);
                }
                break;
            case SELECT:
                if (tempoElement.isEmpty()) {
                    // Without Shift, a new rectangle selection replaces the existing one. With
                    // Shift, release inverts elements inside the rectangle instead of selecting
                    // them.
                    if (!event.isShiftDown() && core.mainCaveFile.getElements().stream().anyMatch(Element::isSelected)) {
                        core.mainCaveFile.resetSelection();
                        resetSelectionRectangleDisplayGroup();
                    }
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
                    Element element = Magnet.getHookMagnet().orElse(null);
                    // Shift plus a hook on a spline grip's magnet remembers the start grip.
                    // Release then merges the new spline into that spline instead of adding a
                    // separate one.
                    if (event.isShiftDown() && element != null && element.getParent().getClass().equals(SplineGrip.class)) {
                        inSplineGrip = (SplineGrip) element.getParent();
                    } else {
                        inSplineGrip = null;
                    }
                    tempoElement = Optional.of(splineElement);
                }
                break;
            case HAND:
                startDragPoint = new Point2D(event.getX(), event.getY());
                break;
        }
    }

    private void releaseMouseSelectTool(MouseEvent event) {
        if (tempoElement.isPresent()) {
            Element element = tempoElement.get();
            Bounds selectionBox = null;
            // On a locked layer nothing is selected, and release falls through to clearing the
            // overlay.
            if (!LinkProperties.currentLayer.isLocked()) {
                if (element.getBounds() != null) {
                    if (event.isShiftDown()) {
                        selectionBox = core.mainCaveFile.invertSelectionElements((Shape) element.getMainNode(), LinkProperties.currentLayer);
                    } else {
                        selectionBox = core.mainCaveFile.selectElements((Shape) element.getMainNode(), LinkProperties.currentLayer);
                    }
                } else if (event.getTarget().getClass().equals(Shape.class) && ((Shape) event.getTarget()).getUserData() != null) {
                    ((Element) ((Shape) event.getTarget()).getUserData()).select();
                    selectionBox = ((Element) ((Shape) event.getTarget()).getUserData()).getBounds();
                }
            }
            // A zero-width selection box is treated as an empty selection.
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
            resetTempoElement();
            core.cartoToolController.resetOverlaySelection();
            resetSelectedElementDisplayGroup();
        }
    }

    private void releaseMouseConstraintTool(MouseEvent event) {
        tempoElement.ifPresent(element -> {
            Node node = (Node) event.getTarget();
            // A constraint is created only when the release hooks a magnet whose parent is a
            // spline grip. It links the station picked on press to that grip.
            if (Magnet.getHookMagnet().isPresent() && Magnet.getHookMagnet().get().getParent() != null && Magnet.getHookMagnet().get().getParent().getClass().equals(SplineGrip.class)) {
                Constraint constraint = new Constraint();
                constraint.setOriginStationID(tempoConstraintStationID);
                constraint.setTargetElementID(Magnet.getHookMagnet().get().getParent().getID());
                // The station's position is stored with the constraint at the moment it is
                // created.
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
        // This works through the shared core.mapController instance, not through this object.
        core.mapController.resetTempoElement();
        core.mainCaveFile.resetSelection();
        core.mapController.resetSelectionRectangleDisplayGroup();
    }

    private void releaseMouseLineTool(MouseEvent event) {
        tempoElement.ifPresent(element -> {
            LineElement lineElement = (LineElement) element;
            lineElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
            lineElement.setEnd(new Point(Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
            resetTempoElement();
            addElement(lineElement);
        });
    }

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

    private void releaseMouseEllipseTool(MouseEvent event) {
        tempoElement.ifPresent(element -> {
            EllipseElement ellipseElement = (EllipseElement) element;
            ellipseElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
            // Both radii come from the vector between the centre and the release point. abs lets
            // the drag go in any direction. Centre (10,10) and release (4,16) give radii 6 and 6.
            Point2D radiusVector = Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY()))).subtract(ellipseElement.getCenter().getPosition());
            ellipseElement.setRadiusX(Math.abs(radiusVector.getX()));
            ellipseElement.setRadiusY(Math.abs(radiusVector.getY()));
            resetTempoElement();
            addElement(ellipseElement);
        });
    }

    private void releaseMouseSplineTool(MouseEvent event) {
        if (tempoElement.isPresent()) {
            SplineElement splineElement = (SplineElement) tempoElement.get();
            splineElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
            splineElement.addBuildPoint(new Point(Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
            Element element = Magnet.getHookMagnet().orElse(null);
            SplineGrip outSplineGrip;
            if (event.isShiftDown() && element != null && element.getParent().getClass().equals(SplineGrip.class)) {
                outSplineGrip = (SplineGrip) element.getParent();
            } else {
                outSplineGrip = null;
            }
            // The spline is built before any merge, so SplineElement.merge receives a finished
            // spline.
            splineElement.buildOriginalSpline();
            resetTempoElement();
            // With no Shift-hooked grip at either end, the spline is added as a new element.
            // Otherwise it is merged into the hooked grips' splines.
            if (inSplineGrip == null && outSplineGrip == null) {
                addElement(splineElement);
                tempoElement = Optional.empty();
            } else {
                List<SplineElement> mergedElements = SplineElement.merge(splineElement, inSplineGrip, outSplineGrip);
                if (!mergedElements.isEmpty()) {
                    // After a merge, constraints left without targets are dropped, IDs are filled
                    // in, and empty splines are removed. Only the merged splines and the
                    // interactive layer are then redrawn.
                    core.mainCaveFile.removeOrphanConstraints();
                    core.mainCaveFile.addMissingIDs();
                    core.mainCaveFile.removeEmptySplines();
                    tempoElement = Optional.empty();
                    mergedElements.forEach(this::updateDisplayedSplineElement);
                    updateDisplayedInteractiveElement(true);
                } else {
                    addElement(splineElement);
                    tempoElement = Optional.empty();
                }
            }
        }
    }

    private Circle spotCircleShapeOnMap(MouseEvent event) {
        Bounds box = spotBoundingBoxOnMap(event);
        // The circle is centred on the spot box shifted by zeroShift, and its radius is half the
        // box width.
        return new Circle((box.getMinX() + box.getMaxX()) / 2 + (zeroShift.getX()), zeroShift.getY() + (box.getMinY() + box.getMaxY()) / 2, box.getWidth() / 2, Color.BLACK);
    }

    private void releaseMouseHandTool() {
        // The refresh after a drag runs only when a map drag is marked as in progress.
        if (isDraggingMap) {
            updateSatelliteImageVisibility(true);
            updateDisplayedInteractiveElement(true);
            arrangeMagnets();
            updateDisplayedData();
            displayGrid();
        }
    }

    private Bounds spotBoundingBoxOnMap(MouseEvent event) {
        // The box spans x-2 to x+4 and y-2 to y+4 in mainMapPane pixels. Its size in drawPane
        // units therefore changes with zoom.
        return drawPane.parentToLocal(new BoundingBox(event.getX() - 2, event.getY() - 2, 6, 6));
    }

    /**
     * User key released event on the map; restores the cursor saved when Control was pressed.
     *
     * @param event Key release event
     */
    @FXML
    private void onKeyReleased(KeyEvent event) {
        // The cursor is restored only if one was saved when Control was pressed.
        if (event.getCode() == KeyCode.CONTROL && backedupCursor != null) {
            setMapCursor(backedupCursor);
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
        switch (event.getCode()) {
            case RIGHT:
            case LEFT:
            case UP:
            case DOWN:
                switch (currentEditMode) {
                    case CARTO:
                        // An undo point is created on every arrow press, before anything moves.
                        core.mainController.createUndo("Modification");
                        // The nudge step is 1/400 of the widest or tallest selection rectangle. A
                        // selection 800 units wide moves 2 units per key press. With no selection
                        // rectangle the fallback of 100 gives 0.25.
                        double selectionWidth = core.mainCaveFile.getSelectionRectangleElements().stream().mapToDouble(r -> r.getEndCorner().getPositionX() - r.getStartCorner().getPositionX()).max().orElse(100d);
                        double selectionHeight = core.mainCaveFile.getSelectionRectangleElements().stream().mapToDouble(r -> r.getEndCorner().getPositionY() - r.getStartCorner().getPositionY()).max().orElse(100d);
                        vector = new Point2D(0d, 0d);
                        switch (event.getCode()) {
                            case RIGHT:
                                vector = new Point2D(selectionWidth / 400d, 0d);
                                break;
                            case LEFT:
                                vector = new Point2D(-selectionWidth / 400d, 0d);
                                break;
                            case UP:
                                // Screen Y grows downward, so UP is a negative Y shift.
                                vector = new Point2D(0d, -selectionHeight / 400d);
                                break;
                            case DOWN:
                                vector = new Point2D(0d, selectionHeight / 400d);
                                break;
                        }
                        // The direction is copied into a variable that does not change, so the
                        // lambda below can use it.
                        Point2D shiftVector = vector;
                        core.mainCaveFile.getSelectionRectangleElements().forEach(e -> e.moveSelectedRectangle(shiftVector));
                        // Rectangle nodes are refreshed first, then the nodes of every selected
                        // element, so what is drawn matches the moved positions.
                        core.mainCaveFile.getSelectionRectangleElements().forEach(SelectionRectangle::updateMainNode);
                        core.mainCaveFile.getElements().stream().filter(Element::isSelected).forEach(NodeUpdateable::updateMainNode);
                        break;
                }
                break;
            case CONTROL:
                backedupCursor = getMapCursor();
                setMapCursor(core.cartoToolController.handTool.getCursor());
                break;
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
            case DELETE:
            case BACK_SPACE:
                switch (currentEditMode) {
                    case STICK:
                        break;
                    case CARTO:
                        core.mainCaveFile.eraseSelectedElements(LinkProperties.currentLayer);
                        core.mainCaveFile.resetSelection();
                        resetSelectionRectangleDisplayGroup();
                        displayElements();
                        core.styleBarController.syncWithSelection();
                        break;
                }
        }
    }

    private void pasteElement(Element element) {
        Optional<Element> copy = Optional.empty();
        // Only these element types are pasted. Other types leave the copy empty and are skipped.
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
        copy.ifPresent(elementConsumer -> {
            // Pasted elements go to the current layer, whatever layer they came from.
            elementConsumer.setLayer(LinkProperties.currentLayer);
            core.mainCaveFile.addElement(elementConsumer);
            core.mainCaveFile.addMissingIDs();
        });
    }

    private void pasteSelection() {
        core.mainController.createUndo("Paste Element");
        // The clipboard holds the original element objects, not copies. Each paste makes fresh
        // copies, so one copy can be pasted many times. Changes made to the originals after
        // copying show up in the pasted elements.
        clipboardElements.forEach(this::pasteElement);
        displayElements();
    }

    private void cutSelection() {
        // Cut and paste change the file and create undo points. Copy does not change the file, so
        // it creates none.
        core.mainController.createUndo("Cut Element");
        clipboardElements.clear();
        clipboardElements.addAll(core.mainCaveFile.getElements().stream().filter(Element::isSelected).collect(Collectors.toList()));
        core.mainCaveFile.removeElementIf(Element::isSelected);
        // Constraints pointing at the cut elements are removed with them.
        core.mainCaveFile.removeOrphanConstraints();
        displayElements();
    }

    private void copySelection() {
        clipboardElements.clear();
        clipboardElements.addAll(core.mainCaveFile.getElements().stream().filter(Element::isSelected).collect(Collectors.toList()));
    }

    @FXML
    private void onMainMapDragDetected(MouseEvent event) {
        // A full drag lets nodes other than the pane receive the drag events.
        mainMapPane.startFullDrag();
        // The cursor is saved and replaced only when it is not already the hand cursor. This keeps
        // the hand cursor from being saved as the cursor to restore.
        if (event.isControlDown() && getMapCursor() != core.cartoToolController.handTool.getCursor()) {
            backedupCursor = getMapCursor();
            setMapCursor(core.cartoToolController.handTool.getCursor());
        }
    }

    @FXML
    private void onMainMapPaneMouseClicked(MouseEvent event) {
        // Focus is requested so the key handlers on the map receive arrow, Escape, Delete and
        // clipboard keys.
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
                startDragPoint = new Point2D(event.getX(), event.getY());
                break;
            case CARTO:
                // Only the primary button starts a tool action. Release also acts only on the
                // primary button.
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
                // A Control release ends a map drag even in CARTO mode, whatever tool is selected.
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
}
