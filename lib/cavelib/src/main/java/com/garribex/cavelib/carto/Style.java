/*
 * Holds the drawing style of an element. It is serialized as XML attributes, with colours passed
 * through PaintAdapter and the dashes written as a list. Every field can be null: getCommonStyle
 * puts null where a set of styles disagree. When applyTo, lineSymbol and lineSymbolScale meet
 * null, they fall back to thickness 1, dash scale 1, opacity 100, PLAIN and scale 1. The copy
 * constructor and setDashArray copy the dash list, so the resulting style does not share the list
 * it came from, while getDashArray hands out the live list.
 */
package com.garribex.cavelib.carto;

import com.garribex.types.LineType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlList;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/**
 * Drawing style of an element. Thickness and dashes are in points (relative to the page or the
 * screen), opacity in percent. A null value means "no common value" in a style built by
 * getCommonStyle.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Style {

    @XmlAttribute
    @XmlJavaTypeAdapter(XmlAdapters.PaintAdapter.class)
    private Paint strokeColor = Color.BLACK;
    @XmlAttribute
    @XmlJavaTypeAdapter(XmlAdapters.PaintAdapter.class)
    private Paint fillColor = Color.TRANSPARENT;
    @XmlAttribute
    private Double strokeThickness = 1.0;
    @XmlAttribute
    private Double opacity = 100.0;
    @XmlList
    private List<Double> dashArray = new ArrayList<>();
    @XmlAttribute
    private Double dashScale = 1.0;
    /**
     * Stored as the name of the enum constant; lineSymbol turns a name that matches no LineType
     * into PLAIN.
     */
    @XmlAttribute
    private String lineType = LineType.PLAIN.name();
    @XmlAttribute
    private Double lineTypeScale = 1.0;

    public Style() {
    }

    public Style(Style other) {
        strokeColor = other.strokeColor;
        fillColor = other.fillColor;
        strokeThickness = other.strokeThickness;
        opacity = other.opacity;
        // A null dash list stays null rather than becoming empty.
        dashArray = other.dashArray == null ? null : new ArrayList<>(other.dashArray);
        dashScale = other.dashScale;
        lineType = other.lineType;
        lineTypeScale = other.lineTypeScale;
    }

    /**
     * Builds the shared helper styles; opacity, dash scale, line type and its scale keep their
     * field defaults. Varargs dashes 4.0, 4.0 give a dash of 4 points followed by a gap of 4
     * points.
     */
    Style(Paint strokeColor, Paint fillColor, double strokeThickness, Double... dashes) {
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        this.strokeThickness = strokeThickness;
        this.dashArray = new ArrayList<>(List.of(dashes));
    }

    /** The style whose values are those shared by all given styles, null where they differ. */
    public static Style getCommonStyle(List<Style> styles) {
        // The list must hold at least one style, or get(0) throws. Each field keeps the running
        // value only while every style matches it, and once a field is null it stays null, since
        // null equals only null. Example: thicknesses 1.0, 1.0, 2.0 give 1.0, then 1.0, then null.
        Style common = new Style(styles.get(0));
        for (Style s : styles) {
            common.strokeColor = same(common.strokeColor, s.strokeColor);
            common.fillColor = same(common.fillColor, s.fillColor);
            common.strokeThickness = same(common.strokeThickness, s.strokeThickness);
            common.opacity = same(common.opacity, s.opacity);
            // Dash lists are compared element by element, so separate lists with the same dashes
            // still count as common.
            common.dashArray = same(common.dashArray, s.dashArray);
            common.dashScale = same(common.dashScale, s.dashScale);
            common.lineType = same(common.lineType, s.lineType);
            common.lineTypeScale = same(common.lineTypeScale, s.lineTypeScale);
        }
        return common;
    }

    private static <T> T same(T a, T b) {
        return Objects.equals(a, b) ? a : null;
    }

    /**
     * Draws a shape with this style; unit is the length in map units of one point. Open shapes are
     * not filled.
     */
    void applyTo(Shape shape, double unit, boolean filled) {
        shape.setStroke(strokeColor);
        // With filled false the fill is cleared, so an open shape draws only its stroke.
        shape.setFill(filled ? fillColor : null);
        shape.setStrokeWidth(value(strokeThickness, 1.0) * unit);
        shape.setStrokeLineCap(StrokeLineCap.ROUND);
        shape.setStrokeLineJoin(StrokeLineJoin.ROUND);
        // Each dash is scaled first by dashScale and then by unit. Example: dashes 4, 4 with dash
        // scale 2 and unit 0.5 give 4, 4.
        double dash = value(dashScale, 1.0) * unit;
        shape.getStrokeDashArray().setAll(dashArray == null ? List.of()
                : dashArray.stream().map(d -> d * dash).toList());
        // Opacity is stored in percent: 40 becomes 0.4, and null gives 1.
        shape.setOpacity(value(opacity, 100.0) / 100.0);
    }

    private static double value(Double v, double orElse) {
        return v == null ? orElse : v;
    }

    /** Line symbol of this style, PLAIN when unknown. */
    LineType lineSymbol() {
        try {
            // valueOf throws for a null or unknown name, and both cases are caught below.
            return LineType.valueOf(lineType);
        } catch (RuntimeException e) {
            return LineType.PLAIN;
        }
    }

    double lineSymbolScale() {
        return value(lineTypeScale, 1.0);
    }

    public Paint getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(Paint strokeColor) {
        this.strokeColor = strokeColor;
    }

    public Paint getFillColor() {
        return fillColor;
    }

    public void setFillColor(Paint fillColor) {
        this.fillColor = fillColor;
    }

    public Double getStrokeThickness() {
        return strokeThickness;
    }

    public void setStrokeThickness(Double strokeThickness) {
        this.strokeThickness = strokeThickness;
    }

    public Double getOpacity() {
        return opacity;
    }

    public void setOpacity(Double opacity) {
        this.opacity = opacity;
    }

    public List<Double> getDashArray() {
        return dashArray;
    }

    public void setDashArray(List<Double> dashArray) {
        // The given list is copied, so later changes to the caller's list do not reach this style.
        this.dashArray = dashArray == null ? null : new ArrayList<>(dashArray);
    }

    public Double getDashScale() {
        return dashScale;
    }

    public void setDashScale(Double dashScale) {
        this.dashScale = dashScale;
    }

    public String getLineType() {
        return lineType;
    }

    public void setLineType(String lineType) {
        this.lineType = lineType;
    }

    public Double getLineTypeScale() {
        return lineTypeScale;
    }

    public void setLineTypeScale(Double lineTypeScale) {
        this.lineTypeScale = lineTypeScale;
    }
}
