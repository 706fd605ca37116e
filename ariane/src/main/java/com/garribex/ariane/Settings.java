/*
 * Holds the application's user preferences in one JAXB root object whose values JavaFX controls
 * can also bind to. Most boolean, numeric and text options live in JavaFX Simple*Property objects.
 * Each is reached through a plain getter, a setter and an xxxProperty() accessor, so a control
 * binds to the same object that is read and written when the settings are marshalled. Colours are
 * kept as JavaFX Color fields kept out of the XML, and they travel as text through String accessor
 * pairs built on String.valueOf and Color.valueOf. The constructor calls defaultSettings, so for
 * every option that method touches, its value, not the field initialiser, is what a new instance
 * holds.
 */
package com.garribex.ariane;

import com.garribex.ariane.controller.utils.Display3DDetailLevel;
import com.garribex.ariane.controller.utils.Display3DType;
import com.garribex.ariane.controller.utils.LoopCorrectionAlgorithm;
import com.garribex.satellite.SatelliteImageProvider;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

@XmlRootElement(namespace = "ArianeLive.Settings")
public final class Settings implements Serializable {

    //Use the SimpleXXXXProperty in order to be able to bind each property to its matching Control
    private final BooleanProperty actionDataPaneLock = new SimpleBooleanProperty(false);
    private final BooleanProperty loopAutoCloseMode = new SimpleBooleanProperty(false);
    private final BooleanProperty autoHideText = new SimpleBooleanProperty(true);
    private final DoubleProperty stationRadius = new SimpleDoubleProperty(5);
    private final DoubleProperty fontSize = new SimpleDoubleProperty(10);
    private final DoubleProperty strokeThicknessLine = new SimpleDoubleProperty(3);
    private final BooleanProperty uniColorMode = new SimpleBooleanProperty(false);
    private final DoubleProperty confidenceZonePercent = new SimpleDoubleProperty(95);
    private final DoubleProperty stdLength = new SimpleDoubleProperty(0.02);
    /**
     * These initial values are overwritten during construction: stdAzimut starts at 2.0 here, but
     * defaultSettings then calls stdAzimutProperty().setValue(3), so a new Settings reports
     * getStdAzimut() == 3.0.
     */
    private final DoubleProperty stdAzimut = new SimpleDoubleProperty(2.0);
    private final DoubleProperty stdDepth = new SimpleDoubleProperty(0.20);
    private final DoubleProperty gridSize = new SimpleDoubleProperty(3.0);
    private final BooleanProperty deactivate3DWall = new SimpleBooleanProperty(false);
    private final BooleanProperty useComplexProfile = new SimpleBooleanProperty(false);
    private final BooleanProperty startFullScreen = new SimpleBooleanProperty(false);
    private final BooleanProperty showProjectLibraryAtStart = new SimpleBooleanProperty(true);
    private final BooleanProperty useSatelliteImage = new SimpleBooleanProperty(true);
    private final BooleanProperty exportUseDisplaySettings = new SimpleBooleanProperty(false);
    /**
     * defaultSettings replaces this 3 with 2.0, so getExportSize() on a new instance returns 2.0.
     */
    private final DoubleProperty exportSize = new SimpleDoubleProperty(3);
    private final DoubleProperty depthMultiplier = new SimpleDoubleProperty(1.0);
    /**
     * defaultSettings overwrites this "MEDIUM" with Display3DDetailLevel.LOW.toString(), so
     * "MEDIUM" is never seen after construction.
     */
    private final StringProperty wall3DDetailLevel = new SimpleStringProperty("MEDIUM");
    private final DoubleProperty station3DSize = new SimpleDoubleProperty(1.0);
    private final DoubleProperty line3DThickness = new SimpleDoubleProperty(0.3);
    //Demo Builder
    private final DoubleProperty numberStationDemoBuilder = new SimpleDoubleProperty(1000.0);
    private final DoubleProperty sectionAverageLengthDemoBuilder = new SimpleDoubleProperty(50.0);
    private final DoubleProperty shotAverageLengthDemoBuilder = new SimpleDoubleProperty(20.0);
    private final DoubleProperty randomnessDemoBuilder = new SimpleDoubleProperty(0.20);
    private final DoubleProperty maxDepthDemoBuilder = new SimpleDoubleProperty(50.0);
    private final DoubleProperty maxLRUDDemoBuilder = new SimpleDoubleProperty(10.0);
    private final BooleanProperty wallDemoBuilder = new SimpleBooleanProperty(false);

