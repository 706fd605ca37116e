/*
 * Holds a layer's name, visibility, lock, constant flag and optional style. Field access is turned
 * off, so these are written to XML only through the annotated getters. The name lives in a JavaFX
 * property, so bound views follow renames.
 */
package com.garribex.cavelib.carto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A drawing layer: elements refer to it by name; it can be hidden, locked and carry a style. The
 * constant default layer cannot be renamed.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class Layer {

    /**
     * One shared instance that every newly identified element gets, so changing its state changes
     * it for all of them.
     */
    public static final Layer DEFAULT_LAYER = new Layer("Default", true);

    /**
     * Empty until set, so a layer built with the no-argument constructor has an empty name.
     */
    private final StringProperty name = new SimpleStringProperty("");
    private boolean visible = true;
    private boolean locked;
    private boolean constant;
    private Style style;

    public Layer() {
    }

    public Layer(String name) {
        setName(name);
    }

    private Layer(String name, boolean constant) {
        this(name);
        this.constant = constant;
    }

    /** Copies the state of another layer into this one. */
    void copyStateFrom(Layer other) {
        // Goes through setName so listeners of nameProperty see the change.
        setName(other.getName());
        visible = other.visible;
        locked = other.locked;
        constant = other.constant;
        // The style is copied so later edits to either layer's style stay apart; setStyle, by
        // contrast, stores the given object itself.
        style = other.style == null ? null : new Style(other.style);
    }

    @XmlAttribute
    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public StringProperty nameProperty() {
        return name;
    }

    @XmlAttribute
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @XmlAttribute
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @XmlAttribute
    public boolean isConstant() {
        return constant;
    }

    public void setConstant(boolean constant) {
        this.constant = constant;
    }

    @XmlElement
    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }
}
