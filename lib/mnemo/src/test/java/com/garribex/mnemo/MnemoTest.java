/*
 * Writes a dump file with two sections in the layout that Mnemo reads, loads it, and checks each
 * decoded field and that saving the transfer buffer gives back the same text; it also checks that
 * no device is found on the test machine.
 */
package com.garribex.mnemo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.StringJoiner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MnemoTest {

    /** Appends 16-bit values as two signed bytes each, high byte first. */
    private static void words(StringJoiner dump, int... values) {
        for (int v : values) {
            // For example 1200 gives 4;-80, since 1200 = 4 x 256 + 176 and 176 is -80 as a signed
            // byte; -45 gives -1;-45.
            dump.add(String.valueOf((byte) (v >> 8))).add(String.valueOf((byte) v));
        }
    }

    @Test
    void dumpFileGivesSectionsAndShotsAndIsSavedBackAsRead(@TempDir Path dir) throws Exception {
        StringJoiner dump = new StringJoiner(";");
        // Section "BAS" surveyed in, 2 shots, the second with marker 3.
        dump.add("2;24;5;17;10;30;66;65;83;0");
        dump.add("1");
        // Lengths and depths are in centimeters, so 1550 reads back as 15.5 m.
        words(dump, 1200, 1220, 1550, 310, 420, -45, 52, 120, 80, 200, 50);
        dump.add("0").add("1");
        words(dump, 3500, 100, 800, 420, 400, 0, 0, 0, 0, 0, 0);
        // Marker index 3, then the byte 2 that ends the section.
        dump.add("3").add("2");
        // Section "ABC" surveyed out in one go, 1 shot, then erased memory.
        dump.add("2;24;5;18;9;0;65;66;67;1").add("1");
        // A heading in of 9999 is kept as is; 30000 cm still fits a signed 16-bit value and reads
        // as 300.0 m.
        words(dump, 9999, 2700, 30000, 1000, 1500, 0, 0, 0, 0, 0, 0);
        // Marker 0, the section end, then -1, where reading stops, so only two sections come out.
        dump.add("0;2;-1;-1");
        File file = dir.resolve("memory.dmp").toFile();
        Files.writeString(file.toPath(), dump.toString());

        ArrayList<Section> sections = new ArrayList<>();
        Mnemo.loadMnemoDMP(sections, file);
        assertEquals(2, sections.size());
        Section bas = sections.get(0);
        assertEquals("BAS", bas.getName());
        assertEquals(SurveyDirection.SURVEY_IN, bas.getDirection());
        assertEquals(2, bas.getShots().size());
        Shot shot = bas.getShots().get(0);
        assertEquals(1200, shot.getHeadingIn());
        assertEquals(1220, shot.getHeadingOut());
        assertEquals(15.5, shot.getLength());
        assertEquals(3.1, shot.getDepthIn());
        assertEquals(4.2, shot.getDepthOut());
        assertEquals(-45, shot.getPitchIn());
        assertEquals(52, shot.getPitchOut());
        assertEquals(1.2, shot.getLeft());
        assertEquals(0.8, shot.getRight());
        assertEquals(2.0, shot.getUp());
        assertEquals(0.5, shot.getDown());
        assertEquals(0, shot.getMarkerIndex());
        assertEquals(3, bas.getShots().get(1).getMarkerIndex());
        Section abc = sections.get(1);
        assertEquals("ABC", abc.getName());
        assertEquals(SurveyDirection.SURVEY_OUT, abc.getDirection());
        assertEquals(9999, abc.getShots().get(0).getHeadingIn());
        assertEquals(300.0, abc.getShots().get(0).getLength());

        File saved = dir.resolve("saved.dmp").toFile();
        Mnemo.saveTransferBuffer(saved);
        // The buffer keeps every byte of the file, trailing -1 values included, and is written as
        // signed decimals joined by ';', so the text matches what was loaded.
        assertEquals(dump.toString(), Files.readString(saved.toPath()));
    }

    @Test
    void noDeviceConnectedGivesFalse() {
        // Passes only where no serial port name or description contains mnemo.
        assertFalse(Mnemo.initMnemo());
    }
}
