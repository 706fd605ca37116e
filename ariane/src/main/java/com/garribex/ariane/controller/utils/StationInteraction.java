/*
 * Tracks a two-step station interaction, keeping an integer id, a done flag and a 2D position for
 * the first and the second step, all set from outside through setters. reset clears only the two
 * flags; ids and positions keep their last values, so callers should check the flags before using
 * them.
 */
package com.garribex.ariane.controller.utils;

import javafx.geometry.Point2D;

public final class StationInteraction {
    /**
     * Both ids default to 0 until set, which cannot be told apart from a real id of 0.
     */
    private int IDFirstInteraction;
    private int IDSecondInteraction;
    private boolean firstInteraction = false;
    private boolean secondInteraction = false;
    /**
     * Null until set, and reset leaves both positions as they were.
     */
    private Point2D positionFirstStation;
    private Point2D positionSecondStation;

    public int getIDFirstInteraction() {
        return this.IDFirstInteraction;
    }

    public void setIDFirstinteraction(int idfirstinteraction) {
        this.IDFirstInteraction = idfirstinteraction;
    }

    public int getIDSecondInteraction() {
        return IDSecondInteraction;
    }

    public void setIDSecondInteraction(int idsecondinteraction) {
        this.IDSecondInteraction = idsecondinteraction;
    }

    public boolean isFirstInteraction() {
        return firstInteraction;
    }

    public void setFirstInteraction(boolean firstinteraction) {
        this.firstInteraction = firstinteraction;
    }

    public boolean isSecondInteraction() {
        return this.secondInteraction;
    }

    public void setSecondInteraction(boolean secondinteraction) {
        this.secondInteraction = secondinteraction;
    }

    public Point2D getPositionFirstStation() {
        return this.positionFirstStation;
    }

    public void setPositionFirstStation(Point2D positionfirststation) {
        this.positionFirstStation = positionfirststation;
    }

    public Point2D getPositionSecondStation() {
        return this.positionSecondStation;
    }

    public void setPositionSecondStation(Point2D positionsecondstation) {
        this.positionSecondStation = positionsecondstation;
    }

    /**
     * Marks both steps as not done without touching the ids or positions.
     */
    public void reset() {
        setFirstInteraction(false);
        setSecondInteraction(false);
    }
}
