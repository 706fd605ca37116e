/*
 * Holds shared constants: the map scale ladder and zoom factors, uppercase label strings, 3D
 * timing and material values, measurement symbols, and the FileChooser extension filters that open
 * and save dialogs can offer. Every member is static and final, and the filters are built once
 * when the class is first initialized. Ariane.start uses VERSION_KEY and the what's-new address so
 * that the release notes open once for each new version number.
 */
package com.garribex.ariane;

import javafx.stage.FileChooser;

/**
 * Constants of Ariane
 */

public final class Constant {

    /**
     * Twenty-five scale denominators in strictly falling order, from 1000000 at index 0 down to 1
     * at index 24, so a higher index always means a larger scale.
     */
    public static final int[] SCALE_STEPS = {1000000, 500000, 200000, 100000, 50000, 20000,
        10000, 5000, 2000, 1000, 750, 500, 300, 250, 200, 150, 100, 75,
        50, 25, 20, 15, 10, 5, 1};

    /**
     * Multiplier above 1 for one zoom step; for example, 100 times 1.35 gives 135, and two steps
     * give a factor of about 1.82.
     */
    public static final double ZOOM_FACTOR = 1.35;

    /**
     * Uppercase label strings; several share an uppercase verb form such as IMPORTING or BUILDING.
     */
    public static final String START_TYPE_CHOOSE = "<CHOOSE TYPE>";
    public static final String START_TYPE_GPS = "DEFINED BY GPS COORDINATES";
    public static final String START_TYPE_OTHER_SECTION = "STARTING FROM OTHER SECTION";
    public static final String IMPORTING_TMLV2 = "IMPORTING TML v2";
    public static final String BUILDING_PROFILES = "CORRIDORS";
    public static final String BUILDING_EOL_DISTANCE = "EOL DISTANCES";
    public static final String BUILDING_REMOTENESS = "REMOTENESS";
    public static final String BUILDING_DISTANCEDEPTHPROFILE = "PROFILE";
    public static final String GARRIBEX = "www.cave-survey.example";
    public static final String CLOSING_LOOPS = "CLOSING L/C";
    /**
     * The duration here and at MOVE_LOOKAT3D_DURATION are plain doubles with no unit attached.
     */
    public static final double ZOOM3D_DURATION = 200.0;
    public static final double ZOOM3D_FACTOR = 0.75;
    public static final double MOVE_LOOKAT3D_DURATION = 300.0;
    public static final double MATERIAL_SPECULAR_POWER = 10.0;
    public static final String BUILDING_DENSITY_GRAPH = "CONFIDENCE ZONE";
    public static final String REPORT = "REPORT";
    public static final String DRAWING3DMAP = "DRAWING 3D MAP";
    public static final String STATISTICS = "STATISTICS";
    public static final String DRAWING_MAP = "DRAWING MAP";
    public static final String FILL_SECTION_NAME = "FILL SECTION NAME";
    public static final double CARTO_SELECTED_OPACITY = 0.8;
    public static final String NOT_ALLOWED = "NOT ALLOWED";
    public static final String BUILDING_CONSTRAINTS = "APPLYING CONSTRAINTS";

    /**
     * A long value (300L), so it compares directly with long counts without a cast.
     */
    public static final long MAXDISPLAYEDMAGNETS = 300L;
    public static final String IMPORTING_SRV = "IMPORTING SRV";

