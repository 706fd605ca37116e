package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.MapLineType;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.cavelib.carto.Constraint;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.ElementType;
import com.garribex.cavelib.carto.LinkPoint;
import com.garribex.cavelib.carto.LinkedSurfaceElement;
import com.garribex.cavelib.carto.Magnet;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.Style;
import com.garribex.cavelib.carto.Styles;
import com.garribex.cavelib.component.Station;
import com.garribex.types.Constant;
import com.garribex.types.ToolType;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;

public final class MapController implements Initializable {

  private final CoreContext core = CoreContext.getInstance();
  private final SingleLock displayLinesLock = new SingleLock();
  private final SingleLock displayStationLock = new SingleLock();
  private final AtomicInteger drawTaskCounter = new AtomicInteger(0);
  private final Style defaultCartoStyle = new Style();
  private final Group elementGroup = new Group();
  public double rangeLowDepthLevel;
  public double rangeHighDepthLevel;
  public Label titleLabel;
  double relativePositionMinX;
  double relativePositionMinY;
  double thresholdDepthLevel = 0.0;
  @FXML
  Pane thresholdPane;
  private double displayScale = 1.0;
  private boolean isDraggingMap = false;
  @FXML
  private StackPane depthscalestackpane;
  private Group stationGroup = new Group();
  private Group linesGroup = new Group();
  private Optional<Element> tempoElement = Optional.empty();
  private MapLineType mapLineType;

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

  /**
   * Handles a click on the stick map by delegating to the double-click handler.
   */
  private void clickStickMap(MouseEvent event) {
    onDoubleClickMainPane(event);
    // The drag flag is cleared after the double-click handler has run.
    isDraggingMap = false;
  }

  /**
   * Builds a linked surface from grips clicked in turn while the linked-surface tool is active.
   * The surface is finished once the first grip is clicked again.
   */
  private void clickCartoMap(MouseEvent event) {
    if (event.getButton() == MouseButton.PRIMARY && getCurrentToolType() == ToolType.LINKEDSURFACE) {
      Node node = (Node) event.getTarget();
      Integer idSplineGrip = -1;
      // The match is on the exact class, so subclasses of Magnet or LinkPoint are not recognised.
      // When a node carries a LinkPoint, its linked grip ID replaces any value set above.
      if (node.getUserData() != null && node.getUserData().getClass().equals(Magnet.class)) {
        Magnet magnet = (Magnet) node.getUserData();
        idSplineGrip = magnet.getParent().getID();
      }
      if (node.getUserData() != null && node.getUserData().getClass().equals(LinkPoint.class)) {
        LinkPoint linkPoint = (LinkPoint) node.getUserData();
        idSplineGrip = linkPoint.getLinkedGripID();
      }
      // -1 means the clicked node is neither a magnet nor a link point, so the click is ignored.
      if (idSplineGrip != -1) {
        if (tempoElement.isEmpty()) {
          LinkedSurfaceElement linkedSurfaceElement = new LinkedSurfaceElement();
          // While the surface is under construction it uses the current style or DEFAULTSURFACE.
          // The finished surface falls back to defaultCartoStyle instead.
          linkedSurfaceElement.setStyle(core.styleBarController.getCurrentStyle().orElse(Styles.DEFAULTSURFACE));
          linkedSurfaceElement.getLinkIDList().add(idSplineGrip);
          tempoElement = Optional.of(linkedSurfaceElement);
          displayLinkedSurfaceElementTempo();
        } else {
          // A grip that is already the first entry is appended again, which closes the loop; a
          // grip found anywhere else in the list is removed instead, so clicking it a second time
          // undoes that step.
          if (!((LinkedSurfaceElement) tempoElement.get()).getLinkIDList().contains(idSplineGrip) || ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList().indexOf(idSplineGrip) <= 0) {
            ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList().add(idSplineGrip);
          } else {
            ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList().remove(idSplineGrip);
          }
          ArrayList<Integer> indices = ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList();
          // the loop is closed when the last grip is the first one again
          if (indices.get(0).equals(indices.get(indices.size() - 1)) && indices.size() > 1) {
            tempoElement.ifPresent(element -> {
              LinkedSurfaceElement linkedSurfaceElement = (LinkedSurfaceElement) element;
              linkedSurfaceElement.setType(ElementType.LINKEDSURFACE);
              linkedSurfaceElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
              linkedSurfaceElement.unSelect();
              // The temporary element is cleared before the finished surface is added; the lambda
              // still holds its own reference.
              resetTempoElement();
              addElement(linkedSurfaceElement);
            });
          } else
            displayLinkedSurfaceElementTempo();
        }
      }
    }
  }

