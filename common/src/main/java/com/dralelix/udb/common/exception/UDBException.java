/*
 * Checked exception that wraps a cause, with or without an added message.
 */
package com.dralelix.udb.common.exception;

public class UDBException extends Exception {
    
    public UDBException(Throwable cause) {
        super(cause);
    }

    public UDBException(String message, Throwable cause) {
        super(message, cause);
    }

}
