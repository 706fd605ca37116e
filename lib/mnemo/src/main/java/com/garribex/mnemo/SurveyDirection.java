package com.garribex.mnemo;

/** Direction a section was surveyed in: going in the cave, or coming out of it. */
public enum SurveyDirection {
    /**
     * Read from a direction byte of 0; any other byte gives SURVEY_OUT.
     */
    SURVEY_IN,
    SURVEY_OUT
}
