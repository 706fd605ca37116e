package com.garribex.linkedvideo;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.util.Duration;

/**
 * The station links of one video, kept next to it in a ".vlnk" file written with JAXB:
 * {@code <linkedVideo videoFileName="..."><stationTimeLink stationFileName="..." stationID="3"
 * AGGstationID="12" duration="30"/>...</linkedVideo>}.
 */
@XmlRootElement(name = "linkedVideo")
@XmlAccessorType(XmlAccessType.FIELD)
public class LinkedVideo {

    @XmlAttribute
    private String videoFileName;
    @XmlElement(name = "stationTimeLink")
    private final List<StationTimeLink> stationTimeLinks = new ArrayList<>();

    LinkedVideo() {
    }

    public LinkedVideo(String videoFileName) {
        this.videoFileName = videoFileName;
    }

    /**
     * Reads a ".vlnk" file. A file that cannot be read gives an empty link set named after it
     * (without ".vlnk"), so the video can still be played and linked again.
     */
    public static LinkedVideo loadLinkedVideo(String path) {
        try {
            return (LinkedVideo) JAXBContext.newInstance(LinkedVideo.class).createUnmarshaller().unmarshal(new File(path));
        } catch (JAXBException | ClassCastException ex) {
            Logger.getLogger(LinkedVideo.class.getName()).log(Level.WARNING, "Cannot read " + path, ex);
            return new LinkedVideo(new File(path).getName().replaceFirst("\\.vlnk$", ""));
        }
    }

    public List<StationTimeLink> getStationTimeLinks() {
        return stationTimeLinks;
    }

    /** The first link at or after the time, or null when none follows. */
    public StationTimeLink getNextStation(Duration time) {
        return stationTimeLinks.stream()
                .filter(s -> s.getDuration() >= time.toSeconds())
                .min(Comparator.comparingInt(StationTimeLink::getDuration))
                .orElse(null);
    }

    /** The last link at or before the time, or null when none precedes it. */
    public StationTimeLink getPreviousStation(Duration time) {
        return stationTimeLinks.stream()
                .filter(s -> s.getDuration() <= time.toSeconds())
                .max(Comparator.comparingInt(StationTimeLink::getDuration))
                .orElse(null);
    }
}
