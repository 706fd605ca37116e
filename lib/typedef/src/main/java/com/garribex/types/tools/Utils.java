package com.garribex.types.tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Pattern;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * Small helpers shared by the program: rounding, angles, colours, text, fades of nodes,
 * e-mail check, network check, image saving and table cell converters.
 */
public final class Utils {
    private static final Duration FAST_FADE = Duration.millis(200);
    private static final Duration PANE_FADE = Duration.millis(400);
    private static final String FADE_KEY = Utils.class.getName() + ".fade";
    /**
     * Used by both the echo request and the connect, so an unreachable host can take about 4000 ms
     * plus name lookup.
     */
    private static final int INET_TIMEOUT_MS = 2000;
    private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");

    /** Whole numbers in table cells; the text is trimmed, a malformed one throws NumberFormatException. */
    public static final StringConverter<Integer> integerStringConverter = new StringConverter<>() {
        @Override
        public String toString(Integer value) {
            // A null cell shows as empty text.
            return value == null ? "" : value.toString();
        }

        @Override
        public Integer fromString(String text) {
            // Null text throws NullPointerException; a sign is accepted, and "1 000" throws.
            return Integer.valueOf(text.trim());
        }
    };

    /** Decimal numbers in table cells; a comma is read as the decimal separator too. */
    public static final StringConverter<Double> doubleStringConverter = new StringConverter<>() {
        @Override
        public String toString(Double value) {
            return value == null ? "" : value.toString();
        }

        @Override
        public Double fromString(String text) {
            // "1,5" reads 1.5, but "1.234,5" becomes "1.234.5" and throws.
            return Double.valueOf(text.trim().replace(',', '.'));
        }
    };

    private Utils() {
    }

    public static double roundTo0Decimal(double value) {
        return round(value, 0);
    }

    public static double roundTo1Decimal(double value) {
        return round(value, 1);
    }

    public static double roundTo2Decimal(double value) {
        return round(value, 2);
    }

    /**
     * A null Number throws NullPointerException.
     */
    public static double roundTo2Decimal(Number value) {
        return round(value.doubleValue(), 2);
    }

    /** Rounds half away from zero on the decimal value as printed (1.005 gives 1.01). */
    private static double round(double value, int decimals) {
        // NaN and infinities return unchanged, since BigDecimal.valueOf throws on them.
        if (!Double.isFinite(value)) {
            return value;
        }
        // valueOf goes through the shortest decimal string, so 1.005 rounds as written; HALF_UP
        // rounds -2.5 to -3.0.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    public static double convertRadiantoDegree(double radian) {
        return Math.toDegrees(radian);
    }

    public static double convertDegreetoRadian(double degree) {
        return Math.toRadians(degree);
    }

    /**
     * The signed angle in radians, in the horizontal XY plane, that turns b onto a, within
     * (-PI, PI]; Z is ignored. With y pointing south (map panes), a = north (0,-1) and b = east
     * (1,0) give -PI/2, so -angleBetween(north, shot) is the shot's azimuth.
     */
    public static double angleBetween(Point3D a, Point3D b) {
        // The difference lies in (-2PI, 2PI) and is folded into (-PI, PI]: a at 170 degrees, b at
        // -170 gives 340, folded to -20.
        double angle = Math.atan2(a.getY(), a.getX()) - Math.atan2(b.getY(), b.getX());
        if (angle > Math.PI) {
            angle -= 2 * Math.PI;
        } else if (angle <= -Math.PI) {
            angle += 2 * Math.PI;
        }
        return angle;
    }

    /** The colour as "#rrggbb" (opacity dropped). */
    public static String encodeWebColor(Color color) {
        // Channels in 0..1 scale to 0..255: 0.5 gives 128.
        return String.format("#%02x%02x%02x", channel(color.getRed()), channel(color.getGreen()), channel(color.getBlue()));
    }

    private static int channel(double value) {
        return (int) Math.round(value * 255);
    }

    /** White or black, whichever contrasts more with the given background (WCAG contrast ratio). */
    public static Color chooseWorBforBestContrast(Color background) {
        // Relative luminance from linearised channels.
        double luminance = 0.2126 * linear(background.getRed()) + 0.7152 * linear(background.getGreen())
                + 0.0722 * linear(background.getBlue());
        // White's luminance is 1, black's 0, each plus 0.05 as the ratio requires. The two are
        // equal near a luminance of 0.179; ties give white.
        double contrastWhite = 1.05 / (luminance + 0.05);
        double contrastBlack = (luminance + 0.05) / 0.05;
        return contrastWhite >= contrastBlack ? Color.WHITE : Color.BLACK;
    }

