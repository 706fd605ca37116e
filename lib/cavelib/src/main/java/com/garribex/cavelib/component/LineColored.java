package com.garribex.cavelib.component;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

/**
 * One drawn segment of the map: the shot ID, its section, the plan positions of its FROM (start)
 * and TO (end) stations relative to the start IDStart, its color, and the depths of both ends.
 */
public class LineColored {
    /**
     * All fields are final, so a changed shot needs a new line.
     */
    public final int ID;
    public final String section;
    public final Point2D start;
    public final Point2D end;
    public final Color color;
    public final double depthStart;
    public final double depthEnd;
    /**
     * Positions are relative to the start IDStart, so lines from different starts do not share an
     * origin.
     */
    public final int IDStart;

    public LineColored(int ID, String section, Point2D start, Point2D end, Color color,
            double depthStart, double depthEnd, int IDStart) {
        this.ID = ID;
        this.section = section;
        this.start = start;
        this.end = end;
        this.color = color;
        this.depthStart = depthStart;
        this.depthEnd = depthEnd;
        this.IDStart = IDStart;
    }

    public int getID() {
        return ID;
    }
}
