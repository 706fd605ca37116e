package com.garribex.cavelib.io;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.Constant;
import com.garribex.cavelib.utils.GeoUTMConverter;
import com.garribex.cavelib.utils.Hemisphere;
import com.garribex.types.Location;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Point2D;

/**
 * The survey files (.srv) and project file (.wpj) of the Walls cave survey program. An SRV file
 * holds vector lines "FROM TO DISTANCE AZIMUTH INCLINATION" (the order set by #Units Order=),
 * optional walls &lt;L,R,U,D&gt; or *L,R,U,D*, ';' comments, #[ ... #] comment blocks and the
 * directives #Units (Meters, Feet, D=, S=, Order=, Decl=, A=, V=, Reset), #Date, #Prefix,
 * #Segment and #Fix (east north up). A WPJ project is a tree of .BOOK ... .ENDBOOK and .SURVEY
 * entries whose .NAME gives the SRV file, with .PATH, .REF (the UTM reference: northing easting
 * zone...) and .OPTIONS (units options) passed down to the entries below.
 * One import holds the files to read, each with the parameters of its place in the project.
 */
public final class WallsFormat {

    /**
     * The first <...> or *...* group; the opening and closing marks need not match.
     */
    private static final Pattern WALLS = Pattern.compile("[<*]([^<>*]*)[>*]");
    /**
     * A number with an optional f or m, or feet then i and inches: "12", "3f", "5i6", "i6".
     */
    private static final Pattern LENGTH = Pattern.compile("(-?[\\d.]*)([fFmM]|[iI](\\d*\\.?\\d*))?");

    /** An SRV file to read, with the project parameters applying to it. */
    private record Survey(File file, String title, String options, Reference reference) {
    }

    /** The UTM reference of a project (fixes are in its zone). */
    private record Reference(int zone, Hemisphere hemisphere, Location location) {
    }

    /**
     * Read in this order: the first file names an unnamed cave, and the first one with a reference
     * gives the origin.
     */
    private final List<Survey> surveys = new ArrayList<>();

    /** An import of the given SRV files (none when null). */
    public WallsFormat(List<File> files) {
        if (files != null) {
            files.forEach(f -> surveys.add(new Survey(f, null, null, null)));
        }
    }

    /**
     * Reads every file with the default parameters (metres, order DAV, no declination, no
     * geographic reference), whatever project they came from.
     */
    public void setDefaultParameters() {
        // Titles go too, so sections are named after the files.
        surveys.replaceAll(s -> new Survey(s.file(), null, "", null));
    }

    /** An entry of a WPJ project while it is read: a book or a survey. */
    private static final class Entry {
        final Entry parent;
        final String title;
        File dir;
        String options;
        Reference reference;
        String name;

        Entry(Entry parent, String title, File dir) {
            this.parent = parent;
            this.title = title;
            // A child copies its parent's folder, options and reference when created; a later
            // .PATH, .REF or .OPTIONS on the parent does not reach entries already started.
            this.dir = parent == null ? dir : parent.dir;
            options = parent == null ? "" : parent.options;
            reference = parent == null ? null : parent.reference;
        }
    }

    /**
     * Adds the SRV files listed by a WPJ project, each with the path, reference and options of
     * its books.
     */
    public void loadProject(File wpj) throws IOException {
        List<Entry> entries = new ArrayList<>();
        // The root stands for the project's folder and is never added as a survey.
        Entry book = new Entry(null, null, wpj.getAbsoluteFile().getParentFile());
        Entry current = book;
        for (String raw : Files.readAllLines(wpj.toPath(), StandardCharsets.ISO_8859_1)) {
            String line = raw.trim();
            if (!line.startsWith(".")) {
                continue;
            }
            String[] kv = line.split("\\s+", 2);
            String key = kv[0].toUpperCase(Locale.ROOT);
            String value = kv.length > 1 ? kv[1].trim() : "";
            switch (key) {
                case ".BOOK" -> {
                    // A book is the parent of the entries that follow until its .ENDBOOK.
                    current = new Entry(book, value, null);
                    book = current;
                }
                case ".SURVEY" -> {
                    current = new Entry(book, value, null);
                    entries.add(current);
                }
                case ".ENDBOOK" -> {
                    // An .ENDBOOK with no open book leaves the root in place.
                    book = book.parent == null ? book : book.parent;
                    // Keys after .ENDBOOK apply to the enclosing book.
                    current = book;
                }
                case ".NAME" -> current.name = value;
                case ".PATH" -> {
                    // Backslashes become the platform separator; a relative path is resolved from
                    // the parent's folder, or from the project folder at the root.
                    File given = new File(value.replace('\\', File.separatorChar));
                    current.dir = given.isAbsolute() ? given
                            : new File(current.parent == null ? current.dir : current.parent.dir, given.getPath());
                }
                case ".REF" -> current.reference = reference(value);
                // Appended after the inherited options, so they are applied later and win.
                case ".OPTIONS" -> current.options = current.options + " " + value;
                default -> {
                    // .STATUS and other entries do not change what is read
                }
            }
        }
        for (Entry e : entries) {
            if (e.name == null || e.name.isBlank()) {
                continue;
            }
            // A name with no dot gets ".srv".
            String fileName = e.name.contains(".") ? e.name : e.name + ".srv";
            File file = new File(e.dir, fileName);
            // listFiles gives null when the folder cannot be listed. The case-insensitive match is
            // used only when the exact name does not exist; if neither exists, reading that file
            // fails later.
            File[] candidates = e.dir.listFiles((d, n) -> n.equalsIgnoreCase(fileName));
            if (!file.exists() && candidates != null && candidates.length > 0) {
                file = candidates[0];
            }
            surveys.add(new Survey(file, e.title, e.options, e.reference));
        }
    }

