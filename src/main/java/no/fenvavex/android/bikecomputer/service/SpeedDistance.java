package no.fenvavex.android.bikecomputer.service;

/**
 * Integrates speed over time. The per-step Δt is clamped to {@link #MAX_STEP}
 * so that long gaps between calls contribute at most that many seconds of
 * distance, and samples older than {@link #MAX_SAMPLE_AGE} contribute nothing.
 */
public final class SpeedDistance {
    /** Max gap integrated per tick (seconds). */
    public static final double MAX_STEP = 5.0;
    /** Sample older than this (seconds) gives no distance. */
    public static final double MAX_SAMPLE_AGE = 3.0;

    private double mLastStep = Double.NaN;

    /**
     * Advance the clock and return distance contributed since the last call.
     *
     * @param now          current time (seconds)
     * @param speed        current speed sample, or null if sensor silent
     * @param sampleTime   timestamp of the most recent sample (for freshness gating)
     */
    public double step(double now, Double speed, double sampleTime) {
        // The first call after construction or reset gives a zero interval and no distance.
        double delta = Double.isNaN(mLastStep) ? 0.0 : (now - mLastStep);
        mLastStep = now;
        // The clock has already advanced, so a zero or negative speed still consumes its interval.
        if (speed == null || speed <= 0 || delta <= 0) return 0;
        if (now - sampleTime > MAX_SAMPLE_AGE) return 0;
        // Example: a 12 s gap at 4 m/s gives 20 m, not 48.
        delta = Math.min(delta, MAX_STEP);
        return speed * delta;
    }

    public void reset() {
        mLastStep = Double.NaN;
    }
}
