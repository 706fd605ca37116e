/*
 * Checks unit lookup by display name: the two units from Constant resolve to their symbols, and a
 * name no unit has gives null.
 */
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
        // The literal text "null" matches no unit name, so the lookup falls through to
        // orElse(null) and does not throw.
        assertNull(units.symbolFromName("null"));
    }
}