    private static double linear(double c) {
        // Undoes the sRGB curve: below the threshold it is linear, above it a 2.4 power.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /**
     * Colour of a value on the blue-green-red scale: min is blue, mid green, max red, with each
     * half stretched linearly. Values outside [min, max] take the end colour.
     */
    public static Color interpolateColor(double value, double min, double max, double mid) {
        // mid is clamped into [min, max] first.
        double m = Math.min(Math.max(mid, min), max);
        double t;
        if (value <= m) {
            // The lower half runs t from 0 at min to 0.5 at mid; when mid equals min it gives 0.5
            // instead of dividing by zero.
            t = m > min ? 0.5 * (Math.max(value, min) - min) / (m - min) : 0.5;
        } else {
            t = max > m ? 0.5 + 0.5 * (Math.min(value, max) - m) / (max - m) : 0.5;
        }
        // Hue 240 is blue, 120 green, 0 red: with 0, 100 and mid 50, the value 75 gives t 0.75 and
        // hue 60.
        return Color.hsb(240 * (1 - t), 1.0, 1.0);
    }

    /** Red for values down to the level (depth at or above it), blue for deeper values. */
    public static Color interpolateColorThreshold(double value, double level) {
        // A value equal to the level is red.
        return value <= level ? Color.RED : Color.BLUE;
    }

    /** Red for values within [low, high], blue for the others. */
    public static Color interpolateColorRangeThreshold(double value, double low, double high) {
        // Both bounds count as inside.
        return value >= low && value <= high ? Color.RED : Color.BLUE;
    }

    /** The text padded on the right with spaces to the given length; longer text is kept whole. */
    public static String completeStringToLength(String text, int length) {
        // Null text throws NullPointerException; a length at or below the text's is a no-op.
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < length) {
            sb.append(' ');
        }
        return sb.toString();
    }

    public static void nodeFadeInFast(Node node) {
        fade(node, FAST_FADE, null, 1.0, null);
    }

    public static void nodeFadeOutFast(Node node) {
        fade(node, FAST_FADE, null, 0.0, null);
    }

    /** Fades the node out, then runs onFinished (not run when another fade of the node replaces this one). */
    public static void nodeFadeOutFast(Node node, EventHandler<ActionEvent> onFinished) {
        fade(node, FAST_FADE, null, 0.0, onFinished);
    }

    /**
     * Jumps to from first instead of starting at the current opacity.
     */
    public static void nodeFadeFromToFast(Node node, double from, double to) {
        fade(node, FAST_FADE, from, to, null);
    }

    public static void paneFadeOut(Pane pane) {
        fade(pane, PANE_FADE, null, 0.0, null);
    }

    /** Fades the pane from its current opacity to the given one. */
    public static void paneFadeTo(Pane pane, double opacity) {
        fade(pane, PANE_FADE, null, opacity, null);
    }

    /**
     * Plays an opacity fade on the node, on the FX thread; a fade still running on the node is
     * stopped first, so the last request wins.
     */
    private static void fade(Node node, Duration duration, Double from, double to, EventHandler<ActionEvent> onFinished) {
        // Node properties and animations are used only on the FX thread.
        Runnable start = () -> {
            // The node's properties hold its current fade, so a new one can stop it.
            Object previous = node.getProperties().get(FADE_KEY);
            if (previous instanceof FadeTransition) {
                ((FadeTransition) previous).stop();
            }
            FadeTransition transition = new FadeTransition(duration, node);
            // Without from, the fade starts at the node's current opacity.
            if (from != null) {
                transition.setFromValue(from);
            }
            transition.setToValue(to);
            transition.setOnFinished(e -> {
                // Removed only if still this transition, so a newer fade's entry stays.
                node.getProperties().remove(FADE_KEY, transition);
                if (onFinished != null) {
                    onFinished.handle(e);
                }
            });
            // Stored before play, so a fade requested next can find and stop this one.
            node.getProperties().put(FADE_KEY, transition);
            transition.play();
        };
        // Runs at once on the FX thread, otherwise queued to it.
        if (Platform.isFxApplicationThread()) {
            start.run();
        } else {
            Platform.runLater(start);
        }
    }

    /** True when the text is not an e-mail address of the form name@domain.tld. */
    public static boolean isNotValidateEmail(String email) {
        // Null counts as not valid.
        return email == null || !EMAIL.matcher(email).matches();
    }

    /**
     * True when the host resolves and answers, by echo request or by a connection to its HTTPS
     * port, within a short timeout. Without a network this answers false.
     */
    public static boolean testInet(String host) {
        try {
            // An unknown host throws UnknownHostException, an IOException, and gives false.
            InetAddress address = InetAddress.getByName(host);
            if (address.isReachable(INET_TIMEOUT_MS)) {
                return true;
            }
            // Hosts that drop echo requests can still answer on the HTTPS port.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, 443), INET_TIMEOUT_MS);
                return true;
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the image as PNG to the file, recording its resolution (dots per inch) in the file. */
    public static void saveBufferedImage(File file, BufferedImage image, double dpi) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        try (OutputStream stream = new FileOutputStream(file);
             ImageOutputStream output = ImageIO.createImageOutputStream(stream)) {
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
            String format = metadata.getNativeMetadataFormatName();
            IIOMetadataNode physical = new IIOMetadataNode("pHYs");
            // The PNG pHYs chunk counts pixels per metre: 300 dpi gives 300 / 0.0254, rounded to
            // 11811.
            String pixelsPerMeter = String.valueOf(Math.round(dpi / 0.0254));
            physical.setAttribute("pixelsPerUnitXAxis", pixelsPerMeter);
            physical.setAttribute("pixelsPerUnitYAxis", pixelsPerMeter);
            physical.setAttribute("unitSpecifier", "meter");
            IIOMetadataNode root = new IIOMetadataNode(format);
            root.appendChild(physical);
            // Merged into the writer's default metadata, so its other entries stay.
            metadata.mergeTree(format, root);
            writer.setOutput(output);
            writer.write(new IIOImage(image, null, metadata));
        } finally {
            // Disposed even when writing fails; the streams are closed before this runs.
            writer.dispose();
        }
    }
}
