package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.component.DataError;
import com.garribex.overlay.KMLLineStringGroup;
import com.garribex.overlay.KMLPointGroup;
import com.garribex.types.Constant;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.QuadCurve;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;
import javafx.util.Duration;

public final class MapController implements Initializable {

    private static final SingleLock displayElementLock = new SingleLock();
    private static final SingleLock displayElementTempoLock = new SingleLock();

    /**
     * Core context for the program The core context contains all single
     * instances for all the steps
     */
    private final BuilderContext builder = BuilderContext.getInstance();
    private final CoreContext core = CoreContext.getInstance();

    private final SingleLock displayStationLock = new SingleLock();
    private final SingleLock displayDataLock = new SingleLock();
    private final SingleLock displayStartLock = new SingleLock();
    private final SingleLock displaySectionLock = new SingleLock();

    private final Group elementGroup = new Group();
    private final Group elementTempoGroup = new Group();

    @FXML
    Pane drawPane;
    @FXML
    Pane mainMapPane;

    private boolean isZoomFromSlider = false;
    private Timeline zoomTimeLine;
    
    private double displayScale = 1.0;
    private double scaleMap;

    private AtomicInteger lastAnimationHash = new AtomicInteger();

    @FXML
    private HBox scalePane;
    @FXML
    private ImageView rectangleScale;
    @FXML
    private Label scaleInfoLabel;

    @FXML
    private Slider zoomSlider;
    @FXML
    private TextField searchBoxMapTextField;
    @FXML
    private ListView dataErrorListView;

    private Group linesGroup = new Group();
    private Group wallGroup = new Group();
    private Group aggregationElementsGroup = new Group();

    private AtomicInteger zoomID = new AtomicInteger(0);
    
    @FXML
    private void onSearchMap(){
        //find information in the map and select the corresponding station & Nodes
        String searchtext = searchBoxMapTextField.getText().trim().toLowerCase();
        // An empty search text matches every row, because contains("") is always true; every
        // matching row gets both its station and its nodes selected.
        core.mainCaveFile.getSurveyData().stream().filter(s -> s.getName().toLowerCase().contains(searchtext)
                || s.getComment().toLowerCase().contains(searchtext)
                || s.getColor().toLowerCase().contains(searchtext)
                || s.getDate().toLowerCase().contains(searchtext)
                || s.getExplorer().toLowerCase().contains(searchtext)
                || s.getSection().toLowerCase().contains(searchtext)
                || s.getProfileType().toLowerCase().contains(searchtext)
                || s.getType().toLowerCase().contains(searchtext)
                || String.valueOf(s.getAzimut()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getClosureToID()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getDepth()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getDown()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getFromID()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getID()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getInclination()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getLatitude()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getLeft()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getLength()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getLongitude()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getRight()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getLeft()).toLowerCase().contains(searchtext)
                || String.valueOf(s.getUp()).toLowerCase().contains(searchtext)    ).forEach(s -> {
                    selectStation(s.getID());
                    selectNodes(s.getID());
                });
    }
    
    public void fillDataErrorList(){
        // The error report is built off the FX thread and only the list update is posted back with
        // runLater.
        Task fillDataErrorListTask = new Task() {
            @Override
            protected Object call() throws Exception {
                if(Constant.PROFILING_CORE) Profiling.startClock("errorReportBuild");
                ArrayList<DataError> reportlist = core.mainCaveFile.reportError();
                if(Constant.PROFILING_CORE) Profiling.getClock("errorReportBuild", "End");
                Platform.runLater(() -> {
                    dataErrorListView.getItems().clear();
                    if (!reportlist.isEmpty()) {
                        reportlist.forEach((item) -> dataErrorListView.getItems().add(item.getDescription()));
                        showErrorPane();
                    } else {
                        hideErrorPane();
                    }
                });
                return null;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                // The task removes itself from the builder in each end state (succeeded, failed or
                // cancelled), so none stays registered.
                builder.removeTask(this);
            }

            @Override
            protected void failed() {
                super.failed();
                builder.removeTask(this);
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                builder.removeTask(this);
            }
        };
        builder.executeTask(fillDataErrorListTask, "Data Error Analysis");
    }
    
    private void showErrorPane(){
        // Height, visibility and mouse transparency change together so the hidden list takes no
        // space and passes clicks through to the map.
        dataErrorListView.setPrefHeight(200);
        dataErrorListView.setVisible(true);
        dataErrorListView.setMouseTransparent(false);
    }
    
