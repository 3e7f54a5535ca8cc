package no.fenvavex.android.bikecomputer.dashboard.data;

/**
 * Whole-training time spent in each zone.
 *
 * <p>Each sample accounts for one tick interval. Seconds are fractional so per-tick rounding
 * cannot drift over a long training.
 */
public class ZoneTimer {

    private final double[] mSeconds;

    /** @param zoneCount number of zones ([ZoneModel#count()]); must be positive. */
    public ZoneTimer(int zoneCount) {
        if (zoneCount <= 0) {
            throw new IllegalArgumentException("Zone count must be positive: " + zoneCount);
        }
        mSeconds = new double[zoneCount];
    }

    public int zoneCount() {
        return mSeconds.length;
    }

    /** Credit {@code seconds} more to {@code zone}. Out-of-range zones and
     * non-positive intervals are ignored. */
    public void add(int zone, double seconds) {
        // The negated comparison also rejects a NaN interval, not just zero or negative ones.
        if (zone < 0 || zone >= mSeconds.length || !(seconds > 0)) {
            return;
        }
        mSeconds[zone] += seconds;
    }

    /** The per-zone seconds, by zone index. */
    public double[] seconds() {
        // A copy is returned, so callers cannot alter the accumulated totals.
        return mSeconds.clone();
    }

    /**
     * Copy the per-zone seconds into {@code out}. Only the leading [min zone count] slots are
     * written.
     *
     * @return the number of leading slots written.
     */
    public int copyTo(double[] out) {
        // A shorter out truncates the zones, and a longer out keeps its tail unchanged.
        int n = Math.min(out.length, mSeconds.length);
        System.arraycopy(mSeconds, 0, out, 0, n);
        return n;
    }

    /** The total measured seconds across all zones. */
    public double total() {
        double sum = 0;
        for (double seconds : mSeconds) {
            sum += seconds;
        }
        return sum;
    }

    public void reset() {
        // Reset keeps the zone count, and only the totals return to zero.
        for (int i = 0; i < mSeconds.length; i++) {
            mSeconds[i] = 0;
        }
    }
}
