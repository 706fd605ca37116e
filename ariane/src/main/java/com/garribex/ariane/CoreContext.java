/*
 * Holds the single shared state for the application: settings, units, the main cave file, a filter
 * bitset, observable redraw and filter flags, and public slots for the UI controllers. Building
 * the singleton loads display settings and recent projects from XML files in the application root
 * folder, and each load falls back to a fresh default object on failure. Ariane.start fills root
 * and reads mainController right after loading the FXML, so that controller must already be set by
 * then. Ariane.stop calls save, which writes both XML files back and then saves the declination
 * cache.
 */
package com.garribex.ariane;

import com.garribex.IGRF.Declination;
import com.garribex.ariane.controller.ActionPaneController;
import com.garribex.ariane.controller.AggregatorController;
import com.garribex.ariane.controller.AnnotationController;
import com.garribex.ariane.controller.CartoToolController;
import com.garribex.ariane.controller.ComplexProfileController;
import com.garribex.ariane.controller.DataMixerController;
import com.garribex.ariane.controller.DataTableController;
import com.garribex.ariane.controller.DataToolController;
import com.garribex.ariane.controller.DataWizardController;
import com.garribex.ariane.controller.DisplayToolController;
import com.garribex.ariane.controller.LayerController;
import com.garribex.ariane.controller.LibraryController;
import com.garribex.ariane.controller.LoopController;
import com.garribex.ariane.controller.MainController;
import com.garribex.ariane.controller.Map3DController;
import com.garribex.ariane.controller.MapController;
import com.garribex.ariane.controller.OptionsController;
import com.garribex.ariane.controller.ProfileController;
import com.garribex.ariane.controller.ReportController;
import com.garribex.ariane.controller.StatisticsController;
import com.garribex.ariane.controller.StyleBarController;
import com.garribex.ariane.controller.utils.RecentProjects;
import com.garribex.cavelib.CaveFile;
import com.garribex.satellite.SatelliteImageSet;
import com.garribex.types.Units;
import com.garribex.types.tools.Profiling;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Parent;

/**
 * Singleton instantiating core components for the software.
 */

public final class CoreContext {

    /**
     * Singleton
     */
    private static final CoreContext INSTANCE = new CoreContext();

    /**
     * Bitset passed to the builders for the filtering process.
     */
    public final BitSet filterArray;
    
    /**
     * Store for units (meters, feet, ...)
     */
    public final Units units;

    /**
     * 3D scene support detection for this PC
     */
    public final boolean support3D;

    /**
     * Ask for redraw on main Viewer
     */
    private final BooleanProperty needRedraw = new SimpleBooleanProperty(false);
    
    /**
     * Reads the observable flag; the property form at dataFilteredProperty lets listeners react to
     * changes.
     */
    public boolean isDataFiltered() {
        return dataFiltered.get();
    }

    public BooleanProperty dataFilteredProperty() {
        return dataFiltered;
    }

    public void setDataFiltered(boolean dataFiltered) {
        this.dataFiltered.set(dataFiltered);
    }
    
    /**
     * Declared after its accessors, but Java runs field initializers before the constructor body,
     * so the accessors never see null.
     */
    private final BooleanProperty dataFiltered = new SimpleBooleanProperty(false);

    /**
     * Starts as an empty CaveFile created in the constructor.
     */
    public CaveFile mainCaveFile;
    public Settings settings;

    /**
     * Ready to display.
     */
    public boolean isReadyForDisplay;
    /**
     * Assigned by Ariane.start after the FXML root is loaded; it is null until then.
     */
    public Parent root;

    //GUI
    public RecentProjects recentProjects;
    public ReportController reportController;
    public MainController mainController;
    public StatisticsController statisticsController;
    public ProfileController profileController;
    public DataToolController dataToolController;
    public DataWizardController dataWizardController;
    public DataTableController dataTableController;
    public Map3DController map3DController;
    public MapController mapController;
    public LibraryController libraryController;
    public OptionsController optionsController;
    public LoopController loopController;
    public AnnotationController annotationController;
    public ComplexProfileController complexProfileController;
    public ActionPaneController actionPaneController;
    public DisplayToolController displayToolController;
    public CartoToolController cartoToolController;
    public StyleBarController styleBarController;
    public LayerController layerController;
    public AggregatorController aggregatorController;
    public DataMixerController dataMixerController;
    public SatelliteImageSet satelliteImageSet;

    /**
     * Constructor for CoreContext.
     */
    public CoreContext() {
        // The steps from here to the end run once, while the static INSTANCE is being initialized.
        this.units = new Units();
        // 3D support is checked once here and kept as a final value.
        this.support3D = Platform.isSupported(ConditionalFeature.SCENE3D);
        this.isReadyForDisplay = true;
        // Gives settings a non-null value before the file load below, which replaces it on
        // success.
        settings = new Settings();
        // The requested 100000 bits round up to whole 64-bit words (1563 words), so
        // filterArray.size() reports 100032.
        filterArray = new BitSet(100000);
        
        //init unit
        initUnit();
 
        //First cave file
        mainCaveFile = new CaveFile();
        
        //Setting now
        try {
            // A missing file throws FileNotFoundException, which the IOException catch handles, so
            // a first run falls back to default Settings.
            settings = loadDisplaySettings();
        } catch (JAXBException | IOException ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.INFO, null, ex);
            settings = new Settings();
        }

