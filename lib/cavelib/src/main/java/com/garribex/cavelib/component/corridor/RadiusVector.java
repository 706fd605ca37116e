package com.garribex.cavelib.component.corridor;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * One point of a complex profile: a direction in the profile plane (degrees, 0 up, clockwise, so
 * 90 is right) and the distance to the wall that way, with the tension of the profile spline at
 * this point and of the corridor spline joining it to the next profiles (1 is neutral).
 */
public class RadiusVector {
    /**
     * Properties let a profile editor bind to each value. Both tensions default to 1, the neutral
     * value.
     */
    private final DoubleProperty angle = new SimpleDoubleProperty(0);
    private final DoubleProperty length = new SimpleDoubleProperty(0);
    private final DoubleProperty tensionProfile = new SimpleDoubleProperty(1);
    private final DoubleProperty tensionCorridor = new SimpleDoubleProperty(1);

    public RadiusVector(double angle, double length) {
        // Both tensions are 1 here, which leaves both splines neutral at this point.
        this(angle, length, 1, 1);
    }

    public RadiusVector(double angle, double length, double tensionProfile, double tensionCorridor) {
        // Neither value is checked. A negative length is kept, and ProfileShape.toPoint then
        // points the opposite way.
        setAngle(angle);
        setLength(length);
        setTensionProfile(tensionProfile);
        setTensionCorridor(tensionCorridor);
    }

    public double getAngle() {
        return angle.get();
    }

    public void setAngle(double value) {
        angle.set(value);
    }

    public DoubleProperty angleProperty() {
        return angle;
    }

    public double getLength() {
        return length.get();
    }

    public void setLength(double value) {
        length.set(value);
    }

    public DoubleProperty lengthProperty() {
        return length;
    }

    public double getTensionProfile() {
        return tensionProfile.get();
    }

    public void setTensionProfile(double value) {
        tensionProfile.set(value);
    }

    public DoubleProperty tensionProfileProperty() {
        return tensionProfile;
    }

    public double getTensionCorridor() {
        return tensionCorridor.get();
    }

    public void setTensionCorridor(double value) {
        tensionCorridor.set(value);
    }

    public DoubleProperty tensionCorridorProperty() {
        return tensionCorridor;
    }
}
