package com.garribex.cavelib.io;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.types.Constant;

import java.util.List;
import java.util.Locale;

/**
 * What the formats share on a cave file: replacing its survey, its unit, and setting a shot value
 * by the name of its SurveyData property (as older files and text dumps name them).
 */
final class Surveys {

    private Surveys() {
    }

    /** Replaces the survey data (in the same list), dropping annotations and loop corrections. */
    static void replace(CaveFile caveFile, List<SurveyData> data) {
        caveFile.getSurveyData().setAll(data);
        // Annotations attach to station IDs and corrections are indexed by shot ID, so neither is
        // kept across a replaced survey.
        caveFile.getListAnnotation().clear();
        caveFile.getListCorrection().clear();
    }

    /** Metres in one unit of the cave file. */
    static double toMetre(CaveFile caveFile) {
        return Constant.toMetre(caveFile.getUnit());
    }

    /**
     * Sets the value of the named property (ID, Name, FromID, Length, Azimut...; any case) of the
     * shot. Returns false when the name is no shot property.
     *
     * @throws IllegalArgumentException when the value does not fit the property
     */
    static boolean set(SurveyData s, String property, String value) {
        // The value must not be null, and surrounding spaces are dropped.
        String v = value.trim();
        switch (property.toLowerCase(Locale.ROOT)) {
            // IDs are parsed as decimals and truncated: "12.0" gives 12 and "3.7" gives 3. A
            // malformed number throws NumberFormatException, which is an IllegalArgumentException.
            case "id" -> s.setID((int) Double.parseDouble(v));
            case "name" -> s.setName(v);
            case "fromid" -> s.setFromID((int) Double.parseDouble(v));
            case "closuretoid" -> s.setClosureToID((int) Double.parseDouble(v));
            case "section" -> s.setSection(v);
            // "real" is stored as "REAL".
            case "type" -> s.setType(v.toUpperCase(Locale.ROOT));
            case "explorer" -> s.setExplorer(v);
            case "date" -> s.setDate(v);
            case "color" -> s.setColor(v);
            case "length" -> s.setLength(Double.parseDouble(v));
            case "azimut", "azimuth" -> s.setAzimut(Double.parseDouble(v));
            case "depth" -> s.setDepth(Double.parseDouble(v));
            case "depthin" -> s.setDepthIn(Double.parseDouble(v));
            case "up" -> s.setUp(Double.parseDouble(v));
            case "down" -> s.setDown(Double.parseDouble(v));
            case "left" -> s.setLeft(Double.parseDouble(v));
            case "right" -> s.setRight(Double.parseDouble(v));
            case "longitude" -> s.setLongitude(Double.parseDouble(v));
            case "latitude" -> s.setLatitude(Double.parseDouble(v));
            case "comment" -> s.setComment(v);
            case "profiletype" -> s.setProfileType(v.toUpperCase(Locale.ROOT));
            // Never throws: anything but "true", in any case, reads as false.
            case "locked" -> s.setLocked(Boolean.parseBoolean(v));
            case "excluded" -> s.setExcluded(Boolean.parseBoolean(v));
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Sets a header value of the cave file by name (CaveName, Unit, GeoCoding, UseMagneticAzimuth). */
    static boolean setHeader(CaveFile caveFile, String property, String value) {
        // Returns false for an unknown name. The value is trimmed and must not be null.
        switch (property.toLowerCase(Locale.ROOT)) {
            case "cavename" -> caveFile.setCaveName(value.trim());
            case "unit" -> caveFile.setUnit(value.trim());
            case "geocoding" -> caveFile.setGeoCoding(value.trim());
            case "usemagneticazimuth" -> caveFile.setUseMagneticAzimuth(Boolean.parseBoolean(value.trim()));
            default -> {
                return false;
            }
        }
        return true;
    }
}
