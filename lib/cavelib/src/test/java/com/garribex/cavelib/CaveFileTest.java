/*
 * Builds small caves through CaveFile's station-adding calls and checks the positions, geographic
 * coordinates, error reports and corrections it derives from them. Each test adds a START and then
 * shots that hang off earlier station IDs, calls buildDisplayData, and only then reads positions,
 * because the assertions read what that build leaves behind. Expected values follow the convention
 * of DataStationFast: x east, y growing southward, z up, so a station at depth d sits at z = -d.
 */
package com.garribex.cavelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.IGRF.Declination;
import com.garribex.cavelib.api.StationInterface;
import com.garribex.cavelib.component.LineColored;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.exceptions.DrawingException;
import com.garribex.cavelib.exceptions.OrphanException;
import com.garribex.cavelib.utils.GeoUTMConverter;
import com.garribex.cavelib.utils.Hemisphere;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;
import org.junit.jupiter.api.Test;

/** Station positions computed by CaveFile from shots, as the program and plug-ins add them. */
class CaveFileTest {
    private static final double EPS = 1e-9;
    /**
     * A fixed survey date keeps the magnetic declination, which depends on the date, the same on
     * every run.
     */
    private static final LocalDate DATE = LocalDate.of(2020, 6, 1);

    /**
     * Every cave gets a unit and an explicit choice between magnetic and geographic azimuths
     * before any station is added.
     */
    private static CaveFile cave(String unit, boolean magnetic) {
        CaveFile cave = new CaveFile();
        cave.setUnit(unit);
        cave.setUseMagneticAzimuth(magnetic);
        return cave;
    }

    /**
     * Adds an entrance station and returns its ID; the call takes the longitude before the
     * latitude.
     */
    private static int start(CaveFile cave, double latitude, double longitude, double depth) {
        return cave.addStation("main", "Diver", DATE, "S", 0, 0, depth, depth, -1, -1,
                TypeShot.START.name(), Color.BLUE, longitude, latitude, 0, 0, 0, 0, "", "VERTICAL", false);
    }

    /**
     * Adds a shot hanging from the station with ID from, ending at the given depth, and returns
     * its ID; closureTo stays -1 unless the shot closes onto another station.
     */
    private static int shot(CaveFile cave, int from, double azimuth, double length, double depth, String type, int closureTo) {
        return cave.addStation("main", "Diver", DATE, "", azimuth, length, -1, depth, from, closureTo,
                type, Color.RED, 0, 0, 1, 1, 1, 1, "", "VERTICAL", false);
    }

    /**
     * Positions exist only after buildDisplayData; an unknown ID makes orElseThrow fail the test.
     */
    private static Point3D position(CaveFile cave, int id) {
        return cave.getListStation().stream().filter(s -> s.IDStation == id).findFirst().orElseThrow().position;
    }

    private static void assertPoint(Point3D expected, Point3D actual, double eps) {
        assertEquals(expected.getX(), actual.getX(), eps);
        assertEquals(expected.getY(), actual.getY(), eps);
        assertEquals(expected.getZ(), actual.getZ(), eps);
    }

    @Test
    void straightShotsGoByAzimuthLengthAndDepthChange() {
        CaveFile cave = cave("m", false);
        int s = start(cave, 45, 5, 2);
        // Same depth as the start, so all 10 units are horizontal, and azimuth 90 puts a at x =
        // 10.
        int a = shot(cave, s, 90, 10, 2, TypeShot.REAL.name(), -1);
        int b = shot(cave, a, 180, 5, 5, TypeShot.VIRTUAL.name(), -1);
        int c = shot(cave, b, 0, 1, 9, TypeShot.REAL.name(), -1);
        cave.buildDisplayData(false);
        assertPoint(new Point3D(0, 0, -2), position(cave, s), EPS);
        assertPoint(new Point3D(10, 0, -2), position(cave, a), EPS);
        // 5 long with 3 down leaves 4 horizontal, southward (y grows to the south)
        assertPoint(new Point3D(10, 4, -5), position(cave, b), EPS);
        // depth change larger than the length: straight down, reported, and fixed on request
        assertPoint(new Point3D(10, 4, -9), position(cave, c), EPS);
        assertEquals(1, cave.reportError().size());
        cave.correctDataInconsistency();
        // The correction gives c a length equal to its depth change, 9 - 5 = 4, after which
        // nothing is reported.
        assertEquals(4, cave.findFastByID(c).getLength(), EPS);
        assertTrue(cave.reportError().isEmpty());
        // Between a at (10, 0, -2) and b at (10, 4, -5) the straight distance is sqrt(16 + 9) = 5.
        assertEquals(5, cave.distanceLineaire(a, b), EPS);
    }

