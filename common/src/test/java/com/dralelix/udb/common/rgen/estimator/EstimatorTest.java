/*
 * Checks RateEstimator's named event streams and the three-nines quantile summaries. The estimator
 * is one instance for the whole process, so every stream name used here, such as test.rate or
 * test.twice, is used once only; initializing a name a second time throws. The quantile tests feed
 * consecutive values so the expected 0.999 quantile can be worked out by hand: exact while every
 * point is kept, and only approximate past the run border. The trailing-history tests wait out one
 * period, because it answers only for a finished period.
 */
package com.dralelix.udb.common.rgen.estimator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class EstimatorTest {

    private final RateEstimator estimator = RateEstimator.getRateEstimator();

    @Test
    public void rateIsEventsPerSecondWeightedByHalfLife() {
        estimator.initializeEventStream("test.rate", 100);
        // One call records 1000 events at once; with a 100 s half-life the rate is 1000 × ln 2 /
        // 100, about 6.93 events per second.
        estimator.event("test.rate", 1000);
        // an event weighs 1 - 0.5^(1/halfLife in ms), about ln 2 / 100000 per millisecond
        assertEquals(1000 * Math.log(2) / 100, estimator.rate("test.rate"), 0.01);
        // The total counts raw events, not weighted ones, so it stays exactly 1000.
        assertEquals(1000, estimator.total("test.rate"));
    }

    @Test
    public void streamIsInitializedOnceBeforeUse() {
        try {
            // An event on a name that was never initialized throws IllegalStateException, not
            // IllegalArgumentException, which is kept for a duplicate initialization.
            estimator.event("test.unknown");
            fail("event on a stream that was not initialized");
        } catch (IllegalStateException expected) {
        }
        estimator.initializeEventStream("test.twice", 1);
        try {
            estimator.initializeEventStream("test.twice", 1);
            fail("stream initialized twice");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void threeNinesIsExactWhileEveryPointIsKept() {
        QuantileSummaryThreeNinesApproximator summary = new QuantileSummaryThreeNinesApproximator();
        // Values 1 to 10000: the 9990 values below 9991 are 99.9% of the 10000 samples, so 9991 is
        // the expected quantile.
        for (long value = 1; value <= 10000; value++) {
            summary.addDataPoint("latency", value);
        }
        QuantileResult result = summary.getQuantile("latency", 0.999);
        assertEquals(9991, result.getValue());
        assertTrue(result.isExact());
        assertEquals(10000, result.getNumberSamples());
        // An identifier that never got a data point gives null, not an empty result.
        assertNull(summary.getQuantile("other", 0.999));
    }

    @Test
    public void threeNinesIsSampledPastTheRunBorder() {
        QuantileSummaryThreeNinesApproximator summary = new QuantileSummaryThreeNinesApproximator();
        // With 300000 points, 0.999 × 300000 = 299700, and the answer only has to come within 200
        // of it, since the summary no longer keeps every point and marks the result as not exact.
        for (long value = 1; value <= 300000; value++) {
            summary.addDataPoint("latency", value);
        }
        QuantileResult result = summary.getQuantile("latency", 0.999);
        assertEquals(299700, result.getValue(), 200);
        assertFalse(result.isExact());
    }

    @Test
    public void trailingHistoryAnswersForTheLastFinishedPeriod() throws InterruptedException {
        QuantileSummaryTrailingHistory summary = new QuantileSummaryTrailingHistory(
                new QuantileSummaryThreeNinesApproximator(), 0.999, 1);
        summary.addDataPoint("latency", 42);
        // Nothing is answered until a period has finished, so the point just added isn't visible
        // yet.
        assertNull(summary.getQuantile("latency", 0.999));
        // Sleeping 1.5 s lets the 1-unit period close, after which the last finished period holds
        // 42.
        Thread.sleep(1500);
        assertEquals(42, summary.getQuantile("latency", 0.999).getValue());
    }

    @Test
    public void trailingHistoryKeepsSwappingWhileIdentifiersAreAdded() throws InterruptedException {
        QuantileSummaryTrailingHistory summary = new QuantileSummaryTrailingHistory(
                new QuantileSummaryThreeNinesApproximator(), 0.999, 1);
        long end = System.currentTimeMillis() + 2500;
        // A new identifier is added on every pass for 2.5 s, with a 1 ms pause every 100 passes,
        // so periods keep swapping while the set of identifiers grows; the latency point added
        // afterwards must still be answered.
        for (int i = 0; System.currentTimeMillis() < end; i++) {
            summary.addDataPoint("id" + i, i);
            if (i % 100 == 0) {
                Thread.sleep(1);
            }
        }
        summary.addDataPoint("latency", 42);
        Thread.sleep(1500);
        assertEquals(42, summary.getQuantile("latency", 0.999).getValue());
    }
}
