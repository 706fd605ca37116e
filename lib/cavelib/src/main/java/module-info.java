/**
 * The survey library: survey data, the stations computed from it, geography and cartography.
 */
module com.garribex.cavelib {
    // Modules that read this one also read the transitive modules, without requiring them.
    requires transitive com.garribex.typedef;
    requires transitive com.garribex.cavelib.api;
    requires com.garribex.IGRF;
    requires transitive javafx.controls;
    requires transitive jakarta.xml.bind;
    requires commons.math3;
    requires org.apache.poi.ooxml;

    exports com.garribex.cavelib;
    exports com.garribex.cavelib.aggregator;
    exports com.garribex.cavelib.carto;
    exports com.garribex.cavelib.component;
    exports com.garribex.cavelib.component.corridor;
    exports com.garribex.cavelib.exceptions;
    exports com.garribex.cavelib.task;
    exports com.garribex.cavelib.graph;
    exports com.garribex.cavelib.utils;

    // JAXB reads and writes the survey (TML) through these classes.
    opens com.garribex.cavelib.aggregator to jakarta.xml.bind;
    opens com.garribex.cavelib.carto to jakarta.xml.bind;
    opens com.garribex.cavelib.component to jakarta.xml.bind;
    // io is opened for JAXB reflection but not exported, so its types stay out of the API.
    opens com.garribex.cavelib.io to jakarta.xml.bind;
}
