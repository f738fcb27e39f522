/*
 * Provides two sleep helpers: one sleeps in fixed slices and logs the remaining seconds before
 * each slice, and the other sleeps once and ignores an InterruptedException.
 */
package com.dralelix.udb.common.rgen.tools;

import com.dralelix.udb.common.rgen.time.Interval;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadTools {
    private static final Logger logger = LoggerFactory.getLogger(ThreadTools.class);


    /**
     * Sleeps for aSleepDelay / aSmallSleepDelay whole slices. For 60000 and 10000, it sleeps six
     * times and logs 60, 50 and so on down to 10 seconds left.
     */
    public static void loggedSleep(long aSleepDelay, long aSmallSleepDelay) throws InterruptedException {
        long numIntervals = aSleepDelay / aSmallSleepDelay;
        for(int i=0; i < numIntervals; i++) {
            long timeLeftToAction = aSleepDelay - (i * aSmallSleepDelay);
            logger.info("Sleeping " + (aSleepDelay/Interval.MILLIS_PER_SECOND) + "sec, time left to action: " + (timeLeftToAction/Interval.MILLIS_PER_SECOND) + "sec");
            Thread.sleep(aSmallSleepDelay);
        }
    }

    public static void sleep(long aSleepDelay) {
        try {
            Thread.sleep(aSleepDelay);
        } catch (InterruptedException ignored) {
        }
    }

}
