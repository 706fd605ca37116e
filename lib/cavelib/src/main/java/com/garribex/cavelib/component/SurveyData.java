package com.garribex.cavelib.component;

import com.garribex.cavelib.api.SurveyDataInterface;
import com.garribex.cavelib.component.corridor.ProfileShape;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.types.tools.Utils;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

/**
 * One survey shot: from station FromID to the station ID (or, for a closure, to the existing
 * station ClosureToID), with its length, azimuth and the absolute depth of its TO station, the
 * walls (up, down, left, right) there, and its section, explorer, date, color and comment. A START
 * shot carries the longitude and latitude of its survey. Each value is a JavaFX property named as
 * the data table columns bind it (IDProperty, FromIDProperty, ProfiletypeProperty, ...).
 * The section and explorer texts may carry tagged elements such as
 * {@code <SectionDescription>...</SectionDescription>}.
 */
public class SurveyData implements SurveyDataInterface {
    /**
     * The back-reference makes the close tag match the open tag's name. The lazy match stops at
     * the first such close, and DOTALL lets the content span lines. Unmatched tags are left in
     * place.
     */
    private static final Pattern TAG = Pattern.compile("<(\\w+)>.*?</\\1>", Pattern.DOTALL);
    private static final String EXPLORER_OPEN = "<Explorer>";
    private static final String EXPLORER_CLOSE = "</Explorer>";
    private static final String SURVEYOR_OPEN = "<Surveyor>";
    private static final String SURVEYOR_CLOSE = "</Surveyor>";

    private final IntegerProperty ID = new SimpleIntegerProperty(0);
    private final StringProperty name = new SimpleStringProperty("");
    /**
     * A value of -1 means the shot hangs from no station, and isCRL relies on it.
     */
    private final IntegerProperty fromID = new SimpleIntegerProperty(-1);
    /**
     * A value of -1 means the shot is not a closure.
     */
    private final IntegerProperty closureToID = new SimpleIntegerProperty(-1);
    private final StringProperty section = new SimpleStringProperty("");
    /**
     * Holds a TypeShot name, and comparisons go by that name.
     */
    private final StringProperty type = new SimpleStringProperty(TypeShot.REAL.name());
    private final StringProperty explorer = new SimpleStringProperty("");
    /**
     * A new shot is dated with the day it is created.
     */
    private final StringProperty date = new SimpleStringProperty(LocalDate.now().toString());
    /**
     * Stored in the form that Color.web reads back.
     */
    private final StringProperty color = new SimpleStringProperty(Color.BLUE.toString());
    private final DoubleProperty length = new SimpleDoubleProperty(0);
    private final DoubleProperty azimut = new SimpleDoubleProperty(0);
    private final DoubleProperty depth = new SimpleDoubleProperty(0);
    /**
     * Since -1 stands for "not recorded", a real FROM depth of exactly -1 reads as missing.
     */
    private final DoubleProperty depthIn = new SimpleDoubleProperty(-1);
    private final DoubleProperty up = new SimpleDoubleProperty(0);
    private final DoubleProperty down = new SimpleDoubleProperty(0);
    private final DoubleProperty left = new SimpleDoubleProperty(0);
    private final DoubleProperty right = new SimpleDoubleProperty(0);
    private final DoubleProperty longitude = new SimpleDoubleProperty(0);
    private final DoubleProperty latitude = new SimpleDoubleProperty(0);
    private final StringProperty comment = new SimpleStringProperty("");
    private final StringProperty profileType = new SimpleStringProperty(ProfileType.VERTICAL.name());
    private final BooleanProperty locked = new SimpleBooleanProperty(false);
    private final BooleanProperty excluded = new SimpleBooleanProperty(false);

    // ---------------------------------------------------------------- tags

    /** The explorer text holding the explorer and the surveyor as tagged elements. */
    public static String getExplorerSurveyorXML(String explorer, String surveyor) {
        // Explorer comes before surveyor, and blank values are left out. (" A ", "B") gives
        // "<Explorer>A</Explorer><Surveyor>B</Surveyor>", and two blanks give "".
        String result = "";
        if (explorer != null && !explorer.isBlank()) {
            result += EXPLORER_OPEN + explorer.trim() + EXPLORER_CLOSE;
        }
        if (surveyor != null && !surveyor.isBlank()) {
            result += SURVEYOR_OPEN + surveyor.trim() + SURVEYOR_CLOSE;
        }
        return result;
    }

