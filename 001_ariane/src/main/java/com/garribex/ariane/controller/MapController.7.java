package com.garribex.ariane.controller;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.MapLineType;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.ariane.controller.utils.StationInteraction;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.types.Constant;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.ScaleTransition;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.effect.SepiaTone;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Line;
import javafx.scene.shape.QuadCurve;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.util.Duration;

public final class MapController implements Initializable {

	final StationInteraction stationInteraction = new StationInteraction();
	private final ArrayList<Transition> animationList = new ArrayList<>();
	private final ArrayList<Transition> selectionTransitions = new ArrayList<>();
	private final CoreContext core = CoreContext.getInstance();
	private final SingleLock displayLinesLock = new SingleLock();
	private final SingleLock displayStationLock = new SingleLock();
	private final AtomicInteger drawTaskCounter = new AtomicInteger(0);
	double relativePositionMinX;
	double relativePositionMinY;

	@FXML Pane drawPane;

	private double displayScale = 1;
	private boolean isDraggingMap = false;

	@FXML private StackPane depthscalestackpane;
	@FXML private Label labelColorScalemin;
	@FXML private Label labelColorScaleminplus;
	@FXML private Label labelColorScalemaxmoins;
	@FXML private Label labelColorScalemax;

	private Group stationGroup = new Group();
	private Group linesGroup = new Group();
	private MapLineType mapLineType;


