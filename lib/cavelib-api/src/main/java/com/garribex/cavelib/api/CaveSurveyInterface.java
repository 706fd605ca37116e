package com.garribex.cavelib.api;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * A survey as plug-ins read and fill it.
 */
public interface CaveSurveyInterface {
    String getCaveName();

    void setCaveName(String caveName);

    /** The name of a Unit, such as "m". */
    void setUnit(String unit);

    void setUseMagneticAzimuth(boolean useMagneticAzimuth);

    /**
     * The wildcard lets each implementation return its own shot type.
     */
    List<? extends SurveyDataInterface> getSurveyDataInterface();

    /**
     * Adds a shot and returns its ID. fromID and closureToID are -1 when undefined; type is a
     * TypeShot name and profileType a ProfileType name. A START shot carries the longitude and
     * latitude of the survey's start; the four wall values are up, down, left and right.
     */
    int addStation(String section, String explorer, LocalDate date, String name,
            double azimuth, double length, double depthIn, double depth,
            int fromID, int closureToID, String type, Color color,
            double longitude, double latitude, double up, double down,
            double left, double right, String comment, String profileType, boolean locked);
}
