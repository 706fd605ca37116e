package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.MapLineType;
import com.garribex.ariane.controller.utils.MapScale;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.component.Station;
import com.garribex.satellite.SatelliteImage;
import com.garribex.satellite.SatelliteImageView;
import com.garribex.types.Constant;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;
import javafx.stage.FileChooser;

/**
 * FXML Controller class
 */
public final class MapController implements Initializable {

    private final MapScale currentScale = new MapScale();
    double relativePositionMinX;
    double relativePositionMinY;

    @FXML
    Pane drawPane;
    @FXML
    Pane mainMapPane;
    private Group linesGroup = new Group();
    private Group stationGroup = new Group();
    private Group dataGroup = new Group();
    private MapLineType mapLineType;

    @FXML
    private Label checkingLicenseLabel;
    private Group satelliteImageGroup = new Group();
    private double displayScale = 1;

    /**
     * to display the scale of the map
     */
    private double scaleMap;

    private final ArrayList<SatelliteImageView> downloadingSatelliteImageList = new ArrayList<>();
    private final ArrayList<SatelliteImageView> newGenerationSatelliteImageList = new ArrayList<>();

    @FXML
    BorderPane mainMapBorderPane;

    private final BuilderContext builder = BuilderContext.getInstance();
    private final CoreContext core = CoreContext.getInstance();
    private final SingleLock displayLinesLock = new SingleLock();
    private final SingleLock displayStationLock = new SingleLock();
    private final AtomicInteger drawTaskCounter = new AtomicInteger(0);
    private final SingleLock displaySatelliteLock = new SingleLock();

    @FXML
    ProgressIndicator loadingProgressIndicator;
    private int satImageThresholdLevel;
    
    /**
     * Draws only when the cave has data and both the lines lock and the station lock are free. If
     * the station lock is taken, the lines lock is released again before returning, so a refused
     * call never leaves a lock held. The lines lock stays held and is handed to startDisplayTask.
     */
    void displayLinesColoredByRemoteness() {

        if (core.mainCaveFile.hasData() && displayLinesLock.tryLock()) {
            if (!displayStationLock.tryLock()) {
                displayLinesLock.unlock();
                return;
            }
            drawTaskCounter.incrementAndGet();
            resetLineDisplayGroup();
            mapLineType = MapLineType.BY_REMOTENESS;

            Consumer<Void> displayLinesColoredByRemotenessTask = (t) -> {
                if (Constant.PROFILING_CORE) {
                    Profiling.startClock("displayLinesColoredByRemotenessTask");
                }

                // Stations and lines use the same range, 0 to maxdistance, with the midpoint at
                // maxdistance / 2, so both share one colour scale. For example, with a maximum of
                // 400, a point 200 from the exit gets the midpoint colour.
                final double maxdistance = getFilteredMaxDistance();
                final double mindistance = 0.0;

                stationGroup.getChildren().forEach((s) -> {
                    ((Shape) s).setFill(Utils.interpolateColor(core.mainCaveFile.getDistanceFromExitArray()[Common.getIdStation(s)], mindistance, maxdistance, maxdistance / 2.0));
                });
                displayStationLock.unlock();

                // Only sections whose ID is set in filterArray are drawn. The parallel stream
                // means addLineToGroup is called from several threads at once.
                core.mainCaveFile.getSectionfastData().parallelStream().filter((s) -> (core.filterArray.get(s.ID))).forEach((segm) -> {
                    int indexstart = segm.ID;
                    int indexend = core.mainCaveFile.getDataArray()[segm.ID].getFromID();

                    Station ststart = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == indexstart).findAny().orElse(null);
                    Station stend = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == indexend).findAny().orElse(null);

                    // A from ID of -1 marks a section with no start station, and no line is drawn
                    // for it.
                    if (indexend != -1) {

                        // A map position is the station position, plus the offset of its start's
                        // geolocation from the first start location, minus relativePositionMinX/Y.
                        // This puts stations from every start in one shared frame.
                        double xstart = ((Station) (ststart)).position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[((Station) (ststart)).IDStart]).getX() - relativePositionMinX;
                        double ystart = ((Station) (ststart)).position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[((Station) (ststart)).IDStart]).getY() - relativePositionMinY;

                        double xend = ((Station) (stend)).position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[((Station) (stend)).IDStart]).getX() - relativePositionMinX;
                        double yend = ((Station) (stend)).position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[((Station) (stend)).IDStart]).getY() - relativePositionMinY;

