/*
 * Generates a random demo cave survey on a background task and then refreshes the map and data
 * views. onRun replaces the shared cave file and hands a task to BuilderContext, which runs
 * buildCave. buildCave seeds three normal distributions from the settings and adds a start
 * station. It then keeps calling growSection, which chains new stations onto a parent station,
 * until the station count reaches the setting. The fields sectionCounter and currentID are shared
 * between buildCave and growSection across those calls.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.types.tools.NormalDistribution;

import java.net.URL;
import java.time.LocalDate;
import java.util.Random;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Slider;
import javafx.scene.paint.Color;

public class DemoBuilderController implements Initializable {
    private final CoreContext core = CoreContext.getInstance();
    /**
     * Length samples also drive the random walk of the left, right, up and down wall distances in
     * growSection.
     */
    private NormalDistribution normalDistributionLength;
    private NormalDistribution normalDistributionAzimut;
    private NormalDistribution normalDistributionDepth;
    /**
     * Used only to name stations "Section n", so it is reset at the start of each build.
     */
    private int sectionCounter = 0;
    /**
     * ID of the last station added; growSection updates it, and buildCave reads it to choose where
     * the next branch starts.
     */
    private int currentID;

    @FXML
    private Slider numberStationSlider;

    @FXML
    private Slider appearanceAverageSlider;

    @FXML
    private Slider randomnessSlider;

    @FXML
    private Slider maxDepthSlider;

    @FXML
    private Slider maxLRUDSlider;

    @FXML
    private ProgressIndicator progressIndicator;

    @FXML
    private Slider shotLengthAverageSlider;

    @FXML
    private CheckBox wallCheckBox;

    @FXML
    void onRun(ActionEvent event) {
        // The file is replaced before the task runs, so buildCave always fills an empty cave.
        core.mainCaveFile = new CaveFile();
        Task<Void> buildCaveTask = new Task<>() {
            @Override
            protected Void call() {
                buildCave();
                return null;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                BuilderContext.getInstance().removeTask(this);
                // UI updates are queued on the FX thread in order: rebuild and redraw, center the
                // map, reset header and filters, then show the map.
                Platform.runLater(() -> {
                    BuilderContext.getInstance().rebuildRedraw();
                    core.mapController.centerView();
                    core.mainController.initHeaderAndDataView();
                    core.dataTableController.resetDataFilters();
                    core.mainController.goToMap();
                });
            }

            @Override
            protected void failed() {
                super.failed();
                BuilderContext.getInstance().removeTask(this);
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                BuilderContext.getInstance().removeTask(this);
            }
        };
        BuilderContext.getInstance().executeTask(buildCaveTask, "BUILDING CAVE");
    }

    /**
     * Initializes the controller class.
     */
    public void initialize(URL url, ResourceBundle rb) {
        //initialization the setting fields
        randomnessSlider.valueProperty().bindBidirectional(core.settings.randomnessDemoBuilderProperty());
        // Bidirectional binding lets the slider changes go straight into settings, and buildCave
        // reads the values back through the settings getters.
        maxDepthSlider.valueProperty().bindBidirectional(core.settings.maxDepthDemoBuilderProperty());
        maxLRUDSlider.valueProperty().bindBidirectional(core.settings.maxLRUDDemoBuilderProperty());
        shotLengthAverageSlider.valueProperty().bindBidirectional(core.settings.shotAverageLengthDemoBuilderProperty());
        numberStationSlider.valueProperty().bindBidirectional(core.settings.numberStationDemoBuilderProperty());
        appearanceAverageSlider.valueProperty().bindBidirectional(core.settings.sectionAverageLengthDemoBuilderProperty());
        wallCheckBox.selectedProperty().bindBidirectional(core.settings.wallDemoBuilderProperty());
    }

    private void buildCave() {
        core.mainCaveFile.setCaveName("DEMO");
        core.mainCaveFile.setUnit("m");

        sectionCounter = 0;

        //init paramètre :
        //--------------------------------------------------------------

        int numberStation = (int) core.settings.getNumberStationDemoBuilder();
        double randomness = core.settings.getRandomnessDemoBuilder();
        double averageLength = core.settings.getShotAverageLengthDemoBuilder();

        // Standard deviations scale with randomness; with average 5 and randomness 0.2, length sd
        // is 1 and azimuth sd is 36 degrees.
        normalDistributionLength = new NormalDistribution(System.nanoTime(), averageLength, averageLength * randomness);
        normalDistributionAzimut = new NormalDistribution(System.nanoTime() * System.nanoTime(), 0, 180 * randomness);
        normalDistributionDepth = new NormalDistribution(System.nanoTime() * System.nanoTime() * System.nanoTime(), 0, 10 * randomness);

        //lets start:
        //--------------------------------------------------------------

        int startid = makeStart();

        //fix it to the center:
        core.mainCaveFile.findFastByID(startid).setLatitude(0);
        // The start station is anchored at latitude and longitude 0, and the rest of the cave is
        // laid out relative to it.
        core.mainCaveFile.findFastByID(startid).setLongitude(0);

        currentID = 0;
        int lowestID = 0;
        Random rand = new Random();
        growSection(core.mainCaveFile.findFastByID(startid), 0, 0);

        // The count is checked only between sections, so the final total can pass numberStation by
        // part of a section.
        while (core.mainCaveFile.getSurveyData().size() < numberStation) {

            int highestID = currentID;
            // A branch start is picked from the ID range between the end of the section before
            // last and the end of the last one. For example, after sections ending at IDs 10 and
            // 20, it is picked in 10..20.
            int sectionStartID = rand.nextInt((highestID - lowestID) + 1) + lowestID;

            lowestID = currentID;
            // The branch starts at a random heading and keeps its parent's depth, so it joins the
            // parent without a vertical jump.
            growSection(core.mainCaveFile.findByID(sectionStartID), rand.nextInt(360), core.mainCaveFile.findByID(sectionStartID).getDepth());
            // Progress is the share of target stations made so far; 150 of 300 gives 0.5.
            Platform.runLater(() -> progressIndicator.setProgress((double) core.mainCaveFile.getSurveyData().size() / numberStation));
        }

    }

    /**
     * Parent -1 and type START mark this as the root station, with zero length and depth.
     */
    private int makeStart() {
        return core.mainCaveFile.addStation("Start", "Ariane", LocalDate.now(), "", 0,
                0, 0, 0,
                -1, -1, TypeShot.START.name(), Color.AQUA,
                0, 0, 0, 0,
                0, 0, "",
                ProfileType.VERTICAL.name(), true);
    }

    private void growSection(SurveyData start, int azimut, double startdepth) {
        int counter = 0;

        sectionCounter++;
        int length = (int) core.settings.getSectionAverageLengthDemoBuilder();

        double currentdepth = startdepth;
        double currentAzimut = azimut;

        Random rand = new Random();
        // One random color per section makes each branch distinct on the map.
        Color currentColor = Color.rgb(rand.nextInt(256), rand.nextInt(256), rand.nextInt(256));

        double maxDepth = core.settings.getMaxDepthDemoBuilder();
        double maxLRUD = core.settings.getMaxLRUDDemoBuilder();

        // Each new station's parent is the previous currentID, so a section forms one chain
        // starting at start.
        currentID = start.getID();

        double deltaAzimut;
        double currentlength;
        double deltaDepth;
        double currentLeft = 5;
        double currentRight = 5;
        double currentUp = 5;
        double currentDown = 5;
        double deltaLeft;
        double deltaRight;
        double deltaUp;
        double deltaDown;

        while (counter < length) {

            deltaAzimut = normalDistributionAzimut.sample();
            currentAzimut += deltaAzimut;

            // Length is floored at 2, so currentlength - 1 is at least 1 and the depth clamp below
            // stays positive.
            currentlength = Math.max(2, normalDistributionLength.sample());
            deltaDepth = normalDistributionDepth.sample();
            // Limits the depth change to below the shot length. For example, a length of 4 turns a
            // sample of -5 into -3.
            if (Math.abs(deltaDepth) >= currentlength - 1)
                deltaDepth = Math.signum(deltaDepth) * (currentlength - 1);
            currentdepth += deltaDepth;
            // Depth stays between 0 and maxDepth.
            currentdepth = Math.max(0, Math.min(maxDepth, currentdepth));

            deltaLeft = normalDistributionLength.sample();
            // Wall distances start at 5 and random-walk within 0..maxLRUD. The sample is drawn
            // even when walls are off, in which case the value is 0.
            currentLeft =core.settings.isNotWallDemoBuilder() ? 0: Math.max(0, Math.min(maxLRUD, currentLeft + deltaLeft));
            deltaRight = normalDistributionLength.sample();
            currentRight = core.settings.isNotWallDemoBuilder() ? 0: Math.max(0, Math.min(maxLRUD, currentRight + deltaRight));

            deltaUp = normalDistributionLength.sample();
            currentUp = core.settings.isNotWallDemoBuilder() ? 0: Math.max(0, Math.min(maxLRUD, currentUp + deltaUp));

            deltaDown = normalDistributionLength.sample();
            currentDown = core.settings.isNotWallDemoBuilder() ? 0: Math.max(0, Math.min(maxLRUD, currentDown + deltaDown));

            // Azimuth, length, depth and wall distances are truncated to int when stored.
            currentID = core.mainCaveFile.addStation("Section " + sectionCounter, "Ariane", LocalDate.now(), "", (int) currentAzimut,
                    (int) currentlength, -1,
                    (int) currentdepth,
                    currentID, -1, TypeShot.REAL.name(), currentColor,
                    0, 0,(int) currentLeft, (int) currentRight,
                    (int) currentUp, (int) currentDown, "",
                    ProfileType.VERTICAL.name(), false);
            counter++;
        }

    }


}
