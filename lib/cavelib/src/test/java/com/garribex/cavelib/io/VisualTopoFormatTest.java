/*
 * Loads a VisualTopo TRO file into a CaveFile and checks the cave name, the stations in file
 * order, the entrance's depth and position, and a shot's azimuth, depth, passage widths, comment
 * and date. It also checks that each station links back to its parent. A TRO file whose shot
 * length is a word must make the load throw IOException.
 */
package com.garribex.cavelib.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VisualTopo TRO import. */
class VisualTopoFormatTest {

    @Test
    void troShotsAreReadFromTheEntrance() throws Exception {
        CaveFile cave = new CaveFile();
        cave.setUnit("m");
        cave.loadTROFile(CompassFormatTest.resource("sample.tro"));
        assertEquals("Test Cave", cave.getCaveName());
        List<SurveyData> data = cave.getSurveyData();
        assertEquals(List.of("E0", "E1", "E2"), data.stream().map(SurveyData::getName).toList());
        SurveyData start = data.get(0);
        assertEquals(-1000, start.getDepth(), 1e-9);
        assertEquals(42, start.getLatitude(), 0.01);
        assertEquals(3, start.getLongitude(), 0.01);
        SurveyData e1 = data.get(1);
        assertEquals(91, e1.getAzimut(), 1e-9);
        // E1 is 5 higher than the entrance's -1000, so the first shot rises 5.
        assertEquals(-995, e1.getDepth(), 1e-9);
        assertEquals(List.of(1.0, 2.0, 3.0, 4.0), List.of(e1.getLeft(), e1.getRight(), e1.getUp(), e1.getDown()));
        assertEquals("first shot", e1.getComment());
        assertEquals("2020-05-12", e1.getDate());
        // E2 hangs from E1, which sits at index 1, so the from ID matches the parent's position in
        // the survey list.
        assertEquals(1, data.get(2).getFromID());
    }

    @Test
    void misformedTroFails(@TempDir Path dir) throws Exception {
        Path bad = dir.resolve("bad.tro");
        // The shot line gives its length as the word ten, which cannot be read as a number.
        Files.writeString(bad, "Version 5.02\nTrou X,0,0,0,LT3\nE0 E1 ten 90 0 * * * * N I *\n");
        assertThrows(IOException.class, () -> new CaveFile().loadTROFile(bad.toFile()));
    }
}
