package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;
import com.garribex.types.LineType;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Shape;

/**
 * Base of every cartography element: identity, layer, style, selection and edit state, and the
 * JavaFX nodes that draw it (built by buildNodes, kept in step by updateMainNode). Coordinates are
 * map coordinates; the map translates the nodes for display.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Element implements NodeUpdateable, Selectionable {

    /**
     * Shared by every element; IDs start at 1, leaving -1 for none.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    @XmlAttribute(name = "id")
    private int ID = -1;
    @XmlAttribute
    private ElementType type;
    @XmlAttribute
    @XmlJavaTypeAdapter(XmlAdapters.LayerAdapter.class)
    private Layer layer;
    @XmlElement
    private Style style;
    @XmlTransient
    private boolean selected;
    @XmlTransient
    private boolean editActivated;
    @XmlTransient
    private Element parent;
    @XmlTransient
    protected List<Node> nodes = new ArrayList<>();
    @XmlTransient
    protected Node mainNode;
    @XmlTransient
    private Path symbolNode;
    @XmlTransient
    protected double displayScale = 1;
    @XmlTransient
    protected double pageFactor = 1;
    @XmlTransient
    protected boolean relative = true;

    /**
     * @param identified elements of a drawing get a unique ID, a layer and a style; editing helpers
     *                   (magnets, handles) get none
     */
    protected Element(ElementType type, boolean identified) {
        this.type = type;
        if (identified) {
            // Helpers keep ID -1 and a null layer and style.
            ID = NEXT_ID.getAndIncrement();
            layer = Layer.DEFAULT_LAYER;
            style = new Style();
        }
    }

    /** Copy keeping the ID, layer and a copy of the style; the copy is unselected and has no nodes. */
    protected Element(Element other) {
        // Parent and edit state are not copied either.
        ID = other.ID;
        type = other.type;
        layer = other.layer;
        style = other.style == null ? null : new Style(other.style);
    }

    /** Deep copy keeping the IDs; only drawing elements are copied, editing helpers are rebuilt instead. */
    Element copy() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is an editing helper");
    }

    static int newID() {
        return NEXT_ID.getAndIncrement();
    }

    private static void reserveID(int id) {
        // Moves the counter past id, never back. Example: loading ID 57 makes the next new ID at
        // least 58.
        NEXT_ID.accumulateAndGet(id + 1, Math::max);
    }

    /** JAXB callback: keeps new IDs above loaded ones and links loaded helpers to their owner. */
    void afterUnmarshal(Unmarshaller unmarshaller, Object owner) {
        reserveID(ID);
        // The owner is the enclosing XML object, e.g. the spline holding a grip.
        if (owner instanceof Element e) {
            parent = e;
        }
    }

    public int getID() {
        return ID;
    }

    public void setID(int id) {
        ID = id;
        reserveID(id);
    }

    /** IDs this element answers to (its own, or those of its grips for a spline). */
    public List<Integer> getIDs() {
        return new ArrayList<>(List.of(ID));
    }

    public ElementType getType() {
        return type;
    }

    public void setType(ElementType type) {
        this.type = type;
    }

    public Layer getLayer() {
        return layer;
    }

    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    public Style getStyle() {
        return style;
    }

    /** The element keeps its own copy, so that restyling it leaves the given style untouched. */
    public void setStyle(Style style) {
        // Before buildNodes there is no main node and updateMainNode does nothing.
        this.style = style == null ? null : new Style(style);
        updateMainNode();
    }

    public Element getParent() {
        return parent;
    }

    public void setParent(Element parent) {
        this.parent = parent;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void select() {
        selected = true;
        updateMainNode();
    }

    @Override
    public void unSelect() {
        selected = false;
        updateMainNode();
    }

    public boolean isEditActivated() {
        return editActivated;
    }

    /** Shows the editing handles of the element (page corners, spline grips). */
    public void editActivate() {
        editActivated = true;
        updateMainNode();
    }

    public void editDeactivate() {
        editActivated = false;
        updateMainNode();
    }

    public Node getMainNode() {
        return mainNode;
    }

    /** Shows or hides the main node (handles: grips, magnets). */
    void setVisible(boolean visible) {
        if (mainNode != null) {
            mainNode.setVisible(visible);
        }
    }

    /** Every node built by the last buildNodes. */
    public List<Node> getNodes() {
        return nodes;
    }

    /**
     * Builds the nodes drawing this element: the main node first, then line symbols, magnets and
     * editing handles.
     *
     * @param displayScale screen pixels per map unit
     * @param relative     true to size strokes for the screen, false to size them for the page
     * @param pageFactor   map units per page point
     */
    public List<Node> buildNodes(double displayScale, boolean relative, double pageFactor) {
        this.displayScale = displayScale;
        this.relative = relative;
        this.pageFactor = pageFactor;
        // A fresh list: nodes of an earlier build are left where they were placed.
        nodes = new ArrayList<>();
        mainNode = createMainNode();
        symbolNode = null;
        if (mainNode != null) {
            mainNode.setUserData(this);
            mainNode.setId(type.name());
            nodes.add(mainNode);
            // Mouse-transparent so clicks on the ticks reach the main node.
            if (style != null && style.lineSymbol() != LineType.PLAIN) {
                symbolNode = new Path();
                symbolNode.setMouseTransparent(true);
                nodes.add(symbolNode);
            }
        }
        for (Point anchor : anchors()) {
            if (anchor.isMagnetic()) {
                Magnet magnet = new Magnet(this, anchor::getPosition, ElementType.MAGNETEXTREMITY);
                nodes.addAll(magnet.buildNodes(displayScale, relative, pageFactor));
            }
        }
        addHelperNodes(nodes);
        // Run once every node exists, so geometry, style and magnets are set together.
        updateMainNode();
        return nodes;
    }

    /** Builds the nodes and returns the main one. */
    public Node buildNode(double displayScale, boolean relative, double pageFactor) {
        buildNodes(displayScale, relative, pageFactor);
        return mainNode;
    }

    @Override
    public void updateMainNode() {
        if (mainNode == null) {
            return;
        }
        updateGeometry();
        Style s = getStyle();
        if (s != null && mainNode instanceof Shape shape) {
            s.applyTo(shape, unit(), isFilled());
        }
        // The radius is in map units; dividing by displayScale keeps it 6 screen pixels.
        mainNode.setEffect(selected ? new DropShadow(6 / displayScale, Color.DODGERBLUE) : null);
        if (symbolNode != null && s != null) {
            s.applyTo(symbolNode, unit(), false);
            symbolNode.setStrokeLineCap(javafx.scene.shape.StrokeLineCap.BUTT);
            symbolNode.getElements().setAll(symbols(outline(), isClosedOutline(), s.lineSymbol(), s.lineSymbolScale() * unit()));
        }
        nodes.stream().filter(n -> n != mainNode && n != symbolNode && n.getUserData() instanceof Magnet)
                .forEach(n -> ((Magnet) n.getUserData()).updateMainNode());
    }

    /** Map units of one point of stroke: constant on screen in relative mode, constant on the page otherwise. */
    protected double unit() {
        // Example: displayScale 2 gives 0.5 map units, one screen pixel, per point in relative
        // mode.
        return relative ? 1 / displayScale : pageFactor;
    }

    /** Map units of one screen pixel of an editing handle. */
    protected double handleUnit() {
        return LinkProperties.gridScaleFactor / displayScale;
    }

    protected boolean isFilled() {
        return true;
    }

    protected abstract Node createMainNode();

    /** Sets the geometry of the built nodes from the model. */
    protected abstract void updateGeometry();

    /** Drawn outline in map coordinates, used for selection and bounds. */
    protected List<Point2D> outline() {
        return List.of();
    }

    protected boolean isClosedOutline() {
        return false;
    }

    /** Points offering a magnet to other drawings. */
    protected List<Point> anchors() {
        return List.of();
    }

    /** Adds the editing helper nodes. */
    protected void addHelperNodes(List<Node> nodes) {
    }

    /** Moves every point of the element through f. */
    protected void transform(UnaryOperator<Point2D> f) {
    }

    /** Box around the outline, null while the element has no geometry. */
    public Bounds getBounds() {
        List<Point2D> line = outline();
        if (line.isEmpty()) {
            return null;
        }
        // -Double.MAX_VALUE, since Double.MIN_VALUE is the smallest positive value.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Point2D p : line) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        return new BoundingBox(minX, minY, maxX - minX, maxY - minY);
    }

    /** Carries the element from a selection frame to its moved or resized frame. */
    public void changeFromSelectionRectangle(QuadReference from, QuadReference to) {
        transform(p -> from.transform(p, to));
    }

    /** True when the outline touches the shape, in the shape's own (untranslated) coordinates. */
    boolean hits(Shape shape) {
        List<Point2D> line = outline();
        if (line.isEmpty()) {
            return false;
        }
        if (line.size() == 1) {
            // A single point can only be inside the shape.
            return shape.contains(line.get(0));
        }
        Bounds b = shape.getBoundsInLocal();
        // Samples a quarter of the shape's smaller side apart; the floor covers zero-size shapes.
        // Example: a 20×8 shape gives step 2, so a segment of length 10 has 6 samples.
        double step = Math.max(Math.min(b.getWidth(), b.getHeight()) / 4, 1e-9);
        int n = line.size();
        int segments = isClosedOutline() ? n : n - 1;
        for (int i = 0; i < segments; i++) {
            Point2D a = line.get(i);
            Point2D c = line.get((i + 1) % n);
            // Segments whose box misses the shape's box are skipped.
            if (!b.intersects(Math.min(a.getX(), c.getX()), Math.min(a.getY(), c.getY()),
                    Math.abs(a.getX() - c.getX()), Math.abs(a.getY() - c.getY()))) {
                continue;
            }
            // At most 10001 samples per segment.
            int k = (int) Math.min(10000, Math.ceil(a.distance(c) / step));
            for (int j = 0; j <= k; j++) {
                // k is 0 only when both ends coincide.
                if (shape.contains(k == 0 ? a : a.interpolate(c, (double) j / k))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Ticks of a cave map line symbol along a line, size being the map length of one symbol point. */
    private static List<PathElement> symbols(List<Point2D> line, boolean closed, LineType type, double size) {
        List<PathElement> out = new ArrayList<>();
        // Plain and wall lines get no ticks.
        if (line.size() < 2 || type == LineType.PLAIN || type == LineType.WALL || size <= 0) {
            return out;
        }
        List<Point2D> pts = new ArrayList<>(line);
        if (closed) {
            // A closed outline repeats its first point to draw the closing segment.
            pts.add(line.get(0));
        }
        double spacing = 8 * size;
        double length = 4 * size;
        // Example: size 1 gives ticks 4 long, every 8, the first at 4 from the start. walked
        // carries the distance over segment ends, so spacing continues across corners.
        double next = spacing / 2;
        double walked = 0;
        int count = 0;
        for (int i = 0; i + 1 < pts.size(); i++) {
            Point2D a = pts.get(i);
            Point2D d = pts.get(i + 1).subtract(a);
            double len = d.magnitude();
            // Zero-length segments would divide by zero.
            if (len == 0) {
                continue;
            }
            Point2D u = d.multiply(1 / len);
            Point2D normal = new Point2D(-u.getY(), u.getX());
            while (next <= walked + len) {
                Point2D p = a.add(u.multiply(next - walked));
                Point2D from = p;
                Point2D to = switch (type) {
                    case PIT -> p.add(normal.multiply(length));
                    case CHIMNEY -> p.subtract(normal.multiply(length));
                    case LEDGE -> p.add(normal.multiply(length / 2));
                    // Slope ticks alternate long and short.
                    case SLOPE -> p.add(normal.multiply(count % 2 == 0 ? length * 1.5 : length * 0.75));
                    default -> p.add(normal.multiply(length / 4));
                };
                if (type == LineType.DRIPLINE) {
                    // Dripline ticks straddle the line, from -length/4 to +length/4.
                    from = p.subtract(normal.multiply(length / 4));
                }
                out.add(new MoveTo(from.getX(), from.getY()));
                out.add(new LineTo(to.getX(), to.getY()));
                next += spacing;
                count++;
            }
            walked += len;
        }
        return out;
    }
}
