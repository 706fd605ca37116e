package com.garribex.ariane.controller.utils;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * A table cell for a date column whose value is an ISO date string (yyyy-MM-dd): it shows a
 * DatePicker and commits the picked date back as an ISO string.
 */
public final class DateTableCell<T> extends TableCell<T, String> {

    private final DatePicker datePicker = new DatePicker();

    public DateTableCell(TableColumn<T, String> column) {
        // The picker is editable, and enabled, only while its column is editable.
        datePicker.editableProperty().bind(column.editableProperty());
        datePicker.disableProperty().bind(column.editableProperty().not());
        // Opening the picker selects the row and starts an edit, so the picked value is committed.
        datePicker.setOnShowing(event -> {
            final TableView<T> tableView = getTableView();
            tableView.getSelectionModel().select(getTableRow().getIndex());
            tableView.edit(tableView.getSelectionModel().getSelectedIndex(), column);
        });
        datePicker.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Values set by updateItem while the cell is reused are not edits.
            if (isEditing() && newValue != null) {
                commitEdit(newValue.toString());
            }
        });
        // Only the picker shows; the text is always null.
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        if (empty) {
            setGraphic(null);
            return;
        }
        LocalDate date;
        try {
            // A null, blank or unparseable value shows an empty picker instead of failing. Spaces
            // around the value are trimmed first.
            date = (item == null || item.isBlank()) ? null : LocalDate.parse(item.trim());
        } catch (DateTimeParseException e) {
            date = null;
        }
        datePicker.setValue(date);
        setGraphic(datePicker);
    }
}
