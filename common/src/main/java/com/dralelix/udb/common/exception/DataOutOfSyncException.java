package com.dralelix.udb.common.exception;

import com.dralelix.udb.common.UDBEntity;

/**
 * Thrown when a conflict in data versions is detected; may carry
 * the most recent version of the object
 */
public class DataOutOfSyncException extends Exception {
    
    private UDBEntity recentObject;

    /**
     * recentObject may be null; callers must check getRecentObject() before use.
     */
    public DataOutOfSyncException(String message, UDBEntity recentObject) {
        super(message);
        this.recentObject = recentObject;
    }

    public DataOutOfSyncException(String message, Throwable cause, UDBEntity recentObject) {
        super(message, cause);
        this.recentObject = recentObject;
    }

    /**
     * This form leaves recentObject null.
     */
    public DataOutOfSyncException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns most recent version of the object
     * @param <T> subclass of {@linkplain UDBEntity}
     * @return most recent object, or null if none was given
     */
    @SuppressWarnings("unchecked")
    public <T extends UDBEntity> T getRecentObject() {
        // Unchecked cast: a wrong T surfaces as ClassCastException at the caller's assignment, not
        // here.
        return (T) this.recentObject;
    }

}
