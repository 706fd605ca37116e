/*
 * Exercises the cartography model as the map drives it: the helpers turn flat coordinates into
 * splines and lines on a layer, and each test runs one workflow on a CaveCarto or CaveFile. The
 * workflows are dragging a spline grip, re-applying station constraints after a survey change,
 * rectangle selection and erasure per layer, renaming a layer, and restoring a drawing from a deep
 * copy and from a JAXB round trip. The grip test sets the static tool type in LinkProperties, and
 * that global stays set after the test ends.
 */
package com.garribex.cavelib.carto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.types.ToolType;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.Rectangle;
import javax.xml.namespace.QName;
import org.junit.jupiter.api.Test;

/** The cartography as the map drives it: drawing, editing, constraints, selection, layers, undo copies. */
class CaveCartoTest {

    /**
     * Coordinates come as flat x,y pairs, so ten values give five build points (i = 0, 2, …, 8),
     * and an odd count fails with an index error on the last pair. The build points are added in
     * order before buildOriginalSpline turns them into grips, and the first test shows that this
     * step drops points on near-straight runs.
     */
    private static SplineElement drawSpline(double... xy) {
        SplineElement spline = new SplineElement();
        for (int i = 0; i < xy.length; i += 2) {
            spline.addBuildPoint(new Point(new Point2D(xy[i], xy[i + 1])));
        }
        spline.buildOriginalSpline();
        return spline;
    }

    /**
     * Returns a line that is not yet added to any carto, so each test chooses which container
     * receives it.
     */
    private static LineElement line(Layer layer, double x1, double y1, double x2, double y2) {
        LineElement line = new LineElement();
        line.setStart(new Point(new Point2D(x1, y1)));
        line.setEnd(new Point(new Point2D(x2, y2)));
        line.setLayer(layer);
        return line;
    }

    /**
     * Positions are compared by distance within 1e-9 rather than with Point2D.equals, because
     * moved grips carry floating-point error. The message is only built if the assertion fails.
     */
    private static void assertNear(Point2D expected, Point2D actual) {
        assertEquals(0, expected.distance(actual), 1e-9, () -> expected + " / " + actual);
    }

    @Test
    void draggedGripReshapesTheCurveThroughIt() {
        // a drawn corner: the straight runs are simplified away, the corner is kept
        SplineElement spline = drawSpline(0, 0, 5, 0.01, 10, 0, 10, 5, 10, 10);
        // (5, 0.01) lies only 0.01 off the run from (0,0) to (10,0), and (10,5) lies on the
        // vertical run, so both are dropped and three grips remain.
        assertEquals(List.of(new Point2D(0, 0), new Point2D(10, 0), new Point2D(10, 10)), spline.gripPositions());
        CaveCarto carto = new CaveCarto();
        carto.addElement(spline);
        // The path is captured before the drag, so the assertions below prove that the drag
        // updates this same node in place.
        HermiteSplineWithTangent path = (HermiteSplineWithTangent) spline.buildNodes(1, true, 1).get(0);

        // The drag runs with the control-point editor as the current tool.
        LinkProperties.currentToolType = ToolType.CONTROLPOINTEDITOR;
        SplineGrip corner = spline.getSplineGrips().get(1);
        corner.onDragged(new Point2D(20, -5));
        corner.onReleased();

        // Element 1 of the path is the first cubic segment, and its end point has followed the
        // corner grip to (20, -5).
        CubicCurveTo first = (CubicCurveTo) path.getElements().get(1);
        assertEquals(20, first.getX(), 1e-9);
        assertEquals(-5, first.getY(), 1e-9);
        assertSame(spline, LinkProperties.updateDisplayedSplineElementProperty().get());
        // the curve passes through the grip and the click there inserts after grip 0 or 1
        assertTrue(spline.outline().stream().anyMatch(p -> p.distance(20, -5) < 1e-9));
        // (10, -2.5) is the midpoint of grip 0 (0,0) and the moved grip (20,-5), so a click there
        // maps to index 0. (15, 5) sits near the segment towards (10,10), so it maps to index 1.
        assertEquals(0, path.getInControlPointIndex(new Point2D(10, -2.5)));
        assertEquals(1, path.getInControlPointIndex(new Point2D(15, 5)));
    }

