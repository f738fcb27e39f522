/*
 * Read-only view of one estimated quantile and its sample count.
 */
package com.dralelix.udb.common.rgen.estimator;

public interface QuantileResult {
    String getIdentifier();
    long getValue();
    boolean isExact();
    long getNumberSamples();
}
