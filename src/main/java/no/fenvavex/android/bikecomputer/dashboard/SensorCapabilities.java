package no.fenvavex.android.bikecomputer.dashboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.ui.views.SensorValueView;

/**
 * Which {@link SensorValueView.Display} displays make sense for a sensor, and the fixed palette of
 * rolling-average windows the {@code days} picker should offer.
 */
public final class SensorCapabilities {

    /** Sensors that keep a time series, and therefore have history-derived numbers to show. */
    private static final Set<String> HistorySensors = new HashSet<>(Arrays.asList(
            "WHEEL_SPEED", "HEARTRATE", "CADENCE", "CADENCE_ZERO", "POWER", "POWER_ZERO",
            "PEDAL_POWER_BALANCE", "GPS_SPEED", "GPS_ELEVATION",
            "BAROMETRIC_PRESSURE", "BAROMETRIC_PRESSURE_AT_SEALEVEL", "BAROMETRIC_ELEVATION",
            "TEMPERATURE", "HUMIDITY", "CALORIES"));

    private SensorCapabilities() {
    }

    /** Whether {@code sensorId} keeps a history, and can therefore show training/lap/average. */
    public static boolean hasHistory(String sensorId) {
        // A null id counts as a sensor without history, so it is offered only the current value.
        return sensorId != null && HistorySensors.contains(sensorId);
    }

    /**
     * The displays that make sense for {@code sensorId}, as {@link SensorValueView.Display} names,
     * in declaration order. A sensor without history can only ever show its current value.
     */
    public static List<String> displaysFor(String sensorId) {
        List<String> result = new ArrayList<>();
        // The list is built fresh on each call, so callers may change it without affecting the
        // next call.
        if (!hasHistory(sensorId)) {
            result.add(SensorValueView.Display.CURRENT.name());
            return result;
        }
        // Every Display is included, CURRENT among them, so a new Display value is offered to
        // every history sensor at once.
        for (SensorValueView.Display display : SensorValueView.Display.values()) {
            result.add(display.name());
        }
        return result;
    }

    /** Whether {@code display} is meaningful for {@code sensorId}. */
    public static boolean supportsDisplay(String sensorId, String display) {
        // The match is on the exact, case-sensitive enum name, and the list is rebuilt for each
        // check.
        return displaysFor(sensorId).contains(display);
    }

    /** The rolling-average windows offered by the {@code days} picker, in seconds. */
    public static int[] averageWindows() {
        // The count and order follow History.Average's declaration order, so reordering that enum
        // reorders the picker.
        History.Average[] values = History.Average.values();
        int[] seconds = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            seconds[i] = values[i].mSeconds;
        }
        return seconds;
    }

    /** Human name for a display; unknown displays are returned as given. */
    public static String displayName(String display) {
        // Switching on a null string throws NullPointerException. The cases must match the Display
        // enum names exactly.
        switch (display) {
            case "CURRENT": return "Current";
            case "TRAINING_AVERAGE": return "Training average";
            case "TRAINING_TOTAL": return "Training total";
            case "TRAINING_MAX": return "Training max";
            case "TRAINING_MIN": return "Training min";
            case "LAP_AVERAGE": return "Lap average";
            case "LAP_TOTAL": return "Lap total";
            case "LAP_MAX": return "Lap max";
            case "LAP_MIN": return "Lap min";
            case "AVERAGE": return "Rolling average";
            default: return display;
        }
    }
}
