/*
 * Runs the cave survey's long computations as JavaFX background tasks on a shared cached thread
 * pool, and tracks them so the progress indicator and task labels stay current. Each start method
 * builds a task, attaches success, failure and cancel handlers, and passes it to executeTask,
 * which submits it and registers it with a label. Every handler calls removeTask, which also
 * purges finished tasks and hides the indicator once none remain. rebuildRedraw is the main path:
 * it clears the readiness flags, rebuilds display data, and then either hands off to automatic
 * loop closing or draws the maps and starts the constraint, corridor and distance tasks whose
 * handlers set those flags again. Separate tasks sample confidence-zone density graphs, build
 * profile line series, fetch satellite imagery and close loops.
 */
package com.garribex.ariane;

import com.garribex.ariane.controller.utils.Display3DDetailLevel;
import com.garribex.ariane.controller.utils.LoopCorrectionAlgorithm;
import com.garribex.ariane.controller.utils.MTLineSeries;
import com.garribex.ariane.controller.utils.ProfileSerieWork;
import com.garribex.ariane.controller.utils.ProfileValues;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.Annotation;
import com.garribex.cavelib.component.DensityCell;
import com.garribex.cavelib.component.DensityGraph;
import com.garribex.cavelib.component.Loop;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeAnnotation;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.Way;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.cavelib.exceptions.DrawingException;
import com.garribex.cavelib.exceptions.OrphanException;
import com.garribex.cavelib.task.FillLoopErrorTask;
import com.garribex.cavelib.task.ProfileCorridorTask;
import com.garribex.cavelib.utils.DataStationFast;
import com.garribex.satellite.SatelliteImageProvider;
import com.garribex.satellite.SatelliteImageSet;
import com.garribex.types.Constant;
import com.garribex.types.tools.NormalDistribution;
import com.garribex.types.tools.Profiling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;
import javafx.util.Pair;

/**
 * Class as support to CoreContext for all Background Tasks
 *
 */
public final class BuilderContext {
    //To avoid too much data
    public static final int LIMITBIGDATA=10000;
    /**
     * Total number of simulated positions for one density graph, shared among one graph per
     * processor by integer division: 40000 over 8 processors gives 5000 each, while 3 processors
     * give 13333 each, 39999 in all.
     */
    private static final int SAMPLINGSIZE=40000;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * half-built instance.
     */
    private static volatile BuilderContext instance;
    /**
     * The cached pool creates threads on demand and reuses idle ones, so any number of tasks can
     * run at once; shutdownNow interrupts them.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    private final CoreContext core;
    /**
     * Maps each running task to the label shown in the progress area; HashMap keeps no order, so
     * getTaskTextList returns labels in no fixed order.
     */
    private final HashMap<Task<Void>,String> listTasks=new HashMap<>();
    
    /**
     * Each of these task fields holds only the most recently created instance and is replaced on
     * every start, so handlers that use the field rather than "this" refer to the newest task.
     */
    private Task<Void> applyConstraintsTask;
    private boolean isEOLDistanceReady;
    private boolean isProfilesCorridorReady;
    /**
     * Only read and written through its accessors; nothing in this class acts on it.
     */
    private boolean need3DDraw;
    /**
     * Set on the FX thread after EOL distances finish while the core is display-ready, or directly
     * in big data mode; cleared at every rebuild.
     */
    private boolean allDataReady=false;
    private Task<Void> searchSectionNamesTask;
    private boolean isConstraintsApplied;
    private Task<Void> buildEOLDistanceTask;
    private Task<Void> buildListProfileCorridorTask;
    private Task<Void> closeSelectedLoopsTask;
    private Task<Void> buildDensityGraphTask;
    private Task<Void> buildSatelliteImageSetsTask;
    private Task<Void> fillLoopErrorPercentageTask;
    
    /**
     * When true, rebuildRedraw skips loop building and the constraint, corridor and distance
     * tasks, and marks all data ready at once.
     */
    private boolean bigDataMode;
    /**
     * Shared by both passes of a loop closing run, so progress counts across C and L loops
     * together; reset to zero at the start of each uniform run.
     */
    private int indexProgress;
    
    /**
     * Fetches the CoreContext singleton at construction, so CoreContext must be usable before the
     * first getInstance call.
     */
    private BuilderContext() {
        core = CoreContext.getInstance();
        isEOLDistanceReady = false;
        isProfilesCorridorReady = false;
    }

    /**
     * Return instance of BuilderContext
     * @return BuilderContext Single instance of BuilderContext
     */
    public static BuilderContext getInstance() {
        // Double-checked locking: the unsynchronized test avoids taking the lock after creation,
        // and the second test inside the lock stops two racing threads from each building an
        // instance.
        if (instance == null) {
            synchronized (BuilderContext.class) {
                if (instance == null) {
                    instance = new BuilderContext();
                }
            }
        }
        return instance;
    }
    public boolean isBigDataMode() {
        return bigDataMode;
    }

    public void setBigDataMode(boolean bigdatamode) {
        this.bigDataMode = bigdatamode;
    }    
    
    /**
     * Copies the labels into a new list under the same lock that guards add and remove, so callers
     * get a snapshot rather than a live view.
     */
    public synchronized ArrayList<String> getTaskTextList(){
        ArrayList<String> result=new ArrayList<>();
        listTasks.forEach((t,s)->result.add(s));
        return result;
    }
    
    /**
     * Registers the task, then schedules the UI update on the FX thread; the one-task check runs
     * when that update runs, so the progress bar binds to whichever task is alone in the map at
     * that moment.
     */
    private synchronized void addTask(Task<Void> task,String text){
        listTasks.put(task, text);
        Platform.runLater(() ->{
            if(listTasks.size()==1){
                listTasks.keySet().stream().findAny().ifPresent(task1 -> core.mainController.linkProgress(task1));
            }
            core.mainController.showProgressIndicator();
            core.mainController.updateTaskText();
        });
    }
    
