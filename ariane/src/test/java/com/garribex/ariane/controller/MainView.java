package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;

import java.util.PropertyResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Test helper: loads Main.fxml once, as Ariane.start does, and runs code on the JavaFX thread.
 */
final class MainView {

    private static Parent root;

    private MainView() {
    }

    static synchronized Parent load() throws Exception {
        if (root == null) {
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
            root = onFxThread(() -> {
                Parent loaded = FXMLLoader.load(MainView.class.getResource("/fxml/Main.fxml"),
                        new PropertyResourceBundle(MainView.class.getResourceAsStream("/bundles/ui.properties")));
                // As Ariane.start: the root is known to the core and shown in a window before the
                // licence check (queued by MainController.initialize) owns its dialog to it.
                CoreContext.getInstance().root = loaded;
                Stage stage = new Stage();
                stage.setScene(new Scene(loaded));
                stage.show();
                return loaded;
            });
        }
        return root;
    }

    static <T> T onFxThread(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }
}
