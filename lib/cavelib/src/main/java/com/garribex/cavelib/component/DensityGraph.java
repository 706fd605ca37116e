package com.garribex.cavelib.component;

import com.garribex.cavelib.utils.DataStationFast;
import com.garribex.types.tools.NormalDistribution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;

/**
 * A confidence zone: a square grid of cells around a center, counting the plan positions of a
 * station simulated many times with random measurement errors (Monte Carlo). The standard
 * deviations and the confidence percentage are those the zone was made with.
 */
public class DensityGraph {
    public double stdAzimut;
    public double stdLength;
    public double stdDepth;
    /** The share (percent) of the simulated stations that the drawn zone covers. */
    public double confidencePercent;
    /** The side of a cell. */
    public double gridSize;
    private final Point2D center;
    /** Cells counted from the center to each side of the grid; farther positions are dropped. */
    private final int gridRadius;
    private final List<DensityCell> cells = new ArrayList<>();
    private final Map<Long, DensityCell> cellIndex = new HashMap<>();

    public DensityGraph(Point2D center, double gridSize, int gridRadius) {
        this.center = center;
        this.gridSize = gridSize;
        this.gridRadius = gridRadius;
    }

    /** The cells holding at least one simulated station. */
    public List<DensityCell> getCells() {
        return cells;
    }

    /** Counts a simulated station in the cell it falls in. */
    public void addSimulatedStation(Point2D position) {
        // Rounding puts the cell centres on the grid points. With gridSize 2, an offset of 2.9
        // gives i = 1, centred at 2.
        long i = Math.round((position.getX() - center.getX()) / gridSize);
        long j = Math.round((position.getY() - center.getY()) / gridSize);
        // A grid holds at most (2r+1)² cells. Dropped positions mean the counts can sum to less
        // than the number of samples.
        if (Math.abs(i) > gridRadius || Math.abs(j) > gridRadius) {
            return;
        }
        // The key packs i into the high 32 bits and j into the low 32. The mask stops a negative j
        // from setting the high bits, so distinct in-range pairs get distinct keys.
        cellIndex.computeIfAbsent((i << 32) ^ (j & 0xffffffffL), k -> {
            DensityCell cell = new DensityCell(new Point2D(center.getX() + i * gridSize, center.getY() + j * gridSize), 0);
            // Cells are listed in the order they are first hit.
            cells.add(cell);
            return cell;
        }).increment();
    }

    /**
     * One simulated position of the end of a way: from start, each shot of the way (in walking
     * order, as CaveFile.buildWayFromArray gives them) is added with a random error on its length,
     * azimuth and each depth reading; a start met on the way (a fixed point) adds nothing. A null
     * distribution adds no error on that measure.
     */
    public static Point3D getPositionSimulatedStation(ArrayList<DataStationFast> way, Point3D start,
            NormalDistribution length, NormalDistribution azimut, NormalDistribution depth) {
        Point3D position = start;
        double fromDepthError = 0;
        for (DataStationFast shot : way) {
            if (shot.type == TypeShot.START) {
                continue;
            }
            double depthError = depth == null ? 0 : depth.sample();
            // The FROM depth reuses the error drawn for the previous shot's TO depth, so a shared
            // station's reading is not drawn twice. For example, depths 10 then 12 with errors 0.1
            // and -0.2 give dz = 10.1 - 11.8 = -1.7.
            double dz = (shot.fromDepth + fromDepthError) - (shot.depth + depthError);
            fromDepthError = depthError;
            double l = shot.length + (length == null ? 0 : length.sample());
            double az = shot.azimuth + (azimut == null ? 0 : azimut.sample());
            position = position.add(DataStationFast.vector(l, az, dz));
        }
        return position;
    }
}
