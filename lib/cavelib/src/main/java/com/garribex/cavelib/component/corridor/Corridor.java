package com.garribex.cavelib.component.corridor;

/**
 * The 3D wall of the passage along the shot from fromID to IDStation, as a triangle mesh: points
 * holds x, y, z of each vertex (frame of the first start: x east, y south, z up, survey unit), in
 * rings of the same size from the FROM station to the TO station; faces holds three vertex
 * indexes per triangle.
 */
public class Corridor {
    public final int fromID;
    public final int IDStation;
    /**
     * Three floats per vertex, so vertex i starts at index 3 * i.
     */
    public final float[] points;
    /**
     * Values are vertex numbers, not float offsets: vertex v is at points[3 * v].
     */
    public final int[] faces;

    public Corridor(int fromID, int IDStation, float[] points, int[] faces) {
        this.fromID = fromID;
        this.IDStation = IDStation;
        this.points = points;
        this.faces = faces;
    }
}
