package com.garribex.ariane.plugin.api;

import com.garribex.cavelib.api.CaveSurveyInterface;

import java.io.InputStream;

/**
 * Reads a survey file of another format into the given survey.
 */
public interface ImportPlugin extends Plugin {
    String getFileTypeName();

    /** The file chooser pattern, such as "*.csv". */
    String getFileExtension();

    /**
     * Fills the given survey; the boolean reports whether the import went through.
     */
    boolean importFile(CaveSurveyInterface survey, InputStream inStream);
}