    /**
     * Called from task handlers; removes the task if present, rebinds the progress bar when one
     * task remains, and refreshes the label list on the FX thread.
     */
    public synchronized void removeTask(Task<Void> task){
        if(listTasks.containsKey(task)){
            listTasks.remove(task);
            Platform.runLater(() ->{
                if(listTasks.size()==1){
                    listTasks.keySet().stream().findAny().ifPresent(task1 -> core.mainController.linkProgress(task1));
                }
                core.mainController.updateTaskText();
            });
        }
        //Purge tasks that are already finished or cancelled
        Optional<Task<Void>> taskFound=listTasks.keySet().stream().filter(t->t.isDone()||t.isCancelled()).findFirst();
        // Each pass re-queries the key set after a removal, because removing entries while
        // streaming over the same HashMap would throw ConcurrentModificationException.
        while(taskFound.isPresent()){
            listTasks.remove(taskFound.get());
            taskFound=listTasks.keySet().stream().filter(t->t.isDone()||t.isCancelled()).findFirst();
        }
        // The indicator is hidden only when no tasks remain, including after the purge of done or
        // cancelled ones.
        if(isTasksEmpty()){
            Platform.runLater(()->{
                core.mainController.hideProgressIndicator();
            });
        }
    } 

    private boolean isTasksEmpty() {
        return listTasks.isEmpty();
    }
    
        /**
         * Builds a fresh density graph task for the given station and uncertainty settings and
         * starts it under the label shown to the user.
         */
        public void startBuildDensityGraphTask(int stationID,double stdAzimut,double stdLength,double stdDepth,double confidencePercent,double gridSize){
        initBuildDensityGraph(stationID,stdAzimut,stdLength,stdDepth,confidencePercent,gridSize);
        executeTask(buildDensityGraphTask,"CONFIDENCE ZONE");
    }    
    
    /**
     * Submits first and registers second; callers attach their handlers before calling this, so a
     * task that ends quickly still reaches removeTask.
     */
    public void executeTask(Task<Void> task,String title){
        executorService.execute(task);
        addTask(task,title);
    }
    
    /**
     * Creates a new EOL distance task; it is not started here, so startListEOLDistanceTask wires
     * its handlers before execution.
     */
    public void initTaskBuildEOLDistance(){
        buildEOLDistanceTask = new Task<Void>() {
            @Override
            public Void call(){
                core.mainCaveFile.buildFastDistancefromExitWalker();
                // Stores the largest distance-to-exit among listed stations; with no stations,
                // getAsDouble throws NoSuchElementException and the task fails.
                core.mainCaveFile.setFastDataMaxDistance(core.mainCaveFile.getListStation().stream().mapToDouble(s->core.mainCaveFile.getFastDataDistanceToExitArray()[s.IDStation]).max().getAsDouble());
                return null;
            }
        };
    }

    /**
     * Returns early while an earlier EOL distance task is still running, so at most one runs at a
     * time through this method.
     */
    public void startListEOLDistanceTask() {
        if(getBuildEOLDistanceTask()!=null&&!getBuildEOLDistanceTask().isDone()){
            return;
        }
        if(Constant.PROFILING_CORE){
            Profiling.startClock("ListEOLDistanceThread");
        }
        initTaskBuildEOLDistance();
        // JavaFX runs Task handlers on the FX application thread, so the flag update and the
        // removal happen there.
        getBuildEOLDistanceTask().setOnSucceeded(event -> {
            event.consume();
            isEOLDistanceReady=true;
            if(Constant.PROFILING_CORE){
                Profiling.getClock("ListEOLDistanceThread","Ended");
            }
            // allDataReady is raised only once the core is ready for display; otherwise it stays
            // false until a later run.
            if(core.isReadyForDisplay){
                Platform.runLater(()->{
                    allDataReady=true;
                });
            }
            removeTask(getBuildEOLDistanceTask());
        });
        getBuildEOLDistanceTask().setOnFailed(event -> {
            event.consume();
            removeTask(getBuildEOLDistanceTask());
        });
        getBuildEOLDistanceTask().setOnCancelled(event -> {
            event.consume();
            removeTask(getBuildEOLDistanceTask());
        });
        executeTask(getBuildEOLDistanceTask(),"EOL DISTANCES");
    }
    
    /**
     * Starts the clock before building the task so the profiling figure covers both creation and
     * the closing work.
     */
    public void startCloseSelectedLoopTask(List<Loop> selectedLoopTaskParameterList,Boolean centerView){
        if(Constant.PROFILING_CORE){
            Profiling.startClock("CloseSelectedLoopTask");
        }
        initCloseSelectedLoopTask(selectedLoopTaskParameterList,centerView);
        executeTask(closeSelectedLoopsTask,"CLOSING L/C");
    }
    
    /**
     * Builds a new CloseLoopTask holding the selected loops and the view flag used when the result
     * is drawn.
     */
    private void initCloseSelectedLoopTask(List<Loop> selectedLoopTaskParameterList,Boolean centerView) {
        closeSelectedLoopsTask = new CloseLoopTask(selectedLoopTaskParameterList,centerView);
    }
    
    /**
     * Maps the configured 3D wall detail level to the three slice parameters of the cave file;
     * valueOf throws IllegalArgumentException when the setting is not an enum constant name, and
     * the default branch is reached only by constants not listed.
     */
    private void setWallDetailSlices() {
        switch (Display3DDetailLevel.valueOf(core.settings.getWall3DDetailLevel())) {
            case LOWEST:
                core.mainCaveFile.setSlices(10, 4, 1);
                break;
            case LOW:
                core.mainCaveFile.setSlices(20, 10, 1);
                break;
            case MEDIUM:
                core.mainCaveFile.setSlices(80, 20, 0.5);
                break;
            case HIGH:
                core.mainCaveFile.setSlices(120, 40, 0.2);
                break;
            case HIGHEST:
                core.mainCaveFile.setSlices(200, 80,0.1);
                break;
            default:
                core.mainCaveFile.setSlices(10, 4, 1);                
        }
    }
    
        /**
         * Same guard as the EOL task: a corridor build still running makes this call do nothing.
         */
        public void startListProfileCorridorTask() {
        if (buildListProfileCorridorTask!=null&&!buildListProfileCorridorTask.isDone()) {
            return;
        }
        if(Constant.PROFILING_CORE){
            Profiling.startClock("ListProfileCorridorThread");
        }
        // Slice parameters must be set before the corridor task is created so it builds walls at
        // the chosen detail.
        setWallDetailSlices();
        // Stored through a raw Task cast so the shared field, handlers and executeTask accept it;
        // the next two lines cast back to set the cave file and spline option.
        buildListProfileCorridorTask = (Task) new ProfileCorridorTask(core.settings.isDeactivate3DWall());
        ((ProfileCorridorTask)(Object)buildListProfileCorridorTask).setCaveFile(core.mainCaveFile);
        ((ProfileCorridorTask)(Object)buildListProfileCorridorTask).setUsesSpline(core.settings.isUseSplineForCorridor());
        // Handlers are attached before executeTask so no state change of the new task is missed.
        initListProfileCorridorTask();
        executeTask(buildListProfileCorridorTask,"CORRIDORS");
    }