  private void updateDisplayedSplineElement(SplineElement element) {
    if (Constant.PROFILING_CORE)  Profiling.startClock("updateDisplayedSplineElement");

    // The element's old nodes are removed before it is redrawn, so they are not duplicated in the
    // group.
    elementGroup.getChildren().removeAll(element.getNodes());

    if (Constant.PROFILING_CORE)  Profiling.getClock("updateDisplayedSplineElement", "removeAll");

    displaySplineElement(element);

    if (Constant.PROFILING_CORE)  Profiling.getClock("updateDisplayedSplineElement", "displaySplineElement");

    updateDisplayedInteractiveElement(true);
    // Constraints targeting any grip of this element follow its new geometry.
    core.mainCaveFile.getConstraints().stream().filter(constraint -> element.getIDs().contains(constraint.targetGrip.getID())).forEach(Constraint::updateMainNode);
    core.mainCaveFile.getLinkedSurfaceElements().forEach(linkedSurfaceElement -> {
      // Linked surfaces that reference any grip of this element are rebuilt from the current
      // spline elements.
      if (element.getSplineGrips().stream().map(Element::getID).anyMatch(integer -> linkedSurfaceElement.getLinkIDList().contains(integer))) {
        linkedSurfaceElement.buildSplineGrips(core.mainCaveFile.getSplineElements());
        linkedSurfaceElement.updateMainNode();
      }
    });
    if (Constant.PROFILING_CORE)  Profiling.getClock("updateDisplayedSplineElement", "finished");
  }

  void displayLinesColoredWithDepthThreshold() {
    // Locks are always taken lines first, then stations. If the station lock is busy, the lines
    // lock is released again so that neither stays held and the call is dropped.
    if (core.mainCaveFile.hasData() && displayLinesLock.tryLock()) { // only one call of this task can be started at a time, if another call while task running -> ignore it
      if (!displayStationLock.tryLock()) {
        displayLinesLock.unlock();
        return;
      }
      // Counts every draw task that is actually started; calls that are dropped do not increment
      // it.
      drawTaskCounter.incrementAndGet();
      resetLineDisplayGroup();
      mapLineType = MapLineType.DEPTH_THRESHOLD;
      depthscalestackpane.setVisible(false);
      thresholdPane.setVisible(true);
      adjustThresholdAndRangePane();
      // The Consumer argument is never read.
      Consumer<Void> displayLinesColoredByDepthThresholdTask = t -> displayLinesColoredWithDepthThresholdAction();
      // The lines lock and linesGroup are handed to startDisplayTask together with the action.
      startDisplayTask(displayLinesColoredByDepthThresholdTask, displayLinesLock, linesGroup, 5);
    }
  }

