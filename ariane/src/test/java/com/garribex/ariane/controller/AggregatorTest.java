/*
 * Opens an aggregation file through the main controller's file loading, checks the aggregator
 * tab's member list and info label, then joins the members with the aggregator's handler and
 * checks the joined survey. Both tests write two member surveys into a per-test directory, and the
 * .agr files name them by bare file name. The second test adds a video member and a link sidecar,
 * then checks the link markers on the map and follows the cursor while the video plays. Every UI
 * call goes through fx, and each join is followed by awaitBuilt before any result is read.
 */
package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.DATE;
import static com.garribex.ariane.controller.Program.assertNear;
import static com.garribex.ariane.controller.Program.at;
import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.field;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An aggregation (.agr) opened through MainController's open menu, then joined in the aggregator tab. */
class AggregatorTest {

    /**
     * Fresh for each test; the members, the video and the .agr files all go here, so the .agr's
     * bare member names resolve next to it.
     */
    @TempDir
    Path dir;

    /** Members a.tmlu (the square, IDs 0 to 5) and b.tmlu, in feet: B1 32.8084 ft (10 m) east of its start, which is at S0's place. */
    private void writeMembers() throws Exception {
        CaveFile b = new CaveFile();
        b.setCaveName("B");
        b.setUnit("ft");
        b.setUseMagneticAzimuth(false);
        int b0 = b.addStation("b", "Diver", DATE, "B0", 0, 0, 0, 0, -1, -1, TypeShot.START.name(),
                Color.RED, 5.0, 45.0, 0, 0, 0, 0, "", ProfileType.VERTICAL.name(), false);
        // Once joined in metres, 32.8084 ft × 0.3048 ≈ 10.000 m, which is the 10 that the first
        // test expects for B1.
        Program.shot(b, b0, "B1", 90, 32.8084, 0);
        // Each pair is a file name and the survey saved under it; a.tmlu is listed first in both
        // .agr files.
        for (Object[] member : new Object[][]{{"a.tmlu", Program.square()}, {"b.tmlu", b}}) {
            try (OutputStream out = new FileOutputStream(dir.resolve((String) member[0]).toFile())) {
                ((CaveFile) member[1]).saveTMLFile(out, true, false, null);
            }
        }
    }

    @Test
    void anAggregationOpensAndJoinsItsMembersInTheFirstMembersUnit() throws Exception {
        writeMembers();
        // The closure ties a's station 4 to b's station 0 by their IDs inside each member file,
        // before any renumbering.
        File agr = Files.writeString(dir.resolve("both.agr"), "<aggregation><member path=\"a.tmlu\"/><member path=\"b.tmlu\"/>"
                + "<closure fromProject=\"a.tmlu\" fromID=\"4\" toProject=\"b.tmlu\" toID=\"0\"/></aggregation>").toFile();

        // Loading and reading the two controls happen on the FX thread; only the strings come back
        // for the assertion.
        List<String> shown = fx(() -> {
            Program.call(core.mainController, "loadListFiles", List.of(agr));
            ListView<?> members = field(core.aggregatorController, "membersListView");
            Label info = field(core.aggregatorController, "aggregationInfoLabel");
            return List.of(members.getItems().toString(), info.getText());
        });
        // Members are listed in the order of the .agr, and the label joins the file name with the
        // member count.
        assertEquals(List.of("[a.tmlu, b.tmlu]", "both.agr - 2 MEMBER(S)"), shown);

        fx(() -> Program.call(core.aggregatorController, "onAggregate", new ActionEvent()));
        Program.awaitBuilt();
        fx(() -> {
            assertTrue(core.mainCaveFile.isAggregation());
            assertEquals("both", core.mainCaveFile.getCaveName());
            assertEquals("m", core.mainCaveFile.getUnit());
            // B1 relative to S0: 10 m east, level, because B0 sits at S0's place and the feet were
            // converted.
            assertNear(10, 0, 0, at("B1", "S0"));
            // The closure S4 (a's 4) to B0 (b's 0, now 6)
            assertEquals(List.of("4>6"), core.mainCaveFile.getClosureList().stream()
                    .map(s -> s.getFromID() + ">" + s.getClosureToID()).collect(Collectors.toList()));
            return null;
        });
    }