    @Test
    void magneticAzimuthIsTurnedByTheDeclination() {
        CaveFile cave = cave("m", true);
        int s = start(cave, 45, 5, 0);
        int a = shot(cave, s, 0, 10, 0, TypeShot.REAL.name(), -1);
        cave.buildDisplayData(false);
        double declination = Declination.getDeclination(45, 5, DATE);
        // Requires a declination of at least 0.1 degree there, so an azimuth left unturned could
        // not pass the next checks.
        assertNotEquals(0, declination, 0.1);
        assertEquals(declination, cave.getDeclinationCorrection(a), EPS);
        double d = Math.toRadians(declination);
        // Azimuth 0 turned by d goes east by sin d and north by cos d, with north written as
        // negative y.
        assertPoint(new Point3D(10 * Math.sin(d), -10 * Math.cos(d), 0), position(cave, a), EPS);
    }

    @Test
    void branchesEndStationsLinesAndCorrections() {
        CaveFile cave = cave("m", false);
        int s = start(cave, 0, 0, 0);
        int a = shot(cave, s, 0, 10, 0, TypeShot.REAL.name(), -1);
        int b = shot(cave, a, 90, 3, 0, TypeShot.REAL.name(), -1);
        int c = shot(cave, a, 270, 4, 0, TypeShot.REAL.name(), -1);
        // a ends 10 north of the start at (0, -10, 0); b and c branch from it, east by 3 and west
        // by 4.
        cave.buildDisplayData(false);
        assertPoint(new Point3D(3, -10, 0), position(cave, b), EPS);
        assertPoint(new Point3D(-4, -10, 0), position(cave, c), EPS);
        // b and c are the only stations that no shot leaves from.
        assertEquals(List.of(b, c), cave.getListEndStations());
        // One line for each of the shots a, b and c; the start adds no line.
        assertEquals(3, cave.getSectionfastData().size());
        LineColored line = cave.getSectionfastData().stream().filter(l -> l.ID == b).findFirst().orElseThrow();
        // Line ends are plan-view points, so they are compared in x and y only.
        assertEquals(0, line.start.distance(0, -10), EPS);
        assertEquals(0, line.end.distance(3, -10), EPS);
        // a correction on shot a moves a and everything after it, only in a corrected build
        ArrayList<Point3D> corrections = new ArrayList<>(List.of(Point3D.ZERO, new Point3D(1, 0, 0)));
        cave.setListCorrection(corrections);
        // b shifts by the (1, 0, 0) entry from x = 3 to x = 4; the plain build in the next step
        // ignores the list again.
        cave.buildDisplayData(true, true);
        assertPoint(new Point3D(4, -10, 0), position(cave, b), EPS);
        cave.buildDisplayData(false);
        assertPoint(new Point3D(3, -10, 0), position(cave, b), EPS);
        // After relinking, c hangs from b, so its westward 4 starts at x = 3 and ends at x = -1.
        cave.relink(b, c);
        cave.buildDisplayData(false);
        assertPoint(new Point3D(-1, -10, 0), position(cave, c), EPS);
    }

    @Test
    void closureShotPlacesNoStationAndBadLinksThrow() {
        CaveFile cave = cave("m", false);
        int s = start(cave, 0, 0, 0);
        int a = shot(cave, s, 90, 10, 2, TypeShot.REAL.name(), -1);
        int b = shot(cave, a, 0, 10, 4, TypeShot.REAL.name(), -1);
        // The closure is added after s, a and b, so it is the fourth survey entry, index 3.
        cave.addClosing(b, s);
        SurveyData closure = cave.getSurveyData().get(3);
        assertEquals(TypeShot.CLOSURE.name(), closure.getType());
        assertEquals(s, closure.getClosureToID());
        assertEquals(4, closure.getLength(), EPS);
        cave.buildDisplayData(false);
        // Three stations for four survey entries: the closure shot places no station of its own.
        assertEquals(3, cave.getListStation().size());
        assertEquals(closure, cave.getDataArray()[closure.getID()]);
        // The test expects no end station once b carries the closure.
        assertEquals(List.of(), cave.getListEndStations());
        assertTrue(cave.reportError().isEmpty());

        // ID 42 names no station, so the next build fails with OrphanException.
        shot(cave, 42, 0, 1, 0, TypeShot.REAL.name(), -1);
        assertThrows(OrphanException.class, () -> cave.buildDisplayData(false));
        // Index 4 is that orphan shot, the entry added after the closure.
        cave.getSurveyData().remove(4);
        // With a hanging from b and b from a, neither reaches the start, and the build throws
        // DrawingException.
        cave.findFastByID(a).setFromID(b);
        assertThrows(DrawingException.class, () -> cave.buildDisplayData(false));
        assertEquals(2, cave.reportError().size());
    }

