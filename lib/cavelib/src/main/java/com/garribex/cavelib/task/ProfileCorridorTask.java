package com.garribex.cavelib.task;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.Corridor;
import com.garribex.cavelib.component.corridor.HermiteSpline;
import com.garribex.cavelib.component.corridor.Profile;
import com.garribex.cavelib.component.corridor.ProfileShape;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.cavelib.component.corridor.RadiusVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.concurrent.Task;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;

/**
 * Builds the walls of the cave. At each station, one profile per shot leaving it (CaveFile
 * .listProfile): its four walls from the station's up, down, left and right values, and a ring
 * around it through them (or through the station's complex shape), in a plane set by the
 * station's profile type: VERTICAL (left and right across the shot, level; up and down
 * vertical), HORIZONTAL (up and down along the shot, level), PERPENDICULAR (across the incoming
 * shot in 3D) or BISECTION (across the bisector of the incoming and outgoing shots). Then, unless
 * the 3D walls are deactivated, the corridor of each shot (CaveFile.listCorridor): rings from the
 * FROM profile to the TO profile, straight or along Hermite splines through the neighbouring
 * profiles, with the slices detail of CaveFile.setSlices. With setSingleIDtoUpdate only the
 * profiles of that station and the corridors near it are rebuilt. The result is the profile list
 * stored.
 */
public class ProfileCorridorTask extends Task<ArrayList<Profile>> {
    private static final double EPSILON = 1e-9;
    /** Spline parameter step used to trace a profile before its ring is taken. */
    private static final double RING_TRACE_STEP = 0.02;
    private static final Point3D UP = new Point3D(0, 0, 1);

    private final boolean deactivate3DWall;
    private CaveFile caveFile;
    private boolean usesSpline;
    /**
     * -1 means a full rebuild.
     */
    private int singleIDtoUpdate = -1;

    private SurveyData[] data;
    /**
     * These maps fill during the single run of this task and are never cleared.
     */
    private final Map<Integer, Point3D> positions = new HashMap<>();
    private final Map<Integer, List<Integer>> children = new HashMap<>();
    private final Map<Integer, List<Profile>> profiles = new HashMap<>();

    /**
     * @param deactivate3DWall when true only the profiles are built, no 3D corridor
     */
    public ProfileCorridorTask(boolean deactivate3DWall) {
        this.deactivate3DWall = deactivate3DWall;
    }

    public void setCaveFile(CaveFile caveFile) {
        this.caveFile = caveFile;
    }

    public void setUsesSpline(boolean usesSpline) {
        this.usesSpline = usesSpline;
    }

    /** Rebuilds only what depends on this station's profile (-1: everything). */
    public void setSingleIDtoUpdate(int id) {
        this.singleIDtoUpdate = id;
    }

    /** Degrees to radians. */
    public static double DtoR(double degrees) {
        return degrees * Math.PI / 180;
    }

    /**
     * The tilt (degrees) of the up direction of the profile at current, for the passage coming
     * from from and going on to to: minus the slope of the bisector of the two shots, so 0 for a
     * level passage, positive when it goes down (the roof leans forward), 90 for a shaft going
     * down. 0 when both shots are empty.
     */
    public static double getBetaAngle(Point3D from, Point3D current, Point3D to) {
        Point3D direction = current.subtract(from).normalize().add(to.subtract(current).normalize());
        double length = direction.magnitude();
        // A level bisector gives acos(0) - 90 = 0. One pointing straight down gives 180 - 90 = 90.
        // Opposite shots cancel to a zero bisector, which gives 0.
        return length < EPSILON ? 0 : Math.toDegrees(FastACos.acos(direction.getZ() / length)) - 90;
    }

    /** Arc cosine by a lookup table (filled once by buildACosArray), Math.acos until it is filled. */
    public static final class FastACos {
        private static final int SIZE = 1 << 16;
        /**
         * The table is filled completely before it is published. The volatile field lets other
         * threads see it whole or not at all.
         */
        private static volatile double[] table;

        private FastACos() {
        }

        public static void buildACosArray() {
            double[] values = new double[SIZE + 1];
            for (int i = 0; i <= SIZE; i++) {
                values[i] = Math.acos(-1 + 2.0 * i / SIZE);
            }
            table = values;
        }

        /** The arc cosine (radians) of x, clamped to -1..1, interpolated in the table. */
        public static double acos(double x) {
            double value = Math.max(-1, Math.min(1, x));
            double[] values = table;
            if (values == null) {
                return Math.acos(value);
            }
            double index = (value + 1) / 2 * SIZE;
            // x = 1 gives index SIZE. Clamping i to SIZE - 1 with a fraction of 1 then returns
            // values[SIZE] without reading past the array.
            int i = Math.min(SIZE - 1, (int) index);
            return values[i] + (values[i + 1] - values[i]) * (index - i);
        }
    }