    /**
     * Handlers refer to the field, not the event source, so they act on the newest corridor task.
     */
    private void initListProfileCorridorTask() {
        buildListProfileCorridorTask.setOnSucceeded(event -> {
            event.consume();
            isProfilesCorridorReady=true;
            if(Constant.PROFILING_CORE){
                Profiling.getClock("ListProfileCorridorThread","Ended");
            }
            // Walls and the 3D map are redrawn only when the core is ready for display; otherwise
            // the flag alone records that corridors exist.
            if(core.isReadyForDisplay) {
                Platform.runLater(() -> {
                    core.mapController.displayWall();
                    core.map3DController.drawMap3D();
                });
            }
            removeTask(buildListProfileCorridorTask);
            if(Constant.PROFILING_CORE){
                Profiling.getClock("ListProfileCorridorThread","Finished");
            }
        });
        buildListProfileCorridorTask.setOnFailed(event -> {
            event.consume();
            removeTask(buildListProfileCorridorTask);
        });
        buildListProfileCorridorTask.setOnCancelled(event -> {
            event.consume();
            removeTask(buildListProfileCorridorTask);
            if(Constant.PROFILING_CORE){
                Profiling.getClock("ListProfileCorridorThread","Cancelled");
            }
        });
    }    
    
    /**
     * Runs on the FX thread after loop closing succeeds: rebuilds display data with corrections,
     * redraws, restarts the three data tasks and marks the core ready.
     */
    public void loopClosingFinishAction(Boolean centerView){
        try {
            // On a drawing or orphan error the error list is filled and the method returns,
            // leaving isReadyForDisplay and the redraw flag unchanged.
            core.mainCaveFile.buildDisplayData(true,true);
        } catch (DrawingException | OrphanException ex) {
            core.mapController.fillDataErrorList();
            return;
        }
        core.mapController.drawMap(centerView);
        if(core.mainController.is3DMapActive()){
                core.map3DController.drawMap3D();
        }
        // These three starts run only after the map is drawn from corrected data, so they work on
        // corrected positions.
        startApplyConstraintOnElementTask();
        startListProfileCorridorTask();
        startListEOLDistanceTask();
        core.loopController.fillLoopList();
        core.isReadyForDisplay=true;
        core.setNeedRedraw(false);
    }
    
    public void rebuildRedraw(){
        rebuildRedraw(false);
    }
    
    /**
     * Returns at once when the cave file has no data; otherwise resets every readiness flag and
     * view before rebuilding.
     */
    public void rebuildRedraw(Boolean centerView){
        if (!core.mainCaveFile.hasData()) {
            return;
        }
        core.displayToolController.resetDrawMode();
        core.dataTableController.updateFilterArray();
        // Cleared together so anything polling the getters sees nothing ready until the new tasks
        // finish.
        allDataReady=false;
        isProfilesCorridorReady=false;
        isEOLDistanceReady=false;
        isConstraintsApplied=false;
        core.mapController.hideColorScale();
        core.mapController.resetInteractionStation(true);
        core.mapController.hideErrorPane();
        core.mainController.clearMaps();        
        core.complexProfileController.unbindControlsListView();        
    
        // Clearing the correction list makes the following buildDisplayData produce positions
        // without loop corrections.
        core.mainCaveFile.resetShortestWayMap();
        core.mainCaveFile.getListCorrection().clear();
        try {
            core.mainCaveFile.buildDisplayData(false);            
        } catch (DrawingException | OrphanException ex) {
                core.mapController.fillDataErrorList();
                return;
        }
        if(Constant.PROFILING_CORE){
            Profiling.getClock("rebuildRedraw","Build displayData");
        }
        // The provider comes from the choice box's current text; valueOf throws if that text is
        // not a provider constant name.
        SatelliteImageProvider provider=SatelliteImageProvider.valueOf((String)core.mapController.satelliteProviderChoiceBox.getValue());
        
        // Imagery is refetched only when enabled and either none exists or its hash, from cave
        // name, provider, first start location and unit, differs from the current cave's.
        if(core.settings.isUseSatelliteImage()&&(core.satelliteImageSet==null||core.satelliteImageSet.getSatelliteSetHash()!=SatelliteImageSet.getSatelliteSetHash(core.mainCaveFile.getCaveName(), provider, core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.getUnit()))){
            startBuildSatelliteImageSetsTask(provider);
        }
        if(Constant.PROFILING_CORE){
            Profiling.getClock("rebuildRedraw","BuildSatelliteImageSet");
        }
        core.mainController.displayHeader();
        core.dataTableController.updateDataFilters();
        if(Constant.PROFILING_CORE){
                Profiling.getClock("rebuildRedraw","displayHeader&updateDataFilters");
        }
        // In big data mode loops are not built and no loop error task starts, which keeps the loop
        // list from this step empty.
        if(!bigDataMode){
            try {
                core.mainCaveFile.buildLoop();
                if(Constant.PROFILING_CORE){
                    Profiling.startClock("ListLoopErrorThread");
                }
                startFillLoopErrorPercentageTask();
            } catch (Exception ex){
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                core.mapController.fillDataErrorList();
                return;
            }
        }
        if(Constant.PROFILING_CORE){
                Profiling.getClock("rebuildRedraw","buildLoop");
            }
        core.loopController.fillLoopList();
        // With auto-close on and loops present, drawing and the follow-up tasks are left to the
        // loop controller; otherwise the map is drawn here.
        if (core.settings.isLoopAutoCloseMode()&&!core.mainCaveFile.listLoop.isEmpty()) {
            core.loopController.autoCloseLoop(centerView);
            } else {
                core.mapController.drawMap(centerView);
                if(core.mainController.is3DMapActive()){
                    core.map3DController.drawMap3D();
                }
                if(Constant.PROFILING_CORE){
                    Profiling.getClock("rebuildRedraw","drawMapNoAutoClose");
                }
                
                if(!bigDataMode){
                    startApplyConstraintOnElementTask();
                }
                if(!bigDataMode){
                    startListProfileCorridorTask();
                }
                if(!bigDataMode){
                    startListEOLDistanceTask();
                }
                // Big data mode starts no background data tasks, so nothing would set allDataReady
                // later and it is set here.
                if(bigDataMode){
                    allDataReady=true;
                }
                core.isReadyForDisplay=true;
                core.setNeedRedraw(false);
            }
        }    
    
