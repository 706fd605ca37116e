/**
 * Declares the plugin module, the modules it depends on, and offers the ENC2v2 CSV importer as an
 * ImportPlugin service.
 */
module com.garribex.ariane.plugin.ENC2Import {
    requires com.garribex.ariane.plugin.api;
    requires com.garribex.cavelib.api;
    requires javafx.controls;
    requires java.prefs;
    requires java.xml;


    // Without this clause, ServiceLoader lookups for ImportPlugin would not find the importer.
    provides com.garribex.ariane.plugin.api.ImportPlugin
            with com.garribex.ariane.plugin.ENC2Import.ENC2v2ImportPlugin;

}
