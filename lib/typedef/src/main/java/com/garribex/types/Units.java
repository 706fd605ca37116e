package com.garribex.types;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The length units the program offers, in the order they are shown.
 */
public class Units {
    /**
     * Observable so that lists bound to it follow changes; its order is the display order.
     */
    private final ObservableList<LengthUnit> items = FXCollections.observableArrayList();

    public ObservableList<LengthUnit> getItems() {
        return items;
    }

    /**
     * Returns the symbol of the unit with the given display name, or null when no unit has it.
     */
    public String symbolFromName(String name) {
        // Exact, case-sensitive match; with a repeated name the first unit in the list wins.
        return items.stream()
                .filter(u -> u.getName().equals(name))
                .map(LengthUnit::getSymbol)
                .findFirst()
                .orElse(null);
    }
}