    /**
     * The task first validates that constraints exist, then applies them to elements, both on the
     * shared cave file.
     */
    private void initTaskApplyConstraint() {
        applyConstraintsTask = new Task<Void>() {
            @Override   
          public Void call() {
              core.mainCaveFile.validateConstraintExistance();
              if(Constant.PROFILING_CAVELIB){
                Profiling.getClock("ApplyElementConstraintsTask","Validation");
            }
            core.mainCaveFile.applyConstraintsOnElements();
            return null;
          }
        };
    }
    
    /**
     * Always creates and starts a new task; unlike corridors and EOL distances there is no guard
     * against one already running.
     */
    private void startApplyConstraintOnElementTask() {
        if(Constant.PROFILING_CORE){
            Profiling.startClock("ApplyElementConstraintsTask");
        }
        initTaskApplyConstraint();
        applyConstraintsTask.setOnSucceeded(event -> {
            event.consume();
            isConstraintsApplied=true;
            if(Constant.PROFILING_CORE){
                Profiling.getClock("ApplyElementConstraintsTask","Ended");
            }
            // Elements are redisplayed only when the core is ready; the flag is set either way.
            if(core.isReadyForDisplay){
                Platform.runLater(() -> {
                    core.mapController.displayElements();
                });
            }
          removeTask(applyConstraintsTask);
        });
        applyConstraintsTask.setOnFailed(event -> {
          event.consume();
          removeTask(applyConstraintsTask);
        });
        applyConstraintsTask.setOnCancelled(event -> {
          event.consume();
          removeTask(applyConstraintsTask);
        });
        executeTask(applyConstraintsTask,"APPLYING CONSTRAINTS");
    }
    
    /**
     * Builds a Monte Carlo confidence zone: positions of a station are simulated many times with
     * random shot errors, counted on a grid, and stored as an annotation.
     */
    private void initBuildDensityGraph(int parameterstationID,double stdAzimut,final double stdLength, final double stdDepth,final double confidencePercent,double gridSize){
        buildDensityGraphTask= new Task<Void>(){
            final int stationID=parameterstationID;
            @Override
            public Void call(){
                if(Constant.PROFILING_CORE){
                    Profiling.startClock("DensityGraph");
                }
                // Neighbour data is rebuilt before the shortest way to the exit is requested for
                // the station.
                core.mainCaveFile.buildNeighbourNodesReal();
                
                // The station's entry point is where each simulated walk starts.
                int startOfStationID=core.mainCaveFile.getEntryofStation(stationID);
                int[] wayToExitArray=core.mainCaveFile.getShortestWayToExit(stationID, false).array;
                ArrayList<DataStationFast> wayToExitData=core.mainCaveFile.buildWayFromArray(startOfStationID, stationID, wayToExitArray);
                // get() throws NoSuchElementException when no listed station has the ID, which
                // fails the task.
                Point3D positionStart=core.mainCaveFile.getListStation().stream().filter(s->s.IDStation==startOfStationID).findAny().get().position;
                Point3D positionStation=core.mainCaveFile.getListStation().stream().filter(s->s.IDStation==stationID).findAny().get().position;
                Point2D graphCenter=new Point2D(positionStation.getX(),positionStation.getY());                
                //Position of the station without loop corrections, built on a copy so the shared stations keep theirs
                CaveFile copyMainCaveFile=new CaveFile(core.mainCaveFile);
                // Rebuilt without corrections on the copy so the shared station positions are
                // untouched.
                copyMainCaveFile.buildDisplayData(false);
                Point3D positionStationNoCorrection=copyMainCaveFile.getListStation().stream().filter(s->s.IDStation==stationID).findAny().get().position;
                // Horizontal shift that loop correction applied to the station, later added to
                // every sample: corrected (105, 40) and uncorrected (100, 42) give (5, -2); Z is
                // zero because the graph is 2D.
                Point3D correctionVector=new Point3D(positionStation.getX()-positionStationNoCorrection.getX(),positionStation.getY()-positionStationNoCorrection.getY(),0);
                
                int taskQuantity=SAMPLINGSIZE;
                ArrayList<DensityGraph> graphs=new ArrayList<>();
                // One graph per available processor lets each parallel worker write only to its
                // own graph, with no shared counts.
                IntStream.range(0,Runtime.getRuntime().availableProcessors()).forEach(i->{
                     DensityGraph densityGraph1=new DensityGraph(graphCenter, gridSize, 1000);
            densityGraph1.stdAzimut=stdAzimut;
            densityGraph1.stdDepth=stdDepth;
            densityGraph1.stdLength=stdLength;
            densityGraph1.confidencePercent=confidencePercent;
            graphs.add(densityGraph1);
                });
                
                if(Constant.PROFILING_CORE){
                    Profiling.getClock("DensityGraph","StartLoop");
                }
                // Shared across workers so progress reflects samples from all graphs together;
                // updated every 1000 samples.
                AtomicInteger counter = new AtomicInteger(0);
                graphs.parallelStream().forEach(graph->{
                        //Init of distribution
                NormalDistribution normalDistributionLength = stdLength == 0 ? null : new NormalDistribution(System.nanoTime(), 0, stdLength);
                NormalDistribution normalDistributionAzimut = stdAzimut == 0 ? null : new NormalDistribution(System.nanoTime() * System.nanoTime(), 0, stdAzimut);
                NormalDistribution normalDistributionDepth = stdDepth == 0 ? null : new NormalDistribution(System.nanoTime() * System.nanoTime() * System.nanoTime(), 0, stdDepth);
                        
                // Each graph draws its share of the total; the counter check cancels sample
                // drawing only at multiples of 1000.
                IntStream.range(0, taskQuantity/graphs.size()).forEach(i->{
                    //Simulation of point
                    Point3D estimatedpointCaller = DensityGraph.getPositionSimulatedStation(wayToExitData, positionStart, normalDistributionLength, normalDistributionAzimut, normalDistributionDepth);
                    // The simulated point is shifted by the correction vector so samples line up
                    // with the corrected station shown on the map.
                    graph.addSimulatedStation(new Point2D(estimatedpointCaller.getX()+correctionVector.getX(), estimatedpointCaller.getY()+correctionVector.getY()));
                    if(counter.incrementAndGet()%1000==0){
                        if(isCancelled()){
                            return;
                        }
                        updateProgress(counter.get(),taskQuantity);
                    }
                });
                        
                });
                // A cancelled task returns before merging, so no annotation is added.
                if(isCancelled()){
                    return null;
                }
            
            DensityGraph densityGraph=new DensityGraph(graphCenter, gridSize, 1000);
            densityGraph.stdAzimut=stdAzimut;
            densityGraph.stdDepth=stdDepth;
            densityGraph.stdLength=stdLength;
            densityGraph.confidencePercent=confidencePercent;
                // Cells from all graphs are grouped by center and their counts summed: a center
                // with counts 3 and 5 in two graphs becomes one cell with 8; grouping relies on
                // Point2D equality of centers.
                graphs.stream().map(DensityGraph::getCells)
                        .flatMap(Collection::stream)
                        .collect(Collectors.groupingBy(DensityCell::getCenter))
                        .forEach((center, listCell) -> {
                            densityGraph.getCells().add(new DensityCell(center, listCell.stream().mapToInt(DensityCell::getCount).sum()));
                        });
            if(Constant.PROFILING_CORE){
                Profiling.getClock("DensityGraph","EndLoop");
            }        
                        
            // The annotation ties the zone to the entry and the target station so it can be drawn
            // and listed.
            Annotation annotation = new Annotation();
            annotation.setAttachedDensityGraph(densityGraph);
            annotation.setAttachStationA(startOfStationID);
            annotation.setAttachStationB(stationID);
            annotation.setFromAction("Confidence Zone");
            annotation.setMessage("Station "+parameterstationID+" with "+confidencePercent+"%(grid:"+gridSize+")");
            annotation.setType(TypeAnnotation.DENSITYGRAPH);
            core.mainCaveFile.getListAnnotation().add(annotation);
                        
                return null;
            }
            @Override
            protected void succeeded() {
                super.succeeded();
                removeTask(this);
                Platform.runLater(() -> {
                    if (!core.settings.showAnnotation) {
                        core.mainController.showMessage("ANNOTATION HIDDEN");
                    }
                    core.mapController.displayAnnotation();
                });
            }
            @Override
            protected void failed() {
                super.failed();
                if(Constant.PROFILING_CORE){
                    Profiling.getClock("DensityGraph","Failed");
                }
                removeTask(this);
                Platform.runLater(() -> {
                    core.mainController.showMessage("ERROR IN BUILD");
                    core.mapController.displayAnnotation();
                });
            }
            @Override
            protected void cancelled() {
                super.cancelled();
                removeTask(this);
            }
        };
    }    
    