    //File extension
    public static final FileChooser.ExtensionFilter EXTFILTER_DMP
            = new FileChooser.ExtensionFilter("DMP Files", "*.dmp");
    /**
     * This filter and EXTFILTER_TML_TMLU share the description "Ariane TML Files", but only the
     * combined filter also matches *.tmlu.
     */
    public static final FileChooser.ExtensionFilter EXTFILTER_TML
            = new FileChooser.ExtensionFilter("Ariane TML Files", "*.tml");
    public static final FileChooser.ExtensionFilter EXTFILTER_TMLU
            = new FileChooser.ExtensionFilter("Ariane TMLU Files", "*.tmlu");
    public static final FileChooser.ExtensionFilter EXTFILTER_SVG
            = new FileChooser.ExtensionFilter("SVG Files", "*.svg");
    public static final FileChooser.ExtensionFilter EXTFILTER_MAK
            = new FileChooser.ExtensionFilter("Compass MAK Files", "*.mak");
    public static final FileChooser.ExtensionFilter EXTFILTER_CSV
            = new FileChooser.ExtensionFilter("CSV Files", "*.csv");
    public static final FileChooser.ExtensionFilter EXTFILTER_HTML
            = new FileChooser.ExtensionFilter("HTML Files", "*.html");
    public static final FileChooser.ExtensionFilter EXTFILTER_OBJ
            = new FileChooser.ExtensionFilter("3D OBJ Files", "*.obj");
    public static final FileChooser.ExtensionFilter EXTFILTER_PNG
            = new FileChooser.ExtensionFilter("PNG Image Files", "*.png");
    public static final FileChooser.ExtensionFilter EXTFILTER_GIF
            = new FileChooser.ExtensionFilter("GIF Image Files", "*.gif");
    public static final FileChooser.ExtensionFilter EXTFILTER_JPEG
            = new FileChooser.ExtensionFilter("JPEG Images", "*.jpg");
    public static final FileChooser.ExtensionFilter EXTFILTER_BMP
            = new FileChooser.ExtensionFilter("Bitmap Images", "*.bmp");   
    /**
     * One filter holding two patterns, so a single choice shows both .avi and .mp4 files.
     */
    public static final FileChooser.ExtensionFilter EXTFILTER_VIDEO
            = new FileChooser.ExtensionFilter("AVI,MP4 Videos", "*.avi", "*.mp4");
    /**
     * Negative sentinel (-1.0) kept apart from real positions.
     */
    public static final double NOT_DEFINED_POSITION = -1;
    public static final double AUTOROTATION_3D = 15000.0;
    /**
     * Single-character symbols that label degrees, length, depth and EOL values.
     */
    public static final String DEGRECHAR = "°";
    public static final String LENGTHCHAR = "↔";
    public static final String DEPTHCHAR = "↓";
    public static final String EOLCHAR = "↨";

    /**
     * Each private string in this group is used only as the description of the public filter that
     * follows it.
     */
    private static final String PLY_CSV = "PLY CSV Convert";
    /**
     * Matches *.csv just as EXTFILTER_CSV does, so in a chooser the two differ only by their
     * description.
     */
    public static final FileChooser.ExtensionFilter EXTFILTER_PLY_CSV
            = new FileChooser.ExtensionFilter(PLY_CSV, "*.csv");

    private static final String ALL_AGGREGATION_MEMBER_TYPE = "Member files";
    /**
     * Six patterns in one filter: .tml, .tmlu, .kml, .obj, .avi and .mp4.
     */
    public static final FileChooser.ExtensionFilter EXTFILTER_ALL_AGGREGATIONSUPPORTED
            = new FileChooser.ExtensionFilter(ALL_AGGREGATION_MEMBER_TYPE, "*.tml", "*.tmlu", "*.kml","*.obj","*.avi","*.mp4");
    
    private static final String ARIANE_TML = "Ariane TML Files";
    public static final FileChooser.ExtensionFilter EXTFILTER_TML_TMLU
            = new FileChooser.ExtensionFilter(ARIANE_TML, "*.tml", "*.tmlu");
    
    private static final String KML_OVERLAY = "KML Overlay Files";
    public static final FileChooser.ExtensionFilter EXTFILTER_KML
            = new FileChooser.ExtensionFilter(KML_OVERLAY, "*.kml");
    
    private static final String COMPASS_DAT = "Compass DAT Files";
    public static final FileChooser.ExtensionFilter EXTFILTER_DAT
            = new FileChooser.ExtensionFilter(COMPASS_DAT, "*.dat");
   
    private static final String TOPO_TRO = "Visual Topo TRO Files";
    public static final FileChooser.ExtensionFilter EXTFILTER_TRO
            = new FileChooser.ExtensionFilter(TOPO_TRO, "*.tro");
    
    private static final String WALL_SRV = "Walls SRV";
    public static final FileChooser.ExtensionFilter EXTFILTER_SRV
            = new FileChooser.ExtensionFilter(WALL_SRV, "*.srv"); 
    
    private static final String WALL_WPJ = "Walls WPJ";
    public static final FileChooser.ExtensionFilter EXTFILTER_WPJ
            = new FileChooser.ExtensionFilter(WALL_WPJ, "*.wpj");
    
    private static final String ARIANE_AGR = "Ariane Agregator File";
    public static final FileChooser.ExtensionFilter EXTFILTER_AGGREGATION
            = new FileChooser.ExtensionFilter(ARIANE_AGR, "*.agr");
    
    private static final String EXCEL_DAT = "Excel XLS Files";
    public static final FileChooser.ExtensionFilter EXTFILTER_XLSX
            = new FileChooser.ExtensionFilter(EXCEL_DAT, "*.xlsx");
    
    /**
     * Opened through HostServices by Ariane.start when the stored version differs from
     * VERSION_NUMBER.
     */
    public static final String HTTP_WWW_GARRIBEX_COM_WHATS_NEW = "http://www.cave-survey.example/whats-new";
    /**
     * Preference key, under the user node for the Ariane class, that holds the last version seen;
     * a missing key reads as "" and so always counts as a new version.
     */
    public static final String VERSION_KEY = "VERSION_KEY";
}