                        Line line = new Line(xstart, ystart, xend, yend);

                        line.setStroke(Utils.interpolateColor(core.mainCaveFile.getDistanceFromExitArray()[segm.ID],mindistance,maxdistance,maxdistance/2.0));
                        line.setFocusTraversable(false);
                        line.setManaged(false);
                        line.setMouseTransparent(true);
                        // The thickness is divided by displayScale to counter the display zoom. A
                        // thickness of 2 at displayScale 4 gives a width of 0.5.
                        line.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
                        line.setOpacity(1);
                        // This gives the id "LINEBYREMOTENESS". It does not contain "PrintHidden",
                        // so these lines stay visible when printing.
                        line.setId(MapElementType.LINE.name() + MapElementType.BYREMOTENESS.name());
                        line.setStrokeLineCap(StrokeLineCap.ROUND);

                        addLineToGroup(line);
            
                    }
                });
                displayStationLock.unlock();
                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("displayLinesColoredByRemotenessTask", "end");
                }
            };

            startDisplayTask(displayLinesColoredByRemotenessTask, displayLinesLock, linesGroup, 5);
        }
    }

    /**
     * Cancelling the dialog returns before the pane is touched. Otherwise the clip, size and
     * parent are changed for printing, then restored after printNodes in the reverse order.
     */
    @FXML
    private void onPrintMainMap() throws IOException {
        PrinterJob printerJob = PrinterJob.createPrinterJob();

        printerJob.getJobSettings().setJobName(core.mainCaveFile.getCaveName());

        if (!printerJob.showPrintDialog(core.root.getScene().getWindow())) {
            // The printing has been canceled
            return;
        }

        hidePrintHidden();
        
        ArrayList<Node> nodes = new ArrayList<>();
        Node clipnode = mainMapPane.getClip();
        double mapWidth = mainMapPane.getWidth();
        double mapHeight = mainMapPane.getHeight();
        double prefWidth = mainMapPane.getPrefWidth();
        double prefHeight = mainMapPane.getPrefHeight();
        // Clipping to the current size limits the output to what is visible on screen.
        mainMapPane.setClip(new Rectangle(mainMapPane.getWidth(), mainMapPane.getHeight()));
        // The pane is detached from the border pane, and its preferred size is pinned to its
        // on-screen size, so it keeps that size while printed.
        mainMapBorderPane.getChildren().remove(mainMapPane);
        mainMapPane.setPrefSize(mapWidth, mapHeight);
        nodes.add(mainMapPane);

        Common.printNodes(nodes, printerJob, this);

        mainMapPane.setClip(clipnode);
        mainMapPane.setPrefSize(prefWidth, prefHeight);
        // Re-attaching as centre and sending it to the back restores its place beneath the other
        // border pane children.
        mainMapBorderPane.setCenter(mainMapPane);
        mainMapPane.toBack();
        showPrintHidden();

    }

    /**
     * The opacity is set to 0 instead of removing the node, so the nodes keep their position and
     * showPrintHidden can bring them back. Only direct children of mainMapPane with an id
     * containing "PrintHidden" are affected. Children without an id are skipped.
     */
    private void hidePrintHidden(){                
                mainMapPane.getChildren().filtered(s ->s.getId()!=null&& s.getId().contains("PrintHidden")).forEach(s -> s.setOpacity(0));
      }

    private void showPrintHidden(){
        // The opacity is set back to 1, whatever it was before hiding.
        mainMapPane.getChildren().filtered(s ->s.getId()!=null && s.getId().contains("PrintHidden")).forEach(s -> s.setOpacity(1));
      }

    /**
     * Nothing is drawn unless the cave has data, both satellite settings are on and the satellite
     * lock is free. The lock is handed to startDisplayTask.
     */
    public void displaySatelliteImages() {

        if (!core.mainCaveFile.hasData() || !core.settings.showSatelliteImagery || !core.settings.isUseSatelliteImage() || !displaySatelliteLock.tryLock()) {
            return;
        }

        drawTaskCounter.incrementAndGet();
        resetSatelliteImageDisplayGroup();

        Consumer<Void> displaySatelliteImageTask = (t) -> {
            if (Constant.PROFILING_CORE) {
                Profiling.startClock("displaySatelliteImageTask");
            }
            core.satelliteImageSet.getItems().parallelStream().forEach(this::placeSatelliteImage);
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("displaySatelliteImageTask", "end");
            }
            // Called with false because this draw already holds displaySatelliteLock.
            updateSatelliteImageVisibility(false);
        };

        startDisplayTask(displaySatelliteImageTask, displaySatelliteLock, satelliteImageGroup, 0);
    }

    private ChangeListener<String> onSatelliteProviderChanged() {

        return (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            handleSatelliteProviderChanged(observable, oldValue, newValue);
        };
    }

    /**
     * The transforms apply last-listed first. The scale works about the image centre, the second
     * translate moves that centre to the display point, and the first shifts it back by half a
     * side. For a 256 image the centre (128,128) ends exactly on displayCoordinates.
     */
    private void placeSatelliteImage(SatelliteImage satelliteImage) {

        SatelliteImageView satelliteImageView = new SatelliteImageView(satelliteImage, LinkProperties.updateSatImageInfoTriggerProperty());

        Point2D displayCoordinates = getDisplayCoordinates(satelliteImage.getCenter());

        satelliteImageView.setImage(satelliteImage.getImage());

        int imageSize = satelliteImage.getImageSize();
        satelliteImageView.setFitWidth(imageSize);
        satelliteImageView.setFitHeight(imageSize);

        satelliteImageView.getTransforms().add(new Translate(-imageSize / 2.0, -imageSize / 2.0));
        satelliteImageView.getTransforms().add(new Translate(displayCoordinates.getX(), displayCoordinates.getY()));

        satelliteImageView.getTransforms().add(new Scale(
                satelliteImage.getScaleFactorX(),
                satelliteImage.getScaleFactorY(),
                imageSize / 2.0,
                imageSize / 2.0));
        satelliteImageView.setId(MapElementType.TERRAIN.name());

        addSatelliteImageToGroup(satelliteImage, satelliteImageView);

    }

    /**
     * Synchronized because placeSatelliteImage runs from a parallel stream. Each child of
     * satelliteImageGroup is a Group whose userData holds an int level. The view goes in at index
     * 0, so it is drawn beneath images already in the group. If no group matches the level, the
     * image is not added.
     */
    private synchronized void addSatelliteImageToGroup(SatelliteImage satelliteImage, SatelliteImageView satelliteImageView) {
        satelliteImageGroup.getChildren().stream().filter(s -> ((int) s.getUserData()) == satelliteImage.getLevel()).map(s -> (Group) s).forEach(g -> g.getChildren().add(0, satelliteImageView));
    }

    private EventHandler<ActionEvent> unLoadImage(Group group) {
        return (ActionEvent event) -> unloadImageGroup(group, event);
    }

    /**
     * useLock is true for standalone calls. It is false when the caller already holds
     * displaySatelliteLock, and then the lock is neither taken nor released.
     */
    private void updateSatelliteImageVisibility(boolean useLock) {
        if (!core.mainCaveFile.hasData() || !core.settings.showSatelliteImagery) {
            return;
        }

        if (useLock && !displaySatelliteLock.tryLock()) {
            return;
        }

        if (Constant.PROFILING_CORE) {
            Profiling.startClock("updateSatelliteImageVisibility");
        }

        satImageThresholdLevel = calculateThresholdZoomLevel();

        // Groups with a level above the threshold fade out, and are also unloaded when dynamic
        // loading is on. Groups at or below the threshold fade in.
        Map<Boolean, List<Group>> visibleAndHiddenGroups = satelliteImageGroup.getChildren().stream()
                .map(s -> (Group) s)
                .collect(Collectors.partitioningBy(node -> ((int) node.getUserData()) > satImageThresholdLevel));

        if (core.settings.isDynamicSatImageLoad()) {
            visibleAndHiddenGroups.get(true).forEach(s -> Utils.nodeFadeOutFast(s, unLoadImage(s)));
        }
        else{
            visibleAndHiddenGroups.get(true).forEach(Utils::nodeFadeOutFast);
        }
        visibleAndHiddenGroups.get(false).forEach(Utils::nodeFadeInFast);

        // The visible rectangle of mainMapPane, converted into drawPane's coordinates for the
        // intersection test.
        Bounds ScreenBox = drawPane.parentToLocal(new BoundingBox(0, 0, mainMapPane.getWidth(), mainMapPane.getHeight()));

        newGenerationSatelliteImageList.clear();

        // Background loading is started only for tiles at exactly the threshold level that are on
        // screen, not loading and not loaded. Tiles already in downloadingSatelliteImageList are
        // not requested again.
        satelliteImageGroup.getChildren().stream()
                .filter(s -> ((int) s.getUserData()) == satImageThresholdLevel)
                .forEach(group -> ((Group) group).getChildren().stream()
                .filter(s -> !((SatelliteImageView) s).getSatelliteImage().isLoading() && ((SatelliteImageView) s).getSatelliteImage().isNotLoaded())
                .filter(s -> s.getBoundsInParent().intersects(ScreenBox))
                .forEach(s -> {
                    if (!downloadingSatelliteImageList.contains(s)) {
                        ((SatelliteImageView) s).getSatelliteImage().loadImageInBackground();
                        newGenerationSatelliteImageList.add((SatelliteImageView) s);
                    } else if (((SatelliteImageView) s).getSatelliteImage().isNotLoaded()) {
                        newGenerationSatelliteImageList.add((SatelliteImageView) s);
                    }
                }));

        LinkProperties.updateSatImageInfoTriggerProperty().set(true);
        
        try{
          downloadingSatelliteImageList.addAll(newGenerationSatelliteImageList);   
        }
        catch (NullPointerException ex){
            core.mainController.showMessage("ERROR IN SAT.IMAGE");
        }

        if (Constant.PROFILING_CORE) {
            Profiling.getClock("updateSatelliteImageVisibility", "end");
        }

        if (useLock) {
            displaySatelliteLock.unlock();
        }
    }

    public List<SatelliteImage> getSatelliteImageAtCurrentLevel() {
        return getSatelliteImageAtLevel(satImageThresholdLevel);
    }

    private List<SatelliteImage> getSatelliteImageAtLevel(int level) {
        return core.satelliteImageSet.getItems().stream().filter(s -> s.getLevel() == level).collect(Collectors.toList());
    }

    /**
     * Returns the first level from 5 to 19 whose tile scale, multiplied by displayScale, is below
     * 1.0 on both axes, or 19 if none is. For example, with displayScale 1, factors of 1.6 at
     * level 14 and 0.8 at level 15 give 15.
     */
    private int calculateThresholdZoomLevel() {
        int thresholdLevel = 19;

        for (int level = 5; level <= 19; level++) {
            Scale scale = SatelliteImage.getScaleFactor(core.mainCaveFile.getFirstStartLocation(), level, core.mainCaveFile.getUnit());
            if (Math.max(scale.getX() * displayScale, scale.getY() * displayScale) < 1.0) {
                thresholdLevel = level;
                break;
            }
        }
        return thresholdLevel;
    }

    @FXML
    private void onAutoCorrectLengths(ActionEvent event) {
        core.mainCaveFile.correctDataInconsistency();
        builder.rebuildRedraw();
    }

    @FXML
    private void onSaveSnapshot(ActionEvent event) {

        List<String> choices = new ArrayList<>();
                                                                    
                  choices.add("1/100");
                  choices.add("1/200");
                  choices.add("1/250");
                  choices.add("1/300");
                  choices.add("1/500");
                  choices.add("1/1000");
                  choices.add("1/5000");
                  choices.add("1/10000");
                  choices.add("1/20000");
                  choices.add("1/25000");
                  choices.add("1/50000");
                  choices.add("1/100000");
                  choices.add("1/250000");
                  choices.add("1/500000");
                  choices.add("1/1000000");

                  ChoiceDialog<String> dialog = new ChoiceDialog("1/1000", choices);
                  dialog.setTitle("Scale");
                  dialog.setHeaderText("Indicate the scale at which the image should be printed");
                  dialog.setContentText("Scale :");

                  Optional<String> result = dialog.showAndWait();
                  result.ifPresent((String direction) -> {

                      switch (direction) {
                          case "1/100":
                              currentScale.setValue(100);
                              break;
              
                          case "1/200":
                              currentScale.setValue(200);
                              break;    
                                    
                          case "1/250":
                              currentScale.setValue(250);
                              break;

                          case "1/300":
                              currentScale.setValue(300);
                              break;

                          case "1/500":
                              currentScale.setValue(500);
                              break;        
        
                          case "1/1000":
                              currentScale.setValue(1000);
                              break;
                          case "1/5000":
                              currentScale.setValue(5000);
                              break;
        
                          case "1/10000":
                              currentScale.setValue(10000);
                              break;
                          case "1/20000":
                              currentScale.setValue(20000);
                              break;
        
                          case "1/25000":
                              currentScale.setValue(25000);
                              break;
        
                          case "1/50000":
                              currentScale.setValue(50000);
                              break;
        
                          case "1/100000":
                              currentScale.setValue(100000);
                              break;
                              
                          case "1/250000":
                              currentScale.setValue(250000);
                              break;
                              
                          case "1/500000":
                              currentScale.setValue(500000);
                              break;
                          case "1/1000000":
                              currentScale.setValue(1000000);
                              break;
                              
        
                      }
        
                  });

        double mapWidth = mainMapPane.getWidth();
        double mapHeight = mainMapPane.getHeight();
        // The longer side of the snapshot is rendered at 4000 pixels. A 1000 x 800 pane gives a
        // factor of 4 and a 4000 x 3200 image.
        double magnifyingFactor = 4000.0 / Math.max(mapWidth, mapHeight);

        WritableImage image = getWritableImageMainMap(mapWidth, mapHeight, magnifyingFactor);

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save PNG File");
        fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_PNG);

        File file = fileChooser.showSaveDialog(core.root.getScene().getWindow());
        if (file != null) {

            core.settings.lastFolder = file.getParent();

            try {
                BufferedImage bimg = SwingFXUtils.fromFXImage(image, null);

                double Xpx = getLengthScale(scaleMap);
                // Ls is the map length covered by one screen pixel, in the cave file's unit. It is
                // then turned into inches: 12 per foot, or 39.3701 per metre for any other unit.
                double Ls = scaleMap / Xpx;

                // convert the length to inches
                if (core.mainCaveFile.getUnit().contains(com.garribex.cavelib.Constant.FEETUNIT.getSymbol())) {
                    Ls = Ls * 12;
                } else {
                    Ls = Ls * 39.3701;
                }

                // At scale 1/N, one pixel must take Ls / N inches on paper, so the dpi is N / Ls.
                // For example, Ls = 10 inches at 1/1000 gives 100 dpi.
                double dpi = currentScale.getValue() / Ls;

                // The snapshot has magnifyingFactor pixels per screen pixel, so the dpi grows by
                // the same factor. A factor of 4 turns 100 dpi into 400 dpi.
                dpi = dpi * magnifyingFactor;

                Utils.saveBufferedImage(file, bimg, dpi);
                core.mainController.showMessage("IMAGE EXPORTED");
            } 
            catch (IOException e) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, e);
                core.mainController.showMessage("ERROR ! NOT EXPORTED.");
            }
            catch (Exception e){
              e.printStackTrace();
            }    
        }

    }

    double getMainMapPaneWidth() {
        return mainMapPane.getWidth();
    }

    double getMainMapPaneHeight() {
        return mainMapPane.getHeight();
    }

    /**
     * Uses the same clip and detach steps as printing. Afterwards the preferred size is reset to
     * computed (-1) instead of a saved value, and the background is redrawn.
     */
    WritableImage getWritableImageMainMap(double mapWidth, double mapHeight, double magnifyingFactor) {

        Node clipnode = mainMapPane.getClip();

        mainMapPane.setClip(new Rectangle(mainMapPane.getWidth(), mainMapPane.getHeight()));
        hidePrintHidden();
        mainMapBorderPane.getChildren().remove(mainMapPane);
        mainMapPane.setPrefSize(mapWidth, mapHeight);

        SnapshotParameters snapshotParameters = new SnapshotParameters();
        snapshotParameters.setTransform(new Scale(magnifyingFactor, magnifyingFactor));
        // A transparent fill leaves the areas without map content empty in the PNG.
        snapshotParameters.setFill(Color.TRANSPARENT);
        WritableImage image = mainMapPane.snapshot(snapshotParameters, null);

        mainMapPane.setClip(clipnode);
        mainMapBorderPane.setCenter(mainMapPane);
        mainMapPane.toBack();
        mainMapPane.setPrefSize(-1, -1);
        displayBackground();
        showPrintHidden();

        return image;
    }

    public void hideLicenseIndicator() {
        mainMapPane.getChildren().remove(loadingProgressIndicator);
        mainMapPane.getChildren().remove(checkingLicenseLabel);
    }

    private void displayBackgroundProject() {

        if (!core.mainCaveFile.hasData()) {
            return;
        }

        // Only loaded, visible projects other than the main file are drawn. Each is placed
        // relative to the main file's first start location, so all share one origin.
        core.libraryController.projectsTableView.getItems().stream()
                .filter(item -> (item.isLoaded() && item.isVisible() && !item.getUrl().equals(core.mainCaveFile.url)))
                .forEach(item -> placeLines(item.getCavefile(), core.settings.getStrokeThicknessLine(), core.settings.uniColor, MapElementType.LINE.name() + MapElementType.BACKGROUND.name(), false, core.mainCaveFile.firstStartLocation, true));

    }

    private void displayNameBackgroundProject() {
        core.libraryController.projectsTableView.getItems().stream()
                .filter(item -> (item.isLoaded() && item.isVisible() && !item.getUrl().equals(core.mainCaveFile.url)))
                .forEach(item -> placeProjectName(item.getCavefile()));
    }

    private void placeProjectName(CaveFile cavefile) {

        // The offset of this file's first start from the main file's first start location.
        Point3D tempocoord = cavefile.getOffset(cavefile.getFirstStartId(), 0, 0, 0, core.mainCaveFile.firstStartLocation);

        Text text = new Text(cavefile.getCaveName());
        // The label is shifted right and up by one station radius, corrected for displayScale, so
        // it sits beside the station marker.
        text.setX(tempocoord.getX() - relativePositionMinX + core.settings.getStationRadius() / displayScale);
        text.setY(tempocoord.getY() - relativePositionMinY - core.settings.getStationRadius() / displayScale);
        text.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : core.settings.textColor);
        Font font = new Font(core.settings.fontType, core.settings.getFontSize());

        text.setFontSmoothingType(FontSmoothingType.GRAY);

        text.setFont(font);

        // The pivot is at the text origin, so scaling by 1 / displayScale shrinks the text in
        // place and does not move it.
        Scale scale = new Scale();
        scale.setPivotX(text.getX());
        scale.setPivotY(text.getY());
        scale.setX(1.0 / displayScale);
        scale.setY(1.0 / displayScale);
        text.getTransforms().add(scale);
        text.setId(MapElementType.DATA.name() + MapElementType.BACKGROUND.name());
        text.setFocusTraversable(false);
        text.setManaged(false);
        text.setMouseTransparent(true);

        dataGroup.getChildren().add(text);

    }

    private ChangeListener<Number> onMainMapPaneSizeChanged() {
        return (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            handleMainMapPaneSizeChanged(observable, oldValue, newValue);
        };
    }
        
}
