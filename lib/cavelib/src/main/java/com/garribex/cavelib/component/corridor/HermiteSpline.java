package com.garribex.cavelib.component.corridor;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

/**
 * A path through points along a cubic Hermite spline, each point with its own tension (the
 * tangent there is the Catmull-Rom tangent times the tension: 0 gives straight segments, 1 the
 * Catmull-Rom curve, 2 a rounder one) and a common bias (-1 to 1, tangents leaning on the
 * incoming or the outgoing side). The curve is drawn as straight pieces, step being the spline
 * parameter step on each segment (0.005: 200 pieces). The static methods serve the corridor
 * building too.
 */
public class HermiteSpline extends Path {

    /**
     * @param filled when true, the inside of the path is painted with the stroke paint
     */
    public HermiteSpline(Point2D[] points, double bias, double[] tensions, boolean closed, boolean filled, double step) {
        // Only an empty point array gives no samples, and then the path has no elements at all.
        List<Point2D> samples = sample(points, bias, tensions, closed, step);
        if (!samples.isEmpty()) {
            getElements().add(new MoveTo(samples.get(0).getX(), samples.get(0).getY()));
            samples.stream().skip(1).forEach(p -> getElements().add(new LineTo(p.getX(), p.getY())));
            if (closed) {
                getElements().add(new ClosePath());
            }
        }
        if (filled) {
            // The fill is bound rather than copied, so a later stroke change repaints the inside
            // too. While bound, setFill throws.
            fillProperty().bind(strokeProperty());
        } else {
            setFill(null);
        }
    }

    /**
     * Points along the spline through the given points, every step of the parameter of each
     * segment, ending on the last point (the first again when closed, not repeated). A missing
     * tension is 1.
     */
    public static List<Point2D> sample(Point2D[] points, double bias, double[] tensions, boolean closed, double step) {
        List<Point2D> result = new ArrayList<>();
        int n = points.length;
        if (n < 2) {
            // Zero or one point makes no curve: the points come back as they are.
            result.addAll(List.of(points));
            return result;
        }
        // A step outside (0, 1] falls back to 0.05, which is 20 pieces per segment.
        double dt = step > 0 && step <= 1 ? step : 0.05;
        // A step that does not divide 1 rounds up: 0.3 gives 4 pieces of 0.25. The 1e-9 keeps
        // 0.005 at 200 pieces when 1 / step lands a hair above 200.
        int pieces = (int) Math.ceil(1 / dt - 1e-9);
        // z is 0 so the 3D tangent and interpolate serve the 2D curve.
        Point3D[] p = new Point3D[n];
        Point3D[] m = new Point3D[n];
        for (int i = 0; i < n; i++) {
            p[i] = new Point3D(points[i].getX(), points[i].getY(), 0);
        }
        for (int i = 0; i < n; i++) {
            // Closed paths wrap around. An open end gets a null neighbour, which tangent mirrors.
            Point3D previous = closed || i > 0 ? p[(i - 1 + n) % n] : null;
            Point3D next = closed || i < n - 1 ? p[(i + 1) % n] : null;
            m[i] = tangent(previous, p[i], next, bias, tensions != null && i < tensions.length ? tensions[i] : 1);
        }
        // A closed path has one more segment, from the last point back to the first.
        int segments = closed ? n : n - 1;
        for (int i = 0; i < segments; i++) {
            int j = (i + 1) % n;
            // k stops before pieces, so t never reaches 1. Each segment's end is the next one's
            // start and is not added twice.
            for (int k = 0; k < pieces; k++) {
                Point3D q = interpolate(p[i], m[i], p[j], m[j], (double) k / pieces);
                result.add(new Point2D(q.getX(), q.getY()));
            }
        }
        if (!closed) {
            // An open path ends exactly on the last input point, not on an interpolated copy.
            result.add(points[n - 1]);
        }
        return result;
    }

    /**
     * The tangent at point p between its neighbours; a missing neighbour (null, at an open end)
     * is taken as the other one mirrored through p.
     */
    public static Point3D tangent(Point3D previous, Point3D p, Point3D next, double bias, double tension) {
        // A lone point with no neighbour has no direction, so its tangent is zero.
        if (previous == null && next == null) {
            return Point3D.ZERO;
        }
        // Mirroring example: p (1, 0) with next (3, 0) gives before (-1, 0). With bias 0 and
        // tension 1 the tangent is (2, 0).
        Point3D before = previous != null ? previous : p.multiply(2).subtract(next);
        Point3D after = next != null ? next : p.multiply(2).subtract(previous);
        // Bias 0 gives (after - before) / 2, the Catmull-Rom tangent. Bias 1 uses only the
        // incoming side, -1 only the outgoing side.
        return p.subtract(before).multiply((1 + bias) / 2).add(after.subtract(p).multiply((1 - bias) / 2))
                .multiply(tension);
    }

    /** The point at parameter t (0 to 1) of the Hermite segment from p0 (tangent m0) to p1 (tangent m1). */
    public static Point3D interpolate(Point3D p0, Point3D m0, Point3D p1, Point3D m1, double t) {
        // Hermite basis. t = 0 gives exactly p0 and t = 1 exactly p1, whatever the tangents.
        double t2 = t * t, t3 = t2 * t;
        return p0.multiply(2 * t3 - 3 * t2 + 1).add(m0.multiply(t3 - 2 * t2 + t))
                .add(p1.multiply(-2 * t3 + 3 * t2)).add(m1.multiply(t3 - t2));
    }
}
