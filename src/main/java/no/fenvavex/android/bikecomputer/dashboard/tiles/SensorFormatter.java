package no.fenvavex.android.bikecomputer.dashboard.tiles;

import java.util.IllegalFormatException;
import java.util.Locale;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.helpers.TimeHelper;
import no.fenvavex.android.bikecomputer.ui.views.SensorValueView;

/**
 * Pure sensor-value logic: scaling and formatting a value with a {@link String#format} pattern
 * (or the special TIME/GAP patterns), and reading a
 * {@link SensorValueView.Display}-selected reading off a {@link History}.
 */
public class SensorFormatter {

    private static final String FALLBACK_FORMAT = "%.1f";
    public static final String NOT_AVAILABLE = "n/a";

    private final double mScale;
    private final String mFormat;
    private final boolean mFormatValid;

    public SensorFormatter(String format, double scale) {
        this.mScale = scale;
        // Null or empty means the fallback and counts as valid. Only a rejected pattern marks the
        // formatter invalid, and it still formats with the fallback.
        if (format == null || format.length() == 0) {
            this.mFormat = FALLBACK_FORMAT;
            this.mFormatValid = true;
        } else if (isValid(format)) {
            this.mFormat = format;
            this.mFormatValid = true;
        } else {
            this.mFormat = FALLBACK_FORMAT;
            this.mFormatValid = false;
        }
    }

    public boolean isFormatValid() {
        return mFormatValid;
    }

    public double scaled(double value) {
        return mScale * value;
    }

    /**
     * Scales and formats the value for display, or returns {@link #NOT_AVAILABLE} ("n/a")
     * for a null value.
     */
    public String format(Double value) {
        if (value != null) return format(value.doubleValue());
        return NOT_AVAILABLE;
    }

    /** The primitive form: like {@link #format(Double)} — NaN and infinite values read "n/a" —
     * without boxing. */
    public String format(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return NOT_AVAILABLE;
        final double scaled = this.scaled(value);
        // TIME and GAP are names, not patterns, so they are checked before String.format. The
        // scale is already applied.
        if ("TIME".equals(mFormat)) return TimeHelper.timeToString(scaled);
        if ("GAP".equals(mFormat)) return TimeHelper.gapToString(scaled);
        return String.format(Locale.getDefault(), mFormat, scaled);
    }

    /**
     * Scales and formats a change between two readings: TIME/GAP go through
     * {@link TimeHelper#gapToString}, everything else as a signed number with the sensor's
     * format. NaN and infinite values read "n/a".
     */
    public String formatChange(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return NOT_AVAILABLE;
        final double change = this.scaled(value);
        if ("TIME".equals(mFormat) || "GAP".equals(mFormat))
            return TimeHelper.gapToString(change);
        // The sign is written here and only the magnitude is formatted, so a negative change never
        // gets two signs; zero reads "+". With "%.0f", -3.4 reads "-3".
        return (change < 0 ? "-" : "+")
                + String.format(Locale.getDefault(), mFormat, Math.abs(change));
    }

    /**
     * Reads the value the given display mode points at off a history: live current, plus the
     * training and lap statistics; null for a missing history or display, or any other mode.
     */
    public static Double valueOf(History history, SensorValueView.Display display,
            History.Average average) {
        if (history == null || display == null) return null;
        switch (display) {
            case CURRENT: return history.getCurrent();
            case TRAINING_AVERAGE: return history.getTrainingAvg();
            case TRAINING_TOTAL: return history.getTrainingTotal();
            case TRAINING_MAX: return history.getTrainingMax();
            case TRAINING_MIN: return history.getTrainingMin();
            case LAP_AVERAGE: return history.getLapAvg();
            case LAP_TOTAL: return history.getLapTotal();
            case LAP_MAX: return history.getLapMax();
            case LAP_MIN: return history.getLapMin();
            // Only AVERAGE uses the average argument.
            case AVERAGE: return history.getAvg(average);
            default: return null;
        }
    }

    /** The special TIME/GAP patterns, or any pattern {@link String#format} accepts a single
     * {@code double} argument for. */
    private static boolean isValid(String format) {
        if ("TIME".equals(format) || "GAP".equals(format)) return true;
        try {
            // Probing with one double rejects patterns that need a second argument or a
            // non-numeric conversion. A pattern with no conversion passes, since extra arguments
            // are ignored. Locale.ROOT suffices because only the pattern is tested.
            String.format(Locale.ROOT, format, 1d);
            return true;
        } catch (IllegalFormatException e) {
            return false;
        }
    }
}
