package com.garribex.IGRF;

import com.garribex.types.Constant;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Magnetic declination from the International Geomagnetic Reference Field: spherical harmonic
 * synthesis of the main field at sea level, with the Gauss coefficients read from a resource
 * file and a cache of computed declinations kept in the program folder.
 */
public final class Declination {

    private static final String COEFFICIENTS_RESOURCE = "igrf-coefficients.txt";
    private static final String CACHE_FILE_NAME = "declination.cache";
    /** Reference radius of the model, in km. */
    private static final double EARTH_RADIUS = 6371.2;
    /** WGS84 semi-major and semi-minor axes, in km. */
    private static final double WGS84_A = 6378.137;
    private static final double WGS84_B = 6356.752314245;

    /**
     * Keys are "lat;lon;date", with lat and lon in hundredths of a degree. getDeclination is not
     * synchronized, so the map is concurrent.
     */
    private static final Map<String, Double> CACHE = new ConcurrentHashMap<>();

    /** Epochs of the coefficient sets, in decimal years, in increasing order. */
    private static double[] epochs;
    /** g[epoch][n][m], h[epoch][n][m] in nT; the secular variation in nT/year after the last epoch. */
    private static double[][][] g;
    private static double[][][] h;
    private static double[][] gSV;
    private static double[][] hSV;
    private static int maxDegree;

    private Declination() {
    }

