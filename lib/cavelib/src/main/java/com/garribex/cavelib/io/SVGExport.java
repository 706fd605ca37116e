package com.garribex.cavelib.io;

import com.garribex.cavelib.CaveFile;
import com.garribex.types.tools.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.Locale;

import javafx.geometry.BoundingBox;
import javafx.scene.paint.Color;

/**
 * The plan view of the survey as an SVG drawing: one line per shot and one disc per station
 * (starts in their own color), in map units (x east, y south) over the given area.
 */
public final class SVGExport {

    private SVGExport() {
    }

    /**
     * @param strokeWidth  width of the shot lines, in map units
     * @param stationRadius radius of the station discs, in map units
     * @param uniColor     true to draw everything in color, else each shot in its station's color
     * @param area         the map area drawn (a margin of one station is added around)
     */
    public static void write(CaveFile caveFile, OutputStream stream, BitSet filter, double strokeWidth,
            double stationRadius, boolean uniColor, Color color, Color startColor, BoundingBox area) throws IOException {
        ExportGeometry geometry = new ExportGeometry(caveFile, filter);
        // The margin keeps a disc or a line end that lies on the area's edge inside the drawing.
        double margin = stationRadius + strokeWidth;
        Writer out = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        double x = area.getMinX() - margin;
        double y = area.getMinY() - margin;
        double w = area.getWidth() + 2 * margin;
        double h = area.getHeight() + 2 * margin;
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // Width and height equal the viewBox size, so one map unit is one user unit. Locale.ROOT
        // keeps the decimal point a dot.
        out.write(String.format(Locale.ROOT, "<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\" "
                + "viewBox=\"%.4f %.4f %.4f %.4f\" width=\"%.4f\" height=\"%.4f\">\n", x, y, w, h, w, h));
        out.write("<title>" + escape(caveFile.getCaveName() == null ? "" : caveFile.getCaveName()) + "</title>\n");
        out.write(String.format(Locale.ROOT, "<g id=\"shots\" stroke-width=\"%.4f\" stroke-linecap=\"round\">\n", strokeWidth));
        for (ExportGeometry.Segment s : geometry.segments) {
            // A shot takes its end station's color unless uniColor is set.
            out.write(String.format(Locale.ROOT, "<line x1=\"%.4f\" y1=\"%.4f\" x2=\"%.4f\" y2=\"%.4f\" %s/>\n",
                    s.from().position().getX(), s.from().position().getY(), s.to().position().getX(),
                    s.to().position().getY(), paint("stroke", uniColor ? color : s.to().color())));
        }
        out.write("</g>\n<g id=\"stations\">\n");
        for (ExportGeometry.Station s : geometry.stations) {
            // Starts take startColor even when uniColor is set.
            Color fill = s.isStart() ? startColor : uniColor ? color : s.color();
            out.write(String.format(Locale.ROOT, "<circle cx=\"%.4f\" cy=\"%.4f\" r=\"%.4f\" %s><title>%s</title></circle>\n",
                    s.position().getX(), s.position().getY(), stationRadius, paint("fill", fill), escape(s.shot().getName())));
        }
        out.write("</g>\n</svg>\n");
        // Flushed but not closed, so the caller's stream stays open.
        out.flush();
    }

    /**
     * A null color is drawn black. The alpha goes into the matching -opacity attribute, as in
     * stroke-opacity.
     */
    private static String paint(String attribute, Color c) {
        Color color = c == null ? Color.BLACK : c;
        return String.format(Locale.ROOT, "%s=\"%s\" %s-opacity=\"%.3f\"", attribute, Utils.encodeWebColor(color),
                attribute, color.getOpacity());
    }

    static String escape(String text) {
        // The ampersand is replaced first so the entities added after it are not escaped twice.
        // Quotes are escaped so the text also fits inside an attribute value.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
