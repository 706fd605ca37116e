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
import com.garribex.cavelib.carto.HermiteSplineWithTangent;
import com.garribex.cavelib.carto.Layer;
import com.garribex.cavelib.carto.Point;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.cavelib.carto.StationMagnet;
import com.garribex.cavelib.component.Station;
import com.garribex.types.Constant;
import com.garribex.types.ToolType;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.transform.Translate;

public final class MapController implements Initializable {

	/**
	 * These locks are static, so all instances share them.
	 */
	private final static SingleLock displayElementLock = new SingleLock();
	private final static SingleLock displayElementPageLock = new SingleLock();
	private final static SingleLock displaySelectionRectangleLock = new SingleLock();
	private final static SingleLock displaySelectedElementLock = new SingleLock();

	private final BuilderContext builder = BuilderContext.getInstance();
	private final CoreContext core = CoreContext.getInstance();

	/**
	 * Counts the display tasks started.
	 */
	private final AtomicInteger drawTaskCounter = new AtomicInteger(0);

	private final Group elementGroup = new Group();
	private final Group elementTempoGroup = new Group();
	private final Group elementPageGroup = new Group();
	private final Group selectedElementGroup = new Group();
	private final Group selectionRectangleGroup = new Group();

	double relativePositionMaxX;
	double relativePositionMinX;
	double relativePositionMaxY;
	double relativePositionMinY;

	@FXML
	Pane drawPane;
	@FXML
	Pane mainMapPane;

	private Point2D startDragPoint = new Point2D(0, 0);
	private double displayScale = 1;
	private boolean isDraggingMap = false;

	@FXML
	private DisplayToolController displayToolController;
	@FXML
	private CartoToolController cartoToolController;

	private Optional<Element> tempoElement = Optional.empty();
	private Point2D zeroShift;

	private EditMode currentEditMode = EditMode.STICK;

	private Cursor cartoCursor = Cursor.DEFAULT;

	private void placeStationMagnet(Station item) {
		elementGroup.getChildren().addAll(shiftNodes(new StationMagnet(getCoordinates(item), item.IDStation)
				.buildNodes(displayScale, core.settings.isRelativeSizeCarto(), core.mainCaveFile.getPageFactor())));
	}

