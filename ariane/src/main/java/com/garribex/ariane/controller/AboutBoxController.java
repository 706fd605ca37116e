/*
 * Fills the about box's two FXML-injected labels when FXML loading calls initialize. The version
 * label gets the application's version constant, and the system-info label gets OS, Java, VM and
 * JavaFX details from system properties, a CUDA line, and the license description. An IOException
 * thrown while building this text is logged, and the version label, set first, keeps its text.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.Ariane;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.UpdateContext;
import com.garribex.cuda.CUDASolvers;
import com.garribex.licensing.License;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

/**
 * FXML Controller class
 *
 */
public final class AboutBoxController implements Initializable {

    private final CoreContext core;
    private final UpdateContext update = UpdateContext.getInstance();

    @FXML
    private Label versionLabel;
    @FXML
    private Label systemInfoLabel;

    public AboutBoxController() {
        core = CoreContext.getInstance();
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            versionLabel.setText(Ariane.VERSION_NUMBER);

            Properties props = System.getProperties();

            String cudatext;
            // When CUDA is disabled in settings, no CUDASolvers object is created and no CUDA
            // query is made.
            if (core.settings.isCudaDisable()) cudatext= "CUDA: Disabled";
            else{
                CUDASolvers cuda = new CUDASolvers();
                int cudaruntime = cuda.getCUDARuntimeVersion();
                int cudadriver = cuda.getCUDADriverVersion();
                // Integer division splits the packed version, for example 12020 gives 12020/1000 =
                // 12 and (12020%1000)/10 = 2, shown as "12.2".
                cudatext = "CUDA - Runtime: " + cudaruntime / 1000 + "." + ((cudaruntime % 1000) / 10) + " Driver: " + cudadriver / 1000 + "." + ((cudadriver % 1000) / 10);
            }
            
            // A system property that is not set returns null, and string concatenation prints it
            // as "null".
            systemInfoLabel.setText(
                    "OS VERSION : " + props.getProperty("os.name") + "-" + props.getProperty("os.version") + "-" + props.getProperty("os.arch") + "\n"
                    + "JAVA VERSION : " + props.getProperty("java.vendor.version") + "\n"
                    + "VM VERSION : " + props.getProperty("java.vm.version") + "-" + props.getProperty("java.vm.info") + "\n"
                    + "JFX VERSION : " + props.getProperty("javafx.version") + "\n"
                    + cudatext + "\n"
                    + License.getLicenseDescription()
            );
        } catch (IOException ex) {
            Logger.getLogger(AboutBoxController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
