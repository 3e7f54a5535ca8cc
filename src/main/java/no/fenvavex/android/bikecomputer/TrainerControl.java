/*
 * Integer constants in three groups: trainer connection state, control mode and control source.
 * Each group starts at 0 for its idle value, which is the default in TrainerStatus.
 */
package no.fenvavex.android.bikecomputer;

public class TrainerControl {
    // Trainer states
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONTROLLING = 2;
    public static final int STATE_REFUSED = 3;

    // Trainer control modes
    public static final int MODE_FREE = 0;
    public static final int MODE_TARGET_POWER = 1;
    public static final int MODE_TARGET_RESISTANCE = 2;
    public static final int MODE_SIM_GRADE = 3;

    // Trainer sources
    public static final int SOURCE_NONE = 0;
    public static final int SOURCE_MANUAL = 1;
    public static final int SOURCE_COURSE = 2;
    public static final int SOURCE_WORKOUT = 3;
}
