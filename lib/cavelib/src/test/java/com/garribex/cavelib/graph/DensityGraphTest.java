/*
 * Checks how a density graph bins points into grid cells and how simulated stations are drawn
 * along a way. The first test feeds fixed points and counts the points per cell. The second walks
 * a one-shot way 4000 times with random length and azimuth errors and checks that every draw is
 * binned and that the draws are centred on the surveyed station.
 */
package com.garribex.cavelib.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.component.DensityCell;
import com.garribex.cavelib.component.DensityGraph;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.utils.DataStationFast;
import com.garribex.types.tools.NormalDistribution;

import java.util.ArrayList;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import org.junit.jupiter.api.Test;

/** Density graphs counting simulated stations in their grid cells. */
class DensityGraphTest {

    @Test
    void cellsCountTheStationsFallingInThem() {
        // On a unit grid around (10,10), the first two points round to the cell at (10,10) and
        // (11.6, 10) rounds to the cell at (12,10). The point (500, 10) is far outside and creates
        // no cell, so two cells exist.
        DensityGraph graph = new DensityGraph(new Point2D(10, 10), 1, 100);
        graph.addSimulatedStation(new Point2D(10.2, 9.9));
        graph.addSimulatedStation(new Point2D(9.7, 10.4));
        graph.addSimulatedStation(new Point2D(11.6, 10));
        graph.addSimulatedStation(new Point2D(500, 10));
        assertEquals(2, graph.getCells().size());
        assertEquals(2, graph.getCells().stream().filter(c -> c.getCenter().equals(new Point2D(10, 10)))
                .mapToInt(DensityCell::getCount).sum());
        assertEquals(1, graph.getCells().stream().filter(c -> c.getCenter().equals(new Point2D(12, 10)))
                .mapToInt(DensityCell::getCount).sum());
    }

    @Test
    void simulatedStationsSpreadAroundTheSurveyedOne() {
        // A single 100 m shot due east makes a way of one step from (0,0), so the surveyed station
        // is at x = 100.
        SurveyData shot = new SurveyData();
        shot.setType("REAL");
        shot.setLength(100);
        shot.setAzimut(90);
        ArrayList<DataStationFast> way = new ArrayList<>();
        way.add(new DataStationFast(shot, 0, 0));
        DensityGraph graph = new DensityGraph(new Point2D(100, 0), 1, 1000);
        NormalDistribution length = new NormalDistribution(1, 0, 1);
        NormalDistribution azimut = new NormalDistribution(2, 0, 1);
        double sumX = 0;
        for (int i = 0; i < 4000; i++) {
            // Each call walks the way from the origin with randomly perturbed measurements; the
            // last argument is left null.
            Point3D p = DensityGraph.getPositionSimulatedStation(way, Point3D.ZERO, length, azimut, null);
            graph.addSimulatedStation(new Point2D(p.getX(), p.getY()));
            sumX += p.getX();
        }
        // The count of 4000 shows that every draw fell inside the graph's extent.
        assertEquals(4000, graph.getCells().stream().mapToInt(DensityCell::getCount).sum());
        // Over 4000 draws the mean x must land within 0.1 of the surveyed 100.
        assertEquals(100, sumX / 4000, 0.1);
        // one degree of azimuth error at 100 m spreads the stations about 1.7 m across
        assertTrue(graph.getCells().size() > 3);
    }
}
