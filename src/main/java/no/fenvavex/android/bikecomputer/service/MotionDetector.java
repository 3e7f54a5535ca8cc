/*
 * Decides from sensor readings whether the athlete is moving; any reading may be null and counts
 * only when strictly above its threshold. On-foot profiles rely on running cadence alone. Other
 * GPS profiles use speed, others wheel speed, and cadence or power above threshold also count.
 */
package no.fenvavex.android.bikecomputer.service;

import no.fenvavex.android.bikecomputer.helpers.SportProfile;

public final class MotionDetector {

    public static final double MIN_SPEED = 0.5;
    public static final double MIN_CADENCE = 10;
    public static final double MIN_RUNNING_CADENCE = 20;
    public static final double MIN_POWER = 10;

    private MotionDetector() {
    }

    public static boolean isMoving(SportProfile sportProfile,
                                   Double speed, Double wheelSpeed,
                                   Double cadence, Double power,
                                   Double runningCadence) {
        if (sportProfile.mMotion == SportProfile.Motion.ON_FOOT)
            return runningCadence != null && runningCadence > MIN_RUNNING_CADENCE;

        if (sportProfile.mUsesGps) {
            if (speed != null && speed > MIN_SPEED)
                return true;
        }
        else if (wheelSpeed != null && wheelSpeed > MIN_SPEED)
            return true;

        // For example, GPS speed 0.3 with cadence 12 still counts as moving.
        if (cadence != null && cadence > MIN_CADENCE)
            return true;

        if (power != null && power > MIN_POWER)
            return true;

        return false;
    }
}