    /** The text with every tagged element removed, trimmed: "A<X>y</X>" gives "A". */
    public static String getSectionNameWithoutTags(String text) {
        // Null gives "" so that callers never see null.
        return text == null ? "" : TAG.matcher(text).replaceAll("").trim();
    }

    /** The content between the first open tag and the following close tag, or "" if absent. */
    public static String getSectionTaggedElement(String openTag, String closeTag, String text) {
        if (text == null) {
            return "";
        }
        // Only the first open tag counts. The close tag is searched after it, so a close tag
        // before the open one is ignored.
        int begin = text.indexOf(openTag);
        if (begin < 0) {
            return "";
        }
        begin += openTag.length();
        int end = text.indexOf(closeTag, begin);
        // An open tag with no close tag after it gives "", not the rest of the text.
        return end < 0 ? "" : text.substring(begin, end);
    }

    public String getSectionNoTags() {
        return getSectionNameWithoutTags(getSection());
    }

    /** The tagged elements of the section, in order: "A<X>y</X>" gives "<X>y</X>". */
    public String getSectionTags() {
        StringBuilder tags = new StringBuilder();
        // A null section is read as empty.
        Matcher matcher = TAG.matcher(getSection() == null ? "" : getSection());
        while (matcher.find()) {
            tags.append(matcher.group());
        }
        return tags.toString();
    }

    public String getXMLExplorer() {
        return getSectionTaggedElement(EXPLORER_OPEN, EXPLORER_CLOSE, getExplorer());
    }

    public String getXMLSurveyor() {
        // The surveyor is stored inside the explorer text, as getExplorerSurveyorXML writes it.
        // Untagged explorer text gives "".
        return getSectionTaggedElement(SURVEYOR_OPEN, SURVEYOR_CLOSE, getExplorer());
    }

    /** A START that also hangs from a station: a fixed point (cave radio location) in the network. */
    public boolean isCRL() {
        // A START with FromID -1 is a plain start, not a fixed point.
        return TypeShot.START.name().equals(getType()) && getFromID() != -1;
    }

    /**
     * The shot's slope in degrees (upward positive, 2 decimals) from the recorded depths at both
     * ends; 0 when the FROM depth is not recorded (-1) or the length is 0.
     */
    public double getInclination() {
        // A length of 0 would divide by zero, and -1 means there is no FROM reading.
        if (getLength() <= 0 || getDepthIn() == -1) {
            return 0;
        }
        // Depth grows downward, so FROM minus TO is the rise. Clamping keeps asin from returning
        // NaN when the depth change exceeds the length. For example, length 10 with depths 20 then
        // 15 gives asin(0.5) = 30.00.
        double sin = Math.max(-1, Math.min(1, (getDepthIn() - getDepth()) / getLength()));
        return Utils.roundTo2Decimal(Math.toDegrees(Math.asin(sin)));
    }

    // ---------------------------------------------------------------- properties

    @Override
    public int getID() {
        return ID.get();
    }

    public void setID(int value) {
        ID.set(value);
    }

    public IntegerProperty IDProperty() {
        return ID;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String value) {
        name.set(value);
    }

    public StringProperty NameProperty() {
        return name;
    }

    @Override
    public int getFromID() {
        return fromID.get();
    }

    public void setFromID(int value) {
        fromID.set(value);
    }

    public IntegerProperty FromIDProperty() {
        return fromID;
    }

    @Override
    public int getClosureToID() {
        return closureToID.get();
    }

    public void setClosureToID(int value) {
        closureToID.set(value);
    }

    public IntegerProperty ClosureToIDProperty() {
        return closureToID;
    }

    @Override
    public String getSection() {
        return section.get();
    }

    public void setSection(String value) {
        section.set(value);
    }

    public StringProperty SectionProperty() {
        return section;
    }

    /** The name of the shot's TypeShot. */
    @Override
    public String getType() {
        return type.get();
    }

    public void setType(String value) {
        type.set(value);
    }

    public StringProperty TypeProperty() {
        return type;
    }

