/*
 * Computes survey statistics for the stations that pass core.filterArray and shows them in a
 * JavaFX statistics view. updateStatistics fills the text summary directly, then hands a Task to
 * builder that builds four charts and installs each one in its titled pane through
 * Platform.runLater. All figures read core.mainCaveFile and core.filterArray, which come from the
 * shared CoreContext singleton. The print handler detaches the five panes from statisticsVBox,
 * prints them in a fixed order, and then re-adds them in that same order.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.DateAxis;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.ScatterChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

public final class StatisticsController implements Initializable {

    /**
     * Both singletons are fetched once per controller, so later updates see whatever cave file and
     * filter the shared context holds at that moment.
     */
    private final CoreContext core = CoreContext.getInstance();
    private final BuilderContext builder = BuilderContext.getInstance();

    @FXML
    private VBox statisticsVBox;
    @FXML
    private TitledPane generalStatisticsPane;
    @FXML
    private TextFlow generalStatTextFlow;
    @FXML
    private TitledPane totalLengthPane;
    @FXML
    private TitledPane entryCountPane;
    @FXML
    private TitledPane stationCountPane;
    @FXML
    private TitledPane stationScatterPane;

    /**
     * Nothing is populated at load time, so every pane stays empty until updateStatistics runs for
     * the first time.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    private void onUpdateStatistics(ActionEvent event) {
        updateStatistics();
    }

    /**
     * The text summary is filled before the task is submitted, and the method returns without
     * waiting for the charts.
     */
    void updateStatistics() {
        fillGeneralDataPanel(core.mainCaveFile);

        /* Charts are built in a background task */
        Task<Void> statisticsTask = new Task<Void>() {

            @Override
            protected Void call() {
                // Each fill method builds its chart objects inside call() and defers only the
                // setContent step to the FX thread.
                fillTotalLengthChart(core.mainCaveFile);
                fillEntryCountChart(core.mainCaveFile);
                fillStationCountPane(core.mainCaveFile);
                fillStationScatterPane(core.mainCaveFile);

                return null;
            }

            @Override
            protected void succeeded() {
                // Each of the three terminal callbacks removes the task from builder, so it is
                // deregistered however it ends. JavaFX runs these callbacks on the FX application
                // thread.
                super.succeeded();
                builder.removeTask(this);
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                builder.removeTask(this);
            }

            @Override
            protected void failed() {
                super.failed();
                builder.removeTask(this);
            }

        };

        // The task is registered with builder under the label "STATISTICS".
        builder.executeTask(statisticsTask, "STATISTICS");
    }

    private void fillGeneralDataPanel(CaveFile caveFile) {

        // With no survey data the method returns before the clear below, so any text from an
        // earlier run stays on screen.
        if (caveFile.getSurveyData().isEmpty()) {
            return;
        }

        String description;
        int intvalue;
        double doublevalue;

        // Old lines are cleared so that a repeated update replaces the summary instead of
        // appending a second copy.
        generalStatTextFlow.getChildren().clear();

        /* Total station count */
        intvalue = (int) caveFile.getSurveyData().stream().filter(station -> core.filterArray.get(station.getID())).count();
        // Counts every survey row whose ID is enabled in filterArray.
        description = "Stations";
        addDataGeneralPanel(description, intvalue);

        /* Section count */
        intvalue = (int) caveFile.getSurveyData().stream().filter(station -> core.filterArray.get(station.getID())).map(SurveyData::getSectionNoTags).distinct().count();
        // Counts the distinct getSectionNoTags values among the filtered stations.
        description = "Sections";
        addDataGeneralPanel(description, intvalue);

        /* Entries */
        intvalue = (int) caveFile.getSurveyData().stream().filter(station -> core.filterArray.get(station.getID())).filter(s -> s.getType().equals(TypeShot.START.name())).count();
        // An entry is a filtered station whose type string equals the name of TypeShot.START.
        description = "Entries";
        addDataGeneralPanel(description, intvalue);

        /* Loops */
        intvalue = caveFile.listLoop.size();
        // This count comes straight from listLoop and does not go through filterArray.
        description = "Loops/Connections";
        addDataGeneralPanel(description, intvalue);

        /* Total length */
        doublevalue = caveFile.getSurveyData().stream().filter(station -> core.filterArray.get(station.getID())).mapToDouble(SurveyData::getLength).sum();
        description = "Length";
        addDataGeneralPanel(description, doublevalue);

        /* Average length */
        doublevalue = caveFile.getSurveyData().stream().filter(station -> core.filterArray.get(station.getID())).mapToDouble(SurveyData::getLength).average().orElse(0.0);
        // If the filter excludes every station, the average falls back to 0.0 and does not throw.
        description = "Average shot length";
        addDataGeneralPanel(description, doublevalue);

        /* Max Depth */
        doublevalue = caveFile.getSurveyData().stream().filter(station -> core.filterArray.get(station.getID())).mapToDouble(SurveyData::getDepth).max().orElse(0.0);
        // Falls back to 0.0 when no station passes the filter.
        description = "Maximum Depth";
        addDataGeneralPanel(description, doublevalue);

        /* Average Depth */
        doublevalue = caveFile.getSurveyData().stream().filter(station -> core.filterArray.get(station.getID())).mapToDouble(SurveyData::getDepth).average().orElse(0.0);
        description = "Average Depth";
        addDataGeneralPanel(description, doublevalue);

        /* EOLs */
        intvalue = (int) caveFile.getListEndStations().stream().filter(core.filterArray::get).count();
        // Each end-station element is passed straight to filterArray.get as its key.
        description = "EOLs";
        addDataGeneralPanel(description, intvalue);

        /* Volume */
        doublevalue = caveFile.getSurveyData().stream().filter(station -> core.filterArray.get(station.getID())).mapToDouble(s -> core.mainCaveFile.getProfileSurface(s.getID()) * s.getLength()).sum();
        // Sums profile surface times shot length over the filtered stations. The surface is read
        // from core.mainCaveFile, which is the same object as caveFile at the only call site.
        description = "Volume";
        addDataGeneralPanel(description, doublevalue);

    }

    /**
     * The format is chosen by the runtime class of value: a boxed double prints with one decimal
     * in a 10-wide field, and anything else prints as an integer in an 8-wide field. Labels are
     * left-padded to 40 characters, so ("Length", 123.456) becomes "Length" followed by padding
     * and "123.5".
     */
    private void addDataGeneralPanel(String description, Number value) {
        try ( Formatter fmt = new Formatter()) {
            double sizeFontReport = 12.0;
            if (value.getClass().equals(Double.class)) {
                Common.addTextToFlow(generalStatTextFlow, fmt.format("%-40s %10.1f", description, value.doubleValue()).toString(), sizeFontReport, false, false);
            } else {
                Common.addTextToFlow(generalStatTextFlow, fmt.format("%-40s %8d", description, value.intValue()).toString(), sizeFontReport, false, false);
            }
        }

    }

    /**
     * Plots one point per distinct date among the filtered stations, in ascending order. Each y
     * value is the total length of every station dated strictly before that date. For example, 10
     * m on 2020-01-01 and 5 m on 2020-02-01 give (Jan 1, 0) and (Feb 1, 10).
     */
    private void fillTotalLengthChart(CaveFile caveFile) {

        DateAxis dateAxis = new DateAxis();
        NumberAxis yAxis = new NumberAxis();
        // The axis label shows the cave file's unit inside parentheses.
        yAxis.setLabel("Length (" + caveFile.getUnit() + ")");

        ObservableList<XYChart.Series<Date, Number>> series = FXCollections.observableArrayList();
        ObservableList<XYChart.Data<Date, Number>> seriesLengthData = FXCollections.observableArrayList();
        caveFile.getSurveyData().stream().filter(station -> core.filterArray.get(station.getID()))
                .map(s -> LocalDate.parse(s.getDate())).distinct().sorted().forEach(s
                -> seriesLengthData.add(new XYChart.Data(new GregorianCalendar(s.getYear(), (s.getMonthValue() - 1), s.getDayOfMonth()).getTime(),
                        caveFile.getSurveyData()
                                .stream().filter(t -> LocalDate.parse(t.getDate()).isBefore(s)).mapToDouble(SurveyData::getLength).sum())));
        series.add(new XYChart.Series("PROJECT TOTAL LENGTH", seriesLengthData));
        LineChart<Date, Number> totalLengthChart = new LineChart(dateAxis, yAxis, series);
        // The chart is built off the FX thread, so attaching it to the live pane is posted back to
        // the FX thread.
        Platform.runLater(() -> totalLengthPane.setContent(totalLengthChart));

    }

    /**
     * Uses the same date points as the length chart, but each y value counts the filtered START
     * stations dated strictly before that date. Every date rescans the whole survey.
     */
    private void fillEntryCountChart(CaveFile caveFile) {

        DateAxis dateAxis = new DateAxis();
        NumberAxis yAxis = new NumberAxis();

        ObservableList<XYChart.Series<Date, Number>> series = FXCollections.observableArrayList();
        ObservableList<XYChart.Data<Date, Number>> seriesEntriesData = FXCollections.observableArrayList();
        caveFile.getSurveyData().stream().filter(station -> core.filterArray.get(station.getID()))
                .map(s -> LocalDate.parse(s.getDate())).distinct().sorted().forEach(s
                -> seriesEntriesData.add(new XYChart.Data(new GregorianCalendar(s.getYear(), (s.getMonthValue() - 1), s.getDayOfMonth()).getTime(),
                        caveFile.getSurveyData().stream().filter(station -> core.filterArray.get(station.getID()))
                                .filter(t -> LocalDate.parse(t.getDate()).isBefore(s))
                                .filter(k -> k.getType().equals(TypeShot.START.name())).count())));
        series.add(new XYChart.Series("ENTRIES", seriesEntriesData));
        LineChart<Date, Number> entryCountChart = new LineChart(dateAxis, yAxis, series);
        // The pane is updated on the FX thread, as in the length chart.
        Platform.runLater(() -> entryCountPane.setContent(entryCountChart));

    }

    /**
     * Each y value is the number of filtered stations dated strictly before the point's date, so
     * the first date always plots 0. Dates are parsed with LocalDate.parse, so a malformed date
     * string throws and fails the task.
     */
    private void fillStationCountPane(CaveFile caveFile) {

        DateAxis dateAxis = new DateAxis();
        NumberAxis yAxis = new NumberAxis();

        ObservableList<XYChart.Series<Date, Number>> series = FXCollections.observableArrayList();
        ObservableList<XYChart.Data<Date, Number>> seriesStationCountData = FXCollections.observableArrayList();
        caveFile.getSurveyData().stream().filter(station -> core.filterArray.get(station.getID()))
                .map(s -> LocalDate.parse(s.getDate())).distinct().sorted().forEach(s
                -> seriesStationCountData.add(new XYChart.Data(new GregorianCalendar(s.getYear(), (s.getMonthValue() - 1), s.getDayOfMonth()).getTime(),
                        caveFile.getSurveyData().stream().filter(station -> core.filterArray.get(station.getID()))
                                .filter(t -> LocalDate.parse(t.getDate()).isBefore(s)).count())));
        series.add(new XYChart.Series("STATIONS", seriesStationCountData));
        LineChart<Date, Number> stationCountChart = new LineChart(dateAxis, yAxis, series);
        Platform.runLater(() -> stationCountPane.setContent(stationCountChart));

    }

    /**
     * Each filtered shot is plotted as a polar-to-Cartesian point from its length and its azimuth
     * in degrees. A 10-unit shot at azimuth 90 lands near (0, 10), and one at azimuth 0 lands at
     * (10, 0).
     */
    private void fillStationScatterPane(CaveFile caveFile) {

        NumberAxis xAxis = new NumberAxis();
        NumberAxis yAxis = new NumberAxis();

        ObservableList<XYChart.Series<Number, Number>> series = FXCollections.observableArrayList();
        ObservableList<XYChart.Data<Number, Number>> seriesStationScatterData = FXCollections.observableArrayList();
        caveFile.getSurveyData().stream().filter(station -> core.filterArray.get(station.getID())).forEach(s
                -> seriesStationScatterData.add(new XYChart.Data(s.getLength() * Math.cos(s.getAzimut() / 360.0 * 2 * Math.PI),
                        s.getLength() * Math.sin(s.getAzimut() / 360.0 * 2 * Math.PI))));
        series.add(new XYChart.Series("STATIONS SCATTER", seriesStationScatterData));
        ScatterChart<Number, Number> scatterChart = new ScatterChart(xAxis, yAxis, series);
        Platform.runLater(() -> stationScatterPane.setContent(scatterChart));

    }

    @FXML
    private void onPrintStatistics(ActionEvent event) throws IOException {

        // Nothing is printed if the user cancels the print dialog.
        PrinterJob printerJob = PrinterJob.createPrinterJob();
        // Nothing is detached or printed without a printer or if the dialog is cancelled.
        if (printerJob == null || !printerJob.showPrintDialog(core.root.getScene().getWindow())) {
            return;
        }

        // The order of this list is the order in which printNodes receives the panes.
        ArrayList<Node> nodes = new ArrayList<>();

        /* Detach the panes from the view while they are printed */
        statisticsVBox.getChildren().clear();

        // The summary pane goes first, followed by the four charts in the order the view shows
        // them.
        nodes.add(generalStatisticsPane);

        nodes.add(totalLengthPane);

        nodes.add(entryCountPane);

        nodes.add(stationCountPane);

        nodes.add(stationScatterPane);

        // If printNodes throws, the panes are not re-added and the statistics view stays empty.
        Common.printNodes(nodes, printerJob, this);

        // The earlier clear removed every child, so re-adding these five in this order rebuilds
        // the view exactly as it was.
        statisticsVBox.getChildren().add(generalStatisticsPane);

        statisticsVBox.getChildren().add(totalLengthPane);

        statisticsVBox.getChildren().add(entryCountPane);

        statisticsVBox.getChildren().add(stationCountPane);

        statisticsVBox.getChildren().add(stationScatterPane);
    }

}
