/*
 * Drives the main window: initialize registers the injected sub-controllers in the shared
 * CoreContext singleton, prepares the app directories, the license check, the split-pane and video
 * layout, and then loads any file given on the command line. Opening, merging, saving and
 * exporting all work on core.mainCaveFile; each loader replaces it with a new CaveFile and then
 * refreshes the views through initHeaderAndDataView and postLoadActions, and some imports run as
 * builder tasks whose success handlers do that refresh. Undo points are snapshots of the cave file
 * handed to UndoRedo, and the undo and redo buttons are kept in step with it. Plugins from the
 * plugin container are wired into the toolbar, the left tabs and the menus by updateUIforPlugin.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.Ariane;
import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.LicenseContext;
import com.garribex.ariane.UpdateContext;
import com.garribex.ariane.controller.utils.GifSequenceWriter;
import com.garribex.ariane.controller.utils.UndoRedo;
import com.garribex.ariane.plugin.api.DataServerCommands;
import com.garribex.ariane.plugin.api.Plugin;
import com.garribex.ariane.plugin.api.PluginInterface;
import com.garribex.ariane.plugin.api.TranslationPlugin;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.api.StationInterface;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cuda.CUDASolvers;
import com.garribex.satellite.SatelliteImage;
import com.garribex.types.Constant;
import com.garribex.types.ToolType;
import com.garribex.types.tools.Profiling;

import jakarta.xml.bind.JAXBException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.media.MediaView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Mainly contains the handlers associated with the main window UI events.
 */
public final class MainController implements Initializable {

    /**
     * Shared logger for the handlers here; it is looked up under the CoreContext class name, so
     * its records appear under that logger's name and configuration.
     */
    private static final Logger LOGGER = Logger.getLogger(CoreContext.class.getName());

    /**
     * Width in pixels of the left tab pane when it is collapsed to its tab headers. It is also
     * added to a panel's minimum width when a panel opens, so the headers stay visible beside the
     * panel.
     */
    private static final int LEFTTABPANEMINWIDTH = 22;
    /**
     * Pixel width allowed for the split pane divider. It is added to the left pane width when that
     * width is turned into a divider fraction.
     */
    private static final int SPLITPANE_DIVIDER_WIDTH = 4;

    /**
     * Target size of the longer side of each GIF frame. The map pane's longer side is scaled to
     * this value, so an 800 x 600 pane gives a magnifying factor of 1024 / 800 = 1.28.
     */
    private static final int GIF_SNAPSHOTSIZE = 1024; // in pixels 
    /**
     * Length of the depth-threshold GIF sequence in seconds. Together with GIF_FPS_DEPTHTHR it
     * sets how many depth steps the sweep is cut into: 10 * 5 = 50 steps.
     */
    private static final double GIF_DURATION = 10d; //in s
    /**
     * Frames per second for the depth-threshold GIF. Multiplied by GIF_DURATION it is the divisor
     * of the depth range in onExportGIFThreshold.
     */
    private static final double GIF_FPS_DEPTHTHR = 5d; 
    private static final double GIF_FPS_TIME =   2d; 
    
    /**
     * Largest divider position the left pane may take, as a fraction of the split pane width. The
     * divider listener in initialize snaps any larger value back, so the left pane never covers
     * more than half the window.
     */
    private static final double MAXSPLITPANEDIVIDER =0.5d;


    /**
     * Returns the text after the last dot of a name, with its case kept: "cave.tmlu" gives "tmlu"
     * and "a.b.tml" gives "tml". A name with no dot gives "", and callers then fall into their
     * default or non-matching branch.
     */
    private static String getFileExtension(String fileName) {
        int lastIndexOf = fileName.lastIndexOf(".");
        if (lastIndexOf == -1) {
            return ""; // empty extension
        }
        return fileName.substring(lastIndexOf+1);
    }

    /**
     * Same rule as the String overload, applied to the last path element only. Dots in parent
     * folder names therefore never count, so "/data.v2/cave" gives "".
     */
    private static String getFileExtension(File file) {
        String fileName = file.getName();
        int lastIndexOf = fileName.lastIndexOf(".");
        if (lastIndexOf == -1) {
            return ""; // empty extension
        }
        return fileName.substring(lastIndexOf+1);
    }

    /* Own variables */
    private final BuilderContext builder = BuilderContext.getInstance();
    /**
     * CoreContext holds the current cave file, the settings, the filter array and every registered
     * controller. Nearly every handler here reads or replaces state through it.
     */
    private final CoreContext core = CoreContext.getInstance();
    private final UpdateContext update = UpdateContext.getInstance();
    private final LicenseContext license = LicenseContext.getInstance();

    public HBox headerToolBox;
    public BorderPane getRoot() {
        return root;
    }

    // used to show video
    MediaView mediaView = new MediaView();
    /**
     * Holds the MediaView for linked video. It is moved between the 2D and 3D map panes, and
     * videoControlHBox is bound to its visibility.
     */
    BorderPane videoBorderPane = new BorderPane();
    
    // set to true if in show video mode
    static boolean showLinkedVideo = false;

    // set to true if in video edit mode
    static boolean showVideoLinkSets = false;
    

// Core functions
    /**
     * Reset everything to zero.
     */
    void loadEmptyProject() {
        // A fresh CaveFile is installed before rebuildRedraw, so the redraw and the table and
        // filter resets that follow all see an empty project rather than the old data.
        core.mainCaveFile = new CaveFile();
        builder.rebuildRedraw();
        
        core.dataTableController.resetDataTableViewContent();
        core.dataTableController.resetDataFilters();
        core.dataWizardController.resetDataWizard();
        core.resetFilterArrayToTrue();
        
        displayHeader();

        clearMaps();
        // Undo history is cleared last, so earlier snapshots of the discarded project cannot be
        // restored into the empty one.
        resetUndoRedo();
    }

    /**
     * Clears the UndoRedo history and disables both buttons, because nothing is left to step back
     * or forward to.
     */
    private void resetUndoRedo() {
        UndoRedo.reset();
        redoImageButton.setDisable(true);
        undoImageButton.setDisable(true);
    }

    /**
     * The left tab that was selected before the current change. The left tab listener reads it to
     * decide whose divider position to save before it switches panels.
     */
    private Tab formerSelectedLeftTab;
    /**
     * Remembered divider fraction for the aggregator panel. It stays NOT_DEFINED_POSITION until
     * the user first leaves that tab; until then the panel's preferred width decides the position.
     */
    private double aggregatorSplitPosition = com.garribex.ariane.Constant.NOT_DEFINED_POSITION;
    private double dataMixerSplitPosition = com.garribex.ariane.Constant.NOT_DEFINED_POSITION;
    private double complexProfileSplitPosition = com.garribex.ariane.Constant.NOT_DEFINED_POSITION;

    @FXML HBox filterTagHBox;
    @FXML Label filteredItemLabel;

    @FXML ToggleButton editModeCheckBox;
    @FXML ToggleButton presentationModeCheckBox;
    @FXML Slider linkedVideoTimeSlider;
    @FXML Label videoTimeLabel;
    @FXML Button playPauseLinkedVideoButton;
    
    @FXML SplitPane mainSplitPane;
    @FXML private ToggleButton videoSoundToggleButton;
    
    @FXML private Menu pluginMenu;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // initialize may be called more than once; the flag set at its end makes every later call
        // return here without registering listeners and bindings a second time.
        if (isInitialized) {
            return;
        }
        /* Register controllers */
        core.reportController = reportController;
        // Every controller is registered in the core singleton before anything else runs, because
        // the steps below, such as updateUIFromSettings and the edit-mode binding, reach the
        // controllers through core rather than through the injected fields.
        core.mainController = this;
        core.statisticsController = statisticsController;
        core.profileController = profileController;
        core.dataToolController = dataToolController;
        core.dataWizardController = dataWizardController;
        core.dataTableController = dataTableController;
        core.map3DController = map3DController;
        core.mapController = mapController;
        core.aggregatorController = aggregatorController;
        core.dataMixerController = dataMixerController;
        core.complexProfileController = complexProfileController;

        /* Core */
        core.mainCaveFile = new CaveFile();
        
        /* init App directories */        
        initAppDirectories();
        // Runs after registration, since it calls core.mapController and core.map3DController,
        // which are null until the block above has run.
        updateUIFromSettings();
        
        memoryStateLabel.setOnMouseClicked(e -> setSystemInfo());
        mainTabPane.getStyleClass().add("floating");
        
        leftTabPane.getStyleClass().add("floating");
        // The task name label and the cancel button follow the progress bar's visibility, so
        // showing or hiding the progress bar also shows or hides both of them.
        taskNameLabel.visibleProperty().bind(progressIndicator.visibleProperty());
        cancelTaskButton.visibleProperty().bind(progressIndicator.visibleProperty());
        
        core.resetFilterArrayToTrue();

        mainTabPane.getSelectionModel().selectedItemProperty()
                .addListener(onSelectedTabChanged());
        
        // The filter tag bar is shown only while the core reports filtered data, so no code needs
        // to toggle it by hand.
        filterTagHBox.visibleProperty().bind(core.dataFilteredProperty());
        
        // What to do if other selected tab is selected
        leftTabPane.getSelectionModel().selectedIndexProperty().addListener(getLeftTabPaneChangeListener());
        
        // The window opens with the left pane collapsed: the collapse tab is selected and the min
        // and max width are both pinned to the header width.
        leftTabPane.getSelectionModel().select(collapseTab);
        leftTabPane.setMinWidth(LEFTTABPANEMINWIDTH);
        leftTabPane.setMaxWidth(LEFTTABPANEMINWIDTH);
        
        // Video controls appear only while the video pane itself is visible.
        videoControlHBox.visibleProperty().bind(videoBorderPane.visibleProperty());

        // show edit anchor pane only in edit mode
        core.mapController.editModeAnchorPane.visibleProperty().bind(editModeCheckBox.selectedProperty());
        
        // Keep left tab pane width when the split pane is resized
        mainSplitPane.widthProperty().addListener((observable, oldWidth, newWidth) -> {
            // When the window is resized, the divider is recomputed so that the open left panel
            // keeps its pixel width instead of its fraction. For example, a 300 px pane plus the 4
            // px divider in a 1200 px split pane gives 304 / 1200, about 0.253.
            if (collapseTab.isSelected()) {
                mainSplitPane.setDividerPosition(0, 0.0);
            } else if (aggregatorTab.isSelected()) {
                mainSplitPane.setDividerPosition(0, (leftTabPane.getWidth() + SPLITPANE_DIVIDER_WIDTH) / mainSplitPane.getWidth());
            } else if (dataMixerTab.isSelected()) {
                mainSplitPane.setDividerPosition(0, (leftTabPane.getWidth() + SPLITPANE_DIVIDER_WIDTH) / mainSplitPane.getWidth());
            } else if (complexProfileTab.isSelected()) {
                mainSplitPane.setDividerPosition(0, (leftTabPane.getWidth() + SPLITPANE_DIVIDER_WIDTH) / mainSplitPane.getWidth());
            }
        });
        
        // Limit the left pane to half of the split pane
        (mainSplitPane.getDividers().get(0)).positionProperty().addListener((observable, oldPosition, newPosition) -> {
            // Any move past half the width is reset to MAXSPLITPANEDIVIDER. Setting the position
            // fires this listener again, but 0.5 is not above the limit, so the second call does
            // nothing.
            if (newPosition.doubleValue() > MAXSPLITPANEDIVIDER) {
                mainSplitPane.setDividerPosition(0, MAXSPLITPANEDIVIDER);
            }
        });
        
        // Old cache files are removed before the license check starts, so this cleanup runs even
        // when the license check later exits the program.
        initCacheSatellite();
        initLicense();
        
        // hide OS buttons on Mac
        if (System.getProperty("os.name").contains("Mac")) {
            // Hides the in-window window buttons when the "os.name" system property contains
            // "Mac".
            buttonContainer.setVisible(false);
        }
        
        // Deactivate 3D if not supported
        if (!core.support3D) {
            // Without 3D support the 3D tab is removed, so any later check of
            // map3DTab.isSelected() returns false.
            mainTabPane.getTabs().remove(map3DTab);
        }
        builder.initACosTable();
        
        // The redraw controls are disabled whenever the progress bar is visible, which blocks a
        // new redraw while a task is still running.
        core.displayToolController.redrawContainerVBox.disableProperty().bind(core.mainController.progressIndicator.visibleProperty());
        
        // tricky part to catch undo value
        LinkProperties.createUndoTriggerProperty().addListener(onCreateUndo());
        
        /**
         * Display action pane if forced in settings.
         */
        if (core.settings.isActionDataPaneLock()) {
            // When the settings lock the action data pane open, it is shown from startup.
            core.actionPaneController.showStationActionPane();
        }
        setSystemInfo();
        
