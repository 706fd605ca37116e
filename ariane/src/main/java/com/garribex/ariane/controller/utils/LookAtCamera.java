/*
 * Perspective camera that orbits a look-at point; positionCamera rebuilds its transform chain from
 * the point, azimuth, tilt and distance. Mouse drags run in phases: a start method records the
 * mouse position and the current angles or distance, then each rotateManipulation or
 * moveManipulation call recomputes its values from the total drag since that start, and
 * stopManipulation clears the moving and rotating flags. Changing a look-at coordinate repositions
 * the camera at once through listeners, while azimuth, tilt and distance changes take effect only
 * at the next positionCamera call.
 */
package com.garribex.ariane.controller.utils;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.PerspectiveCamera;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

public final class LookAtCamera extends PerspectiveCamera {
    private final DoubleProperty lookAtPointX = new SimpleDoubleProperty(0);
    private final DoubleProperty lookAtPointY = new SimpleDoubleProperty(0);
    private final DoubleProperty lookAtPointZ = new SimpleDoubleProperty(0);
    private final DoubleProperty azimut = new SimpleDoubleProperty(0);
    private final DoubleProperty distance = new SimpleDoubleProperty(15);
    /**
     * Tilt starts at 0, so the first view is level.
     */
    private final DoubleProperty tilt = new SimpleDoubleProperty();

    /**
     * Set only by the two start methods; both manipulation methods read it, so a start call must
     * come first.
     */
    private Point2D mousePositionStartManipulation;
    private double azimutStartManipulation;
    private double distanceStartManipulation;
    private double tiltStartManipulation;
    /**
     * Added to the distance when choosing the far clip; zero until setSizeSubject is called.
     */
    private double sizeSubject;

    private boolean moving;
    private boolean rotating;

    public LookAtCamera(boolean fixedEyeAtCameraZero) {
        super(fixedEyeAtCameraZero);
        // Each listener calls positionCamera, so setting one coordinate through its property moves
        // the camera at once.
        lookAtPointX.addListener(onLookAtChanged());
        lookAtPointY.addListener(onLookAtChanged());
        lookAtPointZ.addListener(onLookAtChanged());
        double FOV_START = 37;
        setFieldOfView(FOV_START);
        // Replaces the field default of 15; no transforms exist yet, so the camera is not
        // positioned until positionCamera runs.
        setDistance(20);
    }

    public double getAzimut() {
        return azimut.get();
    }

    private void setAzimut(double value) {
        azimut.set(value);
    }

    public DoubleProperty azimutProperty() {
        return azimut;
    }

    public DoubleProperty tiltProperty() {
        return tilt;
    }

    private double getSizeSubject() {
        return this.sizeSubject;
    }

    public void setSizeSubject(double size) {
        this.sizeSubject = size;
    }

    public boolean isMoving() {
        return moving;
    }

    private void setLookAtPoint(Point3D lookAtPoint) {
        lookAtPointX.set(lookAtPoint.getX());
        lookAtPointY.set(lookAtPoint.getY());
        lookAtPointZ.set(lookAtPoint.getZ());
        positionCamera();
    }

    public double getLookAtPointX() {
        return lookAtPointX.get();

    }

    public DoubleProperty lookAtPointXProperty() {
        return lookAtPointX;

    }

    public double getLookAtPointY() {
        return lookAtPointY.get();

    }

    public DoubleProperty lookAtPointYProperty() {
        return lookAtPointY;

    }

    public double getLookAtPointZ() {
        return lookAtPointZ.get();

    }

    public DoubleProperty lookAtPointZProperty() {
        return lookAtPointZ;

    }

    private double getDistance() {
        return distance.get();
    }

    private void setDistance(double value) {
        distance.set(value);
    }

    public DoubleProperty distanceProperty() {
        return distance;
    }


    public double getTilt() {
        return tilt.get();
    }

    private void setTilt(double value) {
        tilt.set(value);
    }

    public boolean isRotating() {
        return this.rotating;
    }

    public void stopManipulation() {
        rotating = false;
        moving = false;
    }

    public void rotateManipulation(Point2D mousePosition) {
        // Azimuth follows horizontal drag at 0.75 degree per pixel with no wrap: starting at 10
        // and dragging 40 px right gives 10 + 40 * 0.75 = 40.
        double ROTATE_AZIMUT_FACTOR =  0.75;
        setAzimut(azimutStartManipulation + (mousePosition.getX()
                - mousePositionStartManipulation.getX()) * ROTATE_AZIMUT_FACTOR);

        double ROTATE_TILT_FACTOR = 0.25;
        // Dragging down lowers tilt by 0.25 per pixel, clamped to plus or minus 89.9: starting at
        // 80 and dragging 100 px up gives 80 + 25 = 105, cut to 89.9.
        setTilt(Math.min(89.9, Math.max(-89.9, tiltStartManipulation - (mousePosition.getY()
                - mousePositionStartManipulation.getY()) * ROTATE_TILT_FACTOR)));
    }

    public void moveManipulation(Point2D mousePosition) {
        double MOVE_FACTOR = 0.01;
        double MIN_DISTANCE = 2;
        // Distance scales exponentially with vertical drag, so equal drags give equal ratios: from
        // 20, 100 px down gives 20 * e ≈ 54.4, 100 px up gives ≈ 7.4, and anything under 2 becomes
        // 2.
        setDistance(Math.max(MIN_DISTANCE, distanceStartManipulation * Math.exp((mousePosition.getY()
                - mousePositionStartManipulation.getY()) * MOVE_FACTOR)));
    }

    public void startRotationalManipulation(Point2D point2D) {
        mousePositionStartManipulation = point2D;
        rotating = true;
        azimutStartManipulation = azimut.get();
        tiltStartManipulation = tilt.get();
    }

    public void startDistanceManipulation(Point2D point2D) {
        moving = true;
        mousePositionStartManipulation = point2D;
        distanceStartManipulation = distance.get();
    }

    public void positionCamera() {
        // Clearing first keeps repeated calls from stacking; the chain moves to the look-at point,
        // turns 90 degrees about X, applies azimuth about Y then tilt about X, and finally backs
        // off by distance along local Z.
        getTransforms().clear();
        getTransforms().addAll(
                new Translate(lookAtPointX.get(), lookAtPointY.get(), lookAtPointZ.get()),
                new Rotate(90, Rotate.X_AXIS),
                new Rotate(azimut.get(), Rotate.Y_AXIS),
                new Rotate(tilt.get(), Rotate.X_AXIS),
                new Translate(0, 0, -distance.get())
        );
        // Run on every repositioning because the distance may have changed.
        setBestFarClip();
    }

    private ChangeListener<Number> onLookAtChanged() {
        return (observable, oldValue, newValue) -> positionCamera();
    }

    public void setBestFarClip() {
        // The far clip is never below 1000: a subject size of 1200 and a distance of 50 give 1250,
        // while sizes near zero keep 1000.
        setFarClip(Math.max(1000.0, getSizeSubject() + getDistance()));
    }
}
