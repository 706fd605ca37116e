/*
 * Runs the CSV, HTML, OBJ, SVG and KML exports of the sample survey with loop corrections removed,
 * so positions come straight from the shots. Each test passes a BitSet of shot IDs and counts tags
 * or lines in the output. It then checks escaping and one computed coordinate per format, which
 * follow from the sample's 10 m slope east to 2 m depth.
 */
package com.garribex.cavelib.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.CaveFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.List;

import javafx.geometry.BoundingBox;
import javafx.scene.paint.Color;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CSV, HTML, OBJ, SVG and KML exports of the filtered survey. */
class ExportTest {

    private static BitSet filter(int... ids) {
        BitSet filter = new BitSet();
        for (int id : ids) {
            filter.set(id);
        }
        return filter;
    }

    /** The sample survey without its loop corrections. */
    private static CaveFile sample() {
        CaveFile cave = TMLFormatTest.sample();
        // The sample carries a correction for shot 1, which would shift the checked coordinates.
        cave.resetCorrection();
        return cave;
    }

    private static long count(String text, String part) {
        // A split limit of −1 keeps trailing empty pieces, so the count of pieces minus one equals
        // the number of occurrences. The part is quoted so it is matched literally.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void csvHasATitleRowAndTheFilteredShots() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sample().exportCSVFile(out, filter(0, 1));
        List<String> lines = out.toString(StandardCharsets.UTF_8).lines().toList();
        // One title row plus two filtered shots gives three lines.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("ID,Name,FromID,ClosureToID,Type"));
        // Shot 1 comes from 0, has no closure (−1), and carries length 10, azimuth 90 and depth 2.
        assertTrue(lines.get(2).startsWith("1,A,0,-1,REAL,Main,Ann,2022-01-02,10.0,90.0,2.0,"), lines.get(2));
        // The comment contains a comma and quotes, so it is wrapped in quotes and each inner quote
        // is doubled.
        assertTrue(lines.get(2).contains(",\"first, \"\"quoted\"\"\","), lines.get(2));
    }

    @Test
    void htmlPageHasTheFilteredShotsEscaped() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sample().exportHTMLFile(out, filter(0, 2));
        String html = out.toString(StandardCharsets.UTF_8);
        assertTrue(html.contains("<title>Sample &amp; &lt;cave&gt; (m)</title>"), html);
        assertTrue(html.contains("<h1>Sample &amp; &lt;cave&gt; (m)</h1>"), html);
        assertTrue(html.contains("<tr><th>ID</th><th>Name</th><th>FromID</th>"), html);
        // The header row plus shots 0 and 2 gives three rows.
        assertEquals(3, count(html, "<tr>"));
        assertTrue(html.contains("<tr><td>0</td><td>S0</td><td>-1</td><td>-1</td><td>START</td>"
                + "<td>Main&lt;SectionDescription&gt;wet&lt;/SectionDescription&gt;</td>"), html);
        assertTrue(html.contains("<tr><td>2</td><td>B</td><td>1</td>"), html);
        // Shots 1 and 3 are filtered out, and the raw markup of the cave name never appears.
        assertEquals(0, count(html, "<td>A</td>") + count(html, "<td>C</td>") + count(html, "<cave>"));
    }

    @Test
    void objHasStationVerticesCentreLineAndWallTube(@TempDir Path dir) throws Exception {
        CaveFile cave = sample();
        File file = dir.resolve("cave.obj").toFile();
        cave.exportOBJFile(file, filter(0, 1, 2, 3), false);
        String obj = Files.readString(file.toPath());
        // 3 stations, 2 sections of 4 wall points for each of the 2 shots
        assertEquals(3 + 16, count(obj, "\nv "));
        assertEquals(2, count(obj, "\nl "));
        assertEquals(8, count(obj, "\nf "));
        // station A: 10 along a slope to 2 deep, due east: x 9.798, y (up) -2; its left wall (3) is north: z -3
        assertTrue(obj.contains("v 9.7980 -2.0000 -3.0000"), obj);
    }

    @Test
    void svgAndKmlDrawTheFilteredShots() throws Exception {
        CaveFile cave = sample();
        ByteArrayOutputStream svg = new ByteArrayOutputStream();
        cave.exportSVGFile(svg, filter(0, 1), 0.5, 1, false, Color.BLACK, Color.RED, new BoundingBox(0, 0, 10, 5));
        String text = svg.toString(StandardCharsets.UTF_8);
        // Filter {0, 1} gives one shot line and two station circles. #008000 is JavaFX GREEN, shot
        // A's colour, and red also appears as a fill.
        assertEquals(1, count(text, "<line "));
        assertEquals(2, count(text, "<circle "));
        assertTrue(text.contains("x2=\"9.7980\"") && text.contains("stroke=\"#008000\""), text);
        assertTrue(text.contains("fill=\"#ff0000\""), text);

        ByteArrayOutputStream kml = new ByteArrayOutputStream();
        cave.exportKMLFile(kml, filter(0, 1, 2), 2, 1, true, Color.YELLOW, true, 500);
        text = kml.toString(StandardCharsets.UTF_8);
        // Filter {0, 1, 2} draws shots A and B, each as a line string.
        assertEquals(2, count(text, "<LineString>"));
        assertEquals(4, count(text, "<Polygon>"));
        // The start station is placed at 3.5, 42.5 with altitude 500, and station B, 2 m deep,
        // ends at 498.
        assertTrue(text.contains("<coordinates>3.50000000,42.50000000,500.000 "), text);
        assertTrue(text.contains(",498.000</coordinates>"), text);
    }
}
