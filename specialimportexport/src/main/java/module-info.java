/**
 * Declares the plugin module, which needs the plugin API, the cave library API and JavaFX
 * controls, and registers the two exporters and the JDZ CSV importer as service providers.
 */
module com.garribex.ariane.plugin.specialimportexport {

    requires com.garribex.ariane.plugin.api;
    requires com.garribex.cavelib.api;
    requires javafx.controls;
    requires java.prefs;
    requires java.xml;


    provides com.garribex.ariane.plugin.api.ExportPlugin
            with com.garribex.ariane.plugin.specialexport.DATExportPlugin, com.garribex.ariane.plugin.specialexport.StationCoordinateExportPlugin;

    provides com.garribex.ariane.plugin.api.ImportPlugin
            with com.garribex.ariane.plugin.specialimport.JDZCSVImport;
}
