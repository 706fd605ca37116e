package com.garribex.cavelib.component;

import javafx.geometry.Point3D;

/**
 * A loop of the survey: the way that a closure shot (type "L"), or a start hanging from a
 * station (a fixed point, type "C"), closes through the shots linking its two ends to their
 * common station. Its pathShots run from that station down to IDfrom, across the closure to IDto
 * and back up.
 */
public class Loop extends Way {
    /** The station where the loop's two branches part (for a loop between two starts, the start of IDfrom). */
    public int IDStation = -1;
    /** The closure's FROM station. */
    public int IDfrom = -1;
    /** The station the closure reaches (for a fixed point, the start itself). */
    public int IDto = -1;
    /** The ID of the closure shot, or of the start for a fixed point. */
    public int closureID = -1;
    /** "L" for a closure shot, "C" for a fixed point. */
    public String typeLoop = "L";
    public boolean closed;
    /**
     * The misclosure of the uncorrected shots: where the loop's shots put IDto (through IDfrom and
     * the closure) minus where its own branch puts it.
     */
    public Point3D misclosure = Point3D.ZERO;
    /** The misclosure's size as a percentage of the loop's length, filled by FillLoopErrorTask. */
    public double errorPercent;
}
