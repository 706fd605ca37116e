package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Predicate;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.shape.Shape;

/**
 * The cartography part of a cave file: drawn elements (splines, linked surfaces, lines,
 * rectangles, ellipses, overlays, pages, selection frames), constraints tying spline grips to
 * survey stations, and layers. A cave file extends it and gives it the station positions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CaveCarto {

    @XmlElementWrapper(name = "Layers")
    @XmlElement(name = "Layer")
    private List<Layer> layerList = new ArrayList<>(List.of(Layer.DEFAULT_LAYER));
    @XmlElementWrapper(name = "Elements")
    @XmlElements({
            @XmlElement(name = "Spline", type = SplineElement.class),
            @XmlElement(name = "LinkedSurface", type = LinkedSurfaceElement.class),
            @XmlElement(name = "Line", type = LineElement.class),
            @XmlElement(name = "Rectangle", type = RectangleElement.class),
            @XmlElement(name = "Ellipse", type = EllipseElement.class),
            @XmlElement(name = "Overlay", type = OverlayRectangle.class),
            @XmlElement(name = "Page", type = PageRectangle.class),
            @XmlElement(name = "Selection", type = SelectionRectangle.class),
            @XmlElement(name = "FixedRectangle", type = FixedRectangle.class)})
    private List<Element> elements = new ArrayList<>();
    @XmlElementWrapper(name = "Constraints")
    @XmlElement(name = "Constraint")
    private List<Constraint> constraints = new ArrayList<>();
    /** Survey data of a snapshot made by deepCopy into a plain CaveCarto (undo history). */
    @XmlTransient
    private Object surveyState;

    public CaveCarto() {
    }

    // ELEMENTS

    /** Every element, in drawing order. */
    public List<Element> getElements() {
        return elements;
    }

    public void addElement(Element element) {
        elements.add(element);
    }

    public boolean removeElementIf(Predicate<? super Element> filter) {
        return elements.removeIf(filter);
    }

    /** Live view of the splines among the elements (adding or removing through it changes the elements). */
    public List<SplineElement> getSplineElements() {
        // A new view each call, holding no copy: every get, set or size walks the whole element
        // list, so an indexed loop over it costs the square of the element count.
        return new ElementView<>(elements, ElementType.SPLINE);
    }

    public List<LinkedSurfaceElement> getLinkedSurfaceElements() {
        return new ElementView<>(elements, ElementType.LINKEDSURFACE);
    }

    public List<OverlayRectangle> getOverlayElements() {
        return new ElementView<>(elements, ElementType.OVERLAY);
    }

    public List<PageRectangle> getPageRectangles() {
        return new ElementView<>(elements, ElementType.PAGE);
    }

    public List<SelectionRectangle> getSelectionRectangleElements() {
        return new ElementView<>(elements, ElementType.SELECTIONRECTANGLE);
    }

    /**
     * Gives a new ID to every element, spline grip and constraint that has none or shares its ID
     * with one met before (e.g. a pasted copy).
     */
    public void addMissingIDs() {
        // One set for elements, grips and constraints, so IDs end up unique across all three; the
        // first holder of an ID keeps it and later ones are renumbered.
        Set<Integer> seen = new HashSet<>();
        for (Element e : elements) {
            giveID(e, seen);
            if (e.getType() == ElementType.SPLINE) {
                ((SplineElement) e).getSplineGrips().forEach(g -> giveID(g, seen));
            }
        }
        constraints.forEach(c -> giveID(c, seen));
    }

    private static void giveID(Element e, Set<Integer> seen) {
        // A negative ID means none (-1 by default); a failed add means the ID was met before.
        if (e.getID() < 0 || !seen.add(e.getID())) {
            e.setID(Element.newID());
            // Recorded too, so a later element already carrying this new number is renumbered in
            // turn.
            seen.add(e.getID());
        }
    }

    /** Removes the splines left with fewer than two grips (nothing to draw). */
    public void removeEmptySplines() {
        // Catches splines with zero or one grip.
        elements.removeIf(e -> e.getType() == ElementType.SPLINE && ((SplineElement) e).getSplineGrips().size() < 2);
    }

    /** Shows the grips of the splines of the named layer for editing, and hides those of other layers. */
    public void activateEditableControlPoints(String layerName) {
        getSplineElements().forEach(s -> {
            if (s.getLayer().getName().equals(layerName)) {
                s.editActivate();
            } else {
                s.editDeactivate();
            }
        });
    }

    /** Hides the grips of the splines of the named layer. */
    public void deactivateSplineGrips(String layerName) {
        getSplineElements().stream().filter(s -> s.getLayer().getName().equals(layerName)).forEach(Element::editDeactivate);
    }

    /** Leaves edit mode on every element. */
    public void editDeactivate() {
        elements.forEach(Element::editDeactivate);
    }

    // LAYERS

    public List<Layer> getLayerList() {
        return layerList;
    }

    /** A layer missing from the list is not shown. */
    public boolean isLayerVisible(String layerName) {
        // Matched by name; with two layers of one name, a visible one is enough.
        return layerList.stream().anyMatch(l -> l.getName().equals(layerName) && l.isVisible());
    }

    /** Moves the elements and constraints of the layer formerly named oldName to the layer now named newName. */
    public void renameLayer(String oldName, String newName) {
        // The target must already be in the list; nothing changes otherwise. Elements are matched
        // by layer name, not object, so any Layer object still named oldName is replaced.
        Layer target = layerByName(newName);
        if (target == null || oldName == null) {
            return;
        }
        elements.stream().filter(e -> e.getLayer() != null && oldName.equals(e.getLayer().getName())).forEach(e -> e.setLayer(target));
        constraints.stream().filter(c -> c.getLayer() != null && oldName.equals(c.getLayer().getName())).forEach(c -> c.setLayer(target));
    }

    private Layer layerByName(String name) {
        // With duplicate names the first layer in the list wins.
        return layerList.stream().filter(l -> l.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Links every element and constraint to the layer of the list bearing its layer's name, so that
     * the layer's visibility and lock apply to it (a loaded file names layers only). A constraint
     * without a known layer takes that of its spline; a layer missing from the list is added.
     */
    public void validateConstraintLayer() {
        // A loaded file holds its own layer named as the default; it is swapped for the shared
        // DEFAULT_LAYER object, taking over its state, so elements made with the default and the
        // list share one object.
        int index = layerList.indexOf(layerByName(Layer.DEFAULT_LAYER.getName()));
        if (index >= 0 && layerList.get(index) != Layer.DEFAULT_LAYER) {
            Layer.DEFAULT_LAYER.copyStateFrom(layerList.get(index));
            layerList.set(index, Layer.DEFAULT_LAYER);
        } else if (index < 0) {
            // No default layer in the list: it is put first.
            layerList.add(0, Layer.DEFAULT_LAYER);
        }
        // Grips must be linked before the loop below can hand a constraint its spline's layer.
        linkConstraintTargets();
        for (Constraint c : constraints) {
            if ((c.getLayer() == null || layerByName(c.getLayer().getName()) == null) && c.targetGrip != null
                    && c.targetGrip.getParent() != null) {
                c.setLayer(c.targetGrip.getParent().getLayer());
            }
        }
        List<Element> all = new ArrayList<>(elements);
        all.addAll(constraints);
        for (Element e : all) {
            // Null means the default layer. A name missing from the list brings its layer object
            // into the list, so afterwards every element points to the listed object of its name.
            Layer layer = e.getLayer() == null ? Layer.DEFAULT_LAYER : e.getLayer();
            Layer listed = layerByName(layer.getName());
            if (listed == null) {
                listed = layer;
                layerList.add(layer);
            }
            e.setLayer(listed);
        }
    }

    // SELECTION

    private boolean isSelectable(Element e, Layer layer) {
        // Pages and selection frames are never selectable, and nothing on a locked or hidden layer
        // is.
        return layer != null && !layer.isLocked() && e.getLayer() != null && e.getLayer().getName().equals(layer.getName())
                && e.getType() != ElementType.PAGE && e.getType() != ElementType.SELECTIONRECTANGLE
                && isLayerVisible(layer.getName());
    }

    private List<Element> hitElements(Shape shape, Layer layer) {
        List<Element> hit = new ArrayList<>();
        // Elements come before constraints in the list returned.
        elements.stream().filter(e -> isSelectable(e, layer) && e.hits(shape)).forEach(hit::add);
        constraints.stream().filter(c -> isSelectable(c, layer) && c.hits(shape)).forEach(hit::add);
        return hit;
    }

    /**
     * Selects the elements and constraints of the layer (unless locked) touched by the shape, given
     * in map coordinates. Returns the box around the elements selected, null when none.
     */
    public Bounds selectElements(Shape shape, Layer layer) {
        List<Element> hit = hitElements(shape, layer);
        hit.forEach(Element::select);
        // Null when nothing is hit or no hit element has bounds.
        return union(hit);
    }

    /** Like selectElements, but toggles the selection of the elements touched; returns the box of those now selected. */
    public Bounds invertSelectionElements(Shape shape, Layer layer) {
        List<Element> hit = hitElements(shape, layer);
        hit.forEach(e -> {
            if (e.isSelected()) {
                e.unSelect();
            } else {
                e.select();
            }
        });
        // Only elements left selected count, so toggling everything off returns null.
        return union(hit.stream().filter(Element::isSelected).toList());
    }

    /** True when the shape touches an element or constraint of the layer that could be selected. */
    public boolean hasIntersectionElements(Shape shape, Layer layer) {
        return !hitElements(shape, layer).isEmpty();
    }

    /**
     * Elements without bounds are skipped. Example: [0,2]×[0,2] with [1,5]×[-1,1] gives minX 0,
     * minY -1, width 5, height 3.
     */
    private static Bounds union(List<Element> list) {
        Bounds box = null;
        for (Element e : list) {
            Bounds b = e.getBounds();
            if (b == null) {
                continue;
            }
            if (box == null) {
                box = b;
            } else {
                double minX = Math.min(box.getMinX(), b.getMinX()), minY = Math.min(box.getMinY(), b.getMinY());
                box = new BoundingBox(minX, minY, Math.max(box.getMaxX(), b.getMaxX()) - minX, Math.max(box.getMaxY(), b.getMaxY()) - minY);
            }
        }
        return box;
    }

    /** Unselects everything and removes the selection frames. */
    public void resetSelection() {
        elements.forEach(e -> {
            if (e.isSelected()) {
                e.unSelect();
            }
        });
        constraints.forEach(c -> {
            if (c.isSelected()) {
                c.unSelect();
            }
        });
        // Frames go after unselecting, and listeners are told last, so they see the cleared state.
        elements.removeIf(e -> e.getType() == ElementType.SELECTIONRECTANGLE);
        LinkProperties.fire(LinkProperties.resetSelectedElementsDisplayGroupTriggerProperty());
    }

    public void addSelectionRectangle(SelectionRectangle selectionRectangle) {
        elements.add(selectionRectangle);
    }

    /** Removes the selected elements and constraints of the layer (unless locked), then the constraints left without target. */
    public void eraseSelectedElements(Layer layer) {
        if (layer == null || layer.isLocked()) {
            return;
        }
        // Selection frames are left here; resetSelection removes them.
        Predicate<Element> erased = e -> e.isSelected() && e.getLayer() != null && e.getLayer().getName().equals(layer.getName())
                && e.getType() != ElementType.SELECTIONRECTANGLE;
        elements.removeIf(erased);
        constraints.removeIf(erased);
        // Constraints on erased splines lose their grip and go here.
        removeOrphanConstraints();
    }

    // PAGES

    public boolean hasPage() {
        return elements.stream().anyMatch(e -> e.getType() == ElementType.PAGE);
    }

    /** Map units per paper point of the page (1 when there is no page). */
    public double getPageFactor() {
        List<PageRectangle> pages = getPageRectangles();
        // Only the first page's factor is used.
        return pages.isEmpty() ? 1.0 : pages.get(0).getFactor();
    }

    /** Adds an A4 page, centered on the area, just large enough to hold it. */
    public void setDefaultPage(double minX, double minY, double maxX, double maxY) {
        // The floor keeps the scale above zero when the area is a point or a line.
        double width = Math.max(maxX - minX, 1e-6);
        double height = Math.max(maxY - minY, 1e-6);
        // The larger ratio sets the scale, so the page keeps the paper's aspect and holds the area
        // with a 5% margin. Example: when width/paperWidth is the larger ratio, the page is 1.05 ×
        // the area width wide.
        double scale = 1.05 * Math.max(width / PageRectangle.DEFAULT_PAPER_WIDTH, height / PageRectangle.DEFAULT_PAPER_HEIGHT);
        double w = PageRectangle.DEFAULT_PAPER_WIDTH * scale;
        double h = PageRectangle.DEFAULT_PAPER_HEIGHT * scale;
        Point2D center = new Point2D((minX + maxX) / 2, (minY + maxY) / 2);
        PageRectangle page = new PageRectangle();
        page.setStartCorner(new Point(center.subtract(w / 2, h / 2), false));
        page.setEndCorner(new Point(center.add(w / 2, h / 2), false));
        page.updateInterCorners();
        // Index 0 draws the page first, beneath every other element.
        elements.add(0, page);
    }

    /** Gives every page the named paper format (size in points); pages keep their width. */
    public void setPageFormat(String name, double width, double height) {
        getPageRectangles().forEach(p -> p.setPaper(name, width, height));
    }

    // CONSTRAINTS

    public List<Constraint> getConstraints() {
        return constraints;
    }

    public void addConstraint(Constraint constraint) {
        if (constraint.getLayer() == null) {
            // A constraint without a layer goes to the current layer.
            constraint.setLayer(LinkProperties.currentLayer);
        }
        constraints.add(constraint);
        // Every constraint is relinked, not only the new one.
        linkConstraintTargets();
    }

    private void linkConstraintTargets() {
        Map<Integer, SplineGrip> grips = new HashMap<>();
        // With duplicate grip IDs the last grip wins; a constraint whose ID matches no grip gets
        // null.
        getSplineElements().forEach(s -> s.getSplineGrips().forEach(g -> grips.put(g.getID(), g)));
        constraints.forEach(c -> c.targetGrip = grips.get(c.getTargetElementID()));
    }

    /** Removes the constraints whose grip no longer exists. */
    public void removeOrphanConstraints() {
        linkConstraintTargets();
        constraints.removeIf(c -> c.targetGrip == null);
    }

    /** Removes the constraints whose grip or station no longer exists. */
    public void validateConstraintExistance() {
        removeOrphanConstraints();
        // Unless a subclass answers station positions, every station is unknown here and this
        // empties the list.
        constraints.removeIf(c -> getStationPosition(c.getOriginStationID()) == null);
    }

    /**
     * Moves the constrained grips by the displacement of their stations since the constraint was
     * last applied. The other grips of a constrained spline follow, each by the mean of the grip
     * displacements weighted by inverse square distance, so the spline moves and stretches with
     * its stations. Only the model changes: the map redraws afterwards.
     */
    public void applyConstraintsOnElements() {
        // Shifts are keyed by grip objects, so they must be the ones linked now.
        linkConstraintTargets();
        Map<SplineGrip, Point2D> shifts = new HashMap<>();
        for (Constraint c : constraints) {
            Point2D station = getStationPosition(c.getOriginStationID());
            if (station == null || c.targetGrip == null) {
                continue;
            }
            // The recorded position moves to the station, so a second run applies only later
            // displacement, never the same one twice. Two constraints on one grip: the later shift
            // wins.
            shifts.put(c.targetGrip, station.subtract(c.getOriginalStationPosition()));
            c.setOriginalStationPosition(station);
        }
        for (SplineElement spline : getSplineElements()) {
            List<SplineGrip> fixed = spline.getSplineGrips().stream().filter(shifts::containsKey).toList();
            // A spline whose constrained grips all stay put does not move.
            if (fixed.isEmpty() || fixed.stream().allMatch(g -> shifts.get(g).equals(Point2D.ZERO))) {
                continue;
            }
            Map<SplineGrip, Point2D> moves = new HashMap<>();
            for (SplineGrip g : spline.getSplineGrips()) {
                if (shifts.containsKey(g)) {
                    moves.put(g, shifts.get(g));
                    continue;
                }
                Point2D sum = Point2D.ZERO;
                double weights = 0;
                for (SplineGrip f : fixed) {
                    // Inverse-square weight; the floor avoids division by zero when a grip sits on
                    // a constrained one (weight 1e12, so it follows that grip). Example: fixed
                    // grips at distances 1 and 2 shifted (2,0) and (0,0): weights 1 and 0.25, move
                    // (2/1.25, 0) = (1.6, 0).
                    double w = 1 / Math.max(1e-12, g.getPosition().distance(f.getPosition()) * g.getPosition().distance(f.getPosition()));
                    sum = sum.add(shifts.get(f).multiply(w));
                    weights += w;
                }
                moves.put(g, sum.multiply(1 / weights));
            }
            // Moves are all computed from the old positions first, so moving one grip does not
            // change another's weights.
            moves.forEach((g, d) -> g.moveTo(g.getPosition().add(d)));
        }
    }

    /**
     * Position on the map of a survey station (map coordinates, as the elements), null when the
     * station is unknown. A cave file answers from its survey; a bare cartography knows no station.
     */
    protected Point2D getStationPosition(int stationId) {
        return null;
    }

    // COPY

    /**
     * Makes this cartography a deep copy of the source one (elements, constraints and layers keep
     * their IDs and names), together with the survey data the source holds.
     *
     * @param withSelection true to copy the selection too; otherwise copies are unselected and
     *                      selection frames are left out
     * @param filter        elements to copy, null for all
     */
    public void deepCopy(CaveCarto source, boolean withSelection, Predicate<Element> filter) {
        // Copying into itself would clear the lists before reading them.
        if (source == this) {
            return;
        }
        // the shared default layer stays itself; other layers reuse this object's layer of the same
        // name (so that references to it stay valid) or are new
        List<Layer> layers = new ArrayList<>();
        // Built before layerList is cleared, since layerByName looks in this object's list.
        for (Layer l : source.layerList) {
            Layer mine = l;
            if (l != Layer.DEFAULT_LAYER) {
                mine = layerByName(l.getName());
                // A source layer named like the default gets a fresh object, so the shared default
                // is not overwritten here.
                if (mine == null || mine == Layer.DEFAULT_LAYER) {
                    mine = new Layer();
                }
                mine.copyStateFrom(l);
            }
            layers.add(mine);
        }
        layerList.clear();
        layerList.addAll(layers);
        elements.clear();
        for (Element e : source.elements) {
            // The filter applies to elements only; every constraint is copied below.
            if ((filter == null || filter.test(e)) && (withSelection || e.getType() != ElementType.SELECTIONRECTANGLE)) {
                Element copy = e.copy();
                if (withSelection && e.isSelected()) {
                    copy.select();
                }
                elements.add(copy);
            }
        }
        constraints.clear();
        for (Constraint c : source.constraints) {
            Constraint copy = c.copy();
            if (withSelection && c.isSelected()) {
                copy.select();
            }
            constraints.add(copy);
        }
        // Copies still point to the source's layer objects; this relinks them by name to this
        // list.
        validateConstraintLayer();
        restoreSurveyState(source.copySurveyState());
    }

    /** Copy of the survey data this object holds, for deepCopy. */
    protected Object copySurveyState() {
        return surveyState;
    }

    /** Takes the survey data copied from another object by deepCopy. */
    protected void restoreSurveyState(Object state) {
        surveyState = state;
    }

    /** Live list of the elements of one type, backed by the element list. */
    private static final class ElementView<T extends Element> extends AbstractList<T> {

        private final List<Element> source;
        private final ElementType type;

        ElementView(List<Element> source, ElementType type) {
            this.source = source;
            this.type = type;
        }

        private int sourceIndex(int index) {
            // Example: types [S, L, S] and S asked for index 1 gives source index 2.
            int count = -1;
            for (int i = 0; i < source.size(); i++) {
                if (source.get(i).getType() == type && ++count == index) {
                    return i;
                }
            }
            throw new IndexOutOfBoundsException(index);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T get(int index) {
            return (T) source.get(sourceIndex(index));
        }

        @Override
        public int size() {
            return (int) source.stream().filter(e -> e.getType() == type).count();
        }

        @SuppressWarnings("unchecked")
        @Override
        public T set(int index, T element) {
            return (T) source.set(sourceIndex(index), element);
        }

        @Override
        public void add(int index, T element) {
            // Adding at the end appends after every element, not just after the last of the type;
            // otherwise it goes before the index-th element of the type.
            if (index == size()) {
                source.add(element);
            } else {
                source.add(sourceIndex(index), element);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public T remove(int index) {
            return (T) source.remove(sourceIndex(index));
        }

        /** Walks the source once; remove() drops the element last returned by next(). */
        @Override
        public Iterator<T> iterator() {
            return new Iterator<>() {
                /** Source index of the next element of the type, and of the last one returned (-1: none). */
                private int cursor = find(0);
                private int last = -1;

                private int find(int from) {
                    while (from < source.size() && source.get(from).getType() != type) {
                        from++;
                    }
                    return from;
                }

                @Override
                public boolean hasNext() {
                    return cursor < source.size();
                }

                @SuppressWarnings("unchecked")
                @Override
                public T next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    last = cursor;
                    cursor = find(cursor + 1);
                    return (T) source.get(last);
                }

                @Override
                public void remove() {
                    if (last < 0) {
                        throw new IllegalStateException();
                    }
                    source.remove(last);
                    // The removal shifts later elements down by one and cursor lies past last, so
                    // it moves back with them; last = -1 forbids a second remove.
                    cursor--;
                    last = -1;
                }
            };
        }
    }
}
