package no.fenvavex.android.bikecomputer.dashboard.tiles;

import no.fenvavex.android.bikecomputer.dashboard.data.Series;

/**
 * A window of seconds copied out of one {@link Series}, with the decimation the bar tiles need —
 * as pure arithmetic: the caller brings the canvas and the geometry, never this. All buffers are
 * reused across loads, so refreshing a tile allocates nothing once the widest window was seen.
 */
public final class SeriesWindow {
  private float[] mValues = new float[0];
  private float[] mLow = new float[0];
  private float[] mHigh = new float[0];
  private float[] mRaw = new float[0];

  private int mCount;
  private int mColumns;

  /** Copy the window of a series into the shared buffers; returns the count read. */
  public int load(Series series, long nowEpochSeconds, int maxSeconds) {
    maxSeconds = Math.max(0, maxSeconds);
    // Grows only, so a later narrower window reuses the larger buffer.
    if (mValues.length < maxSeconds) mValues = new float[maxSeconds];
    mCount = series != null ? series.copyRange(nowEpochSeconds, maxSeconds, mValues) : 0;
    // Loading invalidates the previous decimation until decimate runs again; negate does the same.
    mColumns = 0;
    return mCount;
  }

  /**
   * As above, averaged over a trailing {@code smoothingSeconds}. Gaps are excluded from the
   * sum and the sample count, and a second without data stays a gap. 1 = raw.
   */
  public int load(Series series, long nowEpochSeconds, int maxSeconds, int smoothingSeconds) {
    smoothingSeconds = Math.max(1, smoothingSeconds);
    // Also covers a null series, which the plain load turns into a zero count.
    if (smoothingSeconds == 1 || series == null)
      return load(series, nowEpochSeconds, maxSeconds);
    maxSeconds = Math.max(0, maxSeconds);
    // Example: 60 seconds with 3-second smoothing read 62 raw seconds, and column 0 averages raw
    // 0..2.
    final int need = maxSeconds + smoothingSeconds - 1; // lookback for the first output columns
    if (mRaw.length < need) mRaw = new float[need];
    if (mValues.length < maxSeconds) mValues = new float[maxSeconds];
    series.copyRange(nowEpochSeconds, need, mRaw);
    double sum = 0;
    int valid = 0;
    for (int i = 0; i < need; i++) {
      if (!Float.isNaN(mRaw[i])) {
        sum += mRaw[i];
        valid++;
      }
      // Drop the sample leaving the window, so the sum covers exactly the newest smoothingSeconds
      // raw seconds. Gaps were never added, so they are not removed.
      if (i >= smoothingSeconds && !Float.isNaN(mRaw[i - smoothingSeconds])) {
        sum -= mRaw[i - smoothingSeconds];
        valid--;
      }
      final int column = i - (smoothingSeconds - 1);
      if (column >= 0)
        mValues[column] = Float.isNaN(mRaw[i]) ? Float.NaN : (float)(sum / valid);
    }
    mCount = maxSeconds;
    mColumns = 0;
    return mCount;
  }

  /** Negate the copied values in place (tiles drawing below the axis). */
  public void negate() {
    for (int i = 0; i < mCount; i++) mValues[i] = -mValues[i];
    mColumns = 0;
  }

  /**
   * Min/max decimate the loaded values onto {@link #columns()} columns (capped at the count).
   * Returns the column count.
   */
  public int decimate(int columns) {
    // Never more columns than values, and never negative.
    columns = Math.max(0, Math.min(columns, mCount));
    if (mLow.length < columns) {
      mLow = new float[columns];
      mHigh = new float[columns];
    }
    mColumns = TileMath.minMax(mValues, mCount, columns, mLow, mHigh);
    return mColumns;
  }

  public int count() {
    return mCount;
  }

  public int columns() {
    return mColumns;
  }

  /** The backing per-second values — only the first {@link #count()} slots are valid. */
  public float[] values() {
    return mValues;
  }

  /** The backing min/max column buffers — only the first {@link #columns()} slots are valid. */
  public float[] low() {
    return mLow;
  }

  public float[] high() {
    return mHigh;
  }

  /** The newest value, or NaN. */
  public float latest() {
    return mCount > 0 ? mValues[mCount - 1] : Float.NaN;
  }

  /** The mean of the present values, or NaN. */
  public float mean() {
    return mean(mCount);
  }

  /** The mean of the present values among the newest {@code seconds}, or NaN. */
  public float mean(int seconds) {
    double sum = 0;
    int samples = 0;
    // A span longer than the count means the whole load. NaN gaps count in neither the sum nor the
    // samples.
    for (int i = Math.max(0, mCount - seconds); i < mCount; i++) {
      if (!Float.isNaN(mValues[i])) {
        sum += mValues[i];
        samples++;
      }
    }
    return samples > 0 ? (float)(sum / samples) : Float.NaN;
  }

  /** The smallest present value, or NaN. */
  public float min() {
    float min = Float.NaN;
    for (int i = 0; i < mCount; i++) {
      if (!Float.isNaN(mValues[i]) && (Float.isNaN(min) || mValues[i] < min)) min = mValues[i];
    }
    return min;
  }

  /** The largest present value, or NaN. */
  public float max() {
    float max = Float.NaN;
    for (int i = 0; i < mCount; i++) {
      if (!Float.isNaN(mValues[i]) && (Float.isNaN(max) || mValues[i] > max)) max = mValues[i];
    }
    return max;
  }
}
