package com.garribex.cavelib.carto;

import com.garribex.cavelib.component.corridor.HermiteSpline;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

/**
 * Path drawing a cubic Hermite spline through control points with their in and out tangents. A
 * Hermite segment from p0 (tangent m0) to p1 (tangent m1) is the Bezier curve with control points
 * p0 + m0/3 and p1 - m1/3.
 */
public class HermiteSplineWithTangent extends Path {

    /**
     * Number of samples per segment used when measuring distances and when listing points along
     * the spline.
     */
    private static final int SAMPLES_PER_SEGMENT = 16;

    private List<Point2D> points = List.of();
    private List<Point2D> inTangents = List.of();
    private List<Point2D> outTangents = List.of();
    private boolean closed;

    /** Rebuilds the path through the given points. */
    public void setControlPoints(List<Point2D> points, List<Point2D> inTangents, List<Point2D> outTangents, boolean closed) {
        // These copies are kept for hit-testing, so later changes to the caller's lists have no
        // effect. List.copyOf throws on null elements.
        this.points = List.copyOf(points);
        this.inTangents = List.copyOf(inTangents);
        this.outTangents = List.copyOf(outTangents);
        this.closed = closed;
        getElements().clear();
        // No points gives an empty path, and a single point gives only a MoveTo.
        if (points.isEmpty()) {
            return;
        }
        getElements().add(new MoveTo(points.get(0).getX(), points.get(0).getY()));
        for (int i = 0; i < segmentCount(); i++) {
            // On the closing segment of a closed spline, j wraps back to 0.
            int j = (i + 1) % points.size();
            // The Bezier controls come from the Hermite tangents. For example, p0 (0,0) with out
            // tangent (3,0) gives c1 (1,0).
            Point2D c1 = points.get(i).add(outTangents.get(i).multiply(1 / 3.0));
            Point2D c2 = points.get(j).subtract(inTangents.get(j).multiply(1 / 3.0));
            getElements().add(new CubicCurveTo(c1.getX(), c1.getY(), c2.getX(), c2.getY(), points.get(j).getX(), points.get(j).getY()));
        }
        if (closed && points.size() > 1) {
            getElements().add(new ClosePath());
        }
    }

    private int segmentCount() {
        // A closed spline has one segment per point, the last returning to the first. An open one
        // has one fewer. A single point has no segment either way.
        return closed && points.size() > 1 ? points.size() : Math.max(0, points.size() - 1);
    }

    /**
     * Index of the control point starting the segment nearest to the given point, i.e. the control
     * point after which a new one at that place belongs.
     */
    public int getInControlPointIndex(Point2D point) {
        // Stays 0 when there is no segment.
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < segmentCount(); i++) {
            int j = (i + 1) % points.size();
            // Both ends are sampled, so there are 17 points per segment. Only a strictly smaller
            // distance wins, so on a tie the earlier segment is kept.
            for (int k = 0; k <= SAMPLES_PER_SEGMENT; k++) {
                double d = evaluate(points.get(i), outTangents.get(i), points.get(j), inTangents.get(j),
                        (double) k / SAMPLES_PER_SEGMENT).distance(point);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = i;
                }
            }
        }
        return best;
    }

    /** Point at parameter t (0 to 1) of the Hermite segment from p0 to p1. */
    static Point2D evaluate(Point2D p0, Point2D m0, Point2D p1, Point2D m1, double t) {
        Point3D q = HermiteSpline.interpolate(in3D(p0), in3D(m0), in3D(p1), in3D(m1), t);
        return new Point2D(q.getX(), q.getY());
    }

    private static Point3D in3D(Point2D p) {
        return new Point3D(p.getX(), p.getY(), 0);
    }

    /** Points along the whole spline, SAMPLES_PER_SEGMENT per segment. */
    static List<Point2D> sample(List<Point2D> points, List<Point2D> inTangents, List<Point2D> outTangents, boolean closed) {
        List<Point2D> out = new ArrayList<>();
        if (points.isEmpty()) {
            return out;
        }
        out.add(points.get(0));
        // The empty case has returned above, so this is never negative.
        int segments = closed && points.size() > 1 ? points.size() : points.size() - 1;
        for (int i = 0; i < segments; i++) {
            int j = (i + 1) % points.size();
            // k starts at 1 because each segment's start is already in the list, so no point
            // repeats. For example, 3 points on a closed spline give 1 + 3 × 16 = 49 points, the
            // last being the first point again.
            for (int k = 1; k <= SAMPLES_PER_SEGMENT; k++) {
                out.add(evaluate(points.get(i), outTangents.get(i), points.get(j), inTangents.get(j), (double) k / SAMPLES_PER_SEGMENT));
            }
        }
        return out;
    }
}
