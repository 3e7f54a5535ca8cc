package no.fenvavex.android.bikecomputer.dashboard.tiles;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The route the rider follows, as plain data: lengths along one track in metres from the
 * start. The state machine {@link State#NO_ROUTE} → {@link State#LOCATING} →
 * {@link State#ON_ROUTE} / {@link State#OFF_ROUTE} lets a tile tell "no route" from
 * "waiting for the first fix". The questions the tiles ask (fraction, left, ETA) and their
 * formatting live here in one place instead of per tile.
 */
public final class RouteProgress {
  /** Minimum start-to-finish separation for the route to exist. */
  private static final double MIN_LENGTH_METERS = 1d;

  private static final long MINUTE_MILLIS = 60_000L;
  private static final int MINUTES_PER_DAY = 24 * 60;

  public enum State { NO_ROUTE, LOCATING, ON_ROUTE, OFF_ROUTE }

  private double mStart;
  private double mEnd;
  private State mState = State.NO_ROUTE;
  private double mRider = Double.NaN;
  private double mGhost = Double.NaN;
  private double mOffRouteMeters = Double.NaN;
  private long mTimeToFinish = -1L;
  private long mArrivedAt = -1L;

  /**
   * (Re)set the route by its endpoint lengths. Ends closer than a meter mean no route.
   */
  public void setRoute(double startMeters, double endMeters) {
    forgetPositions();
    // The negated comparison also rejects NaN endpoints, and a 0.5 m route is no route. Positions,
    // estimate and arrival are forgotten first either way.
    if (!(endMeters - startMeters >= MIN_LENGTH_METERS)) {
      mState = State.NO_ROUTE;
      return;
    }
    mStart = startMeters;
    mEnd = endMeters;
    mState = State.LOCATING;
  }

  /** Forget the route. */
  public void clearRoute() {
    forgetPositions();
    mState = State.NO_ROUTE;
  }

  /** Where the rider stands, in meters from the start; clears any off-route notice and
   * re-arms arrival when the rider is back short of the end. */
  public void setRider(double meters) {
    // Ignored without a route. A NaN position keeps the last one.
    if (mState == State.NO_ROUTE || Double.isNaN(meters)) return;
    // Clamped into start..end, so done() and left() are never negative once a position is set;
    // before that they are NaN.
    mRider = clamp(meters);
    mOffRouteMeters = Double.NaN;
    // Any fix moves LOCATING or OFF_ROUTE to ON_ROUTE.
    mState = State.ON_ROUTE;
    if (mRider < mEnd) mArrivedAt = -1L;
  }

  /**
   * Note the arrival, so the destination freezes at the moment it was reached rather than
   * follow the rider. Stamps the first call only, while on route at the end; a rider
   * position short of the end re-arms it.
   */
  public void arrive(long arrivedEpochMillis) {
    // Because positions are clamped, the rider counts as at the end only at exactly mEnd.
    if (mState == State.ON_ROUTE && mRider >= mEnd && mArrivedAt < 0)
      mArrivedAt = arrivedEpochMillis;
  }

  /** True once the end was reached and stamped, until progress re-arms. */
  public boolean hasArrived() {
    return mArrivedAt >= 0;
  }

  /** The ghost's position in meters from the start. NaN is ignored. */
  public void setGhost(double meters) {
    if (mState == State.NO_ROUTE || Double.isNaN(meters)) return;
    mGhost = clamp(meters);
  }

  /** Time left to the finish in milliseconds.
   * Negative means unknown. */
  public void setTimeToFinish(long milliseconds) {
    if (mState == State.NO_ROUTE) return;
    mTimeToFinish = milliseconds;
  }

  /** The rider left the route: how far off, in meters. The time estimate is dropped. */
  public void setOffRoute(double meters) {
    if (mState == State.NO_ROUTE) return;
    // The last rider position is kept, so progress still reads while off route.
    mOffRouteMeters = meters;
    mTimeToFinish = -1L;
    mState = State.OFF_ROUTE;
  }

  // ---------------------------------------------------------------------------------------
  // State queries
  // ---------------------------------------------------------------------------------------

  public State state() {
    return mState;
  }

  public boolean hasRoute() {
    return mState != State.NO_ROUTE;
  }

  public double start() {
    return mStart;
  }

  public double length() {
    return hasRoute() ? mEnd - mStart : 0d;
  }

  public double riderDistance() {
    return mRider;
  }

  public double ghostDistance() {
    return mGhost;
  }

  public double offRouteMeters() {
    return mOffRouteMeters;
  }

  /** Distance already covered, meters. */
  public double done() {
    return mRider - mStart;
  }

  /** Distance left, meters. */
  public double left() {
    return mEnd - mRider;
  }

  /** Progress as a fraction 0..1, or NaN when there is no route or no position. */
  public double fraction() {
    return hasRoute() && !Double.isNaN(mRider) ? (mRider - mStart) / (mEnd - mStart) : Double.NaN;
  }

  /**
   * The estimated arrival instant in epoch milliseconds: now plus the time to finish
   * while on route, the frozen arrival time once it happened, -1 when there is no estimate.
   */
  public long eta(long nowMillis) {
    // A stamped arrival wins over the state, so the frozen time shows even off route.
    if (mArrivedAt >= 0) return mArrivedAt;
    return mState == State.ON_ROUTE && mTimeToFinish >= 0 ? mTimeToFinish + nowMillis : -1L;
  }

  // ---------------------------------------------------------------------------------------
  // Formatting
  // ---------------------------------------------------------------------------------------

  /** Kilometres, {@code "%.1f"} ("12.3", "0.5"). */
  public static String formatKilometres(double meters) {
    return String.format(Locale.getDefault(), "%.1f", meters / 1000d);
  }

  /** Remaining distance with unit: meters below a kilometre ("850 m"), else "%.1f km". */
  public static String formatDistance(double meters) {
    if (Math.abs(meters) < 1000d)
      return String.format(Locale.getDefault(), "%d m", Math.round(meters));
    return formatKilometres(meters) + " km";
  }

  /** Whole percent of the route done, floored ("%d %%": 59 at 0.599). */
  public static String formatPercent(double fraction) {
    return String.format(Locale.getDefault(), "%d %%", percentOf(fraction));
  }

  /** The whole percent {@link #formatPercent} shows; 0 when the fraction is unknown. */
  public static int percentOf(double fraction) {
    // NaN passes through min and max, and casting NaN to int gives 0, hence 0 for an unknown
    // fraction. Values outside 0..1 clamp to 0 or 100.
    return (int) Math.floor(Math.max(0d, Math.min(1d, fraction)) * 100d);
  }

  /**
   * A wall-clock time of day ("%02d:%02d", 24 h) in the given zone.
   */
  public static String formatClock(long epochMillis, TimeZone zone) {
    // getOffset takes the instant, so daylight saving applies. floorMod keeps the minute of day in
    // 0..1439 even before the epoch. With a +1 h offset, 23:30 UTC reads "00:30".
    final long local = Math.floorMod(
        Math.floorDiv(epochMillis + zone.getOffset(epochMillis), MINUTE_MILLIS),
        (long) MINUTES_PER_DAY);
    return String.format(Locale.getDefault(), "%02d:%02d", local / 60, local % 60);
  }

  private double clamp(double meters) {
    return Math.max(mStart, Math.min(mEnd, meters));
  }

  private void forgetPositions() {
    mRider = Double.NaN;
    mGhost = Double.NaN;
    mOffRouteMeters = Double.NaN;
    mTimeToFinish = -1L;
    mArrivedAt = -1L;
  }
}
