package com.garribex.cavelib.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.Corridor;
import com.garribex.cavelib.component.corridor.Profile;

import java.time.LocalDate;
import java.util.ArrayList;

import javafx.geometry.Point3D;
import javafx.scene.paint.Color;
import org.junit.jupiter.api.Test;

/** Walls and corridors built around stations from their LRUD values and profile types. */
class ProfileCorridorTaskTest {
    private static final double EPS = 1e-9;

    /** A start then shots (azimuth, length, depth, up, down, left, right, profile type), each from the previous. */
    private static CaveFile cave(Object[]... shots) {
        CaveFile cave = new CaveFile();
        cave.setUnit("m");
        cave.setUseMagneticAzimuth(false);
        // Each shot hangs from the ID returned for the previous one, so the stations are numbered
        // 0, 1, 2 and so on.
        int from = cave.addStation("main", "", LocalDate.of(2020, 1, 1), "S", 0, 0, 0, 0, -1, -1,
                TypeShot.START.name(), Color.BLUE, 1, 45, 1, 1, 1, 1, "", "VERTICAL", false);
        for (Object[] s : shots) {
            from = cave.addStation("main", "", LocalDate.of(2020, 1, 1), "", (double) s[0], (double) s[1], -1,
                    (double) s[2], from, -1, TypeShot.REAL.name(), Color.RED, 0, 0, (double) s[3], (double) s[4],
                    (double) s[5], (double) s[6], "", (String) s[7], false);
        }
        cave.buildDisplayData(false);
        // Gives the 8-point rings and the 4 slices per corridor that are checked below.
        cave.setSlices(8, 4, 1);
        return cave;
    }

    /** Runs the task's work on this thread (no JavaFX toolkit here to take progress reports). */
    private static void run(CaveFile cave, boolean spline, int single) {
        ProfileCorridorTask task = new ProfileCorridorTask(false) {
            @Override
            protected void updateProgress(long done, long max) {
            }
        };
        task.setCaveFile(cave);
        task.setUsesSpline(spline);
        task.setSingleIDtoUpdate(single);
        ArrayList<Profile> stored = task.call();
        // The task must return the very list it stored in the cave, not a copy.
        assertSame(cave.listProfile, stored);
    }

    private static Profile profile(CaveFile cave, int id) {
        // Throws when no profile exists for the station.
        return cave.listProfile.stream().filter(p -> p.IDStation == id).findFirst().orElseThrow();
    }

    private static void assertPoint(double x, double y, double z, Point3D actual) {
        assertEquals(x, actual.getX(), 1e-6);
        assertEquals(y, actual.getY(), 1e-6);
        assertEquals(z, actual.getZ(), 1e-6);
    }

    @Test
    void straightPassageHasItsLrudWallsAndACorridorOfSlices() {
        // east 10 m twice; station 1: up 2, down 1, left 3, right 4 (right of east is south, +y)
        CaveFile cave = cave(new Object[]{90.0, 10.0, 0.0, 2.0, 1.0, 3.0, 4.0, "VERTICAL"},
                new Object[]{90.0, 10.0, 0.0, 1.0, 1.0, 1.0, 1.0, "VERTICAL"});
        run(cave, true, -1);
        Profile p = profile(cave, 1);
        assertEquals(0, p.fromID);
        assertEquals(2, p.toID);
        assertPoint(10, 0, 2, p.roofWall);
        assertPoint(10, 0, -1, p.bottomWall);
        assertPoint(10, -3, 0, p.leftWall);
        assertPoint(10, 4, 0, p.rightWall);
        assertEquals(8, p.ring.length);
        assertPoint(10, 0, 2, p.ring[0]);
        // the ring is rounder than the diamond of the four walls and inside their rectangle
        assertTrue(cave.getProfileSurface(1) > 10.5 && cave.getProfileSurface(1) < 21);

        Corridor c = cave.listCorridor.stream().filter(k -> k.IDStation == 2).findFirst().orElseThrow();
        assertEquals(1, c.fromID);
        // The points array holds 3 coordinates per point.
        assertEquals(5 * 8 * 3, c.points.length); // 4 slices along 10 m: 5 rings of 8 points
        assertEquals(4 * 8 * 6, c.faces.length);
        Profile end = profile(cave, 2);
        // Offset 9 is the first ring's point 3, which must equal point 3 of station 1's ring.
        assertPoint(p.ring[3].getX(), p.ring[3].getY(), p.ring[3].getZ(), new Point3D(c.points[9], c.points[10], c.points[11]));
        // Point 3 of the fifth ring is index 4 * 8 + 3 = 35, offset 105, and must equal the end
        // station's ring.
        int last = (4 * 8 + 3) * 3;
        assertPoint(end.ring[3].getX(), end.ring[3].getY(), end.ring[3].getZ(),
                new Point3D(c.points[last], c.points[last + 1], c.points[last + 2]));
    }

