/*
 * Gates application startup on a license through a lazily created singleton that owns one License
 * model and shows modal JavaFX dialogs. offlineBarrier tests whether the license host can be
 * reached, and when it cannot, it lets a permanent license start by spending one offline credit.
 * licenseBarrier asks for and registers an email when none is stored, then hands a background Task
 * to the builder context. That task queries the license server off the UI thread and posts the
 * result back with Platform.runLater to licenseBarrierAnalyzer. The analyzer then lets the start
 * proceed, re-enters licenseBarrier to retry, resets the stored license, or exits the process, and
 * branches that change License fields follow with save.
 */
package com.garribex.ariane;

import com.garribex.licensing.License;
import com.garribex.licensing.LicenseType;
import com.garribex.licensing.ResponseLicense;
import com.garribex.types.tools.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Modality;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * LicenseContext is the model object for all licenses related interactions
 *
 * Singleton Pattern
 */
public final class LicenseContext {

    //object related variables
    private static volatile LicenseContext INSTANCE = null;
    /**
     * Shared context that supplies the root scene window used as owner of every dialog, plus the
     * controllers used for trial limits and the license indicator.
     */
    private final CoreContext core;
    /**
     * Single License model per instance; email, type, credits, grace period and validity date are
     * all read and written through it.
     */
    private final License license;
    /**
     * Runs and tracks background tasks; the license check task removes itself from it in each
     * terminal state.
     */
    private final BuilderContext builder = BuilderContext.getInstance();

    //Tasks
    private Task<Void> checkLicenseTask;

    //private constructor
    //Singleton pattern
    private LicenseContext() {
        // Runs once, under the class lock in getInstance.
        license = new License();
        core = CoreContext.getInstance();

    }

