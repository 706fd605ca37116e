package com.garribex.linkedvideo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * One link of a video to a station: the station (its file, its ID in that file and its ID in
 * the aggregation shown on the map) seen at a whole second of the video.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StationTimeLink {

    @XmlAttribute
    private String stationFileName;
    @XmlAttribute
    private int stationID;
    @XmlAttribute(name = "AGGstationID")
    private int AGGstationID;
    /** Seconds from the start of the video. */
    @XmlAttribute
    private int duration;

    StationTimeLink() {
    }

    public StationTimeLink(String stationFileName, int stationID, int AGGstationID, int duration) {
        this.stationFileName = stationFileName;
        this.stationID = stationID;
        this.AGGstationID = AGGstationID;
        this.duration = duration;
    }

    public String getStationFileName() {
        return stationFileName;
    }

    public int getStationID() {
        return stationID;
    }

    public int getAGGstationID() {
        return AGGstationID;
    }

    public int getDuration() {
        return duration;
    }
}
