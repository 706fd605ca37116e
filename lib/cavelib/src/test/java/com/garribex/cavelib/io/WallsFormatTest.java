/*
 * Reads Walls data into a CaveFile, either from a list of SRV files or from the surveys named in a
 * WPJ project. The values are checked after conversion: feet become metres, the fix places the
 * first station, and from IDs link the shots. An SRV shot whose length is not a number must make
 * read throw IOException.
 */
package com.garribex.cavelib.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Walls SRV files and WPJ projects. */
class WallsFormatTest {

    @Test
    void srvShotsUnitsFixAndWallsAreRead() throws Exception {
        CaveFile cave = new CaveFile();
        cave.setUnit("m");
        WallsFormat walls = new WallsFormat(List.of(CompassFormatTest.resource("sample.srv")));
        walls.read(cave);
        assertEquals("SAMPLE", cave.getCaveName());
        List<SurveyData> data = cave.getSurveyData();
        assertEquals(List.of("A1", "A2", "A3", "A4"), data.stream().map(SurveyData::getName).toList());
        SurveyData start = data.get(0);
        assertEquals(-100, start.getDepth(), 1e-9);
        // no project reference: the fix (feet east and north) is placed around 0,0
        assertEquals(20 * 0.3048 / 111_000, start.getLatitude(), 1e-6);
        assertEquals(10 * 0.3048 / 111_000, start.getLongitude(), 1e-6);
        SurveyData a2 = data.get(1);
        // 10 feet at 0.3048 m per foot gives 3.048 m.
        assertEquals(3.048, a2.getLength(), 1e-9);
        assertEquals(90, a2.getAzimut(), 1e-9);
        // LRUD of 1, 2, 3 and 4 feet come back as metres in that order: left, right, up, down.
        assertEquals(List.of(0.3048, 0.6096, 0.9144, 1.2192), List.of(a2.getLeft(), a2.getRight(), a2.getUp(), a2.getDown()));
        assertEquals("Main", a2.getSection());
        assertEquals("2021-03-04", a2.getDate());
        assertEquals(3, data.get(2).getLength(), 1e-9);
        assertEquals(180, data.get(2).getAzimut(), 1e-9);
        assertEquals(0.3048, data.get(2).getLeft(), 1e-9);
        SurveyData a4 = data.get(3);
        assertEquals(List.of(2, 180.0), List.of(a4.getFromID(), a4.getAzimut()));
        // A4 is 2 feet, or 0.6096 m, below A1's depth of -100.
        assertEquals(-100 - 0.6096, a4.getDepth(), 1e-9);
        assertEquals("climb", a4.getComment());
    }

    @Test
    void wpjProjectGivesItsSurveysAndReference() throws Exception {
        CaveFile cave = new CaveFile();
        cave.setUnit("m");
        // No SRV list is given here; loadProject supplies the surveys and the geographic reference
        // before read.
        WallsFormat walls = new WallsFormat(null);
        walls.loadProject(CompassFormatTest.resource("sample.wpj"));
        walls.read(cave);
        List<SurveyData> data = cave.getSurveyData();
        assertEquals(List.of("U1", "U2"), data.stream().map(SurveyData::getName).toList());
        assertEquals(42, data.get(0).getLatitude(), 0.01);
        assertEquals(3.0012, data.get(0).getLongitude(), 0.0005);
        assertEquals("Upper part", data.get(1).getSection());
    }

    /**
     * The length ten is a word, so parsing the shot fails with IOException rather than a number
     * error.
     */
    @Test
    void misformedSrvFails(@TempDir Path dir) throws Exception {
        File bad = dir.resolve("bad.srv").toFile();
        Files.writeString(bad.toPath(), "A1 A2 ten 90 0\n");
        assertThrows(IOException.class, () -> new WallsFormat(List.of(bad)).read(new CaveFile()));
    }
}
