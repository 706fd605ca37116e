package com.garribex.cavelib.io;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.Function;

/**
 * The survey data as comma separated values: a title row, then one row per shot passing the
 * filter with every SurveyData value (lengths in the cave file's unit, dates ISO).
 */
public final class CSVExport {

    /**
     * Each title names the value at the same index of VALUES, so both lists must keep the same
     * order and length. HTMLExport reuses TITLES and rows(), so its columns change with them.
     */
    static final List<String> TITLES = List.of("ID", "Name", "FromID", "ClosureToID", "Type", "Section",
            "Explorer", "Date", "Length", "Azimut", "Depth", "DepthIn", "Up", "Down", "Left", "Right", "Longitude",
            "Latitude", "Color", "Comment", "ProfileType", "Locked", "Excluded");
    private static final List<Function<SurveyData, Object>> VALUES = List.of(SurveyData::getID, SurveyData::getName,
            SurveyData::getFromID, SurveyData::getClosureToID, SurveyData::getType, SurveyData::getSection,
            SurveyData::getExplorer, SurveyData::getDate, SurveyData::getLength, SurveyData::getAzimut,
            SurveyData::getDepth, SurveyData::getDepthIn, SurveyData::getUp, SurveyData::getDown, SurveyData::getLeft,
            SurveyData::getRight, SurveyData::getLongitude, SurveyData::getLatitude, SurveyData::getColor,
            SurveyData::getComment, SurveyData::getProfileType, SurveyData::isLocked, SurveyData::isExcluded);

    private CSVExport() {
    }

    /** Writes the CSV (UTF-8) to the stream, which is left open. */
    public static void write(CaveFile caveFile, OutputStream stream, BitSet filter) throws IOException {
        // The writer is flushed, never closed, so the caller's stream stays open. Closing it would
        // close the stream too.
        Writer out = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        out.write(String.join(",", TITLES) + "\r\n");
        for (List<String> values : rows(caveFile, filter)) {
            StringBuilder row = new StringBuilder();
            for (String value : values) {
                row.append(row.length() == 0 ? "" : ",").append(quote(value));
            }
            // Data rows end with CR LF, as the title row does.
            out.write(row + "\r\n");
        }
        out.flush();
    }

    /** The values, in the order of TITLES, of each shot passing the filter. */
    static List<List<String>> rows(CaveFile caveFile, BitSet filter) {
        List<List<String>> rows = new ArrayList<>();
        for (SurveyData s : caveFile.getSurveyData()) {
            // Shots whose ID bit is clear in the filter are left out.
            if (filter.get(s.getID())) {
                // String.valueOf writes a null value as the text "null".
                rows.add(VALUES.stream().map(value -> String.valueOf(value.apply(s))).toList());
            }
        }
        return rows;
    }

    /** A value holding a comma, quote or line break is quoted, its quotes doubled. */
    private static String quote(String value) {
        // (?s) lets the dot cross line breaks, so a value with a newline is matched whole. For
        // example, a"b,c is written as "a""b,c".
        return value.matches("(?s).*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }
}
