package com.garribex.cavelib.aggregator;

/**
 * Where a station of an aggregation comes from: the project (survey file) and the station's ID in
 * that project.
 */
public class StationIDLink {
    private String projectName;
    private int ID;

    public StationIDLink() {
        this("", -1);
    }

    public StationIDLink(String projectName, int ID) {
        this.projectName = projectName;
        this.ID = ID;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }
}