        // video layout
        videoBorderPane.setVisible(false);
        videoBorderPane.setCenter(mediaView);
        // The video keeps the width of the 2D map pane minus the edit-mode panel and a fixed
        // margin, and the full pane height, so it resizes with the map.
        mediaView.fitWidthProperty().bind(core.mapController.mainMapPane.widthProperty().subtract(core.mapController.editModeAnchorPane.widthProperty()).subtract(40));
        mediaView.fitHeightProperty().bind(core.mapController.mainMapPane.heightProperty());
        
        // The video pane starts inside the 2D map pane; the tab listener moves it to the 3D pane
        // when that tab is selected.
        getVideoPanein2DMapPane();
        
        // Load the file passed as an argument
        // of the program once the initialisation of the software is finished
        
        loadCommandLineFile();
        // The flag is set only after the command-line load has been queued, so the load itself
        // runs after initialize has returned.
        isInitialized = true;
        
    }

    /**
     * Handle scene keyboard pressed event.
     *
     * @return
     */
    public EventHandler<? super KeyEvent> onSceneKeyPressed() {
        // Keys are passed on to the 3D controller only when the event targets the main tab pane
        // and the 3D tab is open; all other key presses are ignored here.
        return e -> {
            if (e.getTarget() == mainTabPane) {
                if (map3DTab.isSelected()) {
                    core.map3DController.onSceneKeyPressed(e);
                }
            }
        };
    }

    private ChangeListener<Number> getLeftTabPaneChangeListener() {
        // Switches the left panel by tab index. Each case attaches only its own panel's content
        // and empties the others, saves the divider position of the tab being left, then restores
        // this tab's saved position or, the first time, its preferred width divided by the split
        // pane width, for example 360 / 1200 = 0.3.
        return (observable, oldValue, newValue) -> {
            switch (newValue.intValue()) {
                // Index 0 is treated as the collapse tab: the divider goes to 0 and the pane is
                // pinned to the header width.
                case 0:
                    // Disable other tab elements
                    aggregatorTab.setContent(null);
                    dataMixerTab.setContent(null);
                    complexProfileTab.setContent(null);
                    
                    // The position is saved before the divider moves to 0, otherwise the value
                    // stored for the panel being left would be the collapsed 0.
                    if ((formerSelectedLeftTab != null) && (formerSelectedLeftTab == aggregatorTab)) {
                        aggregatorSplitPosition = mainSplitPane.getDividerPositions()[0];
                    } else if ((formerSelectedLeftTab != null) && (formerSelectedLeftTab == dataMixerTab)) {
                        dataMixerSplitPosition = mainSplitPane.getDividerPositions()[0];
                    } else if ((formerSelectedLeftTab != null) && (formerSelectedLeftTab == complexProfileTab)) {
                        complexProfileSplitPosition = mainSplitPane.getDividerPositions()[0];
                    }
                    
                    mainSplitPane.setDividerPosition(0, 0d);
                    formerSelectedLeftTab = collapseTab;
                    leftTabPane.setMinWidth(LEFTTABPANEMINWIDTH);
                    leftTabPane.setMaxWidth(LEFTTABPANEMINWIDTH);
                    break;
                case 1:
                    // Disable other tab elements
                    aggregatorTab.setContent(core.aggregatorController.aggregatorAnchorPane);
                    dataMixerTab.setContent(null);
                    complexProfileTab.setContent(null);
                    
                    if ((formerSelectedLeftTab != null) && (formerSelectedLeftTab == aggregatorTab)) {
                        aggregatorSplitPosition = mainSplitPane.getDividerPositions()[0];
                    } else if ((formerSelectedLeftTab != null) && (formerSelectedLeftTab == dataMixerTab)) {
                        dataMixerSplitPosition = mainSplitPane.getDividerPositions()[0];
                    } else if ((formerSelectedLeftTab != null) && (formerSelectedLeftTab == complexProfileTab)) {
                        complexProfileSplitPosition = mainSplitPane.getDividerPositions()[0];
                    }
                    mainSplitPane.setDividerPosition(0, 
                            (aggregatorSplitPosition == com.garribex.ariane.Constant.NOT_DEFINED_POSITION) ? (core.aggregatorController.aggregatorAnchorPane.getPrefWidth()
                                    / mainSplitPane.getWidth()) : aggregatorSplitPosition);
                    formerSelectedLeftTab = aggregatorTab;
                    // The minimum width leaves room for the panel's own minimum plus the tab
                    // headers and the divider; a max width of -1, Region.USE_COMPUTED_SIZE, lets
                    // the pane grow again after being pinned.
                    leftTabPane.setMinWidth(core.aggregatorController.aggregatorAnchorPane.getMinWidth() 
                            + LEFTTABPANEMINWIDTH + SPLITPANE_DIVIDER_WIDTH);
                    leftTabPane.setMaxWidth(-1d);
                    
                    break;
                case 2:
                    // Same steps as case 1 for the data mixer panel, with its own remembered
                    // position field.
                    aggregatorTab.setContent(null);
                    complexProfileTab.setContent(null);
                    dataMixerTab.setContent(core.dataMixerController.dataMixerAnchorPane);
                    if ((formerSelectedLeftTab != null) && (formerSelectedLeftTab == aggregatorTab)) {
                        aggregatorSplitPosition = mainSplitPane.getDividerPositions()[0];
                    } else if ((formerSelectedLeftTab != null) && (formerSelectedLeftTab == dataMixerTab)) {
                        dataMixerSplitPosition = mainSplitPane.getDividerPositions()[0];
                    } else if ((formerSelectedLeftTab != null) && (formerSelectedLeftTab == complexProfileTab)) {
                        complexProfileSplitPosition = mainSplitPane.getDividerPositions()[0];
                    }
                    mainSplitPane.setDividerPosition(0, dataMixerSplitPosition == com.garribex.ariane.Constant.NOT_DEFINED_POSITION ? 
                            core.dataMixerController.dataMixerAnchorPane.getPrefWidth() / mainSplitPane.getWidth() : dataMixerSplitPosition);
                    formerSelectedLeftTab = dataMixerTab;
                    leftTabPane.setMinWidth(core.dataMixerController.dataMixerAnchorPane.getMinWidth() 
                            + LEFTTABPANEMINWIDTH + SPLITPANE_DIVIDER_WIDTH);
                    leftTabPane.setMaxWidth(-1d);
                    break;
                case 3:
                    // Same steps for the complex profile panel, whose content is its split pane.
                    aggregatorTab.setContent(null);
                    complexProfileTab.setContent(core.complexProfileController.getComplexProfileSplitPane());
                    dataMixerTab.setContent(null);
                    if ((formerSelectedLeftTab != null) && (formerSelectedLeftTab == aggregatorTab)) {
                        aggregatorSplitPosition = mainSplitPane.getDividerPositions()[0];
                    } else if ((formerSelectedLeftTab != null) && (formerSelectedLeftTab == dataMixerTab)) {
                        dataMixerSplitPosition = mainSplitPane.getDividerPositions()[0];
                    } else if ((formerSelectedLeftTab != null) && (formerSelectedLeftTab == complexProfileTab)) {
                        complexProfileSplitPosition = mainSplitPane.getDividerPositions()[0];
                    }
                    mainSplitPane.setDividerPosition(0, complexProfileSplitPosition == com.garribex.ariane.Constant.NOT_DEFINED_POSITION ? core.complexProfileController
                            .getComplexProfileSplitPane().getPrefWidth() / mainSplitPane.getWidth() : complexProfileSplitPosition);
                    formerSelectedLeftTab = complexProfileTab;
                    leftTabPane.setMinWidth(core.complexProfileController
                            .getComplexProfileSplitPane().getMinWidth() + LEFTTABPANEMINWIDTH + SPLITPANE_DIVIDER_WIDTH);
                    leftTabPane.setMaxWidth(-1d);
                    break;
                default:
                    // Any other selected index gets a fixed minimum width and no pinned maximum;
                    // no content is set and no divider position is saved here.
                    leftTabPane.setMinWidth(346d);
                    leftTabPane.setMaxWidth(-1d);
                    break;
            }
        };
    }
    
    private void loadCommandLineFile() {
        // Only acts when a path was passed on the command line. runLater delays the load until the
        // current UI work is done, and any failure is dropped, so a bad argument only leaves the
        // app with an empty project.
        if (Ariane.fileToLoad != null) {
            Platform.runLater(() -> {
                try {
                    loadListFiles(List.of(new File(Ariane.fileToLoad)));
                } catch (Exception ignored) {
                }
            });
        }
    }

    private ChangeListener<? super Boolean> onCreateUndo() {
        // The trigger is set back to false after use. A ChangeListener fires only on a change of
        // value, so without this reset a second request to record an undo point would not fire.
        return (observable, oldValue, newValue) -> {
            if (newValue) {
                createUndo("");
                LinkProperties.setCreateUndoTrigger(false);
            }
        };
    }

    /**
     * Creates the root directory and then its Cache subfolder. mkdir makes one level only, so this
     * order is needed, and the cache folder is what initCacheSatellite lists.
     */
    private void initAppDirectories() {
        // Create Ariane root directory if not exist
        File rootDirectory = new File(Constant.ARIANE_ROOT_DIR);
        if (!rootDirectory.exists()) {
            rootDirectory.mkdir();
        }
        File cacheDirectory = new File(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "Cache");
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdir();
        }
    }

    /**
     * Installation barrier
     */
    private void initLicense() {

        // The map loading indicator is shown before the license steps, which run later through
        // runLater.
        core.mapController.loadingProgressIndicator.setVisible(true);

        /* Load Licensing */
        Platform.runLater(() -> {
            // An empty offlineBarrier result exits the program. true runs the license barrier and
            // then the update check. false skips both and lets the app go on. Any exception in
            // these steps is logged and also exits.
            try {
                license.getInstallToken();
                Optional<Boolean> isOnline = license.offlineBarrier();

                if (isOnline.isPresent()) {
                    if (isOnline.get()) {
                        license.licenseBarrier();
                        update.checkForUpdate();
                    }
                } else {
                    System.exit(0);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                System.exit(0);
            }
        });
    }

    /**
     * Delete satellite images from the cache directory, older than 30 days.
     */
    private void initCacheSatellite() {
        // listFiles returns null when the folder is missing or cannot be read; the null check then
        // skips the cleanup.
        File[] files = new File(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "Cache").listFiles();

        if (files != null) {
            for (File cacheFile : files) {
                // lastModified is in milliseconds, convert it to days
                if ((LocalDate.now().toEpochDay() - cacheFile.lastModified() / 86_400_000L > 30) && !cacheFile.getName().contains("-0")) {
                    cacheFile.delete();
                }
            }
        }
    }

    /**
     * Reset view elements to match new data.
     */
    void initHeaderAndDataView() {
        
        // The header is refreshed before the table is rebuilt. This is the shared view refresh
        // that loaders call after they replace core.mainCaveFile.
        displayHeader();

        core.dataTableController.resetDataTableViewContent();
        core.dataTableController.buildMainCaveTableView();
    }

    /**
     * Fill the header elements.
     */
    public void displayHeader() {
        // The data wizard counts the project as defined only when the cave has a non-null,
        // non-empty name and a unit. A cave with a name but no unit still counts as undefined.
        core.dataWizardController.dataWizardProjectDefined(core.mainCaveFile.getCaveName() != null
                && !core.mainCaveFile.getCaveName().isEmpty()
                && core.mainCaveFile.getUnit() != null);

        caveNameLabel.setText(core.mainCaveFile.getCaveName());

        // The azimuth label shows "(magN)" or "(geoN)" from the file's magnetic flag.
        azimuthTypeLabel.setText((core.mainCaveFile.getUseMagneticAzimuth() ? "(magN)" : "(geoN)"));

        // The unit label stays empty until both the name and the unit are set, matching the wizard
        // test above; a unit of "m" with a name shows "(m)".
        if ((core.mainCaveFile.getUnit() == null) || (core.mainCaveFile.getCaveName() == null)
                || core.mainCaveFile.getCaveName().isEmpty()) {
            unitLabel.setText("");
        } else {
            unitLabel.setText("(" + core.mainCaveFile.getUnit() + ")");
        }

        geocodeLabel.setText(core.mainCaveFile.getGeoCoding());
    }

    /**
     * Apply static properties to the UI. Can be called when user load settings
     * or class initializer.
     */
    private void updateUIFromSettings() {

        // Pushes the stored settings into the 2D and 3D map controllers. It runs both at startup
        // and after default settings are restored.
        core.mapController.updateUIMapFromSettings();
        core.map3DController.updateUIMap3DFromSettings();
    }

    public void showProgressIndicator() {
        // Each show or hide also refreshes the memory label, so the figures are updated around
        // every long task.
        progressIndicator.setVisible(true);
        setSystemInfo();
    }

    public void hideProgressIndicator() {
        progressIndicator.setVisible(false);
        setSystemInfo();
    }

    public void setSystemInfo() {
        // The text is set through runLater, so this method can be called from background threads.
        // Dividing by 1,048,576 turns bytes into mebibytes: a 268,435,456-byte heap prints as 256,
        // padded to six characters by %6.0f.
        Platform.runLater(() -> {
            memoryStateLabel.setText(String.format("%6.0f : %6.0f Mo ( %d cores )(%s)",
                    Runtime.getRuntime().totalMemory() / 1048576d,
                    Runtime.getRuntime().maxMemory() / 1048576d,
                    Runtime.getRuntime().availableProcessors(),
                    CUDASolvers.useCUDA ? ("-CUDA ON-") : ("-CUDA OFF-")));
        });
    }

    public void hideBusyIndicator() {
        // Unlike hideProgressIndicator, this also clears the task name and does not refresh the
        // memory label.
        taskNameLabel.setText("");
        progressIndicator.setVisible(false);
    }

    /**
     * Handle open file menu item event.
     *
     * @param event
     */
    @FXML
    private void onOpenFile(ActionEvent event) {
        // Pick a file
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open File");
        // The initial folder is set only when the remembered folder still exists. Any exception
        // while building the filters is logged, and the dialog still opens.
        try {
            if (new File(core.settings.lastFolder).exists()) {
                fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
            }
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_TML_TMLU);
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_AGGREGATION);
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_DAT);
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_XLSX);
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_TRO);
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_SRV);
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_WPJ);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        }

        List<File> listFile = fileChooser.showOpenMultipleDialog(root.getScene().getWindow());

        // The dialog returns null on cancel, and an empty list is treated the same way, so nothing
        // changes in either case.
        if (listFile != null && !listFile.isEmpty()) {

            if (Constant.PROFILING_CORE) {
                Profiling.startTimer();
            }

            // The undo point is taken before the current project is replaced, so undo can bring
            // the previous data back. createUndo does nothing when there is no data yet.
            createUndo("Open File");

            core.settings.lastFolder = listFile.get(0).getParent();

            // Open file after flushing fileChooser out
            Platform.runLater(() -> {
                // The load is queued with runLater so the file dialog can close before the
                // possibly long load starts on the UI thread.
                loadListFiles(listFile);
            });
        }
    }

    private void loadListFiles(List<File> listFile) {
        // Only the first file's extension picks the loader, upper-cased so "Cave.Tml" matches
        // "TML". For SRV every listed file is imported; for the other types extra files only cause
        // a warning.
        String extension = getFileExtension(listFile.get(0)).toUpperCase();
        switch (extension) {
            case "TML":
            case "TMLU": 
                try {
                    if (Constant.PROFILING_CORE) {
                        Profiling.startClock("loadTMLFile");
                    }
                    alertOnlyOneFile(listFile);
                    // After a TML load the view switches to the 2D map. A failure shows a modal
                    // error alert owned by the main window.
                    loadTMLFile(listFile.get(0));
                    goToMap();

                    System.gc();

                    if (Constant.PROFILING_CORE) {
                        Profiling.getClock("loadTMLFile", "endLoad");
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                    Alert alert = new Alert(Alert.AlertType.ERROR, "An error occured while loading the file.");
                    alert.initModality(Modality.APPLICATION_MODAL);
                    alert.initOwner(root.getScene().getWindow());
                    alert.getDialogPane().setHeaderText(null);
                    alert.showAndWait();
                }
                break;

            case "DAT": 
                try {
                    alertOnlyOneFile(listFile);
                    loadDATFile(listFile.get(0));
                    goToMap();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                    Alert alert = new Alert(Alert.AlertType.ERROR, "An error occured while loading the file.");
                    alert.initModality(Modality.APPLICATION_MODAL);
                    alert.initOwner(root.getScene().getWindow());
                    alert.getDialogPane().setHeaderText(null);
                    alert.showAndWait();
                }
                break;

            case "TRO": 
                try {
                    alertOnlyOneFile(listFile);
                    loadTROFile(listFile.get(0));
                    goToMap();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                    Alert alert = new Alert(Alert.AlertType.ERROR, "An error occured while loading the file.");
                    alert.initModality(Modality.APPLICATION_MODAL);
                    alert.initOwner(root.getScene().getWindow());
                    alert.getDialogPane().setHeaderText(null);
                    alert.showAndWait();
                }
                break;

            case "SRV":
                try {
                    loadSRVFile(listFile);
                    goToMap();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                    Alert alert = new Alert(Alert.AlertType.ERROR, "An error occured while loading the file.");
                    alert.initModality(Modality.APPLICATION_MODAL);
                    alert.initOwner(root.getScene().getWindow());
                    alert.getDialogPane().setHeaderText(null);
                    alert.showAndWait();
                }
                break;

            case "WPJ":  
                try {
                    alertOnlyOneFile(listFile);
                    loadWPJFile(listFile.get(0));
                    goToMap();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                    Alert alert = new Alert(Alert.AlertType.ERROR, "An error occured while loading the file.");
                    alert.initModality(Modality.APPLICATION_MODAL);
                    alert.initOwner(root.getScene().getWindow());
                    alert.getDialogPane().setHeaderText(null);
                    alert.showAndWait();
                }
                break;

            // The aggregation file is loaded into the static aggregation object instead of
            // replacing the cave file, and the aggregator panel is opened. This branch has no try
            // block, so a load exception reaches the caller.
            case "AGR":

                alertOnlyOneFile(listFile);

                AggregatorController.aggregation.load(listFile.get(0));

                core.aggregatorController.updateUI();
                goToAggregator();
                break;

            case "XLSX":
                try {
                    alertOnlyOneFile(listFile);
                    loadXLSXFile(listFile.get(0));
                    goToMap();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                    Alert alert = new Alert(Alert.AlertType.ERROR, "The Excel sheet is misformatted.");
                    alert.initModality(Modality.APPLICATION_MODAL);
                    alert.initOwner(root.getScene().getWindow());
                    alert.getDialogPane().setHeaderText(null);
                    alert.showAndWait();
                } finally {
                    // The builder is asked to remove a null task whether or not the load succeeds.
                    builder.removeTask(null);
                }
                break;
            default:
                // Do not allow import
                break;
        }
    }

    private void goToAggregator() {
        leftTabPane.getSelectionModel().select(aggregatorTab);
    }
    

    /**
     * Load WPJ files.
     *
     * @param file
     */
    private void loadWPJFile(File file) {

        // A fresh meter-based CaveFile is created and named after the file: "mycave.wpj" becomes
        // "MYCAVE". The import then runs as a builder task, and the header, table and drawing are
        // refreshed only in its success handler.
        core.mainCaveFile = new CaveFile();
        core.mainCaveFile.setUnit(Constant.METERUNIT.getSymbol());

        core.mainCaveFile.setCaveName(file.getName().toUpperCase().replace(".WPJ", ""));

        core.mainCaveFile.initTaskImportSRVFiles(null);
        core.mainCaveFile.loadWPJFile(file);

        // All three handlers are attached before executeTask so that no task outcome can occur
        // without its handler. Failure or cancellation falls back to an empty CaveFile.
        core.mainCaveFile.getImportSRVFilesTask().setOnSucceeded(event1 -> {
            event1.consume();

            initHeaderAndDataView();
            core.mainCaveFile.setGeoCoding("");
            core.mainCaveFile.url = null;

            CaveFile cf = new CaveFile();
            cf.setCaveName(core.mainCaveFile.getCaveName());
            cf.url = core.mainCaveFile.url;
            cf.isDisplayed = false;
            cf.setGeoCoding("");

            core.libraryController.updateProjects();

            postLoadActions();

            builder.removeTask(core.mainCaveFile.getImportSRVFilesTask());

        });
        core.mainCaveFile.getImportSRVFilesTask().setOnFailed(event1 -> {
            core.mainCaveFile = new CaveFile();
            builder.removeTask(core.mainCaveFile.getImportSRVFilesTask());
            event1.consume();
        });
        core.mainCaveFile.getImportSRVFilesTask().setOnCancelled(event1 -> {
            core.mainCaveFile = new CaveFile();
            builder.removeTask(core.mainCaveFile.getImportSRVFilesTask());
            event1.consume();
        });
        builder.executeTask(core.mainCaveFile.getImportSRVFilesTask(), "IMPORTING SRV");
    }

    private void alertOnlyOneFile(List<File> listFile) {
        // Only a warning: the caller still opens the first file after the alert is closed.
        if (listFile.size() > 1) {
            Alert alert = new Alert(Alert.AlertType.WARNING, "Only first selected file will be opened.");
            alert.showAndWait();
        }
    }

    /**
     * Load xlsx files.
     *
     * @param theFile
     */
    private void loadXLSXFile(File theFile) {
        // The XLSX import runs on the calling thread, so the header and views can be refreshed
        // right after it returns. The file path becomes the project URL.
        core.mainCaveFile = new CaveFile();
        core.mainCaveFile.loadXLSXFile(theFile);

        initHeaderAndDataView();
        core.mainCaveFile.setGeoCoding("");
        core.mainCaveFile.url = theFile.getAbsolutePath();

        CaveFile cf = new CaveFile();
        cf.setCaveName(core.mainCaveFile.getCaveName());
        cf.url = core.mainCaveFile.url;
        cf.isDisplayed = false;
        cf.setGeoCoding("");

        core.libraryController.updateProjects();

        postLoadActions();
    }

    /**
     * Load SRV files.
     *
     * @param fileList
     */
    private void loadSRVFile(List<File> fileList) {

        // Every selected SRV file is passed to one import task, and default wall import parameters
        // are set before the task starts. The refresh happens in the success handler. The URL is
        // set to null, so a later save asks for a location.
        core.mainCaveFile = new CaveFile();
        core.mainCaveFile.setUnit(Constant.METERUNIT.getSymbol());

        core.mainCaveFile.initTaskImportSRVFiles(fileList);
        core.mainCaveFile.setDefaultWallImportParameter();

        core.mainCaveFile.getImportSRVFilesTask().setOnSucceeded(event1 -> {
            event1.consume();

            initHeaderAndDataView();
            core.mainCaveFile.setGeoCoding("");
            core.mainCaveFile.url = null;

            CaveFile cf = new CaveFile();
            cf.setCaveName(core.mainCaveFile.getCaveName());
            cf.url = core.mainCaveFile.url;
            cf.isDisplayed = false;
            cf.setGeoCoding("");

            core.libraryController.updateProjects();

            postLoadActions();

            builder.removeTask(core.mainCaveFile.getImportSRVFilesTask());

        });
        core.mainCaveFile.getImportSRVFilesTask().setOnFailed(event1 -> {
            core.mainCaveFile = new CaveFile();
            builder.removeTask(core.mainCaveFile.getImportSRVFilesTask());
            event1.consume();
        });
        core.mainCaveFile.getImportSRVFilesTask().setOnCancelled(event1 -> {
            core.mainCaveFile = new CaveFile();
            builder.removeTask(core.mainCaveFile.getImportSRVFilesTask());
            event1.consume();
        });
        builder.executeTask(core.mainCaveFile.getImportSRVFilesTask(), "IMPORTING SRV");
    }

    /**
     * Load TRO files.
     *
     * @param theFile
     * @throws Exception
     */
    private void loadTROFile(File theFile) throws Exception {

        // The TRO load runs on the calling thread. The unit is set to meters first and the URL to
        // null, so saving this project starts with the save-as dialog.
        core.mainCaveFile = new CaveFile();
        core.mainCaveFile.setUnit(Constant.METERUNIT.getSymbol());
        core.mainCaveFile.loadTROFile(theFile);

        initHeaderAndDataView();
        core.mainCaveFile.setGeoCoding("");
        core.mainCaveFile.url = null;

        CaveFile cf = new CaveFile();
        cf.setCaveName(core.mainCaveFile.getCaveName());
        cf.url = core.mainCaveFile.url;
        cf.isDisplayed = false;
        cf.setGeoCoding("");

        core.libraryController.updateProjects();

        postLoadActions();
    }

    /**
     * Load dat files.
     *
     * @param theFile
     * @throws IOException
     */
    private void loadDATFile(File theFile) throws IOException {

        // Asks for the unit before parsing, so the data is read with the unit already set. NO or
        // CLOSE choose meters; YES, or a dialog closed with no result, chooses feet.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Click <YES> to use feet (ft) or <NO> to change to meter (m).", ButtonType.YES, ButtonType.NO);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(root.getScene().getWindow());
        alert.getDialogPane().setHeaderText(null);

        Optional<ButtonType> result = alert.showAndWait();

        if (result.isPresent() && ((result.get() == ButtonType.NO) || (result.get() == ButtonType.CLOSE))) {
            core.mainCaveFile.setUnit(Constant.METERUNIT.getSymbol());
        } else {
            core.mainCaveFile.setUnit(Constant.FEETUNIT.getSymbol());
        }

        core.mainCaveFile.loadDATFile(theFile);

        initHeaderAndDataView();
        core.mainCaveFile.setGeoCoding("");
        // DAT imports keep their source path as URL, so a plain save goes back to that path.
        core.mainCaveFile.url = theFile.getAbsolutePath();

        CaveFile cf = new CaveFile();
        cf.setCaveName(core.mainCaveFile.getCaveName());
        cf.url = core.mainCaveFile.url;
        cf.isDisplayed = false;
        cf.setGeoCoding("");

        core.libraryController.updateProjects();

        postLoadActions();
    }

    /**
     * Do actions (drawings) with new coming data.
     */
    void postLoadActions() {

        //Update data mode to standard/bigData mode
        builder.setBigDataMode(core.mainCaveFile.getSurveyData().size() > BuilderContext.LIMITBIGDATA);
        core.displayToolController.synchronizeDisplayToggleLabel();

        // bind map3D to cave file settings
        core.map3DController.updateBinding();

        // Rebuilds and redraws everything for the new data. The data filters and the wizard are
        // reset afterwards, so they are built from the new cave file.
        builder.rebuildRedraw(true);

        if (Constant.PROFILING_CORE) {
            Profiling.getClock("loadTMLFile", "rebuildRedraw");
        }

        core.dataTableController.resetDataFilters();
        if (Constant.PROFILING_CORE) {
            Profiling.getClock("loadTMLFile", "resetDataFilters");
        }

        core.dataWizardController.resetDataWizard();
        if (Constant.PROFILING_CORE) {
            Profiling.getClock("loadTMLFile", "resetDataWizard");
        }
    }
    
    /**
     * Load TML file.
     * @param file 
     */
    void loadTMLFile(File file){
        try {
            // Loaders are tried in a chain: the v3 XML reader first; on an IOException or
            // JAXBException the v2 task; and if that task fails, loadTMLLive. Errors from the
            // fallbacks are dropped here.
            loadTMLV3(file, file.getName().endsWith(".tmlu"));
        } catch (IOException | JAXBException e) {
            try {
                loadTMLv2Old(file);
            } catch (Exception ignored) {
            }
        } finally {
            // The file name tooltip is updated only when a URL was set; otherwise it keeps its
            // previous text.
            if (core.mainCaveFile.url != null) {
                fileNameTooltip.setText(core.mainCaveFile.url);
            }
        }

    }

    /**
     * Load TML files before tmlv3.
     *
     * @param file
     * @throws IOException if file not found.
     */
    private void loadTMLv2Old(File file) throws IOException {

        // The stream is left open on purpose: the import task reads it through
        // core.mainCaveFile.inStream, and each of the task's handlers closes it. getNextEntry
        // places the reader at the start of the first zip entry.
        InputStream theFile = new FileInputStream(file.getPath());
        ZipInputStream stream = new ZipInputStream(theFile);
        stream.getNextEntry();

        core.mainCaveFile = new CaveFile();
        core.dataTableController.resetDataTableViewContent();
        core.dataTableController.resetDataFilters();
        core.mainCaveFile.inStream = stream;
        core.mainCaveFile.initTaskImportTMLFileV2();

        core.mainCaveFile.getImportTMLv2FileTask().setOnSucceeded(event1 -> {
            event1.consume();
            initHeaderAndDataView();
            core.libraryController.updateProjects();
            try {
                core.mainCaveFile.inStream.close();
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            postLoadActions();

            builder.removeTask(core.mainCaveFile.getImportTMLv2FileTask());
        });
        core.mainCaveFile.getImportTMLv2FileTask().setOnFailed(event1 -> {
            event1.consume();
            try {
                core.mainCaveFile.inStream.close();
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            core.mainCaveFile = new CaveFile();

            builder.removeTask(core.mainCaveFile.getImportTMLv2FileTask());

            // When the v2 import fails, the same file is retried with the live-serialisation
            // loader as the last attempt.
            try {
                loadTMLLive(file);
            } catch (Exception ignored) {
            }
        });

        core.mainCaveFile.getImportTMLv2FileTask().setOnCancelled(event1 -> {
            event1.consume();
            try {
                core.mainCaveFile.inStream.close();
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            core.mainCaveFile = new CaveFile();
            builder.removeTask(core.mainCaveFile.getImportTMLv2FileTask());
        });
        builder.executeTask(core.mainCaveFile.getImportTMLv2FileTask(), "IMPORTING TML v2");
    }

    /**
     * Load old TML file saved with crude serialisation. Try harder.
     *
     * @param file
     * @throws IOException if file not found.
     */
    private void loadTMLLive(File file) throws IOException {

        // Same pattern as loadTMLv2Old: the zip stream stays open for the task and is closed in
        // each outcome handler. This is the last loader in the chain, so its failure only leaves
        // an empty CaveFile.
        InputStream theFile = new FileInputStream(file.getPath());
        ZipInputStream stream = new ZipInputStream(theFile);
        stream.getNextEntry();

        core.mainCaveFile = new CaveFile();
        core.dataTableController.resetDataTableViewContent();
        core.dataTableController.resetDataFilters();
        core.mainCaveFile.inStream = stream;
        core.mainCaveFile.initTaskImportTMLLiveFile();

        core.mainCaveFile.getImportTMLFileTask().setOnSucceeded(event1 -> {
            event1.consume();
            initHeaderAndDataView();
            core.libraryController.updateProjects();
            try {
                core.mainCaveFile.inStream.close();
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            postLoadActions();

            builder.removeTask(core.mainCaveFile.getImportTMLFileTask());
        });
        core.mainCaveFile.getImportTMLFileTask().setOnFailed(event1 -> {
            event1.consume();
            try {
                core.mainCaveFile.inStream.close();
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            core.mainCaveFile = new CaveFile();

            builder.removeTask(core.mainCaveFile.getImportTMLFileTask());
        });

        core.mainCaveFile.getImportTMLFileTask().setOnCancelled(event1 -> {
            event1.consume();
            try {
                core.mainCaveFile.inStream.close();
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            core.mainCaveFile = new CaveFile();

            builder.removeTask(core.mainCaveFile.getImportTMLFileTask());
        });
        builder.executeTask(core.mainCaveFile.getImportTMLFileTask(), "IMPORTING TML v2");
    }

    /**
     * Load TML files after tmlv3.
     *
     * @param file
     * @param isTMLU
     * @throws IOException if file not found.
     * @throws JAXBException when can't read the file.
     */
    private void loadTMLV3(File file, boolean isTMLU) throws IOException, JAXBException {
        InputStream inputStream = new FileInputStream(file.getPath());
        InputStream stream;

        // A TML file is a zip whose first entry holds the XML, while a TMLU file is the XML
        // itself. The choice comes from the caller's ".tmlu" name check, which is case-sensitive.
        if (!isTMLU) {
            stream = new ZipInputStream(inputStream);
            ((ZipInputStream) stream).getNextEntry();
        } else {
            stream = inputStream;
        }

        core.mainCaveFile = new CaveFile();
        // Only the raw file stream is closed, also when the file cannot be read as v3; closing it
        // also ends the zip wrapper's source.
        try (inputStream) {
            core.mainCaveFile.loadTMLFile(stream, isTMLU);
        }
        // After a successful read the filter array is reset to all-true before the views are
        // built, so no filter from the old project hides the new data.
        core.resetFilterArrayToTrue();

        initHeaderAndDataView();

        // The layers are synced with the file before the overlay and constraint checks below.
        core.layerController.syncWithFile();

        core.mainCaveFile.url = file.getAbsolutePath();
        // Control if Overlay source exists. If not, update with path of TML file.
        core.mainCaveFile.getOverlayElements().forEach(s -> {
            // An overlay whose stored image path no longer exists is pointed next to the TML file:
            // an image named "scan.png" in a project at "/data/cave.tml" becomes "/data/scan.png".
            if (!Files.exists(Paths.get(s.getImagePath()))) {
                s.setImagePath(Paths.get(file.getParent()).resolve(s.getImageName()).toString());
            }
        });
        // Check if constraint layers have rights assigned on derivated layer
        core.mainCaveFile.validateConstraintLayer();

        // Update the list of overlays (option tab of the overlay rectangle tool.)
        core.cartoToolController.updateOverlayList();

        // A library entry mirroring the loaded project (name, URL, geocoding, not displayed) is
        // added. A null geocoding is stored as "".
        CaveFile cf = new CaveFile();
        cf.setCaveName(core.mainCaveFile.getCaveName());
        cf.url = core.mainCaveFile.url;
        cf.isDisplayed = false;
        cf.setGeoCoding(core.mainCaveFile.getGeoCoding() == null ? "" : core.mainCaveFile.getGeoCoding());

        core.libraryController.addProject(cf);
        core.libraryController.updateProjects();

        postLoadActions();
    }


    // Used somewhere to save to correct URL
    @FXML
    private void onSaveAsFile(ActionEvent event) throws IOException {
        // Always opens the chooser and saves the full data set, without the filter.
        saveTMLFile(false);
    }
    
    // Common method for all file saving TML
    private void saveTMLFile(boolean isFiltered) throws IOException {
        // Pick a file
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save TML File");
        try {
            if (new File(core.settings.lastFolder).exists()) {
                fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
            }
            fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_TML, com.garribex.ariane.Constant.EXTFILTER_TMLU);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        }

        // When the current project was a TMLU file, that filter is preselected, so a save-as keeps
        // the format unless the user picks another.
        if (core.mainCaveFile.url != null && core.mainCaveFile.url.toLowerCase().endsWith(".tmlu")) {
            fileChooser.setSelectedExtensionFilter(com.garribex.ariane.Constant.EXTFILTER_TMLU);
        }

        File file = fileChooser.showSaveDialog(root.getScene().getWindow());

        if (file != null) {

            // The filter pattern, e.g. "*.tml", minus its first character gives ".tml". A chosen
            // name "cave" becomes "cave.tml", while "cave.TML" is kept because the test
            // lower-cases the path.
            String extension = fileChooser.getSelectedExtensionFilter().getExtensions().get(0).substring(1);

            if (!file.getPath().toLowerCase().endsWith(extension)) {
                file = new File(file.getPath() + extension);
            }
            core.settings.lastFolder = file.getParent();
            // The project URL is updated before the backup and the write, and both of those use it
            // as the target path.
            core.mainCaveFile.url = file.getPath();
            
            createTimeStampedBackup();
                
            saveTML(isFiltered);
        }
    }


    private void saveTML(boolean filtered) throws IOException {
        // Opening the stream creates or truncates the target before any data is written. Only an
        // exact lower-case "tmlu" extension writes plain XML; every other extension writes a zip
        // with one "Data.xml" entry.
        FileOutputStream outstream = new FileOutputStream(core.mainCaveFile.url);

        String extension = getFileExtension(core.mainCaveFile.url);
        if (extension.equals("tmlu")) {
            try {
                // Save messages are queued with runLater, so they show on the UI thread even when
                // this method runs from a background task such as SaveTMLTask.
                core.mainCaveFile.saveTMLFile(outstream, true, filtered,
                        core.filterArray);

                Platform.runLater(() -> {
                    showMessage("PROJECT SAVED");
                });
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);

                Platform.runLater(() -> {
                    showMessage("ERROR ! NOT SAVED.");
                });
            } finally {
                outstream.close();
            }
        } else {
            ZipOutputStream outstreamzip = new ZipOutputStream(outstream);
            ZipEntry ze = new ZipEntry("Data.xml");
            outstreamzip.putNextEntry(ze);
            try {
                core.mainCaveFile.saveTMLFile(outstreamzip, false, filtered, core.filterArray);

                Platform.runLater(() -> {
                    showMessage("PROJECT SAVED");
                });
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                Platform.runLater(() -> {
                    showMessage("ERROR ! NOT SAVED.");
                });
            } finally {
                // The zip entry and the stream are closed in finally, so the zip is finished even
                // after a failed write.
                outstreamzip.closeEntry();
                outstreamzip.close();
            }
        }
    }

    // Used on save button press
    @FXML
    private void onSaveFile(ActionEvent event) throws IOException {
        // Pick a file
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save TML File");
        try {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
            fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_TML, com.garribex.ariane.Constant.EXTFILTER_TMLU);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        }

        // A project without a URL was never saved or came from a source-less import, so a plain
        // save falls back to the save-as dialog.
        if (core.mainCaveFile.url == null) { // No file was open
            onSaveAsFile(null);
            return;
        }
        
        createTimeStampedBackup();
        
        saveTML(false);
    }
    
    // Backup of previous version with timestamp
    private void createTimeStampedBackup() throws IOException {
        String targetUrl = core.mainCaveFile.url;
        // The backup name is the full target path with the pattern's fourteen digits (year, month,
        // day, hour, minute, second) and ".bak" added, so "cave.tml" becomes "cave.tml" + digits +
        // ".bak".
        targetUrl+=LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        targetUrl+=".bak";
        Path source = Paths.get(core.mainCaveFile.url);
        Path target = Paths.get(targetUrl);
        // The existing file is moved, not copied, so the target path is free for the new write and
        // the old content survives if the save then fails. A first save has no source and skips
        // this.
        if (Files.exists(source)) {
            Files.move(source, target);
        }
    }

    @FXML
    private void onNewFile(ActionEvent event) {
        // Existing data is discarded only after OK; an empty project is reset at once without
        // asking.
        if (core.mainCaveFile.hasData()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "This will discard current data.");
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(root.getScene().getWindow());
            alert.getDialogPane().setHeaderText(null);
            alert.showAndWait()
                    .filter(response -> response == ButtonType.OK)
                    .ifPresent(response -> {
                        loadEmptyProject();
                        System.gc();
                        mainTabPane.getSelectionModel().select(dataWizardTab);
                        core.dataWizardController.resetDataWizardPane();
                    });
        } else {
            loadEmptyProject();
            mainTabPane.getSelectionModel().select(dataWizardTab);
            core.dataWizardController.resetDataWizardPane();
            System.gc();
        }
    }

    /**
     * Merge event (before tmlv3).
     *
     * @param event
     * @throws java.io.IOException
     * @throws jakarta.xml.bind.JAXBException
     */
    @FXML
    private void onMergeFile(ActionEvent event) throws IOException, JAXBException {

        // A merge needs a loaded project to merge into, so it stops with an error when there is
        // none.
        if (!core.mainCaveFile.hasData()) {
            Alert alert = new Alert(Alert.AlertType.ERROR, "No data to merge to.");
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(root.getScene().getWindow());
            alert.getDialogPane().setHeaderText(null);
            alert.showAndWait();
            return;
        }
        // Pick a file
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open File");
        try {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_TML_TMLU);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
        File file = fileChooser.showOpenDialog(root.getScene().getWindow());

        if (file != null) {

            // The undo point is taken once a file has been picked and before merging, so the
            // project before the merge can be restored.
            createUndo("Merge File");

            core.settings.lastFolder = file.getParent();

            AtomicBoolean keepID = new AtomicBoolean(false);
            Alert alertID = new Alert(Alert.AlertType.CONFIRMATION);
            alertID.setTitle("Merge Parameter");
            alertID.setHeaderText("ID");
            alertID.setContentText("Do you want to preserve the station ID of the original file ?");

            // Station IDs are kept only when the answer is OK; cancelling or closing the dialog
            // merges with keepID false.
            alertID.showAndWait().ifPresent((javafx.scene.control.ButtonType rs) -> {
                if (rs == ButtonType.OK) {
                    keepID.set(true);
                }
            });

            // The raw stream is closed by try-with-resources. As in loadTMLV3, a TML file is read
            // through its first zip entry and a TMLU file directly.
            try (InputStream inputStream = new FileInputStream(file.getPath())) {
                InputStream stream;

                boolean isTMLU = file.getName().endsWith(".tmlu");

                if (!isTMLU) {
                    stream = new ZipInputStream(inputStream);
                    ((ZipInputStream) stream).getNextEntry();
                } else {
                    stream = inputStream;
                }

                core.mainCaveFile.mergeTMLFile(stream, null, null,
                        keepID.get());

                // The correction list is emptied after the merge, before the redraw.
                core.mainCaveFile.getListCorrection().clear();

                postLoadActions();
                initHeaderAndDataView();

            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, null, e);
                Alert alert = new Alert(Alert.AlertType.ERROR, "The file could not be merged. Make sure it is a TML file from Ariane v3");
                alert.initModality(Modality.APPLICATION_MODAL);
                alert.initOwner(root.getScene().getWindow());
                alert.getDialogPane().setHeaderText(null);
                alert.showAndWait();
            }
        }
    }

    @FXML
    private void onCollapseWindow(ActionEvent event) {
        Stage stage = (Stage) root.getScene().getWindow();
        stage.setIconified(true);
    }

    @FXML
    private void onPresentationModeAction(ActionEvent event) {
        // Presentation mode moves the active map pane out of its tab's border pane into the root
        // center and removes the header. Only the 2D and 3D map tabs are handled; on other tabs
        // the toggle changes nothing.
        if (presentationModeCheckBox.isSelected()) {
            if (mainTabPane.getSelectionModel().getSelectedItem() == mapTab) {
                mapController.mainMapBorderPane.setCenter(null);
                root.setCenter(mapController.mainMapPane);
                root.setTop(null);
            } else if (mainTabPane.getSelectionModel().getSelectedItem() == map3DTab) {
                map3DController.mainBorderPane.setCenter(null);
                root.setCenter(map3DController.map3DPane);
                root.setTop(null);
            }
        } else {
            if (mainTabPane.getSelectionModel().getSelectedItem() == mapTab) {
                // The root center is cleared first so the map pane is detached from root before it
                // goes back into its own border pane, since a JavaFX node has only one parent at a
                // time.
                root.setCenter(null);
                mapController.mainMapBorderPane.setCenter(mapController.mainMapPane);
                root.setCenter(mainSplitPane);
                root.setTop(headerPane);
            } else if (mainTabPane.getSelectionModel().getSelectedItem() == map3DTab) {
                root.setCenter(null);
                map3DController.mainBorderPane.setCenter(map3DController.map3DPane);
                root.setCenter(mainSplitPane);
                root.setTop(headerPane);
            }
        }
    }

    @FXML
    private void onExitProgram(ActionEvent event) {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Exit Ariane ?");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(root.getScene().getWindow());
        alert.getDialogPane().setHeaderText(null);
        // Platform.exit runs only after OK; any other answer keeps the program running.
        alert.showAndWait()
                .filter(response -> response == ButtonType.OK)
                .ifPresent(response -> Platform.exit());

    }

    /**
     * Screen point where the header drag started, and the stage position at that moment. They are
     * reset on each new drag by the isHeaderDragStarted flag.
     */
    private Point2D startDragHeaderPoint = new Point2D(0.0, 0.0);
    private Point2D startTranslateHeaderPoint = new Point2D(0.0, 0.0);
    /**
     * Set on the first drag event and cleared on mouse release, so the start points are taken once
     * per drag gesture.
     */
    private boolean isHeaderDragStarted;
    private boolean isInitialized;

    /**
     * Same per-gesture logic for resizing from the window corner, with the stage size taken as the
     * start value.
     */
    private boolean isResizingDragStarted = false;
    private Point2D startDragResizePoint;
    private Point2D startTranslateResizePoint;

    @FXML private ReportController reportController;
    @FXML private StatisticsController statisticsController;
    @FXML private ProfileController profileController;
    @FXML private DataToolController dataToolController;
    @FXML private DataWizardController dataWizardController;
    @FXML private DataTableController dataTableController;
    @FXML private Map3DController map3DController;
    @FXML private MapController mapController;
    @FXML private AggregatorController aggregatorController;
    @FXML private DataMixerController dataMixerController;
    @FXML private ComplexProfileController complexProfileController;
    
    @FXML private Tab dataWizardTab;
    @FXML private Tab statisticsTab;
    @FXML private Tab reportTab;
    @FXML private Tab profileTab;
    
    @FXML private BorderPane root;
    @FXML private TabPane mainTabPane;
    @FXML private Tab mapTab;
    @FXML private Tab map3DTab;
    @FXML private Tab dataTab;

    @FXML private Label messageLabel;
    @FXML private AnchorPane headerPane;

    @FXML private Button saveButton;
    @FXML private Button saveAsButton;
    @FXML private Button undoImageButton;
    @FXML private Button redoImageButton;

    @FXML private MenuItem exportMAKMenuItem;
    @FXML private MenuItem exportCSVMenuItem;

    @FXML private Label taskNameLabel;
    @FXML private ProgressBar progressIndicator;
    @FXML private Button cancelTaskButton;
    @FXML private Label caveNameLabel;
    @FXML private Label unitLabel;
    @FXML private Label geocodeLabel;
    @FXML private Label azimuthTypeLabel;

    @FXML private ImageView minmaxImage;

    @FXML private Tab complexProfileTab;
    @FXML private Tab collapseTab;
    @FXML private Tab aggregatorTab;
    @FXML private Tab dataMixerTab;
    @FXML private TabPane leftTabPane;

    @FXML private MenuButton exportMenuButton;
    @FXML private MenuButton importMenuButton;
    
    @FXML private HBox videoControlHBox;

    @FXML
    private void onHeaderMouseClicked(MouseEvent event) {
        // A double click on the header toggles full screen, like the min/max button.
        if (event.getClickCount() == 2) {
            onMinMax(null);
        }
    }

    @FXML
    private void onHeaderMouseDragged(MouseEvent event) {

        Stage stage = (Stage) root.getScene().getWindow();
        if (stage.isFullScreen()) {
            return;
        }

        // The start points are taken on the first drag event. Later events move the stage by the
        // total mouse offset: start (100, 50), stage (200, 150) and mouse at (130, 70) place the
        // stage at (230, 170).
        if (!isHeaderDragStarted) {
            startDragHeaderPoint = new Point2D(event.getScreenX(), event.getScreenY());
            startTranslateHeaderPoint = new Point2D(stage.getX(), stage.getY());
            isHeaderDragStarted = true;
        }

        stage.setX(startTranslateHeaderPoint.getX() + (event.getScreenX() - startDragHeaderPoint.getX()));
        stage.setY(startTranslateHeaderPoint.getY() + (event.getScreenY() - startDragHeaderPoint.getY()));
    }

    @FXML
    private void onResizeMouseDragged(MouseEvent event) {

        Stage stage = (Stage) root.getScene().getWindow();
        if (stage.isFullScreen()) {
            return;
        }
        if (!isResizingDragStarted) {
            startDragResizePoint = new Point2D(event.getScreenX(), event.getScreenY());
            startTranslateResizePoint = new Point2D(stage.getWidth(), stage.getHeight());
            isResizingDragStarted = true;
        }

        // New size is the start size plus the mouse offset, limited by the stage minimum: a 1000
        // px wide window dragged 1200 px to the left stays at its minimum width.
        stage.setWidth(Math.max(startTranslateResizePoint.getX()
                + (event.getScreenX() - startDragResizePoint.getX()), stage.getMinWidth()));

        stage.setHeight(Math.max(startTranslateResizePoint.getY()
                + (event.getScreenY() - startDragResizePoint.getY()), stage.getMinHeight()));

        // The map side panes and the background are updated on each resize step, so they follow
        // the new size while the drag goes on.
        core.mapController.repositionMapAnnexePanes();
        core.mapController.displayBackground();
    }

    @FXML
    private void onResizeMouseReleased(MouseEvent event) {
        isResizingDragStarted = false;
    }

    @FXML
    private void onHeaderMouseReleased(MouseEvent event) {
        isHeaderDragStarted = false;
    }

    @FXML
    private void onMinMax(ActionEvent event) {
        Stage stage = (Stage) root.getScene().getWindow();
        if (stage.isFullScreen()) {
            // The button icon always shows the action that is available: after leaving full screen
            // it shows maximize.
            minmaxImage.setImage(new Image(this.getClass().getResourceAsStream("/images/maximize.png")));
            ((Stage) root.getScene().getWindow()).setFullScreen(false);
            core.mapController.repositionMapAnnexePanes();
            core.mapController.displayBackground();
        } else {
            maximizeWindow();
        }
    }

    /**
     * Maximize window.
     */
    private void maximizeWindow() {
        minmaxImage.setImage(new Image(this.getClass().getResourceAsStream("/images/minimize.png")));
        ((Stage) root.getScene().getWindow()).setFullScreen(true);
        core.mapController.repositionMapAnnexePanes();
        core.mapController.displayBackground();
    }

    void goToMap() {
        mainTabPane.getSelectionModel().select(mapTab);
    }

    /**
     * Cancel all tasks.
     * 
     */
    @FXML
    private void onCancelTask() {
        try {
            // Asks the builder to cancel its running tasks; any error is only logged.
            builder.cancelTasks();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

//  --------------------------------------------------Message
    @FXML private HBox buttonContainer;
    @FXML private Label memoryStateLabel;
    @FXML private Tooltip fileNameTooltip;

    /**
     * Show a message on the GUI.
     *
     * @param message
     */
    public void showMessage(String message) {
        messageLabel.setText(message);
        // Fades the message in over 0.5 s; when that ends, messageDisplayedEventHandler fades it
        // out over 4 s, so each message disappears by itself.
        FadeTransition fadeTransition
                = new FadeTransition(Duration.seconds(0.5), messageLabel);
        fadeTransition.setFromValue(0.0);
        fadeTransition.setToValue(1.0);
        fadeTransition.setCycleCount(1);
        fadeTransition.setAutoReverse(false);
        fadeTransition.setOnFinished(messageDisplayedEventHandler());
        fadeTransition.play();
    }

    /**
     * Show a fixed size message on the GUI.
     *
     * @param message
     */
    private void showFixedMessage(String message) {
        // Sets the text without starting a fade, so its visibility depends on the label's current
        // opacity.
        messageLabel.setText(message);
    }

    private EventHandler<ActionEvent> messageDisplayedEventHandler() {
        return ae -> {
            FadeTransition fadeTransition
                    = new FadeTransition(Duration.seconds(4.0), messageLabel);
            fadeTransition.setFromValue(1.0);
            fadeTransition.setToValue(0.0);
            fadeTransition.setCycleCount(1);
            fadeTransition.setAutoReverse(false);
            fadeTransition.play();
            ae.consume();
        };
    }
    
    private ChangeListener<javafx.scene.control.Tab> onSelectedTabChanged() {
        return (ObservableValue<? extends javafx.scene.control.Tab> observable, javafx.scene.control.Tab oldValue, javafx.scene.control.Tab newValue) -> {
            // Work on a tab starts only when it is selected: the 3D far clip is set and the map
            // drawn only if the builder says a draw is needed, the report, statistics and profile
            // are built, and the wizard's section list is filled when it is flagged as needed. The
            // video pane follows the 2D or 3D map tab.
            if (newValue.equals(map3DTab)) {
                core.map3DController.setFarClip();
                if (builder.isNeed3DDraw()) {
                    core.map3DController.drawMap3D();
                }
                getVideoPanein3DMapPane();
            } else if (newValue.equals(mapTab)) {
                getVideoPanein2DMapPane();
            } else if (newValue.equals(reportTab)) {
                core.reportController.startBuildReport();
            } else if (newValue.equals(statisticsTab)) {
                core.statisticsController.updateStatistics();
            } else if (newValue.equals(profileTab)) {
                builder.startProfileBuildTask();
            } else if (newValue.equals(dataWizardTab) && core.dataWizardController.needFillSectionChoiceBox) {
                core.dataWizardController.fillSectionChoiceBox();
            }
        };
    }
    
    private void getVideoPanein2DMapPane() {
        // remove returns true when the video pane was in the 3D pane, and it is then moved here.
        // If it was in neither pane it is added; if it is already here nothing changes. Index 0
        // puts it behind the map's other children.
        if(core.map3DController.map3DPane.getChildren().remove(videoBorderPane)) {
            core.mapController.mainMapPane.getChildren().add(0, videoBorderPane);
        } else if (!core.mapController.mainMapPane.getChildren().contains(videoBorderPane)){
            core.mapController.mainMapPane.getChildren().add(0, videoBorderPane);
        }
    }
    
    private void getVideoPanein3DMapPane() {
        // Same move toward the 3D pane. Each time the pane is added, the 3D background is updated.
        if(core.mapController.mainMapPane.getChildren().remove(videoBorderPane)) {
            core.map3DController.map3DPane.getChildren().add(0, videoBorderPane);
            core.map3DController.updateBackground3D();
        }
        else if (!core.map3DController.map3DPane.getChildren().contains(videoBorderPane)) {
            core.map3DController.map3DPane.getChildren().add(0, videoBorderPane);
            core.map3DController.updateBackground3D();
        }
    }
    
// ----------------------------UNDO MANAGER----------------------------
    /**
     * Creates an undo point in the app.
     *
     * @param description textual description of the modification.
     */
    public void createUndo(String description) {
        // Nothing is recorded for a project without data, so an empty project never creates an
        // undo step.
        if (!core.mainCaveFile.hasData()) {
            return;
        }

        if (Constant.PROFILING_CORE) {
            Profiling.startClock("createUndo");
        }

        // The present state is marked unsaved before the cave file is handed to UndoRedo. Undo
        // then becomes available and redo is turned off after this new change.
        UndoRedo.setPresentStateSaved(false);
        UndoRedo.addAction(core.mainCaveFile);
        undoImageButton.setDisable(false);
        redoImageButton.setDisable(true);

        if (Constant.PROFILING_CORE) {
            Profiling.getClock("createUndo", "end");
        }
    }

    @FXML
    private void onUndo(ActionEvent e) {

        // A false result from unDo disables the undo button. In both cases redo is enabled, since
        // a step has just been undone.
        if (!UndoRedo.unDo(core.mainCaveFile)) {
            undoImageButton.setDisable(true);
            redoImageButton.setDisable(false);
        } else {
            redoImageButton.setDisable(false);
        }

        initHeaderAndDataView();

        // With the control point or constraint tool active, the editable control points of the
        // current layer are switched on again after the data changes.
        if ((core.cartoToolController.getCurrentToolType() == ToolType.CONTROLPOINTEDITOR)
                || (core.cartoToolController.getCurrentToolType() == ToolType.CONSTRAINT)) {
            core.mainCaveFile.activateEditableControlPoints(LinkProperties.currentLayer.getName());
        }

        // The redraw and filter reset come after the data change so that the map and table show
        // the restored state.
        builder.rebuildRedraw();
        core.dataTableController.resetDataFilters();
    }

    @FXML
    private void onRedo() {

        // Mirror of onUndo: a false result from reDo disables redo, and undo is enabled in both
        // cases.
        if (!UndoRedo.reDo(core.mainCaveFile)) {
            redoImageButton.setDisable(true);
            undoImageButton.setDisable(false);
        } else {
            undoImageButton.setDisable(false);
        }
        initHeaderAndDataView();

        if ((core.cartoToolController.getCurrentToolType() == ToolType.CONTROLPOINTEDITOR)
                || (core.cartoToolController.getCurrentToolType() == ToolType.CONSTRAINT)) {
            core.mainCaveFile.activateEditableControlPoints(LinkProperties.currentLayer.getName());
        }
        builder.rebuildRedraw();
        core.dataTableController.resetDataFilters();
    }

// Event on image panes export
    /**
     * Export map view on svg format.
     *
     * @param event
     */
    @FXML
    private void onExportSVG(ActionEvent event) {

        // Pick a file
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save SVG File");

        if (new File(core.settings.lastFolder).exists()) {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        }
        fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_SVG);
        File file = fileChooser.showSaveDialog(root.getScene().getWindow());
        if (file != null) {
            String extension = fileChooser.getSelectedExtensionFilter().getExtensions().get(0).substring(1);

            if (!file.getPath().toLowerCase().endsWith(extension)) {
                file = new File(file.getPath() + extension);
            }

            // With display settings, stroke and station radius are divided by the display scale,
            // so a 2 px stroke at scale 4 is exported as 0.5. Otherwise the fixed export size and
            // twice that for stations are used, in one color. Either way the bounds come from the
            // map's relative min and max, with width = maxX - minX.
            try (FileOutputStream outstream = new FileOutputStream(file)) {
                //Adjust export stroke size to map export panel size
                if (core.settings.isExportUseDisplaySettings()) {
                    core.mainCaveFile.exportSVGFile(outstream,
                            core.filterArray,
                            core.settings.getStrokeThicknessLine() / core.mapController.getDisplayScale(),
                            core.settings.getStationRadius() / core.mapController.getDisplayScale(),
                            core.settings.isUniColorMode(),
                            core.settings.uniColor,
                            core.settings.startColor,
                            new javafx.geometry.BoundingBox(
                                    core.mapController.relativePositionMinX,
                                    core.mapController.relativePositionMinY,
                                    core.mapController.relativePositionMaxX - core.mapController.relativePositionMinX,
                                    core.mapController.relativePositionMaxY - core.mapController.relativePositionMinY));
                } else {
                    core.mainCaveFile.exportSVGFile(outstream,
                            core.filterArray,
                            core.settings.getExportSize(),
                            core.settings.getExportSize() * 2,
                            true,
                            core.settings.exportColor,
                            core.settings.exportColor,
                            new javafx.geometry.BoundingBox(
                                    core.mapController.relativePositionMinX,
                                    core.mapController.relativePositionMinY,
                                    core.mapController.relativePositionMaxX - core.mapController.relativePositionMinX,
                                    core.mapController.relativePositionMaxY - core.mapController.relativePositionMinY));
                }

                showMessage("EXPORT DONE");

            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                showMessage("ERROR ! NOT EXPORTED.");
            }
        }
    }

    /**
     * Export on KML format.
     *
     * @param event
     */
    @FXML
    private void onExportKML(ActionEvent event) {
        // Pick a file
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save KML File");

        if (new File(core.settings.lastFolder).exists()) {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        }
        fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_KML);
        File file = fileChooser.showSaveDialog(root.getScene().getWindow());
        if (file != null) {
            String extension = fileChooser.getSelectedExtensionFilter().getExtensions().get(0).substring(1);

            if (!file.getPath().toLowerCase().endsWith(extension)) {
                file = new File(file.getPath() + extension);
            }

            try (FileOutputStream outstream = new FileOutputStream(file)) {
                //Adjust export stroke size to map export panel size
                if (core.settings.isExportUseDisplaySettings()) {
                    // The reference elevation is the first start station's depth plus the first
                    // start absolute elevation plus the user shift; for example 0 + 120 + 5 = 125.
                    core.mainCaveFile.exportKMLFile(outstream,
                            core.filterArray,
                            core.settings.getStrokeThicknessLine(),
                            core.settings.getStationRadius(),
                            core.settings.isUniColorMode(),
                            core.settings.uniColor,
                            core.settings.isExport3DWallKML(), 
                            core.mainCaveFile.findByID(core.mainCaveFile.getFirstStartId()).getDepthIn() 
                                    + core.mainCaveFile.getFirstStartAbsoluteElevation()
                                    + core.settings.getKmlElevationShift());
                } else {
                    core.mainCaveFile.exportKMLFile(outstream,
                            core.filterArray,
                            core.settings.getExportSize(),
                            core.settings.getExportSize() * 2,
                            true,
                            core.settings.exportColor,
                            core.settings.isExport3DWallKML(), 
                            core.mainCaveFile.findByID(core.mainCaveFile.getFirstStartId()).getDepthIn() 
                                    + core.mainCaveFile.getFirstStartAbsoluteElevation()
                                    + core.settings.getKmlElevationShift());
                }

                showMessage("EXPORT DONE");

            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                showMessage("ERROR ! NOT EXPORTED.");
            }
        }
    }

    /**
     * Export on MAK format.
     *
     * @param event
     */
    @FXML
    private void onExportMAK(ActionEvent event) {
        // Pick a file
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Compass MAK File");

        if (new File(core.settings.lastFolder).exists()) {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        }
        fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_MAK);
        File file = fileChooser.showSaveDialog(root.getScene().getWindow());
        if (file != null) {

            try {
                // The MAK file is written to the chosen file name as is; no extension is added,
                // unlike the other exports.
                core.mainCaveFile.exportMAKFile(file, core.filterArray);
                showMessage("EXPORT DONE");

            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                showMessage("ERROR ! NOT EXPORTED.");
            }
        }
    }

    /**
     * Export on CSV format.
     *
     */
    @FXML
    private void onExportCSV() throws IllegalArgumentException {

        // Pick a file
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save CSV File");

        if (new File(core.settings.lastFolder).exists()) {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        }
        fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_CSV);
        File file = fileChooser.showSaveDialog(root.getScene().getWindow());
        if (file != null) {
            String extension = fileChooser.getSelectedExtensionFilter().getExtensions().get(0).substring(1);

            if (!file.getPath().toLowerCase().endsWith(extension)) {
                file = new File(file.getPath() + extension);
            }

            try (OutputStream os = new FileOutputStream(file)) {
                // Writes the filtered data as CSV; the reflection, I/O and argument errors the
                // export can raise are logged and reported in the message label.
                core.mainCaveFile.exportCSVFile(os, core.filterArray);
                showMessage("EXPORT DONE");

            } catch (IllegalAccessException | IOException | IllegalArgumentException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                showMessage("ERROR ! NOT EXPORTED.");
            }
        }
    }

    /**
     * Export on OBJ format.
     *
     */
    @FXML
    private void onExportOBJ() {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save  3D OBJ File");

        if (new File(core.settings.lastFolder).exists()) {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        }
        fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_OBJ);
        File file = fileChooser.showSaveDialog(root.getScene().getWindow());
        if (file != null) {
            String extension = fileChooser.getSelectedExtensionFilter().getExtensions().get(0).substring(1);

            if (!file.getPath().toLowerCase().endsWith(extension)) {
                file = new File(file.getPath() + extension);
            }

            try {
                // The OBJ export gets the file itself and the setting that chooses UTM
                // coordinates.
                core.mainCaveFile.exportOBJFile(file, core.filterArray, core.settings.isUseUTMforOBJExport());

                showMessage("EXPORT DONE");

            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                showMessage("ERROR ! NOT EXPORTED.");
            }
        }
    }
    
    /**
     * Export selected dataset to an html package.
     */
    @FXML
    private void onExportHTML() {

        // Pick a file
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save HTML File");

        if (new File(core.settings.lastFolder).exists()) {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        }
        fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_HTML);
        File file = fileChooser.showSaveDialog(root.getScene().getWindow());
        if (file != null) {
            String extension = fileChooser.getSelectedExtensionFilter().getExtensions().get(0).substring(1);

            if (!file.getPath().toLowerCase().endsWith(extension)) {
                file = new File(file.getPath() + extension);
            }

            try (OutputStream os = new FileOutputStream(file)) {
                // Writes the filtered data set through the cave file's HTML exporter into the
                // chosen file.
                core.mainCaveFile.exportHTMLFile(os, core.filterArray);
                showMessage("EXPORT DONE");

            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                showMessage("ERROR ! NOT EXPORTED.");
            }
        }
    }
    
    
    
    /**
     * GIF handlers
     */
    @FXML
    private void onExportGIFThreshold(){
        
        // The snapshot size is fixed before the dialog opens: an 800 x 600 map gives a factor of
        // 1024 / 800 = 1.28 for every frame.
        double mapWidth =   core.mapController.getMainMapPaneWidth();
        double mapHeight =  core.mapController.getMainMapPaneHeight();
        double magnifyingFactor = (double) GIF_SNAPSHOTSIZE / Math.max(mapWidth, mapHeight);
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save GIF File");

        fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_GIF);
        File file = fileChooser.showSaveDialog(core.root.getScene().getWindow());
       
        if (file != null) {
            // The busy state is shown first. Rendering is queued with runLater because JavaFX
            // snapshots must be taken on the UI thread.
            showProgressIndicator();
            core.mainController.showFixedMessage("BUSY EXPORTING !");
            
            core.settings.lastFolder=file.getParent();
            
            Platform.runLater(() -> {
                try {
                    double minDepth = core.mapController.getMinDepth();
                    double maxDepth = core.mapController.getMaxDepth();
                    // The depth range is cut into GIF_DURATION * GIF_FPS_DEPTHTHR = 50 steps: a
                    // range of 0 to 50 gives steps of 1 and frames for depths 0 to 50.
                    double increment = (maxDepth - minDepth) / (GIF_DURATION * GIF_FPS_DEPTHTHR);
                    // With no depth range any step ends the loop after its one frame at that depth.
                    if (increment == 0) increment = 1;
                    // The threshold pane and depth coloring are set up at the lowest depth, and
                    // the first snapshot only gives the image type for the GIF writer; the frames
                    // are written in the loop.
                    core.mapController.thresholdDepthLevel = minDepth;
                    core.mapController.resetLineDisplayGroup();
                    core.mapController.showThresholdPane();
                    core.mapController.adjustThresholdAndRangePane();
                    core.mapController.displayLinesColoredWithDepthThresholdNoTask();

                    WritableImage image = core.mapController.getWritableImageMainMap(mapWidth , mapHeight, magnifyingFactor);
                    BufferedImage bimg = SwingFXUtils.fromFXImage(image, null);

                    ImageOutputStream output = new FileImageOutputStream(file);
                        GifSequenceWriter writer = new GifSequenceWriter(output, bimg.getType(), 200, true);
                        // Each step moves the depth threshold, redraws the lines without a
                        // background task and appends a snapshot, so the frames run from the
                        // lowest depth to the highest.
                        for(double d = minDepth; d<=maxDepth; d+=increment){
                            core.mapController.thresholdDepthLevel = d;
                            core.mapController.resetLineDisplayGroup();
                            core.mapController.adjustThresholdAndRangePane();
                            core.mapController.displayLinesColoredWithDepthThresholdNoTask();
                            image = core.mapController.getWritableImageMainMap(mapWidth , mapHeight, magnifyingFactor);
                            bimg = SwingFXUtils.fromFXImage(image, null);
                            writer.writeToSequence(bimg);
                        }

                        // On success the color scale is hidden before the writer is closed. The
                        // progress bar is hidden after the try, whatever the outcome.
                        core.mapController.hideColorScale();
                        core.mainController.showMessage("GIF EXPORTED");
                        writer.close();
                        output.close();
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, null, e);
                    core.mainController.showMessage("ERROR ! NOT EXPORTED.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                hideProgressIndicator();
           
            });           
        }
    
    }
    
    @FXML
    private void onAboutBox() {
        try {
            // Opens the about box as a separate decorated, non-modal window loaded from its FXML.
            FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/fxml/AboutBox.fxml"));
            Parent aboutRoot = (Parent) fxmlLoader.load();
            Stage stage = new Stage();
            stage.initStyle(StageStyle.DECORATED);
            stage.setScene(new Scene(aboutRoot));
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/log32sepia.png")));
            stage.show();

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);

        }
    }

    public void setTrialLimits() {
        Alert alertInvalidInfo = new Alert(Alert.AlertType.INFORMATION, "Trial");
        alertInvalidInfo.initModality(Modality.APPLICATION_MODAL);
        alertInvalidInfo.initOwner(root.getScene().getWindow());
        alertInvalidInfo.setContentText("You are using a Trial license.\nSome features of the software are deactivated.");
        alertInvalidInfo.getDialogPane().setHeaderText(null);
        alertInvalidInfo.showAndWait();

        // After the trial notice, saving, save-as and the CSV and MAK exports are disabled;
        // nothing here enables them again.
        saveButton.setDisable(true);
        saveAsButton.setDisable(true);
        exportCSVMenuItem.setDisable(true);
        exportMAKMenuItem.setDisable(true);
    }

    @FXML
    private void onLicenseManager() {
        Alert alertInvalidInfo = new Alert(Alert.AlertType.CONFIRMATION, "Confirmation", ButtonType.NO, ButtonType.YES);
        alertInvalidInfo.initModality(Modality.APPLICATION_MODAL);
        alertInvalidInfo.initOwner(root.getScene().getWindow());
        alertInvalidInfo.getDialogPane().setHeaderText(null);
        alertInvalidInfo.setContentText("Do you really want to register the software with another license ?");
        Optional<javafx.scene.control.ButtonType> result = alertInvalidInfo.showAndWait();

        // ... user chose YES
        if (result.get() == ButtonType.YES) {
            license.clearLicense();
            initLicense();
        }
    }

    @FXML
    private void onRestoreDefaultSettings() {

        // Load default settings
        core.loadDefaultSettings();

        // Update UI
        updateUIFromSettings();
    }

    void goToDataWizard() {
        mainTabPane.getSelectionModel().select(dataWizardTab);
    }

