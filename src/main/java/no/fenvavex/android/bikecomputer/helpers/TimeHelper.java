package no.fenvavex.android.bikecomputer.helpers;

import java.util.Locale;

/**
 * Formats second values for display. Pure functions, no Android dependencies beyond formatting.
 */
public class TimeHelper {

    /**
     * Rounds the given seconds to the nearest integer and formats as "hh:mm:ss", dropping whole days.
     */
    public static String timeToString(double timeInSeconds) {
        // Days are computed only to be discarded: 90061.4 s rounds to 90061, which is 1 day
        // 01:01:01 and shows "01:01:01".
        int time = (int) Math.round(timeInSeconds);

        int days = time / (3600 * 24);
        time -= (days * 3600 * 24);
        int hours = time / 3600;
        time -= (hours * 3600);
        int minutes = time / 60;
        time -= (minutes * 60);
        int seconds = time;

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Formats the given seconds to a string showing the time gap in a human
     * readable format.
     *
     * @param time The time in second.
     * @return Returns the formatted string.
     */
    public static String gapToString(double time) {
        // Zero shows as "+". Fractions are floored on the magnitude: -75.9 gives 75 s, shown
        // "-01:15".
        String sign = (time >= 0) ? "+" : "-";
        long seconds = (long) Math.floor(Math.abs(time));

        long seconds2 = seconds % 60;
        long minutes2 = (seconds / 60) % 60;
        // Hours are not capped at 24, and the hours field appears only when non-zero: 3725 s shows
        // "+01:02:05".
        long hours2 = (seconds / 60) / 60;

        if (hours2 == 0) {
            return String.format(Locale.getDefault(), "%s%02d:%02d", sign, minutes2, seconds2);
        }

        return String.format(Locale.getDefault(), "%s%02d:%02d:%02d", sign, hours2, minutes2, seconds2);
    }

    /**
     * Rounds the given seconds to the nearest integer and formats as "dd:hh:mm:ss" for times of at least one day, or "hh:mm:ss" below that.
     *
     * @param timeInSeconds The duration in seconds.
     * @return Returns the formatted string.
     */
    public static String durationToString(double timeInSeconds) {
        // Rounded before the one-day check: 86399.6 becomes 86400 and shows "1:00:00:00"; 90061
        // shows "1:01:01:01".
        int totalSeconds = (int) Math.round(timeInSeconds);
        int time = totalSeconds;

        int days = time / (3600 * 24);
        time -= (days * 3600 * 24);
        int hours = time / 3600;
        time -= (hours * 3600);
        int minutes = time / 60;
        time -= (minutes * 60);
        int seconds = time;

        if (totalSeconds < (3600 * 24)) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(Locale.getDefault(), "%d:%02d:%02d:%02d", days, hours, minutes, seconds);
    }

}