	/**
	 * On a grip, Shift shows the remove cursor; on a spline, Shift shows add and Control shows
	 * cut, matching the click actions.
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
	 * Shift-click inserts a grip into the spline, and Control-click cuts it into two splines that
	 * keep its style, layer and z-order.
	 */
	private void onSplineClicked(MouseEvent event) {
		if (event.isShiftDown()) {
			HermiteSplineWithTangent source = (HermiteSplineWithTangent) event.getSource();
			core.mainController.createUndo("Add SplineGrip");
			Point2D clickPoint = new Point2D(event.getX(), event.getY());
			// The new grip goes right after the control point that precedes the click, and only
			// the derivative at that new position is rebuilt.
			int index = source.getInControlPointIndex(clickPoint);
			((SplineElement) source.getUserData()).getSplineGrips().add(index + 1,
					new SplineGrip(new Point(clickPoint), ((SplineElement) source.getUserData())));
			((SplineElement) source.getUserData()).buildCatmullRomDerivative(index + 1);
			core.mainCaveFile.activateEditableControlPoints(LinkProperties.currentLayer.getName());
			updateDisplayedSplineElement(((SplineElement) source.getUserData()));
			event.consume();
		}
		if (event.isControlDown()) {
			HermiteSplineWithTangent source = (HermiteSplineWithTangent) event.getSource();
			core.mainController.createUndo("Add SplineGrip");
			Point2D clickPoint = new Point2D(event.getX(), event.getY());
			int index = source.getInControlPointIndex(clickPoint);
			SplineElement spline = (SplineElement) source.getUserData();
			SplineElement partA = new SplineElement();
			SplineElement partB = new SplineElement();
			// Cutting at control point index i gives partA grips 0..i and partB the rest, e.g.
			// five grips cut at index 2 give partA grips 0,1,2 and partB grips 3,4.
			spline.getSplineGrips().subList(0, index + 1).stream().forEach(s -> partA.getSplineGrips().add(s));
			spline.getSplineGrips().stream().skip(index + 1).forEach(s -> partB.getSplineGrips().add(s));
			partA.setStyle(spline.getStyle());
			partB.setStyle(spline.getStyle());
			partA.setLayer(spline.getLayer());
			partB.setLayer(spline.getLayer());
			partA.setZOrder(spline.getZOrder());
			partB.setZOrder(spline.getZOrder());
			// The original spline must stay readable after removal, since its grips at index and
			// index+1 still supply the IDs for the linked surfaces.
			core.mainCaveFile.getSplineElements().remove(spline);
			core.mainCaveFile.getSplineElements().add(partA);
			core.mainCaveFile.getSplineElements().add(partB);
			// Only linked surfaces that reference IDs from both parts are patched; the two grip
			// IDs on either side of the cut are inserted so the surface outline runs across the
			// gap.
			core.mainCaveFile.getLinkedSurfaceElements().stream().forEach(ls -> {
				if (ls.getLinkIDList().stream().anyMatch(i -> partA.getIDs().contains(i))
						&& ls.getLinkIDList().stream().anyMatch(i -> partB.getIDs().contains(i))) {
					List<Integer> listIDinA;
					listIDinA = partA.getIDs().stream().filter(id -> ls.getLinkIDList().contains(id)).toList();
					// Never empty here, because the anyMatch check above found at least one ID of
					// this part in the link list.
					Integer lastIDA = listIDinA.get(listIDinA.size() - 1);
					List<Integer> listIDinB;
					listIDinB = partB.getIDs().stream().filter(id -> ls.getLinkIDList().contains(id)).toList();
					Integer lastIDB = listIDinB.get(listIDinB.size() - 1);
					// The insertion goes after whichever part's last linked ID comes first in the
					// list, with the cut grips ordered to match that direction.
					if (ls.getLinkIDList().indexOf(lastIDA) < ls.getLinkIDList().indexOf(lastIDB)) {
						ls.getLinkIDList().add(ls.getLinkIDList().indexOf(lastIDA) + 1,
								((SplineGrip) spline.getSplineGrips().get(index)).getID());
						// indexOf is evaluated again after the first insert; the anchor ID sits
						// before the new entry, so +2 lands just after the ID inserted above.
						ls.getLinkIDList().add(ls.getLinkIDList().indexOf(lastIDA) + 2,
								((SplineGrip) spline.getSplineGrips().get(index + 1)).getID());
					} else {
						ls.getLinkIDList().add(ls.getLinkIDList().indexOf(lastIDB) + 1,
								((SplineGrip) spline.getSplineGrips().get(index + 1)).getID());
						ls.getLinkIDList().add(ls.getLinkIDList().indexOf(lastIDB) + 2,
								((SplineGrip) spline.getSplineGrips().get(index)).getID());
					}
				}
			});
			core.mapController.displaySplineElement(partA);
			core.mapController.displaySplineElement(partB);
			core.mapController.displayElements();
			event.consume();
		}
	}

	void displayElementsPage() {
		// The reset takes and releases the lock by itself, so tryLock below is a second, separate
		// acquisition that can still fail.
		if (!resetDisplayGroup(elementPageGroup, displayElementPageLock)) {
			return;
		}
		if (!core.mainCaveFile.hasData() || !displayElementPageLock.tryLock()) {
			return;
		}
		drawTaskCounter.incrementAndGet();
		// Page nodes take mouse events only while the page-adjust tool is active.
		elementPageGroup.setMouseTransparent(this.getCurrentToolType() != ToolType.PAGEADJUST);
		Consumer<Void> displayElementPageTask = t -> {
			if (core.settings.showCarto) {
				core.mainCaveFile.getElements().forEach(element -> {
					if (element.getType() == ElementType.PAGE) {
						elementPageGroup.getChildren().addAll(element.buildNodes(displayScale,
								core.settings.isRelativeSizeCarto(), core.mainCaveFile.getPageFactor()));
					}
				});
			}
		};
		// The lock and group are passed on with the task, which fills the group.
		startDisplayTask(displayElementPageTask, displayElementPageLock, elementPageGroup, 2);
	}

