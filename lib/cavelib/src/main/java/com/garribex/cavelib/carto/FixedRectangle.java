package com.garribex.cavelib.carto;

import java.util.List;

/**
 * A rectangle offering no magnets: the rubber band of the selection tool, and the base of pages,
 * overlays and selection rectangles.
 */
public class FixedRectangle extends RectangleElement {

    public FixedRectangle() {
        this(ElementType.TEMPO);
    }

    protected FixedRectangle(ElementType type) {
        super(type);
    }

    protected FixedRectangle(FixedRectangle other) {
        super(other);
    }

    @Override
    FixedRectangle copy() {
        return new FixedRectangle(this);
    }

    @Override
    protected List<Point> anchors() {
        return List.of();
    }
}
