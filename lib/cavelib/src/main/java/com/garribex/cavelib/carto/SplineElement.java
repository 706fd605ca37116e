package com.garribex.cavelib.carto;

import com.garribex.cavelib.component.corridor.HermiteSpline;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.shape.Polyline;

/**
 * A free curve: a Hermite spline through its grips. While being drawn it is a polyline of the
 * pointer positions (build points), turned into grips by buildOriginalSpline.
 */
public class SplineElement extends Element {

    /**
     * Grips are stored as "grip" elements; build points are never saved.
     */
    @XmlElement(name = "grip")
    private List<SplineGrip> splineGrips = new ArrayList<>();
    @XmlAttribute
    private boolean closed;
    @XmlAttribute
    private int zOrder;
    @XmlTransient
    private List<Point> buildPoints = new ArrayList<>();

    public SplineElement() {
        super(ElementType.SPLINE, true);
    }

    public SplineElement(SplineElement other) {
        super(other);
        closed = other.closed;
        zOrder = other.zOrder;
        // Copied through addGrip so each copied grip has the new spline as parent.
        other.splineGrips.forEach(g -> addGrip(new SplineGrip(g)));
    }

    @Override
    SplineElement copy() {
        return new SplineElement(this);
    }

    @Override
    void afterUnmarshal(Unmarshaller unmarshaller, Object owner) {
        super.afterUnmarshal(unmarshaller, owner);
        // Grip parents are not stored, so they are restored after loading.
        splineGrips.forEach(g -> g.setParent(this));
    }

    private void addGrip(SplineGrip grip) {
        grip.setParent(this);
        splineGrips.add(grip);
    }

    public List<SplineGrip> getSplineGrips() {
        return splineGrips;
    }

