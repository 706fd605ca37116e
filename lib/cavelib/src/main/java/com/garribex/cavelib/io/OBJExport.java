package com.garribex.cavelib.io;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.utils.GeoUTMConverter;
import com.garribex.types.Location;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;

/**
 * The survey as a Wavefront OBJ mesh: the centre line (one line per shot between station
 * vertices) and the passage (a four-sided tube through the left, up, right and down wall points
 * of each shot's ends). Axes: x east, y up, z south; in the cave file's unit from the first start,
 * or in UTM metres (x easting, z minus northing, y elevation) of the first start's zone.
 */
public final class OBJExport {

    private OBJExport() {
    }

    public static void write(CaveFile caveFile, File file, BitSet filter, boolean useUTM) throws IOException {
        ExportGeometry geometry = new ExportGeometry(caveFile, filter);
        // Without UTM, coordinates stay in the cave file's unit; with it, they are scaled to
        // metres.
        double scale = useUTM ? Surveys.toMetre(caveFile) : 1;
        Point2D origin = Point2D.ZERO;
        Location first = caveFile.getFirstStartLocation();
        if (useUTM && first != null) {
            // Without a first start location, the UTM export keeps a zero origin, in metres.
            origin = GeoUTMConverter.LatLonToUTM(first.getLatitude(), first.getLongitude(),
                    GeoUTMConverter.getZone(first.getLongitude()));
        }
        Point2D shift = origin;
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
            out.println("# " + (caveFile.getCaveName() == null ? "" : caveFile.getCaveName()));
            // Whitespace runs become underscores because an OBJ object name is a single token. A
            // blank name gives "cave".
            out.println("o " + (caveFile.getCaveName() == null || caveFile.getCaveName().isBlank() ? "cave"
                    : caveFile.getCaveName().replaceAll("\\s+", "_")));
            int[] count = {0};
            Map<Integer, Integer> vertex = new HashMap<>();
            // Writes one vertex and returns its index, counted from 1 as OBJ requires. Adding 0.0
            // turns a negative zero into a positive one.
            Function<Point3D, Integer> add = p -> {
                out.printf(Locale.ROOT, "v %.4f %.4f %.4f%n", shift.getX() + p.getX() * scale + 0.0,
                        p.getZ() * scale + 0.0, -shift.getY() + p.getY() * scale + 0.0);
                return ++count[0];
            };
            out.println("g centerline");
            for (ExportGeometry.Station s : geometry.stations) {
                vertex.put(s.shot().getID(), add.apply(s.position()));
            }
            for (ExportGeometry.Segment seg : geometry.segments) {
                out.println("l " + vertex.get(seg.from().shot().getID()) + " " + vertex.get(seg.to().shot().getID()));
            }
            out.println("g walls");
            for (ExportGeometry.Segment seg : geometry.segments) {
                if (!seg.hasWalls()) {
                    continue;
                }
                // Index of the first of the eight vertices written next: the four corners of
                // section(false), then the four of section(true).
                int a = count[0] + 1;
                for (Point3D p : seg.section(false)) {
                    add.apply(p);
                }
                for (Point3D p : seg.section(true)) {
                    add.apply(p);
                }
                for (int i = 0; i < 4; i++) {
                    int j = (i + 1) % 4;
                    // Face i joins corners i and i+1 of both sections, with j wrapping to 0 to
                    // close the tube. With a = 9 and i = 3 it is "f 12 9 13 16".
                    out.println("f " + (a + i) + " " + (a + j) + " " + (a + 4 + j) + " " + (a + 4 + i));
                }
            }
        }
    }
}
