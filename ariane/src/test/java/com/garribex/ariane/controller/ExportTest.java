package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.CaveFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

/** Exports that the EXPORT menu starts, answered in their save dialog as a user does. */
class ExportTest {

    /**
     * Types the file name into the save dialog that the handler opens, then presses Enter until
     * it closes. The dialog is the platform's own, and no window manager gives it the keyboard
     * under Xvfb: xdotool does.
     */
    private static void answerSaveDialog(String title, String name) throws Exception {
        new ProcessBuilder("sh", "-c", "xdotool search --sync --name \"$0\" windowfocus --sync type \"$1\"; sleep 1;"
                + " while xdotool search --onlyvisible --name \"$0\" >/dev/null; do xdotool key Return; sleep 1; done",
                title, name).inheritIO().start();
    }

    @Test
    void aGifByDepthThresholdOfAFlatSurveyHasOneFrame() throws Exception {
        CaveFile flat = Program.square();
        flat.getSurveyData().removeIf(s -> s.getName().equals("S5"));
        Program.show(flat);
        Path folder = Files.createTempDirectory(Path.of(System.getProperty("user.home")), "gif");
        answerSaveDialog("Save GIF File", "flat.gif");
        fx(() -> {
            core.settings.lastFolder = folder.toString();
            return Program.call(core.mainController, "onExportGIFThreshold");
        });
        Label message = Program.field(core.mainController, "messageLabel");
        Program.await(() -> message.getText().equals("GIF EXPORTED"), "the GIF export");
        File gif = folder.resolve("flat.gif").toFile();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            assertEquals(1, reader.getNumImages(true));
        }
    }

    @Test
    void anHtmlExportWritesTheFilteredShotsToTheChosenFile() throws Exception {
        Program.show(Program.square());
        Path folder = Files.createTempDirectory(Path.of(System.getProperty("user.home")), "html");
        answerSaveDialog("Save HTML File", "square");
        fx(() -> {
            core.settings.lastFolder = folder.toString();
            core.filterArray.clear(Program.id("S5"));
            Program.call(core.mainController, "onExportHTML");
            core.resetFilterArrayToTrue();
            return null;
        });
        assertEquals("EXPORT DONE", Program.<Label>field(core.mainController, "messageLabel").getText());
        String html = Files.readString(folder.resolve("square.html"));
        assertTrue(html.contains("<td>S4</td>") && !html.contains("<td>S5</td>"), html);
    }
}
