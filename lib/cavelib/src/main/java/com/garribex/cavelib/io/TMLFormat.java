package com.garribex.cavelib.io;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.carto.CaveCarto;
import com.garribex.cavelib.carto.Constraint;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.Layer;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.cavelib.component.Annotation;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.corridor.ProfileShape;
import com.garribex.cavelib.component.corridor.RadiusVector;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntUnaryOperator;

import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

/**
 * The program's own project format (TML v3): one XML document, read and written with JAXB, holding
 * the header of a cave file, its shots, annotations, loop corrections and its cartography (layers,
 * elements, constraints). A .tml file holds it zipped as its first entry, a .tmlu file is the XML
 * alone; callers hand over the stream positioned on the XML.
 */
public final class TMLFormat {

    /**
     * Built once on first use and then shared. context() is synchronized so two concurrent first
     * calls cannot build two.
     */
    private static JAXBContext context;

    private TMLFormat() {
    }

    private static synchronized JAXBContext context() throws JAXBException {
        if (context == null) {
            // One class of each bound package, so that on the module path JAXB opens each of them
            // to its runtime (CaveCarto's elements, Annotation), not only this package.
            context = JAXBContext.newInstance(Document.class, CaveCarto.class, Annotation.class);
        }
        return context;
    }

    /** Replaces the project held by the cave file by the one read from the stream. */
    public static void load(CaveFile caveFile, InputStream stream) throws JAXBException {
        Document doc = read(stream);
        doc.applyTo(caveFile);
        // An absent Carto element loads as an empty cartography.
        caveFile.deepCopy(doc.carto == null ? new CaveCarto() : doc.carto, false, null);
    }

