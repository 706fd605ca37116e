package com.garribex.mnemo;

import java.util.ArrayList;

/** A section read from the survey device: its 3-letter name, direction and shots. */
public class Section {

    private final String name;
    /**
     * The only field besides the shots and oneGo that can change after reading.
     */
    private SurveyDirection direction;
    private final ArrayList<Shot> shots = new ArrayList<>();
    /** Surveyed in one go: shots without an incoming heading. */
    private boolean oneGo;

    /**
     * Package-private, so sections are created only within this package.
     */
    Section(String name, SurveyDirection direction) {
        this.name = name;
        this.direction = direction;
    }

    public String getName() {
        return name;
    }

    public SurveyDirection getDirection() {
        return direction;
    }

    public void setDirection(SurveyDirection direction) {
        this.direction = direction;
    }

    /**
     * The live list: changes made through it show in the section.
     */
    public ArrayList<Shot> getShots() {
        return shots;
    }

    public boolean isOneGo() {
        return oneGo;
    }

    /**
     * readSections never sets this; sections start with false.
     */
    public void setOneGo(boolean oneGo) {
        this.oneGo = oneGo;
    }
}
