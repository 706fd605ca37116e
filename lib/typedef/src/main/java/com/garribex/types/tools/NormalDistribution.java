package com.garribex.types.tools;

import java.util.Random;

/**
 * A seeded normal (Gaussian) distribution to draw random values from.
 */
public class NormalDistribution {
    private final Random random;
    private final double mean;
    private final double standardDeviation;

    public NormalDistribution(long seed, double mean, double standardDeviation) {
        // The same seed, mean and deviation always give the same sequence.
        this.random = new Random(seed);
        this.mean = mean;
        this.standardDeviation = standardDeviation;
    }

    /** Draws the next value. */
    public double sample() {
        // nextGaussian has mean 0 and deviation 1: with mean 10 and deviation 2, a draw of 1.5
        // gives 13.
        return mean + standardDeviation * random.nextGaussian();
    }
}
