/*
 * Holds one mutable scale value beside fifteen named constants from 100 to 1,000,000; setValue
 * does not check the value against those constants.
 */
package com.garribex.ariane.controller.utils;

public class MapScale {
    public final static double SCALE100 = 100.0;
    public final static double SCALE200 = 200.0;
    public final static double SCALE250 = 250.0;
    public final static double SCALE300 = 300.0;
    public final static double SCALE500 = 500.0;
    public final static double SCALE1000 = 1000.0;
    public final static double SCALE5000 = 5000.0;
    public final static double SCALE10000 = 10_000.0;
    public final static double SCALE20000 = 20_000.0;
    public final static double SCALE25000 = 25_000.0;
    public final static double SCALE50000 = 50_000.0;
    public final static double SCALE100000 = 100_000.0;
    public final static double SCALE250000 = 250_000.0;
    public final static double SCALE500000 = 500_000.0;
    public final static double SCALE1000000 = 1_000_000.0;

    /**
     * 0.0 until setValue is called; any double is accepted, including zero or negatives.
     */
    private double value;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
