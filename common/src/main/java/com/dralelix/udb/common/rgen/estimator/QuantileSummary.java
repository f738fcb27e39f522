/*
 * Contract for collecting long values per identifier and querying a quantile of each identifier's
 * values.
 */
package com.dralelix.udb.common.rgen.estimator;

import java.util.Set;

public interface QuantileSummary {
    void addDataPoint(String identifier, long value);
    QuantileResult getQuantile(String identifier, double quantile);
    void clearQuantiles();
    Set<String> getQuantileIdentifiers();
}