    /**
     * Writes the project: only the shots (and the annotations and corrections bound to them)
     * passing the filter when filtered; the whole cartography.
     *
     * @param formatted indented XML (for the plain .tmlu form)
     */
    public static void save(CaveFile caveFile, OutputStream stream, boolean formatted, BitSet filter) throws JAXBException {
        // Document.of leaves carto empty. The cave file, being a CaveCarto, is written as the
        // cartography itself, whole whatever the filter.
        Document doc = Document.of(caveFile, filter);
        doc.carto = caveFile;
        Marshaller marshaller = context().createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatted);
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        marshaller.marshal(doc, stream);
    }

    /**
     * Adds the project read from the stream to the cave file: its shots (IDs kept, or renumbered
     * after the file's largest ID, references following), annotations, layers, elements and
     * constraints. A section or color given replaces those of the added shots.
     *
     * @throws IOException when IDs are kept and one is already used by the cave file
     */
    public static void merge(CaveFile caveFile, InputStream stream, String section, Color color, boolean keepID)
            throws IOException, JAXBException {
        Document doc = read(stream);
        Set<Integer> used = new HashSet<>();
        caveFile.getSurveyData().forEach(s -> used.add(s.getID()));
        Map<Integer, Integer> ids = new HashMap<>();
        // Renumbering continues after the largest ID, or from 0 in an empty file. With IDs 0 to
        // 41, the added shots get 42, 43... in file order.
        int next = used.stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
        for (Shot shot : doc.shots) {
            // Every clash is checked before anything is added, so this exception leaves the cave
            // file unchanged.
            if (keepID && used.contains(shot.id)) {
                throw new IOException("Station ID " + shot.id + " is used by both files");
            }
            ids.put(shot.id, keepID ? shot.id : next++);
        }
        // IDs that are not among the read shots pass unchanged, such as the negative ones of
        // unattached annotations.
        IntUnaryOperator map = id -> ids.getOrDefault(id, id);
        List<SurveyData> added = new ArrayList<>();
        for (Shot shot : doc.shots) {
            SurveyData s = shot.toSurveyData();
            s.setID(map.applyAsInt(s.getID()));
            s.setFromID(map.applyAsInt(s.getFromID()));
            s.setClosureToID(map.applyAsInt(s.getClosureToID()));
            if (section != null) {
                s.setSection(section);
            }
            if (color != null) {
                s.setColor(color.toString());
            }
            added.add(s);
        }
        caveFile.getSurveyData().addAll(added);
        // The read annotations are added as they are, not copied.
        for (Annotation a : doc.annotations) {
            a.setAttachStationA(map.applyAsInt(a.getAttachStationA()));
            a.setAttachStationB(map.applyAsInt(a.getAttachStationB()));
            caveFile.getListAnnotation().add(a);
        }
        if (doc.carto != null) {
            mergeCarto(caveFile, doc.carto, map);
        }
    }

    private static void mergeCarto(CaveFile caveFile, CaveCarto carto, IntUnaryOperator map) {
        Map<Integer, SplineGrip> grips = new HashMap<>();
        // Grips are indexed by the IDs they have in the read file, before addMissingIDs may renew
        // them.
        carto.getSplineElements().forEach(s -> s.getSplineGrips().forEach(g -> grips.put(g.getID(), g)));
        for (Layer layer : carto.getLayerList()) {
            // A layer is added only when no layer of the cave file has its name.
            if (caveFile.getLayerList().stream().noneMatch(l -> l.getName().equals(layer.getName()))) {
                caveFile.getLayerList().add(layer);
            }
        }
        List<Element> elements = new ArrayList<>(carto.getElements());
        caveFile.getElements().addAll(elements);
        List<Constraint> constraints = new ArrayList<>(carto.getConstraints());
        for (Constraint c : constraints) {
            c.setOriginStationID(map.applyAsInt(c.getOriginStationID()));
            // The target ID read from the file is looked up among those grip IDs. A target that is
            // no grip keeps its ID.
            c.targetGrip = grips.get(c.getTargetElementID());
            caveFile.getConstraints().add(c);
        }
        // IDs clashing with those of the cave file are renewed: the constraints follow their grip
        caveFile.addMissingIDs();
        // Reread from the grip after renewal, so the target ID follows a renewed grip.
        constraints.stream().filter(c -> c.targetGrip != null).forEach(c -> c.setTargetElementID(c.targetGrip.getID()));
        caveFile.validateConstraintLayer();
    }

    private static Document read(InputStream stream) throws JAXBException {
        // the parser closes what it reads: the caller's (zip) stream stays open
        InputStream kept = new FilterInputStream(stream) {
            @Override
            public void close() {
            }
        };
        Object root = context().createUnmarshaller().unmarshal(kept);
        // Only a CaveFile root is accepted. Any other root the context can read is refused.
        if (!(root instanceof Document doc)) {
            throw new JAXBException("Not a TML document");
        }
        return doc;
    }

    /** A copy of the survey part of the cave file (header, shots, annotations, corrections). */
    public static Object snapshot(CaveFile caveFile) {
        // The snapshot holds no cartography. Only restore can use it; any other object is ignored
        // there.
        return Document.of(caveFile, null);
    }

    /** Gives the cave file back the survey part of a snapshot (copied again); null does nothing. */
    public static void restore(CaveFile caveFile, Object snapshot) {
        if (snapshot instanceof Document doc) {
            // applyTo copies, so one snapshot can be restored many times.
            doc.applyTo(caveFile);
        }
    }

    /** The XML root: the project. */
    @XmlRootElement(name = "CaveFile")
    @XmlAccessorType(XmlAccessType.FIELD)
    static class Document {
        /**
         * Written with each file; reading does not check it.
         */
        @XmlAttribute
        String version = "3";
        @XmlElement(name = "CaveName")
        String caveName;
        @XmlElement(name = "Unit")
        String unit;
        @XmlElement(name = "GeoCoding")
        String geoCoding;
        /**
         * A file without this element reads as true.
         */
        @XmlElement(name = "UseMagneticAzimuth")
        boolean useMagneticAzimuth = true;
        @XmlElementWrapper(name = "Data")
        @XmlElement(name = "Shot")
        List<Shot> shots = new ArrayList<>();
        @XmlElementWrapper(name = "Annotations")
        @XmlElement(name = "Annotation")
        List<Annotation> annotations = new ArrayList<>();
        @XmlElementWrapper(name = "Corrections")
        @XmlElement(name = "Correction")
        List<Correction> corrections = new ArrayList<>();
        /**
         * Null after reading a file without cartography; on save it is the cave file.
         */
        @XmlElement(name = "Carto")
        CaveCarto carto;

        /** The survey part of the cave file, only the shots passing the filter (all if null). */
        static Document of(CaveFile caveFile, BitSet filter) {
            Document doc = new Document();
            doc.caveName = caveFile.getCaveName();
            doc.unit = caveFile.getUnit();
            doc.geoCoding = caveFile.getGeoCoding();
            doc.useMagneticAzimuth = caveFile.getUseMagneticAzimuth();
            Set<Integer> kept = new HashSet<>();
            // The filter is indexed by shot ID.
            for (SurveyData s : caveFile.getSurveyData()) {
                if (filter == null || filter.get(s.getID())) {
                    doc.shots.add(new Shot(s));
                    kept.add(s.getID());
                }
            }
            for (Annotation a : caveFile.getListAnnotation()) {
                // An annotation is kept when each of its stations is unattached (negative) or a
                // kept shot.
                if (filter == null || (a.getAttachStationA() < 0 || kept.contains(a.getAttachStationA()))
                        && (a.getAttachStationB() < 0 || kept.contains(a.getAttachStationB()))) {
                    doc.annotations.add(copy(a));
                }
            }
            List<Point3D> corrections = caveFile.getListCorrection();
            // The corrections list is indexed by shot ID. Null entries are gaps and are not
            // written.
            for (int id = 0; id < corrections.size(); id++) {
                Point3D p = corrections.get(id);
                if (p != null && (filter == null || kept.contains(id))) {
                    doc.corrections.add(new Correction(id, p));
                }
            }
            return doc;
        }

        /** Puts (copies of) this survey part into the cave file, replacing its own. */
        void applyTo(CaveFile caveFile) {
            caveFile.setCaveName(caveName);
            caveFile.setUnit(unit);
            // A missing GeoCoding becomes "". Name and unit are set as read, null included.
            caveFile.setGeoCoding(geoCoding == null ? "" : geoCoding);
            caveFile.setUseMagneticAzimuth(useMagneticAzimuth);
            caveFile.getSurveyData().setAll(shots.stream().map(Shot::toSurveyData).toList());
            caveFile.getListAnnotation().clear();
            annotations.forEach(a -> caveFile.getListAnnotation().add(copy(a)));
            ArrayList<Point3D> list = new ArrayList<>();
            for (Correction c : corrections) {
                // Rebuilds the sparse list: corrections for IDs 2 and 5 give six entries, null
                // except at 2 and 5.
                while (list.size() <= c.id) {
                    list.add(null);
                }
                list.set(c.id, new Point3D(c.x, c.y, c.z));
            }
            caveFile.setListCorrection(list);
        }

        /**
         * Copied field by field, so a saved document or a snapshot never shares an Annotation
         * object with the cave file.
         */
        private static Annotation copy(Annotation a) {
            Annotation copy = new Annotation();
            copy.setAttachStationA(a.getAttachStationA());
            copy.setAttachStationB(a.getAttachStationB());
            copy.setMessage(a.getMessage());
            copy.setFromAction(a.getFromAction());
            copy.setType(a.getType());
            copy.setAttachedDensityGraph(a.getAttachedDensityGraph());
            return copy;
        }
    }

    /** A loop correction: the vector added to the displacement of a shot. */
    @XmlAccessorType(XmlAccessType.FIELD)
    static class Correction {
        @XmlAttribute(name = "ID")
        int id;
        @XmlAttribute(name = "X")
        double x;
        @XmlAttribute(name = "Y")
        double y;
        @XmlAttribute(name = "Z")
        double z;

        /**
         * JAXB needs a no-argument constructor to create the object when reading.
         */
        Correction() {
        }

        Correction(int id, Point3D p) {
            this.id = id;
            x = p.getX();
            y = p.getY();
            z = p.getZ();
        }
    }

    /** A shot, its values as attributes named as the SurveyData properties. */
    @XmlAccessorType(XmlAccessType.FIELD)
    static class Shot {
        /**
         * Attribute names are the field names as spelled, case included (id, fromID, depthIn...).
         * Renaming a field renames its attribute, and files already written no longer supply that
         * value.
         */
        @XmlAttribute
        int id;
        @XmlAttribute
        String name;
        @XmlAttribute
        int fromID;
        @XmlAttribute
        int closureToID;
        @XmlAttribute
        String type;
        @XmlAttribute
        String section;
        @XmlAttribute
        String explorer;
        @XmlAttribute
        String date;
        @XmlAttribute
        String color;
        @XmlAttribute
        double length;
        @XmlAttribute
        double azimut;
        @XmlAttribute
        double depth;
        @XmlAttribute
        double depthIn;
        @XmlAttribute
        double up;
        @XmlAttribute
        double down;
        @XmlAttribute
        double left;
        @XmlAttribute
        double right;
        @XmlAttribute
        double longitude;
        @XmlAttribute
        double latitude;
        @XmlAttribute
        String comment;
        @XmlAttribute
        String profileType;
        @XmlAttribute
        boolean locked;
        @XmlAttribute
        boolean excluded;
        @XmlElement(name = "Shape")
        Shape shape;

        Shot() {
        }

        Shot(SurveyData s) {
            id = s.getID();
            name = s.getName();
            fromID = s.getFromID();
            closureToID = s.getClosureToID();
            type = s.getType();
            section = s.getSection();
            explorer = s.getExplorer();
            date = s.getDate();
            color = s.getColor();
            length = s.getLength();
            azimut = s.getAzimut();
            depth = s.getDepth();
            depthIn = s.getDepthIn();
            up = s.getUp();
            down = s.getDown();
            left = s.getLeft();
            right = s.getRight();
            longitude = s.getLongitude();
            latitude = s.getLatitude();
            comment = s.getComment();
            profileType = s.getProfileType();
            locked = s.isLocked();
            excluded = s.isExcluded();
            // Null when nothing was drawn, so no Shape element is written.
            shape = Shape.of(s.getShape());
        }

        SurveyData toSurveyData() {
            SurveyData s = new SurveyData();
            // A numeric or boolean attribute missing from the file reads as 0 or false.
            s.setID(id);
            s.setFromID(fromID);
            s.setClosureToID(closureToID);
            s.setLength(length);
            s.setAzimut(azimut);
            s.setDepth(depth);
            s.setDepthIn(depthIn);
            s.setUp(up);
            s.setDown(down);
            s.setLeft(left);
            s.setRight(right);
            s.setLongitude(longitude);
            s.setLatitude(latitude);
            s.setLocked(locked);
            s.setExcluded(excluded);
            // absent text attributes keep the SurveyData defaults
            if (name != null) {
                s.setName(name);
            }
            if (type != null) {
                s.setType(type);
            }
            if (section != null) {
                s.setSection(section);
            }
            if (explorer != null) {
                s.setExplorer(explorer);
            }
            if (date != null) {
                s.setDate(date);
            }
            if (color != null) {
                s.setColor(color);
            }
            if (comment != null) {
                s.setComment(comment);
            }
            if (profileType != null) {
                s.setProfileType(profileType);
            }
            if (shape != null) {
                // The vectors are appended to the new shot's shape.
                shape.applyTo(s.getShape());
            }
            return s;
        }
    }

    /** The drawn cross-section of a shot: its profile azimut and tilt (absent when unset) and vectors. */
    @XmlAccessorType(XmlAccessType.FIELD)
    static class Shape {
        /**
         * Boxed so that a missing attribute means unset, since 0 is a valid angle.
         */
        @XmlAttribute
        Double profileAzimut;
        @XmlAttribute
        Double profileTilt;
        @XmlElement(name = "Vector")
        List<Vector> vectors = new ArrayList<>();

        /** The shape as saved, null when nothing was drawn. */
        static Shape of(ProfileShape p) {
            // Returning null keeps undrawn shapes out of the file.
            if (p.getRadiusCollection().isEmpty() && !p.isHasProfileAzimut() && !p.isHasProfileTilt()) {
                return null;
            }
            Shape shape = new Shape();
            shape.profileAzimut = p.isHasProfileAzimut() ? p.getProfileAzimut() : null;
            shape.profileTilt = p.isHasProfileTilt() ? p.getProfileTilt() : null;
            p.getRadiusCollection().forEach(v -> shape.vectors.add(new Vector(v)));
            return shape;
        }

        void applyTo(ProfileShape p) {
            p.setHasProfileAzimut(profileAzimut != null);
            // An unset value is stored as 0 with its flag false.
            p.setProfileAzimut(profileAzimut == null ? 0 : profileAzimut);
            p.setHasProfileTilt(profileTilt != null);
            p.setProfileTilt(profileTilt == null ? 0 : profileTilt);
            // Appended: vectors already in p are kept.
            vectors.forEach(v -> p.getRadiusCollection().add(
                    new RadiusVector(v.angle, v.length, v.tensionProfile, v.tensionCorridor)));
        }
    }

    /** One radius vector of a shape. */
    @XmlAccessorType(XmlAccessType.FIELD)
    static class Vector {
        @XmlAttribute
        double angle;
        @XmlAttribute
        double length;
        @XmlAttribute
        double tensionProfile;
        @XmlAttribute
        double tensionCorridor;

        Vector() {
        }

        Vector(RadiusVector v) {
            angle = v.getAngle();
            length = v.getLength();
            tensionProfile = v.getTensionProfile();
            tensionCorridor = v.getTensionCorridor();
        }
    }
}
