/*
 * Adds stations N1 and N2 to the square, picks them on the map, and enters distances 5 and 4 and
 * depth 0 in the action pane. It then runs the pane's triangulation handler and, after the
 * rebuild, checks every station whose name has a hyphen against both distances.
 */
package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.CaveFile;

import javafx.event.ActionEvent;
import javafx.geometry.Point3D;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/** The action pane's triangulation: a station placed by its distances to the two stations picked on the map. */
class TriangulationTest {

    @Test
    void twoStationsDueEastOfEachOtherPlaceNoStationAwayFromTheDistances() throws Exception {
        // N1 and N2 lie on the same east-west line, 10.3 north of S0.
        CaveFile cave = Program.square();
        // get(0) is S0, the first station added. N1 lies 10.3 north of it and N2 6.6 east of N1.
        int s1 = Program.shot(cave, cave.getSurveyData().get(0).getID(), "N1", 0, 10.3, 0);
        Program.shot(cave, s1, "N2", 90, 6.6, 0);
        Program.show(cave);
        fx(() -> {
            core.mapController.stationInteraction.setIDFirstinteraction(Program.id("N1"));
            core.mapController.stationInteraction.setIDSecondInteraction(Program.id("N2"));
            Program.<TextField>field(core.actionPaneController, "distanceATriangulateTextField").setText("5");
            Program.<TextField>field(core.actionPaneController, "distanceBTriangulateTextField").setText("4");
            Program.<TextField>field(core.actionPaneController, "depthTriangulateTextField").setText("0");
            // Invoked by reflection with a new ActionEvent, as the button would invoke it. Since 5
            // + 4 > 6.6 and 5 − 4 < 6.6, the two distance circles cross.
            return Program.call(core.actionPaneController, "onTriangulateStationAction", new ActionEvent());
        });
        Program.awaitBuilt();
        assertTrue(fx(() -> {
            Point3D a = core.mainCaveFile.getCoordinateStation(Program.id("N1"));
            Point3D b = core.mainCaveFile.getCoordinateStation(Program.id("N2"));
            // Each hyphen-named station must be within 1e-6 of distance 5 from N1 and distance 4
            // from N2.
            return core.mainCaveFile.getListStation().stream().filter(s -> s.name.contains("-"))
                    .map(s -> core.mainCaveFile.getCoordinateStation(s.IDStation))
                    .allMatch(p -> Math.abs(p.distance(a) - 5) < 1e-6 && Math.abs(p.distance(b) - 4) < 1e-6);
        }));
    }
}
