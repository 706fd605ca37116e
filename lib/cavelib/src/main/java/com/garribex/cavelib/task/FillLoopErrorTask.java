package com.garribex.cavelib.task;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.Loop;

import java.util.ArrayList;

import javafx.concurrent.Task;

/**
 * Fills the error percentage of each loop of the cave file (after buildLoop): the length of its
 * misclosure over the loop's length, times 100 (0 for a loop of no length). The result is the
 * number of loops filled.
 */
public class FillLoopErrorTask extends Task<Integer> {
    private CaveFile caveFile;

    public void setCaveFile(CaveFile caveFile) {
        this.caveFile = caveFile;
    }

    @Override
    protected Integer call() {
        ArrayList<Loop> loops = caveFile.listLoop;
        int done = 0;
        for (Loop loop : loops) {
            if (isCancelled()) {
                break;
            }
            // Example: a 0.5 m misclosure over a 50 m loop gives 1%. When cancelled, the loops not
            // yet reached keep their old value.
            loop.errorPercent = loop.length > 0 ? loop.misclosure.magnitude() / loop.length * 100 : 0;
            updateProgress(++done, loops.size());
        }
        return done;
    }
}
