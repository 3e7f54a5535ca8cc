package no.fenvavex.android.bikecomputer.dashboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.dashboard.zones.ZoneModel;

/**
 * The styles a tile can be drawn in. Styles with a default window read a trailing window of
 * seconds, and {@link #window} resolves the one to render.
 */
public enum TileStyle {
    /**
     * Arguments in order: id, display name, default window in seconds (0 for none), preferred
     * span, whether a zone kind is required, and whether a second sensor is drawn.
     */
    VALUE("value", "Value", 0, 1, false, false),
    SPARKLINE("sparkline", "Sparkline", 300, 1, false, false),
    TREND("trend", "Trend", 30, 1, false, false),
    RANGE("range", "Ride range", 0, 1, false, false),
    ZONEBAR("zonebar", "Zone bar", 0, 1, true, false),
    GAUGE("gauge", "Gauge", 0, 1, false, false),
    CHART("chart", "Chart", 300, 2, false, true),
    BARS("bars", "Bars", 600, 2, false, false),
    ZONETIME("zonetime", "Time in zone", 0, 2, true, false),
    LAPS("laps", "Laps", 0, 2, false, false);

    /** The longest trailing window a tile can show, in seconds (an hour). */
    public static final int MAX_WINDOW_SECONDS = 3600;

    /** The virtual sensor behind the ghost time-gap readout. */
    private static final String GhostGapSensor = "GHOST_GAP";

    /** The chart window a ghost gap opens to, in seconds. */
    private static final int GHOST_GAP_CHART_WINDOW = 30 * 60;

    /**
     * Every style except VALUE rejects these sensors, as supports() checks this set before
     * anything else.
     */
    private static final Set<String> ValueOnlySensors = new HashSet<>(Arrays.asList(
            "CLOCK",
            "TRAINING_DURATION", "TRAINING_ELAPSED_TIME",
            "LAP_DURATION", "LAP_ELAPSED_TIME",
            "BATTERY_TIME_LEFT", "LOCATION", "LOCATION_ADDRESS",
            // Running totals.
            "TRAINING_DISTANCE", "LAP_DISTANCE", "CALORIES", "STEP_COUNTER",
            "TRAINING_ELEVATION_GAIN", "TRAINING_ELEVATION_LOSS",
            "LAP_ELEVATION_GAIN", "LAP_ELEVATION_LOSS"));

    /* Cadence sensors a gauge may draw even though they have no zone kind. */
    private static final Set<String> BandedCadenceSensors = new HashSet<>(Arrays.asList("CADENCE", "CADENCE_ZERO"));

    public final String mId;
    public final String mName;
    /* The window the style opens to, in seconds, or 0 where it reads no window at all. */
    public final int mDefaultWindow;
    public final int mPreferredSpan;
    /* Whether the style only applies to sensors with a zone kind. */
    public final boolean mNeedsZones;
    public final boolean mUsesSecondSensor;

    TileStyle(String id, String name, int defaultWindowSeconds, int preferredSpan, boolean needsZones,
              boolean usesSecondSensor) {
        mId = id;
        mName = name;
        mDefaultWindow = defaultWindowSeconds;
        mPreferredSpan = preferredSpan;
        mNeedsZones = needsZones;
        mUsesSecondSensor = usesSecondSensor;
    }

    /** The style with the given id, or {@link #VALUE} when none matches. */
    public static TileStyle fromId(String id) {
        for (final TileStyle style : values()) {
            // A null id matches nothing here, so it falls back to VALUE like any unknown id.
            if (style.mId.equals(id)) return style;
        }
        return VALUE;
    }

    public static boolean isKnown(String id) {
        for (final TileStyle style : values()) {
            if (style.mId.equals(id)) return true;
        }
        return false;
    }

    public boolean hasWindow() {
        return mDefaultWindow > 0;
    }

    /**
     * The presets the window chooser offers, in seconds: none for a style that reads no window,
     * shorter presets for {@link #TREND}, and the same otherwise.
     */
    public int[] windowOptions() {
        if (!hasWindow()) return new int[0];
        // TREND offers 10 s to 5 min; the other windowed styles offer 1 min to 1 h, and the last
        // preset equals MAX_WINDOW_SECONDS.
        if (this == TREND) return new int[] {10, 30, 60, 120, 300};
        return new int[] {1 * 60, 2 * 60, 5 * 60, 10 * 60, 30 * 60, 60 * 60};
    }

    /**
     * The window a new tile of this style opens to: the style's default, except for a
     * {@link #CHART} of the ghost time gap.
     */
    public int defaultWindow(String sensor) {
        if (this == CHART && GhostGapSensor.equals(sensor)) return GHOST_GAP_CHART_WINDOW;
        return mDefaultWindow;
    }

    /** The window to render: the tile's own, capped, or the style's default where unset. */
    public int window(int tileWindowSeconds, String sensor) {
        // A style without a window renders none, whatever the tile asks for.
        if (!hasWindow()) return 0;
        // Zero or negative means unset. For example, a CHART of the ghost gap left unset renders
        // 1800 s, and a tile set to 7200 renders 3600.
        if (tileWindowSeconds <= 0) return defaultWindow(sensor);
        return Math.min(tileWindowSeconds, MAX_WINDOW_SECONDS);
    }

    public boolean supports(String sensor) {
        // VALUE accepts any sensor, even null, so stylesFor() never returns an empty list.
        if (this == VALUE) return true;
        if (sensor == null || ValueOnlySensors.contains(sensor)) return false;
        if (mNeedsZones) return ZoneModel.kindOf(sensor) != null;
        // A gauge needs bounds: a zone kind, or a cadence sensor.
        if (this == GAUGE) return ZoneModel.kindOf(sensor) != null || BandedCadenceSensors.contains(sensor);
        return true;
    }

    /**
     * Whether the style can show the given sensor alongside a second one.
     *
     * @param sensor The sensor to pair.
     */
    public boolean pairs(String sensor) {
        // Only CHART sets mUsesSecondSensor. The ghost gap is excluded on either side, because
        // secondSensorsFor() runs each candidate through this check as well.
        return mUsesSecondSensor && sensor != null
                && !GhostGapSensor.equals(sensor) && supports(sensor);
    }

    /**
     * The sensors the second side of a pair may be, in enum order: the other sensors the style
     * could pair, minus the first one. Empty when the given sensor cannot be paired.
     *
     * @param sensor The first sensor of the pair.
     */
    public List<String> secondSensorsFor(String sensor) {
        final List<String> sensors = new ArrayList<>();
        if (!this.pairs(sensor)) return sensors;

        for (final History.SensorType type : History.SensorType.values()) {
            final String name = type.name();
            // A pair never repeats its first sensor.
            if (name.equals(sensor)) continue;
            if (this.pairs(name)) sensors.add(name);
        }
        return sensors;
    }

    /**
     * The styles fit for a sensor, in enum order: VALUE always, the others as {@link #supports}
     * allows.
     */
    public static List<TileStyle> stylesFor(String sensor) {
        final List<TileStyle> styles = new ArrayList<>();
        for (final TileStyle style : values()) {
            if (style.supports(sensor)) styles.add(style);
        }
        return styles;
    }
}
