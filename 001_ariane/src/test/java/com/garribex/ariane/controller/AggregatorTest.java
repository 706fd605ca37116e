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
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An aggregation (.agr) opened through MainController's open menu, then joined in the aggregator tab. */
class AggregatorTest {

    @TempDir
    Path dir;

    @Test
    void anAggregationOpensAndJoinsItsMembersInTheFirstMembersUnit() throws Exception {
        // Member b, in feet: B1 32.8084 ft (10 m) east of its start, which is at S0's place
        CaveFile b = new CaveFile();
        b.setCaveName("B");
        b.setUnit("ft");
        b.setUseMagneticAzimuth(false);
        int b0 = b.addStation("b", "Diver", DATE, "B0", 0, 0, 0, 0, -1, -1, TypeShot.START.name(),
                Color.RED, 5.0, 45.0, 0, 0, 0, 0, "", ProfileType.VERTICAL.name(), false);
        Program.shot(b, b0, "B1", 90, 32.8084, 0);
        for (Object[] member : new Object[][]{{"a.tmlu", Program.square()}, {"b.tmlu", b}}) {
            try (OutputStream out = new FileOutputStream(dir.resolve((String) member[0]).toFile())) {
                ((CaveFile) member[1]).saveTMLFile(out, true, false, null);
            }
        }
        File agr = Files.writeString(dir.resolve("both.agr"), "<aggregation><member path=\"a.tmlu\"/><member path=\"b.tmlu\"/>"
                + "<closure fromProject=\"a.tmlu\" fromID=\"4\" toProject=\"b.tmlu\" toID=\"0\"/></aggregation>").toFile();

        List<String> shown = fx(() -> {
            Program.call(core.mainController, "loadListFiles", List.of(agr));
            ListView<?> members = field(core.aggregatorController, "membersListView");
            Label info = field(core.aggregatorController, "aggregationInfoLabel");
            return List.of(members.getItems().toString(), info.getText());
        });
        assertEquals(List.of("[a.tmlu, b.tmlu]", "both.agr - 2 MEMBER(S)"), shown);

        fx(() -> Program.call(core.aggregatorController, "onAggregate", new ActionEvent()));
        Program.awaitBuilt();
        fx(() -> {
            assertTrue(core.mainCaveFile.isAggregation());
            assertEquals("both", core.mainCaveFile.getCaveName());
            assertEquals("m", core.mainCaveFile.getUnit());
            assertNear(10, 0, 0, at("B1", "S0"));
            // The closure S4 (a's 4) to B0 (b's 0, now 6)
            assertEquals(List.of("4>6"), core.mainCaveFile.getClosureList().stream()
                    .map(s -> s.getFromID() + ">" + s.getClosureToID()).collect(Collectors.toList()));
            return null;
        });
    }
}
