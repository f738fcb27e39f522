/*
 * Collects load-test counters, rates and latencies from worker threads and renders them as one
 * summary line. Callers report outcomes through the register methods: success, failure and error
 * events feed named rate streams in the estimator, found, not-found and total counts go to atomic
 * counters, and latencies go to a trailing 99.9th-percentile summary. isReadyToMeasure lets
 * callers skip a warm-up period before recording, and toString combines everything with the uptime
 * measured since construction.
 */
package com.dralelix.udb.common.rgen;

import com.dralelix.udb.common.rgen.estimator.QuantileResult;
import com.dralelix.udb.common.rgen.estimator.QuantileSummaryThreeNinesApproximator;
import com.dralelix.udb.common.rgen.estimator.QuantileSummaryTrailingHistory;
import com.dralelix.udb.common.rgen.estimator.RateEstimator;
import com.dralelix.udb.common.rgen.time.Interval;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
* Analyzes loading and request round trip time
* */
public class GeneratorStats {

    /**
     * Half-life handed to each rate stream when it is initialized; of the four streams, only the
     * success stream is read back by toString.
     */
    private static final double EVENT_HALF_LIFE = 30;
    // skip first 5K data points
    private static final int SKIP_INITIAL_COUNT = 5000;

    /**
     * Divisor that turns a latency in nanoseconds into milliseconds for the tp99.9 field, e.g.
     * 3,000,000 becomes 3.
     */
    private static final long NANO_2_MILLIS = 1000 * 1000;
    
    /**
     * Names under which events and latencies are keyed in the estimator and the quantile summary.
     */
    public static final String EVENT_SUCCESS_RATE       = "throughput.success";
    public static final String EVENT_BYTES_PER_SECOND   = "throughput.bytesPerSecond";
    public static final String EVENT_FAILS_RATE         = "throughput.fails";
    public static final String EVENT_ERRORS_PER_SECOND  = "errors.perSecond";
    public static final String EVENT_LATENCY_PERCENTILE = "percentile.latency";

    private final RateEstimator estimator = RateEstimator.getRateEstimator();
    
    /**
     * Tracks latency under EVENT_LATENCY_PERCENTILE for the approximator's QUANTILE, the same
     * quantile toString asks for, with a trailing history size of 300.
     */
    private QuantileSummaryTrailingHistory quantileSummary;
          
    private String testName;
    private boolean isWriter;
    private StopWatch stopWatch;
    
    private AtomicInteger skippedCount = new AtomicInteger(0);
    private AtomicLong totalOps = new AtomicLong(0);
    private AtomicLong totalFound = new AtomicLong(0);
    private AtomicLong totalNotFound = new AtomicLong(0);
    private AtomicLong totalErrors = new AtomicLong(0);

    private List<SummaryStatistics> summaries = new ArrayList<SummaryStatistics>(20);
    
	public GeneratorStats(String aTestName, boolean aWriter) {
		testName = aTestName;
		isWriter = aWriter;
		
        stopWatch = new StopWatch(); // measure up time
        
        // The streams are set up under the same names the register methods and toString use.
        estimator.initializeEventStream(EVENT_SUCCESS_RATE, EVENT_HALF_LIFE);
        estimator.initializeEventStream(EVENT_FAILS_RATE, EVENT_HALF_LIFE);
        estimator.initializeEventStream(EVENT_BYTES_PER_SECOND, EVENT_HALF_LIFE);
        estimator.initializeEventStream(EVENT_ERRORS_PER_SECOND, EVENT_HALF_LIFE);

        // latency percentile
        quantileSummary = new QuantileSummaryTrailingHistory(
          new QuantileSummaryThreeNinesApproximator(), QuantileSummaryThreeNinesApproximator.QUANTILE, 300);
        
        // Started as the last step, so the uptime shown by toString counts from the end of
        // construction.
        stopWatch.start();
	}
	
    /**
     * Synchronized because worker threads may call this concurrently and ArrayList does not
     * support concurrent adds.
     */
    public synchronized SummaryStatistics createSummaryStatistics() {
        final SummaryStatistics result = new SummaryStatistics();
        summaries.add(result);
        return result;
    }
    