    @Override
    protected ArrayList<Profile> call() {
        data = caveFile.getDataArray();
        List<Station> stations = caveFile.getListStation();
        // Positions also serve as the set of known stations; a station without one is never
        // linked.
        stations.forEach(s -> positions.put(s.IDStation, caveFile.getCoordinateStation(s.IDStation)));
        stations.forEach(s -> {
            int from = fromOf(s.IDStation);
            if (from >= 0) {
                children.computeIfAbsent(from, k -> new ArrayList<>()).add(s.IDStation);
            }
        });
        boolean single = singleIDtoUpdate >= 0;
        if (single) {
            // In single mode, the stored profiles of the other stations are seeded into the cache,
            // so profilesOf returns them instead of rebuilding them.
            caveFile.listProfile.stream().filter(p -> p.IDStation != singleIDtoUpdate && positions.containsKey(p.IDStation))
                    .forEach(p -> profiles.computeIfAbsent(p.IDStation, k -> new ArrayList<>()).add(p));
        }
        int done = 0;
        for (Station station : stations) {
            if (isCancelled()) {
                // Cancelling returns before the results are stored, so caveFile keeps its previous
                // profiles and corridors.
                return null;
            }
            if (!single || station.IDStation == singleIDtoUpdate) {
                profilesOf(station.IDStation);
            }
            // Progress covers two passes, profiles then corridors, each counted as half.
            updateProgress(++done, 2L * stations.size());
        }
        ArrayList<Profile> listProfile = new ArrayList<>();
        stations.forEach(s -> listProfile.addAll(profilesOf(s.IDStation)));

        ArrayList<Corridor> listCorridor = new ArrayList<>();
        if (!deactivate3DWall) {
            Set<Integer> near = new HashSet<>();
            if (single) {
                near.add(singleIDtoUpdate);
                // Corridors that touch the station, its FROM station or its children are rebuilt,
                // since they read its rings. fromOf may add -1 here, which matches nothing.
                near.add(fromOf(singleIDtoUpdate));
                near.addAll(children.getOrDefault(singleIDtoUpdate, List.of()));
                caveFile.listCorridor.stream().filter(c -> !near.contains(c.fromID) && !near.contains(c.IDStation)
                        && positions.containsKey(c.fromID) && positions.containsKey(c.IDStation)).forEach(listCorridor::add);
            }
            for (Station station : stations) {
                if (isCancelled()) {
                    return null;
                }
                int from = fromOf(station.IDStation);
                if (from >= 0 && (!single || near.contains(from) || near.contains(station.IDStation))) {
                    Corridor corridor = buildCorridor(from, station.IDStation);
                    if (corridor != null) {
                        listCorridor.add(corridor);
                    }
                }
                updateProgress(++done, 2L * stations.size());
            }
        }
        caveFile.listProfile = listProfile;
        caveFile.listCorridor = listCorridor;
        return listProfile;
    }

    /** The station the shot to this station comes from, -1 for a start, a closure or none. */
    private int fromOf(int id) {
        SurveyData shot = id >= 0 && id < data.length ? data[id] : null;
        // START and CLOSURE shots, and shots from an unplaced station, give no link. This keeps
        // the children lists a tree.
        if (shot == null || TypeShot.START.name().equals(shot.getType()) || TypeShot.CLOSURE.name().equals(shot.getType())
                || !positions.containsKey(shot.getFromID())) {
            return -1;
        }
        return shot.getFromID();
    }

    private List<Profile> profilesOf(int id) {
        // Each station's profiles are built once. Later calls return the cached list.
        return profiles.computeIfAbsent(id, this::buildProfiles);
    }

    private List<Profile> buildProfiles(int id) {
        Point3D center = positions.get(id);
        int from = fromOf(id);
        Point3D in = from >= 0 ? center.subtract(positions.get(from)) : null;
        List<Integer> next = children.getOrDefault(id, List.of());
        List<Profile> list = new ArrayList<>();
        // A station with no outgoing shot still gets one profile, with toID -1, so get(0) always
        // has something to return.
        if (next.isEmpty()) {
            list.add(buildProfile(data[id], center, from, in, -1, null));
        }
        for (int to : next) {
            list.add(buildProfile(data[id], center, from, in, to, positions.get(to).subtract(center)));
        }
        return list;
    }