    //getInstance (Singleton)
    public static LicenseContext getInstance() {
        // Double-checked locking: the volatile INSTANCE lets the unsynchronized first read see a
        // fully built object, and the second check inside the lock stops two threads that both saw
        // null from building two instances.
        if (INSTANCE == null) {
            synchronized (LicenseContext.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LicenseContext();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Must run on the JavaFX application thread because it builds dialogs and blocks on
     * showAndWait. It prompts only when the stored email is empty and returns before the server
     * check ends; licenseBarrierAnalyzer handles the outcome later and may call back into this
     * method, so retries re-enter here.
     */
    public void licenseBarrier() throws Exception {

        if (license.getUserEmail().isEmpty()) {
            //no user email is known yet
            //we ask the user for email
            TextInputDialog userEmailInput = new TextInputDialog();
            userEmailInput.setTitle("License email");
            userEmailInput.setHeaderText("Enter the email under which you want to register Ariane");
            userEmailInput.initModality(Modality.APPLICATION_MODAL);
            // The owner comes from core.root's scene, so the root must already sit in a shown
            // window.
            userEmailInput.initOwner(core.root.getScene().getWindow());

            String useremail = "";
            Optional<ButtonType> resulta;
            Alert alertInvalidInfo;
            boolean registersuccesful = false;
            // Loops until the email passes the validator and registration succeeds; starting from
            // an empty email and false forces at least one prompt. Example: a valid email rejected
            // by the server, followed by OK, shows the same dialog again.
            while (Utils.isNotValidateEmail(useremail) || !registersuccesful) {
                // showAndWait yields an empty Optional when the dialog is dismissed, mapped here
                // to an empty string.
                useremail = userEmailInput.showAndWait().orElse("");
                String result = userEmailInput.getResult();
                // A null result means the dialog was cancelled instead of submitted, so the
                // process ends.
                if (result == null) {
                    System.exit(0);
                }
                if (Utils.isNotValidateEmail(useremail)) {
                    alertInvalidInfo = new Alert(Alert.AlertType.INFORMATION, "Invalid Email");
                    alertInvalidInfo.initModality(Modality.APPLICATION_MODAL);
                    alertInvalidInfo.initOwner(core.root.getScene().getWindow());
                    alertInvalidInfo.getDialogPane().setHeaderText(null);
                    alertInvalidInfo.showAndWait();
                } else {
                    // The email is stored before registration is attempted, so it stays saved even
                    // when registration fails, and a later call skips the prompt because the email
                    // is no longer empty.
                    license.setUserEmail(useremail);
                    license.save();
                    //we try to register the user email
                    registersuccesful = license.registerEmailForTrialLicense();
                    if (!registersuccesful) {
                        alertInvalidInfo = new Alert(Alert.AlertType.INFORMATION, "Network Error", ButtonType.CLOSE, ButtonType.OK);
                        alertInvalidInfo.initModality(Modality.APPLICATION_MODAL);
                        alertInvalidInfo.initOwner(core.root.getScene().getWindow());
                        alertInvalidInfo.getDialogPane().setHeaderText(null);
                        alertInvalidInfo.setContentText("Sorry ... the Server denied your request for a trial license.\nContact the administrator to solve this issue.\nmailto:support@mapsoft.example");
                        resulta = alertInvalidInfo.showAndWait();
                        // Closing the alert window, which gives an empty result, is treated like
                        // CLOSE.
                        if (resulta.isEmpty() || resulta.get() == ButtonType.CLOSE) {
                            System.exit(0);
                        } else {
                            // registersuccesful is still false here, so the loop shows the email
                            // prompt again.
                            continue;
                        }
                    }
                }

            }
            // Reached only after a valid email has been registered successfully.
            alertInvalidInfo = new Alert(Alert.AlertType.INFORMATION, "License Registered");
            alertInvalidInfo.initModality(Modality.APPLICATION_MODAL);
            alertInvalidInfo.initOwner(core.root.getScene().getWindow());
            alertInvalidInfo.setContentText("Congratulation ! Your license has been registered on the server.\n An email has been sent containing an activation link,\n follow that link and you'll be ready to go !");
            alertInvalidInfo.getDialogPane().setHeaderText(null);
            alertInvalidInfo.showAndWait();
        }

        // A fresh Task is built on every call because a JavaFX Task can run only once.
        initCheckLicenseTask();
        builder.executeTask(checkLicenseTask, "Check License");
    }

    /**
     * Runs on the FX thread through runLater. True lets startup proceed and makes the caller hide
     * the license indicator; false means licenseBarrier was re-entered to schedule a new check.
     * Timeouts are handled first, then a None type, then validation and expiry, and last the type
     * and validity date are stored.
     */
    private boolean licenseBarrierAnalyzer(ResponseLicense response) throws Exception {

        Optional<ButtonType> resulta;
        Alert timedOutServer;
        //if the server timed out then we stop the BarrierAnalyser
        if (response.getServerMessage().contains("Timed Out")) {
            // Offline fallback applies only to a permanent license with credit above zero; any
            // other license on timeout can only retry or quit.
            if (license.getLicenseType() == LicenseType.Permanent && license.getOffLineCredit() > 0) {
                timedOutServer = new Alert(Alert.AlertType.INFORMATION, "Timeout", ButtonType.CANCEL, ButtonType.OK);
                timedOutServer.initModality(Modality.APPLICATION_MODAL);
                timedOutServer.initOwner(core.root.getScene().getWindow());
                timedOutServer.getDialogPane().setHeaderText(null);
                timedOutServer.setContentText("Sorry ... the connection to the server timed out. Go in Offline mode  ?");
                resulta = timedOutServer.showAndWait();
                if (resulta.isPresent() && resulta.get() == ButtonType.OK) {
                    Alert alertInvalidInfo = new Alert(Alert.AlertType.INFORMATION, "Network Error");
                    alertInvalidInfo.initModality(Modality.APPLICATION_MODAL);
                    alertInvalidInfo.initOwner(core.root.getScene().getWindow());
                    alertInvalidInfo.getDialogPane().setHeaderText(null);
                    alertInvalidInfo.setContentText("Entering offline Mode. Credit Left: " + license.getOffLineCredit());
                    alertInvalidInfo.showAndWait();
                    // One credit is spent per offline start: credit 3 shows "Credit Left: 3" and
                    // stores 2; the validity date is taken from the timed-out response.
                    license.setOffLineCredit(license.getOffLineCredit() - 1);
                    license.setValidUntil(response.getValidUntil());
                    license.save();
                    //license check = success
                    return true;
                } else {
                    //license check = fail
                    licenseBarrier();
                    // Declining offline mode re-entered licenseBarrier above; returning false
                    // leaves the license indicator visible.
                    return false;

                }
            } else {
                timedOutServer = new Alert(Alert.AlertType.INFORMATION, "Timeout", ButtonType.CANCEL, ButtonType.OK);
                timedOutServer.initModality(Modality.APPLICATION_MODAL);
                timedOutServer.initOwner(core.root.getScene().getWindow());
                timedOutServer.getDialogPane().setHeaderText(null);
                timedOutServer.setContentText("Sorry ... the connection to the server timed out.Try Again.");
                resulta = timedOutServer.showAndWait();
                if (resulta.isPresent() && resulta.get() == ButtonType.OK) {
                    licenseBarrier();
                    return false;
                } else {
                    // CANCEL or closing the dialog ends the process.
                    System.exit(0);
                }

            }

        }
        LicenseType licensetype = response.getType();
        Alert alertInvalidInfo;
        // With no type returned, the local license is reset: install token from the OS name plus
        // home directory, blank email, type None; after save, licenseBarrier finds the empty email
        // and prompts again.
        if (licensetype == LicenseType.None) {
            //no license type returned: reset the local license and ask again
            license.setInstallTokenCoded(System.getProperty("os.name") + System.getProperty("user.home"));
            license.setUserEmail("");
            license.setLicenseType(LicenseType.None);
            license.save();
            licenseBarrier();
            return false;
        }
        // An unvalidated license may still start while grace period remains, one start per unit.
        if (!response.isValidated()) {
            //the license is not activated yet
            if (license.getGracePeriod() <= 0) {
                // CLOSE exits, OK re-runs the check with the same email, and PREVIOUS first wipes
                // the stored email so the barrier asks for a new one.
                alertInvalidInfo = new Alert(Alert.AlertType.INFORMATION, "Error", ButtonType.CLOSE, ButtonType.OK, ButtonType.PREVIOUS);
                alertInvalidInfo.initModality(Modality.APPLICATION_MODAL);
                alertInvalidInfo.initOwner(core.root.getScene().getWindow());
                alertInvalidInfo.getDialogPane().setHeaderText(null);
                alertInvalidInfo.setContentText("You haven't activated your license.\nCheck your email and activate your license by following the link in the email you received from mapsoft.example");
                resulta = alertInvalidInfo.showAndWait();
                if (resulta.isEmpty() || resulta.get() == ButtonType.CLOSE) {
                    System.exit(0);
                }
                if (resulta.get() == ButtonType.PREVIOUS) {
                    license.setInstallTokenCoded(System.getProperty("os.name") + System.getProperty("user.home"));
                    license.setUserEmail("");
                    license.setLicenseType(LicenseType.None);
                    license.save();
                }
                licenseBarrier();
                return false;
            } else {
                //we allow the user to go through the barrier and start Ariane "grace period"
                license.setGracePeriod(license.getGracePeriod() - 1);
                license.save();
            }

        } else //the license is validated
        if (response.isOver()) {
            //the license period is over
            alertInvalidInfo = new Alert(Alert.AlertType.INFORMATION, "Error", ButtonType.CLOSE, ButtonType.OK);
            alertInvalidInfo.initModality(Modality.APPLICATION_MODAL);
            alertInvalidInfo.initOwner(core.root.getScene().getWindow());
            alertInvalidInfo.getDialogPane().setHeaderText(null);
            alertInvalidInfo.setContentText("Your license has expired.\nYou can purchase a new one on http://www.mapsoft.example. Thanks !");
            resulta = alertInvalidInfo.showAndWait();
            if (resulta.isEmpty() || resulta.get() == ButtonType.CLOSE) {
                System.exit(0);
            }
            //we allow the user to use Ariane in limited mode.
            license.setLicenseType(LicenseType.Trial);
            // Trial limits are applied at once through the main controller; the stored type is
            // reassigned from the response further down before saving.
            core.mainController.setTrialLimits(); //set the limitations for tool bar and components

        }
        if (licensetype == LicenseType.Permanent) {
            // Restores the offline credit allowance, through License.resetOfflineCredit, whenever
            // the server confirms a permanent license.
            license.resetOfflineCredit();
        }
        license.setLicenseType(licensetype);
        license.setValidUntil(response.getValidUntil());
        license.save();
        // Trial limits also apply whenever the server reports a Trial license, not only after
        // expiry.
        if (license.getLicenseType() == LicenseType.Trial) {
            core.mainController.setTrialLimits();
        }
        return true;

    }

    /**
     * Delegates to the License model.
     */
    public String getLatestVersion() {
        return license.getLatestVersion();
    }

    /**
     * Loads the stored license; any I/O or decryption failure is logged at INFO and replaced by
     * defaults (install token from OS name plus home directory, blank email, type None). save runs
     * in both cases.
     */
    public void getInstallToken() {
        try {
            license.load();
        } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.INFO, null, ex);
            license.setInstallTokenCoded(System.getProperty("os.name") + System.getProperty("user.home"));
            license.setUserEmail("");
            license.setLicenseType(LicenseType.None);

        }
        license.save();
    }

    private int getOfflineCredit() {
        return license.getOffLineCredit();
    }

    /**
     * Returns Optional.of(true) when the host answers and Optional.of(false) when a permanent
     * license starts offline on a credit; the process exits when the user closes an alert. Each
     * retry with OK recurses, adding a stack frame.
     */
    public Optional<Boolean> offlineBarrier() {

        Optional<ButtonType> resulta;
        Alert alertInvalidInfo;
        Optional<Boolean> licensevalid = Optional.empty();

        final boolean response = Utils.testInet("www.mapsoft.example");
        if (!response) {
            // No offline start for a missing or empty install token or for any non-permanent type.
            if ((license.getInstallToken() == null || license.getInstallToken().isEmpty())
                    || license.getLicenseType() != LicenseType.Permanent) {
                //there is no offline period for trial and first time user.
                //they need to be connected to the Internet to start Ariane.
                alertInvalidInfo = new Alert(Alert.AlertType.INFORMATION, "Network Error", ButtonType.CLOSE, ButtonType.OK);
                alertInvalidInfo.initModality(Modality.APPLICATION_MODAL);
                alertInvalidInfo.initOwner(core.root.getScene().getWindow());
                alertInvalidInfo.getDialogPane().setHeaderText(null);
                alertInvalidInfo.setContentText("No network connection detected.\nFirst time users and Trial license require you to be connected to the Internet.");
                resulta = alertInvalidInfo.showAndWait();
                if (resulta.isEmpty() || resulta.get() == ButtonType.CLOSE) {
                    System.exit(0);
                } else {
                    //retry the network check
                    return offlineBarrier();

                }

            } else {
                //it's a permanent license
                //we check how many offline Credit available
                int availablecredit = getOfflineCredit();
                // Example: credit 1 shows "Credit Left: 1" and stores 0, so the next offline start
                // falls into the no-credit branch.
                if (license.getLicenseType() == LicenseType.Permanent && availablecredit > 0) {
                    alertInvalidInfo = new Alert(Alert.AlertType.INFORMATION, "Network Error");
                    alertInvalidInfo.initModality(Modality.APPLICATION_MODAL);
                    alertInvalidInfo.initOwner(core.root.getScene().getWindow());
                    alertInvalidInfo.getDialogPane().setHeaderText(null);
                    alertInvalidInfo.setContentText("No network connection detected.\nEntering offline Mode. Credit Left: " + availablecredit);
                    alertInvalidInfo.showAndWait();
                    license.setOffLineCredit(availablecredit - 1);
                    license.save();
                    // An offline start never runs the server check, so the indicator is hidden
                    // here instead of by the check task.
                    core.mapController.hideLicenseIndicator();
                    return Optional.of(false);
                } else {
                    alertInvalidInfo = new Alert(Alert.AlertType.INFORMATION, "Network Error", ButtonType.CLOSE, ButtonType.OK);
                    alertInvalidInfo.initModality(Modality.APPLICATION_MODAL);
                    alertInvalidInfo.initOwner(core.root.getScene().getWindow());
                    alertInvalidInfo.getDialogPane().setHeaderText(null);
                    alertInvalidInfo.setContentText("No network connection detected.\nNo Offline credits available.\nPlease connect to the network to start Ariane");
                    resulta = alertInvalidInfo.showAndWait();
                    if (resulta.isEmpty() || resulta.get() == ButtonType.CLOSE) {
                        System.exit(0);
                    } else //retry the network check
                    {
                        return offlineBarrier();

                    }
                }
            }
        } else {
            return Optional.of(response);
        }

        return licensevalid;

    }

    /**
     * call runs on a background thread. response begins as a new ResponseLicense and is filled
     * field by field only when licenseCheck returns; if it throws, the exception is logged or
     * printed and the unfilled response still goes to the analyzer.
     */
    private void initCheckLicenseTask() {

        checkLicenseTask = new Task<Void>() {
            @Override
            public Void call() {
                ResponseLicense response = new ResponseLicense();
                try {
                    ResponseLicense responsebis = license.licenseCheck();
                    response.setType(responsebis.getType());
                    response.setValidUntil(responsebis.getValidUntil());
                    response.setValidated(responsebis.isValidated());
                    response.setOver(responsebis.isOver());
                    response.setServerMessage(responsebis.getServerMessage());
                } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ex) {
                    Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InterruptedException | IOException e) {
                    e.printStackTrace();
                }
                // Final reference so the lambda can capture it.
                final ResponseLicense responsetris = response;
                // The analyzer shows dialogs, so it must run on the FX thread, not in call.
                Platform.runLater(() -> {
                    boolean isloaded;
                    try {
                        isloaded = licenseBarrierAnalyzer(responsetris);
                        // The indicator is hidden only when the analyzer lets startup proceed.
                        if (isloaded) {
                            core.mapController.hideLicenseIndicator();
                        }
                    } catch (Exception ex1) {
                        Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex1);
                    }

                });
                return null;
            }

            @Override
            protected void succeeded() {
                // Each terminal state removes the task from the builder so it is no longer
                // tracked.
                super.succeeded();
                builder.removeTask(this);
            }

            @Override
            protected void failed() {
                // Reached only when call throws something uncaught, since the checked exceptions
                // are caught inside call.
                super.failed();
                builder.removeTask(this);
                Platform.runLater(() -> core.mainController.showMessage("ERROR LICENSE CHECK"));
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                builder.removeTask(this);
            }

        };

    }

    /**
     * Delegates to License.clear; no save follows here.
     */
    public void clearLicense() {
        license.clear();
    }
}
