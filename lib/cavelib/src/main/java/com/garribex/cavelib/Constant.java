package com.garribex.cavelib;

import com.garribex.types.LengthUnit;

/**
 * Values of the survey library: the feet unit (the same object as com.garribex.types.Constant
 * holds) and its length in metres.
 */
public final class Constant {
    public static final LengthUnit FEETUNIT = com.garribex.types.Constant.FEETUNIT;
    /** Metres in one foot. */
    public static final double FEET_TO_METER = 0.3048;

    private Constant() {
    }
}
