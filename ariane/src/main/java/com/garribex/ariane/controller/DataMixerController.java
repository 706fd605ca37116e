/*
 * Builds a tree table of survey shot sets, where each set is a header row whose children are the
 * shots on one station chain, and averages them shot by shot. addDataSet walks a chain backwards
 * and appends a set. onAverageDataAction checks the sets, then adds a single AVG set of per-shot
 * means of length, azimuth and depth. Azimuths are unwrapped against the reference set first.
 * onReplaceAction, onAddAvg and onRemoveAction then write the result back to the cave file: they
 * overwrite the reference stations, add a new chain, or delete the non-reference stations. Each
 * records an undo step first. The replace and add actions do nothing until an average exists, so
 * averaging must come first.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.types.tools.Utils;

import java.net.URL;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

public class DataMixerController implements Initializable {
    private final CoreContext core = CoreContext.getInstance();
    private final BuilderContext builder = BuilderContext.getInstance();
    @FXML
    public AnchorPane dataMixerAnchorPane;
    @FXML
    public Button averageButton;

    @FXML
    private Label warningLabel;
    @FXML
    private TreeTableView dataTreeTableView;

    /**
     * Index of the reference set among the root's children; nothing here reassigns it, so the set
     * at position 0 is always the reference.
     */
    private int referenceIndex = 0;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        var titleTreeTableColumn = new TreeTableColumn<DataSet, String>("DATA SETS");
        titleTreeTableColumn.setPrefWidth(100);
        // Measurement rows have an empty title, so this column shows their station ID in brackets
        // instead.
        titleTreeTableColumn.setCellValueFactory(
                cellData -> new ReadOnlyStringWrapper(cellData.getValue().getValue().getTitle().isEmpty() ? "[" + cellData.getValue().getValue().getStationID() + "]" : cellData.getValue().getValue().getTitle()));
        var azimuthTreeTableColumn = new TreeTableColumn<DataSet, String>("AZIMUTH");
        azimuthTreeTableColumn.setPrefWidth(45);
        azimuthTreeTableColumn.setCellValueFactory(
                cellData -> new ReadOnlyStringWrapper(cellData.getValue().getValue().getAzimuth()));
        var lengthTreeTableColumn = new TreeTableColumn<DataSet, String>("LENGTH");
        lengthTreeTableColumn.setPrefWidth(45);
        lengthTreeTableColumn.setCellValueFactory(
                cellData -> new ReadOnlyStringWrapper(cellData.getValue().getValue().getLength()));
        var depthTreeTableColumn = new TreeTableColumn<DataSet, String>("DEPTH");
        depthTreeTableColumn.setPrefWidth(45);
        depthTreeTableColumn.setCellValueFactory(
                cellData -> new ReadOnlyStringWrapper(cellData.getValue().getValue().getDepth()));
        dataTreeTableView.getColumns().addAll(titleTreeTableColumn, azimuthTreeTableColumn, lengthTreeTableColumn, depthTreeTableColumn);
        // The hidden root holds the sets as children, and each set holds its shots as children, so
        // the table is two levels deep.
        TreeItem<DataSet> root = new TreeItem<>(new DataSet("ROOT", "", "", "", "", DataSetType.ROOT));
        dataTreeTableView.setRoot(root);
        dataTreeTableView.setShowRoot(false);
    }

    /**
     * Walks from toID back along each station's from link until it reaches fromID, and fromID
     * itself is not included. Example: with the chain 5→6→7 and the call (5, 7), the walk visits 7
     * and then 6, and inserting at index 0 gives the rows [6, 7] with #=2. Because this is a
     * do-while, toID is always taken, and fromID must lie upstream of toID on that chain.
     */
    public void addDataSet(int fromID, int toID) {
        TreeItem<DataSet> setTreeItem = new TreeItem<>(new DataSet("SET :", "", "", "", "", DataSetType.SET_HEADER));
        int stationID = toID;
        int stationFromID = -1;
        // Sets collapse repeated explorers and dates, so the title lists each one once.
        Set<String> explorerSet = new HashSet<>();
        Set<String> dateSet = new HashSet<>();
        int counter = 0;
        do {
            var station = core.mainCaveFile.findFastByID(stationID);
            explorerSet.add(station.getExplorer());
            dateSet.add(station.getDate());
            setTreeItem.getChildren().add(0, new TreeItem<>(new DataSet("", String.valueOf(station.getAzimut()), String.valueOf(station.getLength()), String.valueOf(station.getDepth()), String.valueOf(stationID), DataSetType.MEASUREMENT)));
            stationFromID = station.getFromID();
            stationID = stationFromID;
            counter++;
        }
        while (stationFromID != fromID);
        setTreeItem.getValue().setTitle("SET:" + System.lineSeparator() + explorerSet.stream().map(Object::toString).collect(Collectors.joining(",")) + System.lineSeparator() + dateSet.stream().map(Object::toString).collect(Collectors.joining(",")) + System.lineSeparator() + "#=" + counter);
        dataTreeTableView.getRoot().getChildren().add(setTreeItem);
        // Only a set that lands at referenceIndex gets the {REF} tag, which with index 0 means the
        // first set added after a clear.
        if (dataTreeTableView.getRoot().getChildren().indexOf(setTreeItem) == referenceIndex) {
            setReferenceSet(setTreeItem);
        }
    }

    private void setReferenceSet(TreeItem<DataSet> setTreeItem) {
        setTreeItem.getValue().setTitle("{REF} :" + setTreeItem.getValue().getTitle());
    }

    public void onAverageDataAction(ActionEvent actionEvent) {
        if (!checkConditionsFullfiled()) return;
        // Removing the old average first keeps it out of the sums below and out of the divisor.
        removeAverageifPresent();
        ObservableList<TreeItem<DataSet>> sets = dataTreeTableView.getRoot().getChildren();
        // Values are parsed back from the display strings; the AVG rows are formatted with
        // Locale.ROOT so they parse the same way.
        List<List<Double>> lengthsList = sets.stream().map(s -> s.getChildren().stream().map(d -> Double.parseDouble(d.getValue().getLength())).collect(Collectors.toList())).collect(Collectors.toList());
        List<List<Double>> azimuthsList = sets.stream().map(s -> s.getChildren().stream().map(d -> Double.parseDouble(d.getValue().getAzimuth())).collect(Collectors.toList())).collect(Collectors.toList());
        List<List<Double>> depthsList = sets.stream().map(s -> s.getChildren().stream().map(d -> Double.parseDouble(d.getValue().getDepth())).collect(Collectors.toList())).collect(Collectors.toList());
        // checkConditionsFullfiled has already ensured that every set has this many shots.
        int numberShots = sets.get(0).getChildren().size();
        double[][] accumulated = new double[numberShots][3];
        for (int mesureIndice = 0; mesureIndice < numberShots; mesureIndice++)
            accumulated[mesureIndice][0] = accumulated[mesureIndice][1] = accumulated[mesureIndice][2] = 0;
        for (int setIndice = 0; setIndice < sets.size(); setIndice++) {
            for (int mesureIndice = 0; mesureIndice < numberShots; mesureIndice++) {
                // The reference set's azimuth for the same shot picks the unwrap direction.
                Double azimuthRef = azimuthsList.get(referenceIndex).get(mesureIndice);
                accumulated[mesureIndice][0] += lengthsList.get(setIndice).get(mesureIndice);
                // Unwrapping keeps shots near north from averaging to south. Example: reference 2
                // and another set at 358 give 2 + (-2) = 0, then 0/2 = 0, not 180.
                accumulated[mesureIndice][1] += getNormalizedAzimuth(azimuthRef, azimuthsList.get(setIndice).get(mesureIndice));
                accumulated[mesureIndice][2] += depthsList.get(setIndice).get(mesureIndice);
            }
        }
        double[][] divided = new double[numberShots][3];
        for (int mesureIndice = 0; mesureIndice < numberShots; mesureIndice++) {
            divided[mesureIndice][0] = Utils.roundTo2Decimal(accumulated[mesureIndice][0] / sets.size());
            // The mean azimuth may be negative or at least 360; it stays that way in the AVG rows
            // until getInRangeAzimuth wraps it on replace or add.
            divided[mesureIndice][1] = Utils.roundTo2Decimal(accumulated[mesureIndice][1] / sets.size());
            divided[mesureIndice][2] = Utils.roundTo2Decimal(accumulated[mesureIndice][2] / sets.size());
        }
        addDataSet(divided, DataSetType.AVERAGED_HEADER, DataSetType.AVERAGED_MEASUREMENT);
    }

    /**
     * Needs at least two sets besides any average, and every set, the average included, must have
     * the same number of shots. On failure it writes the reason to warningLabel and returns false.
     */
    private boolean checkConditionsFullfiled() {
        ObservableList<TreeItem<DataSet>> sets = dataTreeTableView.getRoot().getChildren();
        List<TreeItem<DataSet>> setsNoAVG = sets.stream().filter(s -> s.getValue().getType() != DataSetType.AVERAGED_HEADER).collect(Collectors.toList());
        if (setsNoAVG.size() < 2) {
            warningLabel.setText("NOT ENOUGH DATA SETS");
            return false;
        }
        if (sets.stream().map(s -> s.getChildren().size()).distinct().toArray().length > 1) {
            warningLabel.setText("SETS WITH DIFFERENT DATA COUNT");
            return false;
        }
        return true;
    }

    private void removeAverageifPresent() {
        ObservableList<TreeItem<DataSet>> sets = dataTreeTableView.getRoot().getChildren();
        // Keeps at most one AVG set in the table.
        sets.removeIf(s -> s.getValue().getType() == DataSetType.AVERAGED_HEADER);
    }

    private void addDataSet(final double[][] dataArray, final DataSetType headerType, final DataSetType measurementType) {
        TreeItem<DataSet> setTreeItem = new TreeItem<>(new DataSet("AVG :", "", "", "", "", headerType));
        // AVG rows take their station IDs from set 0, the reference, so replaceData and addData
        // can map each averaged row back to a reference station.
        ObservableList<TreeItem<DataSet>> measuresTreeItems = ((TreeItem<DataSet>) dataTreeTableView.getRoot().getChildren().get(0)).getChildren();
        for (int i = 0; i < dataArray.length; i++) {
            var stationID = measuresTreeItems.get(i).getValue().getStationID();
            // The array columns are [0] length, [1] azimuth and [2] depth, reordered here to match
            // the DataSet argument order of azimuth, length, depth.
            setTreeItem.getChildren().add(new TreeItem<>(new DataSet("", String.format(Locale.ROOT, "%.2f", dataArray[i][1]), String.format(Locale.ROOT, "%.2f", dataArray[i][0]), String.format(Locale.ROOT, "%.2f", dataArray[i][2]), stationID, measurementType)));
        }
        dataTreeTableView.getRoot().getChildren().add(setTreeItem);
    }

    /**
     * Shifts an azimuth by 360 when it and the reference sit on opposite sides of north. Example:
     * reference 358 with azimuth 3 gives 363, and reference 10 with azimuth 355 gives -5. For a
     * reference from 90 to 270 the value is returned unchanged.
     */
    private double getNormalizedAzimuth(Double azimuthRef, Double azimuth) {
        double normalizedAzimuth = azimuth;
        if (azimuthRef < 90) {
            if (azimuth > 270) normalizedAzimuth = azimuth - 360;
        } else {
            if (azimuthRef > 270 && azimuth < 90) normalizedAzimuth = azimuth + 360;
        }
        return normalizedAzimuth;
    }

    /**
     * Brings an averaged azimuth into 0..360: -5 becomes 355 and 370 becomes 10.
     */
    private double getInRangeAzimuth(double azimuth) {
        return ((azimuth % 360) + 360) % 360;
    }

    public void onReplaceAction(ActionEvent actionEvent) {
        ObservableList<TreeItem<DataSet>> sets = dataTreeTableView.getRoot().getChildren();
        Optional<TreeItem<DataSet>> averagedLeaf = sets.stream().filter(t -> t.getValue().getType().equals(DataSetType.AVERAGED_HEADER)).findFirst();
        // Uses the first AVG set found; if there is none, nothing happens.
        averagedLeaf.ifPresent(dataSetTreeItem -> replaceData(sets.get(referenceIndex), dataSetTreeItem));
    }

    private void replaceData(final TreeItem<DataSet> refDataSetTreeItem, final TreeItem<DataSet> avgDataSetTreeItem) {
        // The undo step is recorded before any station changes, so the whole replacement can be
        // undone.
        core.mainController.createUndo("Replace Reference Data by Mix");
        var refDataSet = refDataSetTreeItem.getChildren();
        var avgDataSet = avgDataSetTreeItem.getChildren();
        // Rows are paired by index, which relies on the reference and AVG sets having the same
        // shot count.
        for (int i = 0; i < refDataSet.size(); i++) {
            var station = core.mainCaveFile.findFastByID(Integer.valueOf(refDataSet.get(i).getValue().getStationID()));
            station.setLength(Double.valueOf(avgDataSet.get(i).getValue().getLength()));
            station.setDepth(Double.valueOf(avgDataSet.get(i).getValue().getDepth()));
            station.setAzimut(getInRangeAzimuth(Double.valueOf(avgDataSet.get(i).getValue().getAzimuth())));
            // The tag counts the root's children minus one, which is the number of source sets
            // when a single average exists: three sets plus the average give "[#AVG#3]".
            station.setComment(station.getComment() + "[#AVG#" + (dataTreeTableView.getRoot().getChildren().size() - 1) + "]");
        }
        // Station data changed in place, so the map is flagged for a redraw.
        core.setNeedRedraw(true);
    }

    /**
     * Creates a new chain that copies each reference station but takes the averaged length, depth
     * and azimuth, today's date and the inverted colour. The first new station hangs off the
     * reference chain's starting station. Each later one hangs off the ID returned for the
     * previous one, so the copies link in the same order.
     */
    private void addData(final TreeItem<DataSet> refDataSetTreeItem, final TreeItem<DataSet> avgDataSetTreeItem) {
        core.mainController.createUndo("Add Mix Data Set");
        var refDataSet = refDataSetTreeItem.getChildren();
        var avgDataSet = avgDataSetTreeItem.getChildren();
        int fromID = -1;
        for (int i = 0; i < refDataSet.size(); i++) {
            var station = core.mainCaveFile.findFastByID(Integer.valueOf(refDataSet.get(i).getValue().getStationID()));
            // if first station we add it after the current FROM Station
            if (i == 0) fromID = station.getFromID();
            // then we follow the added stations as each one is the FROM of the next
            fromID = core.mainCaveFile.addStation(
                    station.getSection(),
                    station.getExplorer(),
                    LocalDate.now(),
                    station.getName(),
                    getInRangeAzimuth(Double.valueOf(avgDataSet.get(i).getValue().getAzimuth())),
                    Double.valueOf(avgDataSet.get(i).getValue().getLength()),
                    -1,
                    Double.valueOf(avgDataSet.get(i).getValue().getDepth()),
                    fromID,
                    station.getClosureToID(),
                    station.getType(),
                    Color.web(station.getColor()).invert(),
                    station.getLongitude(),
                    station.getLatitude(),
                    station.getUp(),
                    station.getDown(),
                    station.getLeft(),
                    station.getRight(),
                    station.getComment() + "[#AVG#" + (dataTreeTableView.getRoot().getChildren().size() - 1) + "]",
                    station.getProfileType(),
                    station.isLocked());
        }
        core.setNeedRedraw(true);
    }

    /**
     * Deletes from the survey data every station listed in sets that are neither the reference nor
     * the average. The tree rows remain, so a later replace or remove would refer to IDs that no
     * longer exist.
     */
    public void onRemoveAction(ActionEvent actionEvent) {
        core.mainController.createUndo("Delete non Reference Data by Mix");
        ObservableList<TreeItem<DataSet>> sets = dataTreeTableView.getRoot().getChildren();
        sets.stream().filter(s -> s.getValue().getType() != DataSetType.AVERAGED_HEADER && sets.indexOf(s) != referenceIndex).forEach(
                set -> set.getChildren().forEach(
                        ds -> core.mainCaveFile.getSurveyData().removeIf(d -> d.getID() == Integer.parseInt(ds.getValue().getStationID()))));
        core.setNeedRedraw(true);
    }

    public void onClearSetsAction(ActionEvent actionEvent) {
        // After a clear, the next set added lands at index 0 and becomes the reference.
        dataTreeTableView.getRoot().getChildren().clear();
    }

    public void onDeleteSelectedSetAction(ActionEvent actionEvent) {
        // Removes each selected row from its parent, which can be a whole set or a single shot
        // inside a set.
        dataTreeTableView.getSelectionModel().getSelectedItems().forEach(c -> ((TreeItem) c).getParent().getChildren().remove(c));
    }

    public void onAddAvg(ActionEvent actionEvent) {
        ObservableList<TreeItem<DataSet>> sets = dataTreeTableView.getRoot().getChildren();
        Optional<TreeItem<DataSet>> averagedLeaf = sets.stream().filter(t -> t.getValue().getType().equals(DataSetType.AVERAGED_HEADER)).findFirst();
        averagedLeaf.ifPresent(dataSetTreeItem -> addData(sets.get(referenceIndex), dataSetTreeItem));
    }

    public void onAverageButtonMouseEntered(MouseEvent mouseEvent) {
        // Runs the check only so the warning shows on hover; the result is ignored.
        checkConditionsFullfiled();
    }

    public void onAverageButtonMouseExit(MouseEvent mouseEvent) {
        warningLabel.setText("");
    }


    /**
     * Row model shared by headers and shots; the numbers are kept as display strings and parsed
     * again when averaging or writing back.
     */
    private class DataSet {
        String title, azimuth, length, depth, stationID;
        DataSetType type;

        DataSet(String title, String azimuth, String length, String depth, String stationID, DataSetType type) {
            this.title = title;
            this.azimuth = azimuth;
            this.length = length;
            this.depth = depth;
            this.stationID = stationID;
            this.type = type;
        }

        DataSetType getType() {
            return type;
        }

        public void setType(DataSetType type) {
            this.type = type;
        }

        String getStationID() {
            return stationID;
        }

        public void setStationID(String stationID) {
            this.stationID = stationID;
        }

        String getTitle() {
            return title;
        }

        void setTitle(String title) {
            this.title = title;
        }

        String getAzimuth() {
            return azimuth;
        }

        public void setAzimuth(String azimuth) {
            this.azimuth = azimuth;
        }

        String getLength() {
            return length;
        }

        public void setLength(String length) {
            this.length = length;
        }

        String getDepth() {
            return depth;
        }

        public void setDepth(String depth) {
            this.depth = depth;
        }

    }

    /**
     * ROOT is the hidden root, SET_HEADER and MEASUREMENT come from station chains, and the
     * AVERAGED_ types mark the computed set that averaging and removal look for.
     */
    private enum DataSetType {SET_HEADER, MEASUREMENT, ROOT, AVERAGED_HEADER, AVERAGED_MEASUREMENT}
}