    @Override
    public String getExplorer() {
        return explorer.get();
    }

    public void setExplorer(String value) {
        explorer.set(value);
    }

    public StringProperty ExplorerProperty() {
        return explorer;
    }

    /** The shot's date as an ISO date (yyyy-MM-dd). */
    @Override
    public String getDate() {
        return date.get();
    }

    public void setDate(String value) {
        date.set(value);
    }

    public StringProperty DateProperty() {
        return date;
    }

    /** The color as Color.toString writes it, readable by Color.web. */
    public String getColor() {
        return color.get();
    }

    public void setColor(String value) {
        color.set(value);
    }

    public StringProperty ColorProperty() {
        return color;
    }

    @Override
    public double getLength() {
        return length.get();
    }

    public void setLength(double value) {
        length.set(value);
    }

    public DoubleProperty LengthProperty() {
        return length;
    }

    @Override
    public double getAzimut() {
        return azimut.get();
    }

    public void setAzimut(double value) {
        azimut.set(value);
    }

    public DoubleProperty AzimutProperty() {
        return azimut;
    }

    /** The absolute depth of the TO station (positive downward). */
    @Override
    public double getDepth() {
        return depth.get();
    }

    public void setDepth(double value) {
        depth.set(value);
    }

    public DoubleProperty DepthProperty() {
        return depth;
    }

    /** The depth read at the FROM station, -1 when not recorded. */
    public double getDepthIn() {
        return depthIn.get();
    }

    public void setDepthIn(double value) {
        depthIn.set(value);
    }

    public DoubleProperty DepthInProperty() {
        return depthIn;
    }

    @Override
    public double getUp() {
        return up.get();
    }

    public void setUp(double value) {
        up.set(value);
    }

    public DoubleProperty UpProperty() {
        return up;
    }

    @Override
    public double getDown() {
        return down.get();
    }

    public void setDown(double value) {
        down.set(value);
    }

    public DoubleProperty DownProperty() {
        return down;
    }

    @Override
    public double getLeft() {
        return left.get();
    }

    public void setLeft(double value) {
        left.set(value);
    }

    public DoubleProperty LeftProperty() {
        return left;
    }

    @Override
    public double getRight() {
        return right.get();
    }

    public void setRight(double value) {
        right.set(value);
    }

    public DoubleProperty RightProperty() {
        return right;
    }

    public double getLongitude() {
        return longitude.get();
    }

    public void setLongitude(double value) {
        longitude.set(value);
    }

    public DoubleProperty LongitudeProperty() {
        return longitude;
    }

    public double getLatitude() {
        return latitude.get();
    }

    public void setLatitude(double value) {
        latitude.set(value);
    }

    public DoubleProperty LatitudeProperty() {
        return latitude;
    }

    @Override
    public String getComment() {
        return comment.get();
    }

    public void setComment(String value) {
        comment.set(value);
    }

    public StringProperty CommentProperty() {
        return comment;
    }

    /** The name of the shot's ProfileType. */
    public String getProfileType() {
        return profileType.get();
    }

    public void setProfileType(String value) {
        profileType.set(value);
    }

    public StringProperty ProfiletypeProperty() {
        return profileType;
    }

    /** The drawn cross-section of the passage at this station (ComplexProfileController edits it). */
    private final ProfileShape shape = new ProfileShape();

    public ProfileShape getShape() {
        return shape;
    }

    /** Takes up, right, down and left from the drawn shape, when it has vectors. */
    public void updateLRUD() {
        // A shape with no vectors leaves the typed values untouched. Angles run clockwise from up:
        // 0 up, 90 right, 180 down, 270 left.
        if (!shape.getRadiusCollection().isEmpty()) {
            setUp(shape.getExtent(0));
            setRight(shape.getExtent(90));
            setDown(shape.getExtent(180));
            setLeft(shape.getExtent(270));
        }
    }

    public boolean isLocked() {
        return locked.get();
    }

    public void setLocked(boolean value) {
        locked.set(value);
    }

    public BooleanProperty LockedProperty() {
        return locked;
    }

    public boolean isExcluded() {
        return excluded.get();
    }

    public void setExcluded(boolean value) {
        excluded.set(value);
    }

    public BooleanProperty excludedProperty() {
        return excluded;
    }
}
