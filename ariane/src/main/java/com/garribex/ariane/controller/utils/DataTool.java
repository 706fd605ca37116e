/*
 * Groups a name, an ordered list of entries and one apply handler; callers fill the entry list in
 * place and fetch the handler to run it.
 */
package com.garribex.ariane.controller.utils;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public final class DataTool {
    private final String name;
    /**
     * getEntries returns this list itself, so entries are added to it directly and keep their
     * insertion order.
     */
    private final ArrayList<DataToolEntry> entries = new ArrayList<>();
    /**
     * Null until setOnApplyActionEvent is called.
     */
    private EventHandler<ActionEvent> onApplyActionEvent;

    public DataTool(String name) {
        this.name = name;
    }

    public EventHandler<ActionEvent> getOnApplyActionEvent() {
        return onApplyActionEvent;
    }

    public void setOnApplyActionEvent(EventHandler<ActionEvent> onApplyActionEvent) {
        this.onApplyActionEvent = onApplyActionEvent;
    }

    public String getName() { return name; }

    public ArrayList<DataToolEntry> getEntries() { return entries; }

}