    /** ".REF northing easting zone ...", a negative zone being south. */
    private static Reference reference(String value) {
        String[] t = value.split("\\s+");
        try {
            // Northing comes before easting: "4800000 500000 -31" is zone 31 south. Any missing or
            // unparsable field leaves the entry with no reference.
            double northing = Double.parseDouble(t[0]);
            double easting = Double.parseDouble(t[1]);
            int zone = Integer.parseInt(t[2]);
            Hemisphere hemisphere = zone < 0 ? Hemisphere.SOUTH : Hemisphere.NORTH;
            Point2D lonLat = GeoUTMConverter.ToLatLon(easting, northing, Math.abs(zone), hemisphere);
            return new Reference(Math.abs(zone), hemisphere, new Location(lonLat.getY(), lonLat.getX()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Reads every SRV file of the import into the cave file, replacing its survey. Lengths are
     * converted to the cave file's unit; azimuths stay magnetic unless a declination is given.
     *
     * @throws IOException when a file cannot be read or a line is misformed
     */
    public void read(CaveFile caveFile) throws IOException {
        if (surveys.isEmpty()) {
            throw new IOException("No SRV file to read");
        }
        if (caveFile.getUnit() == null) {
            caveFile.setUnit(com.garribex.types.Constant.METERUNIT.getSymbol());
        }
        ShotNetwork network = new ShotNetwork();
        // One state serves all files. It is reset for each file, but declinationGiven never is, so
        // a single Decl= anywhere turns off magnetic azimuths.
        Units units = new Units(1 / Surveys.toMetre(caveFile));
        for (Survey survey : surveys) {
            // A project title wins over the file name.
            String title = survey.title() != null && !survey.title().isBlank() ? survey.title()
                    : survey.file().getName().replaceFirst("\\.[^.]*$", "");
            readSRV(network, survey.file(), title, survey.options() == null ? "" : survey.options(),
                    survey.reference(), units);
        }
        if (network.isEmpty()) {
            throw new IOException("No shot in the SRV files");
        }
        if (caveFile.getCaveName() == null || caveFile.getCaveName().isBlank()) {
            caveFile.setCaveName(surveys.get(0).file().getName().replaceFirst("\\.[^.]*$", "").toUpperCase(Locale.ROOT));
        }
        if (units.declinationGiven) {
            caveFile.setUseMagneticAzimuth(false);
        }
        // Without any reference the origin is 0,0.
        Location origin = surveys.stream().map(Survey::reference).filter(r -> r != null).map(Reference::location)
                .findFirst().orElse(new Location(0, 0));
        Surveys.replace(caveFile, network.build(0, origin.getLatitude(), origin.getLongitude()));
    }

    /** The #Units state while reading a file. */
    private static final class Units {
        /**
         * Multiplies metres into the cave file's unit.
         */
        final double toFile;
        /**
         * Distance and wall units in metres: 1 for metres.
         */
        double distance;
        double walls;
        double azimuth = 1;
        char inclination = 'D';
        String order = "DAV";
        double declination;
        boolean declinationGiven;
        String prefix = "";

        Units(double toFile) {
            this.toFile = toFile;
            reset();
        }

        void reset() {
            distance = 1;
            walls = 1;
            azimuth = 1;
            inclination = 'D';
            order = "DAV";
            declination = 0;
        }

        void apply(String options) {
            // Splits on spaces and commas, so "D=F,A=G" is two options; empty text gives one empty
            // option, which is ignored.
            for (String option : options.trim().split("[\\s,]+")) {
                String[] kv = option.toUpperCase(Locale.ROOT).split("=", 2);
                String v = kv.length > 1 ? kv[1] : "";
                switch (kv[0]) {
                    case "M", "METERS" -> {
                        distance = 1;
                        walls = 1;
                    }
                    case "F", "FEET" -> {
                        distance = Constant.FEET_TO_METER;
                        walls = Constant.FEET_TO_METER;
                    }
                    case "D" -> distance = v.startsWith("F") ? Constant.FEET_TO_METER : 1;
                    case "S" -> walls = v.startsWith("F") ? Constant.FEET_TO_METER : 1;
                    // Grads: 400 per turn, factor 0.9. Mils: 6400 per turn, 360/6400 = 0.05625.
                    case "A" -> azimuth = v.startsWith("G") ? 0.9 : v.startsWith("M") ? 0.05625 : 1;
                    // Only the first letter counts: G is grads, P is percent, and anything else is
                    // degrees.
                    case "V" -> inclination = v.isEmpty() ? 'D' : v.charAt(0);
                    case "ORDER" -> order = v;
                    case "DECL" -> {
                        declination = Double.parseDouble(v);
                        declinationGiven = true;
                    }
                    case "RESET" -> reset();
                    default -> {
                        // other options (case, corrections, variances...) do not change the shots
                    }
                }
            }
        }

        /** A length in file units: a number in the current unit, or with f, m, or feet i inches. */
        double length(String text, double unit) {
            Matcher m = LENGTH.matcher(text);
            // Rejects text with neither a number nor inches, such as "" or "f".
            if (!m.matches() || m.group(1).isEmpty() && m.group(3) == null) {
                throw new NumberFormatException(text);
            }
            double value = m.group(1).isEmpty() ? 0 : Double.parseDouble(m.group(1));
            String suffix = m.group(2) == null ? "" : m.group(2).toLowerCase(Locale.ROOT);
            if (suffix.startsWith("i")) {
                double inches = m.group(3).isEmpty() ? 0 : Double.parseDouble(m.group(3));
                // The inches follow the sign of the feet: "-5i6" is -5.5 feet; "i6" is 0.5 feet.
                return (value + Math.signum(value == 0 ? 1 : value) * inches / 12) * Constant.FEET_TO_METER * toFile;
            }
            // A suffix overrides the current unit; the result is in the cave file's unit.
            return value * (suffix.equals("f") ? Constant.FEET_TO_METER : suffix.equals("m") ? 1 : unit) * toFile;
        }

        double inclination(double value) {
            // P is percent: 100 gives 45 degrees.
            return inclination == 'G' ? value * 0.9 : inclination == 'P' ? Math.toDegrees(Math.atan(value / 100)) : value;
        }
    }

    private static void readSRV(ShotNetwork network, File file, String title, String options, Reference reference,
            Units units) throws IOException {
        // Every file starts from the defaults, then the project options, then its own #Units.
        units.reset();
        units.prefix = "";
        units.apply(options);
        String segment = null;
        LocalDate date = null;
        boolean block = false;
        int number = 0;
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
            number++;
            String line = raw.trim();
            // Lines up to and including the one starting "#]" are skipped.
            if (block) {
                block = !line.startsWith("#]");
                continue;
            }
            if (line.startsWith("#[")) {
                block = true;
                continue;
            }
            String comment = "";
            int semicolon = line.indexOf(';');
            if (semicolon >= 0) {
                comment = line.substring(semicolon + 1).trim();
                line = line.substring(0, semicolon).trim();
            }
            if (line.isEmpty()) {
                continue;
            }
            try {
                if (line.startsWith("#")) {
                    String[] kv = line.substring(1).split("\\s+", 2);
                    String key = kv[0].toUpperCase(Locale.ROOT);
                    String value = kv.length > 1 ? kv[1].trim() : "";
                    // Directives are told apart by their first letters. DATE is tested before P, S
                    // and F, and any other directive is ignored.
                    if (key.startsWith("U")) {
                        units.apply(value);
                    } else if (key.startsWith("DATE")) {
                        date = date(value);
                    } else if (key.startsWith("P")) {
                        units.prefix = value.split("\\s+")[0];
                    } else if (key.startsWith("S")) {
                        // "/A/B" becomes "A/B".
                        segment = value.replaceAll("^/+", "");
                    } else if (key.startsWith("F")) {
                        fix(network, value.split("\\s+"), units, reference);
                    }
                    continue;
                }
                String walls = null;
                Matcher w = WALLS.matcher(line);
                if (w.find()) {
                    walls = w.group(1);
                    // Walls are cut out before splitting, so their values are not read as
                    // measurements.
                    line = (line.substring(0, w.start()) + " " + line.substring(w.end())).trim();
                }
                // Parenthesised groups are dropped wherever they are.
                line = line.replaceAll("\\([^)]*\\)", " ").trim();
                String[] t = line.split("\\s+");
                String from = name(t[0], units);
                // A lone station records its walls; a TO of "-" or "--" gives no shot, and its
                // walls are ignored.
                if (t.length == 1 || t[1].equals("-") || t[1].equals("--")) {
                    if (t.length == 1 && walls != null) {
                        walls(network, from, walls, units);
                    }
                    continue;
                }
                ShotNetwork.Shot shot = new ShotNetwork.Shot();
                shot.from = from;
                shot.to = name(t[1], units);
                // An order under two letters falls back to DAV; a letter other than D, A or V
                // throws.
                String order = units.order.length() < 2 ? "DAV" : units.order;
                // Measurements missing at the end of the line keep the shot's initial values.
                for (int i = 0; i < order.length() && i + 2 < t.length; i++) {
                    String v = t[i + 2];
                    switch (order.charAt(i)) {
                        case 'D' -> shot.length = units.length(v, units.distance);
                        // Declination is added after the unit conversion, so it is in degrees.
                        case 'A' -> shot.azimuth = angle(v, true) * units.azimuth + units.declination;
                        case 'V' -> shot.inclination = units.inclination(angle(v, false));
                        default -> throw new IOException("Bad order " + order);
                    }
                }
                shot.azimuth = (shot.azimuth % 360 + 360) % 360;
                // #Segment wins over the title.
                shot.section = segment == null || segment.isBlank() ? title : segment;
                shot.date = date;
                shot.comment = comment;
                network.add(shot);
                if (walls != null) {
                    // Walls on a vector line belong to its TO station.
                    walls(network, shot.to, walls, units);
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                throw new IOException(file.getName() + " line " + number + " misformed: " + raw, e);
            }
        }
    }

    /**
     * An angle, from a "foresight/backsight" pair: the foresight, else the backsight turned
     * around; "--" (vertical shot) is 0.
     */
    private static double angle(String text, boolean azimuth) {
        // -1 keeps an empty backsight: "120/" splits into two parts.
        String[] fb = text.split("/", -1);
        if (!fb[0].isEmpty() && !fb[0].startsWith("--")) {
            // A trailing d is dropped: "45d" is 45.
            return Double.parseDouble(fb[0].replaceAll("[dD]$", ""));
        }
        if (fb.length > 1 && !fb[1].isEmpty() && !fb[1].startsWith("--")) {
            double back = Double.parseDouble(fb[1].replaceAll("[dD]$", ""));
            // Backsight azimuth 300 gives 480, normalised later to 120; backsight inclination -5
            // gives 5.
            return azimuth ? back + 180 : -back;
        }
        return 0;
    }

    private static String name(String station, Units units) {
        // Prefix "A" and station "12" give "A:12"; a name already holding ":" is kept.
        return units.prefix.isEmpty() || station.contains(":") ? station : units.prefix + ":" + station;
    }

    private static void walls(ShotNetwork network, String station, String text, Units units) {
        String[] v = text.split("[\\s,]+");
        double[] lrud = new double[4];
        for (int i = 0; i < 4 && i < v.length; i++) {
            // A value that is empty, or at most two characters starting with "-", gives 0; fewer
            // than four values leave the rest at 0.
            lrud[i] = v[i].isEmpty() || v[i].startsWith("-") && v[i].length() <= 2 ? 0 : units.length(v[i], units.walls);
        }
        network.walls(station, lrud[0], lrud[1], lrud[2], lrud[3]);
    }

    /** "#Fix station east north up": placed in the reference's zone, else around 0,0. */
    private static void fix(ShotNetwork network, String[] t, Units units, Reference reference) {
        // A station and three coordinates are needed; a shorter #Fix is ignored.
        if (t.length < 4) {
            return;
        }
        // length returns the cave file's unit; this turns east and north back into metres for the
        // UTM conversion, while up stays in the cave unit.
        double toMetre = 1 / units.toFile;
        double east = units.length(t[1], units.distance) * toMetre;
        double north = units.length(t[2], units.distance) * toMetre;
        double up = units.length(t[3], units.distance);
        Location location;
        if (reference != null) {
            Point2D lonLat = GeoUTMConverter.ToLatLon(east, north, reference.zone(), reference.hemisphere());
            location = new Location(lonLat.getY(), lonLat.getX());
        } else {
            location = GeoUTMConverter.move(new Location(0, 0), east, north);
        }
        network.fix(name(t[0], units), new ShotNetwork.Fix(location.getLatitude(), location.getLongitude(), up));
    }

    /** yyyy-mm-dd, or m/d/yyyy or m-d-yyyy. */
    private static LocalDate date(String text) {
        // Only the first word counts. A four-digit first part means year-month-day, otherwise
        // month-day-year; anything unparsable or invalid gives null.
        String[] p = text.trim().split("\\s+")[0].split("[-/]");
        try {
            return p[0].length() == 4 ? LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]))
                    : LocalDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[0]), Integer.parseInt(p[1]));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
