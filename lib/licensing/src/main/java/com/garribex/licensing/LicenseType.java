package com.garribex.licensing;

/**
 * The kinds of licence the licence server hands out; None means no licence at all.
 */
public enum LicenseType {
    /**
     * The names are stored and parsed with valueOf, so renaming a constant makes existing licence
     * files and server answers unreadable.
     */
    None, Trial, Permanent
}
