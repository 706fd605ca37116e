/*
 * Checks the profile sampler and the extents of a profile shape. A closed diamond of four knots is
 * sampled at 0.25 steps, once with unit tensions and once with zero tensions. Radius vectors are
 * then projected onto the four axis directions to give the left, right, up and down distances.
 */
package com.garribex.cavelib.component.corridor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.geometry.Point2D;
import org.junit.jupiter.api.Test;

/** The profile spline through its knots, and the LRUD a complex shape gives. */
class HermiteSplineTest {

    @Test
    void splineGoesThroughItsKnotsAndTensionZeroIsStraight() {
        Point2D[] knots = {new Point2D(0, 1), new Point2D(1, 0), new Point2D(0, -1), new Point2D(-1, 0)};
        // Four knots in a closed loop at 0.25 steps give 4 segments × 4 samples = 16 points, and
        // sample 4 falls exactly on knot 1.
        List<Point2D> round = HermiteSpline.sample(knots, 0, new double[]{1, 1, 1, 1}, true, 0.25);
        assertEquals(16, round.size());
        assertEquals(0, round.get(4).distance(knots[1]), 1e-12);
        // halfway between two knots the curve bulges out of the diamond, and not with tension 0
        assertTrue(round.get(2).magnitude() > Math.sqrt(0.5) + 0.1);
        List<Point2D> straight = HermiteSpline.sample(knots, 0, new double[4], true, 0.25);
        // With zero tensions, sample 2 is the midpoint (0.5, 0.5) of the straight edge from (0,1)
        // to (1,0), and its magnitude is √0.5.
        assertEquals(Math.sqrt(0.5), straight.get(2).magnitude(), 1e-12);
    }

    @Test
    void shapeExtentsAreItsLrud() {
        ProfileShape shape = new ProfileShape();
        shape.getRadiusCollection().addAll(List.of(new RadiusVector(45, 2), new RadiusVector(180, 1), new RadiusVector(270, 3)));
        // At angle 0 only the 45° vector of length 2 contributes: 2·cos 45° = √2. The same vector
        // gives 2·sin 45° = √2 at 90°.
        assertEquals(Math.sqrt(2), shape.getExtent(0), 1e-12);
        assertEquals(Math.sqrt(2), shape.getExtent(90), 1e-12);
        assertEquals(1, shape.getExtent(180), 1e-12);
        assertEquals(3, shape.getExtent(270), 1e-12);
    }
}
