package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.LinkProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import javafx.event.ActionEvent;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The layer list of the cartography tools, used as its buttons and toggles are. */
class LayerTest {

    @TempDir
    Path dir;

    /** The shown toggle of the named layer, selected by a click if it is not yet. */
    private static ToggleButton select(String layer) throws Exception {
        VBox box = Program.field(core.layerController, "listLayerVBox");
        ToggleButton toggle = (ToggleButton) box.lookup("#" + layer);
        if (!toggle.isSelected()) {
            toggle.fire();
        }
        return toggle;
    }

    @Test
    void clickingTheSelectedLayerAfterARebuildKeepsItsShownToggleSelected() throws Exception {
        Program.show(Program.square());
        fx(() -> {
            core.layerController.syncWithFile();
            ToggleButton shown = select("Default");
            shown.fire();
            assertTrue(shown.isSelected());
            return null;
        });
    }

    @Test
    void deletingTheCurrentLayerMakesALayerOfTheListCurrent() throws Exception {
        Program.show(Program.square());
        fx(() -> {
            core.layerController.syncWithFile();
            Program.call(core.layerController, "onNewLayerAction", (ActionEvent) null);
            select("Layer1");
            Program.call(core.layerController, "onDeleteLayerAction", (ActionEvent) null);
            assertTrue(core.mainCaveFile.getLayerList().contains(LinkProperties.currentLayer));
            assertSame(LinkProperties.currentLayer, core.layerController.getCurrentLayer());
            return null;
        });
    }

    @Test
    void openingAProjectWithoutTheCurrentLayerMakesItsFirstLayerCurrent() throws Exception {
        File file = dir.resolve("square.tmlu").toFile();
        try (OutputStream out = new FileOutputStream(file)) {
            Program.square().saveTMLFile(out, true, false, null);
        }
        Program.show(Program.square());
        fx(() -> {
            core.layerController.syncWithFile();
            Program.call(core.layerController, "onNewLayerAction", (ActionEvent) null);
            select("Layer1");
            core.mainController.loadTMLFile(file);
            assertTrue(core.mainCaveFile.getLayerList().contains(LinkProperties.currentLayer));
            return null;
        });
        Program.awaitBuilt();
    }
}