    private final BooleanProperty relativeSizeCarto = new SimpleBooleanProperty(true);
    private final BooleanProperty useLayerStyle = new SimpleBooleanProperty(true);
    private final BooleanProperty penMode = new SimpleBooleanProperty(false);
    private final BooleanProperty displayLRProfile = new SimpleBooleanProperty(false);
    private final BooleanProperty showConstraintsCarto = new SimpleBooleanProperty(true);
    private final DoubleProperty cartoGripGlobalSize = new SimpleDoubleProperty(1.0);
    private final BooleanProperty useSplineForCorridor = new SimpleBooleanProperty(false);
    /**
     * Starts at 50.0 and defaultSettings restores 50.0; its getter and setter sit under the map
     * overlay heading, while its property accessor sits lower down with the carto settings.
     */
    private final DoubleProperty kmlElevationShift = new SimpleDoubleProperty(50.0);
    private final BooleanProperty useUTMforOBJExport = new SimpleBooleanProperty(false);

    //Add menu mode to show/hide station and others
    public boolean showAggregationElements = true;
    
    /**
     * Excluded from the XML as Color objects; each of these colours is written and read as text
     * through a String accessor pair further down, such as getStartColor/setStartColor.
     */
    @XmlTransient
    public Color startColor;
    @XmlTransient
    public Color wallsColor;
    @XmlTransient
    public Color textColor;
    @XmlTransient
    public Color backgroundColor;
    @XmlTransient
    public Color uniColor;
    @XmlTransient
    public Color lineProfileWallColor;
    @XmlTransient
    public Color exportColor;
    /**
     * fontSizeSection and fontType are excluded from the XML and have no accessor pair, so every
     * new instance gets them from defaultSettings (15.0 and "System").
     */
    @XmlTransient
    public double fontSizeSection;
    @XmlTransient
    public String fontType;
    /**
     * The public fields from here on are plain values with no change notification, so a control
     * can't bind to them; code that changes one must refresh whatever depends on it.
     */
    public String lastFolder;
    public boolean showGrid;
    public boolean showScale;
    public boolean showSatelliteImagery;
    public double backgroundOpacity;
    public boolean showStation;
    public boolean showAnnotation;
    public boolean showNameID;
    public boolean showData;
    public boolean showLoopError;
    public boolean showEOLDistance;
    public boolean showLength;

    public boolean showDepth;
    public boolean showAzimut;
    public boolean showComment;
    public boolean showStart;
    public boolean showWall;
    public boolean showSection;
    public boolean showCarto;

    /**
     * Kept as an enum constant's name rather than the enum itself, so the XML holds plain text;
     * defaultSettings fills it from SatelliteImageProvider's name().
     */
    public String satelliteImageProvider;

    public boolean show3DStation;
    public boolean show3DSupport;
    public boolean show3DStart;
    public boolean show3DSection;
    public boolean show3DLine;
    public double fontSize3DSection;
    public boolean show3DWall;
    /**
     * show3DGrid is not assigned in defaultSettings, so it starts as Java's false and afterwards
     * keeps whatever value was last set or loaded.
     */
    public boolean show3DGrid;
    /**
     * display3DType and loopClosingAlgorithName both hold enum name() strings (Display3DType.FILL
     * and LoopCorrectionAlgorithm.UNIFORM after defaultSettings).
     */
    public String display3DType;
    public String loopClosingAlgorithName;
    /**
     * Reset to the text "None" by defaultSettings.
     */
    public String whatsNewVersion;

    // The colours the carto styles (Styles) start with.
    @XmlTransient
    public Color constraintColor = Color.ORANGE;
    @XmlTransient
    public Color gripColor = Color.DODGERBLUE;
    @XmlTransient
    public Color magnetColor = Color.RED;
    /**
     * Set to LIGHTGRAY by defaultSettings; read through two getters, getWallLineColor and
     * getLineWallsColor.
     */
    @XmlTransient
    public Color wallLineColor;

    /**
     * Starts at 1.0 and is not reset by defaultSettings; not declared final, unlike the properties
     * above.
     */
    private DoubleProperty wallsOpacity=new SimpleDoubleProperty(1.0);

