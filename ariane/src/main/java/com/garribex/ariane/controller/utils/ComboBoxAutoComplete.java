package com.garribex.ariane.controller.utils;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.geometry.Bounds;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Type-to-filter for a non-editable ComboBox: the keys typed while it has focus narrow its items
 * to those whose text contains the typed string (shown in a tooltip); backspace removes a
 * character, escape clears the filter, and closing the list restores every item, keeping the
 * selection. The item list is the one the ComboBox holds when this is attached.
 */
public final class ComboBoxAutoComplete<T> {

    private final ComboBox<T> comboBox;
    private final List<T> originalItems;
    private final Tooltip tooltip = new Tooltip();
    private String filter = "";

    public ComboBoxAutoComplete(ComboBox<T> comboBox) {
        this.comboBox = comboBox;
        // A snapshot taken once. Filtering overwrites the ComboBox's own items, so this copy is
        // what restore puts back. List.copyOf throws if any item is null.
        this.originalItems = List.copyOf(comboBox.getItems());
        // addEventHandler keeps other key handlers, while setOnHidden replaces any hidden handler
        // already set.
        comboBox.addEventHandler(KeyEvent.KEY_PRESSED, this::onKeyPressed);
        comboBox.setOnHidden(event -> restore());
    }

    private void onKeyPressed(KeyEvent event) {
        KeyCode code = event.getCode();
        if (code == KeyCode.BACK_SPACE && !filter.isEmpty()) {
            filter = filter.substring(0, filter.length() - 1);
        } else if (code == KeyCode.ESCAPE) {
            filter = "";
        } else if (event.getText().length() == 1 && !Character.isISOControl(event.getText().charAt(0))) {
            filter += event.getText();
        } else {
            return;
        }
        applyFilter();
        event.consume();
    }

    private void applyFilter() {
        // Locale.ROOT keeps case folding independent of the user's locale.
        String lower = filter.toLowerCase(Locale.ROOT);
        List<T> filtered = originalItems.stream()
                .filter(item -> String.valueOf(item).toLowerCase(Locale.ROOT).contains(lower))
                .collect(Collectors.toList());
        comboBox.getItems().setAll(filtered);
        if (filter.isEmpty()) {
            tooltip.hide();
        } else if (comboBox.getScene() != null && comboBox.getScene().getWindow() != null) {
            tooltip.setText(filter);
            Bounds bounds = comboBox.localToScreen(comboBox.getBoundsInLocal());
            tooltip.show(comboBox.getScene().getWindow(), bounds.getMinX(), bounds.getMaxY());
        }
        if (!filtered.isEmpty()) {
            comboBox.show();
        }
    }

    private void restore() {
        // Read before setAll, since replacing the items can drop the selection.
        T selected = comboBox.getSelectionModel().getSelectedItem();
        filter = "";
        tooltip.hide();
        comboBox.getItems().setAll(originalItems);
        if (selected != null) {
            comboBox.getSelectionModel().select(selected);
        }
    }
}
