package no.fenvavex.android.bikecomputer.dashboard.data;

/**
 * Once-per-second samples for one metric, held in a fixed circular buffer.
 *
 * <p>Samples are keyed by elapsed training second rather than appended: {@link #add(long, float)}
 * writes at the requested second, padding any skipped seconds (a delayed sensor or a clock tick
 * that lagged) with {@link Float#NaN} so the series stays second-aligned and every positional
 * statistic window means "the last N seconds" consistently.
 *
 * <p>The buffer is a plain {@code float[]} so the hot path never autoboxes. {@link Float#NaN} marks a
 * sample with no value (sensor missing, or padding).
 */
public class Series {

    /** Default capacity: an hour of once-per-second samples. */
    public static final int DEFAULT_CAPACITY = 3600;

    private final float[] mValues;

    /** Number of valid samples held, capped at {@link #capacity()}. */
    private int mSize;
    /** Index of the most recent sample. */
    private int mHead;
    /** Training-second of the most recent sample, or 0 when empty. */
    private long mLastSecond;

    public Series() {
        this(DEFAULT_CAPACITY);
    }

    public Series(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("Capacity must be positive: " + capacity);
        }
        mValues = new float[capacity];
        clear();
    }

    /** Maximum number of samples held. */
    public int capacity() {
        return mValues.length;
    }

    /** Number of valid samples held, capped at [#capacity()]. */
    public int size() {
        return mSize;
    }

    public boolean isEmpty() {
        return mSize == 0;
    }

    /** Training-second of the most recent sample, or 0 when empty. */
    public long lastSecond() {
        return mLastSecond;
    }

    /** Drop all samples. */
    public void clear() {
        // Starting the head one before slot 0 makes the first push wrap to index 0. For example,
        // with capacity 3600 the head starts at 3599 and the first sample lands at 0.
        mHead = mValues.length - 1;
        mSize = 0;
        mLastSecond = 0L;
    }

    /**
     * Append the next sample, one training-second after the previous one. The first sample
     * always lands at elapsed second 0.
     */
    public void add(float value) {
        add(mSize == 0 ? 0 : mLastSecond + 1, value);
    }

    /**
     * Sample {@code value} at the given training-second. Skipped seconds (versus the previous
     * sample) are padded with [Float#NaN] so positional statistics keep their one-second-per-slot
     * meaning. A repeated second overwrites the previous slot.
     *
     * <p>A second earlier than the latest sample is discarded, except for the very first sample
     * after [#clear()], which may land at any second. A jump longer than the capacity drops the
     * held samples before storing the new one.
     */
    public void add(long second, float value) {
        // The first sample after a clear takes whatever second it is given. There is no previous
        // second to pad from.
        if (mSize == 0) {
            push(value);
            mLastSecond = second;
            return;
        }
        long gap = second - mLastSecond;
        if (gap == 0) {
            // A repeated second replaces the newest slot in place, so size and head stay
            // unchanged.
            mValues[mHead] = value;
            return;
        }
        if (gap < 0) {
            return;
        }
        // With a jump this long, padding would overwrite every held slot anyway, so the ring is
        // emptied and restarts at the new second.
        if (gap > mValues.length) {
            clear();
        } else {
            // Pads gap - 1 seconds. For example, last second 10 and new second 13 store NaN at 11
            // and 12, then the value at 13.
            for (long i = 1; i < gap; i++) {
                push(Float.NaN);
            }
        }
        push(value);
        mLastSecond = second;
    }

    /**
     * Backfill a missing sample before the newest second. Returns {@code false} when the second is
     * outside the ring or already has a non-NaN sample. Only the requested NaN gap is patched,
     * never the newest live samples beyond it.
     */
    public boolean fill(long second, float value) {
        if (mSize == 0 || Float.isNaN(value)) {
            return false;
        }
        long offset = mLastSecond - second;
        if (offset < 0 || offset >= mValues.length) {
            return false;
        }
        // The cast cannot overflow because offset was just checked to be below the capacity.
        int backward = (int) offset;
        // Older than anything held: pad the seconds in between with NaN and extend the span back
        // to the filled second.
        if (backward >= mSize) {
            for (int i = mSize; i < backward; i++) {
                mValues[index(i)] = Float.NaN;
            }
            mValues[index(backward)] = value;
            mSize = backward + 1;
            return true;
        }
        int index = index(backward);
        // Only NaN slots are backfilled. A real sample is never replaced.
        if (!Float.isNaN(mValues[index])) {
            return false;
        }
        mValues[index] = value;
        return true;
    }

    /** The most recent sample, or {@link Float#NaN} when empty. */
    public float latest() {
        return mSize > 0 ? mValues[mHead] : Float.NaN;
    }

    /**
     * Sample at the given training-second, or {@link Float#NaN} when it is outside the stored span
     * or had no reading.
     */
    public float valueAt(long second) {
        if (mSize == 0) {
            return Float.NaN;
        }
        long offset = mLastSecond - second;
        // Offsets past mSize are outside the stored span, even if the array slot still holds an
        // old value.
        if (offset < 0 || offset >= mSize) {
            return Float.NaN;
        }
        return mValues[index((int) offset)];
    }

    /**
     * Samples from {@code endSecond - count + 1}..{@code endSecond}, oldest first, for chart
     * rendering. Missing/unstored seconds are [Float#NaN] so callers can break the line or average
     * with the same rule as positional stats.
     */
    public float[] copyRange(long endSecond, int count) {
        float[] values = new float[Math.max(0, count)];
        copyRange(endSecond, values.length, values);
        return values;
    }

    /** Fill {@code out} with the requested window and return how many leading slots were written. */
    public int copyRange(long endSecond, int count, float[] out) {
        int n = Math.max(0, Math.min(count, out.length));
        for (int i = 0; i < n; i++) {
            // Slot i holds second endSecond - (n - 1) + i. For example, endSecond 100 and n 3 give
            // seconds 98, 99 and 100.
            out[i] = valueAt(endSecond - (n - 1) + i);
        }
        return n;
    }

    /** Most recent {@code count} samples, oldest first. */
    public float[] copyLast(int count) {
        // An empty series has lastSecond 0. valueAt returns NaN when empty, so the copy is all
        // NaN.
        return copyRange(mLastSecond, count);
    }

    /** Number of non-NaN samples within the last {@code seconds} seconds. */
    public int count(int seconds) {
        int count = 0;
        for (int offset = 0, n = window(seconds); offset < n; offset++) {
            if (!Float.isNaN(mValues[index(offset)])) {
                count++;
            }
        }
        return count;
    }

    /** Minimum over the last {@code seconds} seconds, or NaN with no samples. */
    public float min(int seconds) {
        float min = Float.NaN;
        for (int offset = 0, n = window(seconds); offset < n; offset++) {
            float v = mValues[index(offset)];
            if (!Float.isNaN(v) && (Float.isNaN(min) || v < min)) {
                min = v;
            }
        }
        return min;
    }

    /** Maximum over the last {@code seconds} seconds, or NaN with no samples. */
    public float max(int seconds) {
        float max = Float.NaN;
        for (int offset = 0, n = window(seconds); offset < n; offset++) {
            float v = mValues[index(offset)];
            if (!Float.isNaN(v) && (Float.isNaN(max) || v > max)) {
                max = v;
            }
        }
        return max;
    }

    /** Mean over the last {@code seconds} seconds, or NaN with no samples. */
    public float mean(int seconds) {
        return meanOfOffsets(0, window(seconds));
    }

    /**
     * Linear-regression slope across the last {@code seconds} seconds, in units per second.
     */
    public float slope(int seconds) {
        int n = 0;
        double sx = 0, sy = 0, sxy = 0, sx2 = 0;
        for (int offset = 0, max = window(seconds); offset < max; offset++) {
            float v = mValues[index(offset)];
            if (Float.isNaN(v)) {
                continue;
            }
            // The newest sample sits at x = 0 and older ones at negative x, so a rising series
            // gives a positive slope. With n >= 2, the x values are distinct and the denominator
            // is nonzero.
            double x = -offset;
            n++;
            sx += x;
            sy += v;
            sxy += x * v;
            sx2 += x * x;
        }
        if (n < 2) {
            return Float.NaN;
        }
        double denominator = n * sx2 - sx * sx;
        return (float) ((n * sxy - sx * sy) / denominator);
    }

    /**
     * Change in a series across the last {@code seconds} seconds. This compares the mean of the
     * newest samples against the mean of the samples ending {@code seconds} seconds ago; for
     * altitude that is VAM, in metres per {@code seconds} seconds.
     */
    public float change(int seconds, int smoothSeconds) {
        int smooth = Math.max(1, smoothSeconds);
        float end = meanOfOffsets(0, smooth);
        // For seconds 60 and smooth 10, end averages offsets 0..9 and start averages offsets
        // 60..69. A series holding 60 or fewer samples gives a NaN start.
        float start = meanOfOffsets(seconds, seconds + smooth);
        if (Float.isNaN(end) || Float.isNaN(start)) {
            return Float.NaN;
        }
        return end - start;
    }

    /** Mean of the samples at offsets in {@code [fromOffset, toOffset)}, or NaN with no samples. */
    private float meanOfOffsets(int fromOffset, int toOffset) {
        int n = 0;
        double sum = 0;
        // Offsets at or past mSize are not part of the stored span and are never read.
        int end = Math.min(toOffset, mSize);
        for (int offset = Math.max(0, fromOffset); offset < end; offset++) {
            float v = mValues[index(offset)];
            if (!Float.isNaN(v)) {
                sum += v;
                n++;
            }
        }
        return n > 0 ? (float) (sum / n) : Float.NaN;
    }

    /** Clamp a requested window to the samples actually held. */
    private int window(int seconds) {
        return Math.max(0, Math.min(seconds, mSize));
    }

    private void push(float value) {
        // Once the ring is full, each push overwrites the oldest sample and the size stays at
        // capacity.
        mHead = (mHead + 1) % mValues.length;
        mValues[mHead] = value;
        if (mSize < mValues.length) {
            mSize++;
        }
    }

    /** Map an offset from the newest sample (0 = newest) to the backing array index. */
    private int index(int offset) {
        int i = mHead - offset;
        // A negative index wraps to the end of the array. For example, head 2 and offset 5 with
        // capacity 3600 map to index 3597.
        return i >= 0 ? i : mValues.length + i;
    }
}
