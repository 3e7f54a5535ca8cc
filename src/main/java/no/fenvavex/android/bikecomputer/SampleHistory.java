/*
 * Keeps a newest-first deque of timestamped values within a sliding time window and computes
 * statistics over its most recent part. add inserts at the head and prunes old samples from the
 * tail. linearRegression, getGaussianWeightedMean and getAverage walk from the head and stop at
 * the first sample older than their period, so they rely on samples being added in time order.
 */
package no.fenvavex.android.bikecomputer;

import java.util.ArrayDeque;

public class SampleHistory {

    public final double mTimeWindow;
    public final ArrayDeque<Sample> mSamples = new ArrayDeque<>();

    public SampleHistory(double timeWindow) {
        mTimeWindow = timeWindow;
    }

    public SampleHistory() {
        this(60.0);
    }

    public void add(double t, float value) {
        add(t, Double.valueOf(value));
    }

    public void add(double t, Double value) {
        if (value != null)
            mSamples.addFirst(new Sample(t, value));
        // Pruning runs even for null values, so a null add still ages out old samples.
        prune(t);
    }

    public void prune(double t) {
        double t0 = t - mTimeWindow;
        for (Sample s = mSamples.peekLast(); s != null && s.mTime < t0; s = mSamples.peekLast())
            mSamples.pollLast();
    }

    /**
     * Least-squares slope of value against time over the samples within period of time; (0,1),
     * (1,3) and (2,5) give (3*13-3*9)/(3*5-9)=2. Null with fewer than two samples; equal times
     * make the denominator zero and the result non-finite.
     */
    public Double linearRegression(double time, double period) {
        double sumX = 0.0;
        double sumX2 = 0.0;
        double sumY = 0.0;
        double sumXY = 0.0;
        int count = 0;

        for (Sample s : mSamples) {
            if (time - s.mTime > period)
                break;

            double t = s.mTime;
            double v = s.mValue;
            sumX += t;
            sumY += v;
            sumX2 += t * t;
            sumXY += t * v;
            ++count;
        }
        if (count > 1) {
            return (count * sumXY - sumX * sumY) / (count * sumX2 - sumX * sumX);
        }
        return null;
    }

    public Double getGaussianWeightedMean(double period, double c) {

        double weightedSum = 0.0;
        double weightSum = 0.0;

        if (mSamples.size() > 0) {
            // Newest sample
            double time = mSamples.getFirst().mTime;
            for (Sample s : mSamples) {
                double dt = time - s.mTime;
                if (dt > period)
                    break;

                // Weight e^(-dt²/c): with c=2, a sample 1 time unit older than the newest weighs
                // e^-0.5, about 0.61.
                double w = Math.pow(Math.E, -dt * dt / c);
                weightedSum += s.mValue * w;
                weightSum += w;
            }
        }
        if (weightSum > 0) {
            return weightedSum / weightSum;
        }
        return null;
    }

    /**
     * Unweighted mean of the samples within period of the newest sample, not of the current time.
     */
    public Double getAverage(double period) {

        double sum = 0.0;
        int count = 0;

        if (mSamples.size() > 0) {
            // Newest sample
            double time = mSamples.getFirst().mTime;
            for (Sample s : mSamples) {
                if (time - s.mTime > period)
                    break;

                sum += s.mValue;
                ++count;
            }
        }
        if (count > 0) {
            return sum / count;
        }
        return null;
    }

}
