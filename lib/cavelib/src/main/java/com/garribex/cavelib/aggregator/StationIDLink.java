package com.garribex.cavelib.aggregator;

/**
 * Where a station of an aggregation comes from: the project (survey file) and the station's ID in
 * that project.
 */
public class StationIDLink {
    private final String projectName;
    private final int ID;

    /**
     * Only the pair of project name and ID names a station; the ID is read within that project.
     */
    public StationIDLink(String projectName, int ID) {
        this.projectName = projectName;
        this.ID = ID;
    }

    public String getProjectName() {
        return projectName;
    }

    public int getID() {
        return ID;
    }
}