    public double getWallsOpacity() {
        return wallsOpacity.get();
    }

    public void setWallsOpacity(double wallsOpacity) {
        this.wallsOpacity.set(wallsOpacity);
    }

    public DoubleProperty wallsOpacityProperty() {
        return wallsOpacity;
    }


    /**
     * Returns String.valueOf(wallLineColor), the same string getLineWallsColor returns;
     * setWallLineColor is the only method that parses text back into this field.
     */
    @XmlElement(name="wallLineColor")
    public String getWallLineColor() {return String.valueOf(wallLineColor);}
    /**
     * Color.valueOf throws IllegalArgumentException for text it can't parse and
     * NullPointerException for null, so a bad value leaves wallLineColor unchanged and the
     * exception reaches the caller.
     */
    public void setWallLineColor(String wallLineColor) {this.wallLineColor=Color.valueOf(wallLineColor);}


    /**
     * Both methods go through getUseUTMforOBJExport, which returns the BooleanProperty itself
     * rather than its boolean value.
     */
    public boolean isUseUTMforOBJExport(){return getUseUTMforOBJExport().get();}
    public BooleanProperty useUTMforOBJExportProperty() {return getUseUTMforOBJExport();}

    /**
     * Starts at 0.0 and, like grid3DShift below, is not reset by defaultSettings.
     */
    private DoubleProperty support3DShift = new SimpleDoubleProperty(0.0);
    public double getSupport3DShift() {
        return support3DShift.get();
    }

    public void setSupport3DShift(double support3DShift) {
        this.support3DShift.set(support3DShift);
    }

    public DoubleProperty support3DShiftProperty() {
        return support3DShift;
    }

    private DoubleProperty grid3DShift = new SimpleDoubleProperty(0.0);

    public double getGrid3DShift() {
        return grid3DShift.get();
    }

    public void setGrid3DShift(double grid3DShift) {
        this.grid3DShift.set(grid3DShift);
    }

    public DoubleProperty grid3DShiftProperty() {
        return grid3DShift;
    }

    /**
     * Reads export3DWallKML, a field declared near the end of the class; Java runs all field
     * initialisers before any constructor body, so this property already exists when
     * defaultSettings or any caller reaches it.
     */
    public boolean isExport3DWallKML() {
        return export3DWallKML.get();
    }
    public void setExport3DWallKML(boolean export3DWallKML) {
        this.export3DWallKML.set(export3DWallKML);
    }

    //Map overlay
    public double getKmlElevationShift() {
        return kmlElevationShift.get();
    }
    public void setKmlElevationShift(double kmlElevationShift) {
        this.kmlElevationShift.set(kmlElevationShift);
    }
    /**
     * Starts false and is not reset by defaultSettings.
     */
    public boolean isUseSplineForCorridor() {return useSplineForCorridor.get();}
    public void setUseSplineForCorridor(boolean useSpline) {useSplineForCorridor.set(useSpline);}
    public BooleanProperty useSplineForCorridorProperty() {return useSplineForCorridor;}

    public boolean isPenMode() {return penMode.get();}
    /**
     * Goes through penModeProperty(), which returns the same penMode object isPenMode reads.
     */
    public void setPenMode(boolean penModeref) {penModeProperty().set(penModeref);}
    /**
     * Inverts displayLRProfile: with its default false, isDisplayFullProfile returns true; after
     * setDisplayLRProfile(true) it returns false.
     */
    public boolean isDisplayFullProfile(){return !displayLRProfile.get();}
    public BooleanProperty displayLRProfileProperty() {
        return displayLRProfile;
    }
    public void setDisplayLRProfile(boolean displayLRProfile) {
        this.displayLRProfile.set(displayLRProfile);
    }
    
    /**
     * Starts true and is not reset by defaultSettings.
     */
    public boolean isShowConstraintsCarto() {return showConstraintsCarto.get();}
    public void setShowConstraintsCarto(boolean showConstraintsCarto) {this.showConstraintsCarto.set(showConstraintsCarto);}
    public BooleanProperty showConstraintsCartoProperty() {return showConstraintsCarto;}

    public boolean isAutoHideText() {
        return autoHideText.get();
    }

    public void setAutoHideText(boolean value) {
        this.autoHideText.set(value);
    }

