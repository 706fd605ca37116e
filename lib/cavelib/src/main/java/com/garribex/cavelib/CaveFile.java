package com.garribex.cavelib;

import com.garribex.IGRF.Declination;
import com.garribex.cavelib.api.CaveSurveyInterface;
import com.garribex.cavelib.api.StationInterface;
import com.garribex.cavelib.api.SurveyDataInterface;
import com.garribex.cavelib.carto.CaveCarto;
import com.garribex.cavelib.component.Annotation;
import com.garribex.cavelib.component.DataError;
import com.garribex.cavelib.component.LineColored;
import com.garribex.cavelib.component.Loop;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.Way;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.cavelib.exceptions.DrawingException;
import com.garribex.cavelib.exceptions.OrphanException;
import com.garribex.cavelib.graph.LoopGraph;
import com.garribex.cavelib.graph.SurveyGraph;
import com.garribex.cavelib.utils.DataStationFast;
import com.garribex.cavelib.utils.GeoUTMConverter;
import com.garribex.types.Location;
import com.garribex.types.tools.Profiling;
import com.garribex.cavelib.io.CSVExport;
import com.garribex.cavelib.io.CompassFormat;
import com.garribex.cavelib.io.HTMLExport;
import com.garribex.cavelib.io.KMLExport;
import com.garribex.cavelib.io.LegacyTMLFormat;
import com.garribex.cavelib.io.OBJExport;
import com.garribex.cavelib.io.SVGExport;
import com.garribex.cavelib.io.TMLFormat;
import com.garribex.cavelib.io.VisualTopoFormat;
import com.garribex.cavelib.io.WallsFormat;
import com.garribex.cavelib.io.XLSXFormat;
import jakarta.xml.bind.JAXBException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.BitSet;
import javafx.concurrent.Task;
import javafx.geometry.BoundingBox;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

/**
 * A cave survey: its shots (SurveyData) and header (name, unit, geocoding, azimuth mode), and the
 * stations computed from them by buildDisplayData. Positions are in the survey's unit, relative
 * to the START each station hangs from (x east, y south, z up, z being minus the depth); the
 * starts are placed relative to each other through their geographic locations.
 */
public class CaveFile extends CaveCarto implements CaveSurveyInterface {

    // ============================================================ header

    private String caveName;
    /** The symbol of the length unit ("m", "ft"), null until set. */
    private String unit;
    private String geoCoding = "";
    /**
     * Magnetic by default, so the declination is added unless this is turned off.
     */
    private boolean useMagneticAzimuth = true;
    /** The file the survey was read from or saved to, null when none. */
    public String url;
    /** Whether a library project is shown on the map. */
    public boolean isDisplayed;
    /** Whether this survey was built by joining the files of an aggregation. */
    private boolean aggregation;
    /** The map's origin, which the map view sets: the stations' smallest map coordinates. */
    public double relativePositionMinX;
    public double relativePositionMinY;
    public Point2D zeroShift = Point2D.ZERO;

    public boolean isAggregation() {
        return aggregation;
    }

    public void setAggregation(boolean aggregation) {
        this.aggregation = aggregation;
    }

    // ============================================================ survey data

    private ObservableList<SurveyData> surveyData = FXCollections.observableArrayList();
    private ArrayList<Annotation> listAnnotation = new ArrayList<>();
    private ArrayList<String> listSectionNames = new ArrayList<>();

    // ============================================================ computed display data

    /** Shots by ID, as of the last build (holes are null). */
    private volatile SurveyData[] dataArray = new SurveyData[0];
    /** Computed stations by ID (holes and closure shots are null). */
    private volatile Station[] stationArray = new Station[0];
    private volatile ArrayList<Station> listStation = new ArrayList<>();
    private volatile ArrayList<Integer> listEndStations = new ArrayList<>();
    private volatile ArrayList<LineColored> sectionfastData = new ArrayList<>();
    /** Shots of the last build reduced for computation, by ID (closures included). */
    private volatile DataStationFast[] fastData = new DataStationFast[0];
    /** The shots in computation order (each after its FROM) of the last build. */
    private List<SurveyData> buildOrder;
    /**
     * Per shot ID, a vector added to the shot's displacement by a build with correction (loop
     * closing fills it). A null or missing entry is no correction.
     */
    private ArrayList<Point3D> listCorrection = new ArrayList<>();
    /** The geographic location of each station's START, by station ID. */
    public Location[] stationGeolocation = new Location[0];
    /** The location of the first START. */
    public Location firstStartLocation;

    // ============================================================ header accessors

    @Override
    public String getCaveName() {
        return caveName;
    }

