package com.garribex.ariane.plugin.api;

import com.garribex.cavelib.api.CaveSurveyInterface;
import com.garribex.cavelib.api.StationInterface;

import java.io.OutputStream;
import java.util.List;

/**
 * Writes a survey and its computed stations in another format.
 */
public interface ExportPlugin extends Plugin {
    /**
     * The format's name, shown next to getFileExtension.
     */
    String getFileTypeName();

    /** The file chooser pattern, such as "*.dat". */
    String getFileExtension();

    /**
     * Writes to the caller's stream; the boolean reports whether the export went through.
     */
    boolean export(CaveSurveyInterface survey, List<StationInterface> stations, OutputStream outStream);
}
