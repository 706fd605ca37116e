/*
 * Mutable record of six coordinates, down, center and up on both X and Z, set together by the
 * constructor and then read or changed one by one.
 */
package com.garribex.ariane.controller.utils;

public class ProfileValues {
    /**
     * Package-private, so classes in this package can read and write the fields without the
     * accessors.
     */
    double downX;
    double centerX;
    double upX;
    double downZ;
    double centerZ;
    double upZ;

    public double getDownX() {
        return downX;
    }

    public void setDownX(double downX) {
        this.downX = downX;
    }

    public double getCenterX() {
        return centerX;
    }

    public void setCenterX(double centerX) {
        this.centerX = centerX;
    }

    public double getUpX() {
        return upX;
    }

    public void setUpX(double upX) {
        this.upX = upX;
    }

    public double getDownZ() {
        return downZ;
    }

    public void setDownZ(double downZ) {
        this.downZ = downZ;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public void setCenterZ(double centerZ) {
        this.centerZ = centerZ;
    }

    public double getUpZ() {
        return upZ;
    }

    public void setUpZ(double upZ) {
        this.upZ = upZ;
    }

    /**
     * Arguments list all three X values first and then all three Z values, not X and Z pairs.
     */
    public ProfileValues(double downX, double centerX, double upX, double downZ, double centerZ, double upZ) {
        this.downX = downX;
        this.centerX = centerX;
        this.upX = upX;
        this.downZ = downZ;
        this.centerZ = centerZ;
        this.upZ = upZ;
    }
}
