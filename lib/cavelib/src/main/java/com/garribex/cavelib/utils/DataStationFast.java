package com.garribex.cavelib.utils;

import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;

import javafx.geometry.Point3D;

/**
 * A shot reduced to what the position computation needs: IDs, type, length, true azimuth (the
 * recorded azimuth plus the declination applied to it) and the depths at both ends.
 */
public final class DataStationFast {
    public final int ID;
    public final int fromID;
    public final int closureToID;
    public final TypeShot type;
    public final double length;
    public final double azimuth;
    public final double depth;
    public final double fromDepth;

    /**
     * @param fromDepth   the depth of the FROM station
     * @param declination degrees added to the recorded azimuth (0 for geographic azimuths)
     */
    public DataStationFast(SurveyData shot, double fromDepth, double declination) {
        this.ID = shot.getID();
        this.fromID = shot.getFromID();
        this.closureToID = shot.getClosureToID();
        // valueOf throws for a null or unknown type name.
        this.type = TypeShot.valueOf(shot.getType());
        this.length = shot.getLength();
        // The sum is not wrapped into 0..360; sin and cos do not need it.
        this.azimuth = shot.getAzimut() + declination;
        this.depth = shot.getDepth();
        this.fromDepth = fromDepth;
    }

    /**
     * The displacement from the FROM station to the TO station (x east, y south, z up), zero for a
     * START. The depth change is -(depth - fromDepth); the rest of the length is horizontal, along
     * the azimuth (none when the depth change exceeds the length).
     */
    public Point3D getVector() {
        // Depth grows downwards, so the rise is fromDepth - depth: from 10 to 13 gives -3.
        return type == TypeShot.START ? Point3D.ZERO : vector(length, azimuth, fromDepth - depth);
    }

    /**
     * The displacement of a shot of this length, azimuth (degrees) and rise dz: dz up, the rest of
     * the length horizontal along the azimuth (none when dz exceeds the length).
     */
    public static Point3D vector(double length, double azimuth, double dz) {
        // Length 5 with rise 3 gives horizontal 4. When the rise exceeds the length, the
        // horizontal part is 0 and the vertical part stays the full rise.
        double horizontal = Math.sqrt(Math.max(0, length * length - dz * dz));
        double az = Math.toRadians(azimuth);
        // Azimuth 0 points to -y, north, because y points south.
        return new Point3D(horizontal * Math.sin(az), -horizontal * Math.cos(az), dz);
    }
}
