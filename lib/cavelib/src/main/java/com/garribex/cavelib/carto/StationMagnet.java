package com.garribex.cavelib.carto;

import javafx.geometry.Point2D;

/**
 * Magnet on a survey station: the constraint tool starts from it and drawings can snap to it.
 */
public class StationMagnet extends Magnet {

    private final int stationID;

    public StationMagnet(Point2D center, int stationID) {
        // The supplier always returns the point given here, so the magnet stays put even if its
        // station later moves.
        super(null, () -> center, ElementType.STATIONMAGNET);
        this.stationID = stationID;
        // a station magnet belongs to no element: it stands as its own owner
        setParent(this);
    }

    public int getStationID() {
        return stationID;
    }
}
