package com.dralelix.udb.common.exception;

/**
 * Thrown when a client or service can't be configured.
 */
public class ConfigurationException extends Exception {

    /**
     * Thrown by AvailabilityZoneProvider when no service URL is configured.
     */
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

}