        try {
            // Only IOExceptions other than FileNotFoundException reach this catch; in that case
            // recentProjects stays null.
            loadProjectLibrary();
        } catch (IOException ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.INFO, null, ex);
        }

        // The core profiling flag is read only at construction, so the timer starts only if the
        // flag is already true when INSTANCE is built.
        if (com.garribex.types.Constant.PROFILING_CORE) {
            Profiling.startTimer();
        }
    }

    /**
     * Return the singleton instance.
     *
     * @return singleton instance of CORECONTEXT.
     */
    public static CoreContext getInstance() {
        // Always returns the same eagerly created instance; no locking is needed because class
        // initialization runs once.
        return INSTANCE;
    }

    private void initUnit() { 
        // Units are added in this order, so meters come before feet.
        units.getItems().add(com.garribex.types.Constant.METERUNIT);
        units.getItems().add(com.garribex.types.Constant.FEETUNIT);
    }
    
    /**
     * Filter array to true
     */
    public void resetFilterArrayToTrue() {
        // clear does not shrink the set, so flip then sets bits 0 to 100031 on a fresh set; if
        // higher bits were set earlier, the set has grown, and size, along with the flipped range,
        // is larger.
        filterArray.clear();
        filterArray.flip(0, filterArray.size());    
    }
    
    /**
     * Filter array to false
     */
    public void resetFilterArrayToFalse() {
        // Leaves every bit false while keeping the allocated size.
        filterArray.clear();    
    }
    
    /**
     * Set Need Redraw on the main builders.
     */
    public void setNeedRedraw(boolean value) {
        // A JavaFX property only notifies listeners when the value actually changes, so setting
        // true twice in a row fires one change.
        this.needRedraw.set(value);
    }
    
    public BooleanProperty needRedrawProperty() {
        return this.needRedraw;
    }

    private Settings loadDisplaySettings() throws JAXBException, IOException {
        Settings preferences;
        // Try-with-resources closes the stream even when unmarshalling throws.
        try (FileInputStream theFile = new FileInputStream(com.garribex.types.Constant.ARIANE_ROOT_DIR
                + com.garribex.types.Constant.FILE_SEPARATOR + "displaysettings")) {
            // JAXB reflects on Settings in this package, which module-info opens to
            // jakarta.xml.bind.
            JAXBContext context = JAXBContext.newInstance(Settings.class);
            Unmarshaller um = context.createUnmarshaller();
            preferences = (Settings) um.unmarshal(theFile);
        }
        return preferences;
    }

    private void loadProjectLibrary() throws IOException {
        try {
            recentProjects = loadProjects();
        } catch (FileNotFoundException | JAXBException ex) {
            // A missing or unreadable projects file gives an empty RecentProjects, so callers get
            // a non-null list in these cases.
            recentProjects = new RecentProjects();
            Logger.getLogger(CoreContext.class.getName()).log(Level.INFO, null, ex);
        }
    }

    private RecentProjects loadProjects() throws JAXBException, IOException {
        RecentProjects preferences;
        try (FileInputStream theFile = new FileInputStream(com.garribex.types.Constant.ARIANE_ROOT_DIR
                + com.garribex.types.Constant.FILE_SEPARATOR + "recentprojects")) {
            JAXBContext context = JAXBContext.newInstance(RecentProjects.class);
            Unmarshaller um = context.createUnmarshaller();
            preferences = (RecentProjects) um.unmarshal(theFile);
            //Erase visibility by default we make it at false for all
            preferences.listProjects.forEach(s -> s.setVisible(false));
        }
        return preferences;
    }

    private void saveDisplaySettings() throws IOException {
        try {
            JAXBContext context = JAXBContext.newInstance(Settings.class);
            Marshaller m = context.createMarshaller();
            // Formatted output writes indented XML; FileOutputStream replaces any existing file
            // content.
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            try (FileOutputStream outstream = new FileOutputStream(com.garribex.types.Constant.ARIANE_ROOT_DIR
                    + com.garribex.types.Constant.FILE_SEPARATOR + "displaysettings")) {
                m.marshal(settings, outstream);
            }
        } catch (JAXBException ex) {
            // JAXB failures are logged and swallowed here, while IOExceptions pass up to save.
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void saveProjects() throws IOException {
        try {
            JAXBContext context = JAXBContext.newInstance(RecentProjects.class);
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            try (FileOutputStream outstream = new FileOutputStream(com.garribex.types.Constant.ARIANE_ROOT_DIR
                    + com.garribex.types.Constant.FILE_SEPARATOR + "recentprojects")) {
                m.marshal(recentProjects, outstream);
            }
        } catch (JAXBException ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Save the program with previous settings and the last recent projects.
     */
    public void save() {
        try {
            // All three writes share one try block, so an IOException in the settings write skips
            // both the projects and the declination cache.
            saveDisplaySettings();
            saveProjects();
            Declination.saveCacheDeclinationCorrection();
        } catch (IOException ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void loadDefaultSettings() {
        // Settings are reset before the rebuild is requested, so the rebuild runs with the default
        // values.
        settings.defaultSettings();
        BuilderContext.getInstance().rebuildRedraw();
    }

}