    /**
     * Loads the Gauss coefficients of the model from the resource file; later calls do nothing.
     */
    public static synchronized void loadGFCoefficients() {
        // epochs is assigned last in parseCoefficients, so a non-null value means every table is
        // set. A failed parse leaves it null and the next call tries again.
        if (epochs != null) {
            return;
        }
        try (InputStream in = Declination.class.getResourceAsStream(COEFFICIENTS_RESOURCE)) {
            if (in == null) {
                throw new IOException("Missing resource " + COEFFICIENTS_RESOURCE);
            }
            parseCoefficients(new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads the table: a "g/h n m epoch... SV" heading, then one row per coefficient. */
    private static void parseCoefficients(BufferedReader reader) throws IOException {
        List<String[]> rows = new ArrayList<>();
        double[] columns = null;
        int degree = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+");
            if (parts[0].equals("g/h")) {
                // The last column is the secular variation, the others the epochs.
                columns = new double[parts.length - 4];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = Double.parseDouble(parts[i + 3]);
                }
            } else {
                rows.add(parts);
                // Tables are sized from the largest degree n found, plus one.
                degree = Math.max(degree, Integer.parseInt(parts[1]));
            }
        }
        if (columns == null || rows.isEmpty()) {
            throw new IOException("Malformed coefficient table");
        }
        int count = columns.length;
        double[][][] gs = new double[count][degree + 1][degree + 1];
        double[][][] hs = new double[count][degree + 1][degree + 1];
        double[][] gsv = new double[degree + 1][degree + 1];
        double[][] hsv = new double[degree + 1][degree + 1];
        for (String[] row : rows) {
            // Each row needs its g/h tag, n, m, one value per epoch and the secular variation, so
            // it must have count + 4 fields.
            if (row.length != count + 4) {
                throw new IOException("Malformed coefficient row: " + String.join(" ", row));
            }
            int n = Integer.parseInt(row[1]);
            int m = Integer.parseInt(row[2]);
            // Any tag other than "g" is stored as h.
            boolean isG = row[0].equals("g");
            for (int i = 0; i < count; i++) {
                (isG ? gs : hs)[i][n][m] = Double.parseDouble(row[i + 3]);
            }
            (isG ? gsv : hsv)[n][m] = Double.parseDouble(row[count + 3]);
        }
        // The fields are set only after the whole table has parsed, so a malformed file changes
        // none of them.
        g = gs;
        h = hs;
        gSV = gsv;
        hSV = hsv;
        maxDegree = degree;
        epochs = columns;
    }

    /**
     * Returns the magnetic declination, in degrees (east positive), at sea level at the given
     * geodetic place and date. Results are cached per place (rounded to 0.01 degree) and date.
     */
    public static double getDeclination(double latitudeDegrees, double longitudeDegrees, LocalDate date) {
        // Rounded to hundredths: 45.123 becomes 4512 and 5.456 becomes 546, so any input rounding
        // to 45.12 and 5.46 shares the key.
        long lat = Math.round(latitudeDegrees * 100);
        long lon = Math.round(longitudeDegrees * 100);
        String key = lat + ";" + lon + ";" + date;
        // A cached value is returned without loading the coefficient file.
        Double cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        loadGFCoefficients();
        // Decimal year: 2017-07-02 is day 183 of 365, giving 2017 + 182/365, about 2017.499.
        double year = date.getYear() + (date.getDayOfYear() - 1) / (double) date.lengthOfYear();
        // Computed from the rounded position, so the value matches every input that shares the
        // key.
        double value = compute(lat / 100.0, lon / 100.0, year);
        CACHE.put(key, value);
        return value;
    }

    /** Spherical harmonic synthesis of the north and east components, then their angle. */
    private static double compute(double latitude, double longitude, double year) {
        int nmax = maxDegree;
        double[][] gt = new double[nmax + 1][nmax + 1];
        double[][] ht = new double[nmax + 1][nmax + 1];
        coefficientsAt(year, gt, ht);

        // Geodetic to geocentric colatitude and radius (altitude 0 on the WGS84 ellipsoid).
        double lat = Math.toRadians(latitude);
        // ct and st are the cosine and sine of the geodetic colatitude.
        double ct = Math.sin(lat);
        double st = Math.cos(lat);
        double a2 = WGS84_A * WGS84_A;
        double b2 = WGS84_B * WGS84_B;
        double one = a2 * st * st;
        double two = b2 * ct * ct;
        double three = one + two;
        double rho = Math.sqrt(three);
        // Geocentric radius of the ellipsoid surface at this latitude, between WGS84_B and
        // WGS84_A.
        double r = Math.sqrt((a2 * one + b2 * two) / three);
        // cd and sd are the cosine and sine of the angle between the geodetic and geocentric
        // verticals.
        double cd = rho / r;
        double sd = (a2 - b2) / rho * ct * st / r;
        double x = ct * cd - st * sd;
        // s is floored because the east sum divides by it, and it is 0 at the poles.
        double s = Math.max(st * cd + ct * sd, 1e-10);

        // Schmidt semi-normalised associated Legendre functions and their theta derivatives.
        double[][] p = new double[nmax + 1][nmax + 1];
        double[][] dp = new double[nmax + 1][nmax + 1];
        p[0][0] = 1;
        for (int n = 1; n <= nmax; n++) {
            if (n == 1) {
                p[1][1] = s;
                dp[1][1] = x;
            } else {
                // Diagonal recurrence factor: for n = 2 it is sqrt(3/4).
                double k = Math.sqrt((2.0 * n - 1) / (2.0 * n));
                p[n][n] = k * s * p[n - 1][n - 1];
                dp[n][n] = k * (s * dp[n - 1][n - 1] + x * p[n - 1][n - 1]);
            }
            // For m = n - 1, k2 is 0, so the n - 2 term, outside the triangle, drops out. For n =
            // 1 and m = 0 this gives p[1][0] = x.
            for (int m = 0; m < n; m++) {
                double k1 = Math.sqrt((double) n * n - m * m);
                double k2 = Math.sqrt((double) (n - 1) * (n - 1) - m * m);
                double pPrev2 = n >= 2 ? p[n - 2][m] : 0;
                double dpPrev2 = n >= 2 ? dp[n - 2][m] : 0;
                p[n][m] = ((2 * n - 1) * x * p[n - 1][m] - k2 * pPrev2) / k1;
                dp[n][m] = ((2 * n - 1) * (x * dp[n - 1][m] - s * p[n - 1][m]) - k2 * dpPrev2) / k1;
            }
        }

        double lon = Math.toRadians(longitude);
        double north = 0;
        double east = 0;
        double down = 0;
        double ratio = EARTH_RADIUS / r;
        // Starts at (a/r)^2 and is multiplied at the top of each degree, so degree n uses (a/r)^(n
        // + 2).
        double scale = ratio * ratio;
        for (int n = 1; n <= nmax; n++) {
            scale *= ratio;
            for (int m = 0; m <= n; m++) {
                double cos = Math.cos(m * lon);
                double sin = Math.sin(m * lon);
                double gh = gt[n][m] * cos + ht[n][m] * sin;
                north += scale * gh * dp[n][m];
                east += scale * m * (gt[n][m] * sin - ht[n][m] * cos) * p[n][m] / s;
                down -= scale * (n + 1) * gh * p[n][m];
            }
        }
        // Geocentric north back to the geodetic frame.
        double geodeticNorth = north * cd + down * sd;
        // atan2 gives -180 to 180 degrees, east positive, and handles a zero north component.
        return Math.toDegrees(Math.atan2(east, geodeticNorth));
    }

    /**
     * Coefficients at a decimal year: linear between epochs, secular variation after the last
     * epoch, and the first epoch's values before it.
     */
    private static void coefficientsAt(double year, double[][] gt, double[][] ht) {
        int last = epochs.length - 1;
        // Degree 0 is never read by compute and stays 0.
        for (int n = 1; n <= maxDegree; n++) {
            for (int m = 0; m <= n; m++) {
                // Extrapolated with the yearly variation: with a last epoch of 2020 and year
                // 2022.5, dt is 2.5.
                if (year >= epochs[last]) {
                    double dt = year - epochs[last];
                    gt[n][m] = g[last][n][m] + gSV[n][m] * dt;
                    ht[n][m] = h[last][n][m] + hSV[n][m] * dt;
                } else if (year <= epochs[0]) {
                    gt[n][m] = g[0][n][m];
                    ht[n][m] = h[0][n][m];
                } else {
                    int i = 0;
                    // Stops before the last epoch because year is below it here; epochs must
                    // increase for this to hold.
                    while (year >= epochs[i + 1]) {
                        i++;
                    }
                    // Fraction between the two epochs: epochs 2010 and 2015 with year 2012 give f
                    // = 0.4.
                    double f = (year - epochs[i]) / (epochs[i + 1] - epochs[i]);
                    gt[n][m] = g[i][n][m] + f * (g[i + 1][n][m] - g[i][n][m]);
                    ht[n][m] = h[i][n][m] + f * (h[i + 1][n][m] - h[i][n][m]);
                }
            }
        }
    }

    /** The cache file, in the program folder. */
    private static Path cacheFile() {
        return Path.of(Constant.ARIANE_ROOT_DIR, CACHE_FILE_NAME);
    }

    /**
     * Adds the declinations saved in the cache file, if there is one.
     *
     * @throws IOException if the file cannot be read or is malformed
     */
    public static void loadCacheDeclinationCorrection() throws IOException {
        Path file = cacheFile();
        if (!Files.exists(file)) {
            return;
        }
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank()) {
                continue;
            }
            // The key itself contains ';', so the value follows the last one, and the key must
            // have three fields.
            int split = line.lastIndexOf(';');
            if (split < 0 || line.substring(0, split).split(";").length != 3) {
                throw new IOException("Malformed declination cache line: " + line);
            }
            try {
                // Lines before a malformed one stay in the cache when this throws.
                CACHE.put(line.substring(0, split), Double.parseDouble(line.substring(split + 1)));
            } catch (NumberFormatException e) {
                throw new IOException("Malformed declination cache line: " + line, e);
            }
        }
    }

    /**
     * Writes the cached declinations to the cache file.
     *
     * @throws IOException if the file cannot be written
     */
    public static void saveCacheDeclinationCorrection() throws IOException {
        Path file = cacheFile();
        Files.createDirectories(file.getParent());
        List<String> lines = new ArrayList<>();
        // Locale.ROOT keeps '.' as the decimal mark, which parseDouble reads back. The line order
        // follows the map's iteration.
        CACHE.forEach((key, value) -> lines.add(key + ";" + String.format(Locale.ROOT, "%.6f", value)));
        // Files.write replaces any existing file with the current cache.
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    /** Empties the cache of computed declinations. */
    public static void resetCache() {
        CACHE.clear();
    }
}
