package com.garribex.cavelib.io;

import com.garribex.cavelib.CaveFile;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.List;

/**
 * The survey data as an HTML page: the cave's name and unit as title and heading, then a table
 * with the CSV export's title row and one row per shot passing the filter.
 */
public final class HTMLExport {

    private HTMLExport() {
    }

    /** Writes the page (UTF-8) to the stream, which is left open. */
    public static void write(CaveFile caveFile, OutputStream stream, BitSet filter) throws IOException {
        // Flushed, not closed, so the caller's stream stays open.
        Writer out = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        // The cave name and unit are escaped like every cell, so markup in them is shown as text.
        String title = SVGExport.escape(caveFile.getCaveName()) + " (" + SVGExport.escape(caveFile.getUnit()) + ")";
        out.write("<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\"><title>" + title + "</title></head>\n");
        out.write("<body>\n<h1>" + title + "</h1>\n<table>\n");
        out.write(row("th", CSVExport.TITLES));
        // The rows come from CSVExport, so the columns always match the TITLES header row.
        for (List<String> values : CSVExport.rows(caveFile, filter)) {
            out.write(row("td", values));
        }
        out.write("</table>\n</body>\n</html>\n");
        out.flush();
    }

    private static String row(String cell, List<String> values) {
        StringBuilder row = new StringBuilder("<tr>");
        for (String value : values) {
            // Every cell is escaped, including values holding < or &.
            row.append('<').append(cell).append('>').append(SVGExport.escape(value)).append("</").append(cell).append('>');
        }
        return row.append("</tr>\n").toString();
    }
}
