package no.fenvavex.android.bikecomputer.dashboard.data;

import java.util.Arrays;

/**
 * Collapses an elevation series over distance into a profile of step means, reusing its buffers
 * across loads.
 */
public class ElevationProfile {
    /** The most steps one profile may hold. */
    public static final int MAX_STEPS = 10000;

    /**
     * The number of valid leading entries in mDistance and mElevation; the arrays may be longer.
     */
    private int mSize;

    private float[] mDistance = new float[0];

    private float[] mElevation = new float[0];

    private double[] mSumDistance = new double[0];

    private double[] mSumElevation = new double[0];

    private int[] mCounts = new int[0];

    private float[] mSecondDistance = new float[0];

    private float[] mSecondElevation = new float[0];

    public int size() {
        return mSize;
    }

    /**
     * Returns the buffer itself, which the next load overwrites; only the first size() entries are
     * valid.
     */
    public float[] distances() {
        return mDistance;
    }

    public float[] elevations() {
        return mElevation;
    }

    public void clear() {
        // Keeps the buffers so the next load can reuse them.
        mSize = 0;
    }

    /**
     * Profiles one whole set of samples.
     *
     * @param distance  The distances of the samples, in metres.
     * @param elevation The altitudes of the samples, in metres.
     * @param lengthMeters  The length of the trailing window profiled.
     * @param stepMeters The distance covered by one step mean.
     * @throws IllegalArgumentException when the columns differ in length, or the bounds ask for
     *                                  no step or more than {@link #MAX_STEPS} of them.
     */
    public static ElevationProfile fromSamples(float[] distance, float[] elevation,
                                               double lengthMeters, double stepMeters) {
        if (distance.length != elevation.length) {
            throw new IllegalArgumentException("Distance and elevation must have the same length");
        }
        final ElevationProfile profile = new ElevationProfile();
        profile.load(distance, elevation, distance.length, lengthMeters, stepMeters);

        return profile;
    }

    /** Like {@link #load(float[], float[], int, double, double)}, reading the series up to a second. */
    public void load(Series distance, Series elevation, long nowSecond,
                     double lengthMeters, double stepMeters) {
        // Validates the bounds even when there is nothing to load.
        stepCount(lengthMeters, stepMeters);
        if (distance == null || elevation == null) {
            mSize = 0;
            return;
        }

        final int size = distance.size();
        // The buffers only grow. The copy may be longer than size, which is passed along.
        if (mSecondDistance.length < size) {
            mSecondDistance = new float[size];
            mSecondElevation = new float[size];
        }
        distance.copyRange(nowSecond, size, mSecondDistance);
        elevation.copyRange(nowSecond, size, mSecondElevation);
        this.load(mSecondDistance, mSecondElevation, size, lengthMeters, stepMeters);
    }

    /**
     * Profiles the trailing {@code lengthMeters} of {@code distance} and {@code elevation}.
     *
     * @param size  The number of samples read from the front of each column; the columns may be
     *              longer.
     * @throws IllegalArgumentException when the bounds ask for no step, or more than
     *                                  {@link #MAX_STEPS} of them.
     */
    @SuppressWarnings("ConstantConditions")
    public void load(float[] distance, float[] elevation, int size,
                     double lengthMeters, double stepMeters) {
        final int steps = stepCount(lengthMeters, stepMeters);

        // Reads no further than the shorter column and never a negative count.
        final int n = Math.max(0, Math.min(size, Math.min(distance.length, elevation.length)));
        mSize = 0;
        float nowDistance = Float.NaN;
        // The last complete sample marks the end of the window.
        for (int i = n - 1; i >= 0; i--) {
            if (!Float.isNaN(distance[i]) && !Float.isNaN(elevation[i])) {
                nowDistance = distance[i];
                break;
            }
        }
        // With no complete sample the profile stays empty and the step buffers are left untouched.
        if (Float.isNaN(nowDistance)) return;

        this.ensureSteps(steps);
        Arrays.fill(mSumDistance, 0, steps, 0d);
        Arrays.fill(mSumElevation, 0, steps, 0d);
        Arrays.fill(mCounts, 0, steps, 0);

        // The window is [nowDistance - lengthMeters, nowDistance]; samples outside it, or with a
        // NaN, are skipped.
        final double baseline = nowDistance - lengthMeters;
        for (int i = 0; i < n; i++) {
            final float d = distance[i];
            final float e = elevation[i];
            if (Float.isNaN(d) || Float.isNaN(e) || d < baseline || d > nowDistance) continue;

            // For example, with length 1000 and step 100 there are 11 steps, and a sample exactly
            // at nowDistance lands in step 10. The clamp keeps rounding within range.
            final int step = Math.min(steps - 1, (int)((d - baseline) / stepMeters));
            mSumDistance[step] += d;
            mSumElevation[step] += e;
            mCounts[step]++;
        }

        // Empty steps are dropped, so the points rise in distance but may be unevenly spaced.
        for (int step = 0; step < steps; step++) {
            if (mCounts[step] == 0) continue;
            mDistance[mSize] = (float)(mSumDistance[step] / mCounts[step]);
            mElevation[mSize] = (float)(mSumElevation[step] / mCounts[step]);
            mSize++;
        }
    }