    @Test
    void anAggregationWithALinkedVideoDrawsItsLinksAndMovesTheCursorAsTheVideoPlays() throws Exception {
        writeMembers();
        // A 4 s silent video whose sidecar links a's S1, S2 and b's B1 at 1, 2 and 3 s; B1 keeps
        // the ID of an older join (0), this join gives it 7.
        try (InputStream video = AggregatorTest.class.getResourceAsStream("noaudio.mp4")) {
            Files.copy(video, dir.resolve("noaudio.mp4"));
        }
        // The sidecar is found by the video's file name plus ".vlnk"; each link gives a member
        // file, the station ID in that file and a time in seconds.
        Files.writeString(dir.resolve("noaudio.mp4.vlnk"), "<linkedVideo videoFileName=\"noaudio.mp4\">"
                + "<stationTimeLink stationFileName=\"a.tmlu\" stationID=\"1\" AGGstationID=\"1\" duration=\"1\"/>"
                + "<stationTimeLink stationFileName=\"a.tmlu\" stationID=\"2\" AGGstationID=\"2\" duration=\"2\"/>"
                + "<stationTimeLink stationFileName=\"b.tmlu\" stationID=\"1\" AGGstationID=\"0\" duration=\"3\"/></linkedVideo>");
        File agr = Files.writeString(dir.resolve("video.agr"), "<aggregation><member path=\"a.tmlu\"/><member path=\"b.tmlu\"/>"
                + "<member path=\"noaudio.mp4\"/></aggregation>").toFile();
        // Exceptions thrown on the FX thread are collected here; a copy-on-write list because the
        // FX thread adds while the test thread reads.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // Each sample: the video time and where the cursor was put for it
        List<double[]> samples = new CopyOnWriteArrayList<>();
        try {
            fx(() -> {
                // Installed on the FX thread itself, so errors from the player's listeners land in
                // the list rather than only in the log.
                Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.add(e));
                Program.call(core.mainController, "loadListFiles", List.of(agr));
                Program.call(core.aggregatorController, "onAggregate", new ActionEvent());
                return null;
            });
            Program.awaitBuilt();
            // The group must be in the scene and hold the cursor before markers or cursor can be
            // read.
            Program.await(() -> {
                Group group = field(core.mapController, "linkedVideoGroup");
                return group.getParent() != null && group.getChildren().contains(field(core.mapController, "linkedVideoCursor"));
            }, "the link markers and the cursor");
            // Markers are keyed by their user data, the joined station ID, and mapped to their
            // circle centres.
            Map<Object, Point2D> markers = fx(() -> Program.<Group>field(core.mapController, "linkedVideoGroup").getChildren().stream()
                    .filter(n -> n.getId().equals("VIDEOLINK"))
                    .collect(Collectors.toMap(Node::getUserData, n -> new Point2D(((Circle) n).getCenterX(), ((Circle) n).getCenterY()))));
            // B1 is 7 because a's six stations keep 0 to 5, B0 becomes 6 and B1 follows it.
            Point2D s1 = markers.get(1), s2 = markers.get(2), b1 = markers.get(7);
            // Exactly three markers: one for each link, none left from the sidecar's older ID 0.
            assertEquals(3, markers.size(), markers.toString());
            fx(() -> {
                assertEquals(core.mapController.getDisplayCoordinates(Program.id("S1")), s1);
                assertEquals(core.mapController.getDisplayCoordinates(Program.id("S2")), s2);
                assertEquals(core.mapController.getDisplayCoordinates(7), b1);
                Circle cursor = field(core.mapController, "linkedVideoCursor");
                // Before playback the cursor already sits on the first link, S1.
                assertEquals(s1, new Point2D(cursor.getCenterX(), cursor.getCenterY()));
                // Added after the program's own time listener, so it sees the cursor that one placed
                core.mainController.mediaView.getMediaPlayer().currentTimeProperty().addListener((o, old, time) -> {
                    try {
                        Circle moved = field(core.mapController, "linkedVideoCursor");
                        samples.add(new double[]{time.toSeconds(), moved.getCenterX(), moved.getCenterY()});
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
                // Playback starts only after the sampling listener is attached, so no time update
                // is missed.
                core.mainController.onPlayPauseLinkedVideo(new ActionEvent());
                return null;
            });
            // 3.3 s is past the last link at 3 s, so every segment of the path has been played
            // through.
            Program.await(() -> !samples.isEmpty() && samples.get(samples.size() - 1)[0] > 3.3, "the video to play past 3 s");
            assertEquals(List.of(), thrown);
            // The cursor follows the links: on S1 up to 1 s, then from station to station, on B1 after 3 s
            Point2D[] at = {s1, s1, s2, b1, b1, b1};
            for (double[] sample : samples) {
                // The segment index is the whole second, capped at 4 so at[i + 1] stays in range
                // for any later sample.
                int i = (int) Math.min(4, Math.floor(sample[0]));
                // Linear interpolation inside the second: at 2.5 s, i = 2 and the expected point
                // is halfway between S2 and B1; at 0.5 s, S1 to S1 gives S1.
                Point2D expected = at[i].add(at[i + 1].subtract(at[i]).multiply(sample[0] - i));
                assertTrue(expected.distance(sample[1], sample[2]) < 1e-6, "at " + sample[0] + " s: " + expected);
            }
            // At least two samples strictly between links, so the check covers points between
            // stations and not only the stations themselves.
            assertTrue(samples.stream().filter(s -> s[0] > 1.2 && s[0] < 2.8).count() >= 2, "samples between the links");
        } finally {
            // Always hides the video and drops the handler, so later tests on the same FX thread
            // neither play it nor collect into this list.
            fx(() -> {
                core.mapController.onHideLinkedVideo(new ActionEvent());
                Thread.currentThread().setUncaughtExceptionHandler(null);
                return null;
            });
        }
    }
}