    /** The profile at the station of shot s, for the incoming shot in and the outgoing shot out (null when none). */
    private Profile buildProfile(SurveyData s, Point3D center, int from, Point3D in, int to, Point3D out) {
        // The profile follows the incoming shot, or the outgoing one when there is no incoming
        // shot or it has zero length.
        Point3D along = in != null && in.magnitude() > EPSILON ? in : out != null ? out : Point3D.ZERO;
        Point3D direction = along;
        double beta;
        switch (profileType(s)) {
            case BISECTION -> {
                // This adds the two unit vectors. At a dead end, or when the shots are exactly
                // opposite, it falls back to along.
                Point3D bisector = in != null && out != null ? in.normalize().add(out.normalize()) : along;
                direction = bisector.magnitude() > EPSILON ? bisector : along;
                beta = getBetaAngle(center.subtract(direction), center, center.add(direction));
            }
            case PERPENDICULAR -> beta = getBetaAngle(center.subtract(along), center, center.add(along));
            // A tilt of 90 turns the up axis onto the horizontal direction, so up and down lie
            // along the shot.
            case HORIZONTAL -> beta = 90;
            default -> beta = 0;
        }
        Point3D horizontal = new Point3D(direction.getX(), direction.getY(), 0);
        // A vertical shot has no level part, so the recorded azimuth sets the direction instead.
        if (horizontal.magnitude() < EPSILON) {
            horizontal = azimuthDirection(s.getAzimut());
        }
        ProfileShape shape = s.getShape();
        boolean complex = !shape.getRadiusCollection().isEmpty();
        // A profile azimuth or tilt stored on the shape overrides the values computed above.
        if (shape.isHasProfileAzimut()) {
            horizontal = azimuthDirection(shape.getProfileAzimut());
        }
        if (shape.isHasProfileTilt()) {
            beta = shape.getProfileTilt();
        }
        Point3D h = horizontal.normalize();
        // This is the level direction turned a quarter to the right. For h pointing north (0, -1),
        // right is east (1, 0).
        Point3D right = new Point3D(-h.getY(), h.getX(), 0);
        // A tilt of 0 gives straight up. A tilt of 90 gives the along direction.
        Point3D up = UP.multiply(Math.cos(DtoR(beta))).add(h.multiply(Math.sin(DtoR(beta))));

        Profile profile = new Profile();
        profile.IDStation = s.getID();
        profile.fromID = from;
        profile.toID = to;
        profile.center = center;
        // Negative wall distances are taken as 0.
        profile.roofWall = center.add(up.multiply(Math.max(0, s.getUp())));
        profile.bottomWall = center.subtract(up.multiply(Math.max(0, s.getDown())));
        profile.leftWall = center.subtract(right.multiply(Math.max(0, s.getLeft())));
        profile.rightWall = center.add(right.multiply(Math.max(0, s.getRight())));
        // The default ring runs clockwise: up at 0°, right at 90°, down at 180°, left at 270°.
        List<RadiusVector> vectors = complex ? shape.getSortedVectors() : List.of(
                new RadiusVector(0, Math.max(0, s.getUp())), new RadiusVector(90, Math.max(0, s.getRight())),
                new RadiusVector(180, Math.max(0, s.getDown())), new RadiusVector(270, Math.max(0, s.getLeft())));
        Point2D[] knots = vectors.stream().map(v -> ProfileShape.toPoint(v.getAngle(), v.getLength())).toArray(Point2D[]::new);
        double[] tensions = vectors.stream().mapToDouble(RadiusVector::getTensionProfile).toArray();
        // The traced curve is resampled to getSlicesAround points, so rings line up point by point
        // when corridors are built.
        Point2D[] ring = resample(HermiteSpline.sample(knots, 0, tensions, true, RING_TRACE_STEP), caveFile.getSlicesAround());
        profile.ring = new Point3D[ring.length];
        for (int k = 0; k < ring.length; k++) {
            profile.ring[k] = center.add(right.multiply(ring[k].getX())).add(up.multiply(ring[k].getY()));
        }
        // With no vectors, the corridor tension defaults to 1.
        profile.tensionCorridor = vectors.stream().mapToDouble(RadiusVector::getTensionCorridor).average().orElse(1);
        return profile;
    }

    /** The shot's profile type (VERTICAL when unset or unknown). */
    private static ProfileType profileType(SurveyData s) {
        try {
            return ProfileType.valueOf(s.getProfileType());
        } catch (IllegalArgumentException | NullPointerException e) {
            return ProfileType.VERTICAL;
        }
    }

    /** The level unit vector towards this azimuth (degrees from north, clockwise; y points south). */
    private static Point3D azimuthDirection(double azimuth) {
        // Azimuth 0 gives (0, -1), north; 90 gives (1, 0), east.
        return new Point3D(Math.sin(DtoR(azimuth)), -Math.cos(DtoR(azimuth)), 0);
    }

