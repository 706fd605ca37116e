package com.garribex.types;

import java.io.File;

/**
 * Values shared by every module of the program.
 */
public final class Constant {
    public static final String FILE_SEPARATOR = File.separator;
    /** The folder that holds the program's settings, caches and plug-ins, in the user's home. */
    public static final String ARIANE_ROOT_DIR = System.getProperty("user.home") + FILE_SEPARATOR + ".ariane";

    /** Profiling output flags, per part of the program. */
    public static boolean PROFILING_CORE = false;
    public static boolean PROFILING_CAVELIB = false;
    public static boolean PROFILING_MAPTILE = false;

    /** The length units a survey can be kept in. */
    public static final LengthUnit METERUNIT = new LengthUnit("Meter", "m");
    public static final LengthUnit FEETUNIT = new LengthUnit("Feet", "ft");

    /** Metres in one unit of a survey, given by its symbol: 0.3048 for feet, else 1. */
    public static double toMetre(String unit) {
        return unit != null && unit.contains(FEETUNIT.getSymbol()) ? 0.3048 : 1.0;
    }

    private Constant() {
    }
}