	void placeInteractionCurveLocked() {
		// Any earlier interaction curve is removed first, so at most one is on the pane.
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
				// Dash lengths swing between half and full size: at scale 1, frac 0 gives 2.5,
				// 2.5, 5 and frac 1 gives 5, 5, 10. Dividing by displayScale keeps the dashes the
				// same size on screen at any zoom.
				quadCurve.getStrokeDashArray().addAll(5 * (0.5 + (frac / 2)) / displayScale,
						5 * (0.5 + (frac / 2)) / displayScale, 10 * (0.5 + (frac / 2)) / displayScale);
			}
		};
		animation.play();
		// This sets the initial dash pattern at full size.
		quadCurve.getStrokeDashArray().addAll(5 / displayScale, 5 / displayScale, 10 / displayScale);
		quadCurve.setFill(Color.TRANSPARENT);
		quadCurve.setId(MapElementType.INTERACTIONCURVE.name());
		quadCurve.setMouseTransparent(true);
		// The stroke width is divided by displayScale so the on-screen thickness does not change
		// with zoom.
		quadCurve.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
		quadCurve.setUserData(20);
		addNodeToDrawPane(quadCurve);
	}

	public void resetInteractionStation(boolean hidePane) {
		stationInteraction.reset();
		drawPane.getChildren()
				.removeIf(s -> s.getId() != null && s.getId().contains(MapElementType.INTERACTIONCURVE.name()));
		if (hidePane) core.actionPaneController.hideStationActionPane();
	}


	ObservableList<SurveyData> getSurveyDatafromInteraction(StationInteraction interaction) {
		ArrayList<SurveyData> list = new ArrayList<>();
		if (interaction.isFirstInteraction()) {
			list.add(core.mainCaveFile.findFastByID(interaction.getIDFirstInteraction()));
			// The second entry is added only when its ID differs from the first, so choosing the
			// same station twice yields one row. The list holds 0, 1 or 2 entries.
			if (interaction.isSecondInteraction()
					&& interaction.getIDFirstInteraction() != interaction.getIDSecondInteraction()) {
				list.add(core.mainCaveFile.findFastByID(interaction.getIDSecondInteraction()));
			}
		}
		return FXCollections.observableArrayList(list);
	}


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

	private void selectStation(int IDStation) {
		core.actionPaneController.showStationActionPane();
		core.actionPaneController.actionTableView.getItems().add(core.mainCaveFile.findFastByID(IDStation));
	}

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


	@FXML private void onPseudoButtonMouseEnter(final MouseEvent event) {
		((Node) event.getSource()).setEffect(new SepiaTone(1));
	}

	@FXML private void onPseudoButtonMouseExit(final MouseEvent event) {
		((Node) event.getSource()).setEffect(null);
	}

	@FXML private void onMainPaneMouseClicked(final MouseEvent event) {
		onDoubleClickMainPane(event);
		// The drag flag is cleared after the double-click check, so it only suppresses the click
		// that ends a drag.
		isDraggingMap = false;
	}

	private void onDoubleClickMainPane(final MouseEvent event) {
		if (!isDraggingMap && event.getClickCount() >= 2) {
			collapseCenterPane();
			resetInteractionStation(true);
			deleteStationAnimation();
			core.actionPaneController.actionMenuBar.setDisable(true);
			// This runs after the current event has been handled.
			Platform.runLater(this::repositionMapAnnexePanes);
		}
	}


	void displayLinesColoredByDepth() {
		// Both locks must be held before drawing starts, because this task recolors station fills
		// as well as rebuilding lines. If the station lock is busy, the lines lock taken just
		// above is released again, so a failed attempt leaves neither lock held.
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
				double maxdepth = getMaxDepth();
				double mindepth = getMinDepth();
				double averagedepth = core.mainCaveFile.getSectionfastData().stream()
						.filter(s -> core.filterArray.get(s.ID))
						.mapToDouble(s -> s.depthEnd)
						.average()
						.orElse((maxdepth + mindepth) / 2);

				stationGroup.getChildren().forEach(s -> {
					((Shape) s).setFill(Utils.interpolateColor(
							core.mainCaveFile.getDataArray()[Common.getIdStation(s)].getDepth(), mindepth,
							maxdepth, averagedepth));
				});

				// The station lock is released as soon as the station fills are done, before the
				// segments are built, so station display can go ahead while lines are still being
				// added. The lines lock is not released here; it is handed to startDisplayTask
				// together with linesGroup.
				displayStationLock.unlock();
				core.mainCaveFile.getSectionfastData().parallelStream().filter(s -> core.filterArray.get(s.ID))
						.forEach(segm -> {

							int indexstart = segm.ID;
							int indexend = core.mainCaveFile.getDataArray()[segm.ID].getFromID();

							// This is a linear scan of the station list for every segment.
							Station ststart = core.mainCaveFile.getListStation().stream()
									.filter(s -> s.IDStation == indexstart)
									.findAny()
									.orElse(null);
							Station stend = core.mainCaveFile.getListStation().stream()
									.filter(s -> s.IDStation == indexend)
									.findAny()
									.orElse(null);

							// Segments are skipped when the from-ID is -1 or when either station
							// is missing from the station list.
							if (indexend != -1 & ststart != null & stend != null) {
								// Each map coordinate is the station position, plus the offset of
								// its start's geolocation from the first start, minus the relative
								// minimum.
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
								// This is the straight-line length of the segment. For example,
								// start (0,0) and end (3,4) give a radius of 5.
								double radius = Math.sqrt(Math.pow(xstart - xend, 2) + Math.pow(ystart - yend, 2));
								Color colorin = Utils.interpolateColor(segm.depthStart, mindepth, maxdepth,
										averagedepth);
								Color colorout = Utils.interpolateColor(segm.depthEnd, mindepth, maxdepth,
										averagedepth);
								// The gradient is centred on the start point, and its radius is
								// the segment length, so the end point lies exactly on the outer
								// stop. Stop 0 at the start gets colorout and stop 1 at the end
								// gets colorin.
								RadialGradient radialGradient = new RadialGradient(0, 0, xstart, ystart, radius, false,
										CycleMethod.NO_CYCLE, new Stop[]{new Stop(0, colorout), new Stop(1, colorin)});
								Line line = new Line(xstart, ystart, xend, yend);
								line.setStroke(radialGradient);
								line.setFocusTraversable(false);
								// Unmanaged nodes are not laid out by their parent, so adding many
								// lines does not trigger relayout. Mouse transparency lets clicks
								// reach whatever lies beneath the line.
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
			startDisplayTask(displayLinesColoredByDepthTask, displayLinesLock, linesGroup, 5);
		}
	}



	/**
	 * Only the lines lock is taken here, because this variant never touches station fills.
	 */
	void displayLinesColoredWithDirection() {
		if (core.mainCaveFile.hasData() && displayLinesLock.tryLock()) {
			drawTaskCounter.incrementAndGet();
			resetLineDisplayGroup();
			mapLineType = MapLineType.WITH_DIRECTION;
			Consumer<Void> displayLinesColoredBySurveyDirectionTask = t -> {
				if (Constant.PROFILING_CORE) Profiling.startClock("displayLinesColoredByDepthTask");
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
								// The end colour is the segment colour with a tenth of its
								// opacity, so the line fades along its length. For example,
								// opacity 1 at the start becomes 0.1 at the end.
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
					Profiling.getClock("displayLinesColoredBySureyDirectionTask", "End");
			};
			startDisplayTask(displayLinesColoredBySurveyDirectionTask, displayLinesLock, linesGroup, 5);
		}
	}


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
	 * Synchronized because the segment loops use parallelStream, so several worker threads call
	 * this at once. The group's child list must not be modified concurrently.
	 */
	private synchronized void addLineToGroup(Shape shape) {
		linesGroup.getChildren().add(shape);
	}


	void fillColorScale() {
		depthscalestackpane.setVisible(true);
		NumberFormat nf = NumberFormat.getNumberInstance();
		// Labels are rounded to whole units.
		nf.setMaximumFractionDigits(0);
		// Closure shots and filtered-out shots are left out of the depth range. Both values are 0
		// when nothing remains.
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
		// The labels sit at one-third and two-thirds of the range. For example, min 0 and max 90
		// give 60 and 30.
		labelColorScalemaxmoins.setText(nf.format(2 * maxdepth / 3 + mindepth / 3));
		labelColorScaleminplus.setText(nf.format(maxdepth / 3 + 2 * mindepth / 3));
	}

	public void fillColorScaleDate() {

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
		// The earliest date plus the whole span gives the latest date. Intermediate labels use
		// truncated thirds of the span: for a 900-day span, they fall 300 and 600 days after the
		// earliest date.
		labelColorScalemax.setText(String.valueOf(minDate.plusDays(maxDay - minDay).getYear()));
		labelColorScalemin.setText(String.valueOf(minDate.plusDays(0).getYear()));
		labelColorScalemaxmoins.setText(
				String.valueOf(minDate.plusDays(((maxDay - minDay) * 2 / 3)).getYear()));
		labelColorScaleminplus.setText(
				String.valueOf(minDate.plusDays((maxDay - minDay) * 1 / 3).getYear()));
	}

	/**
	 * The distance is looked up by survey ID. Closure and filtered-out shots are excluded, and the
	 * result is 0 when nothing remains.
	 */
	private double getFilteredMaxDistance() {
		return core.mainCaveFile.getSurveyData().stream()
				.filter(s -> (!s.getType().equals(TypeShot.CLOSURE.name())) && core.filterArray.get(s.getID()))
				.mapToDouble(s -> core.mainCaveFile.getDistanceFromExitArray()[s.getID()])
				.max()
				.orElse(0.0);
	}

	void fillRemotenessScale() {
		depthscalestackpane.setVisible(true);
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(0);
		double maxdistance = getFilteredMaxDistance();
		// The remoteness scale always starts at 0 rather than at the filtered minimum. For
		// example, max 300 gives middle labels of 200 and 100.
		double mindistance = 0.0;
		labelColorScalemax.setText(nf.format(maxdistance));
		labelColorScalemin.setText(nf.format(mindistance));
		labelColorScalemaxmoins.setText(nf.format(2 * maxdistance / 3 + mindistance / 3));
		labelColorScaleminplus.setText(nf.format(maxdistance / 3 + 2 * mindistance / 3));
	}
}
