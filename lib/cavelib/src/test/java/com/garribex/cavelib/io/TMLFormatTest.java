/*
 * Checks the TML project format: a plain save and a zipped save each load back to the same
 * project, a filtered save keeps only the chosen shots, and a merge renumbers IDs or rejects
 * clashing ones. The copy constructor and failure on bad input are also checked, as is reading the
 * older v2 and live formats. sample() builds the shared fixture that the export and DAT tests also
 * use. It holds four shots (start S0 = 0, A = 1, B = 2, closure C = 3 from B back to S0), one
 * annotation, two corrections, a profile shape and one line on a "Walls" layer.
 */
package com.garribex.cavelib.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.carto.Layer;
import com.garribex.cavelib.carto.LineElement;
import com.garribex.cavelib.carto.Point;
import com.garribex.cavelib.component.Annotation;
import com.garribex.cavelib.component.DensityGraph;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.RadiusVector;

import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;
import org.junit.jupiter.api.Test;

/** The project format (TML v3, plain and zipped), merging, and the older v2 and live files. */
class TMLFormatTest {

    static CaveFile sample() {
        CaveFile cave = new CaveFile();
        // The name contains &, < and >, so the XML, HTML and KML writers must escape it.
        cave.setCaveName("Sample & <cave>");
        cave.setUnit("m");
        cave.setGeoCoding("Somewhere");
        cave.setUseMagneticAzimuth(false);
        LocalDate date = LocalDate.of(2022, 1, 2);
        // The section text holds markup, which must survive as plain text.
        int s = cave.addStation("Main<SectionDescription>wet</SectionDescription>", "Ann", date, "S0", 0, 0, -1, 0,
                -1, -1, TypeShot.START.name(), Color.RED, 3.5, 42.5, 0, 0, 0, 0, "", "VERTICAL", false);
        int a = cave.addStation("Main", "Ann", date, "A", 90, 10, 0, 2, s, -1, TypeShot.REAL.name(), Color.GREEN,
                0, 0, 1, 2, 3, 4, "first, \"quoted\"", "HORIZONTAL", true);
        int b = cave.addStation("Side", "Bob", date, "B", 0, 5, 2, 2, a, -1, TypeShot.REAL.name(), Color.BLUE,
                0, 0, 1, 1, 1, 1, "", "VERTICAL", false);
        // C closes the loop from B (ID 2) back to S0 (ID 0).
        cave.addStation("Side", "Bob", date, "C", 270, 11, 2, 2, b, s, TypeShot.CLOSURE.name(), Color.BLUE,
                0, 0, 0, 0, 0, 0, "", "VERTICAL", false);
        Annotation note = new Annotation();
        note.setAttachStationA(a);
        note.setAttachStationB(b);
        note.setMessage("look here");
        // The density graph is attached to the annotation so the copy test can check whether it is
        // shared.
        note.setAttachedDensityGraph(new DensityGraph(Point2D.ZERO, 1, 2));
        cave.getListAnnotation().add(note);
        // A mutable list of two entries, which the copy test clears on the copy only.
        ArrayList<Point3D> corrections = new ArrayList<>(List.of(Point3D.ZERO, new Point3D(0.5, -0.25, 0.1)));
        cave.setListCorrection(corrections);
        cave.findByID(a).getShape().getRadiusCollection().add(new RadiusVector(45, 2.5, 0.5, 1));
        cave.findByID(a).getShape().setHasProfileAzimut(true);
        cave.findByID(a).getShape().setProfileAzimut(120);
        Layer layer = new Layer("Walls");
        cave.getLayerList().add(layer);
        LineElement line = new LineElement();
        line.setStart(new Point(new Point2D(1, 2)));
        line.setEnd(new Point(new Point2D(3, 4)));
        line.setLayer(layer);
        cave.addElement(line);
        return cave;
    }

