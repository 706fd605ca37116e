package com.garribex.cavelib.aggregator;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.types.Constant;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * An aggregation: several member files shown together, kept in an ".agr" XML file.
 * <pre>{@code
 * <aggregation>
 *     <member path="north.tml"/>          <!-- relative to the .agr folder, or absolute -->
 *     <member path="overlay.kml"/>
 *     <closure fromProject="north.tml" fromID="12" toProject="south.tmlu" toID="3"/>
 * </aggregation>
 * }</pre>
 * The survey members (TML, TMLU) are joined into one CaveFile: each member's station IDs are
 * shifted past those of the members before it (its ID offset), lengths are converted to the unit
 * of the first member, and every closure, given by its two stations in their own files, becomes a
 * CLOSURE shot. Each station of the join keeps its source (StationIDLink). The other members (KML,
 * OBJ, videos) are listed for the program to show.
 */
@XmlRootElement(name = "aggregation")
@XmlAccessorType(XmlAccessType.FIELD)
public class Aggregation {

    @XmlElement(name = "member")
    private final List<Member> members = new ArrayList<>();
    @XmlElement(name = "closure")
    private final List<Closure> closures = new ArrayList<>();

    /** The .agr file, null while never loaded nor saved. */
    @XmlTransient
    private File file;
    /** Source of each station of the last join, by aggregated ID. */
    @XmlTransient
    private final Map<Integer, StationIDLink> sourceLinks = new HashMap<>();
    /** ID offset of each survey member of the last join, by project (file) name. */
    @XmlTransient
    private final Map<String, Integer> idOffsets = new HashMap<>();

