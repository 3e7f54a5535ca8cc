package no.fenvavex.android.bikecomputer.ghost;

/** Callback interface for GhostRider. */
public interface GhostListener {

  /**
   * Both ghost views clear their displayed values here, whatever the flag says.
   */
  void onGhostEnabled(boolean isEnabled);
  void onGhostPosition(GhostRecord ghostPosition);
  void onUserPosition(GhostRecord userPosition);

  /** The ghost is in range of the user. */
  void onGhostInRange(
      double distanceToGhost,
      long timeBehind,
      long timeLeft,
      long finishTime
  );

  /** The ghost is not in range of the user; the distance is the
   *  euclidean distance. */
  void onGhostOutOfRange(double distance);

}