    public void hideErrorPane(){
        dataErrorListView.setPrefHeight(0);
        dataErrorListView.setVisible(false);
        dataErrorListView.setMouseTransparent(true);
    }
    
    private void setScaleInfo(){
        if (!core.mainCaveFile.hasData()) {
            return;
        }
        int i= 0;
        while( getLengthScale(com.garribex.ariane.Constant.SCALE_STEPS[i])> 150 && i < com.garribex.ariane.Constant.SCALE_STEPS.length-1 ) i++;
        // The bar is hidden when even the last step is longer than 150 px.
        rectangleScale.setVisible(!(getLengthScale(com.garribex.ariane.Constant.SCALE_STEPS[i])> 150));
        rectangleScale.setFitWidth(Math.min(getLengthScale(com.garribex.ariane.Constant.SCALE_STEPS[i]),150));
        scaleInfoLabel.setText(com.garribex.ariane.Constant.SCALE_STEPS[i] + " " + core.mainCaveFile.getUnit());
        // Kept for the grid labels, which are multiples of this step.
        scaleMap =  com.garribex.ariane.Constant.SCALE_STEPS[i];
    }
    
    private double getLengthScale(double value){
        return value * displayScale;
    }
    
    void displayScale(){
        if(!core.mainCaveFile.hasData()){ scalePane.setVisible(false); return; };
        setScaleInfo();
        scalePane.setVisible(core.settings.showScale);
    }
    
    void displayGrid(){
        // Old grid nodes are removed by id first so that redraws do not stack grids.
        mainMapPane.getChildren().removeIf(s -> s.getId() != null && s.getId().contains(MapElementType.GRID.name()));
        // A fit width of 0 would make the grid spacing 0, and the loops below would never advance.
        if(!core.mainCaveFile.hasData() || !core.settings.showGrid || rectangleScale.getFitWidth() == 0.0) return;
        final double cgw, cgh;
        cgw = mainMapPane.getWidth();
        cgh = mainMapPane.getHeight();
        final Color br;
        if(!core.settings.showSatelliteImagery) br = Utils.chooseWorBforBestContrast(core.settings.backgroundColor);
        else br = Color.WHITESMOKE;
        
        Point2D firststartCoordinatesMapPane = getDisplayCoordinates(core.mainCaveFile.getFirstStartId());
        Point2D firststartCoordinatesMainPane = drawPane.localToParent(firststartCoordinatesMapPane);
        // Rounds the first start position down to a multiple of the grid spacing, so the grid
        // passes through the first start station.
        double integerPartX = Math.floor(firststartCoordinatesMainPane.getX() / rectangleScale.getFitWidth()/ LinkProperties.gridScaleFactor) * rectangleScale.getFitWidth()* LinkProperties.gridScaleFactor;
        double integerPartY = Math.floor(firststartCoordinatesMainPane.getY() / rectangleScale.getFitWidth()/ LinkProperties.gridScaleFactor) * rectangleScale.getFitWidth()* LinkProperties.gridScaleFactor;
        // Offset of the first line from the pane edge; with the start at x=130 and spacing 50 this
        // gives 100 and a shift of 30.
        double shiftX = firststartCoordinatesMainPane.getX() - integerPartX;
        double shiftY = firststartCoordinatesMainPane.getY() - integerPartY;
        // Labels count spacing units from the start station; in the example above the lines at 30,
        // 80 and 130 get -2, -1 and 0.
        int ct = (int) -Math.floor(firststartCoordinatesMainPane.getX() / rectangleScale.getFitWidth()/ LinkProperties.gridScaleFactor); // counter for the text 0+destination
        final double GRIDSTROKEWIDTH = 0.5;
        for(double x=0; x< cgw ; x += rectangleScale.getFitWidth() * LinkProperties.gridScaleFactor){ // draw on x 
            Line line = new Line();
            line.setStartX(x + shiftX);
            line.setStartY(0);
            line.setEndX(x + shiftX);
            line.setEndY(cgh);
            line.setStroke(br);
            line.setStrokeWidth(GRIDSTROKEWIDTH);
            line.setId(MapElementType.GRID.name());
            // Inserted at index 1, so the grid sits just above the first child and below the rest.
            mainMapPane.getChildren().add(1, line);
            Text text = new Text();
            text.setFill(br);
            text.setFont(new Font(10));
            text.setText(String.format("%.2f", ct * scaleMap * LinkProperties.gridScaleFactor));
            text.setLayoutX(x + shiftX);
            text.setLayoutY(20);
            text.setRotate(90);
            text.setId(MapElementType.GRID.name());
            mainMapPane.getChildren().add(1, text);
            ct++;
        }
        ct = (int) -Math.floor(firststartCoordinatesMainPane.getY() / rectangleScale.getFitWidth()/ LinkProperties.gridScaleFactor);// counter for the text 0+destination
        for(double y=0; y< cgh ; y += rectangleScale.getFitWidth() * LinkProperties.gridScaleFactor){ //draw on y
            Line line = new Line();
            line.setStartY(y + shiftY);
            line.setStartX(0);
            line.setEndY(y + shiftY);
            line.setEndX(cgw);
            line.setStroke(br);
            line.setStrokeWidth(GRIDSTROKEWIDTH);
            line.setId(MapElementType.GRID.name());
            mainMapPane.getChildren().add(1,line);
            Text text = new Text();
            text.setFill(br);
            text.setFont(new Font(10));
            // Negated because screen y grows downward while map values grow upward.
            text.setText(String.format("%.2f", -ct * scaleMap * LinkProperties.gridScaleFactor));
            text.setLayoutY(y + shiftY );
            text.setLayoutX(cgw -30);
            text.setId(MapElementType.GRID.name());
            mainMapPane.getChildren().add(1,text);
            ct++;
        }
        mainMapPane.getChildren().stream().filter(s-> s.getId() != null && s.getId().contains(MapElementType.GRID.name())).forEach(Utils::nodeFadeInFast);
        scalePane.setLayoutX(mainMapPane.getWidth() - scalePane.getWidth() - 20);
        scalePane.setLayoutY(mainMapPane.getHeight() - scalePane.getHeight() - 10);
    }

