/*
 * Builds a plain-text statistics report of the open cave survey into a TextFlow, and prints that
 * flow page by page. The update action calls startBuildReport, which empties the scroll pane and
 * the flow and then hands a background task to the builder context. The task appends the title,
 * the overall totals, each explorer's dates and length, and the figures for each section. Every
 * figure counts only stations whose ID maps to true in core.filterArray. When the task succeeds,
 * the filled flow is put back into the pane on the JavaFX thread. Printing moves the flow's nodes
 * onto pages, so the report is rebuilt afterwards.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.types.Constant;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Formatter;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.print.PageLayout;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.text.TextFlow;

public final class ReportController implements Initializable {


    private final CoreContext core = CoreContext.getInstance();
    /**
     * Report content shared by three users: the task fills it, the scroll pane shows it, and the
     * print routine drains it node by node. It is reused between builds, so each build clears it
     * first.
     */
    private final TextFlow reportTextFlow = new TextFlow();
    /**
     * Point size for the cave name and the FILTERED banner; ordinary rows use REPORTFONTSIZE.
     */
    private final double REPORTTITLEFONTSIZE = 26.0;
    private final double REPORTFONTSIZE = 12.0;
    private final BuilderContext builder=BuilderContext.getInstance();

    @FXML
    private ScrollPane reportScollPane;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Padding of 20 on the left and right and none above or below, set once when the view
        // loads.
        reportTextFlow.setPadding(new Insets(0, 20, 0, 20));
    }

    /**
     * Appends one row: the description left-aligned in 40 columns, then the value right-aligned.
     * Only a boxed Double gets the decimal form, with one digit in 10 columns. Any other Number
     * goes through intValue and is printed in 8 columns. Example: ("Length", 1234.56) gives
     * "Length" padded to 40, then "    1234.6".
     */
    private void addDataReport(String description, Number value) {
        try (Formatter fmt = new Formatter()) {
            if (value.getClass().equals(Double.class)) {
                Common.addTextToFlow(reportTextFlow, fmt.format("%-40s %10.1f", description, value.doubleValue()).toString(), REPORTFONTSIZE, false, false);
            } else {
                Common.addTextToFlow(reportTextFlow, fmt.format("%-40s %8d", description, value.intValue()).toString(), REPORTFONTSIZE, false, false);
            }

        }
    }

    /**
     * Appends only a label, padded to at least 30 columns; longer text is kept whole. Used for the
     * explorer names under each section.
     */
    private void addDataReport(String description) {
        try (Formatter fmt = new Formatter()) {
            Common.addTextToFlow(reportTextFlow, fmt.format("%-30s", description).toString(), REPORTFONTSIZE, false, false);
        }
    }

    private void addLineBreakReport() {
        Common.addTextToFlow(reportTextFlow, System.lineSeparator(), REPORTFONTSIZE, false, false);
    }

    /**
     * Line break at a chosen size; the report passes 6 for the gaps after explorer rows and before
     * a section's explorer list.
     */
    private void addLineBreakReport(int fontsize) {
        Common.addTextToFlow(reportTextFlow, System.lineSeparator(), fontsize, false, false);
    }

    @FXML
    private void onUpdateReport(ActionEvent event) {

        startBuildReport();

    }

    /**
     * Called by the update and print actions. With fewer than two survey stations it returns at
     * once, and whatever the pane already shows stays in place.
     */
    void startBuildReport() {
        if (core.mainCaveFile.getSurveyData().size() < 2) {
            return;
        }
        // The pane drops the flow before the flow is cleared and refilled off the JavaFX thread,
        // so the task never changes nodes attached to the visible scene.
        reportScollPane.setContent(null);
        reportTextFlow.getChildren().clear();
        Task<Void> reportTask;
        reportTask = new Task<>() {
            @Override
            protected Void call() {
                ReportController.this.addLineBreakReport();
                Common.addTextToFlow(reportTextFlow, core.mainCaveFile.getCaveName(), REPORTTITLEFONTSIZE, true, true);
                ReportController.this.addLineBreakReport();
                /**
                 * TOTAL FILTRE
                 */
                long tottalcount = core.mainCaveFile.getSurveyData().size();
                // Shown stations are those whose ID maps to true in filterArray; if there are
                // fewer than the full list, the FILTERED banner is added. intvalue then holds each
                // later count as a long.
                long intvalue = core.mainCaveFile.getSurveyData().stream().filter(item -> core.filterArray.get(item.getID())).count();
                if (tottalcount != intvalue) {
                    Common.addTextToFlow(reportTextFlow, "- FILTERED -", REPORTTITLEFONTSIZE, false, true);
                    ReportController.this.addLineBreakReport();
                }
                String description = "Stations";
                ReportController.this.addDataReport(description, intvalue);
                /**
                 * NBRE SECTIONS
                 */
                intvalue = core.mainCaveFile.getSurveyData().stream().filter(item -> core.filterArray.get(item.getID())).map(SurveyData::getSectionNoTags).distinct().count();
                description = "Sections";
                ReportController.this.addDataReport(description, intvalue);
                /**
                 * ENTRIES
                 */
                intvalue = core.mainCaveFile.getSurveyData().stream().filter(item -> core.filterArray.get(item.getID())).filter(s -> s.getType().equals(TypeShot.START.name())).count();
                description = "Entries";
                ReportController.this.addDataReport(description, intvalue);
                /**
                 * LOOP OR CONNECTION
                 */
                intvalue = core.mainCaveFile.listLoop.stream().filter(loop -> {
                    // A loop counts only when both its end stations pass the filter; a loop to a
                    // hidden station is left out.
                    return core.filterArray.get(loop.IDfrom) && core.filterArray.get(loop.IDto);
                }).count();
                description = "Loops/Connections";
                ReportController.this.addDataReport(description, intvalue);
                /**
                 * SURVEY LENGTH
                 */
                double doublevalue = core.mainCaveFile.getSurveyData().stream().filter(item -> core.filterArray.get(item.getID())).mapToDouble(SurveyData::getLength).sum();
                description = "Length";
                // doublevalue is boxed as a Double here, so addDataReport prints it with one
                // decimal rather than truncating it.
                ReportController.this.addDataReport(description, doublevalue);
                /**
                 * SURVEY AVERAGE LENGTH
                 */
                doublevalue = core.mainCaveFile.getSurveyData().stream().filter(item -> core.filterArray.get(item.getID())).mapToDouble(SurveyData::getLength).average().orElse(0.0);
                description = "Average shot length";
                ReportController.this.addDataReport(description, doublevalue);
                /**
                 * MAX DEPTH
                 */
                doublevalue = core.mainCaveFile.getSurveyData().stream().filter(item -> core.filterArray.get(item.getID())).mapToDouble(SurveyData::getDepth).max().orElse(0.0);
                // The max and average fall back to 0.0 when no station passes the filter, so a
                // fully hidden survey shows zeros instead of failing.
                description = "Maximum Depth";
                ReportController.this.addDataReport(description, doublevalue);
                /**
                 * AVERAGE DEPTH
                 */
                doublevalue = core.mainCaveFile.getSurveyData().stream().filter(item -> core.filterArray.get(item.getID())).mapToDouble(SurveyData::getDepth).average().orElse(0.0);
                description = "Average Depth";
                ReportController.this.addDataReport(description, doublevalue);
                /**
                 * EOL
                 */
                intvalue = core.mainCaveFile.getListEndStations().stream().filter(core.filterArray::get).count();
                // getListEndStations yields station indices, which serve both as filterArray keys
                // and as positions in the distance-from-exit array.
                description = "EOLs";
                ReportController.this.addDataReport(description, intvalue);
                /**
                 * EOL REMOTENESS
                 */
                doublevalue = core.mainCaveFile.getListEndStations().stream().filter(core.filterArray::get).mapToDouble(s -> {
                    // An end station's remoteness is its entry in the distance-from-exit array;
                    // the largest value among the shown end stations is reported.
                    return core.mainCaveFile.getDistanceFromExitArray()[s];
                }).max().orElse(0.0);
                description = "EOL Maximum Remoteness";
                ReportController.this.addDataReport(description, doublevalue);
                ReportController.this.addLineBreakReport();
                /**
                 * CALCULATE EXPLORER STATS
                 */
                List<String> listExplorer = core.mainCaveFile.getSurveyData().stream().filter(item -> core.filterArray.get(item.getID())).map(s -> s.getExplorer().trim()).distinct().collect(Collectors.toList());

                // Width of the longest trimmed explorer name, used to pad every name so the date
                // columns line up.
                int maxNameLength = listExplorer.stream().mapToInt(String::length).max().orElse(0);
                listExplorer.forEach(item -> {
                    // Each date goes through LocalDate.parse, so it must be ISO year-month-day
                    // text; any other form throws, and the task ends in failed() with the pane
                    // left empty.
                    List<LocalDate> exploData = core.mainCaveFile.getSurveyData().stream().filter(itemb -> core.filterArray.get(itemb.getID())).filter(s -> s.getExplorer().trim().equals(item)).map(s -> LocalDate.parse(s.getDate())).collect(Collectors.toList());
                    // The earliest and latest dates come from the min and max of their epoch days.
                    // exploData always holds at least one date, because each name was taken from a
                    // shown station.
                    LocalDate startExplo = LocalDate.ofEpochDay(exploData.stream().mapToLong(LocalDate::toEpochDay).min().orElse(0));
                    LocalDate endExplo = LocalDate.ofEpochDay(exploData.stream().mapToLong(LocalDate::toEpochDay).max().orElse(0));
                    double distance = core.mainCaveFile.getSurveyData().stream().filter(itemb -> core.filterArray.get(itemb.getID())).filter(s -> s.getExplorer().trim().equals(item)).mapToDouble(SurveyData::getLength).sum();
                    String dateText;
                    // A single day prints once; a span prints as start - end.
                    if (startExplo.equals(endExplo)) {
                        dateText = startExplo.format(DateTimeFormatter.ISO_LOCAL_DATE);
                    } else {
                        dateText = startExplo.format(DateTimeFormatter.ISO_LOCAL_DATE) + " - " + endExplo.format(DateTimeFormatter.ISO_LOCAL_DATE);
                    }
                    Common.addTextToFlow(reportTextFlow, Utils.completeStringToLength(item, maxNameLength), REPORTFONTSIZE, false, false);
                    Formatter fmt = new Formatter();
                    // Row layout: the date text in 30 columns, then the explorer's summed shot
                    // length with one decimal and the cave's unit.
                    Common.addTextToFlow(reportTextFlow, fmt.format("%-30s  Length : %10.1f %s", dateText, distance, core.mainCaveFile.getUnit()).toString(), REPORTFONTSIZE, false, false);
                    ReportController.this.addLineBreakReport(6);
                });
                ReportController.this.addLineBreakReport();
                /**
                 * CALCULATE SECTION STATS
                 */
                List<String> listsection = core.mainCaveFile.getSurveyData().stream().filter(item -> {
                    return core.filterArray.get(item.getID());
                }).map(s -> s.getSectionNoTags().trim()).distinct().sorted().collect(Collectors.toList());
                // Section names here are trimmed, deduplicated and sorted, so the blocks appear
                // alphabetically, and names that differ only by surrounding spaces merge into one
                // block. Each block rescans all survey data for its own shown stations.
                for (final String section : listsection) {
                    List<SurveyData> sectionDataFile = core.mainCaveFile.getSurveyData().stream().filter(station -> core.filterArray.get(station.getID())).filter(s -> s.getSectionNoTags().trim().equals(section)).collect(Collectors.toList());
                    Common.addTextToFlow(reportTextFlow, section, REPORTFONTSIZE, false, true);

                    /**
                     * SECTION TOTAL LENGTH
                     */
                    doublevalue = sectionDataFile.stream().mapToDouble(SurveyData::getLength).sum();
                    description = "Length";
                    ReportController.this.addDataReport(description, doublevalue);
                    /**
                     * SECTION STATIONS NUMBER
                     */
                    intvalue = sectionDataFile.size();
                    // The list size widens to long, so this figure prints through the integer
                    // branch.
                    description = "Stations";
                    ReportController.this.addDataReport(description, intvalue);
                    /**
                     * SECTION MAXIMUM DEPTH
                     */
                    doublevalue = sectionDataFile.stream().mapToDouble(SurveyData::getDepth).max().orElse(0.0);
                    description = "Maximum Depth";
                    ReportController.this.addDataReport(description, doublevalue);
                    /**
                     * SECTION AVERAGE DEPTH
                     */
                    doublevalue = sectionDataFile.stream().mapToDouble(SurveyData::getDepth).average().orElse(0.0);
                    description = "Average Depth";
                    ReportController.this.addDataReport(description, doublevalue);
                    /**
                     * SECTION EXPLORER LIST
                     */
                    ReportController.this.addLineBreakReport(6);
                    // The section's explorers, trimmed, distinct and sorted, each written on its
                    // own row by the label-only addDataReport.
                    List<String> listexplosection = sectionDataFile.stream().map(s -> s.getExplorer().trim()).distinct().sorted().collect(Collectors.toList());
                    listexplosection.forEach((itemexplo) -> ReportController.this.addDataReport(itemexplo));

                    ReportController.this.addLineBreakReport();
                }

                return null;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                // Every outcome (success, cancel and failure) removes the task from the builder
                // context again.
                builder.removeTask(this);
                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("GetSectionNamesTask", "Task done");
                }
                // The flow is put back in the pane through runLater, so the scene change happens
                // on the JavaFX thread after the task's work is done.
                Platform.runLater(() -> {
                    reportScollPane.setContent(reportTextFlow);
                });
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                // Cancel and failure never reattach the flow, so the pane stays empty until the
                // next successful build.
                builder.removeTask(this);
            }

            @Override
            protected void failed() {
                super.failed();
                builder.removeTask(this);
            }
        };
        // The task is passed to the builder context under the label REPORT.
        builder.executeTask(reportTask, "REPORT");
    }

    @FXML
    private void onPrintReport(ActionEvent event) {
        PrinterJob printerJob = PrinterJob.createPrinterJob();
        // Without a printer there is no job, and the report is left as it is.
        if (printerJob == null) {
            return;
        }
        // The print job is named after the cave.
        printerJob.getJobSettings().setJobName(core.mainCaveFile.getCaveName());
        // If the user closes the dialog without accepting, the method returns here and the report
        // is untouched.
        if (!printerJob.showPrintDialog(core.root.getScene().getWindow())) {
            return;
        }
        // The layout chosen in the dialog gives the printable height that each page is filled up
        // to.
        PageLayout layout = printerJob.getJobSettings().getPageLayout();
        // Pages are built by moving nodes from reportTextFlow into a new TextFlow. A node can have
        // only one parent, so the report flow empties as the pages fill.
        while (reportTextFlow.getChildren().size() > 0) {
            TextFlow textFlowPresenter = new TextFlow();
            boolean reachedLastLinePage = false;
            // Keeps taking the first remaining node while the page is still below the printable
            // height.
            while (!reachedLastLinePage && reportTextFlow.getChildren().size() > 0 && (textFlowPresenter.getBoundsInLocal().getHeight() < layout.getPrintableHeight())) {
                Node node = reportTextFlow.getChildren().get(0);
                textFlowPresenter.getChildren().add(node);
                // A node that pushes the page past the limit goes back to the front of the report
                // flow and starts the next page.
                if (textFlowPresenter.getBoundsInLocal().getHeight() > layout.getPrintableHeight()) {
                    textFlowPresenter.getChildren().remove(node);
                    reportTextFlow.getChildren().add(0, node);
                    reachedLastLinePage = true;
                }
            }
            printerJob.printPage(textFlowPresenter);
        }
        printerJob.endJob();
        // After printing, the nodes belong to the page flows and reportTextFlow is empty, so the
        // report is rebuilt to refill the view.
        this.onUpdateReport(event);
    }

}
