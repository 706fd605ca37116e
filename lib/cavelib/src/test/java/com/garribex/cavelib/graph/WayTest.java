/*
 * Checks path finding on a branched survey with no loops. The tests compute shortest distances
 * between stations and from the entry, then turn the way to the exit into shot lists that are
 * walked in both directions with no simulated error. Exact positions must come back at each end.
 */
package com.garribex.cavelib.graph;

import static com.garribex.cavelib.graph.Surveys.position;
import static com.garribex.cavelib.graph.Surveys.shot;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.DensityGraph;
import com.garribex.cavelib.utils.DataStationFast;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** Ways on a branched survey: 0 -5m-> 1, then 1 -3m-> 2 and 1 -4m-> 3 -2m-> 4. */
class WayTest {
    private static final double EPS = 1e-9;

    /**
     * With north at azimuth 0, station 1 is at (0,5), station 2 at (3,5), station 3 at (−4,5) and
     * station 4 at (−4,7).
     */
    private static CaveFile branched() {
        CaveFile cave = Surveys.cave();
        int s1 = shot(cave, 0, 0, 5);
        shot(cave, s1, 90, 3);
        int s3 = shot(cave, s1, 270, 4);
        shot(cave, s3, 0, 2);
        cave.buildDisplayData(false);
        return cave;
    }

    @Test
    void shortestWayAndDistanceFromTheExit() {
        CaveFile cave = branched();
        // The only route from 2 to 4 runs 2 → 1 → 3 → 4, which is 3 + 4 + 2 = 9.
        assertEquals(9, cave.getShortestWay(2, 4).getAsDouble(), EPS);
        cave.buildFastDistancefromExitWalker();
        double[] distances = cave.getDistanceFromExitArray();
        // From the entry, station 2 is 5 + 3 = 8 away and station 4 is 5 + 4 + 2 = 11 away; both
        // distance arrays agree.
        assertEquals(8, distances[2], EPS);
        assertEquals(11, distances[4], EPS);
        assertEquals(11, cave.getFastDataDistanceToExitArray()[4], EPS);
    }

    @Test
    void theWayToTheExitGivesTheShotsToWalkFromTheEntry() {
        CaveFile cave = branched();
        assertEquals(0, cave.getEntryofStation(4));
        int[] way = cave.getShortestWayToExit(4, false).array;
        // The way is listed from the station back to the entry.
        assertArrayEquals(new int[]{4, 3, 1, 0}, way);
        ArrayList<DataStationFast> inward = cave.buildWayFromArray(0, 4, way);
        // Four stations on the way give three shots to walk.
        assertEquals(3, inward.size());
        // With null error distributions, walking the shots reproduces the surveyed positions
        // exactly, inward from 0 and outward from 4.
        assertTrue(DensityGraph.getPositionSimulatedStation(inward, position(cave, 0), null, null, null)
                .distance(position(cave, 4)) < EPS);
        ArrayList<DataStationFast> outward = cave.buildWayFromArray(4, 0, way);
        assertTrue(DensityGraph.getPositionSimulatedStation(outward, position(cave, 4), null, null, null)
                .distance(position(cave, 0)) < EPS);
    }
}
