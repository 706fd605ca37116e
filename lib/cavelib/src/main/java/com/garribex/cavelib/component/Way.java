package com.garribex.cavelib.component;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A way through the survey: the stations it passes, in order, and the shots walked between them.
 */
public class Way {
    /** Orders ways by length, the shortest first. */
    public static final Comparator<Way> wayLengthComparator = Comparator.comparingDouble(w -> w.length);

    /** The way's ID: the station it starts from, or a loop's rank in the loop list. */
    public int ID = -1;
    /** The station IDs along the way, from its first station to its last. */
    public int[] array = new int[0];
    /** The shots of the way in walking order. */
    public List<WayShot> pathShots = new ArrayList<>();
    /** The walked length: the sum of the shots' lengths. */
    public double length;

    /** One shot of a way, walked from inStation to outStation. */
    public static final class WayShot {
        /**
         * The shot's ID. LoopGraph keys corrections by it, so a shot shared by several loops gets
         * one correction.
         */
        public final int shotID;
        public final Station inStation;
        public final Station outStation;
        /** True when the shot is walked from its FROM station to its TO (or closure) station. */
        public final boolean forward;
        /**
         * SurveyGraph sets 0 for a start shot. LoopGraph uses this as the shot's weight, so a 0
         * shot takes no correction.
         */
        public final double length;

        public WayShot(int shotID, Station inStation, Station outStation, boolean forward, double length) {
            this.shotID = shotID;
            this.inStation = inStation;
            this.outStation = outStation;
            this.forward = forward;
            this.length = length;
        }
    }
}