	private void updateDisplaySelectedElements() {
		if (Constant.PROFILING_CORE) {
			Profiling.startClock("updateDisplaySelectedElements");
		}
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

	/**
	 * Selection rectangles that already have a main node are updated in place; new ones are built
	 * once and get their Simplify context menu then.
	 */
	public void displaySelectionRectangleElement() {
		if (!resetSelectionRectangleDisplayGroup()) {
			return;
		}
		if (!core.mainCaveFile.hasData() || !displaySelectionRectangleLock.tryLock()) {
			return;
		}
		core.mainCaveFile.getElements().stream()
				.filter(element -> element.getType() == ElementType.SELECTIONRECTANGLE).forEach((element) -> {
					if (element.getMainNode() != null) {
						element.updateMainNode();
					} else {
						selectionRectangleGroup.getChildren().addAll(
								shiftNodes(element.buildNodes(displayScale, true, core.mainCaveFile.getPageFactor())));
						final ContextMenu contextMenu = new ContextMenu();
						final MenuItem itemSimplify = new MenuItem("Simplify");
						itemSimplify.setOnAction((ActionEvent event) -> _lambda$displaySelectionRectangleElement$225(event));
						contextMenu.getItems().addAll(itemSimplify);
						element.getMainNode().setOnContextMenuRequested((ContextMenuEvent event) ->
								_lambda$displaySelectionRectangleElement$226(contextMenu, element, event));
					}
				});
		selectionRectangleGroup.setUserData(12);
		addNodeToDrawPane(selectionRectangleGroup);
		displaySelectionRectangleLock.unlock();
	}

	private boolean resetElementDisplayGroup() {
		return resetDisplayGroup(elementGroup, displayElementLock);
	}

	/**
	 * If the lock is held by a running display, the group is left untouched and false is returned.
	 * Otherwise the group is detached from the pane before it is emptied.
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

	public boolean resetSelectionRectangleDisplayGroup() {
		if (resetDisplayGroup(selectionRectangleGroup, displaySelectionRectangleLock)) {
			core.styleBarController.resetAppearance();
			return true;
		} else {
			return false;
		}
	}

	public ToolType getCurrentToolType() {
		return core.cartoToolController.getCurrentToolType();
	}

	private Point2D getCoordinates(int stationid) {
		return getDisplayCoordinates(core.mainCaveFile.getListStation().stream() // NOSONAR
				.filter(s -> s.IDStation == stationid).findAny().orElse(null)).add(zeroShift);
	}

	/**
	 * The station position is offset from its start station with Z negated, and only X and Y are
	 * kept for the 2D map.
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
	 * Removing and re-adding visible magnet nodes moves them to the end of the child list, so
	 * JavaFX paints them above the other elements. They are collected first so the list is not
	 * changed while it is being streamed.
	 */
	@SuppressWarnings("unchecked")
	private void arrangeMagnets(Group group) {
		List<Node> listnode = (List<Node>) group.getChildren().stream()
				.filter(s -> (s.getId() != null
						&& (s.getId().equals(ElementType.MAGNET.name()) || s.getId().equals(ElementType.MAGNETEXTREMITY.name())))
						&& s.isVisible())
				.collect(Collectors.toList());
		listnode.forEach(s -> {
			group.getChildren().remove(s);
			group.getChildren().add(s);
		});
	}

	private void addConstraint(Constraint constraint) {
		core.mainCaveFile.addConstraint(constraint);
		addConstraintToDisplay(constraint);
		tempoElement = Optional.empty();
	}

	private void addConstraintToDisplay(Constraint constraint) {
		if (core.mainCaveFile.isLayerVisible(constraint.getLayer().getName())) {
			elementGroup.getChildren().addAll(shiftNodes(constraint.buildNodes(displayScale, true, core.mainCaveFile.getPageFactor())));
		}
	}

	/**
	 * Unlike placeElementTempo, this always builds with relative size on. In both methods the
	 * preview is cleared first, so at most one is shown, and it ignores the mouse so it does not
	 * take clicks.
	 */
	private void placeElementTempoRelative(Element tempoElement) {
		elementTempoGroup.getChildren().clear();
		if (tempoElement != null) {
			Node node = tempoElement.buildNode(displayScale, true, core.mainCaveFile.getPageFactor());
			node.setId(ElementType.TEMPO.name());
			node.setMouseTransparent(true);
			shiftNode(node);
			elementTempoGroup.getChildren().add(node);
		}
	}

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

	private List<Node> shiftNodes(final List<Node> nodes) {
		return nodes.stream().peek(this::shiftNode).collect(Collectors.toList());
	}

	/**
	 * Nodes are translated by minus zeroShift so they line up with the shifted drawing origin.
	 */
	private void shiftNode(Node n) {
		n.setTranslateX(-zeroShift.getX());
		n.setTranslateY(-zeroShift.getY());
	}

	private Cursor getMapCursor() {
		return mainMapPane.getCursor();
	}

	void setMapCursor(final Cursor cursor) {
		mainMapPane.setCursor(cursor);
	}

	public void resetTempoElement() {
		tempoElement = Optional.empty();
		placeElementTempo(null);
	}

	@FXML
	private void onSwapEditMode(ActionEvent event) {
		switch (currentEditMode) {
		case STICK -> {
			currentEditMode = EditMode.CARTO;
			displayToolController.hide();
			cartoToolController.show();
			mainMapPane.setCursor(cartoCursor);
			elementGroup.setMouseTransparent(false);
			collapseCenterPane();
			resetInteractionStation(true);
			deleteStationAnimation();
			// Entering carto mode without a page creates a default one from the relative position
			// bounds.
			if(!core.mainCaveFile.hasPage()) {
				core.mainCaveFile.setDefaultPage(relativePositionMinX,relativePositionMinY,relativePositionMaxX,relativePositionMaxY);
			}
		}
		case CARTO -> {
			currentEditMode = EditMode.STICK;
			// Keep the carto cursor so it is restored when switching back
			cartoCursor = mainMapPane.getCursor();
			mainMapPane.setCursor(Cursor.CROSSHAIR);
			elementGroup.setMouseTransparent(true);
			displayToolController.show();
			cartoToolController.hide();
		}
		default -> {
			currentEditMode = EditMode.STICK;
			displayToolController.show();
			cartoToolController.hide();
		}
		}
	}

	public void addElement(Element element) {
		element.setLayer(LinkProperties.currentLayer);
		core.mainController.createUndo("Add Element :" + element.getType());
		core.mainCaveFile.addElement(element);
		addElementToDisplay(element);
		tempoElement = Optional.empty();
	}

	/**
	 * Splines are added incrementally; any other element type triggers a full redraw.
	 */
	private void addElementToDisplay(Element element) {
		if (element.getType() == ElementType.SPLINE) {
			addSplineToDisplay((SplineElement) element);
		} else {
			displayElements();
		}
	}

	private void addSplineToDisplay(SplineElement element) {
		displaySplineElement(element, false);
		updateDisplayedInteractiveElement(true);
	}

	private void dragCartoMap(final MouseEvent event) {
		// Holding Control always pans the map, whatever tool is active.
		if (event.isControlDown()) {
			dragMap(event);
		} else {
			switch (this.getCurrentToolType()) {
			case HAND -> {
				dragMap(event);
			}
			case ERASER -> {
				Circle spotCircle = spotCircleShapeOnMap(event);
				spotCircle.setId(ElementType.TEMPO.name());
				spotCircle.setFill(Color.TRANSPARENT);
				// An undo step is recorded only when the eraser circle actually hits something, so
				// sweeping over empty space adds none.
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

	private void eraseElements(Shape shape, Layer layer) {
		core.mainCaveFile.selectElements(shape, layer);
		// Erasing goes ahead only if a selected element sits on this unlocked layer or any
		// constraint is selected.
		if (!core.mainCaveFile.getElements().stream()
				.allMatch(s -> !s.isSelected() || !s.getLayer().getName().equals(layer.getName()) || layer.isLocked())
				|| !core.mainCaveFile.getConstraints().stream().noneMatch(Element::isSelected)) {
			// Nodes are removed from the scene first, while the selected elements are still in the
			// file and can be found by the same filter.
			removeSelectedElementsNodes(layer);
			core.mainCaveFile.removeElementIf(
					s -> s.isSelected() && s.getLayer().getName().equals(layer.getName()) && !layer.isLocked());
			// These are the IDs of the elements that remain; a constraint whose target is no
			// longer among them is removed as well, even if it was not selected.
			ArrayList<Integer> arrayIDs = core.mainCaveFile.getElements().stream().map(Element::getIDs)
					.flatMap(Collection::stream).collect(Collectors.toCollection(ArrayList::new));
			core.mainCaveFile.getConstraints()
					.stream().filter(s -> (s.isSelected() && s.getLayer().getName().equals(layer.getName())
							&& !layer.isLocked()) || !arrayIDs.contains(s.getTargetElementID()))
					.forEach(constraint -> elementGroup.getChildren().removeAll(constraint.getNodes()));
			core.mainCaveFile.getConstraints().removeIf(s -> (s.isSelected() && s.getLayer().getName().equals(layer.getName())
					&& !layer.isLocked()) || !arrayIDs.contains(s.getTargetElementID()));
			// Selection on the surviving constraints is cleared so the next erase pass starts
			// fresh.
			core.mainCaveFile.getConstraints().forEach(Constraint::unSelect);
		}
	}

	private void removeSelectedElementsNodes(Layer layer) {
		core.mainCaveFile.getElements().stream().filter(
				s -> s.isSelected() && s.getLayer().getName().equals(layer.getName()) && !layer.isLocked())
				.forEach(element -> {
					elementGroup.getChildren().removeAll(element.getNodes());
				});
	}

	private void dragMap(final MouseEvent event) {
		// The mouse delta is divided by the scale to give drawPane units, e.g. a 20 px move at
		// scale 2 translates by 10. Each call appends a new Translate, so the transforms add up.
		final Translate translate = new Translate((event.getX() - startDragPoint.getX()) / displayScale,
				(event.getY() - startDragPoint.getY()) / displayScale);
		drawPane.getTransforms().add(translate);
		// The start point moves to the current position so the next delta is measured from here.
		startDragPoint = new Point2D(event.getX(), event.getY());
		// The grid fade-out runs only on the first move of a drag.
		if (!isDraggingMap) {
			mainMapPane.getChildren().filtered(s -> s.getId() != null && s.getId().contains(MapElementType.GRID.name()))
					.forEach(Utils::nodeFadeOutFast);
		}
		isDraggingMap = true;
	}

	/**
	 * With lockRequired false the display lock is neither taken nor released here. Without all
	 * builder data ready, nothing is updated.
	 */
	public synchronized void updateDisplayedInteractiveElement(boolean lockRequired) {
		if (Constant.PROFILING_CORE) {
			Profiling.startClock("updateDisplayedInteractiveElement");
		}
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
			@SuppressWarnings("unchecked")
			List<Node> listnode = (List<Node>) elementGroup.getChildren().stream()
					.filter(s -> (s.getId() != null && (s.getId().equals(ElementType.STATIONMAGNET.name())
							|| s.getId().equals(ElementType.MAGNET.name())) && s.isVisible()))
					.collect(Collectors.toList());
			// Station magnets and magnets are moved to the top of the drawing order in the same
			// way.
			elementGroup.getChildren().removeAll(listnode);
			elementGroup.getChildren().addAll(listnode);
		} catch (ConcurrentModificationException ex) {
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
}