    @Test
    void feetKeepPositionsInFeetAndGeographyInMetres() {
        // Constant here resolves to this package's class, which is why the metre unit names the
        // other one in full.
        CaveFile feet = cave(Constant.FEETUNIT.getSymbol(), false);
        int fs = start(feet, 45, 5, 0);
        int fa = shot(feet, fs, 30, 100, 10, TypeShot.REAL.name(), -1);
        CaveFile metres = cave(com.garribex.types.Constant.METERUNIT.getSymbol(), false);
        int ms = start(metres, 45, 5, 0);
        // The same shot in metres: 100 ft = 30.48 m and 10 ft = 3.048 m.
        int ma = shot(metres, ms, 30, 30.48, 3.048, TypeShot.REAL.name(), -1);
        feet.buildDisplayData(false);
        metres.buildDisplayData(false);
        // Positions stay in the file's own unit, so the feet cave lies at the metre positions
        // divided by 0.3048.
        assertPoint(position(metres, ma).multiply(1 / 0.3048), position(feet, fa), 1e-9);
        StationInterface f = feet.getGeoCoordinateList().get(1);
        StationInterface m = metres.getGeoCoordinateList().get(1);
        // Index 1 of the geographic list is the shot station in both caves.
        assertEquals(m.getLatitude(), f.getLatitude(), 1e-12);
        assertEquals(m.getLongitude(), f.getLongitude(), 1e-12);
        // Elevation is in metres whatever the unit: 10 ft down is -3.048.
        assertEquals(-3.048, f.getAbsoluteElevation(), 1e-9);
    }

    @Test
    void geographicPositionOfStationsAndStarts() {
        // known UTM values: (0°, 0°) in zone 31, and back
        Point2D utm = GeoUTMConverter.LatLonToUTM(0, 0, 31);
        // Zone 31 has its central meridian at 3 degrees east, so 0 degrees longitude lies at
        // 166021.443 m, west of the 500000 m false easting.
        assertEquals(166021.443, utm.getX(), 1e-3);
        assertEquals(0, utm.getY(), 1e-3);
        // ToLatLon removes a false northing for SOUTH while LatLonToUTM adds none, so it is added
        // here by hand.
        Point2D lonLat = GeoUTMConverter.ToLatLon(utm.getX(), 10000000 + utm.getY(), 31, Hemisphere.SOUTH);
        assertEquals(0, lonLat.getX(), 1e-9);
        assertEquals(0, lonLat.getY(), 1e-9);

        CaveFile cave = cave("m", false);
        int s = start(cave, 45, 5, 0);
        int north = shot(cave, s, 0, 1000, 0, TypeShot.REAL.name(), -1);
        int east = shot(cave, s, 90, 1000, 0, TypeShot.REAL.name(), -1);
        // a second entrance 1000 m south of the first one
        int other = start(cave, 45 - 1000 / 111131.777, 5, 0);
        cave.buildDisplayData(false);
        // The list is read below with station IDs as indices.
        List<StationInterface> geo = cave.getGeoCoordinateList();
        // one degree of latitude is 111131.777 m at 45°, one of longitude 78846.835 m
        assertEquals(45 + 1000 / 111131.777, geo.get(north).getLatitude(), 1e-7);
        assertEquals(5, geo.get(north).getLongitude(), 1e-7);
        assertEquals(45, geo.get(east).getLatitude(), 1e-6);
        assertEquals(5 + 1000 / 78846.835, geo.get(east).getLongitude(), 1e-7);
        // The second entrance lies 1000 m south, which is y = +1000 from the first; the tolerance
        // absorbs the projection round trip.
        assertPoint(new Point3D(0, 1000, 0), cave.getCoordinateStation(other), 0.01);
        // north sits at y = -1000, so the two are 2000 m apart.
        assertEquals(2000, cave.distanceLineaire(north, other), 0.01);
    }
}
