/*
 * Builds a four-shot square whose last side is 1 m longer than the first, closes it back to the
 * start, finds the loop, and runs FillLoopErrorTask. The task must report one loop with a
 * misclosure of 1 m over 41 m of shots.
 */
package com.garribex.cavelib.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.TypeShot;

import java.time.LocalDate;

import javafx.scene.paint.Color;
import org.junit.jupiter.api.Test;

/** Loop error percentages filled after the loops are found. */
class FillLoopErrorTaskTest {

    @Test
    void aSquareLoopOneMetreOpenOverFortyOneMetres() {
        CaveFile cave = new CaveFile();
        cave.setUnit("m");
        cave.setUseMagneticAzimuth(false);
        int id = cave.addStation("main", "", LocalDate.of(2020, 1, 1), "S", 0, 0, 0, 0, -1, -1,
                TypeShot.START.name(), Color.BLUE, 1, 45, 0, 0, 0, 0, "", "VERTICAL", false);
        // North 10, east 10, south 10, then west 11: the end lies 1 m west of the start, over a
        // total of 41 m.
        for (double[] s : new double[][]{{0, 10}, {90, 10}, {180, 10}, {270, 11}}) {
            id = cave.addStation("main", "", LocalDate.of(2020, 1, 1), "", s[0], s[1], 0, 0, id, -1,
                    TypeShot.REAL.name(), Color.RED, 0, 0, 0, 0, 0, 0, "", "VERTICAL", false);
        }
        // The closing shot joins the last station to station 0, which turns the traverse into a
        // loop.
        cave.addClosing(id, 0);
        cave.buildDisplayData(false);
        cave.buildLoop();
        // Progress reports are dropped so that call() can run straight on the test thread.
        FillLoopErrorTask task = new FillLoopErrorTask() {
            @Override
            protected void updateProgress(long done, long max) {
            }
        };
        task.setCaveFile(cave);
        assertEquals(1, task.call());
        // 1 m over 41 m gives 100 / 41, about 2.439 percent.
        assertEquals(100.0 / 41, cave.listLoop.get(0).errorPercent, 1e-9);
    }
}