    /**
     * Reads the profile's altitude at a given distance, interpolating linearly between its
     * steps.
     *
     * @return NaN when there is no profile, the distance is NaN, or it lies outside the profile.
     */
    public float elevationAt(float distance) {
        if (mSize == 0 || Float.isNaN(distance) || distance < mDistance[0] || distance > mDistance[mSize - 1]) return Float.NaN;

        final int hi = firstStepAtOrAfter(distance);
        // After the range check, hi 0 means the distance equals the first point.
        if (hi == 0) return mElevation[0];

        final int lo = hi - 1;
        final float span = mDistance[hi] - mDistance[lo];
        // Two points at the same distance give the lower point's altitude rather than a division
        // by zero.
        final float t = span > 0 ? (distance - mDistance[lo]) / span : 0f;
        return mElevation[lo] + (mElevation[hi] - mElevation[lo]) * t;
    }

    /**
     * Reports the gradient of each of {@code segments} equal slices of [startDistance,
     * endDistance], measured across the whole slice rather than per step. A slice less than half
     * covered by the profile gets NaN.
     */
    public int segmentGrades(float startDistance, float endDistance, int segments, float[] out) {
        final int m = Math.max(0, Math.min(segments, out.length));
        if (m == 0) return 0;

        final float length = (endDistance - startDistance) / m;
        // Needs two points and a positive slice length; reversed or equal bounds leave every slice
        // NaN.
        final boolean profiled = mSize >= 2 && length > 0;
        for (int i = 0; i < m; i++) {
            out[i] = Float.NaN;
            if (!profiled) continue;

            final float start = startDistance + i * length;
            // The last slice ends exactly at endDistance, so accumulated rounding cannot cut it
            // short.
            final float end = i == m - 1 ? endDistance : start + length;
            final float a = Math.max(start, mDistance[0]);
            final float b = Math.min(end, mDistance[mSize - 1]);
            // For example, a 100 m slice with only 40 m profiled stays NaN.
            if (b - a < 0.5f * length) continue;

            // Rise over run as a fraction: a climb of 5 m over 100 m gives 0.05.
            out[i] = (elevationAt(b) - elevationAt(a)) / (b - a);
        }
        return m;
    }

    /** The index of the first profile point at or past the given distance. */
    private int firstStepAtOrAfter(float distance) {
        int lo = 0;
        int hi = mSize - 1;
        while (lo < hi) {
            // The unsigned shift keeps the midpoint non-negative even if the sum overflows.
            final int mid = (lo + hi) >>> 1;
            if (mDistance[mid] < distance) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    private void ensureSteps(int n) {
        // All five step arrays are grown together, so the length of mCounts stands for every one
        // of them. Their old contents are dropped, which is fine because load refills them.
        if (mCounts.length >= n) return;

        mSumDistance = new double[n];
        mSumElevation = new double[n];
        mCounts = new int[n];
        mDistance = new float[n];
        mElevation = new float[n];
    }

    private static int stepCount(double lengthMeters, double stepMeters) {
        // The negated comparisons also reject NaN, not only zero and negative values.
        if (!(lengthMeters > 0) || !(stepMeters > 0)) {
            throw new IllegalArgumentException("Length and step must be positive");
        }
        // For example, 1000 m in 100 m steps gives 10 + 1 = 11 steps. The extra step holds samples
        // lying exactly at the end of the window.
        final double steps = Math.ceil(lengthMeters / stepMeters) + 1;
        // Also rejects an infinite or NaN count before the int cast.
        if (!(steps <= MAX_STEPS)) {
            throw new IllegalArgumentException("Too many steps: " + lengthMeters + " m in steps of " + stepMeters + " m");
        }
        return (int)steps;
    }
}
