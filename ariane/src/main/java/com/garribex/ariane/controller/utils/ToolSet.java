/*
 * Keeps an ordered list of tools and places their buttons, in list order, into a ToolBar or a
 * FlowPane, joining all of them to one ToggleGroup. The group is stored so getSelectedToolType can
 * read the pressed button's user data, which means a buildToolbar call must come first.
 */
package com.garribex.ariane.controller.utils;

import com.garribex.types.ToolType;

import java.util.ArrayList;

import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.FlowPane;

public class ToolSet {
    /**
     * getToolSet returns this list itself; tools added after buildToolbar are not placed in the
     * bar.
     */
    private final ArrayList<Tool> toolSet = new ArrayList<>();
    private ToggleGroup toggleGroup;

    public void buildToolbar(ToolBar toolBar, ToggleGroup toggleGroup) {
        // A later build replaces the stored group, and getSelectedToolType then reads only the
        // newest one.
        this.toggleGroup = toggleGroup;
        toolSet.forEach(tool -> {
            tool.getControl().setToggleGroup(toggleGroup);
            toolBar.getItems().add(tool.getControl());
        });
    }

    public void buildToolbar(FlowPane toolBar, ToggleGroup toggleGroup) {
        this.toggleGroup = toggleGroup;
        toolSet.forEach(tool -> {
            tool.getControl().setToggleGroup(toggleGroup);
            toolBar.getChildren().add(tool.getControl());
        });
    }

    public ToolType getSelectedToolType() {
        // The selected toggle is null when no button is pressed; that case and an unselected
        // toggle both return NONE.
        if (toggleGroup.getSelectedToggle() != null) {
            if (toggleGroup.getSelectedToggle().isSelected()) {
                return (ToolType) toggleGroup.getSelectedToggle().getUserData();
            }
        }
        return ToolType.NONE;
    }

    public ToggleGroup getToggleGroup() { return this.toggleGroup; }

    public ArrayList<Tool> getToolSet() { return this.toolSet; }

}
