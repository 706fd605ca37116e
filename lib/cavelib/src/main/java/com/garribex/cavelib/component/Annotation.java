package com.garribex.cavelib.component;

import jakarta.xml.bind.annotation.XmlTransient;

/**
 * A note shown on the map, attached to one or two stations (-1 when unattached), with the action
 * that made it.
 */
public class Annotation {
    /**
     * A value of -1 means no station, so a new note is unattached even though its type is
     * LINKEDTOTWOSTATION.
     */
    private int attachStationA = -1;
    private int attachStationB = -1;
    private String message = "";
    private String fromAction = "";
    private TypeAnnotation type = TypeAnnotation.LINKEDTOTWOSTATION;
    /** The density graph that a density annotation shows, if any; not saved in the project file. */
    private DensityGraph attachedDensityGraph;

    public int getAttachStationA() {
        return attachStationA;
    }

    public void setAttachStationA(int attachStationA) {
        this.attachStationA = attachStationA;
    }

    public int getAttachStationB() {
        return attachStationB;
    }

    public void setAttachStationB(int attachStationB) {
        this.attachStationB = attachStationB;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFromAction() {
        return fromAction;
    }

    public void setFromAction(String fromAction) {
        this.fromAction = fromAction;
    }

    public TypeAnnotation getType() {
        return type;
    }

    public void setType(TypeAnnotation type) {
        this.type = type;
    }

    /**
     * Marking the getter transient keeps the graph out of the saved XML, so it is null after
     * loading.
     */
    @XmlTransient
    public DensityGraph getAttachedDensityGraph() {
        return attachedDensityGraph;
    }

    public void setAttachedDensityGraph(DensityGraph attachedDensityGraph) {
        this.attachedDensityGraph = attachedDensityGraph;
    }
}
