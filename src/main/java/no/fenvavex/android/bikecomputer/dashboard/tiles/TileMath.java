/*
 * Downsamples recorded series for charts, chooses axis ranges, and turns values into fractions,
 * trend directions, grade bands and time labels. bucket and minMax shrink a series to a fixed
 * number of columns. A column holding no real sample comes out NaN, and the range methods skip NaN
 * entries. All methods are static and keep no state; results go into caller-supplied arrays or
 * return values.
 */
package no.fenvavex.android.bikecomputer.dashboard.tiles;

import java.util.Locale;

import no.fenvavex.android.bikecomputer.dashboard.zones.ZoneModel;

public final class TileMath {
    public static final int GRADE_UNKNOWN = -1;
    public static final int GRADE_DOWNHILL = 0;
    public static final int GRADE_FLAT = 1;
    public static final int GRADE_GENTLE = 2;
    public static final int GRADE_STEEP = 3;
    public static final int GRADE_VERY_STEEP = 4;

    /**
     * Fractions of a span added as headroom: RANGE_MARGIN on each side in autoRange,
     * SYMMETRIC_MARGIN on the half-span, and SCALE_GROWTH_MARGIN only where data overshoots a zone
     * scale.
     */
    private static final float RANGE_MARGIN = 0.08f;
    private static final float SYMMETRIC_MARGIN = 0.10f;
    private static final float SCALE_GROWTH_MARGIN = 0.03f;
    /**
     * Trend strengths smaller than this in magnitude count as steady.
     */
    private static final float STEADY_FRACTION = 0.2f;
    /**
     * Grade thresholds are fractions, so 0.03 means a 3 % slope.
     */
    private static final float GENTLE_GRADE = 0.03f;
    private static final float STEEP_GRADE = 0.06f;
    private static final float VERY_STEEP_GRADE = 0.09f;
    private static final float POWER_SCALE_TOP = 1.6f;

    /**
     * Ascending bucket lengths in seconds; bucketSeconds takes the first one that fits.
     */
    private static final int[] BucketSteps = {10, 15, 20, 30, 60, 120, 300, 600};

    private TileMath() {
    }

    /**
     * Averages consecutive runs of non-NaN samples into at most buckets cells and returns how many
     * cells were written; short input is copied unchanged.
     */
    public static int bucket(float[] values, int count, float[] out, int buckets) {
        // Clamping keeps a negative or oversized count from indexing past either array.
        count = Math.max(0, Math.min(count, values.length));
        buckets = Math.max(0, Math.min(buckets, out.length));
        if (count <= buckets) {
            System.arraycopy(values, 0, out, 0, count);
            return count;
        }
        for (int b = 0; b < buckets; b++) {
            // Long arithmetic avoids overflow, and the boundaries spread the remainder: 10 samples
            // into 4 buckets gives runs of 2, 3, 2 and 3.
            int from = (int) ((long) b * count / buckets);
            int to = (int) ((long) (b + 1) * count / buckets);
            double sum = 0;
            int samples = 0;
            for (int i = from; i < to; i++) {
                if (!Float.isNaN(values[i])) {
                    sum += values[i];
                    samples++;
                }
            }
            // A run with only NaN samples stays NaN, leaving a gap instead of a false zero.
            out[b] = samples > 0 ? (float) (sum / samples) : Float.NaN;
        }
        return buckets;
    }

    /**
     * Same column split as bucket, but keeps each column's lowest and highest value, so a short
     * spike still shows in its column.
     */
    public static int minMax(float[] values, int count, int columns, float[] outLow, float[] outHigh) {
        count = Math.max(0, Math.min(count, values.length));
        columns = Math.max(0, Math.min(columns, Math.min(outLow.length, outHigh.length)));
        if (count <= columns) {
            System.arraycopy(values, 0, outLow, 0, count);
            System.arraycopy(values, 0, outHigh, 0, count);
            return count;
        }
        for (int c = 0; c < columns; c++) {
            int from = (int) ((long) c * count / columns);
            int to = (int) ((long) (c + 1) * count / columns);
            float low = Float.NaN;
            float high = Float.NaN;
            for (int i = from; i < to; i++) {
                float value = values[i];
                if (!Float.isNaN(value)) {
                    if (Float.isNaN(low) || value < low) {
                        low = value;
                    }
                    if (Float.isNaN(high) || value > high) {
                        high = value;
                    }
                }
            }
            outLow[c] = low;
            outHigh[c] = high;
        }
        return columns;
    }

    public static boolean autoRange(float[] values, int count, float minSpan, float[] range) {
        return autoRange(values, values, count, minSpan, range);
    }

    /**
     * Spans the lowest low to the highest high, widens to at least |minSpan| around the centre,
     * then adds 8 % per side. Data 100..104 with minSpan 10 gives 97..107, then 96.2..107.8.
     * Returns false and 0..1 when nothing is real.
     */
    public static boolean autoRange(float[] low, float[] high, int count, float minSpan, float[] range) {
        float min = Float.NaN;
        float max = Float.NaN;
        for (int i = 0; i < Math.min(count, Math.min(low.length, high.length)); i++) {
            if (!Float.isNaN(low[i]) && (Float.isNaN(min) || low[i] < min)) {
                min = low[i];
            }
            if (!Float.isNaN(high[i]) && (Float.isNaN(max) || high[i] > max)) {
                max = high[i];
            }
        }
        if (Float.isNaN(min) || Float.isNaN(max)) {
            range[0] = 0;
            range[1] = 1;
            return false;
        }
        float deficit = Math.max(0, Math.abs(minSpan) - (max - min));
        float pad = deficit / 2;
        min -= pad;
        max += pad;
        // A single value with a zero minSpan would leave an empty range; value 5 becomes 4.5..5.5.
        if (max <= min) {
            min -= 0.5f;
            max += 0.5f;
        }
        float margin = (max - min) * RANGE_MARGIN;
        range[0] = min - margin;
        range[1] = max + margin;
        return true;
    }