    /**
     * Compares every field, including the doubles, exactly, so a round trip must not lose any
     * precision.
     */
    static void assertSameShot(SurveyData e, SurveyData a) {
        assertEquals(e.getID(), a.getID());
        assertEquals(e.getName(), a.getName());
        assertEquals(e.getFromID(), a.getFromID());
        assertEquals(e.getClosureToID(), a.getClosureToID());
        assertEquals(e.getType(), a.getType());
        assertEquals(e.getSection(), a.getSection());
        assertEquals(e.getExplorer(), a.getExplorer());
        assertEquals(e.getDate(), a.getDate());
        assertEquals(e.getColor(), a.getColor());
        assertEquals(e.getLength(), a.getLength());
        assertEquals(e.getAzimut(), a.getAzimut());
        assertEquals(e.getDepth(), a.getDepth());
        assertEquals(e.getDepthIn(), a.getDepthIn());
        assertEquals(List.of(e.getUp(), e.getDown(), e.getLeft(), e.getRight()),
                List.of(a.getUp(), a.getDown(), a.getLeft(), a.getRight()));
        assertEquals(e.getLatitude(), a.getLatitude());
        assertEquals(e.getLongitude(), a.getLongitude());
        assertEquals(e.getComment(), a.getComment());
        assertEquals(e.getProfileType(), a.getProfileType());
        assertEquals(e.isLocked(), a.isLocked());
        assertEquals(e.getShape().isHasProfileAzimut(), a.getShape().isHasProfileAzimut());
        assertEquals(e.getShape().getProfileAzimut(), a.getShape().getProfileAzimut());
        assertEquals(e.getShape().getRadiusCollection().stream().map(v -> List.of(v.getAngle(), v.getLength(), v.getTensionProfile())).toList(),
                a.getShape().getRadiusCollection().stream().map(v -> List.of(v.getAngle(), v.getLength(), v.getTensionProfile())).toList());
    }

    private static BitSet all() {
        BitSet filter = new BitSet();
        // Bits 0 to 999 cover every shot ID in the sample.
        filter.set(0, 1000);
        return filter;
    }

