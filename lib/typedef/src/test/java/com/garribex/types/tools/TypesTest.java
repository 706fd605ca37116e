package com.garribex.types.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.garribex.types.Constant;
import com.garribex.types.Units;
import org.junit.jupiter.api.Test;

class TypesTest {

    @Test
    void unitSymbolFromName() {
        Units units = new Units();
        units.getItems().add(Constant.METERUNIT);
        units.getItems().add(Constant.FEETUNIT);
        assertEquals("m", units.symbolFromName(Constant.METERUNIT.getName()));
        assertEquals("ft", units.symbolFromName(Constant.FEETUNIT.getName()));
        assertNull(units.symbolFromName("null"));
    }

    @Test
    void normalDistributionMeanAndDeviation() {
        NormalDistribution distribution = new NormalDistribution(42, 10, 3);
        int n = 20000;
        double sum = 0, sumSquares = 0;
        for (int i = 0; i < n; i++) {
            double v = distribution.sample();
            sum += v;
            sumSquares += v * v;
        }
        double mean = sum / n;
        assertEquals(10, mean, 0.1);
        assertEquals(3, Math.sqrt(sumSquares / n - mean * mean), 0.1);
    }
}
