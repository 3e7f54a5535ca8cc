/*
 * Chooses one of three distance sources for a ghost race and turns that source's inputs into a
 * distance. All methods are static and keep no state.
 */
package no.fenvavex.android.bikecomputer.ghost;

/** Decides which stream to believe about distance
 *  while a ghost race is active. */
public final class GhostDistanceSource {

  public enum Source {
    LOCATION,
    COURSE,
    TRAINING
  }

  private GhostDistanceSource() {}

  /**
   * GPS always wins; COURSE needs a nonzero ghost id that equals the course id and a non-null
   * course distance, otherwise TRAINING.
   */
  public static Source of(
      boolean usesGps,
      long courseTrainingId,
      Double courseDistance,
      long ghostTrainingId
  ) {
    if (usesGps) {
      return Source.LOCATION;
    }
    boolean pairedCourse = ghostTrainingId != 0L
        && courseTrainingId == ghostTrainingId
        && courseDistance != null;
    return pairedCourse ? Source.COURSE : Source.TRAINING;
  }

  /**
   * For TRAINING with trackStart 200 and running distance 350 this gives 550, or 200 when not
   * running; LOCATION returns NaN.
   */
  public static double distance(
      Source source,
      Double courseDistance,
      boolean trainingRunning,
      Double trainingDistance,
      double trackStart
  ) {
    switch (source) {
      case COURSE:    return (courseDistance != null ? courseDistance : trackStart);
      case TRAINING:  return trackStart + (trainingRunning && trainingDistance != null ? trainingDistance : 0);
      default:        return Double.NaN;
    }
  }

  /**
   * Racing is refused only when GPS is used and there is no track.
   */
  public static boolean canRace(boolean hasTrack, boolean usesGps) {
    return hasTrack || !usesGps;
  }
}
