/*
 * Reads a DAT survey from a test resource, then exports a MAK project with its DAT file and reads
 * that file back. The checks cover unit conversion to metres, shot types, dates, walls, section
 * names and closures. A final test confirms that a non-numeric measurement makes loading fail with
 * an IOException.
 */
package com.garribex.cavelib.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Compass DAT import and MAK (with its DAT) export. */
class CompassFormatTest {

    /**
     * Resources live under /io/ on the test classpath, and converting to a URI gives a proper file
     * path.
     */
    static File resource(String name) throws URISyntaxException {
        return new File(CompassFormatTest.class.getResource("/io/" + name).toURI());
    }

    @Test
    void datShotsAreReadInMetresWithDeclinationLoopsAndReversedShots() throws Exception {
        CaveFile cave = new CaveFile();
        cave.setUnit("m");
        // The unit is set to metres before loading, so the file's feet are converted: 3.048 m is
        // 10 ft.
        cave.loadDATFile(resource("sample.dat"));
        assertEquals("TEST CAVE", cave.getCaveName());
        assertFalse(cave.getUseMagneticAzimuth());
        List<SurveyData> data = cave.getSurveyData();
        // A1 appears twice because the fourth row is a closure back onto an existing station.
        assertEquals(List.of("A1", "A2", "A3", "A1", "B1"), data.stream().map(SurveyData::getName).toList());
        assertEquals(List.of("START", "REAL", "VIRTUAL", "CLOSURE", "REAL"), data.stream().map(SurveyData::getType).toList());
        SurveyData a2 = data.get(1);
        assertEquals(3.048, a2.getLength(), 1e-9);
        assertEquals(90, a2.getAzimut(), 1e-9);
        assertEquals(3.048, a2.getDepth(), 1e-9);
        assertEquals("1999-07-10", a2.getDate());
        assertEquals("Jo Smith", a2.getExplorer());
        assertEquals("dry lead", data.get(2).getComment());
        // walls of the FROM station: A1 has L1 U2 D3 R4 feet
        assertEquals(List.of(0.3048, 1.2192, 0.6096, 0.9144),
                List.of(data.get(0).getLeft(), data.get(0).getRight(), data.get(0).getUp(), data.get(0).getDown()));
        assertEquals(List.of(2, 0), List.of(data.get(3).getFromID(), data.get(3).getClosureToID()));
        SurveyData b1 = data.get(4);
        assertEquals(2, b1.getFromID());
        assertEquals(90, b1.getAzimut(), 1e-9);
        assertEquals("B", b1.getSection());
        assertEquals("1993-01-02", b1.getDate());
        cave.buildDisplayData(false);
        // Five rows give four stations, because the closure row lands on an existing station.
        assertEquals(4, cave.getListStation().size());
    }

    @Test
    void makExportWritesProjectAndReadableDat(@TempDir Path dir) throws Exception {
        CaveFile cave = TMLFormatTest.sample();
        BitSet filter = new BitSet();
        // Bits 0 to 3 cover all four shots of the sample.
        filter.set(0, 4);
        File mak = dir.resolve("out.mak").toFile();
        cave.exportMAKFile(mak, filter);
        String project = Files.readString(mak.toPath());
        // The project names the DAT file written beside it.
        assertTrue(project.contains("#out.DAT,"), project);
        assertTrue(project.contains("0[m,"), project);
        CaveFile back = new CaveFile();
        back.setUnit("m");
        // The export writes the DAT file with an upper-case extension next to the MAK file.
        back.loadDATFile(dir.resolve("out.DAT").toFile());
        // Exported shots are named by their IDs, so the closure back to the start repeats "0".
        assertEquals(List.of("0", "1", "2", "0"), back.getSurveyData().stream().map(SurveyData::getName).toList());
        assertEquals(TypeShot.CLOSURE.name(), back.getSurveyData().get(3).getType());
        assertEquals(10, back.getSurveyData().get(1).getLength(), 0.01);
        assertEquals(2, back.getSurveyData().get(1).getDepth(), 0.01);
        assertEquals(90, back.getSurveyData().get(1).getAzimut(), 0.01);
    }

    @Test
    void misformedDatFails(@TempDir Path dir) throws Exception {
        Path bad = dir.resolve("bad.dat");
        // Every header is well formed, but the length column holds "ten", so parsing the shot must
        // throw.
        Files.writeString(bad, "CAVE\nSURVEY NAME: X\nSURVEY DATE: 1 1 2000\nSURVEY TEAM:\n\nDECLINATION: 0 FORMAT: DDDD\n\n"
                + "FROM TO LENGTH BEARING INC LEFT UP DOWN RIGHT\n\nA B ten 0 0 0 0 0 0\n");
        assertThrows(IOException.class, () -> new CaveFile().loadDATFile(bad.toFile()));
    }
}
