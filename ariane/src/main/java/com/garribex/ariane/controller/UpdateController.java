/*
 * Fills the update window's label with the current and latest versions from the shared
 * UpdateContext, shown as "current -> latest", and on request asks the platform host services to
 * open the download page in a browser.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.Ariane;
import com.garribex.ariane.UpdateContext;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

public final class UpdateController implements Initializable {

	@FXML
	private Label versionInfoLabel;

	@Override
	public void initialize(final URL url, final ResourceBundle rb) {
		versionInfoLabel.setText(UpdateContext.getInstance().currentVersion + " -> " + UpdateContext.getInstance().latestVersion);
	}

	@FXML
	private void onGoToWebsite() {
		Ariane.hostServices.showDocument("http://downloads.example/update/IndexLocal");
	}
}
