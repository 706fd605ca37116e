package com.garribex.ariane;

import com.garribex.IGRF.Declination;
import com.garribex.cuda.CUDASolvers;

import java.io.IOException;
import java.util.Arrays;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public final class Ariane extends Application {

    public final static String VERSION_NUMBER = "25.2.1";
    private final static String ARIANE_TITLE = "Ariane";
    private final static int STAGEMINHEIGHT = 650;
    private final static int STAGEMINWIDTH = 1024;
    private final static CoreContext core = CoreContext.getInstance();

    public static HostServices hostServices;
    
    /**
     * Cave file to be loaded as soon as it's possible.
     */
    public static String fileToLoad;
    
    public static PluginContainer pluginContainer = new PluginContainer();
    
    public static ResourceBundle uiBundle;

    /**
     * The main method for running Ariane.
     *
     * @param args arguments from command line.
     */
    public static void launcher(String[] args) {
        // Each flag is checked on its own, so "-ProfileAll" with any single flag still just turns
        // every profiler on.
        if (Arrays.asList(args).contains("-ProfileAll")) {
            com.garribex.types.Constant.PROFILING_CORE = true;
            com.garribex.types.Constant.PROFILING_CAVELIB = true;
            com.garribex.types.Constant.PROFILING_MAPTILE = true;
        }
        if (Arrays.asList(args).contains("-ProfileCore")) {
            com.garribex.types.Constant.PROFILING_CORE = true;
        }

        if (Arrays.asList(args).contains("-ProfileCaveLib")) {
            com.garribex.types.Constant.PROFILING_CAVELIB = true;
        }

        if (Arrays.asList(args).contains("-ProfileMapTile")) {
            com.garribex.types.Constant.PROFILING_MAPTILE = true;
        }
        
        // The first argument is taken as the file to load unless it is one of the profiling flags.
        if (args.length > 0 && !args[0].startsWith("-Profile")) {
            Ariane.fileToLoad = args[0];
        }

        // Blocks until the JavaFX application exits; start runs on the JavaFX thread.
        launch(args);

    }

    /**
     * Start method loading GUI.
     *
     * @param stage Main stage for stage Ariane.
     * @throws Exception When loading FXML.
     */
    @Override
    public void start(Stage stage) throws Exception {
        hostServices = this.getHostServices();

        // Must be built before Main.fxml loads, because the FXML resolves its text through this
        // bundle.
        uiBundle = new PropertyResourceBundle(this.getClass().getResourceAsStream("/bundles/ui.properties"));        
        //Root tree access
        Parent root = FXMLLoader.load(this.getClass().getResource("/fxml/Main.fxml"), uiBundle);
        // Controllers reach the root through the core context once loading finishes.
        core.root = root;

        Scene scene = new Scene(root);

        //Add key listeners
        scene.setOnKeyPressed(core.mainController.onSceneKeyPressed());
        scene.setOnKeyReleased(core.mainController.onSceneKeyReleased());

        stage.setTitle(ARIANE_TITLE);
        // A stage style can be set only before the stage is first shown; on Mac the second call
        // replaces the undecorated style.
        stage.initStyle(StageStyle.UNDECORATED);
        if (System.getProperty("os.name").contains("Mac")) {
            stage.initStyle(StageStyle.DECORATED);
        }
        stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/log128sepia.png")));
        stage.setMinHeight(STAGEMINHEIGHT);
        stage.setMinWidth(STAGEMINWIDTH);
        stage.setScene(scene);

        //Mac users can't have full screen by default!
        if (!System.getProperty("os.name").contains("Mac")) {
            stage.setFullScreen(CoreContext.getInstance().settings.startFullScreenProperty().get());
        }

        stage.show();
        
        //Load plugins
        pluginContainer.loadPlugins();
        core.mainController.updateUIforPlugin();

        //If the actual version of Ariane is different from the stored version we open the what's new page
        Preferences prefs = Preferences.userNodeForPackage(com.garribex.ariane.Ariane.class);
        // A missing key reads as empty, so a first run also opens the page and stores the version.
        if (!prefs.get(com.garribex.ariane.Constant.VERSION_KEY, "").equals(VERSION_NUMBER)) {
            prefs.put(com.garribex.ariane.Constant.VERSION_KEY, VERSION_NUMBER);
            hostServices.showDocument(com.garribex.ariane.Constant.HTTP_WWW_GARRIBEX_COM_WHATS_NEW);
        }

        if (!core.settings.isCudaDisable()) {
            Thread th = new Thread(() -> {
                try {
                    // CUDA stays marked disabled while it starts up, so nothing uses it before it
                    // is known to work.
                    core.settings.setCudaDisable(true);
                    boolean initialize = CUDASolvers.initialize();

                    //Not disabled if all is well
                    core.settings.setCudaDisable(false);
                    if (!initialize) {
                        core.settings.setCudaDisable(true);
                    }
                } catch (Exception ex) {
                    core.settings.setCudaDisable(true);
                }
                // Called from the worker thread, not the JavaFX thread, once the CUDA state is
                // settled.
                core.mainController.setSystemInfo();
            });
            th.start();
        }

        // Declination data loads in the background; on a cache read error the cache is reset and
        // the coefficients stay loaded.
        Thread thDec = new Thread(() -> {
            Declination.loadGFCoefficients();
            try {
                Declination.loadCacheDeclinationCorrection();
            } catch (IOException e) {
                Declination.resetCache();
                e.printStackTrace();
            }
        });
        thDec.start();
    }

    /**
     * Override the stop method to save correctly when the user close the program.
     *
     */
    @Override
    public void stop() throws Exception {
        // Settings and projects are saved before the builder context is shut down.
        super.stop();
        CoreContext.getInstance().save();
        BuilderContext.getInstance().shutdownNow();
    }
}
