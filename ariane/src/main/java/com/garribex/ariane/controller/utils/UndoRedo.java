package com.garribex.ariane.controller.utils;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.carto.CaveCarto;

import java.util.HashMap;

/*
    this is a very simple and memory unoptimized UNDO / REDO implementation
    that keeps a full copy of the cave file for every recorded action.
 */
public final class UndoRedo {

    private static final CoreContext core = CoreContext.getInstance();
    private static final BuilderContext builder = BuilderContext.getInstance();

    private static final HashMap<Integer, byte[]> undoMap = new HashMap<>();
    private static final HashMap<Integer, CaveCarto> undoMapDirect = new HashMap<>();


    public static int maxActionNumber = 0;                // highest recorded action index
    private static int actionNumber = 0;                  // undo / redo stack index
    private static boolean presentStateSaved;

    public static void setPresentStateSaved(boolean presentStateSaved) {
        UndoRedo.presentStateSaved = presentStateSaved;
    }

    /**
     * Only the counters are cleared; stored snapshots stay in the map until they are overwritten.
     */
    public static void reset() {
        maxActionNumber = 0;
        actionNumber = 0;
    }

    public static void addAction(CaveFile caveFile) {
        // A new action drops any redo steps by capping the maximum at this index; entries above it
        // stay in the map and get overwritten later.
        actionNumber++;
        maxActionNumber = actionNumber;
        CaveCarto temp = new CaveCarto();
        temp.deepCopy(caveFile, false, null);
        undoMapDirect.put(actionNumber, temp);
    }

    public static boolean unDo(CaveFile caveFile) {
        // save present state
        if(!presentStateSaved) {
            // The live state is stored as one extra action only when nothing has been undone yet,
            // so that redo can come back to it; the index is then stepped back to the last real
            // action.
            if(actionNumber == maxActionNumber) {
                UndoRedo.addAction(caveFile);
                presentStateSaved = true;
                actionNumber--;
            }
        }

        // Index 0 means no snapshot is left to restore.
        if(actionNumber == 0) return false;
        /*
            restore from direct undo map
         */
        caveFile.getSurveyData().clear();
        caveFile.getElements().clear();
        // Stored snapshots are copied into the file, never handed over, so later edits leave the
        // undo history intact.
        caveFile.deepCopy(undoMapDirect.get(actionNumber), false, null);
        core.cartoToolController.updateOverlayList();
        core.layerController.syncWithFile();
        actionNumber--;
        // False tells the caller that no further undo is possible.
        return actionNumber != 0;
    }

    public static boolean reDo(CaveFile mainCaveFile) {
        // After an undo the snapshot on screen is actionNumber + 1, so redo restores the one after it.
        if(actionNumber + 1 >= maxActionNumber) return false;
        actionNumber++;
        /*
            restore from direct undo map
         */
        mainCaveFile.getSurveyData().clear();
        mainCaveFile.getElements().clear();
        mainCaveFile.deepCopy(undoMapDirect.get(actionNumber + 1), false, null);
        core.cartoToolController.updateOverlayList();
        core.layerController.syncWithFile();

        // False tells the caller that the newest snapshot is shown and no further redo is possible.
        return actionNumber + 1 < maxActionNumber;
    }

}
