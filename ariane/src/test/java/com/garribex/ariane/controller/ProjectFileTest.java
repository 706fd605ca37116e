/*
 * Round-trips projects through TML reading and writing. A survey from Program.square is either
 * written with CaveFile and opened through MainController, or shown and saved through
 * MainController and read back with CaveFile. The core is shared by every test, so each open or
 * show is followed by Program.awaitBuilt before positions are read, and the filtered test restores
 * the full filter before it returns.
 */
package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.assertNear;
import static com.garribex.ariane.controller.Program.at;
import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.carto.ElementType;
import com.garribex.cavelib.carto.LineElement;
import com.garribex.cavelib.carto.Point;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import javafx.geometry.Point2D;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening and saving projects (TML v3) through MainController. */
class ProjectFileTest {

    /**
     * JUnit gives each test its own empty folder, so file names never clash between tests.
     */
    @TempDir
    Path dir;

    /**
     * One text per shot, in list order, so comparing two lists checks IDs, links, measures and
     * type as well as the order of the shots.
     */
    private static List<String> shots(CaveFile cave) {
        return cave.getSurveyData().stream().map(s -> s.getID() + " " + s.getName() + " " + s.getFromID() + " "
                + s.getAzimut() + " " + s.getLength() + " " + s.getDepth() + " " + s.getType()).collect(Collectors.toList());
    }

    @Test
    void openingAProjectLoadsItsShotsAndComputesItsStations() throws Exception {
        File file = dir.resolve("square.tmlu").toFile();
        CaveFile square = Program.square();
        try (OutputStream out = new FileOutputStream(file)) {
            square.saveTMLFile(out, true, false, null);
        }
        fx(() -> {
            core.mainController.loadTMLFile(file);
            return null;
        });
        Program.awaitBuilt();
        fx(() -> {
            assertEquals(file.getAbsolutePath(), core.mainCaveFile.url);
            assertEquals("Square", core.mainCaveFile.getCaveName());
            assertEquals(shots(square), shots(core.mainCaveFile));
            assertEquals(6, core.mainCaveFile.getListStation().size());
            // S4 ends 1 m east of S0 after going 10 north, 10 east, 10 south and 9 west. S5 is S2
            // (10 east, 10 north) plus 4 east, since a 5 m shot 3 m down runs sqrt(25 − 9) = 4
            // horizontally, giving x 14, north as y −10 and down as z −3.
            assertNear(1, 0, 0, at("S4", "S0"));
            assertNear(14, -10, -3, at("S5", "S0"));
            return null;
        });
    }

    @Test
    void savingAProjectWritesItsShotsAndDrawingToTheZippedTml() throws Exception {
        Program.show(Program.square());
        File file = dir.resolve("saved.tml").toFile();
        List<String> expected = fx(() -> {
            LineElement line = new LineElement();
            line.setStart(new Point(new Point2D(0, 0)));
            line.setEnd(new Point(new Point2D(10, -10)));
            core.mapController.addElement(line);
            // The save goes to the project's url, set here to the temporary file.
            core.mainCaveFile.url = file.getPath();
            Program.call(core.mainController, "saveTML", false);
            return shots(core.mainCaveFile);
        });
        CaveFile read = new CaveFile();
        // The .tml is a zip: getNextEntry moves to the first entry before the TML is parsed from
        // it.
        try (InputStream in = new ZipInputStream(new FileInputStream(file))) {
            ((ZipInputStream) in).getNextEntry();
            read.loadTMLFile(in, false);
        }
        assertEquals("Square", read.getCaveName());
        assertEquals("m", read.getUnit());
        assertEquals(expected, shots(read));
        assertEquals(List.of(ElementType.LINE), read.getElements().stream().map(e -> e.getType()).collect(Collectors.toList()));
    }

    @Test
    void aFilteredSaveKeepsOnlyTheShotsPassingTheFilter() throws Exception {
        Program.show(Program.square());
        File file = dir.resolve("filtered.tmlu").toFile();
        fx(() -> {
            // Clearing S5's bit drops it from the save. The filter is reset afterwards because
            // later tests use the same core.
            core.filterArray.clear(Program.id("S5"));
            core.mainCaveFile.url = file.getPath();
            Program.call(core.mainController, "saveTML", true);
            core.resetFilterArrayToTrue();
            return null;
        });
        CaveFile read = new CaveFile();
        // Unlike the .tml test, this .tmlu file is read directly, with no zip stream.
        try (InputStream in = new FileInputStream(file)) {
            read.loadTMLFile(in, true);
        }
        assertEquals(List.of("S0", "S1", "S2", "S3", "S4"),
                read.getSurveyData().stream().map(s -> s.getName()).collect(Collectors.toList()));
    }
}
