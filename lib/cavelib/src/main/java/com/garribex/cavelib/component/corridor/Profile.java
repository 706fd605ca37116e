package com.garribex.cavelib.component.corridor;

import javafx.geometry.Point3D;

/**
 * The cross-section of the passage at a station, oriented for the shot from fromID to the station
 * and the shot from the station to toID (-1 when there is none). Points are in the frame of the
 * first start (x east, y south, z up, survey unit): the station, its four walls, and the ring of
 * the wall all around (from the roof, clockwise when looking along the passage). A station with
 * several shots leaving it has one profile for each.
 */
public class Profile {
    public int IDStation;
    /**
     * -1 means there is no incoming shot.
     */
    public int fromID = -1;
    public int toID = -1;
    public Point3D center = Point3D.ZERO;
    public Point3D roofWall = Point3D.ZERO;
    public Point3D bottomWall = Point3D.ZERO;
    public Point3D leftWall = Point3D.ZERO;
    public Point3D rightWall = Point3D.ZERO;
    public Point3D[] ring = new Point3D[0];
    /** The tension of the corridor spline through this profile (1 is neutral). */
    public double tensionCorridor = 1;

    /** True when the passage has no size here: every wall is at the station. */
    public boolean isNullProfile() {
        // In survey units: walls within 1e-9 of the station count as at it.
        double tolerance = 1e-9;
        return roofWall.distance(center) < tolerance && bottomWall.distance(center) < tolerance
                && leftWall.distance(center) < tolerance && rightWall.distance(center) < tolerance;
    }

    /** The area of the cross-section inside the ring. */
    public double getArea() {
        // Fan of triangles from the center. For a flat ring the cross products all point along its
        // normal, so the summed magnitude is twice the area. Example: ring (1,1,0), (-1,1,0),
        // (-1,-1,0), (1,-1,0) around the origin sums to (0,0,8), area 4. An empty ring gives 0.
        Point3D sum = Point3D.ZERO;
        for (int i = 0; i < ring.length; i++) {
            // The modulo pairs the last ring point with the first, closing the outline.
            sum = sum.add(ring[i].subtract(center).crossProduct(ring[(i + 1) % ring.length].subtract(center)));
        }
        return sum.magnitude() / 2;
    }
}
