/*
 * Immutable holder filled once by its constructor, so later data points can't change a result
 * already returned.
 */
package com.dralelix.udb.common.rgen.estimator;

class QuantileResultImpl implements QuantileResult {
    private final String identifier;
    private final long value;
    private final boolean isExact;
    private final long numberSamples;

    /**
     * isExact is true when every point seen was kept as a candidate.
     */
    public QuantileResultImpl(String identifier, long value, boolean isExact, long numberSamples) {
        this.identifier = identifier;
        this.value = value;
        this.isExact = isExact;
        this.numberSamples = numberSamples;
    }

    public String getIdentifier() { return identifier;}

    public long getValue() { return value;}

    public boolean isExact() { return isExact; }

    public long getNumberSamples() { return numberSamples; }
}
