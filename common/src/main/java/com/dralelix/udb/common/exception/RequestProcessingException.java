package com.dralelix.udb.common.exception;

/**
 * Thrown when a request to the data store fails.
 */
public class RequestProcessingException extends Exception {

    public RequestProcessingException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString(), or null when the cause is null.
     */
    public RequestProcessingException(Throwable cause) {
        super(cause);
    }

    public RequestProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

}
