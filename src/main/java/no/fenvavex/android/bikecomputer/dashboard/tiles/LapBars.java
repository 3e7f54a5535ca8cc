package no.fenvavex.android.bikecomputer.dashboard.tiles;

import no.fenvavex.android.bikecomputer.dashboard.data.LapAverages;

/**
 * The laps tile's bars as pure arithmetic: finished laps, the lap in progress, the vertical
 * scale and the versus-last-lap comparison. The colors stay in the tile.
 */
public final class LapBars {
  /** Margin below the lowest bar, as a fraction of its magnitude or the range. */
  private static final double FLOOR_MARGIN = 0.1;
  /** Headroom above the tallest bar, as a fraction of its magnitude or the range. */
  private static final double TOP_MARGIN = 0.02;

  private double[] mValues = new double[0];
  private int[] mNumbers = new int[0];

  private int mCount;
  private boolean mLive;
  private double mChangePercent = Double.NaN;
  private int mComparedLap;

  /**
   * Recompute the bars for a lap history. {@code inProgress} appends a current-lap bar — the
   * live tile always shows it (even empty: the spot where it fills in); otherwise only when
   * there is something to show. Keeps the {@code maxBars} most recent; the versus
   * comparison reaches back to the last finished lap with data, however far back that is.
   */
  public int update(LapAverages laps, boolean inProgress, int maxBars) {
    maxBars = Math.max(0, maxBars);
    if (mValues.length < maxBars) {
      mValues = new double[maxBars];
      mNumbers = new int[maxBars];
    }
    // State is reset before the null check, so a null history or zero maxBars leaves no bars and
    // no comparison. mLive still records inProgress but flags no bar while the count is zero.
    mCount = 0;
    mLive = inProgress;
    mChangePercent = Double.NaN;
    mComparedLap = 0;
    if (laps == null || maxBars == 0) return 0;

    final int finished = laps.finishedCount();
    final double current = laps.currentValue();
    // A current value without inProgress still adds a bar, but mLive stays false, so isInProgress
    // does not flag it.
    final boolean withCurrent = inProgress || !Double.isNaN(current);
    final int total = finished + (withCurrent ? 1 : 0);
    // Only the newest maxBars laps are kept: 10 finished plus a live lap with maxBars 8 gives
    // total 11, starting at index 3, so the bars show laps 4 to 11.
    for (int i = Math.max(0, total - maxBars); i < total; i++) {
      mValues[mCount] = i < finished ? laps.finishedValueAt(i) : current;
      mNumbers[mCount] = i + 1;
      mCount++;
    }
    compare(laps, finished, current);
    return mCount;
  }

  private void compare(LapAverages laps, int finished, double current) {
    // A NaN current lap gives no comparison, even when finished laps exist.
    if (Double.isNaN(current)) return;
    for (int lap = finished - 1; lap >= 0; lap--) {
      final double reference = laps.finishedValueAt(lap);
      if (Double.isNaN(reference)) continue;
      // A zero reference ends the search with no comparison rather than looking further back,
      // since the percentage would divide by zero.
      if (reference != 0d) {
        // Dividing by the magnitude keeps the sign on the direction of change: 210 against 200
        // gives +5, and -90 against -100 gives +10.
        mChangePercent = (current - reference) / Math.abs(reference) * 100d;
        mComparedLap = lap + 1;
      }
      return;
    }
  }

  public int count() {
    return mCount;
  }

  public double value(int bar) {
    return mValues[bar];
  }

  /** The lap number of the bar, 1-based. */
  public int number(int bar) {
    return mNumbers[bar];
  }

  /** True only for the bar of a lap that is still running. */
  public boolean isInProgress(int bar) {
    return mLive && bar == mCount - 1;
  }

  /** The newest bar's value (the in-progress lap when there is one), or NaN. */
  public double latestValue() {
    return mCount > 0 ? mValues[mCount - 1] : Double.NaN;
  }

  public int latestNumber() {
    return mCount > 0 ? mNumbers[mCount - 1] : 0;
  }

  /** How the current lap changed against the last finished lap with data, percent; NaN when
   * there is nothing to compare. */
  public double changePercent() {
    return mChangePercent;
  }

  /** The comparison lap's number, or zero. */
  public int comparedLap() {
    return mComparedLap;
  }

  /**
   * The vertical scale into {@code out[0]}..{@code out[1]}: the bars' range with a margin
   * below and headroom above, never empty. Returns false when there is no data to
   * scale to.
   */
  public boolean scale(double[] out) {
    double min = Double.NaN;
    double max = Double.NaN;
    for (int i = 0; i < mCount; i++) {
      final double value = mValues[i];
      if (Double.isNaN(value)) continue;
      if (Double.isNaN(min) || value < min) min = value;
      if (Double.isNaN(max) || value > max) max = value;
    }
    if (Double.isNaN(min)) return false;
    final double range = max - min;
    // Margins scale with the larger of the value's magnitude and the range: bars 200..250 give a
    // scale of 180..255.
    final double low = min - Math.max(Math.abs(min), range) * FLOOR_MARGIN;
    final double high = max + Math.max(Math.abs(max), range) * TOP_MARGIN;
    out[0] = low;
    // All-zero bars give low == high == 0, so the scale widens to 0..1. out needs at least two
    // slots.
    out[1] = high > low ? high : low + 1d;
    return true;
  }
}