    public BooleanProperty autoHideTextProperty() {
        return autoHideText;
    }
    
    public boolean isShowProjectLibraryAtStart() {
        return showProjectLibraryAtStart.get();
    }

    public void setShowProjectLibraryAtStart(boolean value) {
        this.showProjectLibraryAtStart.set(value);
    }

    public BooleanProperty showProjectLibraryAtStartProperty() {
        return showProjectLibraryAtStart;
    }

    public boolean isLoopAutoCloseMode() {
        return loopAutoCloseMode.get();
    }

    public void setLoopAutoCloseMode(boolean value) {
        this.loopAutoCloseMode.set(value);
    }

    public BooleanProperty loopAutoCloseModeProperty() {
        return loopAutoCloseMode;
    }

    /**
     * 5.0 both from the initialiser and from defaultSettings, which sets it through
     * stationRadiusProperty().
     */
    public double getStationRadius() {
        return stationRadius.get();
    }

    public void setStationRadius(double value) {
        this.stationRadius.set(value);
    }

    public DoubleProperty stationRadiusProperty() {
        return stationRadius;
    }

    /**
     * 10.0 both from the initialiser and from defaultSettings.
     */
    public double getFontSize() {
        return fontSize.get();
    }

    public void setFontSize(double value) {
        this.fontSize.set(value);
    }

    public DoubleProperty fontSizeProperty() {
        return fontSize;
    }

    public double getStrokeThicknessLine() {
        return strokeThicknessLine.get();
    }

    public void setStrokeThicknessLine(double value) {
        this.strokeThicknessLine.set(value);
    }

    public DoubleProperty strokeThicknessLineProperty() {
        return strokeThicknessLine;
    }

    public boolean isUniColorMode() {
        return uniColorMode.get();
    }

    public void setUniColorMode(boolean value) {
        this.uniColorMode.set(value);
    }

    public BooleanProperty uniColorModeProperty() {
        return uniColorMode;
    }

    public BooleanProperty penModeProperty() {
        return penMode;
    }

    public boolean isUseSatelliteImage() {
        return useSatelliteImage.get();
    }

    public void setUseSatelliteImage(boolean value) {
        this.useSatelliteImage.set(value);
    }

    public BooleanProperty useSatelliteImageProperty() {
        return useSatelliteImage;
    }

    public boolean isExportUseDisplaySettings() {
        return exportUseDisplaySettings.get();
    }

    public void setExportUseDisplaySettings(boolean value) {
        this.exportUseDisplaySettings.set(value);
    }

    public BooleanProperty exportUseDisplaySettingsProperty() {
        return exportUseDisplaySettings;
    }

    public double getExportSize() {
        return exportSize.get();
    }

    public void setExportSize(double value) {
        this.exportSize.set(value);
    }

    public DoubleProperty exportSizeProperty() {
        return exportSize;
    }

    public boolean isActionDataPaneLock() {
        return actionDataPaneLock.get();
    }

    public void setActionDataPaneLock(boolean value) {
        this.actionDataPaneLock.set(value);
    }

    public BooleanProperty actionDataPaneLockProperty() {
        return actionDataPaneLock;
    }

    /**
     * Reset to 1.0 by defaultSettings.
     */
    public double getDepthMultiplier() {
        return depthMultiplier.get();
    }

    public void setDepthMultiplier(double value) {
        this.depthMultiplier.set(value);
    }

    public DoubleProperty depthMultiplierProperty() {
        return depthMultiplier;
    }

    /**
     * Stores free text; the setter checks nothing, so any string, including one that matches no
     * Display3DDetailLevel, is kept as given.
     */
    public String getWall3DDetailLevel() {
        return wall3DDetailLevel.get();
    }

    public void setWall3DDetailLevel(String value) {
        this.wall3DDetailLevel.set(value);
    }

    public StringProperty wall3DDetailLevelProperty() {
        return wall3DDetailLevel;
    }

    public double getStation3DSize() {
        return station3DSize.get();
    }

    public void setStation3DSize(double value) {
        this.station3DSize.set(value);
    }

    public DoubleProperty station3DSizeProperty() {
        return station3DSize;
    }

    public double getLine3DThickness() {
        return line3DThickness.get();
    }

    public void setLine3DThickness(double value) {
        this.line3DThickness.set(value);
    }