  private void displayLinesColoredWithDepthThresholdAction() {
    if (Constant.PROFILING_CORE)  Profiling.startClock("displayLinesColoredByDepthThresholdTask");
    stationGroup.getChildren().forEach(s -> {
      ((Shape) s).setFill(Utils.interpolateColorThreshold(core.mainCaveFile.getDataArray()[Common.getIdStation(s)].getDepth(), thresholdDepthLevel));
    });
    // Stations are recoloured before the station lock is released; segment lines are then built
    // while only the lines lock is still held.
    displayStationLock.unlock();

    // Only segments flagged in core.filterArray are drawn, and the stream may process them on
    // several threads.
    core.mainCaveFile.getSectionfastData().parallelStream()
        .filter(s -> core.filterArray.get(s.ID))
        .forEach(segm -> {
          int indexstart = segm.ID;
          int indexend = core.mainCaveFile.getDataArray()[segm.ID].getFromID();
          // Both stations are found by a linear search of the station list for every segment.
          Station ststart = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == indexstart).findAny().orElse(null);
          Station stend = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == indexend).findAny().orElse(null);
          // An indexend of -1 means the segment has no from-station. Segments whose stations are
          // missing from the station list are also skipped.
          if (indexend != -1 & ststart != null & stend != null) {
            // The map position is the station position, plus its start point's offset from the
            // first start location, minus the pane minimum. For example, 12 + 100 - 40 = 72.
            double xstart = ststart.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[ststart.IDStart]).getX() - relativePositionMinX;
            double ystart = ststart.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[ststart.IDStart]).getY() - relativePositionMinY;