    private void onGridScaleBiggerClicked(){
        // Spacing factor is halved here and doubled below, and it stays within 0.1 to 1.
        LinkProperties.gridScaleFactor *= 0.5;
        LinkProperties.gridScaleFactor = Math.max(0.1, LinkProperties.gridScaleFactor);
        displayScale();
        displayGrid();
    }
    
    private void onGridScaleSmallerClicked(){
        LinkProperties.gridScaleFactor *= 2;
        LinkProperties.gridScaleFactor = Math.min(1, LinkProperties.gridScaleFactor);
        displayScale();
        displayGrid();
    }
    @FXML
    private void onZoomSliderPressed(){
        isZoomFromSlider = true;
        zoomTimeLine.play();
    }
    @FXML
    private void onZoomSliderReleased(){
        zoomTimeLine.stop();
        // Reset to 0 so the next press starts from a zoom factor of 1.
        zoomSlider.setValue(0);
        isZoomFromSlider = false;
        displayData();
    }
    
    private void zoomFromSliderValue(){
        Platform.runLater(() ->{
            // Each call multiplies the zoom by 1 + value/2 around the pane centre; a value of 0.4
            // gives 1.2.
            zoomMap(1 + zoomSlider.getValue() / 2, mainMapPane.getWidth() / 2, mainMapPane.getHeight() / 2 );
        });
    }
    
    private EventHandler<ScrollEvent> onScrollMap(){
        return (ScrollEvent event) -> {
            handleScroll(event);
        };
    }
    
    private void onZoomFinished(int localZoomID){
        Platform.runLater(() ->{
            // The redraw runs only if no zoom has started since localZoomID was taken; swapping
            // back to 0 makes it run at most once per zoom.
            if (zoomID.compareAndExchange(localZoomID, 0) == localZoomID) {
                if(Constant.PROFILING_CORE) Profiling.startClock("zoomMapFinished");
                
                resizeNodes(); // resize and reposition the nodes due to the new scale
                if(Constant.PROFILING_CORE) Profiling.getClock("zoomMapFinished", "resizeNodes");
                
                resizeElementNodes(); 
                if(Constant.PROFILING_CORE) Profiling.getClock("zoomMapFinished", "resizeElementNodes");
                
                updateDisplayedInteractiveElement(true); // update the list of interactive element to be displayed
                if(Constant.PROFILING_CORE) Profiling.getClock("zoomMapFinished", "updateDisplayedInteractiveElement");
                //Redraw the not resize node
                if (core.settings.showData) {
                    displayData();
                }
                if (core.settings.showStart) {
                    displayStart();
                }
                if (core.settings.showSection) {
                    displaySection();
                }
                setScaleInfo();
                if (core.settings.showGrid) {
                    displayGrid();
                }
                if (core.settings.showSatelliteImagery) {
                    updateSatelliteImageVisibility(true);
                }
                if(Constant.PROFILING_CORE) Profiling.getClock("zoomMapFinished", "OtherDisplays");
            }
        });
    }
    
