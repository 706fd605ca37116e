/*
 * Tests the Utils helpers with hand-picked edge values, each test covering one group of helpers;
 * the network test needs no network, and the image test writes to a JUnit temporary folder.
 */
package com.garribex.types.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

    @Test
    void emailValidation() {
        assertFalse(Utils.isNotValidateEmail("jane.doe+cave@club-speleo.example.org"));
        assertTrue(Utils.isNotValidateEmail(null));
        assertTrue(Utils.isNotValidateEmail(""));
        assertTrue(Utils.isNotValidateEmail("jane@example"));
        assertTrue(Utils.isNotValidateEmail("jane doe@example.org"));
        assertTrue(Utils.isNotValidateEmail("jane@@example.org"));
    }

    @Test
    void roundingIsHalfUpOnPrintedDecimals() {
        // 1.005 is not exact in binary, yet BigDecimal.valueOf uses its printed form, so half-up
        // rounding gives 1.01.
        assertEquals(1.01, Utils.roundTo2Decimal(1.005));
        assertEquals(-2.35, Utils.roundTo2Decimal(Double.valueOf(-2.345)));
        assertEquals(3.0, Utils.roundTo1Decimal(2.96));
        // Rounding is half away from zero: -2.5 becomes -3.0.
        assertEquals(-3.0, Utils.roundTo0Decimal(-2.5));
        assertTrue(Double.isNaN(Utils.roundTo2Decimal(Double.NaN)));
    }

    @Test
    void colours() {
        assertEquals("#ff8000", Utils.encodeWebColor(Color.rgb(255, 128, 0, 0.5)));
        assertEquals("#000000", Utils.encodeWebColor(Color.BLACK));
        assertEquals(Color.BLACK, Utils.chooseWorBforBestContrast(Color.WHITE));
        // Yellow has luminance 0.2126 + 0.7152 = 0.9278, so the contrast with white is 1.05 /
        // 0.9778, about 1.07, and with black 0.9778 / 0.05, about 19.6, giving black.
        assertEquals(Color.BLACK, Utils.chooseWorBforBestContrast(Color.YELLOW));
        assertEquals(Color.WHITE, Utils.chooseWorBforBestContrast(Color.NAVY));
        // With mid 20, -5 is clamped to min and gives hue 240 (blue); 20 is the midpoint, t 0.5,
        // hue 120; 60 gives t = 0.5 + 0.5 * 40 / 80 = 0.75, hue 60.
        assertEquals(Color.hsb(240, 1, 1), Utils.interpolateColor(-5, 0, 100, 20));
        assertEquals(Color.hsb(120, 1, 1), Utils.interpolateColor(20, 0, 100, 20));
        assertEquals(Color.hsb(60, 1, 1), Utils.interpolateColor(60, 0, 100, 20));
    }

    @Test
    void azimuthFromAngleBetween() {
        Point3D north = new Point3D(0, -1, 0);
        // Z of 3 is ignored; north minus east is -PI/2, negated to a 90 degree azimuth.
        assertEquals(90, Utils.convertRadiantoDegree(-Utils.angleBetween(north, new Point3D(1, 0, 3))), 1e-9);
        // The raw difference -PI/2 - PI/2 = -PI is wrapped to PI; the absolute value keeps the
        // check at 180 whichever side the wrap lands on.
        assertEquals(180, Math.abs(Utils.convertRadiantoDegree(Utils.angleBetween(north, new Point3D(0, 1, 0)))), 1e-9);
    }

    @Test
    void padsText() {
        assertEquals("ab   ", Utils.completeStringToLength("ab", 5));
        assertEquals("abcdef", Utils.completeStringToLength("abcdef", 3));
    }

    @Test
    void tableConverters() {
        // Trimming, then turning the comma into a dot, reads " 1,5 " as 1.5.
        assertEquals(1.5, Utils.doubleStringConverter.fromString(" 1,5 "));
        assertEquals(-1, Utils.integerStringConverter.fromString("-1 "));
        assertThrows(NumberFormatException.class, () -> Utils.integerStringConverter.fromString("x"));
        assertEquals("", Utils.doubleStringConverter.toString(null));
    }

    @Test
    void unresolvableHostIsNotReachable() {
        // The .invalid top-level domain is reserved and should not resolve, so getByName throws
        // and the method returns false.
        assertFalse(Utils.testInet("nohost.invalid"));
    }

    @Test
    void savedPngKeepsItsResolution(@TempDir Path dir) throws Exception {
        File file = dir.resolve("map.png").toFile();
        // 254 dpi divided by 0.0254 metres per inch gives the 10000 pixels per metre read back
        // below.
        Utils.saveBufferedImage(file, new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), 254);
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            // The pHYs node written by saveBufferedImage is read from the native PNG metadata
            // tree.
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_png_1.0");
            IIOMetadataNode phys = (IIOMetadataNode) root.getElementsByTagName("pHYs").item(0);
            assertEquals("10000", phys.getAttribute("pixelsPerUnitXAxis"));
            assertEquals(4, reader.getWidth(0));
        }
    }
}
