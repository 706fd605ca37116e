/** Links between a video of a survey and the stations seen in it. */
module com.garribex.linkedmedia {
    requires transitive javafx.base;
    requires transitive jakarta.xml.bind;
    requires java.logging;
    exports com.garribex.linkedvideo;
    opens com.garribex.linkedvideo to jakarta.xml.bind;
}
