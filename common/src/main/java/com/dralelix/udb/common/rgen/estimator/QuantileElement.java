/*
 * Estimates one upper quantile of a stream of longs by keeping only the largest values seen, in a
 * TopKDataPoints of MAXIMUM_SAMPLE_SIZE entries. Until about MAXIMUM_SAMPLE_SIZE / (1 - quantile)
 * points have arrived, every point is kept as a candidate and the result is exact. Past each
 * border a new run starts that halves both the sampling rate and the stored list. The quantile is
 * then read at a rank scaled by that rate.
 */
package com.dralelix.udb.common.rgen.estimator;

import java.util.Random;

class QuantileElement {
    public final static int MAXIMUM_SAMPLE_SIZE = 100;

    public final String identifier;
    public final double quantile;
    public int run;
    public long numberSamplesSeen;
    public long numberSamplesRunBorder;
    public double samplePercentInRun;

    private static Random random = new Random();
    private TopKDataPoints datapoints;

    public QuantileElement(String identifier, double quantile) {
        assert(quantile < 1.0 && quantile > 0.0);
        this.datapoints = new TopKDataPoints(MAXIMUM_SAMPLE_SIZE);
        this.identifier = identifier;
        this.quantile = quantile;
        this.run = -1;
        this.numberSamplesSeen = 0;
        setupNextRun();
        assert(run == 0);
        assert(samplePercentInRun == 1.0);
    }

    public synchronized void setupNextRun() {
        this.run++;
        // For quantile 0.999, run 0 ends near 100,000 points and run 1 near 200,000, doubling with
        // each run.
        this.numberSamplesRunBorder = (long)((1 << run) * MAXIMUM_SAMPLE_SIZE / (1.0 - quantile));
        this.samplePercentInRun = 1.0 / (1 << run);
    }

    public synchronized void addDataPoint(long value) {
        this.numberSamplesSeen += 1;
        if (shouldSampleDatapoint()) {
            maybeSetupNextRun();
            datapoints.addDataPoint(value);
        }
    }

    protected synchronized void maybeSetupNextRun() {
        if (numberSamplesSeen >= numberSamplesRunBorder) {
            setupNextRun();
            datapoints.makeRoom(random);
        }
    }

    protected synchronized boolean shouldSampleDatapoint() {
        if (samplePercentInRun == 1.0 || random.nextDouble() < samplePercentInRun) {
            return true;
        } else {
            return false;
        }
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public synchronized long getNumberSamplesSeen() {
        return numberSamplesSeen;
    }

    public synchronized long getValue() {
        // Rank counted from the top: 50,000 points at 0.999 in run 0 give 50 - 1 = index 49, the
        // 50th largest; fewer than 1,000 points clamp to 0, the maximum.
        int index = Math.max(0, (int)(numberSamplesSeen * (1.0 - quantile) * samplePercentInRun) - 1);
        return datapoints.getValue(index);
    }

    public synchronized boolean isPerfectResult() {
        return run == 0;
    }

    public synchronized long[] getTopDataPoints() {
        return datapoints.getTopDataPoints();
    }
}
