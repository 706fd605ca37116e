/*
 * Mutable titled series of Double-keyed ProfileValues with a flag; all fields public.
 */
package com.garribex.ariane.controller.utils;

import java.util.ArrayList;

import javafx.util.Pair;

public final class MTLineSeries {
    public String title;
    public ArrayList<Pair<Double, ProfileValues>> values;
    public boolean willshow;

}
