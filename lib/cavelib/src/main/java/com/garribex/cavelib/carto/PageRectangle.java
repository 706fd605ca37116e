package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;
import com.garribex.types.ToolType;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.paint.Color;

/**
 * The printed page: the part of the map a sheet of paper shows. Its width against the paper width
 * gives the page factor (map units per paper point). In edit mode its corners can be dragged; the
 * page keeps its proportions.
 */
public class PageRectangle extends FixedRectangle {

    /** A4, in points. */
    static final String DEFAULT_PAPER = "A4";
    /**
     * A4 is 210 mm by 297 mm, at 72 points per inch (25.4 mm).
     */
    static final double DEFAULT_PAPER_WIDTH = 595.2755905511812;
    static final double DEFAULT_PAPER_HEIGHT = 841.8897637795276;

    @XmlAttribute
    private String paperType = DEFAULT_PAPER;
    @XmlAttribute
    private double paperWidth = DEFAULT_PAPER_WIDTH;
    @XmlAttribute
    private double paperHeight = DEFAULT_PAPER_HEIGHT;

    public PageRectangle() {
        super(ElementType.PAGE);
        getStyle().setStrokeColor(Color.GRAY);
    }

    private PageRectangle(PageRectangle other) {
        super(other);
        paperType = other.paperType;
        paperWidth = other.paperWidth;
        paperHeight = other.paperHeight;
    }

    @Override
    PageRectangle copy() {
        return new PageRectangle(this);
    }

    public String getPaperType() {
        return paperType;
    }

    /** Sets the paper; the page keeps its width and takes the proportions of the paper. */
    void setPaper(String name, double width, double height) {
        paperType = name;
        paperWidth = width;
        paperHeight = height;
        // A page not yet spanned by two corners, or a zero paper width, only takes the new paper;
        // the width check keeps the division below from being by zero.
        if (startCorner != null && endCorner != null && width > 0) {
            Point2D s = startCorner.getPosition();
            Point2D e = endCorner.getPosition();
            double w = Math.abs(e.getX() - s.getX());
            // Keeps the end corner above or below the start as it was, so a page drawn upwards
            // stays upwards.
            double sign = e.getY() >= s.getY() ? 1 : -1;
            // For example, a page 1000 map units wide on A4 becomes 1000 × 841.89 / 595.28 ≈
            // 1414.3 units high.
            endCorner.setPosition(new Point2D(e.getX(), s.getY() + sign * w * height / width));
            updateInterCorners();
        }
    }

    /** Map units per paper point. */
    double getFactor() {
        // A missing page or zero paper width gives 1.0, so callers get unscaled values rather than
        // a division by zero.
        if (startCorner == null || endCorner == null || paperWidth <= 0) {
            return 1.0;
        }
        double w = Math.abs(endCorner.getPositionX() - startCorner.getPositionX());
        // For example, a page 1190.55 map units wide on A4 gives 1190.55 / 595.28 = 2.0.
        return w > 0 ? w / paperWidth : 1.0;
    }

    @Override
    protected void addHelperNodes(List<Node> nodes) {
        addCornerGrips(nodes, this::dragCorner, () -> LinkProperties.fire(LinkProperties.displayElementsTriggerProperty()));
    }

    /** Moves the corner grabbed towards p, the opposite one staying, keeping the page proportions. */
    private void dragCorner(Point2D p) {
        // Only the page adjust tool resizes the page, and only while a corner has its opposite one
        // fixed.
        if (LinkProperties.currentToolType != ToolType.PAGEADJUST || fixedCorner == null) {
            return;
        }
        Point2D fixed = fixedCorner;
        // The ratio comes from the current corners, not the paper, so a drag keeps whatever
        // proportions the page has now; the 1e-9 floor avoids a division by zero on a zero-width
        // page.
        double ratio = Math.abs(endCorner.getPositionY() - startCorner.getPositionY())
                / Math.max(1e-9, Math.abs(endCorner.getPositionX() - startCorner.getPositionX()));
        // Only the pointer's x sets the size; its y only picks which side of the fixed corner the
        // page lies on.
        double w = Math.abs(p.getX() - fixed.getX());
        double h = w * ratio;
        placeCorner(grabbedCorner, fixed, new Point2D(fixed.getX() + Math.signum(p.getX() - fixed.getX()) * w,
                fixed.getY() + Math.signum(p.getY() - fixed.getY()) * h));
        updateMainNode();
    }

    @Override
    protected void updateGeometry() {
        super.updateGeometry();
        updateCornerGrips();
        // Corner grips show only in edit mode.
        for (Grip grip : cornerGrips) {
            grip.setVisible(isEditActivated());
        }
    }
}
