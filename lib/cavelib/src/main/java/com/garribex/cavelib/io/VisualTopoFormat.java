package com.garribex.cavelib.io;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.utils.GeoUTMConverter;
import com.garribex.cavelib.utils.Hemisphere;
import com.garribex.types.Constant;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Point2D;

/**
 * The survey file (.tro) of the VisualTopo program: a header ("Trou name,X,Y,Z,system" for the
 * entrance coordinates, "Entree station"), "Param" lines setting the instruments' units,
 * declination, directions, the station the walls belong to and the date of the shots that follow,
 * then shot lines FROM TO LENGTH AZIMUTH SLOPE LEFT RIGHT UP DOWN (metres, "*" for a missing value)
 * with flags and a ";comment;". A shot from a station to itself only gives that station's walls.
 * The entrance is placed when its system is UTM (e.g. UTM31, UTM31S, kilometres or metres) or
 * longitude/latitude in degrees (WGS84, LL); any other system leaves it at 0,0.
 */
public final class VisualTopoFormat {

    /**
     * Day, month and four-digit year, found anywhere in a Param line; the groups are read back as
     * year, month, day.
     */
    private static final Pattern DATE = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4})");
    /**
     * matches() needs the whole system: "UTM31S" is zone 31 south, "UTM31" is north, and "UTM31X"
     * is not UTM.
     */
    private static final Pattern UTM = Pattern.compile("UTM(\\d{1,2})([NS]?)", Pattern.CASE_INSENSITIVE);

    private VisualTopoFormat() {
    }

    /**
     * Reads a TRO file into the cave file, replacing its survey. Azimuths get the declination of
     * their Param line, so they are geographic.
     *
     * @throws IOException when the file cannot be read, has no shot, or a shot line is misformed
     */
    public static void readTRO(CaveFile caveFile, File file) throws IOException {
        // ISO-8859-1 maps every byte to a character, so no byte sequence makes the read fail.
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
        if (caveFile.getUnit() == null) {
            // The unit is set before the scale is taken, so lengths always convert to a known
            // unit.
            caveFile.setUnit(Constant.METERUNIT.getSymbol());
        }
        // File lengths are metres; multiplying by this gives the cave file's unit.
        double scale = 1 / Surveys.toMetre(caveFile);
        ShotNetwork network = new ShotNetwork();
        // Only the last extension goes: "a.b.tro" gives "a.b". A Trou line overrides this name.
        String caveName = file.getName().replaceFirst("\\.[^.]*$", "");
        ShotNetwork.Fix entrance = null;
        String entranceName = null;
        double azimuthUnit = 1;
        String slopeUnit = "DEG";
        double declination = 0;
        boolean inverseAzimuth = false;
        boolean inverseSlope = false;
        boolean wallsAtFrom = false;
        LocalDate date = null;
        int section = 0;
        boolean shots = false;
        for (String raw : lines) {
            String line = raw.trim();
            // A line beginning with "[" ends the survey; nothing after it is read.
            if (line.startsWith("[")) {
                break;
            }
            String comment = "";
            int semicolon = line.indexOf(';');
            if (semicolon >= 0) {
                // "A B ... ;note;" gives "note": the closing ';' is dropped.
                comment = line.substring(semicolon + 1).replaceAll(";\\s*$", "").trim();
                line = line.substring(0, semicolon).trim();
            }
            String[] t = line.split("\\s+");
            // An empty line still splits into one empty token, so t[0] always exists.
            String key = t[0].toLowerCase(Locale.ROOT);
            if (line.isEmpty() || key.equals("version") || key.equals("club") || key.equals("couleur")
                    || key.equals("surface")) {
                continue;
            }
            if (key.equals("trou")) {
                String[] f = line.substring(4).trim().split(",");
                caveName = f[0].trim();
                entrance = place(f);
            } else if (key.equals("entree")) {
                entranceName = t.length > 1 ? t[1] : null;
            } else if (key.equals("param")) {
                // Counts Param lines; shots before the first one still get "Session 1".
                section++;
                // 400 grads make a full turn, so 100 grads are 90 degrees.
                azimuthUnit = t.length > 2 && t[2].toUpperCase(Locale.ROOT).startsWith("GRA") ? 0.9 : 1;
                slopeUnit = t.length > 4 ? t[4].toUpperCase(Locale.ROOT) : "DEG";
                declination = t.length > 5 ? number(t[5], 0) : 0;
                String[] dirs = t.length > 6 ? t[6].split(",") : new String[0];
                inverseAzimuth = dirs.length > 0 && dirs[0].equalsIgnoreCase("Inv");
                inverseSlope = dirs.length > 1 && dirs[1].equalsIgnoreCase("Inv");
                wallsAtFrom = t.length > 7 && t[7].equalsIgnoreCase("Dep");
                Matcher m = DATE.matcher(line);
                date = m.find() ? LocalDate.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(1))) : null;
            } else {
                // From, to and seven values.
                if (t.length < 9) {
                    throw new IOException("Misformed shot line: " + raw);
                }
                double[] v = new double[7];
                try {
                    for (int i = 0; i < 7; i++) {
                        // A "*" is 0 for length, azimuth and slope and -1 for a wall, which stays
                        // negative after scaling.
                        v[i] = t[i + 2].equals("*") ? (i < 3 ? 0 : -1) : Double.parseDouble(t[i + 2].replace(',', '.'));
                    }
                } catch (NumberFormatException e) {
                    throw new IOException("Misformed shot line: " + raw, e);
                }
                // A shot to itself always gives walls to its own station; otherwise "Dep" puts
                // them on FROM and the default on TO.
                String wallStation = t[0].equals(t[1]) || !wallsAtFrom ? t[1] : t[0];
                network.walls(wallStation, v[3] * scale, v[4] * scale, v[5] * scale, v[6] * scale);
                // Walls are recorded first, so a station-to-itself line keeps them while adding no
                // shot.
                if (t[0].equals(t[1])) {
                    continue;
                }
                shots = true;
                ShotNetwork.Shot shot = new ShotNetwork.Shot();
                shot.from = t[0];
                shot.to = t[1];
                shot.length = v[0] * scale;
                // Example: 350 inverse with declination 2 gives 532, normalised to 172.
                double azimuth = v[1] * azimuthUnit + (inverseAzimuth ? 180 : 0) + declination;
                // Java's % keeps the sign: -10 stays -10, +360 gives 350, and the last % keeps
                // 350; 360 gives 0.
                shot.azimuth = (azimuth % 360 + 360) % 360;
                double slope = slopeUnit.startsWith("GRA") ? v[2] * 0.9
                        : slopeUnit.startsWith("PERC") ? Math.toDegrees(Math.atan(v[2] / 100)) : v[2];
                shot.inclination = inverseSlope ? -slope : slope;
                shot.section = "Session " + Math.max(1, section);
                shot.date = date;
                shot.comment = comment;
                network.add(shot);
            }
        }
        // Thrown before the cave file's survey is replaced.
        if (!shots) {
            throw new IOException("No shot in " + file.getName());
        }
        // Trou coordinates are used only when an Entree line names the station to fix.
        if (entranceName != null) {
            network.entrance(entranceName);
            if (entrance != null) {
                // Only the elevation is a length to scale; latitude and longitude stay in degrees.
                network.fix(entranceName, new ShotNetwork.Fix(entrance.latitude(), entrance.longitude(),
                        entrance.elevation() * scale));
            }
        }
        caveFile.setCaveName(caveName);
        // Declination is already added to every azimuth.
        caveFile.setUseMagneticAzimuth(false);
        Surveys.replace(caveFile, network.build(0, 0, 0));
    }

    /** The entrance of "name,X,Y,Z,system" (elevation in metres), null when it cannot be placed. */
    private static ShotNetwork.Fix place(String[] f) {
        if (f.length < 5) {
            return null;
        }
        double x = number(f[1], 0);
        double y = number(f[2], 0);
        double z = number(f[3], 0);
        String system = f[4].trim();
        Matcher m = UTM.matcher(system);
        if (m.matches()) {
            // A northing under 20 000 is taken as kilometres, with X scaled alike: 4 800 becomes 4
            // 800 000 m.
            double factor = Math.abs(y) < 20_000 ? 1000 : 1;
            Point2D lonLat = GeoUTMConverter.ToLatLon(x * factor, y * factor, Integer.parseInt(m.group(1)),
                    m.group(2).equalsIgnoreCase("S") ? Hemisphere.SOUTH : Hemisphere.NORTH);
            // ToLatLon gives longitude as X and latitude as Y; the fix takes latitude first.
            return new ShotNetwork.Fix(lonLat.getY(), lonLat.getX(), z);
        }
        String s = system.toUpperCase(Locale.ROOT);
        if (s.startsWith("WGS84") || s.startsWith("LL")) {
            // X is longitude and Y latitude, in degrees.
            return new ShotNetwork.Fix(y, x, z);
        }
        return null;
    }

    /**
     * Accepts a decimal comma ("2,5" is 2.5); anything unparsable gives the fallback.
     */
    private static double number(String text, double otherwise) {
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
