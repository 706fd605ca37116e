/*
 * Checks the statistics text, the report, the profile chart and its SVG export for the square
 * survey, shown afresh before each test. Each test triggers a controller on the FX thread, waits
 * where the result is built in the background, then reads the shown text or chart series back.
 * Text views are compared line by line after whitespace is collapsed, so column padding does not
 * matter. The SVG helper switches the JVM default locale only around the export and restores it
 * afterwards.
 */
package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.builder;
import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.field;
import static com.garribex.ariane.controller.Program.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.garribex.ariane.controller.utils.MTLineSeries;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.print.Printer;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Statistics, report and profile of the square survey: 6 stations, 44 m of shots, 2 ends (S4 39 m
 * from the entrance, S5 3 m deep).
 */
class AnalysisTest {

    @BeforeEach
    void showSquare() throws Exception {
        Program.show(Program.square());
    }

    /** The lines of a text view, spaces collapsed. */
    private static List<String> lines(TextFlow flow) {
        // All Text nodes are joined before splitting at line breaks, because one shown line may be
        // spread over several nodes.
        return flow.getChildren().stream().map(n -> ((Text) n).getText()).collect(Collectors.joining()).lines()
                .map(l -> l.trim().replaceAll("\\s+", " ")).collect(Collectors.toList());
    }

    @Test
    void statisticsSumTheSurvey() throws Exception {
        List<String> lines = fx(() -> {
            core.statisticsController.updateStatistics();
            return lines(field(core.statisticsController, "generalStatTextFlow"));
        });
        // containsAll ignores order and any extra lines, so only these figures are pinned down.
        assertTrue(lines.containsAll(List.of("Stations 6", "Sections 1", "Entries 1", "Loops/Connections 0", "Length 44.0",
                "Maximum Depth 3.0", "EOLs 2")), lines.toString());
    }

    @Test
    void statisticsOfAFilterThatKeepsNoStationAreZero() throws Exception {
        List<String> lines = fx(() -> {
            // With the filter list empty no station is kept; the expected averages are 0.0, not
            // NaN, for a zero count.
            core.filterArray.clear();
            core.statisticsController.updateStatistics();
            return lines(field(core.statisticsController, "generalStatTextFlow"));
        });
        assertTrue(lines.containsAll(List.of("Stations 0", "Average shot length 0.0", "Maximum Depth 0.0", "Average Depth 0.0")),
                lines.toString());
    }

    @Test
    void theReportGivesTheRemotestEndAndEachExplorer() throws Exception {
        fx(() -> {
            core.reportController.startBuildReport();
            return null;
        });
        // The report is built after startBuildReport returns, so the pane's content is polled
        // rather than read at once.
        ScrollPane pane = field(core.reportController, "reportScollPane");
        Program.await(() -> pane.getContent() != null, "the report");
        List<String> lines = fx(() -> lines((TextFlow) pane.getContent()));
        assertTrue(lines.containsAll(List.of("Square", "Length 44.0", "EOLs 2", "EOL Maximum Remoteness 39.0",
                "Diver", "2020-06-01 Length : 44.0 m")), lines.toString());
    }

    @Test
    void theProfileFollowsEachBranchByItsHorizontalLength() throws Exception {
        fx(() -> {
            builder.startProfileBuildTask();
            return null;
        });
        TitledPane chart = field(core.profileController, "profileChartPane");
        Program.await(() -> chart.getContent() != null, "the profile");
        // Each line ends at its distance along the cave and its depth: S4 at 39 and 0, S5 at 20 + 4 and -3
        List<String> ends = fx(() -> core.profileController.listLineseries.stream().map((MTLineSeries s) -> {
            var last = s.values.get(s.values.size() - 1);
            return last.getKey() + " " + last.getValue().getCenterZ();
        }).sorted().collect(Collectors.toList()));
        // Sorted as strings, so the S5 branch comes first; S4's zero depth shows as -0.0 in the
        // series.
        assertEquals(List.of("24.0 -3.0", "39.0 -0.0"), ends);
    }

    /** The profile of the square exported as SVG, under the given default locale. */
    private static Element profileSvg(Locale locale) throws Exception {
        fx(() -> {
            builder.startProfileBuildTask();
            return null;
        });
        TitledPane chart = field(core.profileController, "profileChartPane");
        Program.await(() -> chart.getContent() != null, "the profile");
        ByteArrayOutputStream svg = new ByteArrayOutputStream();
        // The default locale is JVM-wide, so it is restored in finally even if the export fails,
        // keeping other tests unaffected.
        Locale before = Locale.getDefault();
        Locale.setDefault(locale);
        try {
            fx(() -> {
                core.profileController.exportSVGFile(svg);
                return null;
            });
        } finally {
            Locale.setDefault(before);
        }
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(svg.toByteArray())).getDocumentElement();
    }

    @Test
    void theSvgViewBoxStartsAtTheShallowestDepth() throws Exception {
        // From 0 and the shallowest depth, 39 long and as deep as S5
        assertEquals("0 0.0 39.0 3.0", profileSvg(Locale.ROOT).getAttribute("viewBox"));
    }

    @Test
    void theSvgPointsKeepTheirDecimalPointsUnderACommaLocale() throws Exception {
        // France writes decimals with a comma; the pattern requires dots, two decimals, a comma
        // only between x and y and a space after each pair.
        NodeList lines = profileSvg(Locale.FRANCE).getElementsByTagName("polyline");
        assertTrue(lines.getLength() > 0);
        for (int i = 0; i < lines.getLength(); i++) {
            String points = ((Element) lines.item(i)).getAttribute("points");
            assertTrue(points.matches("(-?\\d+\\.\\d\\d,-?\\d+\\.\\d\\d )+"), points);
        }
    }

    @Test
    void printingWithoutAPrinterDoesNothing() throws Exception {
        // Skipped when a default printer exists, so the test never starts a real print job.
        assumeTrue(fx(() -> Printer.getDefaultPrinter() == null), "a printer is installed");
        fx(() -> {
            // The cast passes null as a single event argument rather than as the whole argument
            // array.
            Program.call(core.statisticsController, "onPrintStatistics", (Object) null);
            Program.call(core.reportController, "onPrintReport", (Object) null);
            return null;
        });
    }
}