    /**
     * Resets existing series first because addlineserie appends to the controller's list; returns
     * with nothing done when the cave has no data.
     */
    public void startProfileBuildTask(){
        if (!core.mainCaveFile.hasData()) {
            return;
        }
        core.profileController.resetProfileSeries();
        PenetrationDepthSeriesTask buildSeriesTask=new PenetrationDepthSeriesTask();
        buildSeriesTask.setCaveFile(core.mainCaveFile);
        executeTask(buildSeriesTask,"PROFILE");
    }    
    
    /**
     * Created through a raw cast so it fits the Task<Void> field; handlers only unregister it,
     * except that failure also shows a message.
     */
    private void initFillLoopErrorPercentageTask(){
        fillLoopErrorPercentageTask=(Task) new FillLoopErrorTask();
        ((FillLoopErrorTask)(Object)fillLoopErrorPercentageTask).setCaveFile(core.mainCaveFile);
        fillLoopErrorPercentageTask.setOnSucceeded(event -> {
            removeTask(fillLoopErrorPercentageTask);
            event.consume();
        });
        fillLoopErrorPercentageTask.setOnFailed(event -> {
            Platform.runLater(() -> {
                core.mainController.showMessage("ERROR IN LOOP");
            });
            removeTask(fillLoopErrorPercentageTask);
            event.consume();
        });
        fillLoopErrorPercentageTask.setOnCancelled(event -> {
            removeTask(fillLoopErrorPercentageTask);
            event.consume();
        });
    }
    
    private void startFillLoopErrorPercentageTask(){
        initFillLoopErrorPercentageTask();
        executeTask(fillLoopErrorPercentageTask,"Loop Error");
    }
    
    /**
     * The provider chosen by the caller is stored on the task before it runs.
     */
    public void startBuildSatelliteImageSetsTask(SatelliteImageProvider provider){
        initBuildSatelliteImageSetsTask(provider);
        executeTask(buildSatelliteImageSetsTask,"Sat. Imagery");
    }

    private void initBuildSatelliteImageSetsTask(SatelliteImageProvider provider){
        buildSatelliteImageSetsTask = new BuildSatelliteImageSetsTask();
        ((BuildSatelliteImageSetsTask)buildSatelliteImageSetsTask).setProvider(provider);
        ((BuildSatelliteImageSetsTask)buildSatelliteImageSetsTask).setCaveFile(core.mainCaveFile);
    }
    
    /**
     * Cancellation is posted to the FX thread for each registered task; each task's cancel handler
     * then unregisters it.
     */
    public void cancelTasks() {
        listTasks.forEach((t,s)->Platform.runLater(t::cancel));
    }
    
      /**
       * Rebuilds corridors for one station's ID only; the task is kept in a local, so it does not
       * trip the running-task guard in startListProfileCorridorTask.
       */
      public void updateCorridorsLinkedToStation(int id){
          ProfileCorridorTask updateProfileCorridorTask=new ProfileCorridorTask(core.settings.isDeactivate3DWall());
          updateProfileCorridorTask.setCaveFile(core.mainCaveFile);
          updateProfileCorridorTask.setUsesSpline(core.settings.isUseSplineForCorridor());
          updateProfileCorridorTask.setSingleIDtoUpdate(id);
          updateProfileCorridorTask.setOnSucceeded(event -> {
            event.consume();
            removeTask((Task) updateProfileCorridorTask);
            Platform.runLater(()->{
                // Only the 3D corridors tied to this ID are refreshed on success.
                core.map3DController.updateCorridors(id);
            });
          });
            updateProfileCorridorTask.setOnFailed(event -> {
                event.consume();
                removeTask((Task) updateProfileCorridorTask);
            });
            updateProfileCorridorTask.setOnCancelled(event -> {
                event.consume();
                removeTask((Task) updateProfileCorridorTask);
            });
            executeTask((Task) updateProfileCorridorTask,"UpdateSingleCorridor");
      }
    public boolean isEOLDistanceReady(){
        return isEOLDistanceReady;
    }

    public boolean isProfilesCorridorReady() {
        return isProfilesCorridorReady;
    }

    public boolean isNeed3DDraw() {
        return need3DDraw;
    }

    public void setNeed3DDraw(boolean need3DDraw) {
        this.need3DDraw = need3DDraw;
    }

    public boolean isAllDataReady() {
        return allDataReady;
    }

