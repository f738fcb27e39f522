/*
 * Background loop that prints the shared GeneratorStats summary to standard output after each
 * pause, formatting numbers with up to three decimal places. The delay is given in seconds and
 * converted to milliseconds; run has no exit condition, so it occupies its thread for good.
 */
package com.dralelix.udb.common.rgen;

import com.dralelix.udb.common.rgen.time.Interval;
import com.dralelix.udb.common.rgen.tools.ThreadTools;

import java.text.DecimalFormat;

/**
* Prints {@linkplain GeneratorStats} in intervals
* */
public class GeneratorStatsTask implements Runnable {

    private static final DecimalFormat decimalFormat = new DecimalFormat("#.###");

    private final GeneratorStats stats;
    private long sleepDelay;

    public GeneratorStatsTask(GeneratorStats aStats, long aStatsDelay) {
        stats = aStats; sleepDelay = aStatsDelay * Interval.MILLIS_PER_SECOND;
    }

    public void run() {
        while(true) {
            ThreadTools.sleep(sleepDelay);
            System.out.println(stats.toString(decimalFormat));
        }
    }

}
