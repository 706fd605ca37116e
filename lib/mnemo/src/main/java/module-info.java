/** Reads the sections and shots of the survey device, from its serial port or a dump file. */
module com.garribex.mnemo {
    // jSerialComm gives the port access; java.logging carries the warnings.
    requires com.fazecast.jSerialComm;
    requires java.logging;
    exports com.garribex.mnemo;
}
