/*
 * Computes the figures for each tick of a ghost race from the ghost track, the ghost time, and the
 * rider's start time, distance and current time. These figures are the distance gap, the time
 * behind, the projected time to finish and the projected finish time. When the track reports the
 * rider's distance as finished, the result is cached. Later finished ticks reuse the cached time
 * behind and finish time, so those figures freeze. reset clears the cache, and restoreFinish puts
 * a saved one back.
 */
package no.fenvavex.android.bikecomputer.ghost;

/** Pure race state + per-tick arithmetic. Holds one piece of state:
 *  the cached final Result once the rider has finished. */
public final class GhostRace {

  public static final class Result {
    public final double mDistanceToGhost;
    public final long mTimeBehind;
    public final long mTimeToFinish;
    public final long mFinishTime;
    public final boolean mRiderFinished;

    public Result(
        double distanceToGhost,
        long timeBehind,
        long timeToFinish,
        long finishTime,
        boolean riderFinished
    ) {
      mDistanceToGhost = distanceToGhost;
      mTimeBehind = timeBehind;
      mTimeToFinish = timeToFinish;
      mFinishTime = finishTime;
      mRiderFinished = riderFinished;
    }
  }

  private Result mFinish;

  /** Time-axis helper. Positive = user behind ghost. */
  public static long timeBehind(long ghostSpotTime, long userSpotTime) {
    return ghostSpotTime - userSpotTime;
  }



  public void reset() {
    mFinish = null;
  }


  public Result finish() {
    return mFinish;
  }


  public void restoreFinish(Result result) {
    mFinish = result;
  }


  public Result update(
      GhostTrack track,
      long ghostT,
      long userStartTime,
      double metersRider,
      long userT
  ) {
    // The gap is positive when the ghost's distance at ghostT is greater than the rider's
    // distance.
    double dGap = track.distanceAtTime(ghostT) - metersRider;
    boolean finished = track.isFinished(metersRider);

    if (finished && mFinish != null) {
      return new Result(
          dGap,
          mFinish.mTimeBehind,
          0,
          mFinish.mFinishTime,
          true);
    }

    // Ghost times before the track start are clamped to the start time.
    long ghostSpotTime = Math.max(ghostT, track.startTime());
    long timeBehind = timeBehind(ghostSpotTime, userT);

    // projection
    long tracked = userT - userStartTime;
    long left = ghostT - userStartTime;
    long timeToFinish = -1;
    long finishTime = -1;

    // With no elapsed rider time, both projections keep -1. Otherwise, with start 0, userT 100 s,
    // ghostT 80 s and a track from 0 to 1000 s, multi is 0.8, timeToFinish is 720 s and finishTime
    // is 800 s.
    if (tracked > 0) {
      double multi = left / (double) tracked;
      timeToFinish = (long) Math.round(multi * (track.endTime() - userT));
      finishTime = (long) Math.round(multi * (track.endTime() - track.startTime()));
    }

    Result result = new Result(
        dGap,
        timeBehind,
        finished ? 0 : timeToFinish,
        finishTime,
        finished);

    if (finished) {
      mFinish = result;
    }

    return result;
  }
}
