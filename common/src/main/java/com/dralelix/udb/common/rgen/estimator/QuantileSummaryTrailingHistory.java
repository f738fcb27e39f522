package com.dralelix.udb.common.rgen.estimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * A quantile summary that lets you query the statistics from the previous time period, rather than what is only
 * in the current time period.
 */
public class QuantileSummaryTrailingHistory implements QuantileSummary {
    /**
     * One daemon thread runs the swaps of every summary, so summaries neither add threads nor keep
     * the JVM alive.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setDaemon(true).build());

    private final QuantileSummary underlyingQuantileSummary;

    final double quantile;
    long lastSummaryTimeMillis = 0;
    private AtomicReference<Map<String, QuantileResult>> priorResults;

    /**
     * Each construction schedules a swap every numberSecondsInPeriod seconds, the first after one
     * period.
     */
    public QuantileSummaryTrailingHistory(QuantileSummary quantileSummary, double quantile, int numberSecondsInPeriod) {
        this.priorResults = new AtomicReference<Map<String, QuantileResult>>(Collections.unmodifiableMap(new HashMap<String, QuantileResult>()));
        this.underlyingQuantileSummary = quantileSummary;
        this.quantile = quantile;

        SCHEDULER.scheduleWithFixedDelay(new Runnable() {
                                                                       public void run() {
                                                                           gatherResultsAndSwitch();
                                                                       }
                                                                   },
                numberSecondsInPeriod,
                numberSecondsInPeriod,
                TimeUnit.SECONDS);
    }

    @Override
    public void addDataPoint(String identifier, long value) {
        underlyingQuantileSummary.addDataPoint(identifier, value);
    }

    @Override
    public QuantileResult getQuantile(String identifier, double quantile) {
        // Reads only the last finished period, so the answer is null until one period has passed.
        return priorResults.get().get(identifier);
    }

    @Override
    public void clearQuantiles() {
        underlyingQuantileSummary.clearQuantiles();
    }

    @Override
    public Set<String> getQuantileIdentifiers() {
        // Identifiers from the last finished period, not the current one.
        return priorResults.get().keySet();
    }

    public long getLastSummaryTimeMillis() {
        return lastSummaryTimeMillis;
    }

    /**
     * Snapshots every identifier, clears the underlying summary, then publishes the snapshot in
     * one atomic swap.
     */
    private void gatherResultsAndSwitch() {
        lastSummaryTimeMillis = System.currentTimeMillis();

        Map<String, QuantileResult> newResults = new HashMap<String, QuantileResult>(underlyingQuantileSummary.getQuantileIdentifiers().size());
        // A copy of the live identifiers, since a worker may add one while this loop runs.
        for (String key : new ArrayList<String>(underlyingQuantileSummary.getQuantileIdentifiers())) {
            newResults.put(key, underlyingQuantileSummary.getQuantile(key, quantile));
        }
        // Points added between the reads above and this clear are dropped and appear in no period.
        underlyingQuantileSummary.clearQuantiles();

        // Readers see either the whole old map or the whole new one.
        this.priorResults.set(Collections.unmodifiableMap(newResults));
    }
}
