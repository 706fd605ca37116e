/*
 * Writes member surveys to disk, joins them through Aggregation and checks how shot IDs, units,
 * sources and closures come out of the join and out of a save and load of the .agr file. Members
 * are files: CaveFile writes each survey as plain TMLU or as TML zipped around a Data.xml entry,
 * and the join reads them back from the temporary directory.
 */
package com.garribex.cavelib.aggregator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.paint.Color;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Aggregation files (.agr) and the join of their survey members. */
class AggregationTest {

    /** A survey of a start and two shots of 10 units, written as TML (zip) or TMLU. */
    private static File survey(Path dir, String name, String unit) throws Exception {
        CaveFile cave = new CaveFile();
        cave.setCaveName(name);
        cave.setUnit(unit);
        cave.setUseMagneticAzimuth(false);
        // The tests rely on the start, A and B taking IDs 0, 1 and 2 in each member.
        int start = cave.addStation("main", "", LocalDate.of(2020, 1, 1), "S", 0, 0, 0, 0, -1, -1,
                TypeShot.START.name(), Color.BLUE, 5.0, 45.0, 0, 0, 0, 0, "", "VERTICAL", false);
        int a = cave.addStation("main", "", LocalDate.of(2020, 1, 1), "A", 90, 10, -1, 2, start, -1,
                TypeShot.REAL.name(), Color.RED, 0, 0, 1, 1, 1, 1, "", "VERTICAL", false);
        cave.addStation("main", "", LocalDate.of(2020, 1, 1), "B", 0, 10, -1, 4, a, -1,
                TypeShot.REAL.name(), Color.RED, 0, 0, 1, 1, 1, 1, "", "VERTICAL", false);
        File file = dir.resolve(name).toFile();
        try (OutputStream out = new FileOutputStream(file)) {
            // A .tmlu name is written as is; any other name goes inside a zip.
            if (name.endsWith(".tmlu")) {
                cave.saveTMLFile(out, true, false, null);
            } else {
                ZipOutputStream zip = new ZipOutputStream(out);
                zip.putNextEntry(new ZipEntry("Data.xml"));
                cave.saveTMLFile(zip, false, false, null);
                zip.closeEntry();
                // finish writes the zip's trailer without closing the stream; the enclosing try
                // closes the file.
                zip.finish();
            }
        }
        return file;
    }

    @Test
    void joinShiftsIDsConvertsUnitsAndKeepsSources(@TempDir Path dir) throws Exception {
        Aggregation aggregation = new Aggregation();
        aggregation.addMember(survey(dir, "north.tml", "m"));
        // The second member is in feet, so the join must convert it to the joined metre unit.
        aggregation.addMember(survey(dir, "south.tmlu", "ft"));
        // The overlay file is never created; it still counts as a member but adds no survey data,
        // leaving six shots.
        aggregation.addMember(dir.resolve("overlay.kml").toFile());
        // Adding a name already present is refused with null.
        assertEquals(null, aggregation.addMember(dir.resolve("north.tml").toFile()), "names are unique");

        CaveFile joined = aggregation.join();
        assertTrue(joined.isAggregation());
        assertEquals("m", joined.getUnit());
        assertEquals(6, joined.getSurveyData().size());
        // The second member's IDs are shifted by the three shots of the first: its A, ID 1,
        // becomes 4 and hangs from its start, now 3.
        SurveyData southA = joined.findByID(4);
        assertEquals(3, southA.getFromID());
        // Lengths and depths arrive in metres: 10 ft is 3.048 m and 2 ft is 0.6096 m.
        assertEquals(10 * 0.3048, southA.getLength(), 1e-9);
        assertEquals(2 * 0.3048, southA.getDepth(), 1e-9);
        assertEquals("south.tmlu", aggregation.getStationSourceIDLink(4).getProjectName());
        assertEquals(1, aggregation.getStationSourceIDLink(4).getID());
        assertEquals(4, aggregation.getAggregatedID("south.tmlu", 1));
        // A member without survey data maps no IDs.
        assertEquals(-1, aggregation.getAggregatedID("overlay.kml", 1));
        // An ID no member gave is its own source.
        assertEquals(99, aggregation.getStationSourceIDLink(99).getID());
        joined.buildDisplayData(false);
        assertEquals(6, joined.getListStation().size());
    }

    @Test
    void closuresAndMembersSurviveSaveAndLoad(@TempDir Path dir) throws Exception {
        Aggregation aggregation = new Aggregation();
        aggregation.addMember(survey(dir, "north.tml", "m"));
        aggregation.addMember(survey(dir, "south.tmlu", "m"));
        aggregation.join();
        // Aggregated IDs 2 and 5 are B of the first member and B of the second.
        aggregation.addClosure(2, 5);
        File agr = dir.resolve("cave.agr").toFile();
        aggregation.save(agr);
        // The saved file stores paths relative to its own directory, and load resolves them back
        // to absolute files.
        assertTrue(Files.readString(agr.toPath()).contains("path=\"north.tml\""), "paths are relative");

        Aggregation read = new Aggregation();
        read.load(agr);
        assertEquals(2, read.getMembers().size());
        assertEquals(dir.resolve("south.tmlu").toFile().getAbsoluteFile(), read.getMembers().get(1).getFile());
        CaveFile joined = read.join();
        // The joined cave takes its name from the .agr file name without the extension.
        assertEquals("cave", joined.getCaveName());
        SurveyData closure = joined.getSurveyData().stream()
                .filter(s -> s.getType().equals(TypeShot.CLOSURE.name())).findFirst().orElseThrow();
        assertEquals(2, closure.getFromID());
        assertEquals(5, closure.getClosureToID());

        read.removeMember(read.getMembers().get(1));
        // Removing the second member leaves out its three shots and also drops the closure that
        // reached its station 5.
        assertEquals(3, read.join().getSurveyData().size(), "the closure goes with its member");
    }

    @Test
    void loadRefusesOtherFiles(@TempDir Path dir) throws Exception {
        // A file named .agr whose XML root is something else is refused with an unchecked I/O
        // error.
        File notAgr = Files.writeString(dir.resolve("x.agr"), "<other/>").toFile();
        assertThrows(UncheckedIOException.class, () -> new Aggregation().load(notAgr));
    }
}