    public DoubleProperty line3DThicknessProperty() {
        return line3DThickness;
    }

    /**
     * Declared here rather than with the other properties; defaultSettings resets it to false.
     */
    private final BooleanProperty cudaDisable = new SimpleBooleanProperty(false);
    public boolean isCudaDisable() {return cudaDisable.get();}
    public BooleanProperty cudaDisableProperty() {return cudaDisable;}
    public void setCudaDisable(boolean cudaDisable) {this.cudaDisable.set(cudaDisable);}

    /**
     * defaultSettings runs after every field initialiser, including those declared further down
     * such as export3DWallKML and cudaDisable, so it can touch any of them without a null check.
     */
    public Settings() {
        //Set the Default settings.
        defaultSettings();
    }

    /**
     * Resets the options it names in place: properties are set, not replaced, so controls already
     * bound keep their bindings and see the new values. Options it does not name keep their
     * current values, for example wallsOpacity, the 3D shifts, the demo builder values, the carto
     * style fields, the constraint, grip and magnet colours, and showAggregationElements.
     */
    public final void defaultSettings() {
        // Enum options are stored by name() so that they stay plain strings in the public fields.
        loopClosingAlgorithName = LoopCorrectionAlgorithm.UNIFORM.name();
        display3DType = Display3DType.FILL.name();
        show3DWall = false;
        fontSize3DSection = 20.0;
        show3DSection = false;
        show3DStart = false;
        show3DStation = true;
        show3DLine = true;
        show3DSupport = true;
        // Properties are written with set so that existing bindings survive the reset.
        showProjectLibraryAtStart.set(true);

        exportSize.set(2.0);
        exportColor = Color.RED;
        exportUseDisplaySettings.set(false);

        satelliteImageProvider = SatelliteImageProvider.GOOGLEMAPS.name();
        useSatelliteImage.set(true);
        showSection = false;
        showWall = false;
        showStart = true;
        showComment = false;
        showCarto = false;
        showAzimut = false;
        depthMultiplier.set(1.0);
        // Overrides the field's "MEDIUM" with LOW's toString() text.
        wall3DDetailLevel.set(Display3DDetailLevel.LOW.toString());
        station3DSize.set(1.0);
        line3DThickness.set(0.30);
        showSatelliteImagery = false;
        showDepth = false;
        showLength = false;
        showEOLDistance = false;
        showData = true;
        showLoopError = false;
        showNameID = true;
        showAnnotation = false;
        showStation = true;
        lineProfileWallColor = Color.LIGHTGRAY;
        uniColor = Color.BLUE;
        setUniColorMode(false);
        strokeThicknessLine.set(3.0);
        // backgroundOpacity is reset to 100.0, whereas wallsOpacity starts at 1.0 and is not reset
        // here.
        backgroundOpacity = 100.0;
        showScale = false;
        showGrid = false;
        startColor = Color.YELLOW;
        // Takes the JVM's working directory at the moment of the call, so calling defaultSettings
        // later replaces a remembered folder with that directory.
        lastFolder = System.getProperty("user.dir");
        fontType = "System";
        fontSizeSection = 15.0;
        backgroundColor = Color.DARKGRAY;
        // Restores the 10.0 default.
        setFontSize(10.0);
        textColor = Color.WHITESMOKE;
        wallsColor = Color.RED;
        // Sets the colour that both getWallLineColor and getLineWallsColor return.
        wallLineColor = Color.LIGHTGRAY;

        setKmlElevationShift(50.0);

        stationRadiusProperty().set(5.0);
        autoHideText.set(true);
        export3DWallKML.set(false);
        actionDataPaneLockProperty().set(false);
        deactivate3DWallProperty().setValue(false);
        // setValue takes a Number: the Integer 3 is converted with doubleValue(), so stdAzimut
        // becomes 3.0.
        stdAzimutProperty().setValue(3);
        stdDepthProperty().setValue(0.2);
        stdLengthProperty().set(0.02);
        confidenceZonePercentProperty().set(95.0);
        gridSizeProperty().set(3.0);
        useComplexProfileProperty().set(false);
        startFullScreenProperty().set(false);
        penModeProperty().set(false);
        displayLRProfileProperty().set(false);
        
        // Resets the stored text to "None".
        whatsNewVersion = "None";

        // The last reset; cudaDisable is declared above the constructor and is already non-null
        // here.
        cudaDisable.set(false);
    }