    @Override
    public void setCaveName(String caveName) {
        this.caveName = caveName;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getGeoCoding() {
        return geoCoding;
    }

    public void setGeoCoding(String geoCoding) {
        this.geoCoding = geoCoding;
    }

    public boolean getUseMagneticAzimuth() {
        return useMagneticAzimuth;
    }

    @Override
    public void setUseMagneticAzimuth(boolean useMagneticAzimuth) {
        this.useMagneticAzimuth = useMagneticAzimuth;
    }

    /** Metres in one unit of the survey: 0.3048 for feet, else 1. */
    private double toMetre() {
        return com.garribex.types.Constant.toMetre(unit);
    }

    // ============================================================ survey data accessors

    public ObservableList<SurveyData> getSurveyData() {
        return surveyData;
    }

    /** Uses the given list itself when it is observable (shared with another file). */
    public void setSurveyData(List<SurveyData> data) {
        // An observable list is shared, not copied, so edits show in both files.
        surveyData = data instanceof ObservableList ? (ObservableList<SurveyData>) data
                : FXCollections.observableArrayList(data);
    }

    @Override
    public List<? extends SurveyDataInterface> getSurveyDataInterface() {
        return surveyData;
    }

    public boolean hasData() {
        return !surveyData.isEmpty();
    }

    public ArrayList<Annotation> getListAnnotation() {
        return listAnnotation;
    }

    /** The section names without tags, as of the last build or setListSectionNames. */
    public ArrayList<String> getListSectionNames() {
        return listSectionNames;
    }

    public void setListSectionNames(ArrayList<String> listSectionNames) {
        this.listSectionNames = listSectionNames;
    }

    public boolean isSectionExisting(String sectionName) {
        String name = sectionName == null ? "" : sectionName.trim();
        // A null name is taken as the empty section.
        return surveyData.stream().anyMatch(s -> s.getSectionNoTags().equals(name));
    }

    /** The shot with this ID, searched in the data, or null. */
    public SurveyData findByID(int id) {
        return surveyData.stream().filter(s -> s.getID() == id).findFirst().orElse(null);
    }

    /** The shot with this ID through the ID index of the last build, else searched; or null. */
    public SurveyData findFastByID(int id) {
        SurveyData[] array = dataArray;
        // The ID check guards against an index slot holding another shot after edits since the
        // last build.
        if (id >= 0 && id < array.length && array[id] != null && array[id].getID() == id) {
            return array[id];
        }
        return findByID(id);
    }

    /** The ID of the first START in the data, -1 if none. */
    public int getFirstStartId() {
        return surveyData.stream().filter(s -> TypeShot.START.name().equals(s.getType()))
                .mapToInt(SurveyData::getID).findFirst().orElse(-1);
    }

    /** The location of the first START (as of the last build, else read from the data). */
    public Location getFirstStartLocation() {
        // The location is cached here and replaced by every build.
        if (firstStartLocation == null) {
            SurveyData start = findFastByID(getFirstStartId());
            if (start != null) {
                firstStartLocation = new Location(start.getLatitude(), start.getLongitude());
            }
        }
        return firstStartLocation;
    }

    /** The elevation of the first START in the survey unit: minus its depth. */
    public double getFirstStartAbsoluteElevation() {
        SurveyData start = findFastByID(getFirstStartId());
        // No START gives an elevation of 0.
        return start == null ? 0 : -start.getDepth();
    }

    /**
     * Adds a shot and returns its ID (one more than the largest ID). fromID and closureToID are -1
     * when undefined; type is a TypeShot name and profileType a ProfileType name. A START carries
     * the longitude and latitude of its survey. The four wall values are up, down, left, right.
     */
    @Override
    public int addStation(String section, String explorer, LocalDate date, String name,
            double azimuth, double length, double depthIn, double depth,
            int fromID, int closureToID, String type, Color color,
            double longitude, double latitude, double up, double down,
            double left, double right, String comment, String profileType, boolean locked) {
        SurveyData shot = new SurveyData();
        // The new ID is one more than the largest. IDs freed below it are not reused, and empty
        // data gives 0.
        int id = surveyData.stream().mapToInt(SurveyData::getID).max().orElse(-1) + 1;
        shot.setID(id);
        shot.setSection(section == null ? "" : section);
        shot.setExplorer(explorer == null ? "" : explorer);
        shot.setDate((date == null ? LocalDate.now() : date).toString());
        shot.setName(name == null ? "" : name);
        shot.setAzimut(azimuth);
        shot.setLength(length);
        shot.setDepthIn(depthIn);
        shot.setDepth(depth);
        shot.setFromID(fromID);
        shot.setClosureToID(closureToID);
        shot.setType(type);
        shot.setColor((color == null ? Color.BLUE : color).toString());
        shot.setLongitude(longitude);
        shot.setLatitude(latitude);
        shot.setUp(up);
        shot.setDown(down);
        shot.setLeft(left);
        shot.setRight(right);
        shot.setComment(comment == null ? "" : comment);
        shot.setProfileType(profileType == null ? ProfileType.VERTICAL.name() : profileType);
        shot.setLocked(locked);
        surveyData.add(shot);
        SurveyData[] array = dataArray;
        // The index comes from the last build. An ID past its end is found by search until the
        // next build.
        if (id < array.length) {
            array[id] = shot;
        }
        return id;
    }

    /**
     * Closes a loop between two stations taken as the same place: a CLOSURE shot from A to B whose
     * length is only their depth difference.
     */
    public void addClosing(int idA, int idB) {
        SurveyData a = findFastByID(idA);
        SurveyData b = findFastByID(idB);
        // Joining a station to itself would make a zero closure, so it is skipped.
        if (a == null || b == null || idA == idB) {
            return;
        }
        // The azimuth is 0 and the length is only the depth difference: depths 12.0 and 12.5 give
        // a shot of 0.5.
        addStation(a.getSection(), a.getExplorer(), LocalDate.now(), a.getName() + "-" + b.getName(),
                0, Math.abs(b.getDepth() - a.getDepth()), a.getDepth(), b.getDepth(),
                idA, idB, TypeShot.CLOSURE.name(), color(a.getColor()),
                0, 0, 0, 0, 0, 0, "", a.getProfileType(), false);
    }

    /**
     * Hangs station B from station A, keeping B's shot measurements. Nothing happens when A is B
     * or lies after B on its own way to a start (that would make a cycle).
     */
    public void relink(int idA, int idB) {
        SurveyData b = findFastByID(idB);
        if (b == null || findFastByID(idA) == null || idA == idB) {
            return;
        }
        Set<Integer> seen = new HashSet<>();
        // This walks from A up its FROM chain. Reaching B means B would become its own ancestor.
        // seen stops the walk on a chain that already loops.
        for (int id = idA; id != -1 && seen.add(id); ) {
            if (id == idB) {
                return;
            }
            SurveyData s = findFastByID(id);
            id = s == null ? -1 : s.getFromID();
        }
        b.setFromID(idA);
    }

    /**
     * Lengthens every shot whose depth change is larger than its length to that depth change
     * (rounded up to the centimetre or hundredth of a foot).
     */
    public void correctDataInconsistency() {
        // STARTs are skipped because they hang from nothing.
        surveyData.stream().filter(s -> !TypeShot.START.name().equals(s.getType())).forEach(s -> {
            SurveyData from = findFastByID(s.getFromID());
            if (from != null) {
                double dz = Math.abs(s.getDepth() - from.getDepth());
                if (s.getLength() < dz) {
                    // The small epsilon keeps values already on a hundredth from rising: 2.5 can
                    // give 250.00000000000003 once multiplied by 100, which would round up to 2.51
                    // without it, while 2.503 gives 250.3 and rounds up to 2.51.
                    s.setLength(Math.ceil(dz * 100 - 1e-9) / 100);
                }
            }
        });
    }

    // ============================================================ checks

    /** Every problem of the data: missing start, duplicate IDs, orphans, cycles, bad lengths. */
    public ArrayList<DataError> reportError() {
        ArrayList<DataError> errors = new ArrayList<>();
        List<DataError> orphans = new ArrayList<>();
        List<DataError> warnings = new ArrayList<>();
        analyse(new ArrayList<>(surveyData), errors, orphans, warnings);
        errors.addAll(orphans);
        errors.addAll(warnings);
        return errors;
    }

    /**
     * Checks the shots and returns them in computation order (every START first in data order,
     * then each shot after its FROM station); closure shots come last. The problems found are
     * added to blocking (no layout possible), orphans or warnings (layout possible).
     */
    private static List<SurveyData> analyse(List<SurveyData> data, List<DataError> blocking,
            List<DataError> orphans, List<DataError> warnings) {
        // On empty data maxID is -1, so the index is empty.
        int maxID = data.stream().mapToInt(SurveyData::getID).max().orElse(-1);
        SurveyData[] byID = new SurveyData[maxID + 1];
        for (SurveyData s : data) {
            // A negative ID would not fit the index, and a second shot with a taken ID is left out
            // of it. The first one keeps the slot.
            if (s.getID() < 0) {
                blocking.add(new DataError(s.getID(), "Station " + s.getID() + ": negative ID"));
            } else if (byID[s.getID()] != null) {
                blocking.add(new DataError(s.getID(), "Station " + s.getID() + ": ID used twice"));
            } else {
                byID[s.getID()] = s;
            }
        }
        // Empty data is not an error; only non-empty data without a START is.
        if (!data.isEmpty() && data.stream().noneMatch(s -> TypeShot.START.name().equals(s.getType()))) {
            blocking.add(new DataError(-1, "No START station"));
        }
        Map<Integer, List<SurveyData>> children = new HashMap<>();
        List<SurveyData> order = new ArrayList<>();
        List<SurveyData> closures = new ArrayList<>();
        ArrayDeque<SurveyData> queue = new ArrayDeque<>();
        for (SurveyData s : data) {
            if (TypeShot.START.name().equals(s.getType())) {
                queue.add(s);
            } else if (TypeShot.CLOSURE.name().equals(s.getType())) {
                closures.add(s);
            } else {
                children.computeIfAbsent(s.getFromID(), k -> new ArrayList<>()).add(s);
            }
        }
        Set<SurveyData> placed = new HashSet<>();
        // Breadth-first from every START. Shots whose FROM chain never reaches a START are never
        // queued, which leaves them unplaced.
        while (!queue.isEmpty()) {
            SurveyData s = queue.poll();
            // placed keeps each shot at most once in the order.
            if (placed.add(s)) {
                order.add(s);
                queue.addAll(children.getOrDefault(s.getID(), List.of()));
            }
        }
        for (SurveyData s : data) {
            boolean closure = TypeShot.CLOSURE.name().equals(s.getType());
            // A FROM outside the ID range counts as missing. A FROM that is a closure shot is not
            // a station either.
            SurveyData from = s.getFromID() >= 0 && s.getFromID() <= maxID ? byID[s.getFromID()] : null;
            boolean fromIsStation = from != null && !TypeShot.CLOSURE.name().equals(from.getType());
            if (TypeShot.START.name().equals(s.getType())) {
                continue;
            }
            if (!fromIsStation) {
                orphans.add(new DataError(s.getID(), "Station " + s.getID() + ": orphan, FROM station "
                        + s.getFromID() + " does not exist"));
            } else if (!closure && !placed.contains(s)) {
                blocking.add(new DataError(s.getID(), "Station " + s.getID()
                        + ": not linked to any START (its FROM stations form a cycle)"));
            }
            // A missing closure target is only a warning, because the closure still has a FROM to
            // hang from.
            if (closure && (s.getClosureToID() < 0 || s.getClosureToID() > maxID || byID[s.getClosureToID()] == null)) {
                warnings.add(new DataError(s.getID(), "Station " + s.getID() + ": closure target "
                        + s.getClosureToID() + " does not exist"));
            }
            // The 1e-9 tolerance ignores rounding. This is a warning only, and
            // correctDataInconsistency lengthens such shots.
            if (fromIsStation && Math.abs(s.getDepth() - from.getDepth()) > s.getLength() + 1e-9) {
                warnings.add(new DataError(s.getID(), "Station " + s.getID() + ": depth change "
                        + Math.abs(s.getDepth() - from.getDepth()) + " larger than length " + s.getLength()));
            }
        }
        // Closures go last and only when their FROM was placed. Their target is not required to be
        // placed.
        for (SurveyData s : closures) {
            SurveyData from = s.getFromID() >= 0 && s.getFromID() <= maxID ? byID[s.getFromID()] : null;
            if (from != null && placed.contains(from)) {
                order.add(s);
            }
        }
        return order;
    }

    // ============================================================ computation

    public void buildDisplayData(boolean withCorrection) {
        buildDisplayData(withCorrection, false);
    }

    /**
     * Computes every station's position from the shots: each START at the origin of its own frame
     * (at minus its depth), each shot from its FROM station by its length, true azimuth (recorded
     * azimuth plus the magnetic declination at its start's location and its date, when the survey
     * uses magnetic azimuths) and depth change. Closure shots place no station. With correction,
     * the shot's vector of getListCorrection is added to its displacement.
     *
     * @param dataUnchanged true when no shot was added, removed or relinked since the last build:
     *                      the checked computation order of that build is reused (when all its
     *                      shots are still in the data), as loop closing rebuilds do
     * @throws DrawingException when there is no START, an ID is used twice or shots form a cycle
     * @throws OrphanException  when a shot hangs from a station that does not exist
     */
    public synchronized void buildDisplayData(boolean withCorrection, boolean dataUnchanged) {
        if (com.garribex.types.Constant.PROFILING_CAVELIB) {
            Profiling.accumulationInClock("buildDisplayData");
        }
        // The computation works on a copy, so later changes to the observable list do not affect
        // this build.
        List<SurveyData> data = new ArrayList<>(surveyData);
        List<SurveyData> order = dataUnchanged ? buildOrder : null;
        // The stored order is reused only while every shot in it is still in the data. Otherwise
        // the data are analysed again.
        if (order == null || !new HashSet<>(data).containsAll(order)) {
            List<DataError> blocking = new ArrayList<>();
            List<DataError> orphans = new ArrayList<>();
            order = analyse(data, blocking, orphans, new ArrayList<>());
            // Orphans are reported before blocking errors, so an OrphanException wins when both
            // occur.
            if (!orphans.isEmpty()) {
                throw new OrphanException(orphans.get(0).getDescription());
            }
            if (!blocking.isEmpty()) {
                throw new DrawingException(blocking.get(0).getDescription());
            }
        }
        int maxID = data.stream().mapToInt(SurveyData::getID).max().orElse(-1);
        SurveyData[] array = new SurveyData[maxID + 1];
        data.forEach(s -> array[s.getID()] = s);
        DataStationFast[] fast = new DataStationFast[maxID + 1];
        Station[] stations = new Station[maxID + 1];
        Location[] geolocation = new Location[maxID + 1];
        ArrayList<Point3D> corrections = listCorrection;
        for (SurveyData s : order) {
            int id = s.getID();
            boolean start = TypeShot.START.name().equals(s.getType());
            // The FROM station is always computed already, because the order puts every shot after
            // its FROM. A closure's FROM is checked to be placed before the closure joins the
            // order.
            Station from = start ? null : stations[s.getFromID()];
            // A station takes the location of its START through from.IDStart. The geolocation of a
            // START's own ID holds its location.
            Location startLocation = start ? new Location(s.getLatitude(), s.getLongitude()) : geolocation[from.IDStart];
            // A START has no shot vector, so it needs no declination.
            double declination = start ? 0 : declination(startLocation, s.getDate());
            // The FROM's depth goes in so the shot's vertical step can be derived. Closure shots
            // get an entry too, since closeLoop reads their vector from fastData.
            fast[id] = new DataStationFast(s, start ? s.getDepth() : array[s.getFromID()].getDepth(), declination);
            // A closure places no station, so its stationArray entry stays null.
            if (TypeShot.CLOSURE.name().equals(s.getType())) {
                continue;
            }
            Station station = new Station();
            station.IDStation = id;
            station.IDStart = start ? id : from.IDStart;
            station.name = s.getName();
            station.section = s.getSection();
            station.color = color(s.getColor());
            station.locked = s.isLocked();
            if (start) {
                // A START is placed at minus its depth: a depth of 30 gives z = -30.
                station.position = new Point3D(0, 0, -s.getDepth());
            } else {
                Point3D vector = fast[id].getVector();
                // IDs past the end of the correction list, or with a null entry, get no
                // correction.
                if (withCorrection && id < corrections.size() && corrections.get(id) != null) {
                    vector = vector.add(corrections.get(id));
                }
                station.position = from.position.add(vector);
            }
            stations[id] = station;
            geolocation[id] = startLocation;
        }
        ArrayList<Station> newListStation = new ArrayList<>();
        ArrayList<LineColored> lines = new ArrayList<>();
        // These are all the IDs that some shot hangs from or closes to. A non-start station
        // outside this set is a passage end. The -1 of starts adds nothing that matters.
        Set<Integer> continued = new HashSet<>();
        data.forEach(s -> {
            continued.add(s.getFromID());
            continued.add(s.getClosureToID());
        });
        ArrayList<Integer> ends = new ArrayList<>();
        for (SurveyData s : data) {
            Station station = stations[s.getID()];
            if (station == null) {
                continue;
            }
            newListStation.add(station);
            if (!TypeShot.START.name().equals(s.getType())) {
                Station from = stations[s.getFromID()];
                // The line carries depths as minus z, plus the START the shot belongs to.
                lines.add(new LineColored(s.getID(), s.getSection(),
                        new Point2D(from.position.getX(), from.position.getY()),
                        new Point2D(station.position.getX(), station.position.getY()),
                        station.color, -from.position.getZ(), -station.position.getZ(), station.IDStart));
                if (!continued.contains(s.getID())) {
                    ends.add(s.getID());
                }
            }
        }
        // Results are assigned only after the whole computation has succeeded, so an exception
        // leaves the previous build in place.
        buildOrder = order;
        dataArray = array;
        fastData = fast;
        stationArray = stations;
        stationGeolocation = geolocation;
        listStation = newListStation;
        sectionfastData = lines;
        listEndStations = ends;
        // The first START in data order sets firstStartLocation.
        data.stream().filter(s -> TypeShot.START.name().equals(s.getType())).findFirst()
                .ifPresent(s -> firstStartLocation = geolocation[s.getID()]);
        // Section names are kept distinct and sorted.
        listSectionNames = data.stream().map(SurveyData::getSectionNoTags).distinct().sorted()
                .collect(Collectors.toCollection(ArrayList::new));
        if (com.garribex.types.Constant.PROFILING_CAVELIB) {
            Profiling.accumulationOutClock("buildDisplayData");
        }
    }

    private static Color color(String web) {
        try {
            // A null or unparsable colour falls back to blue.
            return Color.web(web);
        } catch (IllegalArgumentException | NullPointerException e) {
            return Color.BLUE;
        }
    }

    /** The declination (degrees) to add to azimuths at this place and date; 0 for geographic azimuths. */
    private double declination(Location location, String date) {
        // No declination applies to geographic azimuths or without a location.
        if (!useMagneticAzimuth || location == null) {
            return 0;
        }
        LocalDate day;
        try {
            day = LocalDate.parse(date);
        } catch (DateTimeParseException | NullPointerException e) {
            day = LocalDate.now();
        }
        return Declination.getDeclination(location.getLatitude(), location.getLongitude(), day);
    }

    /** The declination (degrees) added to the azimuth of the shot of this station. */
    public double getDeclinationCorrection(int stationID) {
        SurveyData shot = findFastByID(stationID);
        // An unknown shot gets 0.
        return shot == null ? 0 : declination(startLocation(stationID), shot.getDate());
    }

    public ArrayList<Point3D> getListCorrection() {
        return listCorrection;
    }

    public void setListCorrection(ArrayList<Point3D> listCorrection) {
        this.listCorrection = listCorrection;
    }

    /** Drops every loop correction. */
    public void resetCorrection() {
        // The loops are marked open as well, so buildGraph no longer gathers them.
        listCorrection.clear();
        listLoop.forEach(loop -> loop.closed = false);
    }

    // ============================================================ computed data accessors

    /** Shots by ID, as of the last build. */
    public SurveyData[] getDataArray() {
        return dataArray;
    }

    public ArrayList<Station> getListStation() {
        return listStation;
    }

    /** IDs of the stations no shot goes on from (ends of passages). */
    public ArrayList<Integer> getListEndStations() {
        return listEndStations;
    }

    public ArrayList<LineColored> getSectionfastData() {
        return sectionfastData;
    }

    public void setSectionfastData(ArrayList<LineColored> sectionfastData) {
        this.sectionfastData = sectionfastData;
    }

    /** The computed station with this ID as of the last build, or null. */
    private Station station(int stationID) {
        Station[] stations = stationArray;
        return stationID >= 0 && stationID < stations.length ? stations[stationID] : null;
    }

    /** The ID of the START the station hangs from, -1 if unknown. */
    public int findStartOfStation(int stationID) {
        Station station = station(stationID);
        return station != null ? station.IDStart : -1;
    }

    /** The station's position in the frame of the first start (origin if unknown). */
    public Point3D getCoordinateStation(int stationID) {
        Station station = station(stationID);
        // An unknown station lies at the origin.
        return station == null ? Point3D.ZERO
                : getOffset(station.IDStart, station.position.getX(), station.position.getY(), station.position.getZ());
    }

    /** Where the map draws the station (x east, y south in the first start's frame), for the carto constraints. */
    @Override
    protected Point2D getStationPosition(int stationId) {
        // Stations missing from the last build have no map position.
        if (station(stationId) == null) {
            return null;
        }
        Point3D p = getCoordinateStation(stationId);
        return new Point2D(p.getX(), p.getY());
    }

    /** The shots, carried with the carto by deepCopy (undo snapshots). */
    @Override
    protected Object copySurveyState() {
        return TMLFormat.snapshot(this);
    }

    @Override
    protected void restoreSurveyState(Object state) {
        TMLFormat.restore(this, state);
    }

    /** The straight distance between two stations. */
    public double distanceLineaire(int stationA, int stationB) {
        return getCoordinateStation(stationA).distance(getCoordinateStation(stationB));
    }

    // ============================================================ geography

    private Location startLocation(int stationID) {
        Location[] locations = stationGeolocation;
        if (stationID >= 0 && stationID < locations.length && locations[stationID] != null) {
            return locations[stationID];
        }
        SurveyData start = findFastByID(stationID);
        return start == null ? getFirstStartLocation() : new Location(start.getLatitude(), start.getLongitude());
    }

    /**
     * The map position (x east, y south, in the survey's unit) of a location relative to a
     * reference location.
     */
    public Point2D geolocationToMapPaneCoordinates(Location reference, Location location) {
        // Equal or unknown locations give no shift, and the conversion is skipped.
        if (reference == null || location == null || (reference.getLatitude() == location.getLatitude()
                && reference.getLongitude() == location.getLongitude())) {
            return Point2D.ZERO;
        }
        Point2D offset = GeoUTMConverter.offset(reference, location);
        // UTM northing grows to the north while map y grows to the south, hence the minus.
        // Dividing by toMetre gives survey units: 30.48 m is 100 in a survey in feet.
        return new Point2D(offset.getX() / toMetre(), -offset.getY() / toMetre());
    }

    /** A position of the frame of start idStart moved into the frame of the first start. */
    public Point3D getOffset(int idStart, double x, double y, double z) {
        return getOffset(idStart, x, y, z, getFirstStartLocation());
    }

    /** A position of the frame of start idStart moved into the frame of the given location. */
    public Point3D getOffset(int idStart, double x, double y, double z, Location firstStart) {
        Location[] locations = stationGeolocation;
        // A start not known to the last build leaves the position in its own frame.
        if (idStart < 0 || idStart >= locations.length || locations[idStart] == null) {
            return new Point3D(x, y, z);
        }
        Point2D shift = geolocationToMapPaneCoordinates(firstStart, locations[idStart]);
        return new Point3D(x + shift.getX(), y + shift.getY(), z);
    }

    /**
     * The location reached from start idStart by an offset in the survey's unit, x east and y
     * north. The elevation z is not used.
     */
    public Location getLocationFromCenterGPSandOffsetKML(int idStart, double x, double y, int z) {
        Location origin = startLocation(idStart);
        // Here y points north, the opposite of map y.
        return origin == null ? null : GeoUTMConverter.move(origin, x * toMetre(), y * toMetre());
    }

    /** Every computed station with its latitude, longitude and elevation (metres). */
    public List<StationInterface> getGeoCoordinateList() {
        double metre = toMetre();
        List<StationInterface> result = new ArrayList<>();
        for (Station station : listStation) {
            Location origin = startLocation(station.IDStart);
            if (origin != null) {
                Location location = GeoUTMConverter.move(origin, station.position.getX() * metre,
                        -station.position.getY() * metre);
                station.latitude = location.getLatitude();
                station.longitude = location.getLongitude();
            }
            // Elevation is in metres: z times the metres per unit.
            station.absoluteElevation = station.position.getZ() * metre;
            result.add(station);
        }
        return result;
    }

    // region Corridors (part 5)

    /**
     * The wall profiles of the stations (several for a station several shots leave), as built by
     * ProfileCorridorTask. The task replaces the whole list, it never changes it in place.
     */
    public volatile ArrayList<com.garribex.cavelib.component.corridor.Profile> listProfile = new ArrayList<>();
    /** The 3D walls along the shots, as built by ProfileCorridorTask; replaced as a whole too. */
    public volatile ArrayList<com.garribex.cavelib.component.corridor.Corridor> listCorridor = new ArrayList<>();
    private int slicesAround = 10;
    private int slicesAlong = 4;
    private double sliceStep = 1;

    /**
     * The detail of the corridors: the number of points around each profile, the largest number
     * of slices along a shot, and the shortest distance between two slices (survey unit).
     */
    public void setSlices(int around, int along, double step) {
        // At least 3 points around, 1 slice along, and a positive step.
        slicesAround = Math.max(3, around);
        slicesAlong = Math.max(1, along);
        sliceStep = step > 0 ? step : 1;
    }

    public int getSlicesAround() {
        return slicesAround;
    }

    public int getSlicesAlong() {
        return slicesAlong;
    }

    public double getSliceStep() {
        return sliceStep;
    }

    /** The area of the passage's cross-section at the station (0 until its profile is built). */
    public double getProfileSurface(int stationID) {
        return listProfile.stream().filter(p -> p.IDStation == stationID).findFirst()
                .map(com.garribex.cavelib.component.corridor.Profile::getArea).orElse(0.0);
    }

    // endregion

    // region Loops, loop closure, ways and density (part 2)

    /** The loops of the survey, one per closure shot or start hanging from a station (buildLoop). */
    public ArrayList<Loop> listLoop = new ArrayList<>();
    /** The survey graph of the last build, made when first needed (it keeps the shortest ways). */
    private volatile SurveyGraph surveyGraph;
    /** The loops to close by least squares (buildGraph). */
    private LoopGraph loopGraph = new LoopGraph(List.of());
    /** The largest distance of a station from an exit, as last computed. */
    private double fastDataMaxDistance;

    /** Makes the survey graph of the last build: each station's neighbours through its shots. */
    public synchronized void buildNeighbourNodesReal() {
        surveyGraph = new SurveyGraph(fastData, stationArray);
    }

    /** The survey graph of the last build, made again when the build changed. */
    private synchronized SurveyGraph surveyGraph() {
        // The graph is made again whenever a build has replaced fastData.
        if (surveyGraph == null || !surveyGraph.isBuiltFrom(fastData)) {
            buildNeighbourNodesReal();
        }
        return surveyGraph;
    }

    /** Forgets the shortest ways and distances found. */
    public void resetShortestWayMap() {
        surveyGraph = null;
    }

    /** The closure shots of the data. */
    public List<SurveyData> getClosureList() {
        return surveyData.stream().filter(s -> TypeShot.CLOSURE.name().equals(s.getType()))
                .collect(Collectors.toList());
    }

    /** Finds every loop of the survey as last built; none is closed. */
    public void buildLoop() {
        listLoop = surveyGraph().loops(this::getCoordinateStation);
    }

    /**
     * Closes a loop evenly: its present misclosure (on the stations of the last build, with
     * correction) is spread over its shots in proportion to their lengths, added to the
     * corrections. Rebuilding with correction then joins its two ends.
     */
    public void closeLoop(Loop loop) {
        // The loop is found again from the current graph by its closure ID, because the Loop
        // passed in may hold positions from before a rebuild.
        Loop current = surveyGraph().loopOf(loop.closureID, this::getCoordinateStation);
        if (current == null || current.length <= 0) {
            return;
        }
        // The closure shot's own vector, with any correction it already carries, measured from the
        // loop's FROM station. Its end minus the position of the closure target is the gap still
        // left to close.
        Point3D closure = fastData[current.closureID].getVector().add(correctionOf(current.closureID));
        Point3D misclosure = getCoordinateStation(current.IDfrom).add(closure).subtract(getCoordinateStation(current.IDto));
        for (Way.WayShot shot : current.pathShots) {
            // A forward shot of length 2 in a loop of length 10 with a misclosure of (0.3, 0, 0)
            // gets (-0.06, 0, 0). A shot walked backwards gets the opposite sign, so the parts add
            // up to minus the misclosure along the way.
            setCorrection(shot.shotID, correctionOf(shot.shotID)
                    .subtract(misclosure.multiply((shot.forward ? 1 : -1) * shot.length / current.length)));
        }
    }

    private Point3D correctionOf(int id) {
        return id < listCorrection.size() && listCorrection.get(id) != null ? listCorrection.get(id) : Point3D.ZERO;
    }

    private void setCorrection(int id, Point3D correction) {
        // Null padding means no correction for the IDs in between.
        while (listCorrection.size() <= id) {
            listCorrection.add(null);
        }
        listCorrection.set(id, correction);
    }

    /**
     * Gathers the loops to close by least squares: those of the given closure IDs and those
     * already closed, as the shots now are.
     */
    public void buildGraph(List<Integer> closureIDs) {
        SurveyGraph graph = surveyGraph();
        // Given IDs keep their order, and an ID given twice or already closed is kept once.
        Set<Integer> ids = new LinkedHashSet<>(closureIDs);
        listLoop.stream().filter(loop -> loop.closed).forEach(loop -> ids.add(loop.closureID));
        // Closure IDs whose loop is no longer found are dropped.
        loopGraph = new LoopGraph(ids.stream().map(id -> graph.loopOf(id, this::getCoordinateStation))
                .filter(Objects::nonNull).collect(Collectors.toList()));
    }

    public LoopGraph getGraph() {
        return loopGraph;
    }

    /** Replaces the corrections by those of the solved least-squares graph. */
    public void buildCorrectionFromGraph() {
        // The list is rebuilt, not merged, so corrections of shots outside the graph are dropped.
        ArrayList<Point3D> corrections = new ArrayList<>();
        loopGraph.getCorrections().forEach((id, correction) -> {
            while (corrections.size() <= id) {
                corrections.add(null);
            }
            corrections.set(id, correction);
        });
        setListCorrection(corrections);
    }

    /** The walking length of the shortest way between two stations, empty when not connected. */
    public OptionalDouble getShortestWay(int from, int to) {
        Way way = surveyGraph().shortestWay(from, to);
        return way == null ? OptionalDouble.empty() : OptionalDouble.of(way.length);
    }

    /**
     * The gas (litres) breathed along the shortest way between two stations at a surface
     * consumption sac (litres a minute) and a speed (unit a minute): each shot takes length /
     * speed minutes at the pressure of its mean depth, 1 + depth in metres / 10 bar. Empty when
     * not connected.
     */
    public OptionalDouble getShortestWayGas(int from, int to, double sac, double speed) {
        Way way = surveyGraph().shortestWay(from, to);
        if (way == null) {
            return OptionalDouble.empty();
        }
        double gas = 0;
        for (Way.WayShot shot : way.pathShots) {
            double depth = (findFastByID(shot.inStation.IDStation).getDepth()
                    + findFastByID(shot.outStation.IDStation).getDepth()) / 2;
            // Pressure is 1 bar plus 1 per 10 m of mean depth, and a mean depth above the start
            // counts as surface. For example, 30 ft at 10 ft a minute, 20 l a minute and a mean
            // depth of 20 m gives 3 min × 20 × 3 = 180 l.
            gas += shot.length / speed * sac * (1 + Math.max(0, depth) * toMetre() / 10);
        }
        return OptionalDouble.of(gas);
    }

    /**
     * The entry of a station: the start hanging from nothing that its shots come from (through
     * any start hanging from a station); the station itself when it has none.
     */
    public int getEntryofStation(int id) {
        int entry = id;
        // The walk is bounded by the number of shots, so a FROM cycle ends and returns id.
        for (int steps = 0; steps <= surveyData.size(); steps++) {
            SurveyData shot = findFastByID(entry);
            // The chain ends at a shot with no FROM, or with a FROM that does not exist. That
            // counts as an entry only if the last shot is a START.
            if (shot == null || shot.getFromID() < 0 || findFastByID(shot.getFromID()) == null) {
                return shot != null && TypeShot.START.name().equals(shot.getType()) ? entry : id;
            }
            entry = shot.getFromID();
        }
        return id;
    }

    /**
     * The shortest way from a station to an exit: to its own entry, or with anyExit to the
     * nearest start hanging from nothing. Its array holds its stations from id to the exit.
     */
    public Way getShortestWayToExit(int id, boolean anyExit) {
        // -1 asks for any exit.
        return surveyGraph().shortestWayToExit(id, anyExit ? -1 : getEntryofStation(id));
    }

    /**
     * The shots of a way (array: its stations in order) from station from to station to, in
     * walking order; those walked backwards are given reversed.
     */
    public ArrayList<DataStationFast> buildWayFromArray(int from, int to, int[] array) {
        return surveyGraph().shotsAlong(from, to, array);
    }

    /** Computes each station's walking distance from the nearest exit. */
    public void buildFastDistancefromExitWalker() {
        surveyGraph().getDistanceFromExit();
    }

    /** Each station's walking distance from the nearest exit, by ID. */
    public double[] getFastDataDistanceToExitArray() {
        return surveyGraph().getDistanceFromExit();
    }

    /** Each station's walking distance from the nearest exit, by ID. */
    public double[] getDistanceFromExitArray() {
        return surveyGraph().getDistanceFromExit();
    }

    public void setFastDataMaxDistance(double fastDataMaxDistance) {
        this.fastDataMaxDistance = fastDataMaxDistance;
    }

    // endregion
    // region File formats (part 3)

    /** The stream the TML v2 and "live" import tasks read; the caller opens and closes it. */
    public InputStream inStream;
    private Task<Void> importTMLv2FileTask;
    private Task<Void> importTMLFileTask;
    private Task<Void> importSRVFilesTask;
    private WallsFormat wallsImport;

    public CaveFile() {
    }

    /**
     * A copy of the survey of another cave file (header, copies of its shots and annotations, its
     * loop corrections), as loop closing works on; the cartography and computed data are not copied.
     */
    public CaveFile(CaveFile source) {
        // The source is copied through the same snapshot that undo uses.
        TMLFormat.restore(this, TMLFormat.snapshot(source));
    }

    /**
     * Replaces this project by the TML v3 one read from the stream: the plain XML of a .tmlu file
     * (isTMLU) or the first entry of a .tml zip, both read alike.
     */
    public void loadTMLFile(InputStream stream, boolean isTMLU) throws JAXBException {
        TMLFormat.load(this, stream);
    }

    /**
     * Writes the project as TML v3 XML: indented for a .tmlu file (isTMLU), else compact for the
     * zip entry of a .tml file. When filtered, only the shots whose ID is set in filter are kept.
     */
    public void saveTMLFile(OutputStream stream, boolean isTMLU, boolean filtered, BitSet filter) throws JAXBException {
        TMLFormat.save(this, stream, isTMLU, filtered ? filter : null);
    }

    /**
     * Adds the TML v3 project read from the stream to this one. keepID keeps its station IDs
     * (IOException if one is taken), else they follow this file's. A non-null section or color
     * replaces those of the added shots.
     */
    public void mergeTMLFile(InputStream stream, String section, Color color, boolean keepID)
            throws IOException, JAXBException {
        TMLFormat.merge(this, stream, section, color, keepID);
    }

    /** Prepares the task reading a TML v2 project from inStream. */
    public void initTaskImportTMLFileV2() {
        // The lambda reads inStream when the task runs, so the stream can be set after this call.
        importTMLv2FileTask = importTask(() -> LegacyTMLFormat.readV2(this, inStream));
    }

    public Task<Void> getImportTMLv2FileTask() {
        return importTMLv2FileTask;
    }

    /** Prepares the task reading an old "live" TML dump from inStream. */
    public void initTaskImportTMLLiveFile() {
        importTMLFileTask = importTask(() -> LegacyTMLFormat.readLive(this, inStream));
    }

    public Task<Void> getImportTMLFileTask() {
        return importTMLFileTask;
    }

    /** Prepares the task reading the SRV files (none when null: loadWPJFile adds them). */
    public void initTaskImportSRVFiles(List<File> files) {
        WallsFormat walls = new WallsFormat(files);
        wallsImport = walls;
        importSRVFilesTask = importTask(() -> walls.read(this));
    }

    public Task<Void> getImportSRVFilesTask() {
        return importSRVFilesTask;
    }

    /**
     * Adds the SRV files of a WPJ project, with their project parameters, to the SRV import task.
     *
     * @throws UncheckedIOException when the project cannot be read
     */
    public void loadWPJFile(File file) {
        if (wallsImport == null) {
            // Creating an empty import first lets the WPJ project add its files.
            initTaskImportSRVFiles(null);
        }
        try {
            wallsImport.loadProject(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The SRV files of the import task are read with the default parameters (metres, no reference). */
    public void setDefaultWallImportParameter() {
        if (wallsImport == null) {
            initTaskImportSRVFiles(null);
        }
        wallsImport.setDefaultParameters();
    }

    private interface Import {
        void run() throws Exception;
    }

    /**
     * An exception thrown by read makes the Task fail with it.
     */
    private static Task<Void> importTask(Import read) {
        return new Task<>() {
            @Override
            protected Void call() throws Exception {
                read.run();
                return null;
            }
        };
    }

    /** Replaces the survey by a Compass DAT file, converted from feet to this file's unit. */
    public void loadDATFile(File file) throws IOException {
        CompassFormat.readDAT(this, file);
    }

    /** Replaces the survey by a VisualTopo TRO file. */
    public void loadTROFile(File file) throws IOException {
        VisualTopoFormat.readTRO(this, file);
    }

    /**
     * Replaces the survey by the shots of an Excel sheet.
     *
     * @throws IllegalArgumentException when the sheet is misformatted
     */
    public void loadXLSXFile(File file) {
        XLSXFormat.readXLSX(this, file);
    }

    /**
     * Writes the shots passing the filter as CSV. IllegalAccessException is part of the contract
     * callers handle; this writer does not raise it.
     */
    public void exportCSVFile(OutputStream stream, BitSet filter) throws IOException, IllegalAccessException {
        CSVExport.write(this, stream, filter);
    }

    /** Writes the shots passing the filter as an HTML page holding a table of the CSV columns. */
    public void exportHTMLFile(OutputStream stream, BitSet filter) throws IOException {
        HTMLExport.write(this, stream, filter);
    }

    /** Writes a Compass MAK project and its DAT file (same name) with the shots passing the filter. */
    public void exportMAKFile(File file, BitSet filter) throws IOException {
        CompassFormat.writeMAK(this, file, filter);
    }

    /** Writes the centre line and passage of the stations passing the filter as an OBJ mesh. */
    public void exportOBJFile(File file, BitSet filter, boolean useUTM) throws IOException {
        OBJExport.write(this, file, filter, useUTM);
    }

    /** Writes the plan view of the stations passing the filter as SVG over the given map area. */
    public void exportSVGFile(OutputStream stream, BitSet filter, double strokeWidth, double stationRadius,
            boolean uniColor, Color color, Color startColor, BoundingBox area) throws IOException {
        SVGExport.write(this, stream, filter, strokeWidth, stationRadius, uniColor, color, startColor, area);
    }

    /** Writes the stations passing the filter as KML, the first start at the given altitude (m). */
    public void exportKMLFile(OutputStream stream, BitSet filter, double strokeWidth, double stationRadius,
            boolean uniColor, Color color, boolean walls3D, double elevation) throws IOException {
        KMLExport.write(this, stream, filter, strokeWidth, stationRadius, uniColor, color, walls3D, elevation);
    }

    // endregion
}
