/*
 * Tracks named event streams, each with an exponentially decaying rate and a plain running total.
 * A stream must be registered by initializeEventStream before event, rate or total, which
 * otherwise throw IllegalStateException. Its half-life, given in seconds, is scaled by
 * Interval.MILLIS_PER_SECOND to match System.currentTimeMillis(), and rate scales the
 * per-millisecond estimate back the same way.
 */
package com.dralelix.udb.common.rgen.estimator;

import com.dralelix.udb.common.rgen.time.Interval;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RateEstimator
{
    private static RateEstimator singleton = new RateEstimator();

    public static RateEstimator getRateEstimator()
    {
        return singleton;
    }

    private class WeightedExponentialRateEstimator
    {
        private final double parameter;
        private long timeValid; // initially, the time initializeEventStream was called

        private double currentEstimate; // initially 0.
        private long total; // initially 0.

        public WeightedExponentialRateEstimator(double halfLife, long currentTime)
        {
            if (halfLife < 1.0)
            {
                throw new IllegalArgumentException("illegal half life: " + halfLife);
            }
            this.timeValid = currentTime;
            // Decay per clock tick: after halfLife ticks the estimate is multiplied by 0.5, and
            // halfLife 1000 gives about 0.999307.
            this.parameter = Math.pow(0.5, 1.0 / halfLife);
        }

        private void age(long currentTime)
        {
            assert(currentTime >= timeValid);
            currentEstimate *= Math.pow(parameter, currentTime - timeValid);
            timeValid = currentTime;
        }

        private void addEntries(long k)
        {
            // Weighting each event by 1 - parameter makes a steady r events per tick converge to
            // an estimate of r; with halfLife 1000, one event adds about 0.000693.
            currentEstimate += (1.0 - parameter) * k;
            total += k;
        }

        public synchronized void event(long currentTime, long multiple)
        {
            // Ages only when the clock moved forward; an earlier or equal time adds without decay
            // and keeps timeValid, which holds age's assertion.
            if (currentTime > timeValid)
            {
                age(currentTime);
            }
            addEntries(multiple);
        }

        public synchronized double estimate(long currentTime)
        {
            if (currentTime > timeValid)
            {
                age(currentTime);
            }
            return currentEstimate;
        }

        public long total()
        {
            return total;
        }

    }

    private final Map<String, WeightedExponentialRateEstimator> estimators = new HashMap<String, WeightedExponentialRateEstimator>(); // must call initializeEventStream() to initialize an event stream.

    public void initializeEventStream(String name, double halfLife)
    {
        if (estimators.containsKey(name))
        {
            throw new IllegalArgumentException("event stream has already been initialized: " + name);
        }
        // A name already present throws, half-lives under 1 after scaling are rejected by the
        // inner constructor, and the stream starts with estimate and total at 0 from now.
        estimators.put(name, new WeightedExponentialRateEstimator(Interval.MILLIS_PER_SECOND * halfLife, System.currentTimeMillis()));
    }

    public void reInitializeEventStreamForTests(String name, double halfLife)
    {
        // Drops the old stream so the duplicate check passes, resetting its estimate, total and
        // start time.
        estimators.remove(name);
        initializeEventStream(name, halfLife);
    }

    private WeightedExponentialRateEstimator getEstimator(String name)
    {
        final WeightedExponentialRateEstimator wee = estimators.get(name);
        if (wee == null)
        {
            throw new IllegalStateException("Attempt to access event stream that has not been initialized." + "you need to call initializeEventStream() first for stream: " + name);
        }
        return wee;
    }

    public void event(String name)
    {
        event(name, 1);
    }

    public void event(String name, long multiple)
    {
        final WeightedExponentialRateEstimator wee = getEstimator(name);
        wee.event(System.currentTimeMillis(), multiple);
    }

    public double rate(String name)
    {
        final WeightedExponentialRateEstimator wee = getEstimator(name);
        return Interval.MILLIS_PER_SECOND * wee.estimate(System.currentTimeMillis());
    }

    public long total(String name)
    {
        return getEstimator(name).total();
    }

    public Collection<String> getEventStreamNames()
    {
        return estimators.keySet();
    }
}