    @Test
    void profileTypesOrientTheWalls() {
        // station 1 at a bend (east then north), station 2 going down 45 degrees eastwards
        CaveFile cave = cave(new Object[]{90.0, 10.0, 0.0, 0.0, 0.0, 1.0, 1.0, "BISECTION"},
                new Object[]{0.0, 10.0, 0.0, 0.0, 0.0, 0.0, 0.0, "VERTICAL"},
                new Object[]{90.0, Math.sqrt(200), 10.0, 2.0, 0.0, 0.0, 0.0, "PERPENDICULAR"});
        run(cave, false, -1);
        // h = sqrt(0.5) splits a 1 m wall equally between two axes.
        double h = Math.sqrt(0.5);
        Profile bend = profile(cave, 1);
        // At the bend the walls lie 1 m out on the diagonal between east and north, at (10 + h, h)
        // and (10 - h, -h).
        assertPoint(10 + h, h, 0, bend.rightWall);
        assertPoint(10 - h, -h, 0, bend.leftWall);
        // the roof of a profile across a shot going down 45 degrees leans forward by 45 degrees
        assertEquals(45, ProfileCorridorTask.getBetaAngle(new Point3D(0, 0, 0), new Point3D(1, 0, -1), new Point3D(2, 0, -2)), 1e-6);
        // Station 3 is at (20, -10, -10), and its 2 m roof leans 45 degrees forward to (2h, 0, 2h)
        // from it.
        assertPoint(20 + 2 * h, -10, -10 + 2 * h, profile(cave, 3).roofWall);
        // All LRUD values are zero at station 2, so its profile is null.
        assertTrue(profile(cave, 2).isNullProfile());
    }

    @Test
    void singleUpdateRebuildsOnlyWhatTheStationChanges() {
        Object[] shot = {90.0, 10.0, 0.0, 1.0, 1.0, 1.0, 1.0, "VERTICAL"};
        CaveFile cave = cave(shot, shot, shot, shot);
        run(cave, true, -1);
        Profile untouched = profile(cave, 3);
        Corridor far = cave.listCorridor.stream().filter(k -> k.IDStation == 4).findFirst().orElseThrow();
        Corridor near = cave.listCorridor.stream().filter(k -> k.IDStation == 3).findFirst().orElseThrow();
        // Index 1 is station 1. Its up becomes 5 m, and only station 1 is rebuilt.
        cave.getSurveyData().get(1).setUp(5);
        run(cave, true, 1);
        assertPoint(10, 0, 5, profile(cave, 1).roofWall);
        // assertSame proves that station 3's profile object was kept, not rebuilt.
        assertSame(untouched, profile(cave, 3));
        // the corridor 2-3 starts its spline from the ring at 1, the corridor 3-4 does not see it
        assertNotSame(near, cave.listCorridor.stream().filter(k -> k.IDStation == 3).findFirst().orElseThrow());
        assertSame(far, cave.listCorridor.stream().filter(k -> k.IDStation == 4).findFirst().orElseThrow());
        // The corridor count is still 4, one per shot.
        assertEquals(4, cave.listCorridor.size());
    }
}
