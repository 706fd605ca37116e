package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.DataDisplayMode;
import com.garribex.cavelib.component.SurveyData;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

/**
 * The survey's data table with its filter bar. The filters (section, explorer, date range, text
 * in name or comment) set core.filterArray, by shot ID, which every view draws through; while one
 * is set the table shows only the shots that pass.
 */
public final class DataTableController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();

    @FXML private TableView<SurveyData> dataTableView;
    @FXML private ChoiceBox<DataDisplayMode> displayModeChoiceBox;
    @FXML private ComboBox<String> sectionFilterComboBox;
    @FXML private ComboBox<String> explorerFilterComboBox;
    @FXML private DatePicker fromDatePicker;
    @FXML private DatePicker toDatePicker;
    @FXML private TextField searchTextField;

    private FilteredList<SurveyData> filteredData;
    /** True while the filter controls are set by code, so their actions do not filter. */
    private boolean settingFilters;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        dataTableView.setEditable(true);
        // Common's edit handlers apply a change to every selected row.
        dataTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        displayModeChoiceBox.getItems().setAll(DataDisplayMode.MINIMAL, DataDisplayMode.COMPACT, DataDisplayMode.COMPLETE);
        displayModeChoiceBox.setValue(DataDisplayMode.COMPLETE);
        displayModeChoiceBox.valueProperty().addListener((observable, oldValue, newValue) -> buildMainCaveTableView());
        buildMainCaveTableView();
    }

    /**
     * Builds the table's columns for the chosen display mode.
     */
    public void buildMainCaveTableView() {
        Common.buildSurveyDataTableView(dataTableView, displayModeChoiceBox.getValue());
    }

    /**
     * Shows the shots of the current cave file (the ones passing the filter while one is set).
     */
    public void resetDataTableViewContent() {
        // The predicate reads core state each time it runs, so it has to be set again after
        // filterArray or the filtered flag changes. refreshTable does that. The list is rebuilt
        // here because it wraps the current file's survey list.
        filteredData = new FilteredList<>(core.mainCaveFile.getSurveyData(), this::isShown);
        SortedList<SurveyData> sortedData = new SortedList<>(filteredData);
        // Column-header sorting applies to this sorted view only. The order of the file's own list
        // is untouched.
        sortedData.comparatorProperty().bind(dataTableView.comparatorProperty());
        dataTableView.setItems(sortedData);
    }

    /**
     * Clears every filter: all the shots pass again.
     */
    public void resetDataFilters() {
        // Setting a combo or date picker value fires that control's action. The flag makes
        // onApplyFilterAction ignore those events, so it never filters against a half-cleared bar.
        settingFilters = true;
        sectionFilterComboBox.setValue(null);
        explorerFilterComboBox.setValue(null);
        fromDatePicker.setValue(null);
        toDatePicker.setValue(null);
        searchTextField.clear();
        settingFilters = false;
        // The array is reset only after all the controls are cleared, so the refresh below passes
        // every shot.
        core.resetFilterArrayToTrue();
        core.setDataFiltered(false);
        updateDataFilters();
        refreshTable();
    }

    /**
     * Refills the section and explorer choices from the current data, keeping the chosen ones
     * that still exist.
     */
    public void updateDataFilters() {
        // Refilling sets the combo values, which fires their actions. The flag stops those from
        // filtering again.
        settingFilters = true;
        refill(sectionFilterComboBox, core.mainCaveFile.getSurveyData().stream()
                .map(SurveyData::getSectionNoTags).distinct().sorted().collect(Collectors.toList()));
        refill(explorerFilterComboBox, core.mainCaveFile.getSurveyData().stream()
                .map(s -> s.getExplorer().trim()).distinct().sorted().collect(Collectors.toList()));
        settingFilters = false;
    }

    private static void refill(ComboBox<String> comboBox, List<String> items) {
        String value = comboBox.getValue();
        comboBox.getItems().setAll(items);
        // A choice that no longer exists becomes null, which turns that filter off rather than
        // matching nothing.
        comboBox.setValue(items.contains(value) ? value : null);
    }

    /**
     * Sets core.filterArray from the filters: every shot passes when none is set, else only the
     * shots matching all of them.
     */
    public void updateFilterArray() {
        if (isFilterSet()) {
            core.resetFilterArrayToFalse();
            // After the reset to false, only the IDs of matching shots are set.
            core.mainCaveFile.getSurveyData().stream().filter(this::matchesFilters)
                    .forEach(s -> core.filterArray.set(s.getID()));
            core.setDataFiltered(true);
        } else {
            core.resetFilterArrayToTrue();
            core.setDataFiltered(false);
        }
        refreshTable();
    }

    private boolean isFilterSet() {
        return sectionFilterComboBox.getValue() != null || explorerFilterComboBox.getValue() != null
                || fromDatePicker.getValue() != null || toDatePicker.getValue() != null
                || !searchTextField.getText().isBlank();
    }

    private boolean matchesFilters(SurveyData s) {
        String section = sectionFilterComboBox.getValue();
        String explorer = explorerFilterComboBox.getValue();
        LocalDate from = fromDatePicker.getValue();
        LocalDate to = toDatePicker.getValue();
        // Both sides are lower-cased with Locale.ROOT, so matching ignores case and does not
        // depend on the default locale.
        String text = searchTextField.getText().trim().toLowerCase(Locale.ROOT);
        if ((section != null && !section.equals(s.getSectionNoTags()))
                || (explorer != null && !explorer.equals(s.getExplorer().trim()))) {
            return false;
        }
        // Both bounds are inclusive. A shot whose date is missing or not in ISO form fails as soon
        // as either bound is set.
        if (from != null || to != null) {
            LocalDate date;
            try {
                date = LocalDate.parse(s.getDate());
            } catch (DateTimeParseException | NullPointerException e) {
                return false;
            }
            if ((from != null && date.isBefore(from)) || (to != null && date.isAfter(to))) {
                return false;
            }
        }
        // A null name or comment counts as empty, so it never matches a non-empty search.
        return text.isEmpty() || Objects.toString(s.getName(), "").toLowerCase(Locale.ROOT).contains(text)
                || Objects.toString(s.getComment(), "").toLowerCase(Locale.ROOT).contains(text);
    }

    private boolean isShown(SurveyData s) {
        // While no filter is on, every shot shows whatever the array holds.
        return !core.isDataFiltered() || core.filterArray.get(s.getID());
    }

    /**
     * Filters the table again and shows the count of shots passing in the header.
     */
    private void refreshTable() {
        if (filteredData != null) {
            // Setting the predicate makes the list test every shot again against the current
            // array.
            filteredData.setPredicate(s -> isShown(s));
        }
        // mainController can still be null here. The label only changes while data is filtered.
        if (core.mainController != null && core.isDataFiltered()) {
            long shown = core.mainCaveFile.getSurveyData().stream().filter(this::isShown).count();
            core.mainController.filteredItemLabel.setText("FILTERED " + shown + "/" + core.mainCaveFile.getSurveyData().size());
        }
    }

    @FXML
    private void onApplyFilterAction(ActionEvent event) {
        if (settingFilters) {
            return;
        }
        updateFilterArray();
        redraw();
    }

    private void redraw() {
        // The map always redraws from the new array, and the 3D view only while it is shown.
        core.mapController.drawMap();
        if (core.mainController.is3DMapActive()) {
            core.map3DController.drawMap3D();
        }
    }
}
