package com.garribex.cavelib.component;

/**
 * What an annotation is attached to: a pair of stations, or a confidence zone (density graph).
 */
public enum TypeAnnotation {
    /**
     * Both constants are only named here, with no use shown.
     */
    LINKEDTOTWOSTATION, DENSITYGRAPH
}
