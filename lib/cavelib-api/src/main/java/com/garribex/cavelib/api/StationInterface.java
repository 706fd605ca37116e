package com.garribex.cavelib.api;

/**
 * A computed station with its geographic position.
 */
public interface StationInterface {
    int getID();

    double getLatitude();

    double getLongitude();

    double getAbsoluteElevation();
}
