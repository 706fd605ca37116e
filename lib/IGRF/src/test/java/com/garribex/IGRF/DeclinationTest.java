package com.garribex.IGRF;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garribex.types.Constant;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Checks the declination against published reference values and the cache file round trip.
 */
class DeclinationTest {

    @Test
    void declinationMatchesPublishedValues() {
        // Published test values of the World Magnetic Model (2015 and 2020 releases), sea level.
        assertEquals(-3.85, Declination.getDeclination(80, 0, LocalDate.of(2015, 1, 1)), 0.2);
        assertEquals(0.32, Declination.getDeclination(0, 120, LocalDate.of(2017, 7, 2)), 0.2);
        // A longitude of 240 is accepted, as it is only used through cosines and sines.
        assertEquals(69.81, Declination.getDeclination(-80, 240, LocalDate.of(2015, 1, 1)), 0.2);
        assertEquals(-16.65, Declination.getDeclination(-13, -59, LocalDate.of(2022, 7, 2)), 0.2);
    }

    @Test
    void cacheIsKeptAcrossSaveAndLoad() throws IOException {
        // Reset first so the saved file holds exactly this one entry.
        Declination.resetCache();
        Declination.getDeclination(45.123, 5.456, LocalDate.of(2010, 6, 1));
        Declination.saveCacheDeclinationCorrection();
        Path file = Path.of(Constant.ARIANE_ROOT_DIR, "declination.cache");
        List<String> lines = Files.readAllLines(file);
        assertEquals(1, lines.size());
        // A value changed in the file comes back from the cache after a reset and a load.
        String key = lines.get(0).substring(0, lines.get(0).lastIndexOf(';'));
        Files.writeString(file, key + ";12.5\n");
        Declination.resetCache();
        Declination.loadCacheDeclinationCorrection();
        // 45.12 and 5.46 round to the same key as 45.123 and 5.456, so the edited 12.5 comes back
        // without being computed.
        assertEquals(12.5, Declination.getDeclination(45.12, 5.46, LocalDate.of(2010, 6, 1)));

        // A line with no ';' fails the parse.
        Files.writeString(file, "not a cache line\n");
        assertThrows(IOException.class, Declination::loadCacheDeclinationCorrection);
        // Removes the edited 12.5 so that it cannot reach other tests.
        Declination.resetCache();
    }
}
