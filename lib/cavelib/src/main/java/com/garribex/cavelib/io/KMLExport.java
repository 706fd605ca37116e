package com.garribex.cavelib.io;

import com.garribex.cavelib.CaveFile;
import com.garribex.types.Location;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

/**
 * The survey as a KML document for globe viewers: the shots as lines (a folder per section), the
 * starts as named points and, when asked, the passage walls as vertical polygons, at absolute
 * altitudes from the altitude given for the first start.
 */
public final class KMLExport {

    private KMLExport() {
    }

    /**
     * @param strokeWidth   width of the lines (pixels)
     * @param stationRadius scale of the start icons
     * @param uniColor      true to draw everything in color, else each shot in its station's color
     * @param walls3D       true to add the left and right walls of each shot
     * @param elevation     altitude (metres) of the first start
     */
    public static void write(CaveFile caveFile, OutputStream stream, BitSet filter, double strokeWidth,
            double stationRadius, boolean uniColor, Color color, boolean walls3D, double elevation) throws IOException {
        ExportGeometry geometry = new ExportGeometry(caveFile, filter);
        int firstStart = caveFile.getFirstStartId();
        double metre = Surveys.toMetre(caveFile);
        // Altitude is elevation + (z - zFirst) × metre. In a metre file, a point 5 m below the
        // first start gets elevation - 5.
        double zFirst = caveFile.getCoordinateStation(firstStart).getZ();
        Function<Point3D, String> at = p -> {
            // Y is negated because the geometry's y points south.
            Location l = caveFile.getLocationFromCenterGPSandOffsetKML(firstStart, p.getX(), -p.getY(), 0);
            return String.format(Locale.ROOT, "%.8f,%.8f,%.3f", l.getLongitude(), l.getLatitude(),
                    elevation + (p.getZ() - zFirst) * metre);
        };
        // There is one style per distinct color, starting with the uniform color. Insertion order
        // keeps the output stable.
        Set<Color> colors = new LinkedHashSet<>();
        // A null color becomes blue, matching id(), so uniColor with no color still finds its
        // style.
        colors.add(color == null ? Color.BLUE : color);
        geometry.stations.forEach(s -> colors.add(s.color()));
        Writer out = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
        out.write("<name>" + SVGExport.escape(caveFile.getCaveName()) + "</name>\n");
        for (Color c : colors) {
            out.write(String.format(Locale.ROOT, "<Style id=\"%s\"><LineStyle><color>%s</color><width>%.2f</width></LineStyle>"
                    + "<PolyStyle><color>%s</color></PolyStyle><IconStyle><scale>%.2f</scale></IconStyle></Style>\n",
                    id(c), abgr(c), strokeWidth, abgr(c), stationRadius));
        }
        Map<String, List<ExportGeometry.Segment>> sections = new LinkedHashMap<>();
        // Each shot goes in the folder of its TO station's section.
        geometry.segments.forEach(s -> sections.computeIfAbsent(s.to().shot().getSectionNoTags(),
                k -> new ArrayList<>()).add(s));
        for (Map.Entry<String, List<ExportGeometry.Segment>> section : sections.entrySet()) {
            out.write("<Folder><name>" + SVGExport.escape(section.getKey()) + "</name>\n");
            for (ExportGeometry.Segment s : section.getValue()) {
                out.write("<Placemark><name>" + SVGExport.escape(s.to().shot().getName()) + "</name><styleUrl>#"
                        + id(uniColor ? color : s.to().color()) + "</styleUrl><LineString><altitudeMode>absolute</altitudeMode>"
                        + "<coordinates>" + at.apply(s.from().position()) + " " + at.apply(s.to().position())
                        + "</coordinates></LineString></Placemark>\n");
            }
            out.write("</Folder>\n");
        }
        out.write("<Folder><name>Starts</name>\n");
        for (ExportGeometry.Station s : geometry.stations) {
            if (s.isStart()) {
                out.write("<Placemark><name>" + SVGExport.escape(s.shot().getName()) + "</name><styleUrl>#"
                        + id(uniColor ? color : s.color()) + "</styleUrl><Point><altitudeMode>absolute</altitudeMode>"
                        + "<coordinates>" + at.apply(s.position()) + "</coordinates></Point></Placemark>\n");
            }
        }
        out.write("</Folder>\n");
        if (walls3D) {
            out.write("<Folder><name>Walls</name>\n");
            for (ExportGeometry.Segment s : geometry.segments) {
                if (!s.hasWalls()) {
                    continue;
                }
                // Walls are drawn only for the left (0) and right (2) wall points.
                Point3D[] a = s.section(false);
                Point3D[] b = s.section(true);
                double aDown = s.from().shot().getDown();
                double aUp = s.from().shot().getUp();
                double bDown = s.to().shot().getDown();
                double bUp = s.to().shot().getUp();
                for (int side : new int[]{0, 2}) {
                    // The ring runs bottom at FROM, bottom at TO, top at TO, top at FROM. It
                    // repeats its first point because KML rings must close.
                    out.write("<Placemark><styleUrl>#" + id(uniColor ? color : s.to().color())
                            + "</styleUrl><Polygon><altitudeMode>absolute</altitudeMode><outerBoundaryIs><LinearRing><coordinates>"
                            + at.apply(a[side].subtract(0, 0, aDown)) + " " + at.apply(b[side].subtract(0, 0, bDown)) + " "
                            + at.apply(b[side].add(0, 0, bUp)) + " " + at.apply(a[side].add(0, 0, aUp)) + " "
                            + at.apply(a[side].subtract(0, 0, aDown))
                            + "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n");
                }
            }
            out.write("</Folder>\n");
        }
        out.write("</Document>\n</kml>\n");
        out.flush();
    }

    private static String id(Color c) {
        // Equal colors give equal ids, so placemarks share the style written for that color.
        return "c" + abgr(c == null ? Color.BLUE : c);
    }

    /** KML writes colors alpha, blue, green, red. */
    private static String abgr(Color c) {
        // Opaque red gives "ff0000ff".
        return String.format("%02x%02x%02x%02x", Math.round(c.getOpacity() * 255), Math.round(c.getBlue() * 255),
                Math.round(c.getGreen() * 255), Math.round(c.getRed() * 255));
    }
}
