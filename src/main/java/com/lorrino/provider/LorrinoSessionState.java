package com.lorrino.provider;

/**
 * Keeps track of state of lorrino session
 */
public enum LorrinoSessionState {
    /**
     * Reordering these constants changes their ordinal() values, and renaming them changes what
     * name() and valueOf() use.
     */
    PRESYNC,
    SYNC_IN_PROGRESS,
    FAILED,
    LIVE,
    OFFLINE
}
