package com.garribex.mnemo;

/**
 * One shot read from the survey device. Headings and pitches are in tenths of a degree (a
 * heading in of 9999 or more means none was taken), lengths, depths and LRUD in meters.
 */
public class Shot {

    /**
     * Not final: the only shot value that can be changed after reading, through setHeadingIn.
     */
    private int headingIn;
    private final int headingOut;
    private final int pitchIn;
    private final int pitchOut;
    private final double depthIn;
    private final double depthOut;
    private final double length;
    private final double left;
    private final double right;
    private final double up;
    private final double down;
    /** Number of the marker set on this shot, 0 for none. */
    private final int markerIndex;

    /**
     * Parameters follow the order of the values in a shot record, not the order of the fields.
     */
    Shot(int headingIn, int headingOut, double length, double depthIn, double depthOut, int pitchIn, int pitchOut,
            double left, double right, double up, double down, int markerIndex) {
        this.headingIn = headingIn;
        this.headingOut = headingOut;
        this.length = length;
        this.depthIn = depthIn;
        this.depthOut = depthOut;
        this.pitchIn = pitchIn;
        this.pitchOut = pitchOut;
        this.left = left;
        this.right = right;
        this.up = up;
        this.down = down;
        this.markerIndex = markerIndex;
    }

    public int getHeadingIn() {
        return headingIn;
    }

    /**
     * May hold the 9999 or more meaning no incoming heading.
     */
    public void setHeadingIn(int headingIn) {
        this.headingIn = headingIn;
    }

    public int getHeadingOut() {
        return headingOut;
    }

    public int getPitchIn() {
        return pitchIn;
    }

    public int getPitchOut() {
        return pitchOut;
    }

    public double getDepthIn() {
        return depthIn;
    }

    public double getDepthOut() {
        return depthOut;
    }

    public double getLength() {
        return length;
    }

    public double getLeft() {
        return left;
    }

    public double getRight() {
        return right;
    }

    public double getUp() {
        return up;
    }

    public double getDown() {
        return down;
    }

    public int getMarkerIndex() {
        return markerIndex;
    }
}