    /**
     * Half-span for an axis centred on zero: the largest magnitude among real values, at least
     * |minHalfSpan|, plus 10 %; a peak of −30 gives 33.
     */
    public static float symmetricRange(float[] low, float[] high, int count, float minHalfSpan) {
        float extent = Math.abs(minHalfSpan);
        for (int i = 0; i < Math.min(count, Math.min(low.length, high.length)); i++) {
            if (!Float.isNaN(low[i])) {
                extent = Math.max(extent, Math.abs(low[i]));
            }
            if (!Float.isNaN(high[i])) {
                extent = Math.max(extent, Math.abs(high[i]));
            }
        }
        return extent * (1 + SYMMETRIC_MARGIN);
    }

    /**
     * Power uses 0 to 1.6 times the reference (FTP 250 gives 0..400); heart rate uses the model's
     * own scale. Only a side the data overshoots moves.
     */
    public static void zoneScale(ZoneModel zones, float dataMin, float dataMax, float[] range) {
        boolean power = zones.getKind() == ZoneModel.Kind.POWER;
        float min = power ? 0 : (float) zones.scaleStart();
        float max = power ? (float) zones.reference() * POWER_SCALE_TOP : (float) zones.scaleEnd();
        // The margin comes from the base span, so dataMax 450 on that power scale gives 450 + 12 =
        // 462.
        float margin = (max - min) * SCALE_GROWTH_MARGIN;
        if (!Float.isNaN(dataMin) && dataMin < min) {
            min = dataMin - margin;
        }
        if (!Float.isNaN(dataMax) && dataMax > max) {
            max = dataMax + margin;
        }
        range[0] = min;
        range[1] = max;
    }

    /**
     * An empty or inverted range or a NaN value yields 0; other results are clamped to 0..1.
     */
    public static float fraction(double value, double min, double max) {
        double range = max - min;
        if (range <= 0 || Double.isNaN(value)) {
            return 0;
        }
        return (float) Math.max(0, Math.min(1, (value - min) / range));
    }

    /**
     * Change relative to clearChange, clamped to −1..1.
     */
    public static float trendStrength(float change, float clearChange) {
        if (Float.isNaN(change) || clearChange <= 0) {
            return 0;
        }
        return Math.max(-1, Math.min(1, change / clearChange));
    }

    /**
     * Change 1 against clearChange 10 is 0.1, which counts as steady (0); −3 gives −0.3 and
     * returns −1.
     */
    public static int trendDirection(float change, float clearChange) {
        float strength = trendStrength(change, clearChange);
        if (Math.abs(strength) < STEADY_FRACTION) {
            return 0;
        }
        return strength > 0 ? 1 : -1;
    }

    public static String formatDuration(double seconds) {
        // NaN and negative input fail the comparison and show as zero.
        long total = seconds > 0 ? (long) Math.floor(seconds) : 0;
        if (total >= 3600) {
            // 3725 s shows as "1:02h"; below an hour, 125 s shows as "2:05".
            return String.format(Locale.getDefault(), "%d:%02dh", total / 3600, (total / 60) % 60);
        }
        return String.format(Locale.getDefault(), "%d:%02d", total / 60, total % 60);
    }

    public static long bucketEnd(long second, int bucketSeconds) {
        if (bucketSeconds <= 0) {
            throw new IllegalArgumentException("Bucket length must be positive: " + bucketSeconds);
        }
        // floorDiv keeps negative seconds in the right bucket: −1 with 10 s buckets ends at −1,
        // and 25 ends at 29.
        return Math.floorDiv(second, (long) bucketSeconds) * bucketSeconds + bucketSeconds - 1;
    }

    /**
     * Smallest step whose bars cover the window: 900 s over 60 bars gives 15; with no such step it
     * returns 600.
     */
    public static int bucketSeconds(int window, int maxBars) {
        maxBars = Math.max(1, maxBars);
        for (int candidate : BucketSteps) {
            if ((long) candidate * maxBars >= window) {
                return candidate;
            }
        }
        return BucketSteps[BucketSteps.length - 1];
    }

    public static int gradeBand(float grade) {
        if (Float.isNaN(grade)) {
            return GRADE_UNKNOWN;
        }
        if (grade >= VERY_STEEP_GRADE) {
            return GRADE_VERY_STEEP;
        }
        if (grade >= STEEP_GRADE) {
            return GRADE_STEEP;
        }
        if (grade >= GENTLE_GRADE) {
            return GRADE_GENTLE;
        }
        // Strictly between −3 % and 3 % is flat; −3 % and below is downhill.
        if (grade > -GENTLE_GRADE) {
            return GRADE_FLAT;
        }
        return GRADE_DOWNHILL;
    }

    public static String windowLabel(int seconds) {
        if (seconds < 60) {
            return String.format(Locale.getDefault(), "%d s", seconds);
        }
        if (seconds >= 3600 && seconds % 3600 == 0) {
            return String.format(Locale.getDefault(), "%d h", seconds / 3600);
        }
        // Other values round to whole minutes: 90 s shows as "2 min" and 5400 s as "90 min".
        return String.format(Locale.getDefault(), "%d min", Math.round(seconds / 60f));
    }
}