    /**
     * A member file. Its project name is its file name.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Member {
        @XmlAttribute
        private String path;
        @XmlTransient
        private File file;

        Member() {
        }

        Member(File file) {
            // Stored absolute so that save can relativize it and load's results compare alike.
            this.file = file.getAbsoluteFile();
        }

        public File getFile() {
            return file;
        }

        public String getProjectName() {
            return file.getName();
        }

        /** The upper-case extension: TML, TMLU, KML, OBJ, AVI, MP4... */
        public String getType() {
            String name = file.getName();
            // Without a dot, lastIndexOf gives -1 and the whole name is the type.
            return name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT);
        }

        /** True for the survey files that are joined. */
        public boolean isSurvey() {
            return getType().equals("TML") || getType().equals("TMLU");
        }

        @Override
        public String toString() {
            return getProjectName();
        }
    }

    /**
     * A loop closure between two stations, each given by its project and its ID there.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Closure {
        @XmlAttribute
        private String fromProject;
        @XmlAttribute
        private int fromID;
        @XmlAttribute
        private String toProject;
        @XmlAttribute
        private int toID;

        Closure() {
        }

        Closure(StationIDLink from, StationIDLink to) {
            fromProject = from.getProjectName();
            fromID = from.getID();
            toProject = to.getProjectName();
            toID = to.getID();
        }
    }

    public List<Member> getMembers() {
        return members;
    }

    public File getFile() {
        return file;
    }

    /** Empties the aggregation; it is no longer tied to a file. */
    public void clear() {
        members.clear();
        closures.clear();
        sourceLinks.clear();
        idOffsets.clear();
        file = null;
    }

    /**
     * Adds a member file, unless a member already has its name (project names must be unique).
     *
     * @return the new member, or null when refused.
     */
    public Member addMember(File memberFile) {
        // Closures and ID offsets are keyed by project name, so two files with the same name, even
        // in different folders, cannot both be members. The comparison is case-sensitive.
        if (members.stream().anyMatch(m -> m.getProjectName().equals(memberFile.getName()))) {
            return null;
        }
        Member member = new Member(memberFile);
        members.add(member);
        return member;
    }

    /** Removes a member and the closures that use it. */
    public void removeMember(Member member) {
        members.remove(member);
        // Closures refer to members only by project name.
        closures.removeIf(c -> c.fromProject.equals(member.getProjectName()) || c.toProject.equals(member.getProjectName()));
    }

    /**
     * Reads an .agr file in place of the current content.
     *
     * @throws UncheckedIOException when the file cannot be read or is not an aggregation.
     */
    public void load(File agrFile) {
        Aggregation read;
        try {
            read = (Aggregation) JAXBContext.newInstance(Aggregation.class).createUnmarshaller().unmarshal(agrFile);
        } catch (JAXBException | ClassCastException ex) {
            throw new UncheckedIOException(new IOException("Not an aggregation file: " + agrFile, ex));
        }
        // Cleared only after a successful read, so a failed load leaves the current content as it
        // was.
        clear();
        file = agrFile.getAbsoluteFile();
        Path folder = file.getParentFile().toPath();
        read.members.forEach(m -> {
            // Relative paths resolve against the .agr folder; an absolute path is kept as it is by
            // resolve.
            m.file = folder.resolve(m.path).normalize().toFile();
            members.add(m);
        });
        closures.addAll(read.closures);
    }

    /**
     * Writes the aggregation to an .agr file; member paths are stored relative to its folder
     * when possible.
     */
    public void save(File agrFile) throws IOException {
        file = agrFile.getAbsoluteFile();
        Path folder = file.getParentFile().toPath();
        for (Member m : members) {
            Path path = m.file.toPath();
            // Made relative only on the same root, as relativize needs; across roots, such as
            // another drive, the absolute path is kept. With folder /caves, /caves/north/a.tml is
            // stored as "north/a.tml". Separators become '/' in the file.
            m.path = (path.getRoot() != null && path.getRoot().equals(folder.getRoot()) ? folder.relativize(path) : path)
                    .toString().replace(File.separatorChar, '/');
        }
        try {
            Marshaller marshaller = JAXBContext.newInstance(Aggregation.class).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(this, file);
        } catch (JAXBException ex) {
            throw new IOException("Cannot write " + agrFile, ex);
        }
    }

    /**
     * Joins the survey members into a new CaveFile marked as an aggregation, named after the .agr
     * file (or the first member). Member files that cannot be read fail the join.
     */
    public CaveFile join() throws IOException {
        CaveFile aggregated = new CaveFile();
        // Both maps describe only the latest join; ID lookups and addClosure use them.
        sourceLinks.clear();
        idOffsets.clear();
        double aggregatedMetre = 1;
        int offset = 0;
        for (Member member : members) {
            if (!member.isSurvey()) {
                continue;
            }
            CaveFile source = read(member);
            // The first survey member sets the unit and settings for the whole join; later members
            // are converted to them.
            if (aggregated.getUnit() == null) {
                aggregated.setUnit(source.getUnit());
                aggregated.setUseMagneticAzimuth(source.getUseMagneticAzimuth());
                aggregated.setGeoCoding(source.getGeoCoding());
                // Drops the last extension: "caves.agr" gives "caves".
                aggregated.setCaveName(file != null ? file.getName().replaceFirst("\\.[^.]*$", "") : source.getCaveName());
                aggregatedMetre = Constant.toMetre(source.getUnit());
            }
            // Metres per source unit over metres per aggregated unit. With 0.3048 against 1, a
            // 10-unit shot becomes 3.048.
            double factor = Constant.toMetre(source.getUnit()) / aggregatedMetre;
            // Taken before the loop below raises offset, so every station of this member gets the
            // same shift.
            int shift = offset;
            idOffsets.put(member.getProjectName(), shift);
            for (SurveyData s : source.getSurveyData()) {
                // The link is recorded under the shifted ID before the station's own ID is
                // changed.
                sourceLinks.put(s.getID() + shift, new StationIDLink(member.getProjectName(), s.getID()));
                s.setID(s.getID() + shift);
                // A negative from or closure ID means none and must stay unshifted.
                if (s.getFromID() >= 0) {
                    s.setFromID(s.getFromID() + shift);
                }
                if (s.getClosureToID() >= 0) {
                    s.setClosureToID(s.getClosureToID() + shift);
                }
                // At factor 1 nothing is multiplied, so values of members in the first unit stay
                // exactly as read.
                if (factor != 1) {
                    s.setLength(s.getLength() * factor);
                    s.setDepth(s.getDepth() * factor);
                    // -1 marks an unknown depth in.
                    if (s.getDepthIn() != -1) {
                        s.setDepthIn(s.getDepthIn() * factor);
                    }
                    s.setUp(s.getUp() * factor);
                    s.setDown(s.getDown() * factor);
                    s.setLeft(s.getLeft() * factor);
                    s.setRight(s.getRight() * factor);
                }
                // The next member starts past the highest ID seen so far, gaps included. If the
                // first member's IDs run 0 to 12, the second gets shift 13.
                offset = Math.max(offset, s.getID() + 1);
            }
            aggregated.getSurveyData().addAll(source.getSurveyData());
        }
        for (Closure c : closures) {
            int from = getAggregatedID(c.fromProject, c.fromID);
            int to = getAggregatedID(c.toProject, c.toID);
            // A closure whose stations the join no longer has is skipped here but stays recorded,
            // to be made again if they come back.
            if (from >= 0 && to >= 0) {
                aggregated.addClosing(from, to);
            }
        }
        aggregated.setAggregation(true);
        return aggregated;
    }

    /** Reads a TML (zip whose first entry is the XML) or TMLU (the XML alone) member. */
    private static CaveFile read(Member member) throws IOException {
        boolean isTMLU = member.getType().equals("TMLU");
        try (InputStream in = new FileInputStream(member.getFile())) {
            InputStream stream = in;
            if (!isTMLU) {
                // Only the first zip entry is read.
                stream = new ZipInputStream(in);
                ((ZipInputStream) stream).getNextEntry();
            }
            CaveFile caveFile = new CaveFile();
            caveFile.loadTMLFile(stream, isTMLU);
            return caveFile;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("Cannot read " + member.getFile(), ex);
        }
    }

    /**
     * Records a loop closure given by two stations of the last join, so that the next join makes
     * it again.
     */
    public void addClosure(int aggregatedFrom, int aggregatedTo) {
        // Only stations with a recorded source can be saved as a closure; others are silently
        // ignored.
        StationIDLink from = sourceLinks.get(aggregatedFrom);
        StationIDLink to = sourceLinks.get(aggregatedTo);
        if (from != null && to != null) {
            closures.add(new Closure(from, to));
        }
    }

    /**
     * Where a station of the last join comes from. A station that no member gave (none joined, or
     * added since) is its own source, with an empty project name.
     */
    public StationIDLink getStationSourceIDLink(int aggregatedID) {
        // Returns a new link on each miss; nothing is added to the map.
        return sourceLinks.getOrDefault(aggregatedID, new StationIDLink("", aggregatedID));
    }

    /** The ID in the last join of a station of a member, or -1 when the join has no such station. */
    public int getAggregatedID(String projectName, int sourceID) {
        // The offset alone is not enough: a station ID the member lacks can land in the next
        // member's range. With A at shift 0 holding 0 to 12 and B at shift 13, A's ID 15 reaches
        // aggregated 15, B's station 2. The link check rejects it.
        Integer shift = idOffsets.get(projectName);
        StationIDLink link = shift == null ? null : sourceLinks.get(sourceID + shift);
        return link != null && link.getProjectName().equals(projectName) && link.getID() == sourceID ? sourceID + shift : -1;
    }
}
