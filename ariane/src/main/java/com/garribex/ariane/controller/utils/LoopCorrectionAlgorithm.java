/*
 * Two loop correction choices, UNIFORM and LEASTSQUARE.
 */
package com.garribex.ariane.controller.utils;

public enum LoopCorrectionAlgorithm {
    UNIFORM,
    LEASTSQUARE
}