            double xend = stend.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stend.IDStart]).getX() - relativePositionMinX;
            double yend = stend.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stend.IDStart]).getY() - relativePositionMinY;

            double radius = Math.sqrt(Math.pow(xstart - xend, 2) + Math.pow(ystart - yend, 2));
            Color colorin = Utils.interpolateColorThreshold(segm.depthStart, thresholdDepthLevel);
            Color colorout = Utils.interpolateColorThreshold(segm.depthEnd, thresholdDepthLevel);
            // Proportional is false, so the centre and radius are in pane units. With the radius
            // equal to the segment length, stop 0.0 sits on the start point and stop 1.0 falls on
            // the end point. For example, offsets of 3 and 4 give a radius of 5.
            RadialGradient radialGradient = new RadialGradient(0, 0, xstart, ystart, radius, false, CycleMethod.NO_CYCLE,
                new Stop(0.0, colorout),
                new Stop(1.0, colorin));
            Line line = new Line(xstart, ystart, xend, yend);

            line.setStroke(radialGradient);
            line.setFocusTraversable(false);
            // Unmanaged nodes are ignored by parent layout, and mouse-transparent lines let clicks
            // reach the elements underneath.
            line.setManaged(false);
            line.setMouseTransparent(true);
            // The setting is divided by displayScale, so a thickness of 2 at scale 4 gives 0.5 in
            // group units.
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
   * Positions the level or range markers on the depth scale in proportion to the depth span.
   */
  void adjustThresholdAndRangePane() {
    double maxDepth = core.mapController.getMaxDepth();
    double minDepth = core.mapController.getMinDepth();
    double level = core.mapController.thresholdDepthLevel;
    double lowLevel = core.mapController.rangeLowDepthLevel;
    double highLevel = core.mapController.rangeHighDepthLevel;

    thColorMaxLabel.setText(String.valueOf(maxDepth));
    thColorMinLabel.setText(String.valueOf(minDepth));

    // Only the threshold and range line types update the markers; other types change just the min
    // and max labels.
    if (mapLineType == MapLineType.DEPTH_THRESHOLD) {
      thRangeRectangle.setVisible(false);
      thColorLevelLabel.setVisible(true);
      thColorLowLevelLabel.setVisible(false);
      thColorHighLevelLabel.setVisible(false);
      thColorLevelLabel.setText(String.valueOf(Utils.roundTo1Decimal(core.mapController.thresholdDepthLevel)));
      double diff = maxDepth - minDepth;
      // fact is the level's position within the depth span. With min 0, max 50 and level 10, fact
      // is 0.2; on a 200 px scale the level rectangle is 40 px tall.
      double fact = (level - minDepth) / diff;
      // Half the label height is subtracted so the label is centred on the level line.
      thColorLevelLabel.setLayoutY(thScaleRectangle.getLayoutY() + fact * thScaleRectangle.getHeight() - thColorLevelLabel.getHeight() / 2.0);
      thLevelRectangle.setHeight(thScaleRectangle.getHeight() * fact);
    } else if (mapLineType == MapLineType.DEPTH_RANGE) {
      thRangeRectangle.setVisible(true);
      thColorLevelLabel.setVisible(false);
      thColorLowLevelLabel.setVisible(true);
      thColorHighLevelLabel.setVisible(true);
      thColorLowLevelLabel.setText(String.valueOf(Utils.roundTo1Decimal(core.mapController.rangeLowDepthLevel)));
      thColorHighLevelLabel.setText(String.valueOf(Utils.roundTo1Decimal(core.mapController.rangeHighDepthLevel)));
      double diff = maxDepth - minDepth;
      // For example, with min 0, max 50, low 10 and high 30, factLow is 0.2 and factHigh is 0.6.
      // On a 200 px scale the range rectangle then starts 40 px down and is 80 px tall.
      double factLow = (lowLevel - minDepth) / diff;
      double factHigh = (highLevel - minDepth) / diff;
      thColorLowLevelLabel.setLayoutY(thScaleRectangle.getLayoutY() + factLow * thScaleRectangle.getHeight() - thColorLowLevelLabel.getHeight() / 2.0);
      thColorHighLevelLabel.setLayoutY(thScaleRectangle.getLayoutY() + factHigh * thScaleRectangle.getHeight() - thColorHighLevelLabel.getHeight() / 2.0);
      thLevelRectangle.setHeight(thScaleRectangle.getHeight() * factLow);
      thRangeRectangle.setHeight(thScaleRectangle.getHeight() * (factHigh - factLow));
      thRangeRectangle.setLayoutY(thScaleRectangle.getLayoutY() + thScaleRectangle.getHeight() * factLow);
    }
  }

  /**
   * Runs the threshold drawing directly on the caller's thread, without taking either lock.
   */
  public void displayLinesColoredWithDepthThresholdNoTask() {
    displayLinesColoredWithDepthThresholdAction();
    core.mapController.linesGroup.setUserData(2);
    core.mapController.addNodeToDrawPane(linesGroup);
  }

  public void showThresholdPane() {
    thresholdPane.setVisible(true);
  }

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
      startDisplayTask(displayLinesColoredByDepthRangeThresholdTask, displayLinesLock, linesGroup, 5);
    }
  }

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

  public void setTitle(String text) {
    titleLabel.setText(text);
  }

  public void emptyTitle() {
    setTitle("");
  }

  public void displayLinesColoredByDate() {
    if (core.mainCaveFile.hasData() && displayLinesLock.tryLock()) { // only one call of this task can be started at a time, if another call while task running -> ignore it
      if (!displayStationLock.tryLock()) {
        displayLinesLock.unlock();
        return;
      }
      drawTaskCounter.incrementAndGet();
      resetLineDisplayGroup();
      mapLineType = MapLineType.BY_DATE;
      // Survey dates must parse as ISO dates (yyyy-MM-dd), or LocalDate.parse throws. With no
      // survey data, both bounds fall back to day 0.
      long minDay = core.mainCaveFile.getSurveyData().stream().mapToLong(s -> LocalDate.parse(s.getDate()).toEpochDay()).min().orElse(0);
      long maxDay = core.mainCaveFile.getSurveyData().stream().mapToLong(s -> LocalDate.parse(s.getDate()).toEpochDay()).max().orElse(0);
      Consumer<Void> displayLinesColoredByDateTask = t -> {
        if (Constant.PROFILING_CORE) {
          Profiling.startClock("displayLinesColoredByRemotenessTask");
        }
        stationGroup.getChildren().forEach(s -> {
          ((Shape) s).setFill(Utils.interpolateColor(LocalDate.parse(core.mainCaveFile.findByID(Common.getIdStation(s)).getDate()).toEpochDay(), minDay, maxDay, (maxDay + minDay) / 2.0));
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

                Line line = new Line(xstart, ystart, xend, yend);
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
        displayStationLock.unlock();
        if (Constant.PROFILING_CORE) {
          Profiling.getClock("displayLinesColoredByRemotenessTask", "end");
        }
      };
      startDisplayTask(displayLinesColoredByDateTask, displayLinesLock, linesGroup, 5);
    }
  }

}
