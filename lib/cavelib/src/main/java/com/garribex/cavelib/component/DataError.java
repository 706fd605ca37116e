package com.garribex.cavelib.component;

/**
 * A problem found in the survey data, on the shot with the given ID (-1 for the whole survey).
 */
public class DataError {
    /**
     * A value of -1 stands for an error on the whole survey rather than on one shot.
     */
    private final int ID;
    private final String description;

    public DataError(int ID, String description) {
        this.ID = ID;
        this.description = description;
    }

    public int getID() {
        return ID;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Lists show the description alone.
     */
    @Override
    public String toString() {
        return description;
    }
}