    public Task<Void> getSearchSectionNamesTask() {
        return searchSectionNamesTask;
    }

    public void setSearchSectionNamesTask(Task<Void> searchSectionNamesTask) {
        this.searchSectionNamesTask = searchSectionNamesTask;
    }

    public boolean isConstraintsApplied() {
        return isConstraintsApplied;
    }

    public Task<Void> getBuildEOLDistanceTask() {
        return buildEOLDistanceTask;
    }

    /**
     * Interrupts running tasks and stops the pool from accepting more; later executeTask calls
     * will be rejected.
     */
    public void shutdownNow() {
        executorService.shutdownNow();
    }
    
    /**
     * Fills the arc-cosine lookup table in the background under its own progress label.
     */
    public void initACosTable(){
        executeTask(new Task<Void>(){
            @Override   
            protected Void call() throws Exception {
                ProfileCorridorTask.FastACos.buildACosArray();
                return null;
            }
        },"Init ACosArray");
    }
      
    /**
     * Closes selected loops with the configured algorithm. For UNIFORM the work runs on a copy of
     * the cave file and only the corrections are moved back on success; LEASTSQUARE solves a graph
     * on the main cave file.
     */
    private class CloseLoopTask extends Task<Void>{
        private CaveFile copyMainCaveFile;
        private final List<Loop> selectedLoopTaskParameterList;
        private final Boolean centerView;

        CloseLoopTask(List<Loop> selectedLoopTaskParameterList, Boolean centerView) {
            this.selectedLoopTaskParameterList=selectedLoopTaskParameterList;
            this.centerView=centerView;
        }
        
        @Override
        public Void call(){
            if(Constant.PROFILING_CAVELIB){
                Profiling.startAccumulationClock("buildDisplayData");
            }
            if(core.settings.loopClosingAlgorithName.equals(LoopCorrectionAlgorithm.UNIFORM.name())){
                //Clone object
                copyMainCaveFile=new CaveFile(core.mainCaveFile);
                try {
                    // The copy gets full display data before any closure, so the first loop closes
                    // against current positions.
                    copyMainCaveFile.buildDisplayData(true,true);
                    if(Constant.PROFILING_CORE){
                        Profiling.getClock("CloseSelectedLoopTask","InitialBuildDisplayData");
                    }
                } catch (DrawingException | OrphanException ex) {
                    core.mapController.fillDataErrorList();
                    return null;
                }
                // The copy shares the main loop list, so the closed flags set below are seen by
                // the main cave file too.
                copyMainCaveFile.listLoop=core.mainCaveFile.listLoop;
                copyMainCaveFile.buildNeighbourNodesReal();
                if(Constant.PROFILING_CORE){
                    Profiling.startClock("closeLoop");
                    Profiling.startAccumulationClock("makeWayLoop");
                }
                indexProgress=0;
                // Closures marked C are handled first, shortest first by the way-length
                // comparator, then L loops; each closure is followed by a rebuild so the next one
                // sees corrected positions.
                selectedLoopTaskParameterList.stream().filter((Loop w) -> (w.typeLoop.equals("C"))).sorted(Way.wayLengthComparator).forEach(loop -> {
                    copyMainCaveFile.closeLoop(loop);
                    loop.closed=true;
                    try {
                        copyMainCaveFile.buildDisplayData(true,true);
                    } catch (DrawingException | OrphanException ex) {
                        // A drawing error during one closure fills the error list but does not
                        // stop the remaining closures.
                        core.mapController.fillDataErrorList();
                    }
                    if(isCancelled()){
                        return;
                    }
                    updateProgress(++indexProgress, selectedLoopTaskParameterList.size());
                });
                
                selectedLoopTaskParameterList.stream().filter((Loop w) -> (w.typeLoop.equals("L"))).sorted(Way.wayLengthComparator).forEach(loop -> {
                    copyMainCaveFile.closeLoop(loop);
                    loop.closed=true;
                    try {
                        copyMainCaveFile.buildDisplayData(true,true);
                    } catch (DrawingException | OrphanException ex) {
                        core.mapController.fillDataErrorList();
                    }
                    if(isCancelled()){
                        return;
                    }
                    updateProgress(++indexProgress, selectedLoopTaskParameterList.size());
                });
            }else if(core.settings.loopClosingAlgorithName.equals(LoopCorrectionAlgorithm.LEASTSQUARE.name())){
                // Only the selected loops' closure IDs feed the graph, so unselected loops add no
                // constraints to the least-squares solve.
                List<Integer> listIndexSelectedClosure = selectedLoopTaskParameterList.stream().map(l->l.closureID).collect(Collectors.toList());
                core.mainCaveFile.buildGraph(listIndexSelectedClosure);
                if(Constant.PROFILING_CORE){
                    Profiling.getClock("CloseSelectedLoopTask","buildGraph");
                }
                if(Constant.PROFILING_CORE){
                    Profiling.getClock("CloseSelectedLoopTask","simplifyGraph");
                }
                core.mainCaveFile.getGraph().solveLeastSquare(); 
                if(Constant.PROFILING_CORE){
                    Profiling.getClock("CloseSelectedLoopTask","solveLeastSquare");
                }
            }
            if(Constant.PROFILING_CAVELIB){
                Profiling.readAccumulationClock("buildDisplayData", "");
            }
            if(Constant.PROFILING_CORE){
                Profiling.readAccumulationClock("makeWayLoop", "");
            }
            if(Constant.PROFILING_CORE){
                Profiling.getClock("CloseSelectedLoopTask","End Close Loop");
            }

            return null;
        }
        
        @Override
        protected void succeeded() {
            super.succeeded();
            // Runs on the FX thread; uniform mode copies the corrections from the working copy,
            // least-squares mode derives them from the solved graph.
            if(core.settings.loopClosingAlgorithName.equals(LoopCorrectionAlgorithm.UNIFORM.name())){
                core.mainCaveFile.setListCorrection(copyMainCaveFile.getListCorrection());
            }else if(core.settings.loopClosingAlgorithName.equals(LoopCorrectionAlgorithm.LEASTSQUARE.name())){
                core.mainCaveFile.buildCorrectionFromGraph();
                // Least-squares does not mark loops during the task, so every selected loop is
                // marked closed here.
                selectedLoopTaskParameterList.stream().forEach(loop->loop.closed=true);
            }
            removeTask(this);
            // Scheduled rather than called, so the finish action runs after this handler has
            // unregistered the task.
            Platform.runLater(()->{
                loopClosingFinishAction(centerView);
            });
        }
        
