/**
 * Ariane core module
 */
module com.garribex.ariane {
    //Controll module
    requires com.garribex.controls;
    
    //Logic module   
    requires com.garribex.cavelib;
    // The following requires lines make these modules readable here.
    requires com.garribex.licensing;
    requires com.garribex.maptile;
    
    requires com.garribex.typedef;
    requires com.garribex.mnemo;
    
    //Graph module
    requires com.garribex.graph;
    
    //Plugin api
    requires com.garribex.ariane.plugin.api;
    
    //JavaFX module
    requires javafx.fxml;
    requires javafx.web;
    requires javafx.swing; 
    requires javafx.controls;
    requires javafx.media;
    
    // JavaFX creates the Application subclass by reflection, so this package must be exported to
    // javafx.graphics.
    exports com.garribex.ariane to javafx.graphics;
    // Opened so FXMLLoader can inject fields into the controllers and call their handlers.
    opens com.garribex.ariane.controller to javafx.fxml;
    // JAXB needs reflective access here to unmarshal RecentProjects in CoreContext.
    opens com.garribex.ariane.controller.utils to javafx.fxml, javafx.base, jakarta.xml.bind;
    // Lets JAXB read and write Settings, which CoreContext saves to and loads from the
    // displaysettings file.
    opens com.garribex.ariane to jakarta.xml.bind;
    requires jakarta.xml.bind;
    requires java.logging;
    // Needed for the Preferences node that Ariane.start uses to track the last version seen.
    requires java.prefs;
    requires com.garribex.cavelib.api;    
    requires com.garribex.obj;
    requires com.garribex.cuda;
    requires com.garribex.linkedmedia;
    
    //Declinaison compute
    requires com.garribex.IGRF;   
    
    requires java.net.http;
    
    //Addons
    uses com.garribex.ariane.plugin.api.TranslationPlugin;
    // Each uses clause lets ServiceLoader calls in this module look up providers of that plugin
    // service type.
    uses com.garribex.ariane.plugin.api.ExportPlugin;
    uses com.garribex.ariane.plugin.api.ImportPlugin; 
    uses com.garribex.ariane.plugin.api.DataServerPlugin;
}
