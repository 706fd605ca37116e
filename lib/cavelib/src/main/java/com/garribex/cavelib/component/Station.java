package com.garribex.cavelib.component;

import com.garribex.cavelib.api.StationInterface;

import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

/**
 * A computed station: the TO end of a shot. Its position is in the survey's unit, relative to its
 * start IDStart (x east, y south, z up, so z is minus the depth). Latitude, longitude and absolute
 * elevation (metres) are filled by CaveFile.getGeoCoordinateList. IDStation is -1 for "none".
 */
public class Station implements StationInterface {
    /**
     * Position, latitude, longitude and elevation stay at zero until computed.
     */
    public int IDStation = -1;
    public int IDStart = -1;
    public String name = "";
    public String section = "";
    /**
     * Blue matches the default colour of a new shot.
     */
    public Color color = Color.BLUE;
    public boolean locked;
    public Point3D position = Point3D.ZERO;
    public double latitude;
    public double longitude;
    public double absoluteElevation;

    @Override
    public int getID() {
        return IDStation;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public double getAbsoluteElevation() {
        return absoluteElevation;
    }
}
