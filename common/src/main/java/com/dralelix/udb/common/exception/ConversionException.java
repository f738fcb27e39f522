package com.dralelix.udb.common.exception;

/**
 * Thrown when an entity can't be converted between its stored and its public form.
 */
public class ConversionException extends Exception {

    public ConversionException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause for stack traces.
     */
    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }

}
