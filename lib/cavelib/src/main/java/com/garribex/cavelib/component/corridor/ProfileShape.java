package com.garribex.cavelib.component.corridor;

import java.util.ArrayList;
import java.util.Comparator;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Point2D;

/**
 * The complex profile of a station (SurveyData.getShape): the wall drawn as radius vectors around
 * the station, empty when the station's profile is only its up, down, left and right values. When
 * set, the profile azimut (degrees) gives the horizontal direction of the passage the profile
 * faces and the profile tilt (degrees, -90 to 90) the tilt of its up direction towards that
 * direction, instead of those derived from the shots and the profile type.
 */
public class ProfileShape {
    /**
     * The getter hands out this list itself, so edits made through it change getExtent and
     * getSortedVectors.
     */
    private final ArrayList<RadiusVector> radiusCollection = new ArrayList<>();
    /**
     * Only the flags are observable properties; the azimut and tilt values are plain fields.
     */
    private final BooleanProperty hasProfileAzimut = new SimpleBooleanProperty(false);
    private final BooleanProperty hasProfileTilt = new SimpleBooleanProperty(false);
    private double profileAzimut;
    private double profileTilt;

    public ArrayList<RadiusVector> getRadiusCollection() {
        return radiusCollection;
    }

    public boolean isHasProfileAzimut() {
        return hasProfileAzimut.get();
    }

    public void setHasProfileAzimut(boolean value) {
        hasProfileAzimut.set(value);
    }

    public BooleanProperty hasProfileAzimutProperty() {
        return hasProfileAzimut;
    }

    public boolean isHasProfileTilt() {
        return hasProfileTilt.get();
    }

    public void setHasProfileTilt(boolean value) {
        hasProfileTilt.set(value);
    }

    public BooleanProperty hasProfileTiltProperty() {
        return hasProfileTilt;
    }

    public double getProfileAzimut() {
        return profileAzimut;
    }

    public void setProfileAzimut(double profileAzimut) {
        this.profileAzimut = profileAzimut;
    }

    public double getProfileTilt() {
        return profileTilt;
    }

    public void setProfileTilt(double profileTilt) {
        this.profileTilt = profileTilt;
    }

    /**
     * How far the wall reaches in the direction at this angle (0 up, 90 right, 180 down, 270 left):
     * the largest projection of the vectors on it, 0 at least. SurveyData.updateLRUD takes the up,
     * right, down and left values from it.
     */
    public double getExtent(double angle) {
        Point2D direction = toPoint(angle, 1);
        // Example: vector (90, 2) on angle 90 gives 2 and on angle 270 gives -2, clamped to 0.
        // With no vectors the result is 0.
        return Math.max(0, radiusCollection.stream()
                .mapToDouble(v -> toPoint(v.getAngle(), v.getLength()).dotProduct(direction)).max().orElse(0));
    }

    /** The vectors sorted by angle, as the profile spline goes through them. */
    public ArrayList<RadiusVector> getSortedVectors() {
        // The list is copied, so sorting leaves the stored order alone. Angles are not normalized:
        // -10 sorts before 0 and 350 after 10.
        ArrayList<RadiusVector> sorted = new ArrayList<>(radiusCollection);
        sorted.sort(Comparator.comparingDouble(RadiusVector::getAngle));
        return sorted;
    }

    /** The point of the profile plane (x right, y up) at this angle and distance. */
    public static Point2D toPoint(double angle, double length) {
        double a = Math.toRadians(angle);
        // sin goes to x and cos to y because angles run clockwise from up: 0 gives (0, 1), 90
        // gives (1, 0).
        return new Point2D(length * Math.sin(a), length * Math.cos(a));
    }
}