    /**
     * Colour fields become text through String.valueOf(Color) and come back through Color.valueOf,
     * which throws IllegalArgumentException on text it can't parse.
     */
    @XmlElement(name="ExportColor")
    public String getExportColor() {return String.valueOf(exportColor);}
    public void setExportColor(String value){this.exportColor=Color.valueOf(value);}

    /**
     * Returns the same text as getWallLineColor; this getter has no matching setter.
     */
    @XmlElement(name="LineWallsColor")
    public String getLineWallsColor(){return String.valueOf(wallLineColor);}
    /**
     * Each of the colour pairs that follow reads and writes its Color field through the same
     * String.valueOf and Color.valueOf conversion.
     */
    @XmlElement(name = "WallsColor")
    public String getWallsColor() {return String.valueOf(wallsColor);}
    public void setWallsColor(String value){this.wallsColor=Color.valueOf(value);}
    @XmlElement(name="TextColor")
    public String getTextColor() {return String.valueOf(textColor);}
    public void setTextColor(String value){this.textColor=Color.valueOf(value);}
    @XmlElement(name="BackGroundColor")
    public String getBackGroundColor() {return String.valueOf(backgroundColor);}
    public void setBackGroundColor(String value){this.backgroundColor=Color.valueOf(value);}
    @XmlElement(name="StartColor")
    public String getStartColor() {return String.valueOf(startColor);}
    public void setStartColor(String value){this.startColor=Color.valueOf(value);}
    @XmlElement(name="LineUniColor")
    public String getLineUniColor() {return String.valueOf(uniColor);}
    public void setLineUniColor(String value){this.uniColor=Color.valueOf(value);}

    /**
     * 95 both from the initialiser and from defaultSettings.
     */
    public double getConfidenceZonePercent() {
        return confidenceZonePercent.get();
    }

    public void setConfidenceZonePercent(double value) {
        this.confidenceZonePercent.set(value);
    }

    public DoubleProperty confidenceZonePercentProperty() {
        return confidenceZonePercent;
    }

    /**
     * 0.02 both from the initialiser and from defaultSettings.
     */
    public double getStdLength() {
        return stdLength.get();
    }

    public void setStdLength(double value) {
        this.stdLength.set(value);
    }

    public DoubleProperty stdLengthProperty() {
        return stdLength;
    }

    public double getStdAzimut() {
        return stdAzimut.get();
    }

    public void setStdAzimut(double value) {
        this.stdAzimut.set(value);
    }

    public DoubleProperty stdAzimutProperty() {
        return stdAzimut;
    }

    public double getStdDepth() {
        return stdDepth.get();
    }

    public void setStdDepth(double value) {
        this.stdDepth.set(value);
    }

    public DoubleProperty stdDepthProperty() {
        return stdDepth;
    }

    public double getGridSize() {
        return gridSize.get();
    }

    public void setGridSize(double value) {
        this.gridSize.set(value);
    }

    public DoubleProperty gridSizeProperty() {
        return gridSize;
    }

    public boolean isDeactivate3DWall() {
        return deactivate3DWall.get();
    }

    public void setDeactivate3DWall(boolean value) {
        this.deactivate3DWall.set(value);
    }

    public BooleanProperty deactivate3DWallProperty() {
        return deactivate3DWall;
    }

    public boolean isUseComplexProfile() {
        return useComplexProfile.get();
    }

    public void setUseComplexProfile(boolean value) {
        this.useComplexProfile.set(value);
    }

    public BooleanProperty useComplexProfileProperty() {
        return useComplexProfile;
    }

    public boolean isStartFullScreen() {
        return startFullScreen.get();
    }

    public void setStartFullScreen(boolean value) {
        this.startFullScreen.set(value);
    }

    public BooleanProperty startFullScreenProperty() {
        return startFullScreen;
    }

    /**
     * Returns the double as stored, for example 1000.0 by default, since defaultSettings never
     * resets it.
     */
    public double getNumberStationDemoBuilder() {
        return this.numberStationDemoBuilder.get();
    }

    public void setNumberStationDemoBuilder(double value) {
        this.numberStationDemoBuilder.set(value);
    }

    public DoubleProperty numberStationDemoBuilderProperty() {
        return this.numberStationDemoBuilder;
    }