    @Test
    void constraintMovesItsSplineWithItsStation() {
        CaveFile cave = new CaveFile();
        cave.setUnit("m");
        cave.setUseMagneticAzimuth(false);
        LocalDate date = LocalDate.of(2020, 1, 1);
        int start = cave.addStation("s", "", date, "A", 0, 0, 0, 0, -1, -1, TypeShot.START.name(), Color.BLUE,
                5, 45, 0, 0, 0, 0, "", "VERTICAL", false);
        // Station B is shot 10 m at azimuth 90 from A at the origin, which puts it at (10, 0), the
        // position recorded in the constraint below.
        int station = cave.addStation("s", "", date, "B", 90, 10, -1, 0, start, -1, TypeShot.REAL.name(), Color.RED,
                0, 0, 0, 0, 0, 0, "", "VERTICAL", false);
        cave.buildDisplayData(false);

        // The spline runs 2 m north of station B, from (10,2) to (20,2).
        SplineElement spline = drawSpline(10, 2, 20, 2);
        cave.addElement(spline);
        Constraint constraint = new Constraint();
        constraint.setOriginStationID(station);
        constraint.setTargetElementID(spline.getSplineGrips().get(0).getID());
        constraint.setOriginalStationPosition(new Point2D(10, 0));
        cave.addConstraint(constraint);
        // addConstraint resolves the grip from its ID, so targetGrip is the same object as the
        // spline's first grip.
        assertSame(spline.getSplineGrips().get(0), constraint.targetGrip);

        // the survey changes: the shot is 15 m long, the station moves 5 m east
        cave.findFastByID(station).setLength(15.0);
        // The order matters: the display data is rebuilt so the station has its new position
        // before the constraints are validated and applied. The shift is the new position minus
        // the stored one, (15,0) − (10,0) = (5,0), and it moves every grip of the spline.
        cave.buildDisplayData(false);
        cave.validateConstraintExistance();
        cave.applyConstraintsOnElements();
        assertNear(new Point2D(15, 2), spline.getSplineGrips().get(0).getPosition());
        assertNear(new Point2D(25, 2), spline.getSplineGrips().get(1).getPosition());
        // The stored station position is updated to (15,0), so the next application computes a
        // zero shift.
        assertNear(new Point2D(15, 0), constraint.getOriginalStationPosition());

        // applying again without a survey change moves nothing; a removed grip drops its constraint
        cave.applyConstraintsOnElements();
        assertNear(new Point2D(15, 2), spline.getSplineGrips().get(0).getPosition());
        // The grip is removed straight from the list, and removeOrphanConstraints then drops the
        // constraint whose grip no longer exists.
        spline.getSplineGrips().remove(0);
        cave.removeOrphanConstraints();
        assertTrue(cave.getConstraints().isEmpty());
    }

    @Test
    void rectangleSelectsOnlyTouchedElementsOfTheUnlockedLayer() {
        CaveCarto carto = new CaveCarto();
        Layer a = new Layer("A");
        Layer b = new Layer("B");
        carto.getLayerList().addAll(List.of(a, b));
        LineElement inside = line(a, 1, 1, 4, 4);
        // This line crosses the band geometrically but belongs to layer B, so only its layer keeps
        // it out of the selection.
        LineElement otherLayer = line(b, 1, 2, 4, 2);
        LineElement outside = line(a, 20, 20, 30, 30);
        List.of(inside, otherLayer, outside).forEach(carto::addElement);
        Rectangle band = new Rectangle(0, 0, 5, 5);
        band.setTranslateX(-100); // the map's display shift does not count

        Bounds box = carto.selectElements(band, a);
        assertTrue(inside.isSelected());
        assertFalse(otherLayer.isSelected() || outside.isSelected());
        // The returned bounds enclose only the selected line from (1,1) to (4,4): minX is 1 and
        // the width is 4 − 1 = 3.
        assertEquals(1, box.getMinX(), 1e-9);
        assertEquals(3, box.getWidth(), 1e-9);

        carto.addSelectionRectangle(new SelectionRectangle(box));
        assertEquals(1, carto.getSelectionRectangleElements().size());
        carto.resetSelection();
        assertFalse(inside.isSelected());
        assertTrue(carto.getSelectionRectangleElements().isEmpty());

        a.setLocked(true);
        // A locked layer gives no bounds and selects nothing.
        assertNull(carto.selectElements(band, a));
        a.setLocked(false);
        carto.selectElements(band, a);
        // Only the selected elements of layer a are erased, and the remaining elements keep their
        // order.
        carto.eraseSelectedElements(a);
        assertEquals(List.of(otherLayer, outside), carto.getElements());

        // a type view's iterator removes the element it returned, even after looking ahead
        SplineElement first = drawSpline(0, 0, 1, 1);
        SplineElement second = drawSpline(2, 2, 3, 3);
        List.of(first, second).forEach(carto::addElement);
        Iterator<SplineElement> splines = carto.getSplineElements().iterator();
        assertSame(first, splines.next());
        // hasNext looks ahead to the second spline, but remove still deletes the first one, the
        // element last returned by next.
        assertTrue(splines.hasNext());
        splines.remove();
        assertEquals(List.of(otherLayer, outside, second), carto.getElements());
    }

