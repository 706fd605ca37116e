package com.garribex.ariane.plugin.api;

import com.garribex.cavelib.api.CaveSurveyInterface;

import java.io.File;

import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.image.Image;

/**
 * A plug-in that serves survey files to the program: it asks the program to load or save
 * through its command property (a DataServerCommands name).
 */
public interface DataServerPlugin extends Plugin {
    /**
     * The program watches this; each new value is a DataServerCommands name.
     */
    ObservableValue<String> getCommandProperty();

    /** The file that a LOAD command opens. */
    File getSurveyFile();

    /** Hands the plug-in the survey that the program loaded. */
    void setSurvey(CaveSurveyInterface survey);

    /**
     * Decides whether getIcon and showUI, or getUINode, are used.
     */
    PluginInterface getInterfaceType();

    /** The toolbar icon of a WINDOW plug-in. */
    Image getIcon();

    /** Opens the window of a WINDOW plug-in. */
    void showUI();

    /** The content of a LEFT_TAB plug-in's tab. */
    Node getUINode();
}