        @Override
        protected void failed(){
            super.failed();
            removeTask(this);
            Platform.runLater(() -> {
                core.mainController.showMessage("ERROR IN LOOP CLOSING");
            });
        }
        
        @Override
        protected void cancelled(){
            super.cancelled();
            removeTask(this);
        }
      }
    
    /**
     * Builds the satellite image set for a given cave file and provider; on success the map shows
     * the images, on failure a message appears.
     */
    private class BuildSatelliteImageSetsTask extends Task<Void> {
        private CaveFile caveFile;
        private SatelliteImageProvider provider;
        public CaveFile getCaveFile() {
            return caveFile;
        }
        void setCaveFile(CaveFile caveFile) {
            this.caveFile = caveFile;
        }
        public SatelliteImageProvider getProvider(){
            return provider;
        }
        void setProvider(SatelliteImageProvider provider){
            this.provider=provider;
        }
        @Override
        public Void call() {
            if(Constant.PROFILING_CORE){
                Profiling.startClock("buildSatelliteImageSetsTask");
            }
            buildSatelliteImageSets();
            return null;
        }
        @Override
        protected void succeeded() {
            super.succeeded();
            removeTask(this);
            if(Constant.PROFILING_CORE){
                Profiling.getClock("buildSatelliteImageSetsTask","End");
            }
            Platform.runLater(() -> {
                core.mapController.displaySatelliteImages();
            });
        }
        @Override
        protected void failed() {
            super.failed();
            removeTask(this);
            Platform.runLater(() -> {
                core.mainController.showMessage("ERROR IN SATELLITE IMAGE");
            });
        }
        @Override
        protected void cancelled() {
            super.cancelled();
            removeTask(this);
        }
        /**
         * Replaces the core's image set only when the cave has data; otherwise the existing set is
         * kept.
         */
        private void buildSatelliteImageSets() {
            if(caveFile.hasData()){
                core.satelliteImageSet=new SatelliteImageSet(caveFile.firstStartLocation,provider, caveFile.getUnit(),caveFile.getCaveName());
            }
        }
    }

    /**
     * Builds the profile line series: each entry station reachable from a visible shot starts a
     * walk over following shots, and each finished branch becomes one series.
     */
    private class PenetrationDepthSeriesTask extends Task<Void> {
        private CaveFile caveFile;
        PenetrationDepthSeriesTask() {
        }
        @Override       
        public Void call() {
            
            // Visible shots are mapped to their entry stations, deduplicated so each start is
            // walked once, then processed in parallel; allMatch stops taking new starts once a
            // walk reports cancellation.
            caveFile.getSurveyData().stream()
                            .filter(station -> core.filterArray.get(station.getID()))
                            .map(station -> caveFile.findFastByID(caveFile.getEntryofStation(station.getID())))
                            .distinct()
                            .parallel()
                            .allMatch(s->{
                                buildLinearProfileSerieOfStart(s.getID());
                                return !isCancelled();
                            });
       
            return null;
        }
        @Override
        protected void succeeded() {
            super.succeeded();
            Platform.runLater(()->{
                core.profileController.displayProfileSeries();
            });
            removeTask(this);
        }
        @Override
        protected void cancelled() {
            super.cancelled();
            removeTask(this);
        }
        @Override
        protected void failed() {
            super.failed();
            removeTask(this);
        }
        
