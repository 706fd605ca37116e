module com.garribex.licensing {
    requires com.garribex.typedef;
    requires java.logging;
    requires java.net.http;
    exports com.garribex.licensing;
}