    private static int getBytesLength(String aFileLine) {
        return aFileLine != null ? aFileLine.length() * 2 : 0;
    }
	
	public void registerSuccess() {
        estimator.event(EVENT_SUCCESS_RATE);
    }

    public void registerSuccess(int aBatchSize) {
        estimator.event(EVENT_SUCCESS_RATE, aBatchSize);
    }

    /**
     * Failures increment totalErrors, which toString reports as errors; registerError feeds only
     * the errors-per-second stream and leaves totalErrors unchanged.
     */
    public void registerFailure() {
        totalErrors.incrementAndGet();
        estimator.event(EVENT_FAILS_RATE);
    }

    /**
     * The batch form adds the whole batch size, so one call for 10 items counts the same as ten
     * single calls.
     */
    public void registerFailure(int aBatchSize) {
        totalErrors.addAndGet(aBatchSize);
        estimator.event(EVENT_FAILS_RATE, aBatchSize);        
    }

    public void registerError(Throwable anError) {
        estimator.event(EVENT_ERRORS_PER_SECOND);        
    }
    
    public void registerFound() {
        totalFound.incrementAndGet();
    } 

    public void registerNotFound() {
        totalNotFound.incrementAndGet();
    }

    public void registerTotal() {
        totalOps.incrementAndGet();
    }

    public void registerTotal(long aBatchSize) {
        totalOps.addAndGet(aBatchSize);
    }

    /**
     * Each call advances the shared skip counter and returns true once it reaches 5000; with
     * batches of 100, isReadyToMeasure(100) first returns true on the 50th call, and calls from
     * all threads count toward the same total.
     */
    public boolean isReadyToMeasure() {
        return skippedCount.incrementAndGet() >= SKIP_INITIAL_COUNT;
    }

    public boolean isReadyToMeasure(int aBatchSize) {
        return skippedCount.addAndGet(aBatchSize) >= SKIP_INITIAL_COUNT;
    }

    /**
     * The value is stored as given; toString divides the quantile by NANO_2_MILLIS, so it treats
     * these values as nanoseconds.
     */
    public void registerTime(long elapsed) {
        quantileSummary.addDataPoint(EVENT_LATENCY_PERCENTILE, elapsed);
    }
	
    public String toString(NumberFormat aFormat) {
        final StringBuilder sb = new StringBuilder();
        final double requestsRate = estimator.rate(EVENT_SUCCESS_RATE);
        final QuantileResult tp999 = quantileSummary.getQuantile(EVENT_LATENCY_PERCENTILE, QuantileSummaryThreeNinesApproximator.QUANTILE);

        // Both percentages use totalOps as the base, e.g. 300 found out of 1200 ops gives 25; the
        // error share counts failures over the same base.
        double foundPercent = (double)totalFound.get() / totalOps.get() * 100;
        double errorsPercent = (double)totalErrors.get() / totalOps.get() * 100;
        
        sb.append("{ ").append(testName).append(" : ").append(isWriter ? "write " : "read ");
        
        sb.append(aFormat.format(requestsRate)).append(" req/sec, ");
        sb.append("found=").append(totalFound).
            append(" (").append(aFormat.format(foundPercent)).append("%), ");
        sb.append("notFound=").append(totalNotFound.get()).append(", ");
        sb.append("errors=").append(totalErrors.get()).
            append(" (").append(aFormat.format(errorsPercent)).append("%), ");
        sb.append("totalOps=").append(totalOps.get() ).append(", ");
        sb.append("uptime=").append(Interval.millisToIntervalHMS(stopWatch.getTime()));

        // tp99.9 is appended only when the summary yields a result; otherwise the line ends after
        // the uptime.
        if (tp999 != null) {
            double value = tp999.getValue() / NANO_2_MILLIS;
            sb.append(", tp99.9: ").append(aFormat.format(value));
        }
        sb.append(" }");
        
        return sb.toString();
	}
	
}