//  --------------------------------------------------Animations 
    /**
     * On pseudo button mouse enter effects.
     *
     * @param event
     */
    @FXML
    private void onPseudoButtonMouseEnter(MouseEvent event) {
        ((Node) event.getSource()).setEffect(new javafx.scene.effect.SepiaTone(1.0d));
    }

    /**
     * On pseudo button mouse exit effects.
     *
     * @param event
     */
    @FXML
    private void onPseudoButtonMouseExit(MouseEvent event) {
        ((Node) event.getSource()).setEffect(null);
    }

//  --------------------------------------------------Data Filters Button 
    /**
     * Reset Filter: go back to original dataset.
     *
     * @param event
     */
    @FXML
    private void onResetDataFilterClicked(MouseEvent event) {
        // Clearing the filter hides the color scale, refreshes the table and redraws the 2D map
        // with the full data set.
        core.mapController.hideColorScale();
        core.dataTableController.resetDataTableViewContent();
        core.dataTableController.resetDataFilters();
        core.mapController.drawMap();
    }

    /**
     * 3DMap is active.
     *
     * @return
     */
    public Boolean is3DMapActive() {
        // Returns false whenever the 3D tab is not selected, including when it was removed because
        // 3D is not supported.
        return map3DTab.isSelected();
    }

