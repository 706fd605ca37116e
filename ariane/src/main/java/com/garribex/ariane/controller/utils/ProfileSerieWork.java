/*
 * Pairs a fixed integer id with a Double-keyed ProfileValues list, stored as passed so later
 * changes to that list show through.
 */
package com.garribex.ariane.controller.utils;

import java.util.ArrayList;

import javafx.util.Pair;

public final class ProfileSerieWork {
    public final int idseg;
    public final ArrayList<Pair<Double, ProfileValues>> value;

    public ProfileSerieWork(int id, ArrayList<Pair<Double, ProfileValues>> val) {
        idseg = id;
        value = val;
    }

}
