package no.fenvavex.android.bikecomputer.dashboard.tiles;

/**
 * The target tolerance rule: a value matching its target within the tolerance reads as on
 * target, within two tolerances as near, further off as far, in either direction. The
 * tolerance is 5 % of the target, with a floor so a zero target still has a band.
 */
public final class TargetBand {
  private TargetBand() {}

  /** Tolerance as a fraction of the target. */
  public static final double TOLERANCE_FRACTION = 0.05;
  /** The smallest tolerance — a zero target must be hittable. */
  public static final double MIN_TOLERANCE = 10;
  /** Half of the vertical scale, in tolerances. */
  private static final double SCALE_BANDS = 4;
  /** ...but at least this much, in target units (a zero target must still draw a scale). */
  private static final double MIN_SCALE_HALF = 50;

  public enum Zone { BELOW_FAR, BELOW, ON_TARGET, ABOVE, ABOVE_FAR;
    /** The outer zones. */
    public boolean isFar() {
      return this == BELOW_FAR || this == ABOVE_FAR;
    }
  }

  /** How far a value may stray and still read as on target, in target units. */
  public static double tolerance(double target) {
    // Target 300 gives 15, and target 100 gives 5, raised to the floor of 10. A negative target
    // uses its magnitude.
    return Math.max(MIN_TOLERANCE, Math.abs(target) * TOLERANCE_FRACTION);
  }

  /** Where the value stands against the target. */
  public static Zone zoneOf(double value, double target) {
    final double delta = value - target;
    final double tolerance = tolerance(target);
    // Bounds are inclusive: against 300, a value of 315 is still on target, 330 is near, and 331
    // is far.
    if (Math.abs(delta) <= tolerance) return Zone.ON_TARGET;
    if (Math.abs(delta) <= 2 * tolerance) return delta < 0 ? Zone.BELOW : Zone.ABOVE;
    return delta < 0 ? Zone.BELOW_FAR : Zone.ABOVE_FAR;
  }

  /** Half the vertical scale's height around the target. */
  private static double scaleHalf(double target) {
    // For 300: max(50, 60) is 60, a 240..360 scale. For 0: 0..50.
    return Math.max(MIN_SCALE_HALF, tolerance(target) * SCALE_BANDS);
  }

  /** The vertical scale's bottom end (clamped at zero). */
  public static double scaleLow(double target) {
    return Math.max(0, target - scaleHalf(target));
  }

  public static double scaleHigh(double target) {
    return target + scaleHalf(target);
  }

  /** The value's height on the scale, 0 = bottom, 1 = top; 0.5 for an empty scale. */
  public static float fraction(double value, double target) {
    final double low = scaleLow(target);
    final double high = scaleHigh(target);
    // Happens for a target negative enough that the low end, clamped to zero, lies above the high
    // end.
    if (high <= low) return 0.5f;
    // Values outside the scale pin to 0 or 1.
    return (float)Math.max(0, Math.min(1, (value - low) / (high - low)));
  }
}
