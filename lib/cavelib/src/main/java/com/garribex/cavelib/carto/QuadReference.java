package com.garribex.cavelib.carto;

import java.util.Objects;

import javafx.geometry.Point2D;

/**
 * A quadrilateral frame (corners clockwise from the top left) used to carry points from one frame
 * to another, e.g. when a selection rectangle is moved or resized.
 */
public final class QuadReference {

    private final Point2D topLeft;
    private final Point2D topRight;
    private final Point2D bottomRight;
    private final Point2D bottomLeft;

    public QuadReference(Point2D topLeft, Point2D topRight, Point2D bottomRight, Point2D bottomLeft) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft = bottomLeft;
    }

    /** Axis-aligned frame spanned by two opposite corners. */
    public static QuadReference of(Point2D a, Point2D b) {
        double minX = Math.min(a.getX(), b.getX()), maxX = Math.max(a.getX(), b.getX());
        double minY = Math.min(a.getY(), b.getY()), maxY = Math.max(a.getY(), b.getY());
        return new QuadReference(new Point2D(minX, minY), new Point2D(maxX, minY), new Point2D(maxX, maxY), new Point2D(minX, maxY));
    }

    /**
     * Maps a point given in this frame to the same relative place in the target frame. A degenerate
     * axis of this frame keeps the coordinate along it, shifted like the top left corner.
     */
    public Point2D transform(Point2D p, QuadReference target) {
        // Solves p = topLeft + u·e1 + v·e2. Only three corners of this frame are used, so it is
        // treated as a parallelogram.
        Point2D e1 = topRight.subtract(topLeft);
        Point2D e2 = bottomLeft.subtract(topLeft);
        Point2D d = p.subtract(topLeft);
        double det = e1.getX() * e2.getY() - e1.getY() * e2.getX();
        // Zero width, zero height or parallel edges leave no inverse, so the point is only
        // shifted.
        if (Math.abs(det) < 1e-12) {
            return p.add(target.topLeft.subtract(topLeft));
        }
        double u = (d.getX() * e2.getY() - d.getY() * e2.getX()) / det;
        double v = (e1.getX() * d.getY() - e1.getY() * d.getX()) / det;
        Point2D t = target.topLeft;
        Point2D f1 = target.topRight.subtract(t);
        Point2D f2 = target.bottomLeft.subtract(t);
        // The bilinear term is zero when the target is a parallelogram. Example: in (0,0)-(10,10),
        // p = (5,5) gives u = v = 0.5 and maps into (0,0)-(20,10) as (10,5).
        Point2D twist = target.bottomRight.subtract(target.topRight).subtract(target.bottomLeft).add(t);
        return t.add(f1.multiply(u)).add(f2.multiply(v)).add(twist.multiply(u * v));
    }

    @Override
    public boolean equals(Object o) {
        // Exact coordinate comparison, since frames are used as HashMap keys.
        return o instanceof QuadReference q && topLeft.equals(q.topLeft) && topRight.equals(q.topRight)
                && bottomRight.equals(q.bottomRight) && bottomLeft.equals(q.bottomLeft);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topLeft, topRight, bottomRight, bottomLeft);
    }
}
