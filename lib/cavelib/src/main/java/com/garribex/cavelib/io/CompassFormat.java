package com.garribex.cavelib.io;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.Constant;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.utils.GeoUTMConverter;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Point2D;

/**
 * The survey data file (.dat) and project file (.mak) of the Compass cave survey program. A DAT
 * file holds surveys separated by form feeds: a header (cave name, survey name, date, team,
 * declination and format) then one shot per line, FROM TO LENGTH BEARING INC LEFT UP DOWN RIGHT
 * (decimal feet and degrees, backsights after when the format says so), flags between "#|" and
 * "#|", and a comment. A MAK file lists the DAT files of a project with their fixed stations.
 */
public final class CompassFormat {

    /**
     * Group 1 is the flag letters between the two "#|" marks.
     */
    private static final Pattern FLAGS = Pattern.compile("#\\|([^#]*)#\\|");
    private static final Pattern DECLINATION = Pattern.compile("DECLINATION:\\s*(-?[\\d.]+)");
    private static final Pattern FORMAT = Pattern.compile("FORMAT:\\s*(\\S+)");
    private static final Pattern DATE = Pattern.compile("SURVEY DATE:\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)");

    private CompassFormat() {
    }

    /**
     * Reads a DAT file into the cave file, replacing its survey data. Lengths are converted from
     * feet to the cave file's unit (metres unless it is in feet); bearings get the declination of
     * their survey, so the azimuths read are geographic.
     *
     * @throws IOException when the file cannot be read or a shot line is misformed
     */
    public static void readDAT(CaveFile caveFile, File file) throws IOException {
        // ISO-8859-1 maps every byte to a char, so no byte can make the read fail.
        String text = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
        // A length in feet times scale gives the cave file's unit. In a metre file, 10 ft becomes
        // 10 × FEET_TO_METER metres.
        double scale = Constant.FEET_TO_METER / Surveys.toMetre(caveFile);
        if (caveFile.getUnit() == null) {
            caveFile.setUnit(com.garribex.types.Constant.METERUNIT.getSymbol());
        }
        ShotNetwork network = new ShotNetwork();
        String caveName = null;
        // Form feeds separate the surveys. Text after the last one is usually blank and is skipped
        // below.
        for (String block : text.split("\f")) {
            String[] lines = block.replace("\u001a", "").split("\r?\n");
            int first = 0;
            while (first < lines.length && lines[first].isBlank()) {
                first++;
            }
            // A header takes six lines, counted from the first non-blank one. A shorter block is
            // skipped.
            if (lines.length - first < 6) {
                continue;
            }
            // The cave name comes from the first survey only.
            if (caveName == null) {
                caveName = lines[first].trim();
            }
            // Header lines after the cave name: survey name, date, the team label, the team, then
            // declination and format.
            String section = value(lines[first + 1], "SURVEY NAME:");
            LocalDate date = date(lines[first + 2]);
            String team = lines[first + 4].trim();
            double declination = 0;
            String format = "";
            Matcher m = DECLINATION.matcher(lines[first + 5]);
            if (m.find()) {
                declination = Double.parseDouble(m.group(1));
            }
            m = FORMAT.matcher(lines[first + 5]);
            if (m.find()) {
                format = m.group(1);
            }
            // Format letter 12 'B' means backsights follow the nine numbers. Letter 13 'T' puts
            // the walls at the TO station. The DDDDLUDRLADN format that writeDAT writes has
            // neither.
            boolean backsights = format.length() >= 12 && format.charAt(11) == 'B';
            boolean wallsAtTo = format.length() >= 13 && format.charAt(12) == 'T';
            // Lines up to and including the FROM column title are skipped. A block without that
            // title throws.
            boolean header = false;
            for (int i = first + 6; i < lines.length; i++) {
                String line = lines[i].trim();
                if (!header) {
                    header = line.startsWith("FROM");
                    continue;
                }
                if (line.isEmpty()) {
                    continue;
                }
                readShot(network, line, backsights, wallsAtTo, declination, scale, section, team, date);
            }
            if (!header) {
                throw new IOException("Survey " + section + ": no FROM TO column title");
            }
        }
        // Reached when every block was too short or held no shot.
        if (network.isEmpty()) {
            throw new IOException("No survey found in " + file.getName());
        }
        caveFile.setCaveName(caveName);
        // Declination is already added to each azimuth, so the read data is geographic.
        caveFile.setUseMagneticAzimuth(false);
        Surveys.replace(caveFile, network.build(0, 0, 0));
    }

