package com.garribex.cavelib.api;

/**
 * One survey shot as plug-ins read it.
 */
public interface SurveyDataInterface {
    int getID();

    /**
     * -1 when the shot hangs from no station.
     */
    int getFromID();

    /**
     * -1 unless the shot is a CLOSURE.
     */
    int getClosureToID();

    double getLength();

    double getAzimut();

    /**
     * Positive downwards: a station lies at minus its depth.
     */
    double getDepth();

    double getUp();

    double getDown();

    double getLeft();

    double getRight();

    String getSection();

    String getComment();

    String getExplorer();

    /** The shot's date as an ISO date (yyyy-MM-dd). */
    String getDate();

    /** The name of the shot's TypeShot. */
    String getType();
}