    private EventHandler<ActionEvent> onZoomAnimationFinished(){
        return (ActionEvent event) -> {
            handleZoomAnimationFinished(event);
        };
    }
    
    //Resize elements
    private void resizeElementNodes(){
        // tryLock skips a group that is being rebuilt instead of blocking the FX thread; that
        // group is not resized on this pass.
        if(displayElementLock.tryLock()){
            elementGroup.getChildren().forEach(this::resizeElementNode);
            displayElementLock.unlock();
        }
        if(displayElementTempoLock.tryLock()){
            elementTempoGroup.getChildren().forEach(this::resizeElementNode);
            displayElementTempoLock.unlock();
        }
    }
    
    /**
     * No zoom happens while data or stations are being drawn, so the scale cannot change during a
     * draw.
     */
    private synchronized void zoomMap(double scaleFactor, double centerx, double centery) {
        if(!core.isReadyForDisplay) return;
        if(!displayDataLock.isNotLocked()) return;
        if(!displayStationLock.isNotLocked()) return;
        // A new id makes the finish handlers of earlier, still running zooms skip their redraw.
        zoomID.incrementAndGet();
        if(displaySectionLock.isNotLocked()) {}
        if(displayStationLock.isNotLocked()) {}
        if(displayStationLock.isNotLocked()) {}
        if(displayStartLock.isNotLocked()) {}
        if(displayDataLock.isNotLocked()) {}

        mainMapPane.getChildren().stream().filter(s-> s.getId() != null && s.getId().contains(MapElementType.GRID.name())).forEach(Utils::nodeFadeOutFast);
        // Accumulates the product of all factors; zooming twice by 1.5 gives 2.25.
        displayScale *= scaleFactor;
        //zoom Transform

        Scale scale = new Scale();
        // The pivot arrives in parent coordinates and must be converted to drawPane local ones.
        scale.setPivotX(drawPane.parentToLocal(centerx, centery).getX());
        scale.setPivotY(drawPane.parentToLocal(centerx, centery).getY());
        scale.setX(scaleFactor);
        scale.setY(scaleFactor);
        
        if(Constant.PROFILING_CORE) Profiling.startClock("zoomMap");
        
        // Each zoom appends another Scale, and JavaFX composes all transforms in the list.
        drawPane.getTransforms().add(scale);
        if(Constant.PROFILING_CORE) Profiling.getClock("zoomMap", "ResizedLineAndWall");
        
        Timeline timeline = new Timeline();
        timeline.setCycleCount(1);
        timeline.setAutoReverse(false);
        // The scale is snapped to 1 at 0 ms and animated to scaleFactor over 100 ms, so the zoom
        // is eased in, not jumped.
        final KeyValue kvx = new KeyValue(scale.xProperty(), 1); 
        final KeyValue kvy = new KeyValue(scale.yProperty(), 1);
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(0), kvx));
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(0), kvy));
        final KeyValue kvxa = new KeyValue(scale.xProperty(), scaleFactor); 
        final KeyValue kvya = new KeyValue(scale.yProperty(), scaleFactor);
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(100), kvxa));
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(100), kvya));
        timeline.setOnFinished(onZoomAnimationFinished());
        
        // Records which timeline is the latest one started.
        lastAnimationHash.set(timeline.hashCode());
        timeline.play();
    }
    
    
    /**
     * adjust the stroke on line when scaling
     */
    private void adjustStrokeWidthOnZoom(){
        
        // Widths are divided by displayScale so they keep the same on-screen thickness; thickness
        // 2 at displayScale 4 gives 0.5 in local units. Walls use half the line thickness.
        linesGroup.getChildren().forEach(s -> ((Shape)s).setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale));
        drawPane.getChildren().stream().filter(node -> node.getId() != null && node.getId().contains(MapElementType.INTERACTIONCURVE.name())).forEach(s -> ((QuadCurve)s).setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale));
        wallGroup.getChildren().forEach(s -> ((Polyline)s).setStrokeWidth(((core.settings.getStrokeThicknessLine() / 2) / displayScale)));
        aggregationElementsGroup.getChildren().stream().filter(s -> s.getClass().equals(KMLLineStringGroup.class)).forEach((group) -> ((KMLLineStringGroup) group).adjustPolylineLineStrokeWidth(displayScale));
        aggregationElementsGroup.getChildren().stream().filter(s -> s.getClass().equals(KMLPointGroup.class)).forEach((group) -> ((KMLPointGroup) group).adjustPointRadius(displayScale));
    }
        
}
