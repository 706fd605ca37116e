/*
 * Builds small flat test surveys for the loop and way tests. cave() creates a metre-based survey
 * with one start station, ID 0, and shot() appends real shots with depth 0, so every station lies
 * in one horizontal plane. position() looks a station up by ID after the display data has been
 * built.
 */
package com.garribex.cavelib.graph;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.TypeShot;

import java.time.LocalDate;

import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

/** Small surveys (geographic azimuths, all at depth 0) for the loop and way tests. */
final class Surveys {
    private Surveys() {
    }

    static CaveFile cave() {
        CaveFile cave = new CaveFile();
        cave.setUnit("m");
        cave.setUseMagneticAzimuth(false);
        // The start station named "S" is the first station added, so it is station 0, which later
        // shots chain from.
        cave.addStation("main", "", LocalDate.of(2020, 1, 1), "S", 0, 0, 0, 0, -1, -1,
                TypeShot.START.name(), Color.BLUE, 1, 45, 0, 0, 0, 0, "", "VERTICAL", false);
        return cave;
    }

    static int shot(CaveFile cave, int from, double azimuth, double length) {
        // Each shot is unnamed and flat, and the returned ID chains the next shot.
        return cave.addStation("main", "", LocalDate.of(2020, 1, 1), "", azimuth, length, 0, 0, from, -1,
                TypeShot.REAL.name(), Color.RED, 0, 0, 0, 0, 0, 0, "", "VERTICAL", false);
    }

    static Point3D position(CaveFile cave, int id) {
        // Throws if no station with this ID exists, for example before buildDisplayData has filled
        // the station list.
        return cave.getListStation().stream().filter(s -> s.IDStation == id).findFirst().orElseThrow().position;
    }
}