        /**
         * Build the line series starting at the given station
         * @param idStation
         */
        private void buildLinearProfileSerieOfStart(int idStation){
            // Pending segments to visit from this start; each work item carries the point list of
            // the branch it extends.
            ConcurrentLinkedQueue<ProfileSerieWork> queueworkserie=new ConcurrentLinkedQueue<>();
            
            ArrayList<Pair<Double,ProfileValues>> valpstart=new ArrayList<>();
            // The start point has key 0 and a horizontal triple of zeros; vertical values are
            // floor, center and ceiling: depth 10, down 1, up 2 give -11, -10 and -8.
            valpstart.add(new Pair<>(0.0, new ProfileValues(0,0,0,
                -caveFile.getDataArray()[idStation].getDepth()-caveFile.getDataArray()[idStation].getDown(),
                -caveFile.getDataArray()[idStation].getDepth(), 
                -caveFile.getDataArray()[idStation].getDepth()+caveFile.getDataArray()[idStation].getUp())));
            queueworkserie.add(new ProfileSerieWork(idStation,valpstart));
            
            // Cancellation is checked before each segment, so a cancelled walk stops with the
            // series already added.
            while(!queueworkserie.isEmpty()&&!isCancelled()){
                ProfileSerieWork work=queueworkserie.poll();
                // Visibility comes from the filter array, and closure shots are forced hidden
                // below.
                boolean willshow=core.filterArray.get(work.idseg);
                SurveyData elementIDSeg=caveFile.getDataArray()[work.idseg];
                if(elementIDSeg.getType().equals(TypeShot.CLOSURE.name())){
                    willshow=false;
                }
                switch(core.profileController.getProfileBuildMode()){
                    case PROGRESSION:{
                        // Progression mode uses cumulative shot length as the key: previous key
                        // 12.5 and length 4 give 16.5.
                        double v=elementIDSeg.getLength()+work.value.get(work.value.size()-1).getKey();
                    work.value.add(new Pair<>(v, new ProfileValues(v, v, v,
                        -elementIDSeg.getDepth()-elementIDSeg.getDown(),
                        -elementIDSeg.getDepth(), 
                        -elementIDSeg.getDepth()+elementIDSeg.getUp())));
                        break;
                    }
                    case GEOMETRIC:{
                        double angleBetaCurrent = 0;
                    ProfileType currentProfileType=ProfileType.valueOf(elementIDSeg.getProfileType());
                    // Geometric mode adds the horizontal part of the shot: length 5 and depth
                    // change 3 from the previous centerZ give 4 added to the key; a depth change
                    // larger than the length yields NaN from the root.
                    double v=Math.sqrt(Math.pow(elementIDSeg.getLength(),2)-Math.pow(-elementIDSeg.getDepth()-work.value.get(work.value.size()-1).getValue().getCenterZ(), 2))+work.value.get(work.value.size()-1).getKey();
                    // The beta angle, in degrees, sets how up and down offsets split between
                    // horizontal and vertical in the point added below.
                    switch (currentProfileType) {
                        case VERTICAL: {
                            angleBetaCurrent=0;
                            break;
                        }
                        case HORIZONTAL: {
                            angleBetaCurrent=90;
                            break;
                        }
                        case PERPENDICULAR: {
                            Point3D pointfrom,pointcurrent,pointto;
                            
                            // A from ID of -1 means no previous station, so the shot's own
                            // position stands in for the start.
                            if(elementIDSeg.getFromID()!=-1){
                                pointfrom=caveFile.getCoordinateStation(elementIDSeg.getFromID());
                            }else{
                                pointfrom=caveFile.getCoordinateStation(elementIDSeg.getID());
                            }
                            pointcurrent=caveFile.getCoordinateStation(elementIDSeg.getID());
                            // The next point extends the line from the previous station straight
                            // through the current one.
                            pointto=pointcurrent.add(pointcurrent.subtract(pointfrom));
                            angleBetaCurrent=ProfileCorridorTask.getBetaAngle(pointfrom, pointcurrent, pointto);
                            break;
                        }
                        case BISECTION: {
                            Point3D pointfrom,pointcurrent,pointto;
                            if(elementIDSeg.getFromID()!=-1){
                                pointfrom=caveFile.getCoordinateStation(elementIDSeg.getFromID());
                            }else{
                                pointfrom=caveFile.getCoordinateStation(elementIDSeg.getID());
                            }
                            pointcurrent=caveFile.getCoordinateStation(elementIDSeg.getID());
                            // Uses the first shot leaving this station; with none, the shot itself
                            // becomes the next point.
                            SurveyData optelementTo=caveFile.getSurveyData().stream().filter(s->s.getFromID()==elementIDSeg.getID()).findFirst().orElse(elementIDSeg);
                            pointto=caveFile.getCoordinateStation(optelementTo.getID());
                            angleBetaCurrent=ProfileCorridorTask.getBetaAngle(pointfrom, pointcurrent, pointto);
                            break;
                        }
                    }
                    // Offsets are scaled by sine for the horizontal triple and cosine for the
                    // vertical: beta 0 gives key triple (v, v, v) and vertical -depth-down,
                    // -depth, -depth+up.
                    work.value.add(new Pair<>(v, new ProfileValues(v-elementIDSeg.getDown()*Math.sin(ProfileCorridorTask.DtoR(angleBetaCurrent)), v, v+elementIDSeg.getUp()*Math.sin(ProfileCorridorTask.DtoR(angleBetaCurrent)),
                    -elementIDSeg.getDepth()-elementIDSeg.getDown()*Math.cos(ProfileCorridorTask.DtoR(angleBetaCurrent)),-elementIDSeg.getDepth(),-elementIDSeg.getDepth()+elementIDSeg.getUp()*Math.cos(ProfileCorridorTask.DtoR(angleBetaCurrent)))));
                    break;
                    }
                }
                // Successors are non-closure shots whose from ID is the current segment, found by
                // scanning all survey data for each segment.
                List<SurveyData> IDSegTo=caveFile.getSurveyData().stream().filter(s->!caveFile.getDataArray()[s.getID()].getType().equals(TypeShot.CLOSURE.name())&&caveFile.getDataArray()[s.getID()].getFromID()==work.idseg).collect(Collectors.toList());
                int nbElementTo=IDSegTo.size();
                // No successor ends the branch; one successor in the same section continues the
                // same point list; a section change closes the series and starts a new list from
                // its last point.
                switch (nbElementTo) {
                    case 0:
                        addlineserie(work.idseg, work.value,willshow);
                        break;
                    case 1:
                        if(elementIDSeg.getSectionNoTags().equals(IDSegTo.get(0).getSectionNoTags())){
                            // The same list object is passed on, so the successor appends to the
                            // series being built.
                            queueworkserie.add(new ProfileSerieWork(IDSegTo.get(0).getID(),work.value));
                        }else{
                            addlineserie(work.idseg, work.value,willshow);
                            ArrayList<Pair<Double,ProfileValues>> listval=new ArrayList<>();
                            listval.add(new Pair<>(work.value.get(work.value.size()-1).getKey(), work.value.get(work.value.size()-1).getValue()));
                            queueworkserie.add(new ProfileSerieWork(IDSegTo.get(0).getID(),listval));
                        }
                        break;
                    default:
                        // Several successors: when none shares the current section, the current
                        // list is closed as a series.
                        boolean goeson=false;
                        for (SurveyData segm : IDSegTo) {
                            if(elementIDSeg.getSectionNoTags().equals(segm.getSectionNoTags())){
                                goeson=true;
                            }
                        }
                        //End of branch when no following shot is in the same section
                        if(!goeson){
                            addlineserie(work.idseg, work.value,willshow);
                        }
                        double poskey=work.value.get(work.value.size()-1).getKey();
                        ProfileValues posvalue=work.value.get(work.value.size()-1).getValue();
                        // Only the first same-section successor continues the current list; the
                        // others start new lists seeded with the branch point, so successors A and
                        // B in the section and C outside give A the list, B and C new ones.
                        boolean hasfollowed=false;
                        for (SurveyData segm : IDSegTo) {
                            if(elementIDSeg.getSectionNoTags().equals(segm.getSectionNoTags())&&!hasfollowed){
                                hasfollowed=true;
                                queueworkserie.add(new ProfileSerieWork(segm.getID(),work.value));
                            }else{
                               ArrayList<Pair<Double,ProfileValues>> listval=new ArrayList<>();
                               listval.add(new Pair<>(poskey, posvalue));
                                queueworkserie.add(new ProfileSerieWork(segm.getID(),listval));
                            }
                        }
                        break;
                }
            }
        }
        
        /**
         * Add Line Serie to the List
         * @param stationID
         * @param values ArrayList of Point of profile Line
         * @param willShow whether the line is displayed
         */
        private synchronized void addlineserie(int stationID, ArrayList<Pair<Double,ProfileValues>> values,boolean willShow){
            // Synchronized on the task, so parallel walks add series one at a time; Color.valueOf
            // throws IllegalArgumentException for an unreadable color string.
            Color convertFromString = Color.valueOf(caveFile.findFastByID(stationID).getColor());
            if(convertFromString!=null){
                MTLineSeries ls = new MTLineSeries();
                ls.values=values;
                ls.willshow=willShow;
                ls.title=caveFile.findFastByID(stationID).getSectionNoTags();
                core.profileController.listLineseries.add(ls);
                // Progress compares series added so far with the number of section names.
                updateProgress(core.profileController.listLineseries.size(),caveFile.getListSectionNames().size());
            }
        }

        public CaveFile getCaveFile() {
            return caveFile;
        }

        void setCaveFile(CaveFile caveFile) {
            this.caveFile = caveFile;
        }
    }
}
