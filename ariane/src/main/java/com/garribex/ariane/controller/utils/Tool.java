/*
 * Wraps one toolbar ToggleButton with its tool type, icon, cursor and click action, and keeps the
 * button's pressed state in step with the Selectionable selection. The main constructor builds the
 * button: PLACEHOLDER types get a disabled, mouse-transparent 24-pixel spacer with no icon,
 * action, cursor or type, while other types load the icon, wire the action and store the type as
 * user data. setControl binds the button's selected property both ways to the selected field, so
 * select, unSelect and invertSelection press or release the button, and clicks change isSelected.
 */
package com.garribex.ariane.controller.utils;

import com.garribex.cavelib.carto.Selectionable;
import com.garribex.types.ToolType;

import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.scene.Cursor;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class Tool implements Selectionable {
    private final BooleanProperty selected = new SimpleBooleanProperty(false);
    private ToggleButton control;
    private ToolType toolType;
    private Consumer<ActionEvent> action;
    private Cursor cursor;
    private Image icon;

    /**
     * Leaves the control null and unbound, so getControl returns null for a Tool built this way.
     */
    public Tool() {
    }

    public Tool(ToolType type, String iconRessourceName,
                String tooltip, Cursor cursor, Consumer<ActionEvent> clickedAction) {
        var button = new ToggleButton();
        if (type == ToolType.PLACEHOLDER) {
            // Placeholder slots are inert spacers in the toolbar
            button.setMouseTransparent(true);
            button.setDisable(true);
            button.setPrefWidth(24.0);
        } else {
            // getResourceAsStream resolves a relative name against this class's package and a name
            // starting with a slash from the classpath root.
            icon = new Image(this.getClass().getResourceAsStream(iconRessourceName));
            action = clickedAction;
            this.cursor = cursor;
            toolType = type;
            button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            // getIconView reads the icon field, so the icon must be loaded before this line.
            button.setGraphic(getIconView());
            button.setOnAction(clickedAction::accept);
            button.setTooltip(new Tooltip(tooltip));
            // ToolSet.getSelectedToolType reads this user data back as the selected tool's type.
            button.setUserData(type);
        }
        button.getStyleClass().add("cartotool");
        setControl(button);
    }

    public Consumer<ActionEvent> getAction() {
        return this.action;
    }

    public void setAction(Consumer<ActionEvent> action) {
        this.action = action;
    }

    public ToggleButton getControl() {
        return this.control;
    }

    private void setControl(ToggleButton control) {
        this.control = control;
        // The button first takes the field's current value, false for a new Tool, and from then on
        // either side changes the other.
        control.selectedProperty().bindBidirectional(selectedProperty());
    }

    public Cursor getCursor() {
        return this.cursor;
    }

    private ImageView getIconView() {
        var imageView = new ImageView();
        imageView.setImage(icon);
        // The icon is scaled to fit a 20 by 20 box.
        double ICON_WIDTH = 20.0;
        imageView.setFitWidth(ICON_WIDTH);
        double ICON_HEIGHT = 20.0;
        imageView.setFitHeight(ICON_HEIGHT);
        return imageView;
    }

    public ToolType getToolType() {
        return this.toolType;
    }

    public void invertSelection() {
        setSelected(!isSelected());
    }

    @Override
    public boolean isSelected() {
        return selected.get();
    }

    private void setSelected(boolean value) {
        selected.set(value);
    }

    @Override
    public void select() {
        setSelected(true);
    }

    private BooleanProperty selectedProperty() {
        return this.selected;
    }

    @Override
    public void unSelect() {
        setSelected(false);
    }
}
