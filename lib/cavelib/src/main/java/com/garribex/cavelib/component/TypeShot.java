package com.garribex.cavelib.component;

/**
 * The kind of a survey shot: the START of a survey (placed at its own location), a REAL shot, a
 * VIRTUAL shot (places a station but is not surveyed passage) and a CLOSURE shot (from a station
 * to an existing station, measuring the loop closure).
 */
public enum TypeShot {
    /**
     * Renaming a constant changes the text SurveyGraph.reversed passes to setType through name().
     */
    START, REAL, VIRTUAL, CLOSURE
}