    private static void readShot(ShotNetwork network, String line, boolean backsights, boolean wallsAtTo,
            double declination, double scale, String section, String team, LocalDate date) throws IOException {
        String comment = "";
        String flags = "";
        // The flags and the comment after them are cut off before the numbers are split.
        Matcher m = FLAGS.matcher(line);
        if (m.find()) {
            flags = m.group(1).toUpperCase(Locale.ROOT);
            comment = line.substring(m.end()).trim();
            line = line.substring(0, m.start());
        }
        String[] t = line.trim().split("\\s+");
        // Length, bearing, inclination, then left, up, down, right; backsight bearing and
        // inclination make nine.
        int numbers = backsights ? 9 : 7;
        if (t.length < 2 + numbers) {
            throw new IOException("Misformed shot line: " + line);
        }
        // Without flags, any words past the numbers are the comment.
        if (comment.isEmpty() && t.length > 2 + numbers) {
            comment = String.join(" ", List.of(t).subList(2 + numbers, t.length));
        }
        double[] v = new double[numbers];
        try {
            for (int i = 0; i < numbers; i++) {
                v[i] = Double.parseDouble(t[i + 2]);
            }
        } catch (NumberFormatException e) {
            throw new IOException("Misformed shot line: " + line, e);
        }
        double bearing = v[1];
        double inclination = v[2];
        // A foresight beyond ±900 is taken as not measured, and the backsight is used reversed. A
        // backsight bearing of 10 gives 190; a backsight inclination of 5 gives -5.
        if (backsights && (bearing < -900 || bearing > 900)) {
            bearing = v[7] + 180;
        }
        if (backsights && (inclination < -900 || inclination > 900)) {
            inclination = -v[8];
        }
        ShotNetwork.Shot shot = new ShotNetwork.Shot();
        shot.from = t[0];
        shot.to = t[1];
        shot.length = v[0] * scale;
        // Java's % keeps the sign, hence the +360 before the second %. 350 + 15 gives 5, and -5
        // gives 355.
        shot.azimuth = ((bearing + declination) % 360 + 360) % 360;
        // An inclination still beyond ±90, such as an unmeasured one, becomes 0.
        shot.inclination = Math.abs(inclination) > 90 ? 0 : inclination;
        shot.section = section;
        shot.explorer = team;
        shot.date = date;
        shot.comment = comment;
        // The L flag marks the shot virtual, as writeDAT writes for VIRTUAL shots.
        shot.virtual = flags.contains("L");
        network.add(shot);
        // LEFT UP DOWN RIGHT, negative when not measured
        network.walls(wallsAtTo ? shot.to : shot.from, v[3] * scale, v[6] * scale, v[4] * scale, v[5] * scale);
    }

    /**
     * Returns the text after the key, or the whole line trimmed when the key is absent.
     */
    private static String value(String line, String key) {
        int i = line.indexOf(key);
        return (i < 0 ? line : line.substring(i + key.length())).trim();
    }

