/*
 * JavaFX controller for a cave profile view that plots distance against depth for the line series
 * in listLineseries, which it reads but never fills itself. displayProfileSeries turns each series
 * flagged willshow into chart data and puts a new line chart into the titled pane. The same list
 * feeds exportSVGFile, which writes center, down and up polylines plus vertical up/down segments.
 * Button handlers start the builder's profile task, print the chart pane, and rescale the depth
 * axis of the chart last displayed. The choice box keeps profileBuildMode current, and other code
 * reads it through getProfileBuildMode.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.Constant;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MTLineSeries;
import com.garribex.ariane.controller.utils.ProfileBuildMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ProfileController implements Initializable {

    /**
     * Source data for both the chart and the SVG export; an entry is drawn only when its willshow
     * flag is true.
     */
    public final ArrayList<MTLineSeries> listLineseries;
    /**
     * Backing list of the displayed chart; it is cleared and rebuilt on every displayProfileSeries
     * call.
     */
    private final ObservableList<XYChart.Series<Number, Number>> profileSeries;
    private final CoreContext core = CoreContext.getInstance();
    private final BuilderContext builder = BuilderContext.getInstance();
    /**
     * Both axes are replaced on each display, so onScaleProfile acts on the axes of the chart
     * currently shown; before any display it acts on these unattached axes.
     */
    NumberAxis distanceAxis = new NumberAxis();
    NumberAxis depthAxis = new NumberAxis();
    /**
     * Starts as GEOMETRIC, and initialize also makes this the choice box's first selection.
     */
    private ProfileBuildMode profileBuildMode = ProfileBuildMode.GEOMETRIC;

    @FXML
    private ChoiceBox drawingModeChoiceBox;

    @FXML
    private BorderPane profileBorderPane;
    @FXML
    private TitledPane profileChartPane;
    /**
     * Copies every new choice box selection into the field.
     */
    final ChangeListener<ProfileBuildMode> drawingModeChangedListener = (ObservableValue<? extends ProfileBuildMode> obs, ProfileBuildMode oldValue, ProfileBuildMode newValue) -> {
        profileBuildMode = newValue;
    };

    public ProfileBuildMode getProfileBuildMode() {
        return profileBuildMode;
    }

    /**
     * FXML fields are not injected yet, so choice box setup waits for initialize.
     */
    public ProfileController() {
        profileSeries = FXCollections.observableArrayList();
        listLineseries = new ArrayList<>();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Adds every enum constant in declaration order, then selects the current mode before the
        // listener is attached.
        Arrays.stream(ProfileBuildMode.values()).forEach(i -> {
            drawingModeChoiceBox.getItems().add(i);
        });
        drawingModeChoiceBox.setValue(profileBuildMode);
        drawingModeChoiceBox.valueProperty().addListener(drawingModeChangedListener);
    }

    @FXML
    private void onUpdateProfile(ActionEvent event) {
        // Only starts the builder task; this handler does not redraw the chart.
        builder.startProfileBuildTask();
    }

    public void resetProfileSeries() {
        listLineseries.clear();
        profileSeries.clear();
        // Removing the content leaves the pane empty until the next display.
        profileChartPane.setContent(null);
    }

    public void displayProfileSeries() {
        profileSeries.clear();
        // Fresh axes give the new chart its own axes and keep these fields pointing at the shown
        // chart.
        distanceAxis = new NumberAxis();
        depthAxis = new NumberAxis();
        listLineseries.forEach(item -> {
            ObservableList<XYChart.Data<Number, Number>> seriesData = FXCollections.observableArrayList();
            // A series with entries (0, centerZ -3.5) and (12.4, centerZ -5.0) yields the chart
            // points (0, -3.5) and (12.4, -5.0); the key is the distance.
            if (item.willshow) {//only displayed series
                item.values.forEach(s -> {
                    seriesData.add(new XYChart.Data(s.getKey(), s.getValue().getCenterZ()));
                });
                XYChart.Series<Number, Number> serie = new XYChart.Series(item.title, seriesData);
                profileSeries.add(serie);
            }
        }
        );
        // Axes are left auto-ranging, and the new chart replaces any previous content.
        LineChart profileLineChart = new LineChart(distanceAxis, depthAxis, profileSeries);
        profileChartPane.setContent(profileLineChart);
    }

    @FXML
    private void onPrintProfile(ActionEvent event) throws IOException {
        PrinterJob printerJob = PrinterJob.createPrinterJob();
        // No printer job is available when no printer is found; cancelling the dialog also returns
        // without printing.
        if (printerJob == null) {
            return;
        }
        printerJob.getJobSettings().setJobName(core.mainCaveFile.getCaveName());
        if (!printerJob.showPrintDialog(core.root.getScene().getWindow())) {
            return;
        }
        ArrayList<Node> nodes = new ArrayList<>();
        nodes.add(profileChartPane);
        Common.printNodes(nodes, printerJob, this);
        // Sets the chart pane back as the border pane's center once printNodes returns.
        profileBorderPane.setCenter(profileChartPane);
    }

    @FXML
    private void onScaleProfile(ActionEvent event) {
        profileChartPane.getContent();
        // Example: a distance axis spanning 0 to 200 over 400 px gives 0.5 units per pixel; with a
        // depth axis 300 px tall, rangeY is 150 and the depth axis becomes -150 to 0, with ticks
        // every 5.
        double widthX = distanceAxis.getWidth();
        double widthY = depthAxis.getHeight();
        // give the depth axis the same units per pixel as the distance axis
        double unitPerPixelX = (distanceAxis.getUpperBound() - distanceAxis.getLowerBound()) / widthX;
        double rangeY = widthY * unitPerPixelX;

        // Auto-ranging must be off, or the chart would recompute the bounds set below.
        depthAxis.setAutoRanging(false);
        depthAxis.setLowerBound(-rangeY);
        depthAxis.setUpperBound(0.0);

        depthAxis.setTickUnit(5.0);

    }

    @FXML
    private void onExportSVGProfile(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save SVG File");
        // The last folder is used as the start directory only when it still exists.
        if (new File(core.settings.lastFolder).exists()) {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        }
        fileChooser.getExtensionFilters().addAll(
                Constant.EXTFILTER_SVG
        );

        File file = fileChooser.showSaveDialog(null);
        if (file != null) {
            // Drops the first character of the selected filter's first pattern, so a pattern of
            // the form "*.ext" yields ".ext", which is appended when the chosen path does not
            // already end with it.
            String ext = fileChooser.getSelectedExtensionFilter().getExtensions().get(0).substring(1);
            if (!file.getPath().toLowerCase().endsWith(ext)) {
                file = new File(file.getPath() + ext);
            }
            // The stream is closed by try-with-resources; any failure is only logged, and the user
            // sees no message.
            try (FileOutputStream outstream = new FileOutputStream(file)) {
                exportSVGFile(outstream);
            } catch (Exception ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * The outer getAsDouble calls throw NoSuchElementException when listLineseries is empty, while
     * an empty series counts as 0.0. The bounds cover hidden series too and use absolute values.
     */
    public void exportSVGFile(OutputStream stream) throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();

        Element rootElement = doc.createElement("svg");
        // Example: center Z values -2 and -10 give minY 2 and maxY 10; maxX is the largest
        // absolute distance key.
        double minY = listLineseries.stream()
                .mapToDouble(s -> s.values.stream()
                .mapToDouble(v -> Math.abs(v.getValue().getCenterZ()))
                .min()
                .orElse(0.0)).min().getAsDouble();
        double maxY = listLineseries.stream()
                .mapToDouble(s -> s.values.stream()
                .mapToDouble(v -> Math.abs(v.getValue().getCenterZ()))
                .max()
                .orElse(0.0)).max().getAsDouble();
        double maxX = listLineseries.stream()
                .mapToDouble(s -> s.values.stream()
                .mapToDouble(v -> Math.abs(v.getKey()))
                .max()
                .orElse(0.0)).max().getAsDouble();

        rootElement.setAttribute("width", String.valueOf(maxX));
        rootElement.setAttribute("height", String.valueOf(maxY - minY));//no scale
        // With those numbers and maxX 200, the viewBox is "0 2.0 200.0 10.0", and the height
        // attribute is 8.0.
        rootElement.setAttribute("viewBox", "0 " + String.valueOf(minY) + " " + String.valueOf(maxX) + " " + String.valueOf(maxY));
        rootElement.setAttribute("version", "1.1");
        // Set through the XMLNS namespace so the DOM treats it as the default namespace
        // declaration; xlink is added as a plain attribute.
        rootElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.w3.org/2000/svg");
        rootElement.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
        rootElement.setAttribute("id", "Profile");
        doc.appendChild(rootElement);
        listLineseries.forEach(item -> {
            if (item.willshow) {//only displayed series
                writeSVGLines(doc, rootElement, item);
            }
        });
        //write the content into the output stream
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // A transformer with no stylesheet copies the DOM to the stream unchanged, with no
        // indentation set.
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(stream);

        transformer.transform(source, result);
    }

    /**
     * Appends four groups per series with fixed ids: center, down and up polylines, and one blue
     * line per entry joining its up point to its down point.
     */
    private void writeSVGLines(Document doc, Element rootElement, MTLineSeries mtLineSeries) {
        Element idtag = doc.createElement("g");
        idtag.setAttribute("id", "MainLine");
        rootElement.appendChild(idtag);

        Element path = doc.createElement("polyline");
        idtag.appendChild(path);
        path.setAttribute("fill", "rgb(0,0,0)");
        // Zero fill opacity leaves only the stroke visible.
        path.setAttribute("fill-opacity", "0");
        path.setAttribute("stroke", "rgb(0,0,0)");
        path.setAttribute("stroke-width", "1");
        path.setAttribute("stroke-opacity", "255");
        StringBuilder sb = new StringBuilder();
        mtLineSeries.values.forEach(s -> {
            // X comes from centerX, not the distance key the chart uses. Z is negated because SVG
            // y grows downward, so higher points appear higher. Locale.ROOT keeps '.' as the
            // decimal separator; for example, centerX 12.5 and centerZ -5 give "12.50,5.00 ".
            sb.append(String.format(Locale.ROOT, "%.2f,%.2f ", s.getValue().getCenterX(), -s.getValue().getCenterZ()));
        });
        path.setAttribute("points", sb.toString());

        Element idtagDown = doc.createElement("g");
        idtagDown.setAttribute("id", "DownLine");
        rootElement.appendChild(idtagDown);

        Element pathDown = doc.createElement("polyline");
        idtagDown.appendChild(pathDown);
        pathDown.setAttribute("fill", "rgb(0,0,0)");
        pathDown.setAttribute("fill-opacity", "0");
        pathDown.setAttribute("stroke", "rgb(0,0,0)");
        pathDown.setAttribute("stroke-width", "1");
        pathDown.setAttribute("stroke-opacity", "255");
        StringBuilder sbDown = new StringBuilder();
        mtLineSeries.values.forEach(s -> {
            // Same format as the center line, taken from each entry's down coordinates.
            sbDown.append(String.format(Locale.ROOT, "%.2f,%.2f ", s.getValue().getDownX(), -s.getValue().getDownZ()));
        });
        pathDown.setAttribute("points", sbDown.toString());

        Element idtagUp = doc.createElement("g");
        idtagUp.setAttribute("id", "UpLine");
        rootElement.appendChild(idtagUp);

        Element pathUp = doc.createElement("polyline");
        idtagUp.appendChild(pathUp);
        pathUp.setAttribute("fill", "rgb(0,0,0)");
        pathUp.setAttribute("fill-opacity", "0");
        pathUp.setAttribute("stroke", "rgb(0,0,0)");
        pathUp.setAttribute("stroke-width", "1");
        pathUp.setAttribute("stroke-opacity", "255");
        StringBuilder sbUp = new StringBuilder();
        mtLineSeries.values.forEach(s -> {
            // Same format again, taken from each entry's up coordinates.
            sbUp.append(String.format(Locale.ROOT, "%.2f,%.2f ", s.getValue().getUpX(), -s.getValue().getUpZ()));
        });

        pathUp.setAttribute("points", sbUp.toString());

        //up and down lines
        Element idtagUpDownLine = doc.createElement("g");
        idtagUpDownLine.setAttribute("id", "UpDownLines");
        rootElement.appendChild(idtagUpDownLine);
        mtLineSeries.values.forEach(s -> {
            Element lineUpDown = doc.createElement("line");
            idtagUpDownLine.appendChild(lineUpDown);
            lineUpDown.setAttribute("stroke", "rgb(0,0,255)");
            lineUpDown.setAttribute("stroke-width", "1");
            lineUpDown.setAttribute("stroke-opacity", "255");
            // String.valueOf writes full double precision here, unlike the two-decimal polyline
            // points.
            lineUpDown.setAttribute("x1", String.valueOf(s.getValue().getUpX()));
            lineUpDown.setAttribute("x2", String.valueOf(s.getValue().getDownX()));
            lineUpDown.setAttribute("y1", String.valueOf(-s.getValue().getUpZ()));
            lineUpDown.setAttribute("y2", String.valueOf(-s.getValue().getDownZ()));
        });
    }

}