    @Test
    void renamedLayerKeepsItsElements() {
        CaveCarto carto = new CaveCarto();
        Layer layer = new Layer("Layer1");
        carto.getLayerList().add(layer);
        // a loaded element names its layer through a layer object of its own
        LineElement loaded = line(new Layer("Layer1"), 0, 0, 1, 1);
        carto.addElement(loaded);
        layer.nameProperty().addListener((o, oldName, newName) -> carto.renameLayer(oldName, newName));
        layer.setName("Walls");
        // After the rename, the element points at the carto's own layer object, which shows that
        // renameLayer rebinds elements found by the old name.
        assertSame(layer, loaded.getLayer());
        assertTrue(carto.isLayerVisible("Walls"));
        assertFalse(carto.isLayerVisible("Layer1"));
    }

    @Test
    void undoCopyAndXmlKeepTheDrawing() throws Exception {
        CaveCarto carto = new CaveCarto();
        Layer layer = new Layer("Walls");
        carto.getLayerList().add(layer);
        SplineElement spline = drawSpline(0, 0, 5, 5, 10, 0);
        spline.setLayer(layer);
        spline.getStyle().setStrokeColor(Color.RED);
        carto.addElement(spline);
        // The page is 100 wide and 50 high; the page factor checked below derives from this width.
        carto.setDefaultPage(0, 0, 100, 50);
        Constraint constraint = new Constraint();
        // The constraint targets the middle grip at (5,5), so the restore can be checked against a
        // grip that was moved.
        constraint.setTargetElementID(spline.getSplineGrips().get(1).getID());
        carto.addConstraint(constraint);

        CaveCarto snapshot = new CaveCarto();
        snapshot.deepCopy(carto, false, null);
        // The original is mutated after the snapshot: the grip moves to (50,50) and all elements
        // are cleared. Restoring must therefore bring back the snapshot's own copies.
        spline.getSplineGrips().get(1).moveTo(new Point2D(50, 50));
        carto.getElements().clear();
        carto.deepCopy(snapshot, false, null);

        SplineElement restored = carto.getSplineElements().get(0);
        assertNotSame(spline, restored);
        assertEquals(new Point2D(5, 5), restored.getSplineGrips().get(1).getPosition());
        // The restored spline is bound to the carto's existing layer object rather than to a copy
        // of it.
        assertSame(layer, restored.getLayer());
        // The constraint is re-pointed at the restored grip, not at the discarded original.
        assertSame(restored.getSplineGrips().get(1), carto.getConstraints().get(0).targetGrip);
        // the default A4 page is 5 % wider than the drawing: 105 units for 595 points
        assertEquals(105 / 595.2755905511812, carto.getPageFactor(), 1e-9);

        JAXBContext context = JAXBContext.newInstance(CaveCarto.class);
        StringWriter xml = new StringWriter();
        // The carto is wrapped in a JAXBElement with an explicit "Carto" name for the root
        // element, and it is read back through the declared type.
        context.createMarshaller().marshal(new JAXBElement<>(new QName("Carto"), CaveCarto.class, carto), xml);
        CaveCarto read = context.createUnmarshaller().unmarshal(
                new javax.xml.transform.stream.StreamSource(new StringReader(xml.toString())), CaveCarto.class).getValue();
        // The constraint link is re-established by validateConstraintLayer after loading, before
        // targetGrip is checked.
        read.validateConstraintLayer();
        SplineElement loaded = read.getSplineElements().get(0);
        assertEquals(restored.gripPositions(), loaded.gripPositions());
        assertEquals(Color.RED, loaded.getStyle().getStrokeColor());
        // "Walls" is at index 1 of the read layer list, so the list read back holds one layer
        // ahead of it.
        assertSame(read.getLayerList().get(1), loaded.getLayer());
        assertSame(loaded.getSplineGrips().get(1), read.getConstraints().get(0).targetGrip);
        assertTrue(read.hasPage());
    }
}