    @Test
    void saveThenLoadKeepsTheProjectPlainAndZipped() throws Exception {
        CaveFile cave = sample();
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // The flag is true for a plain stream and false inside the zip. With the third argument
        // false, the empty BitSet does not restrict the save.
        cave.saveTMLFile(plain, true, false, new BitSet());
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the zip stream writes the archive before its bytes are read back.
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("Data.xml"));
            cave.saveTMLFile(zip, false, false, new BitSet());
            zip.closeEntry();
        }
        ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zipped.toByteArray()));
        // Positions the stream at the single "Data.xml" entry.
        zin.getNextEntry();
        for (InputStream in : List.of(new ByteArrayInputStream(plain.toByteArray()), zin)) {
            CaveFile loaded = new CaveFile();
            // in != zin is true only for the plain stream, which matches how each copy was
            // written.
            loaded.loadTMLFile(in, in != zin);
            assertEquals("Sample & <cave>", loaded.getCaveName());
            assertEquals("m", loaded.getUnit());
            assertEquals("Somewhere", loaded.getGeoCoding());
            assertFalse(loaded.getUseMagneticAzimuth());
            assertEquals(cave.getSurveyData().size(), loaded.getSurveyData().size());
            for (int i = 0; i < cave.getSurveyData().size(); i++) {
                assertSameShot(cave.getSurveyData().get(i), loaded.getSurveyData().get(i));
            }
            Annotation note = loaded.getListAnnotation().get(0);
            assertEquals(List.of(1, 2, "look here"), List.of(note.getAttachStationA(), note.getAttachStationB(), note.getMessage()));
            assertEquals(new Point3D(0.5, -0.25, 0.1), loaded.getListCorrection().get(1));
            assertTrue(loaded.getLayerList().stream().anyMatch(l -> l.getName().equals("Walls")));
            assertEquals(1, loaded.getElements().size());
            assertEquals("Walls", loaded.getElements().get(0).getLayer().getName());
            loaded.buildDisplayData(true);
            // Four shots give three stations, because the closure lands on S0.
            assertEquals(3, loaded.getListStation().size());
        }
    }

    @Test
    void filteredSaveKeepsOnlyTheFilteredShots() throws Exception {
        CaveFile cave = sample();
        BitSet filter = new BitSet();
        filter.set(0, 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With the third argument true, only bits 0 and 1 (S0 and A) are saved.
        cave.saveTMLFile(out, true, true, filter);
        CaveFile loaded = new CaveFile();
        loaded.loadTMLFile(new ByteArrayInputStream(out.toByteArray()), true);
        assertEquals(List.of("S0", "A"), loaded.getSurveyData().stream().map(SurveyData::getName).toList());
        assertTrue(loaded.getListAnnotation().isEmpty());
    }

    @Test
    void mergeRenumbersOrKeepsIDs() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sample().saveTMLFile(out, true, false, all());
        CaveFile cave = sample();
        // With false, the incoming IDs are shifted by the existing 4 shots: closure 3 becomes 7,
        // its from 2 becomes 6, and its target 0 becomes 4. The annotation's 1 and 2 become 5 and
        // 6.
        cave.mergeTMLFile(new ByteArrayInputStream(out.toByteArray()), null, null, false);
        assertEquals(8, cave.getSurveyData().size());
        SurveyData closure = cave.getSurveyData().get(7);
        assertEquals(List.of(7, 6, 4), List.of(closure.getID(), closure.getFromID(), closure.getClosureToID()));
        assertEquals(List.of(5, 6), List.of(cave.getListAnnotation().get(1).getAttachStationA(),
                cave.getListAnnotation().get(1).getAttachStationB()));
        assertEquals(2, cave.getElements().size());
        // The merged line gets an ID distinct from the existing one.
        assertTrue(cave.getElements().get(0).getID() != cave.getElements().get(1).getID());
        CaveFile clash = sample();
        // Keeping the IDs makes the incoming shots clash with the existing 0 to 3, so the merge
        // fails.
        assertThrows(IOException.class, () -> clash.mergeTMLFile(new ByteArrayInputStream(out.toByteArray()), null, null, true));
    }

    @Test
    void copyConstructorCopiesTheSurvey() {
        CaveFile cave = sample();
        // The shots and the correction list are independent copies; drawing elements are not
        // copied, and the density graph is shared by reference.
        CaveFile copy = new CaveFile(cave);
        assertSameShot(cave.getSurveyData().get(1), copy.getSurveyData().get(1));
        copy.getSurveyData().get(1).setLength(99);
        copy.getListCorrection().clear();
        assertEquals(10, cave.getSurveyData().get(1).getLength());
        assertEquals(2, cave.getListCorrection().size());
        assertTrue(copy.getElements().isEmpty());
        assertSame(cave.getListAnnotation().get(0).getAttachedDensityGraph(), copy.getListAnnotation().get(0).getAttachedDensityGraph());
    }

    @Test
    void misformedTMLFails() {
        CaveFile cave = new CaveFile();
        // Both a foreign root element and text that is not XML fail with a JAXBException.
        assertThrows(JAXBException.class, () -> cave.loadTMLFile(
                new ByteArrayInputStream("<Other><x/></Other>".getBytes(StandardCharsets.UTF_8)), true));
        assertThrows(JAXBException.class, () -> cave.loadTMLFile(
                new ByteArrayInputStream("not xml".getBytes(StandardCharsets.UTF_8)), true));
    }

    @Test
    void olderV2AndLiveFilesAreRead() throws Exception {
        CaveFile v2 = new CaveFile();
        LegacyTMLFormat.readV2(v2, getClass().getResourceAsStream("/io/v2.xml"));
        assertEquals("Old cave", v2.getCaveName());
        assertEquals(2, v2.getSurveyData().size());
        SurveyData s1 = v2.getSurveyData().get(1);
        assertEquals(List.of("S1", 0, 5.0, 90.0, 3.0), List.of(s1.getName(), s1.getFromID(), s1.getLength(), s1.getAzimut(), s1.getDepth()));
        assertEquals(42, v2.getSurveyData().get(0).getLatitude());

        CaveFile live = new CaveFile();
        LegacyTMLFormat.readLive(live, getClass().getResourceAsStream("/io/live.txt"));
        assertEquals("Live cave", live.getCaveName());
        // The live format keeps the space inside a station name.
        assertEquals(List.of("Start", "S 1"), live.getSurveyData().stream().map(SurveyData::getName).toList());
        assertEquals(4.5, live.getSurveyData().get(1).getLength());

        // Input with no recognised structure fails with an IOException in both legacy readers.
        assertThrows(IOException.class, () -> LegacyTMLFormat.readV2(new CaveFile(),
                new ByteArrayInputStream("<a><b>1</b></a>".getBytes(StandardCharsets.UTF_8))));
        assertThrows(IOException.class, () -> LegacyTMLFormat.readLive(new CaveFile(),
                new ByteArrayInputStream("nothing here".getBytes(StandardCharsets.UTF_8))));
    }
}
