package com.garribex.cavelib.carto;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlList;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.scene.Node;

/**
 * A surface bounded by existing splines: it lists grips of splines in turn, and follows each spline
 * between two of its listed grips (straight lines join grips of different splines). Listing the
 * first grip again closes it. It is rebuilt from the splines, so it follows their edits.
 */
public class LinkedSurfaceElement extends SplineElement {

    /**
     * Grip IDs in the order they were listed, written as one space-separated XML list. Listing the
     * first ID again at the end closes the surface.
     */
    @XmlList
    @XmlElement
    private ArrayList<Integer> linkIDList = new ArrayList<>();
    @XmlTransient
    private List<LinkPoint> linkPoints = new ArrayList<>();

    /** A surface being drawn is a temporary element until it is closed. */
    public LinkedSurfaceElement() {
        setType(ElementType.TEMPO);
    }

    public LinkedSurfaceElement(LinkedSurfaceElement other) {
        super(other);
        linkIDList = new ArrayList<>(other.linkIDList);
    }

    @Override
    LinkedSurfaceElement copy() {
        return new LinkedSurfaceElement(this);
    }

    public ArrayList<Integer> getLinkIDList() {
        return linkIDList;
    }

    /** One marker per listed grip, as of the last buildSplineGrips. */
    public List<LinkPoint> getLinkPoints() {
        return linkPoints;
    }

    /** Rebuilds the outline from the current grips of the given splines. */
    public void buildSplineGrips(List<SplineElement> splines) {
        Map<Integer, SplineGrip> grips = new HashMap<>();
        // Indexed by grip ID; if two splines share an ID, the later spline's grip wins.
        splines.forEach(s -> s.getSplineGrips().forEach(g -> grips.put(g.getID(), g)));
        List<SplineGrip> outline = new ArrayList<>();
        linkPoints = new ArrayList<>();
        SplineGrip previous = null;
        for (Integer id : linkIDList) {
            SplineGrip grip = grips.get(id);
            // IDs of grips that no longer exist are skipped, and the surface joins the grips that
            // remain.
            if (grip == null) {
                continue;
            }
            linkPoints.add(new LinkPoint(id, grip.getPosition()));
            if (previous == null) {
                outline.add(follow(grip, false));
            } else if (previous.getParent() == grip.getParent() && previous != grip) {
                List<SplineGrip> path = ((SplineElement) grip.getParent()).getSplineGrips();
                int from = path.indexOf(previous), to = path.indexOf(grip);
                int step = from < to ? 1 : -1;
                // The last outline grip is previous's copy. Its out tangent is replaced by
                // previous's tangent in the walking direction, negated when walking backward.
                outline.get(outline.size() - 1).getTangentGrips().setOutTangent(follow(previous, step < 0).getTangentGrips().getOutTangent());
                // Runs up to and including to. For example, from 2 to 5 adds grips 3, 4 and 5;
                // from 5 to 2 adds 4, 3 and 2.
                for (int k = from + step; k != to + step; k += step) {
                    outline.add(follow(path.get(k), step < 0));
                }
            } else {
                // a straight join: no tangent on either side
                outline.get(outline.size() - 1).getTangentGrips().setOutTangent(Point2D.ZERO);
                SplineGrip copy = follow(grip, false);
                copy.getTangentGrips().setInTangent(Point2D.ZERO);
                outline.add(copy);
            }
            previous = grip;
        }
        // Closed only when the first ID is listed again at the end and at least two grips were
        // resolved.
        boolean loop = linkIDList.size() > 1 && linkIDList.get(0).equals(linkIDList.get(linkIDList.size() - 1)) && outline.size() > 1;
        if (loop) {
            // The last grip repeats the first, so it is dropped, and its in tangent becomes the
            // first grip's in tangent.
            SplineGrip last = outline.remove(outline.size() - 1);
            outline.get(0).getTangentGrips().setInTangent(last.getTangentGrips().getInTangent());
        }
        // The outline is replaced wholesale, so edits to the bounding splines show after each
        // rebuild.
        getSplineGrips().clear();
        outline.forEach(g -> {
            g.setParent(this);
            getSplineGrips().add(g);
        });
        setClosedOutline(loop);
        updateMainNode();
    }

    /** Copy of a grip as walked forward or backward. */
    private static SplineGrip follow(SplineGrip grip, boolean backward) {
        // The copy holds only the position and tangents, with no parent; it is reparented to this
        // surface below.
        SplineGrip copy = new SplineGrip(new Point(grip.getPosition(), false), null);
        TangentGrips t = grip.getTangentGrips();
        // Walking backward swaps the tangents and negates them. For example, in (1,0) and out
        // (2,0) become in (-2,0) and out (-1,0).
        copy.getTangentGrips().setInTangent(backward ? t.getOutTangent().multiply(-1) : t.getInTangent());
        copy.getTangentGrips().setOutTangent(backward ? t.getInTangent().multiply(-1) : t.getOutTangent());
        return copy;
    }

    @Override
    protected void addHelperNodes(List<Node> nodes) {
        // the grips belong to the bounding splines: none is shown here
    }
}
