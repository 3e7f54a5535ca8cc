package no.fenvavex.android.bikecomputer.dashboard.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Time-weighted running averages of the lap in progress and of each finished lap.
 *
 * <p>Every value is weighted by the seconds it covers. The store of finished laps grows as laps
 * close.
 */
public class LapAverages {
    /** The number of finished laps. */
    private int mFinishedCount;
    /* mFinishedSums and mFinishedSeconds have identical lengths, grown together. */
    private double[] mFinishedSums = new double[4];
    /**
     * Capacity starts at 4 and at least doubles when exceeded.
     */
    private double[] mFinishedSeconds = new double[4];
    /** The lap in progress: its weighted sum and its seconds. */
    private double mSum;
    private double mSeconds;

    public LapAverages(int finishedLaps) {
        // Starts with that many empty finished laps and an empty lap in progress.
        this.insertFinishedLaps(finishedLaps);
    }

    public LapAverages() {
        this(0);
    }

    /**
     * Takes a value for a span, adding it to the lap in progress.
     *
     * @param value The value, possibly NaN between readings.
     */
    public void add(double value, double seconds) {
        this.addToLap(mFinishedCount, value, seconds);
    }

    /**
     * Takes a value for a span of a given lap.
     *
     * @param lap   The lap, 0-based; {@link #finishedCount()} is the lap in progress.
     * @param value The value, possibly NaN between readings.
     * @param seconds The covered span; ignored unless positive.
     * @throws IllegalArgumentException when there is no such lap.
     */
    public void addToLap(int lap, double value, double seconds) {
        if (lap < 0 || lap > mFinishedCount) {
            throw new IllegalArgumentException(
                    "No lap " + lap + " with " + mFinishedCount + " finished laps");
        }
        // Runs after the lap check, so a bad lap still throws even with a dropped value. NaN and
        // infinite values, and spans that are NaN or not positive, are ignored.
        if (Double.isNaN(value) || Double.isInfinite(value) || !(seconds > 0)) return;

        if (lap == mFinishedCount) {
            mSum += value * seconds;
            mSeconds += seconds;
            return;
        }
        // Adding to a finished lap changes the average it reports afterwards.
        mFinishedSums[lap] += value * seconds;
        mFinishedSeconds[lap] += seconds;
    }

    /**
     * Closes the lap in progress into the history, and starts a new one.
     */
    @SuppressWarnings("WeakerAccess")
    public void closeLap() {
        this.ensureCapacity(mFinishedCount + 1);
        mFinishedSums[mFinishedCount] = mSum;
        mFinishedSeconds[mFinishedCount] = mSeconds;
        mFinishedCount++;
        mSum = 0;
        mSeconds = 0;
    }

    /**
     * Inserts empty finished laps in front of the history, shifting the existing ones back.
     *
     * @throws IllegalArgumentException when the count is negative.
     */
    public void insertFinishedLaps(int count) {
        if (count < 0) throw new IllegalArgumentException("Lap count must not be negative: " + count);
        if (count == 0) return;

        this.ensureCapacity(mFinishedCount + count);
        // Overlapping copies are allowed. For example, with 2 finished laps, inserting 3 moves
        // them to indexes 3 and 4 and zeroes 0 to 2.
        System.arraycopy(mFinishedSums, 0, mFinishedSums, count, mFinishedCount);
        System.arraycopy(mFinishedSeconds, 0, mFinishedSeconds, count, mFinishedCount);
        Arrays.fill(mFinishedSums, 0, count, 0d);
        Arrays.fill(mFinishedSeconds, 0, count, 0d);
        mFinishedCount += count;
    }

    /**
     * Forgets everything, as on a new training.
     */
    public void reset() {
        // The arrays are kept. Entries past the count are stale, but closeLap() and
        // insertFinishedLaps() overwrite them before they are read.
        mFinishedCount = 0;
        mSum = 0;
        mSeconds = 0;
    }

    /**
     * All finished laps' averages, oldest first, without the one in progress. Unmodifiable.
     */
    public List<Double> finished() {
        final List<Double> finished = new ArrayList<>(mFinishedCount);
        for (int i = 0; i < mFinishedCount; i++) finished.add(this.finishedAt(i));
        return Collections.unmodifiableList(finished);
    }

    /**
     * The number of finished laps.
     */
    public int finishedCount() {
        return mFinishedCount;
    }

    /**
     * A finished lap's average; {@code null} when it was covered by no value.
     *
     * @throws IndexOutOfBoundsException on a lap never closed.
     */
    @SuppressWarnings("WeakerAccess")
    public Double finishedAt(int index) {
        final double value = this.finishedValueAt(index);
        return Double.isNaN(value) ? null : value;
    }

    /**
     * Like {@link #finishedAt} without the boxing, NaN where the lap was covered by no value.
     *
     * @throws IndexOutOfBoundsException on a lap never closed.
     */
    @SuppressWarnings("WeakerAccess")
    public double finishedValueAt(int index) {
        if (index < 0 || index >= mFinishedCount) {
            throw new IndexOutOfBoundsException("Lap " + index + " of " + mFinishedCount + " finished laps");
        }
        // A lap covering no seconds, such as an inserted one, reports NaN.
        return mFinishedSeconds[index] > 0 ? mFinishedSums[index] / mFinishedSeconds[index] : Double.NaN;
    }

    /**
     * The lap in progress's running average; {@code null} before any value.
     */
    public Double current() {
        // Time-weighted: 200 for 3 s and 100 for 1 s average to 175.
        return mSeconds > 0 ? mSum / mSeconds : null;
    }

    /**
     * Like {@link #current} without the boxing.
     *
     * @return NaN before any value was added.
     */
    public double currentValue() {
        return mSeconds > 0 ? mSum / mSeconds : Double.NaN;
    }

    private void ensureCapacity(int n) {
        if (mFinishedSums.length >= n) return;

        // For example, growing from length 4 to fit 5 gives 8, and to fit 20 gives 20.
        final int capacity = Math.max(n, mFinishedSums.length * 2);
        mFinishedSums = Arrays.copyOf(mFinishedSums, capacity);
        mFinishedSeconds = Arrays.copyOf(mFinishedSeconds, capacity);
    }

}
