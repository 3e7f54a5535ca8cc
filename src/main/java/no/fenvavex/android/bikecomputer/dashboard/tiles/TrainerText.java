/*
 * Formats trainer targets and power values for display, using the default locale and a true minus
 * sign for negatives.
 */
package no.fenvavex.android.bikecomputer.dashboard.tiles;

import java.util.Locale;

public final class TrainerText {
    public static final String NO_VALUE = "—";

    private static final String MINUS = "\u2212";

    private TrainerText() {
    }

    /**
     * mode 1 formats watts, mode 2 a whole-number percentage, and mode 3 a grade; mode 0, other
     * modes or a null target give NO_VALUE.
     */
    public static String target(int mode, Double target) {
        if (target == null || mode == 0) {
            return NO_VALUE;
        }
        switch (mode) {
            case 1:
                return watts(target);
            case 2:
                return String.format(Locale.getDefault(), "%.0f %%", target);
            case 3:
                return grade(target);
            default:
                return NO_VALUE;
        }
    }

    public static String watts(double watts) {
        return String.format(Locale.getDefault(), "%.0f W", watts);
    }

    public static String grade(double percent) {
        // Rounding before the sign test makes −0.04 show as "0.0 %" with no minus.
        percent = Math.round(percent * 10) / 10.0d;
        if (percent < 0) {
            return MINUS + String.format(Locale.getDefault(), "%.1f %%", -percent);
        }
        return String.format(Locale.getDefault(), "%.1f %%", Math.abs(percent));
    }

    /**
     * Rounds to whole watts; zero shows as "±0 W", −12.6 as "−13 W" and 4.4 as "+4 W".
     */
    public static String wattsDifference(double difference) {
        long rounded = Math.round(difference);
        if (rounded == 0) {
            return "±0 W";
        }
        return (rounded < 0 ? MINUS : "+") + Math.abs(rounded) + " W";
    }
}