    /** count points spread evenly along the closed line through the given points. */
    static Point2D[] resample(List<Point2D> closed, int count) {
        Point2D[] result = new Point2D[count];
        int n = closed.size();
        double[] cumulative = new double[n + 1];
        for (int i = 0; i < n; i++) {
            // The last segment closes the ring back to the first point, so cumulative[n] is the
            // perimeter.
            cumulative[i + 1] = cumulative[i] + closed.get(i).distance(closed.get((i + 1) % n));
        }
        double total = cumulative[n];
        int segment = 0;
        for (int k = 0; k < count; k++) {
            // A ring of no length puts every point on the first point, or on the origin when the
            // input is empty.
            if (total < EPSILON) {
                result[k] = n == 0 ? Point2D.ZERO : closed.get(0);
                continue;
            }
            // k / count never reaches 1, so the start point is not repeated. A perimeter of 8 with
            // count 4 gives targets 0, 2, 4, 6.
            double target = total * k / count;
            // Targets only grow and stay below total, so segment only advances and ends at most at
            // n - 1.
            while (cumulative[segment + 1] < target) {
                segment++;
            }
            double piece = cumulative[segment + 1] - cumulative[segment];
            double t = piece < EPSILON ? 0 : (target - cumulative[segment]) / piece;
            Point2D a = closed.get(segment);
            result[k] = a.add(closed.get((segment + 1) % n).subtract(a).multiply(t));
        }
        return result;
    }

    /** The ring of the profile of station id made for the shot to toID (its first profile if none). */
    private Point3D[] ringOf(int id, int toID) {
        List<Profile> list = profilesOf(id);
        return list.stream().filter(p -> p.toID == toID).findFirst().orElse(list.get(0)).ring;
    }

    /** The corridor of the shot from station from to station to, null when it has no size. */
    private Corridor buildCorridor(int from, int to) {
        // The FROM end uses the profile made for this shot; the TO end uses the first profile of
        // to.
        Profile a = profilesOf(from).stream().filter(p -> p.toID == to).findFirst().orElse(profilesOf(from).get(0));
        Profile b = profilesOf(to).get(0);
        int m = Math.min(a.ring.length, b.ring.length);
        // A ring under 3 points, or two profiles with no size, gives no surface.
        if (m < 3 || (a.isNullProfile() && b.isNullProfile())) {
            return null;
        }
        // Example: 10 m with a 2 m step gives 5 slices. The EPSILON keeps an exact multiple from
        // rounding up to 6. The result is at least 1 and at most getSlicesAlong.
        int n = (int) Math.min(caveFile.getSlicesAlong(),
                Math.max(1, Math.ceil(a.center.distance(b.center) / caveFile.getSliceStep() - EPSILON)));
        Point3D[] previous = null;
        Point3D[] next = null;
        if (usesSpline) {
            int before = fromOf(from);
            // The spline's outer neighbours are the ring before from, made for its shot to from,
            // and the ring of to's first child.
            previous = before >= 0 ? ringOf(before, from) : null;
            List<Integer> after = children.getOrDefault(to, List.of());
            next = after.isEmpty() ? null : ringOf(after.get(0), -1);
        }
        // Points are stored slice by slice: point k of slice i starts at (i * m + k) * 3.
        float[] points = new float[(n + 1) * m * 3];
        for (int k = 0; k < m; k++) {
            Point3D tangentA = null;
            Point3D tangentB = null;
            if (usesSpline) {
                // Past the end of a shorter neighbour ring, null is passed as the missing
                // neighbour.
                tangentA = HermiteSpline.tangent(previous == null || previous.length <= k ? null : previous[k],
                        a.ring[k], b.ring[k], 0, a.tensionCorridor);
                tangentB = HermiteSpline.tangent(a.ring[k], b.ring[k],
                        next == null || next.length <= k ? null : next[k], 0, b.tensionCorridor);
            }
            for (int i = 0; i <= n; i++) {
                double t = (double) i / n;
                Point3D p = usesSpline ? HermiteSpline.interpolate(a.ring[k], tangentA, b.ring[k], tangentB, t)
                        : a.ring[k].add(b.ring[k].subtract(a.ring[k]).multiply(t));
                int index = (i * m + k) * 3;
                points[index] = (float) p.getX();
                points[index + 1] = (float) p.getY();
                points[index + 2] = (float) p.getZ();
            }
        }
        // Each quad becomes two triangles. k wraps to 0 to close the tube around; the two ends
        // stay open.
        int[] faces = new int[n * m * 6];
        int f = 0;
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < m; k++) {
                int p00 = i * m + k;
                int p01 = i * m + (k + 1) % m;
                int p10 = p00 + m;
                int p11 = p01 + m;
                faces[f++] = p00;
                faces[f++] = p10;
                faces[f++] = p01;
                faces[f++] = p01;
                faces[f++] = p10;
                faces[f++] = p11;
            }
        }
        return new Corridor(from, to, points, faces);
    }
}
