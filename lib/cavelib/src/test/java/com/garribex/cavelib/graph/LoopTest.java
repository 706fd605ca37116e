/*
 * Builds a square survey whose last side is 1 m too long, closes it back onto the start, and
 * checks the loop that is found: its closure shot, its five-shot path and its 1 m misclosure. The
 * misclosure is then corrected in two ways, by least squares on the survey graph and by uniform
 * closing. Both must give corrections proportional to shot length, and a reset must restore the
 * raw positions.
 */
package com.garribex.cavelib.graph;

import static com.garribex.cavelib.graph.Surveys.position;
import static com.garribex.cavelib.graph.Surveys.shot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.Loop;

import java.util.List;

import javafx.geometry.Point3D;
import org.junit.jupiter.api.Test;

/** A square loop surveyed 1 m too long on its last side, found and closed. */
class LoopTest {
    private static final double EPS = 1e-9;

    /** Start 0, then 10 m north, east, south and 11 m west to station 4, closed onto the start. */
    private static CaveFile square() {
        // The four shots go north, east, south and west, so the 11 m west leg leaves station 4 at
        // (−1, 0, 0), one metre past the start.
        CaveFile cave = Surveys.cave();
        int s1 = shot(cave, 0, 0, 10);
        int s2 = shot(cave, s1, 90, 10);
        int s3 = shot(cave, s2, 180, 10);
        int s4 = shot(cave, s3, 270, 11);
        // The closure from station 4 to station 0 gets ID 5, and the display data must be built
        // before buildLoop looks for loops.
        cave.addClosing(s4, 0);
        cave.buildDisplayData(false);
        cave.buildLoop();
        return cave;
    }

    private static void assertSpread(CaveFile cave) {
        // Passing true applies the corrections, which bring station 4 back onto the start.
        cave.buildDisplayData(true);
        assertEquals(0, position(cave, 4).distance(position(cave, 0)), EPS);
        // the 1 m misclosure westward is taken by the four shots in proportion to their length
        for (int shot = 1; shot <= 4; shot++) {
            double length = shot == 4 ? 11 : 10;
            // The loop length is 10 + 10 + 10 + 11 = 41, so each 10 m shot takes 10/41 of the
            // eastward correction and the 11 m shot takes 11/41, which sums to the full 1 m.
            assertEquals(length / 41, cave.getListCorrection().get(shot).getX(), 1e-6);
            assertEquals(0, cave.getListCorrection().get(shot).getY(), 1e-6);
        }
    }

    @Test
    void theClosureShotMakesOneLoopWithItsMisclosure() {
        CaveFile cave = square();
        assertEquals(1, cave.listLoop.size());
        Loop loop = cave.listLoop.get(0);
        assertEquals("L", loop.typeLoop);
        assertEquals(5, loop.closureID);
        assertEquals(4, loop.IDfrom);
        assertEquals(0, loop.IDto);
        // The path holds the four survey shots plus the closure shot.
        assertEquals(5, loop.pathShots.size());
        assertEquals(1, loop.misclosure.magnitude(), EPS);
    }

    @Test
    void leastSquaresSpreadsTheMisclosureOverTheLoop() {
        CaveFile cave = square();
        // The graph is built from the closure IDs of the loops, solved, and turned into per-shot
        // corrections, in that order.
        cave.buildGraph(List.of(cave.listLoop.get(0).closureID));
        cave.getGraph().solveLeastSquare();
        cave.buildCorrectionFromGraph();
        assertSpread(cave);
    }

    @Test
    void uniformClosingSpreadsTheMisclosureAndResetUndoesIt() {
        CaveFile cave = square();
        // The display data is built with both flags set before closeLoop, and the closed flag is
        // then set by the test itself.
        cave.buildDisplayData(true, true);
        cave.closeLoop(cave.listLoop.get(0));
        cave.listLoop.get(0).closed = true;
        assertSpread(cave);
        cave.resetCorrection();
        cave.buildDisplayData(true);
        // resetCorrection also clears the closed flag, and station 4 returns to its raw position
        // at (−1, 0, 0).
        assertFalse(cave.listLoop.get(0).closed);
        assertEquals(new Point3D(-1, 0, 0).distance(position(cave, 4)), 0, EPS);
    }
}
