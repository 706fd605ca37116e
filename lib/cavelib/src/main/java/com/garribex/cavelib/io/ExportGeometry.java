package com.garribex.cavelib.io;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

/**
 * The computed survey as the map and 3D exports draw it: the stations passing the filter and the
 * shots between them, positions in the frame of the first start (x east, y south, z up, in the
 * cave file's unit), with the walls around each end of a shot.
 */
final class ExportGeometry {

    /** A station: its shot (START or not), position and the color computed for it. */
    record Station(SurveyData shot, Point3D position, Color color) {
        boolean isStart() {
            return TypeShot.START.name().equals(shot.getType());
        }
    }

    /** A shot from one station to another. */
    record Segment(Station from, Station to) {
        /** The horizontal unit vector to the left of the shot (east, south). */
        Point3D left() {
            // With x east and y south, the left of direction (dx, dy) is (dy, -dx). Heading north
            // (0, -1) gives west (-1, 0).
            Point3D d = to.position.subtract(from.position);
            double dx = d.getX();
            double dy = d.getY();
            // A vertical shot has no horizontal run, so its azimuth gives the direction instead.
            // Azimuth 0 gives (0, -1), north.
            if (Math.hypot(dx, dy) < 1e-9) {
                double azimuth = Math.toRadians(to.shot.getAzimut());
                dx = Math.sin(azimuth);
                dy = -Math.cos(azimuth);
            }
            double norm = Math.hypot(dx, dy);
            return new Point3D(dy / norm, -dx / norm, 0);
        }

        /** The left, up, right and down wall points at the start (or end) of the shot. */
        Point3D[] section(boolean atEnd) {
            Station s = atEnd ? to : from;
            Point3D left = left();
            Point3D p = s.position;
            // Points are ordered left, up, right, down. KMLExport uses indices 0 and 2 as the side
            // walls.
            return new Point3D[]{p.add(left.multiply(s.shot.getLeft())), p.add(0, 0, s.shot.getUp()),
                    p.subtract(left.multiply(s.shot.getRight())), p.subtract(0, 0, s.shot.getDown())};
        }

        boolean hasWalls() {
            // Only the TO station's walls count.
            return to.shot.getLeft() + to.shot.getRight() + to.shot.getUp() + to.shot.getDown() > 0;
        }
    }

    final List<Station> stations = new ArrayList<>();
    final List<Segment> segments = new ArrayList<>();

    /** The geometry of the cave file (computed first when it has not been). */
    ExportGeometry(CaveFile caveFile, BitSet filter) {
        // Stations are computed only when there are none yet and there is survey data.
        if (caveFile.getListStation().isEmpty() && caveFile.hasData()) {
            caveFile.buildDisplayData(true);
        }
        Map<Integer, Station> byID = new HashMap<>();
        caveFile.getListStation().forEach(st -> {
            // A station without a matching shot is left out.
            SurveyData shot = caveFile.findFastByID(st.IDStation);
            if (shot != null) {
                byID.put(st.IDStation, new Station(shot, caveFile.getCoordinateStation(st.IDStation), st.color));
            }
        });
        for (SurveyData s : caveFile.getSurveyData()) {
            Station station = byID.get(s.getID());
            if (station == null || !filter.get(s.getID())) {
                continue;
            }
            stations.add(station);
            Station from = byID.get(s.getFromID());
            // A start begins no segment. A FROM station outside the filter is still used as a
            // segment end.
            if (!station.isStart() && from != null) {
                segments.add(new Segment(from, station));
            }
        }
    }
}
