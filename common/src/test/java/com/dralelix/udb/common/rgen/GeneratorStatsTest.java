package com.dralelix.udb.common.rgen;

import static org.junit.Assert.assertTrue;

import java.text.DecimalFormat;

import org.junit.Test;

public class GeneratorStatsTest {

    /**
     * GeneratorStats registers its streams on the one RateEstimator of the process, so this is the
     * only instance in this JVM.
     */
    @Test
    public void lineCountsOperationsAndPercentages() {
        GeneratorStats stats = new GeneratorStats("TEST", false);
        stats.registerTotal(4);
        stats.registerFound();
        stats.registerFound();
        stats.registerFound();
        stats.registerNotFound();
        stats.registerFailure();

        // Three found out of four total ops gives 75%, and one error out of four gives 25%.
        String line = stats.toString(new DecimalFormat("#.###"));
        assertTrue(line, line.startsWith("{ TEST : read 0 req/sec, "));
        // The uptime prefix "00:00:0" holds only while the test runs for under ten seconds.
        assertTrue(line, line.contains("found=3 (75%), notFound=1, errors=1 (25%), totalOps=4, uptime=00:00:0"));
    }
}
