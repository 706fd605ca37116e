package com.garribex.cavelib.exceptions;

/**
 * Thrown when a shot hangs from a station that does not exist.
 */
public class OrphanException extends RuntimeException {
    /**
     * Unchecked like DrawingException, so no throws clause is needed.
     */
    public OrphanException(String message) {
        super(message);
    }
}
