package com.garribex.cavelib.io;

import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javafx.scene.paint.Color;

/**
 * Turns shots between named stations (as survey formats record them) into the survey data of a
 * cave file: one START per connected network (at its fixed station if it has one, else at its
 * first station), one shot per reached station, shots taken backwards where needed, and a CLOSURE
 * shot for each shot that meets an already placed station.
 */
final class ShotNetwork {

    /** A measured shot between two named stations; lengths in the network's unit, angles in degrees. */
    static final class Shot {
        String from;
        String to;
        double length;
        double azimuth;
        double inclination;
        String section = "";
        String explorer = "";
        LocalDate date;
        String comment = "";
        boolean virtual;
    }

    /** A station placed on the ground: its location and elevation (network's unit). */
    record Fix(double latitude, double longitude, double elevation) {
    }

    private final List<Shot> shots = new ArrayList<>();
    /**
     * Insertion order: fixed stations seed the networks in the order they were first declared.
     */
    private final Map<String, Fix> fixes = new LinkedHashMap<>();
    /** Walls (left, right, up, down) of each station. */
    private final Map<String, double[]> walls = new HashMap<>();
    /** Absolute depths (positive downward) read for stations, which override the inclination. */
    private final Map<String, Double> depths = new HashMap<>();
    private String firstStation;

    void add(Shot shot) {
        // The first shot's start station is the entrance until entrance() sets another, whenever
        // it is called.
        if (firstStation == null) {
            firstStation = shot.from;
        }
        shots.add(shot);
    }

    void fix(String station, Fix fix) {
        // The first fix given for a station wins.
        fixes.putIfAbsent(station, fix);
    }

    /** Sets the first station, where a network without fixed station starts. */
    void entrance(String station) {
        firstStation = station;
    }

    void walls(String station, double left, double right, double up, double down) {
        walls.put(station, new double[]{round(left), round(right), round(up), round(down)});
    }

    /** A length to a millionth of a unit (no trace of unit conversions), 0 when negative (not measured). */
    private static double round(double value) {
        // 1.2000000001 gives 1.2, and -1 gives 0.
        return Math.max(0, Math.round(value * 1e6) / 1e6);
    }

    void depth(String station, double depth) {
        depths.put(station, depth);
    }

    boolean isEmpty() {
        return shots.isEmpty() && fixes.isEmpty();
    }

    /**
     * The survey data of the network, with IDs from firstID on. A network without fixed station
     * starts at the given location.
     */
    List<SurveyData> build(int firstID, double latitude, double longitude) {
        // Seeds are the fixed stations, then the entrance, then each shot's start station in file
        // order. Each seed not yet placed opens a new network with its own START. A network
        // holding fixes therefore starts at its earliest-declared fix, and any other fix in it is
        // placed as an ordinary station.
        Map<String, List<Integer>> incident = new HashMap<>();
        List<String> seeds = new ArrayList<>(fixes.keySet());
        if (firstStation != null) {
            seeds.add(firstStation);
        }
        for (int i = 0; i < shots.size(); i++) {
            Shot s = shots.get(i);
            incident.computeIfAbsent(s.from, k -> new ArrayList<>()).add(i);
            incident.computeIfAbsent(s.to, k -> new ArrayList<>()).add(i);
            seeds.add(s.from);
        }
        List<SurveyData> result = new ArrayList<>();
        Map<String, SurveyData> placed = new HashMap<>();
        boolean[] used = new boolean[shots.size()];
        int nextID = firstID;
        for (String seed : seeds) {
            if (placed.containsKey(seed)) {
                continue;
            }
            Fix fix = fixes.get(seed);
            List<Integer> around = incident.getOrDefault(seed, List.of());
            // The START takes its date, section and explorer from the first shot touching it. Its
            // length and comment are reset below.
            Shot first = around.isEmpty() ? null : shots.get(around.get(0));
            SurveyData start = newShot(nextID++, seed, first, TypeShot.START);
            start.setLength(0);
            start.setComment("");
            // A recorded depth wins. Otherwise the depth is minus the fix's elevation, since depth
            // is positive downward, or 0 without a fix.
            start.setDepth(depths.getOrDefault(seed, fix == null ? 0 : -fix.elevation()));
            // as the data wizard does, a START's depth-in is its own depth
            start.setDepthIn(start.getDepth());
            start.setLatitude(fix == null ? latitude : fix.latitude());
            start.setLongitude(fix == null ? longitude : fix.longitude());
            setWalls(start, seed);
            placed.put(seed, start);
            result.add(start);
            // the shots reached are taken in file order as far as the network allows
            PriorityQueue<Integer> ready = new PriorityQueue<>(around);
            while (!ready.isEmpty()) {
                int index = ready.poll();
                if (used[index]) {
                    continue;
                }
                used[index] = true;
                Shot s = shots.get(index);
                // A shot whose start is not placed yet is taken backwards from its end: the
                // azimuth turns by 180 (350 gives 170) and the inclination is negated.
                boolean forward = placed.containsKey(s.from);
                String other = forward ? s.to : s.from;
                SurveyData origin = placed.get(forward ? s.from : s.to);
                SurveyData shot;
                if (placed.containsKey(other)) {
                    // Both ends are placed: a CLOSURE named after the station reached, with no
                    // walls and not expanded further.
                    shot = newShot(nextID++, other, s, TypeShot.CLOSURE);
                    shot.setClosureToID(placed.get(other).getID());
                } else {
                    shot = newShot(nextID++, other, s, s.virtual ? TypeShot.VIRTUAL : TypeShot.REAL);
                    setWalls(shot, other);
                    placed.put(other, shot);
                    ready.addAll(incident.get(other));
                }
                double inclination = forward ? s.inclination : -s.inclination;
                shot.setFromID(origin.getID());
                shot.setAzimut(forward ? s.azimuth : (s.azimuth + 180) % 360);
                shot.setDepthIn(origin.getDepth());
                // A recorded depth wins. Otherwise, from depth 10, a shot of 5 at +30 degrees ends
                // at 10 - 5 × 0.5 = 7.5.
                double depth = depths.containsKey(other) ? depths.get(other)
                        : origin.getDepth() - s.length * Math.sin(Math.toRadians(inclination));
                shot.setDepth(Math.round(depth * 1e6) / 1e6);
                result.add(shot);
            }
        }
        return result;
    }

    private void setWalls(SurveyData shot, String station) {
        double[] lrud = walls.get(station);
        if (lrud != null) {
            shot.setLeft(lrud[0]);
            shot.setRight(lrud[1]);
            shot.setUp(lrud[2]);
            shot.setDown(lrud[3]);
        }
    }

    private static String dateOf(Shot s) {
        // A shot without a date, or no shot at all, gives today's date.
        return (s == null || s.date == null ? LocalDate.now() : s.date).toString();
    }

    private static SurveyData newShot(int id, String name, Shot s, TypeShot type) {
        SurveyData shot = new SurveyData();
        shot.setID(id);
        shot.setName(name);
        shot.setType(type.name());
        shot.setColor(Color.BLUE.toString());
        shot.setProfileType(ProfileType.VERTICAL.name());
        shot.setDate(dateOf(s));
        if (s != null) {
            shot.setLength(round(s.length));
            shot.setSection(s.section);
            shot.setExplorer(s.explorer);
            shot.setComment(s.comment);
        }
        return shot;
    }
}