    /** The IDs of the grips, which constraints and linked surfaces refer to. */
    @Override
    public List<Integer> getIDs() {
        List<Integer> ids = new ArrayList<>();
        splineGrips.forEach(g -> ids.add(g.getID()));
        return ids;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Opens or closes the curve; the tangents at its two ends are made smooth across the join. */
    public void setClosed(boolean closed) {
        // Set before the tangents, which wrap around the ends only when closed.
        this.closed = closed;
        // With two grips or fewer, the end tangents are left as they are.
        if (splineGrips.size() > 2) {
            buildCatmullRomDerivative(0);
            buildCatmullRomDerivative(splineGrips.size() - 1);
        }
    }

    /**
     * Changes only the flag and leaves the tangents alone.
     */
    void setClosedOutline(boolean closed) {
        this.closed = closed;
    }

    public int getZOrder() {
        return zOrder;
    }

    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    /** Adds a pointer position to the curve being drawn. */
    public void addBuildPoint(Point point) {
        buildPoints.add(point);
    }

    /**
     * Turns the drawn pointer positions into grips: the line is simplified to within about one and a
     * half screen pixels and smooth (Catmull-Rom) tangents are given to every grip.
     */
    public void buildOriginalSpline() {
        List<Point2D> raw = new ArrayList<>();
        for (Point p : buildPoints) {
            // Consecutive duplicate positions are dropped so no segment has zero length.
            if (raw.isEmpty() || !raw.get(raw.size() - 1).equals(p.getPosition())) {
                raw.add(p.getPosition());
            }
        }
        splineGrips.clear();
        // No drawn points leaves the spline without grips.
        if (raw.isEmpty()) {
            return;
        }
        List<Point2D> kept = new ArrayList<>();
        if (raw.size() > 1) {
            // The tolerance is in map units: at display scale 3 it is 0.5. simplify adds only the
            // start of each kept segment, so the last point is added after it.
            simplify(raw, 0, raw.size() - 1, 1.5 / displayScale, kept);
        }
        kept.add(raw.get(raw.size() - 1));
        kept.forEach(p -> addGrip(new SplineGrip(new Point(p), this)));
        // Run only after every grip is in place, since each tangent reads its neighbours.
        for (int i = 0; i < splineGrips.size(); i++) {
            buildCatmullRomDerivative(i);
        }
        // Cleared first so that, with grips present, createMainNode no longer picks the polyline.
        buildPoints.clear();
        buildSpline();
    }

    /** Douglas-Peucker: keeps from..to-1 of the points needed to stay within tolerance. */
    private static void simplify(List<Point2D> pts, int from, int to, double tolerance, List<Point2D> kept) {
        int farthest = -1;
        // Starting at the tolerance means only points strictly beyond it split the segment.
        double max = tolerance;
        Point2D a = pts.get(from), b = pts.get(to);
        for (int i = from + 1; i < to; i++) {
            double d = distanceToSegment(pts.get(i), a, b);
            if (d > max) {
                max = d;
                farthest = i;
            }
        }
        // Each call adds only its from point, so the split point is added once, by the second
        // half.
        if (farthest < 0) {
            kept.add(a);
        } else {
            simplify(pts, from, farthest, tolerance, kept);
            simplify(pts, farthest, to, tolerance, kept);
        }
    }

    private static double distanceToSegment(Point2D p, Point2D a, Point2D b) {
        Point2D ab = b.subtract(a);
        double len2 = ab.dotProduct(ab);
        // A segment whose ends meet, like a stroke that ends where it started, is measured as a
        // point.
        if (len2 == 0) {
            return p.distance(a);
        }
        // t is clamped so that points beyond the ends are measured to the nearest end.
        double t = Math.max(0, Math.min(1, p.subtract(a).dotProduct(ab) / len2));
        return p.distance(a.add(ab.multiply(t)));
    }

    /**
     * Gives the grip at index the Catmull-Rom tangent: half the vector between its neighbours (at
     * an open end, the vector to its only neighbour).
     */
    public void buildCatmullRomDerivative(int index) {
        int n = splineGrips.size();
        if (n < 2 || index < 0 || index >= n) {
            return;
        }
        // On a closed curve the neighbours wrap around: with 5 grips, index 0 takes 4 as previous.
        Point3D previous = closed || index > 0 ? gripPoint((index - 1 + n) % n) : null;
        Point3D next = closed || index < n - 1 ? gripPoint((index + 1) % n) : null;
        Point3D t = HermiteSpline.tangent(previous, gripPoint(index), next, 0, 1);
        Point2D tangent = new Point2D(t.getX(), t.getY());
        // The same tangent in and out keeps the curve smooth through the grip.
        splineGrips.get(index).getTangentGrips().setInTangent(tangent);
        splineGrips.get(index).getTangentGrips().setOutTangent(tangent);
    }

    private Point3D gripPoint(int index) {
        Point2D p = splineGrips.get(index).getPosition();
        return new Point3D(p.getX(), p.getY(), 0);
    }

    /** Rebuilds the drawn curve from the grips (every grip is given this spline as parent). */
    public void buildSpline() {
        splineGrips.forEach(g -> g.setParent(this));
        updateMainNode();
    }

    /**
     * Joins a newly drawn spline to existing ones at the grips it was drawn from (in) and to (out).
     * Drawn from the end of a spline it extends it; drawn from inside it redraws the rest of it;
     * drawn between two grips of one spline it replaces the part between them; drawn between two
     * splines it joins them into the first, leaving the second without grips. Returns the changed
     * splines, empty when nothing could be joined.
     */
    public static List<SplineElement> merge(SplineElement drawn, SplineGrip in, SplineGrip out) {
        // A curve drawn from a grip back to the same grip counts as drawn only from it.
        if (in != null && in == out) {
            out = null;
        }
        List<SplineGrip> middle = new ArrayList<>(drawn.splineGrips);
        // Needs at least two grips and at least one hooked end.
        if (middle.size() < 2 || (in == null && out == null)) {
            return List.of();
        }
        SplineElement a = in == null ? null : (SplineElement) in.getParent();
        SplineElement b = out == null ? null : (SplineElement) out.getParent();
        // After this, in is always on a and, on one spline, comes before out.
        if (b != null && (a == null || a == b && a.splineGrips.indexOf(in) > a.splineGrips.indexOf(out))) {
            // work from the out grip as if the curve had been drawn the other way
            Collections.reverse(middle);
            // Reversing the list alone would leave the tangents pointing backwards.
            middle.forEach(SplineElement::reverseTangents);
            SplineGrip swap = in;
            in = out;
            out = swap;
            SplineElement s = a;
            a = b;
            b = s;
        }
        // The first drawn grip stands for in, which is kept; the last one stands for out, if there
        // is one.
        middle.remove(0);
        if (out != null) {
            middle.remove(middle.size() - 1);
        }
        int i = a.splineGrips.indexOf(in);
        // Drawn from the first grip of another spline, a is reversed so the new part follows its
        // end. A spline joined to itself is not reversed, which keeps in before out.
        if (i == 0 && a.splineGrips.size() > 1 && b != a) {
            a.reverse();
            i = a.splineGrips.size() - 1;
        }
        // Grips after in are dropped, so drawing from inside a spline redraws its rest.
        List<SplineGrip> result = new ArrayList<>(a.splineGrips.subList(0, i + 1));
        result.addAll(middle);
        List<SplineElement> changed = new ArrayList<>(List.of(a));
        if (b == a) {
            // Within one spline, the grips between in and out are replaced by the drawn ones.
            result.addAll(a.splineGrips.subList(a.splineGrips.indexOf(out), a.splineGrips.size()));
        } else if (b != null) {
            int j = b.splineGrips.indexOf(out);
            // When out is the last grip of b, b is reversed so the join goes on to b's other end;
            // a one-grip spline is left as it is.
            if (j == b.splineGrips.size() - 1 && j > 0) {
                b.reverse();
                j = 0;
            }
            result.addAll(b.splineGrips.subList(j, b.splineGrips.size()));
            // b is left without grips, since they now belong to a; it is still returned so its
            // display is rebuilt.
            b.splineGrips.clear();
            changed.add(b);
        }
        // Cleared before re-adding because result also holds a's own grips; addGrip gives b's
        // grips a as parent.
        a.splineGrips.clear();
        result.forEach(a::addGrip);
        int junction = i;
        a.buildCatmullRomDerivative(junction);
        // This is the out grip: with i = 2 and 3 middle grips, index 6. Without an out grip the
        // index equals the grip count and is ignored.
        a.buildCatmullRomDerivative(junction + middle.size() + 1);
        changed.forEach(SplineElement::buildSpline);
        return changed;
    }

    private void reverse() {
        Collections.reverse(splineGrips);
        splineGrips.forEach(SplineElement::reverseTangents);
    }

    private static void reverseTangents(SplineGrip grip) {
        Point2D in = grip.getTangentGrips().getInTangent();
        // Along the reversed curve, the old out tangent, negated, leads in, and the negated in
        // tangent leads out.
        grip.getTangentGrips().setInTangent(grip.getTangentGrips().getOutTangent().multiply(-1));
        grip.getTangentGrips().setOutTangent(in.multiply(-1));
    }

    List<Point2D> gripPositions() {
        return splineGrips.stream().map(Grip::getPosition).toList();
    }

    @Override
    protected boolean isFilled() {
        return closed;
    }

    @Override
    protected Node createMainNode() {
        // A polyline of the pointer positions is shown only while drawing, before any grip exists.
        if (splineGrips.isEmpty() && !buildPoints.isEmpty()) {
            return new Polyline();
        }
        return new HermiteSplineWithTangent();
    }

    @Override
    protected void addHelperNodes(List<Node> nodes) {
        // grips moved here from another spline (a cut) now belong to this one
        splineGrips.forEach(g -> {
            // The parent is reset on every rebuild, since grips cut from another spline still name
            // it.
            g.setParent(this);
            nodes.addAll(g.buildNodes(displayScale, relative, pageFactor));
        });
    }

    @Override
    protected void updateGeometry() {
        if (mainNode instanceof Polyline polyline) {
            List<Double> coordinates = new ArrayList<>();
            buildPoints.forEach(p -> {
                coordinates.add(p.getPositionX());
                coordinates.add(p.getPositionY());
            });
            polyline.getPoints().setAll(coordinates);
        } else {
            ((HermiteSplineWithTangent) mainNode).setControlPoints(gripPositions(),
                    splineGrips.stream().map(g -> g.getTangentGrips().getInTangent()).toList(),
                    splineGrips.stream().map(g -> g.getTangentGrips().getOutTangent()).toList(), closed);
        }
        splineGrips.forEach(SplineGrip::updateMainNode);
    }

    @Override
    public void editActivate() {
        super.editActivate();
        splineGrips.forEach(SplineGrip::editActivate);
    }

    @Override
    public void editDeactivate() {
        super.editDeactivate();
        splineGrips.forEach(g -> {
            g.editDeactivate();
            g.setEditActive(false);
        });
    }

    @Override
    protected List<Point2D> outline() {
        if (splineGrips.isEmpty()) {
            // Before there are grips, the outline is the drawn line itself.
            return buildPoints.stream().map(Point::getPosition).toList();
        }
        return HermiteSplineWithTangent.sample(gripPositions(),
                splineGrips.stream().map(g -> g.getTangentGrips().getInTangent()).toList(),
                splineGrips.stream().map(g -> g.getTangentGrips().getOutTangent()).toList(), closed);
    }

    @Override
    protected boolean isClosedOutline() {
        return closed;
    }

    @Override
    protected void transform(UnaryOperator<Point2D> f) {
        for (SplineGrip g : splineGrips) {
            Point2D p = g.getPosition();
            Point2D q = f.apply(p);
            TangentGrips t = g.getTangentGrips();
            // Tangents are mapped as offsets: the tip p + t is mapped and the new position taken
            // off, so scaling by 2 doubles them.
            t.setInTangent(f.apply(p.add(t.getInTangent())).subtract(q));
            t.setOutTangent(f.apply(p.add(t.getOutTangent())).subtract(q));
            g.moveTo(q);
        }
    }
}
