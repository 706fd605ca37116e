package com.garribex.ariane.controller;

import static com.garribex.ariane.controller.Program.core;
import static com.garribex.ariane.controller.Program.fx;
import static com.garribex.ariane.controller.Program.id;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Sets of shots added to the data mixer, as the action pane adds them, averaged and written back. */
class DataMixerTest {

    @Test
    void theAverageReplacesTheReferenceSetUnderACommaDecimalLocale() throws Exception {
        Program.show(Program.square());
        Locale locale = Locale.getDefault();
        // The comma locale is set around the whole action and restored in the finally block, so
        // later tests keep their own locale.
        Locale.setDefault(Locale.FRANCE);
        try {
            fx(() -> {
                DataMixerController mixer = core.dataMixerController;
                // The mixer is cleared first, so only the two sets below are averaged.
                mixer.onClearSetsAction(null);
                // Reference S0 -> S1 -> S2 (0/10, 90/10), then S2 -> S3 -> S4 (180/10, 270/9)
                mixer.addDataSet(id("S0"), id("S2"));
                mixer.addDataSet(id("S2"), id("S4"));
                mixer.onAverageDataAction(null);
                mixer.onReplaceAction(null);
                // Paired shot by shot, S1 takes (0 + 180) / 2 = 90 and S2 takes (90 + 270) / 2 =
                // 180. S2's length becomes (10 + 9) / 2 = 9.5.
                assertEquals(90, core.mainCaveFile.findFastByID(id("S1")).getAzimut(), 1e-9);
                assertEquals(180, core.mainCaveFile.findFastByID(id("S2")).getAzimut(), 1e-9);
                assertEquals(9.5, core.mainCaveFile.findFastByID(id("S2")).getLength(), 1e-9);
                return null;
            });
        } finally {
            Locale.setDefault(locale);
        }
    }
}
