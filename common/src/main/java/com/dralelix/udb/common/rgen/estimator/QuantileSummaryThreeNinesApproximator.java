/*
 * Keeps one QuantileElement per identifier, all at the 0.999 quantile, created on the first data
 * point and answered as an immutable QuantileResult snapshot. clearQuantiles drops every element,
 * so the next point for an identifier starts again in an exact run 0.
 */
package com.dralelix.udb.common.rgen.estimator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class QuantileSummaryThreeNinesApproximator implements QuantileSummary {
    public final static double QUANTILE = 0.999;
    protected Map<String, QuantileElement> quantileMap;

    public QuantileSummaryThreeNinesApproximator() {
        quantileMap = Collections.synchronizedMap(new HashMap<String, QuantileElement>());
    }

    @Override
    public void addDataPoint(String identifier, long value) {
        QuantileElement qe = getOrMakeQuantileElement(identifier);
        if (qe != null) {
            qe.addDataPoint(value);
        }
    }

    @Override
    public QuantileResult getQuantile(String identifier, double quantile) {
        // Only QUANTILE is supported, and an unknown identifier yields null.
        assert(quantile == QUANTILE);
        QuantileElement qe = quantileMap.get(identifier);
        return convertQuantileElementToQuantileResult(qe);
    }

    @Override
    public void clearQuantiles() {
        quantileMap.clear();
    }

    @Override
    public Set<String> getQuantileIdentifiers() {
        // Returns the map's live key view; per Collections.synchronizedMap, callers must lock the
        // map while iterating it.
        return quantileMap.keySet();
    }

    public long[] getTopDataPoints(String eventType) {
        QuantileElement qe = quantileMap.get(eventType);
        if (qe == null) {
            return null;
        } else {
            return qe.getTopDataPoints();
        }
    }

    /**
     * Synchronized on the summary so the get-then-put is atomic and two threads can't each create
     * an element for one identifier.
     */
    protected synchronized QuantileElement getOrMakeQuantileElement(String identifier) {
        QuantileElement qe = quantileMap.get(identifier);
        if (qe == null) {
            qe = new QuantileElement(identifier, QUANTILE);
            quantileMap.put(identifier, qe);
        }
        return qe;
    }

    protected QuantileResult convertQuantileElementToQuantileResult(QuantileElement qe) {
        if (qe == null) {
            return null;
        } else {
            // Value and sample count are read by separate calls, so a concurrent add can fall
            // between them.
            return new QuantileResultImpl(qe.getIdentifier(), qe.getValue(), qe.isPerfectResult(), qe.getNumberSamplesSeen());
        }
    }

}
