package com.garribex.ariane;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public final class UpdateContext {

    /**
     * Volatile so a thread reading it outside the lock in getInstance sees a fully constructed
     * instance.
     */
    private static volatile UpdateContext INSTANCE;

    private final CoreContext core;
    private final BuilderContext builder = BuilderContext.getInstance();

    /**
     * Both stay null until an update check task has run; the task sets them with quotes removed.
     */
    public String currentVersion, latestVersion;

    // <editor-fold defaultstate="collapsed" desc="PRIVATE VARIABLES">
    private Task<Void> checkForUpdateTask;
    //</editor-fold>

    private UpdateContext() {
        super();
        this.core = CoreContext.getInstance();
    }

    /**
     * public accessor to get the unique running instance of the UpdateContext object
     *
     * @return the running instance
     */
    public static UpdateContext getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists, and the second
        // test stops two threads that both passed the first from each creating one.
        if (INSTANCE == null) {
            synchronized (UpdateContext.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UpdateContext();
                }
            }
        }
        return INSTANCE;
    }
    

    /**
     * starts a background task checking whether a newer version is available
     */
    public void checkForUpdate() {
        // A new task is built on every call because a JavaFX Task can run only once.
        initCheckForUpdateTask();
        builder.executeTask(checkForUpdateTask,"Checking for Updates");
    }

    /**
     * creates the update check task
     */
    private void initCheckForUpdateTask() {
        checkForUpdateTask = new updateCheckTask();
    }

    private String getCurrentVersion() {
        return "25.2.1";
    }

    /**
     * Compares the latest published version with the current one and shows the update window if newer
     */
    private class updateCheckTask extends Task<Void> {

        @Override
        public Void call() {

            boolean newversion = false;

            String latestversion = LicenseContext.getInstance().getLatestVersion();
            
            //the returned version on cloud is decorated with "", so replace this double quote with a space, and then 
            //trim the output
            latestversion=latestversion.replace('"', ' ').trim();
            
            latestVersion = latestversion;
            // Dots become semicolons before splitting, e.g. "25.3.0" gives [25, 3, 0].
            String latestVersionComponents[] = latestversion.replace('.', ';').split(";");

            String currentversion = getCurrentVersion();
            //strip any double quotes from the current version in the same way, and then 
            //trim the output
            currentversion=currentversion.replace('"', ' ').trim();
            currentVersion = currentversion;
            String currentVersionComponents[] = currentversion.replace('.', ';').split(";");

            
            for(int i=0; i < Math.min(latestVersionComponents.length, currentVersionComponents.length);i++){
                if(Integer.parseInt(currentVersionComponents[i]) > Integer.parseInt(latestVersionComponents[i])){
                    break;
                };
                
                if(Integer.parseInt(currentVersionComponents[i]) < Integer.parseInt(latestVersionComponents[i])){
                    newversion = true;
                };
                
            }

            if (newversion) {
                
                Platform.runLater(() -> {
                try {
                    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/Update.fxml"));

                    Parent root1 = (Parent) fxmlLoader.load();

                    Stage stage = new Stage();
                    stage.initStyle(StageStyle.DECORATED);
                    stage.setScene(new Scene(root1));
                    stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/log32sepia.png")));

                    stage.show();
                } catch (Exception ex) {
                    Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                }
                                 });
            }

            return null;
        }

        @Override
        protected void succeeded() {
            super.succeeded();
            // Each end state removes the task from the builder's list, whether it succeeded,
            // failed or was cancelled.
            builder.removeTask(this);
        }

        @Override
        protected void failed() {
            super.failed();
            builder.removeTask(this);
            Platform.runLater(() -> core.mainController.showMessage("ERROR CHECKING UPDATE"));

        }

        @Override
        protected void cancelled() {
            super.cancelled();
            builder.removeTask(this);
        }

    }

}
