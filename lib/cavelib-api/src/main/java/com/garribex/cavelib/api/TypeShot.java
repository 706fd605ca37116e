package com.garribex.cavelib.api;

/**
 * The kind of a survey shot, as plug-ins name it.
 */
public enum TypeShot {
    /**
     * getType returns one of these names. A CLOSURE shot places no station.
     */
    START, REAL, VIRTUAL, CLOSURE
}