    /**
     * @return the sectionAverageLengthDemoBuilder
     */
    public double getSectionAverageLengthDemoBuilder() {
        return sectionAverageLengthDemoBuilder.get();
    }

    /**
     * @param value the sectionAverageLengthDemoBuilder to set
     */
    public void setSectionAverageLengthDemoBuilder(double value) {
        this.sectionAverageLengthDemoBuilder.set(value);
    }

    public DoubleProperty sectionAverageLengthDemoBuilderProperty() {
        return this.sectionAverageLengthDemoBuilder;
    }

    /**
     * @return the shotAverageLengthDemoBuilder
     */
    public double getShotAverageLengthDemoBuilder() {
        return shotAverageLengthDemoBuilder.get();
    }

    /**
     * @param value the shotAverageLengthDemoBuilder to set
     */
    public void setShotAverageLengthDemoBuilder(double value) {
        this.shotAverageLengthDemoBuilder.set(value);
    }

    public DoubleProperty shotAverageLengthDemoBuilderProperty() {
        return this.shotAverageLengthDemoBuilder;
    }

    /**
     * @return the randomness
     */
    public double getRandomnessDemoBuilder() {
        return randomnessDemoBuilder.get();
    }

    /**
     * @param value the randomness to set
     */
    public void setRandomnessDemoBuilder(double value) {
        this.randomnessDemoBuilder.set(value);
    }

    public DoubleProperty randomnessDemoBuilderProperty() {
        return this.randomnessDemoBuilder;
    }

    /**
     * @return the maxDepthDemoBuilder
     */
    public double getMaxDepthDemoBuilder() {
        return maxDepthDemoBuilder.get();
    }

    /**
     * @param value the maxDepthDemoBuilder to set
     */
    public void setMaxDepthDemoBuilder(double value) {
        this.maxDepthDemoBuilder.set(value);
    }

    public DoubleProperty maxDepthDemoBuilderProperty() {
        return this.maxDepthDemoBuilder;
    }

    /**
     * @return the maxLRUDDemoBuilder
     */
    public double getMaxLRUDDemoBuilder() {
        return maxLRUDDemoBuilder.get();
    }

    /**
     * @param value the maxLRUDDemoBuilder to set
     */
    public void setMaxLRUDDemoBuilder(double value) {
        this.maxLRUDDemoBuilder.set(value);
    }

    public DoubleProperty maxLRUDDemoBuilderProperty() {
        return this.maxLRUDDemoBuilder;
    }

    /**
     * @return true if wallDemoBuilder is not set
     */
    public boolean isNotWallDemoBuilder() {
        // Inverts the stored flag: with the default false this returns true, and after
        // setWallDemoBuilder(true) it returns false.
        return wallDemoBuilder.get()==false;
    }

    /**
     * @param value the wallDemoBuilder to set
     */
    public void setWallDemoBuilder(boolean value) {
        this.wallDemoBuilder.set(value);
    }

    public BooleanProperty wallDemoBuilderProperty() {
        return this.wallDemoBuilder;
    }


    //***************************************//
    //Carto setting
    //****************************************//
    //Carto style
    private double cartoStyleStrokeThickness=2;
    /**
     * The carto style values are plain fields with no property, so nothing can bind to them or be
     * notified when they change, and defaultSettings never resets them; the stroke thickness
     * starts at 2.
     */
    public double getCartoStyleStrokeThickness() {return cartoStyleStrokeThickness;}
    public void setCartoStyleStrokeThickness(double cartoStyleStrokeThickness) {this.cartoStyleStrokeThickness = cartoStyleStrokeThickness;}

    /**
     * Held as a private Color marked transient; the String pair below carries it as text, parsing
     * with Color.valueOf on the way in.
     */
    @XmlTransient
    private Color cartoStyleStrokeColor=Color.BLACK;
    public String getCartoStyleStrokeColor() {return String.valueOf(cartoStyleStrokeColor);}
    public void setCartoStyleStrokeColor(String cartoStyleStrokeColor) {this.cartoStyleStrokeColor = Color.valueOf(cartoStyleStrokeColor);}

    @XmlTransient
    private Color cartoStyleFillColor=Color.BLACK;
    public String getCartoStyleFillColor() {return String.valueOf(cartoStyleFillColor);}
    public void setCartoStyleFillColor(String cartoStyleFillColor) {this.cartoStyleFillColor = Color.valueOf(cartoStyleFillColor);}