//  --------------------------------------------------Demonstration Features
    /**
     * Open the demonstration builder window.
     *
     */
    @FXML
    private void onBuildDemoFile() {
        try {

            // Opens the demo builder and waits until its window is closed.
            FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/fxml/DemoBuilder.fxml"));
            Parent demoRoot = (Parent) fxmlLoader.load();
            Stage stage = new Stage();
            stage.initStyle(StageStyle.DECORATED);
            stage.setScene(new Scene(demoRoot));
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/log32sepia.png")));
            stage.showAndWait();

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
    }

// ------------------------------------Background Tasks
    /**
     * Link progress bar with task.
     *
     * @param task
     */
    public void linkProgress(Task task) {

        // The previous task's binding is removed so the bar follows only the given task.
        progressIndicator.progressProperty().unbind();
        progressIndicator.progressProperty().bind(task.progressProperty());
    }

    /**
     * Current task text label update.
     */
    public void updateTaskText() {
        // Each distinct task text is shown once, upper-cased and joined with "-": texts "importing
        // srv", "redraw" and "redraw" show as "IMPORTING SRV-REDRAW".
        taskNameLabel.setText((builder.getTaskTextList().stream()
                .distinct()
                .collect(Collectors.joining("-")))
                .toUpperCase());
    }

    /**
     * Clear 2D and 3D maps.
     */
    public void clearMaps() {
        // Clears both maps, 2D and 3D.
        core.mapController.clearMap();
        core.map3DController.clearMap();
    }

// ---------------------------------Single Task exemple
    /**
     * Background task saving the TML file.
     */
    private class SaveTMLTask extends Task {

        /**
         * Whether the save writes only the filtered data. call runs saveTML with it on the task's
         * thread, and each outcome removes the task from the builder.
         */
        private final boolean isFiltered;
        public SaveTMLTask(boolean isFiltered){
            this.isFiltered = isFiltered;
        }
        
        @Override
        protected Object call() throws Exception {
            saveTML(isFiltered);
            return null;
        }

        @Override
        protected void succeeded() {
            super.succeeded();
            builder.removeTask(this);
        }

        @Override
        protected void cancelled() {
            super.cancelled();
            builder.removeTask(this);
        }

        @Override
        protected void failed() {
            super.failed();
            builder.removeTask(this);
        }

    }
// ---------------------------------

    /**
     * On keyboard release.
     *
     * @return
     */
    public EventHandler<? super KeyEvent> onSceneKeyReleased() {
        return e -> {
            // Release events follow the same rule as onSceneKeyPressed: only those targeting the
            // main tab pane with the 3D tab open are passed on.
            if (e.getTarget() == mainTabPane) {
                if (map3DTab.isSelected()) {
                    core.map3DController.onSceneKeyReleased(e);
                }
            }
        };
    }

    /**
     * Show Complex tab.
     */
    public void showComplexProfileTab() {
        // Selecting the tab runs the left tab listener, which attaches the complex profile content
        // and moves the divider.
        leftTabPane.getSelectionModel().select(core.mainController.complexProfileTab);
    }
    
    /**
     * Export GIF as a function of observation date.
     * 
     * @param actionEvent 
     */
    public void onExportGIFTime(ActionEvent actionEvent) {
        double mapWidth = core.mapController.getMainMapPaneWidth();
        double mapHeight = core.mapController.getMainMapPaneHeight();
        // Same sizing as the depth GIF: the longer side of the map pane is scaled to
        // GIF_SNAPSHOTSIZE for every frame.
        double magnifyingFactor = (double) GIF_SNAPSHOTSIZE / Math.max(mapWidth, mapHeight);
  
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save GIF File");
        fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_GIF);
        File file = fileChooser.showSaveDialog(core.root.getScene().getWindow());
        
        if(file != null) {
            showProgressIndicator();
            core.mainController.showFixedMessage("BUSY EXPORTING !");
            
            core.settings.lastFolder=file.getParent();
            
            Platform.runLater(() -> {
                try {
                    
                    // The survey dates are collected once, without duplicates and sorted as
                    // strings. LocalDate.parse below reads ISO year-month-day text, and in that
                    // format string order and date order match.
                    List<String> listDates = core.mainCaveFile.getSurveyData().stream()
                            .map(SurveyData::getDate)
                            .distinct()
                            .sorted()
                            .collect(Collectors.toList());
                   
                    // The first snapshot only gives the image type for the GIF writer; each date
                    // then adds one frame.
                    core.mapController.displayLinesNoTask();

                    WritableImage image = core.mapController.getWritableImageMainMap(mapWidth, mapHeight, magnifyingFactor);
                    BufferedImage bimg = SwingFXUtils.fromFXImage(image, null);

                    ImageOutputStream output = new FileImageOutputStream(file);
                    GifSequenceWriter writer = new GifSequenceWriter(output, bimg.getType(), 100 * 5, true);
                    
                    for ( String listDate : listDates) {
                        LocalDate dateLimit = LocalDate.parse(listDate);
                        core.mapController.setTitle("  " + core.mainCaveFile.getCaveName() + "  " + dateLimit+"  ");
                        
                        //update the surveyArray filter for each stations
                        core.filterArray.clear();
                        core.mainCaveFile.getSurveyData().stream()
                                .filter(s -> LocalDate.parse(s.getDate()).compareTo(dateLimit) <= 0)
                                .forEach(s -> core.filterArray.set(s.getID()));

                        core.mapController.resetLineDisplayGroup();
                        core.mapController.displayLinesNoTask();
                        image = core.mapController.getWritableImageMainMap(mapWidth, mapHeight, magnifyingFactor);
                        bimg = SwingFXUtils.fromFXImage(image, null);
                        
                        writer.writeToSequence(bimg);
                    }
                    // The map title added for each frame is removed once all frames are written.
                    core.mainController.showMessage("GIF EXPORTED");
                    core.mapController.emptyTitle();
                    writer.close();
                    output.close();                                        
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, null, e);
                    core.mainController.showMessage("ERROR ! NOT EXPORTED.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // The progress bar is hidden after the try, whatever the outcome.
                hideProgressIndicator();
           
            });           
        }
    }
    
    /*
    Satellite image download label and click management
    */
    @FXML private Label satimageLevelInfoLabel;
    @FXML private Label satImageDownloadInfoLabel;
        
    public void setSatImageDownloadText(String s) {
        // Sets the satellite download status text shown in the label.
        getSatImageDownloadInfoLabel().setText(s);
    }

    private Label getSatImageDownloadInfoLabel() {
        return satImageDownloadInfoLabel;
    }
   
    /**
     * On graphic label associated to the image download.
     * Will try to download images at current level one more time (previous have failed).
     * 
     * @param mouseEvent 
     */
    public void onSatImageDownloadCliked(MouseEvent mouseEvent) {
        // On a double click, only images of the current level that are not from the cache, not
        // downloaded and not loading are requested again, and then the info trigger is raised so
        // the status label is refreshed.
        if(mouseEvent.getClickCount() >= 2) {
                core.mapController.getSatelliteImageAtCurrentLevel().stream()
                        .filter(i -> !i.isFromCache() && !i.isDownloaded() && !i.isLoading())
                        .forEach(SatelliteImage::loadImageInBackground);

                LinkProperties.updateSatImageInfoTriggerProperty().set(true);    
        }
    }

    // -------------------------------------------------------------  
    /**
     * Set the text associated with image download tresholding
     * @param s 
     */
    public void setSatImageThresholdLevelText(String s) {
       // Sets the label showing the satellite image threshold level.
       satimageLevelInfoLabel.setText(s);
    }

    /**
     * Update UI according to plugin settings found.
     */
      public void updateUIforPlugin() {
        // Add Data Server plugins to control map state
        Ariane.pluginContainer.getDataServerPlugins().stream()
                .sorted(Comparator.comparing(Plugin::getName))
                .forEach(plugin -> {
                    // Each data server plugin sends commands through a property. LOAD replaces the
                    // cave file with the plugin's survey file, rebuilds the views on the UI thread
                    // and gives the new cave file back to the plugin.
                    plugin.getCommandProperty().addListener((observable, oldValue, command) -> {
                        if (command.equals(DataServerCommands.LOAD.name())) {
                            Platform.runLater(() -> {
                                core.mapController.clearMap();
                                core.mainCaveFile = new CaveFile();
                                core.mainController.loadTMLFile(plugin.getSurveyFile());
                                core.resetFilterArrayToTrue();

                                initHeaderAndDataView();
                                postLoadActions();

                                plugin.setSurvey(core.mainCaveFile);
                            });
                        } else if (command.equals(DataServerCommands.SAVE.name())) {
                            {
                                // SAVE writes only when UndoRedo.maxActionNumber is positive. The
                                // write goes to the current URL, unfiltered, and an IOException is
                                // rethrown unchecked.
                                if (UndoRedo.maxActionNumber > 0) {
                                    try {
                                        core.mainController.saveTML(false);
                                        
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);
                                    }
                                }        
                            }   
                        }
                    });
                    
                    // A window-type plugin gets a 32 px image button in the header toolbar that
                    // opens its window.
                    if (plugin.getInterfaceType() == PluginInterface.WINDOW) {
                        // add a toolbar button
                        ImageView imageView = new ImageView();
                        imageView.setFitHeight(32);
                        imageView.setFitWidth(32);
                        imageView.setPickOnBounds(true);
                        imageView.setPreserveRatio(true);
                        imageView.setImage(plugin.getIcon());

                        Button button = new Button();
                        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        button.getStyleClass().add("imagebutton");
                        button.setMnemonicParsing(false);
                        button.setOnAction(e -> {
                            plugin.showUI();
                        });
                        button.setGraphic(imageView);
                        button.setTooltip(new Tooltip(plugin.getName()));
                        headerToolBox.getChildren().add(button);
                    }

                    // A left-tab plugin's UI node is added as a new left tab through runLater.
                    if (plugin.getInterfaceType() == PluginInterface.LEFT_TAB) {
                        //add a tab to the tab menu
                        Platform.runLater(() -> {
                            Tab tab = new Tab(plugin.getName());
                            tab.setContent(plugin.getUINode());
                            leftTabPane.getTabs().add(tab);
                        });
                    }
                });

        // Add Translation plugins
        Ariane.pluginContainer.getTranslationPlugins().stream()
                .sorted(Comparator.comparing(Plugin::getName))
                .forEach(plugin -> {
                        
                    MenuItem pluginListMenuItem = new MenuItem();
                    // The translation plugin whose name is stored under "ActivatedTranslation" in
                    // the user preferences is marked with "(*)" in the plugin menu.
                    Preferences prefs = Preferences.userNodeForPackage(TranslationPlugin.class);

                    if (prefs.get("ActivatedTranslation", "").equals(plugin.getName())) {
                        pluginListMenuItem.setText(plugin.getName().toUpperCase()+"(*)");
                    } else {
                        pluginListMenuItem.setText(plugin.getName().toUpperCase());
                    }
                    pluginListMenuItem.getStyleClass().add("menuitem");
                    pluginListMenuItem.setOnAction(e -> plugin.showSettings());
                    pluginMenu.getItems().add(pluginListMenuItem);
                    
                });

        // Add Export plugins
        Ariane.pluginContainer.getExportPlugins().stream()
                .sorted(Comparator.comparing(Plugin::getName))
                .forEach(plugin -> {
                    
                    // config menu
                    MenuItem pluginListMenuItem = new MenuItem();
                    // Every export plugin gets a settings item in the plugin menu and an item in
                    // the export menu; plugins are added in name order.
                    pluginListMenuItem.setText(plugin.getName().toUpperCase());
                    pluginListMenuItem.getStyleClass().add("menuitem");
                    pluginListMenuItem.setOnAction(e -> plugin.showSettings());
                    pluginMenu.getItems().add(pluginListMenuItem);

                    // export menu
                    MenuItem exportMenuItem = new MenuItem();
                    exportMenuItem.setText(plugin.getName().toUpperCase());
                    exportMenuItem.getStyleClass().add("menuitem");
                    exportMenuItem.setOnAction(e -> {
                        // Pick a file
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle("Save" + plugin.getFileTypeName() + " File");

                        if (new File(core.settings.lastFolder).exists()) {
                            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
                        }
                        // The chooser uses the plugin's own type name and extension. The export
                        // receives the cave file, its geo-coordinate list and the open stream,
                        // which is closed afterwards.
                        fileChooser.getExtensionFilters().add((new FileChooser.ExtensionFilter(plugin.getFileTypeName(), plugin.getFileExtension())));
                        File file = fileChooser.showSaveDialog(root.getScene().getWindow());
                        if (file != null) {
                            try (OutputStream outstream = new FileOutputStream(file)) {
                                List<StationInterface> geoCoordinateList = core.mainCaveFile.getGeoCoordinateList();
                                plugin.export(core.mainCaveFile, geoCoordinateList, outstream);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                    exportMenuButton.getItems().add(exportMenuItem);
                });

        // add Import Plugin
        Ariane.pluginContainer.getImportPlugins().stream()
                .sorted(Comparator.comparing(Plugin::getName))
                .forEach(plugin -> {

                    // config menu
                    MenuItem pluginListMenuItem = new MenuItem();
                    // Import plugins get the same settings item and an import menu item.
                    pluginListMenuItem.setText(plugin.getName().toUpperCase());
                    pluginListMenuItem.getStyleClass().add("menuitem");
                    pluginListMenuItem.setOnAction(e -> plugin.showSettings());
                    pluginMenu.getItems().add(pluginListMenuItem);

                    // import menu
                    MenuItem importMenuItem = new MenuItem();
                    importMenuItem.setText(plugin.getName().toUpperCase());
                    importMenuItem.getStyleClass().add("menuitem");
                    importMenuItem.setOnAction(e -> {
                        // Pick a file
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle("Open" + plugin.getFileTypeName() + " File");

                        if (new File(core.settings.lastFolder).exists()) {
                            fileChooser.setInitialDirectory((new File(core.settings.lastFolder)));
                        }
                        fileChooser.getExtensionFilters().add((new FileChooser.ExtensionFilter(plugin.getFileTypeName(), plugin.getFileExtension())));
                        File file = fileChooser.showOpenDialog(root.getScene().getWindow());
                        if (file != null) {
                            try (InputStream instream = new FileInputStream(file)) {
                                // The plugin fills a fresh CaveFile from the stream. The filter
                                // array is then reset and the views rebuilt, as for a built-in
                                // import.
                                core.mainCaveFile = new CaveFile();
                                plugin.importFile(core.mainCaveFile, instream);
                                core.resetFilterArrayToTrue();

                                initHeaderAndDataView();
                                postLoadActions();

                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                    importMenuButton.getItems().add(importMenuItem);

                });
    }

    /**
     * Copy a plugin jar into the plugins directory.
     * @param actionEvent
     */
    public void onAddPlugin(ActionEvent actionEvent) {

        // Pick a file

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("LOAD PLUGIN");

        if (new File(core.settings.lastFolder).exists()) {
            fileChooser.setInitialDirectory((new File(core.settings.lastFolder)));
        }
        fileChooser.getExtensionFilters().add((new FileChooser.ExtensionFilter("JAR Plugin", "*.jar")));
        File file = fileChooser.showOpenDialog(root.getScene().getWindow());
        if (file != null) {
            // The jar is copied under its own name into the Plugins folder of the app root,
            // replacing any jar of the same name. It is not loaded here.
            String pluginURL = Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "Plugins";
            File fileNew = new File(pluginURL + Constant.FILE_SEPARATOR + file.getName());
            try {
                Files.copy(file.toPath(), fileNew.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void onExportFilteredKML(ActionEvent actionEvent) throws IOException {
        // Opens the TML save dialog and writes only the data that passes the current filter.
        saveTMLFile(true);
    }

    /**
     * Play/Pause linked video action
     * @param actionEvent  
     */
    public void onPlayPauseLinkedVideo(ActionEvent actionEvent) {
        // Passes the event to the 2D map controller, which plays or pauses the linked video.
        mapController.onPlayPauseLinkedVideo(actionEvent);
    }

    /**
     * Hide linked video button action.
     * @param actionEvent 
     */
    public void onHideLinkedVideo(ActionEvent actionEvent) {
        // Reset 2D map view
        presentationModeCheckBox.setSelected(false);
        // Presentation mode is turned off and its handler run first, so the normal window layout
        // is back before the map controller hides the video.
        onPresentationModeAction(null);
        mapController.onHideLinkedVideo(actionEvent);
    }

    /**
     * Edit/play mode linked video action.
     * @param actionEvent 
     */
    public void onLinkEditModeAction(ActionEvent actionEvent) {
        // Passes the event to the map controller, which switches the linked video between edit and
        // play mode.
        mapController.onLinkEditModeAction(actionEvent);
    }
 
    /**
     * On/Off management of video sound
     * @param actionEvent 
     */
    public void onVideoSoundOnOffAction(ActionEvent actionEvent) {
       
        // A selected toggle means muted; the icon is swapped to match the new state.
        if (videoSoundToggleButton.isSelected()) {
            mapController.muteVideo(true);
            ((ImageView) videoSoundToggleButton.getGraphic()).setImage(new Image(this.getClass().getResourceAsStream("/images/video_volume_off.png")));
        } else {
           mapController.muteVideo(false);
           ((ImageView) videoSoundToggleButton.getGraphic()).setImage(new Image(this.getClass().getResourceAsStream("/images/video_volume_on.png")));
        }
        
    }

    /**
     * Handler for previous station linked
     * @param actionEvent 
     */
    public void onPreviousStationLinkedVideo(ActionEvent actionEvent) {
        // Passes the event to the map controller, which moves the linked video to the previous
        // linked station.
        mapController.onPreviousStationLinkedVideo(actionEvent);    
    }
    
    /**
     * Handler for next station linked.
     * @param actionEvent 
     */
    public void onNextStationLinkedVideo(ActionEvent actionEvent) {
        // Passes the event to the map controller, which moves the linked video to the next linked
        // station.
        mapController.onNextStationLinkedVideo(actionEvent);    
    }   
}