    /** "SURVEY DATE: month day year", a year below 100 being in the 1900s. */
    private static LocalDate date(String line) {
        Matcher m = DATE.matcher(line);
        if (!m.find()) {
            return null;
        }
        int year = Integer.parseInt(m.group(3));
        try {
            // A two-digit year 95 gives 1995. A month or day out of range gives null.
            return LocalDate.of(year < 100 ? 1900 + year : year, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Writes a MAK project at the given path and, beside it, the DAT file it lists (same name,
     * .DAT) with the shots passing the filter, one survey per section. Stations are named by their
     * ID; each START is a fixed station at its UTM position (metres) in the zone of the first.
     */
    public static void writeMAK(CaveFile caveFile, File makFile, BitSet filter) throws IOException {
        // Only the last extension is removed: "cave.mak" gives "cave". A name without a dot is
        // kept whole.
        String base = makFile.getName().replaceFirst("\\.[^.]*$", "");
        File datFile = new File(makFile.getAbsoluteFile().getParentFile(), base + ".DAT");
        List<SurveyData> data = caveFile.getSurveyData().stream().filter(s -> filter.get(s.getID())).toList();
        writeDAT(caveFile, datFile, data);
        List<SurveyData> starts = data.stream().filter(s -> TypeShot.START.name().equals(s.getType())).toList();
        SurveyData first = starts.isEmpty() ? null : starts.get(0);
        // Without a start, no @ line or fixed station is written. The $ line still carries zone
        // 31, north.
        int zone = first == null ? 31 : GeoUTMConverter.getZone(first.getLongitude());
        // A south zone is written negated in the @ and $ lines.
        boolean south = first != null && first.getLatitude() < 0;
        double metre = Surveys.toMetre(caveFile);
        try (Writer out = Files.newBufferedWriter(makFile.toPath(), StandardCharsets.ISO_8859_1)) {
            out.write("/ " + name(caveFile) + "\r\n");
            if (first != null) {
                Point2D base0 = utm(first, zone, south);
                // Depth grows downward, so the elevation is -depth, converted to metres.
                out.write(String.format(Locale.ROOT, "@%.3f,%.3f,%.3f,%d,0.000;\r\n", base0.getX(), base0.getY(),
                        -first.getDepth() * metre, south ? -zone : zone));
            }
            out.write("&WGS 1984;\r\n");
            out.write("$" + (south ? -zone : zone) + ";\r\n");
            // The DAT line lists each start as a fixed station ID[m,east,north,elevation]. Entries
            // are separated by ",\r\n", and the list ends with ";".
            StringBuilder line = new StringBuilder("#" + datFile.getName());
            for (SurveyData start : starts) {
                Point2D p = utm(start, zone, south);
                line.append(String.format(Locale.ROOT, ",\r\n  %d[m,%.3f,%.3f,%.3f]", start.getID(), p.getX(), p.getY(),
                        -start.getDepth() * metre));
            }
            out.write(line + ";\r\n");
        }
    }

    private static Point2D utm(SurveyData start, int zone, boolean south) {
        Point2D p = GeoUTMConverter.LatLonToUTM(start.getLatitude(), start.getLongitude(), zone);
        // Southern northings get the 10 000 000 m false northing of UTM.
        return south ? new Point2D(p.getX(), p.getY() + 10_000_000) : p;
    }

    private static String name(CaveFile caveFile) {
        // A null or blank cave name is written as CAVE.
        return caveFile.getCaveName() == null || caveFile.getCaveName().isBlank() ? "CAVE" : caveFile.getCaveName();
    }

    /**
     * Writes the shots (a CLOSURE as a shot to its target), lengths in decimal feet and true
     * bearings (the declination the cave file applies is added, the files declare none).
     */
    private static void writeDAT(CaveFile caveFile, File file, List<SurveyData> data) throws IOException {
        // The inverse of readDAT's scale: a length in the cave unit times feet gives feet.
        double feet = Surveys.toMetre(caveFile) / Constant.FEET_TO_METER;
        // Holds every shot, not only the filtered ones. This lets a shot whose FROM station lies
        // outside the filter still find that station's depth.
        Map<Integer, SurveyData> byID = new LinkedHashMap<>();
        caveFile.getSurveyData().forEach(s -> byID.put(s.getID(), s));
        Map<String, List<SurveyData>> sections = new LinkedHashMap<>();
        // Shots whose FROM ID matches no shot are dropped, since their inclination needs the FROM
        // depth.
        data.stream().filter(s -> byID.containsKey(s.getFromID()))
                .forEach(s -> sections.computeIfAbsent(s.getSectionNoTags(), k -> new ArrayList<>()).add(s));
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.ISO_8859_1)) {
            for (Map.Entry<String, List<SurveyData>> section : sections.entrySet()) {
                // Never empty: a section list is only created together with its first shot.
                SurveyData head = section.getValue().get(0);
                LocalDate date;
                try {
                    // A missing or unparseable date is written as today's.
                    date = LocalDate.parse(head.getDate());
                } catch (RuntimeException e) {
                    date = LocalDate.now();
                }
                out.write(name(caveFile) + "\r\n");
                // Spaces in the section become underscores. A blank section becomes NONAME.
                out.write("SURVEY NAME: " + (section.getKey().isBlank() ? "NONAME" : section.getKey().replace(' ', '_')) + "\r\n");
                out.write("SURVEY DATE: " + date.getMonthValue() + " " + date.getDayOfMonth() + " " + date.getYear()
                        + "  COMMENT:\r\n");
                // The team goes on the line after its label, where readDAT looks for it.
                out.write("SURVEY TEAM:\r\n" + SurveyData.getSectionNameWithoutTags(head.getExplorer()) + "\r\n");
                // Declination 0, because the bearings below already include it.
                out.write("DECLINATION: 0.00  FORMAT: DDDDLUDRLADN  CORRECTIONS:  0.00 0.00 0.00\r\n\r\n");
                out.write("FROM TO LENGTH BEARING INC LEFT UP DOWN RIGHT FLAGS COMMENTS\r\n\r\n");
                for (SurveyData s : section.getValue()) {
                    boolean closure = TypeShot.CLOSURE.name().equals(s.getType());
                    double fromDepth = byID.get(s.getFromID()).getDepth();
                    // The inclination comes from the depth change. A FROM depth of 10, a TO depth
                    // of 15 and a length of 10 give asin(-0.5) = -30°. The clamp keeps rounding
                    // inside asin's domain, and a length ≤ 0 gives 0.
                    double inclination = s.getLength() <= 0 ? 0
                            : Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, (fromDepth - s.getDepth()) / s.getLength()))));
                    double azimuth = ((s.getAzimut() + caveFile.getDeclinationCorrection(s.getID())) % 360 + 360) % 360;
                    // Whitespace in the comment is collapsed so it stays on its shot line.
                    out.write(String.format(Locale.ROOT, "%d %d %.2f %.2f %.2f %.2f %.2f %.2f %.2f%s%s\r\n",
                            s.getFromID(), closure ? s.getClosureToID() : s.getID(), s.getLength() * feet, azimuth,
                            inclination, s.getLeft() * feet, s.getUp() * feet, s.getDown() * feet, s.getRight() * feet,
                            TypeShot.VIRTUAL.name().equals(s.getType()) ? " #|L#|" : "",
                            s.getComment() == null || s.getComment().isBlank() ? "" : " " + s.getComment().replaceAll("\\s+", " ")));
                }
                // A form feed ends each survey, as readDAT splits on it.
                out.write("\f\r\n");
            }
            // End-of-file mark, which readDAT strips.
            out.write("\u001a");
        }
    }
}