    /**
     * Starts at 100; the setter stores whatever value it is given without a range check.
     */
    private double cartoStyleOpacity=100;
    public double getCartoStyleOpacity() {return cartoStyleOpacity;}
    public void setCartoStyleOpacity(double cartoStyleOpcaity) {this.cartoStyleOpacity = cartoStyleOpcaity;}

    /**
     * Starts as an empty list; the getter returns this same list and the setter keeps the caller's
     * list reference, so changes made through either side are seen by every holder.
     */
    private List<Double> cartoStyleDashArray=new ArrayList<>();
    public List<Double> getCartoStyleDashArray() {return cartoStyleDashArray;}
    public void setCartoStyleDashArray(List<Double> cartoStyleDashArray) {this.cartoStyleDashArray = cartoStyleDashArray;}

    public BooleanProperty relativeSizeCartoProperty() {return relativeSizeCarto;}
    public boolean isRelativeSizeCarto() {return relativeSizeCarto.get();}
    public void setRelativeSizeCarto(boolean value) {relativeSizeCarto.set(value);}

    public boolean isUseLayerStyle() {return useLayerStyle.get();}
    public void setUseLayerStyle(boolean value) {useLayerStyle.set(value);}
    public BooleanProperty useLayerStyleProperty() {return useLayerStyle;}

    /**
     * The three carto colours below use the same String conversion as the display colours, and
     * their setters throw IllegalArgumentException on unparsable text.
     */
    @XmlElement(name="ConstraintColor")
    public String getConstraintColor() {return String.valueOf(constraintColor);}
    public void setConstraintColor(String constraintColor) {this.constraintColor=Color.valueOf(constraintColor);}

    @XmlElement(name="GripColor")
    public String getGripColor() {return String.valueOf(gripColor);}
    public void setGripColor(String gripColor) {this.gripColor=Color.valueOf(gripColor);}

    @XmlElement(name="magnetColor")
    public String getMagnetColor() {return String.valueOf(magnetColor);}
    public void setMagnetColor(String magnetColor) {this.magnetColor=Color.valueOf(magnetColor);}

    /**
     * Starts at 1.0 and is not reset by defaultSettings.
     */
    public double getCartoGripGlobalSize() {return cartoGripGlobalSize.get();}
    public void setCartoGripGlobalSize(double cartoGripGlobalSize) {this.cartoGripGlobalSize.set(cartoGripGlobalSize);}
    public DoubleProperty cartoGripGlobalSizeProperty() {return cartoGripGlobalSize;}

    public DoubleProperty kmlElevationShiftProperty() {return kmlElevationShift;}
    /**
     * Not final, unlike the properties declared at the top; defaultSettings resets it to false.
     */
    private BooleanProperty export3DWallKML = new SimpleBooleanProperty(false);
    public BooleanProperty export3DWallKMLProperty() {return export3DWallKML;}

    /**
     * Starts true and is not reset by defaultSettings.
     */
    private BooleanProperty dynamicSatImageLoad = new SimpleBooleanProperty(true);
    public boolean isDynamicSatImageLoad() {return dynamicSatImageLoad.get();}
    public void setDynamicSatImageLoad(boolean dynamicSatImageLoad) {this.dynamicSatImageLoad.set(dynamicSatImageLoad);}
    public BooleanProperty dynamicSatImageLoadProperty() {return dynamicSatImageLoad;}

    /**
     * Returns the property object itself, not its value; isUseUTMforOBJExport, the property
     * accessor and the setter all go through this method.
     */
    public BooleanProperty getUseUTMforOBJExport() {return useUTMforOBJExport;}
    public void setUseUTMforOBJExport(boolean useUTMforOBJExport) {this.getUseUTMforOBJExport().set(useUTMforOBJExport);}

    /**
     * Starts at 1 and is not reset by defaultSettings.
     */
    private DoubleProperty wallLineSize = new SimpleDoubleProperty(1);
    public double getWallLineSize() {
        return wallLineSize.get();
    }
    public void setWallLineSize(double wallLineSize) {
        this.wallLineSize.set(wallLineSize);
    }
    public DoubleProperty wallLineSizeProperty() {
        return wallLineSize;
    }
}
