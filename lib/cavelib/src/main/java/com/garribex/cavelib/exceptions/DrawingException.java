package com.garribex.cavelib.exceptions;

/**
 * Thrown when the survey cannot be laid out: no start, duplicate IDs or shots that form a cycle.
 */
public class DrawingException extends RuntimeException {
    /**
     * Unchecked, so callers up the build need no throws clause.
     */
    public DrawingException(String message) {
        super(message);
    }
}
