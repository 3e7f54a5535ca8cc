/*
 * Formats how long ago a timestamp was as short text: with one decimal under ten seconds, in whole
 * seconds under a minute, and as a clock-style duration beyond that. The millisecond variant
 * measures against wall-clock time and the nanosecond variant against
 * SystemClock.elapsedRealtimeNanos, so each needs a timestamp from the matching clock. A timestamp
 * of zero or below gives an empty string.
 */
package no.fenvavex.android.bikecomputer.helpers;

import android.os.SystemClock;

import java.util.Locale;

public class LastSeenHelper {
    public static String resolveLastSeenMillis(long timestamp) {
        if (timestamp > 0L) {
            // A timestamp later than now gives a negative value, which falls into the first
            // branch.
            double lastSeen = (System.currentTimeMillis() - timestamp) * 1e-3;

            if (lastSeen < 10.0) {
                return String.format(Locale.getDefault(), "%.1f s", lastSeen);
            } else if (lastSeen < 60.0) {
                return String.format(Locale.getDefault(), "%.0f s", lastSeen);
            } else {
                // Example: 75.4 s rounds to 75 and prints as 00:01:15.
                int totalSecs = (int) Math.round(lastSeen);
                return resolveDuration(totalSecs);
            }
        } else {
            return "";
        }
    }

    public static String resolveLastSeenNanos(long timestamp) {
        if (timestamp > 0L) {
            double lastSeen = (SystemClock.elapsedRealtimeNanos() - timestamp) * 1e-9;

            if (lastSeen < 10.0) {
                return String.format(Locale.getDefault(), "%.1f s", lastSeen);
            } else if (lastSeen < 60.0) {
                return String.format(Locale.getDefault(), "%.0f s", lastSeen);
            } else {
                int totalSecs = (int) Math.round(lastSeen);
                return resolveDuration(totalSecs);
            }
        } else {
            return "";
        }
    }

    /**
     * Example: 90061 s is 1 day, 1 h, 1 min and 1 s, and prints as 1.01:01:01. Without whole days
     * the day part is left out. Negative input gives an empty string.
     */
    public static String resolveDuration(long totalSecs) {
        if (totalSecs >= 0) {
            long seconds = totalSecs % 60;
            long minutes = ((totalSecs / 60) % 60);
            long hours = ((totalSecs / 3600) % 24);
            long days = (totalSecs / 86400);
            if (days == 0) {
                return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
            } else {
                return String.format(Locale.getDefault(), "%d.%02d:%02d:%02d", days, hours, minutes, seconds);
            }
        } else {
            return "";
        }
    }

    public static String resolveDurationApprox(long totalSecs) {
        if (totalSecs >= 0) {
            // The division is done on integers before the result becomes a double, so each unit is
            // truncated, and > 2 needs at least three whole units. Example: 200000 s truncates to
            // 2 days, which is not above 2, so it prints as 55 hours.
            double days = totalSecs / 86400L;
            if (days > 2)
                return String.format(Locale.getDefault(), "%.0f days", days);

            double hours = totalSecs / 3600L;
            if (hours > 2)
                return String.format(Locale.getDefault(), "%.0f hours", hours);

            double minutes = totalSecs / 60L;
            if (minutes > 2)
                return String.format(Locale.getDefault(), "%.0f minutes", minutes);

            return String.format(Locale.getDefault(), "%d seconds", totalSecs);
        } else {
            return "";
        }
    }
}
