package no.fenvavex.android.bikecomputer.dashboard.tiles;

import no.fenvavex.android.bikecomputer.dashboard.data.Series;
import no.fenvavex.android.bikecomputer.dashboard.zones.ZoneModel;

/**
 * The history tiles' bars as pure arithmetic: reduce the second stream to one value per bar
 * (how to reduce is the {@link TileMath#bucket} choice) and classify each bar
 * against the active zones — the caller brings the canvas, never the classification.
 */
public final class BucketBars {
  private float[] mSeconds = new float[0];
  private float[] mValues = new float[0];
  private int[] mZones = new int[0];

  private int mCount;

  /**
   * Recompute the bars for a window of {@code bars} bars of {@code secondsPerBucket} seconds,
   * ending at the bucket boundary of {@code nowEpochSeconds}; {@code zones} may be null
   * (no classification: every bar gets -1). Returns the bucket count; zero without a series
   * or bars.
   */
  public int update(Series series, long nowEpochSeconds, int secondsPerBucket,
      int bars, ZoneModel zones) {
    // Negative bar counts act as zero, so no buffer below gets a negative size.
    bars = Math.max(0, bars);
    // Seconds to copy from the series: for example, 12 bars of 300 s read 3600 seconds.
    final int seconds = bars * secondsPerBucket;
    // Buffers only grow and are reused. mZones always grows together with mValues, so both hold at
    // least bars slots.
    if (mSeconds.length < seconds) mSeconds = new float[seconds];
    if (mValues.length < bars) {
      mValues = new float[bars];
      mZones = new int[bars];
    }
    // The buffers are sized before this early exit, so a later call with a series reuses them.
    if (series == null || bars == 0) {
      mCount = 0;
      return 0;
    }
    final long end = TileMath.bucketEnd(nowEpochSeconds, secondsPerBucket);
    final int read = series.copyRange(end, seconds, mSeconds);
    mCount = TileMath.bucket(mSeconds, read, mValues, bars);
    // A NaN bar (a bucket without data) and a null zone model both give zone -1.
    for (int i = 0; i < mCount; i++)
      mZones[i] = zones == null || Float.isNaN(mValues[i]) ? -1 : zones.zoneOf(mValues[i]);
    return mCount;
  }

  public int count() {
    return mCount;
  }

  /** The backing bar values — only the first {@link #count()} slots are valid. */
  public float[] values() {
    return mValues;
  }

  public float value(int bar) {
    return mValues[bar];
  }

  /** The bar's zone index, or -1. */
  public int zone(int bar) {
    return mZones[bar];
  }

  /** The smallest bar, or NaN when the span holds no data. */
  public float min() {
    // NaN bars are skipped, and the first present bar seeds the minimum; max() works the same way.
    float min = Float.NaN;
    for (int i = 0; i < mCount; i++) {
      if (!Float.isNaN(mValues[i]) && (Float.isNaN(min) || mValues[i] < min)) min = mValues[i];
    }
    return min;
  }

  /** The largest bar, or NaN when the span holds no data. */
  public float max() {
    float max = Float.NaN;
    for (int i = 0; i < mCount; i++) {
      if (!Float.isNaN(mValues[i]) && (Float.isNaN(max) || mValues[i] > max)) max = mValues[i];
    }
    return max;
  }
}
