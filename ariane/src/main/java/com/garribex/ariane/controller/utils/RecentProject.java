/*
 * One recent project held as JavaFX properties (visibility, cave name, URL, geocode) that UI
 * bindings can observe, plus its own CaveFile and a loaded flag. Each instance makes a fresh
 * CaveFile when constructed. The flag starts false in both constructors; loadingFinished sets it
 * to true, and nothing sets it back.
 */
package com.garribex.ariane.controller.utils;

import com.garribex.cavelib.CaveFile;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class RecentProject {
    private final BooleanProperty visible;
    private final StringProperty caveName;
    private final SimpleStringProperty url;
    private final SimpleStringProperty geocode;
    /**
     * Made once with the object and never replaced, so getCavefile always returns the same
     * instance.
     */
    private final CaveFile caveFile = new CaveFile();
    /**
     * Boxed but never null, since both constructors set false and loadingFinished only sets true.
     */
    private Boolean loaded;

    /**
     * Leaves visible false and the three strings null until the setters run.
     */
    public RecentProject() {
        visible = new SimpleBooleanProperty();
        caveName = new SimpleStringProperty();
        url = new SimpleStringProperty();
        geocode = new SimpleStringProperty();
        loaded = false;
    }

    public RecentProject(boolean _visible, String _cavename, String _url, String _geocode) {
        visible = new SimpleBooleanProperty(_visible);
        caveName = new SimpleStringProperty((_cavename));
        url = new SimpleStringProperty(_url);
        geocode = new SimpleStringProperty(_geocode);
        loaded = false;
    }

    public String getGeocode() {
        return geocode.get();
    }

    public void setGeocode(String value) {
        geocode.set(value);
    }

    public StringProperty geocodeProperty() {
        return geocode;
    }

    /**
     * Unboxes the property value, so the result is never null.
     */
    public Boolean isVisible() {
        return visible.get();
    }

    public void setVisible(Boolean value) {
        visible.setValue(value);
    }

    public String getCaveName() {
        return caveName.get();
    }

    public void setCaveName(String s) {
        caveName.set(s);
    }

    public String getUrl() {
        return url.get();
    }

    public void setUrl(String s) {
        url.set(s);
    }

    public StringProperty caveNameProperty() {
        return caveName;
    }

    /**
     * Accessor for the url property, named urlNameProperty rather than urlProperty.
     */
    public StringProperty urlNameProperty() {
        return url;
    }

    public BooleanProperty visibleProperty() {
        return visible;
    }

    public CaveFile getCavefile() {
        return caveFile;
    }

    public Boolean isLoaded() {
        return loaded;
    }

    /**
     * One-way switch; isLoaded stays true from here on.
     */
    public void loadingFinished() {
        loaded = true;
    }
}
