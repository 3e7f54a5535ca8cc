package no.fenvavex.android.bikecomputer.dashboard.tiles;

import java.util.HashMap;

import no.fenvavex.android.bikecomputer.History;

/**
 * The sensor look table: every sensor's track color, the finest scale span its view is designed for,
 * the change that counts as a real trend at the reference averaging span, and the mapping from a
 * sensor to the history that feeds its tiles. Pure data and pure functions.
 */
public final class SensorLook {

    private static final int NEUTRAL = 0xffe0e0e0;
    /** Averaging span the trend thresholds are calibrated for;
     * {@link #trendChange(int)} scales with the square root of the window relative to it. */
    public static final int TREND_REFERENCE_SECONDS = 30;

    public final int mColor;
    public final float mMinSpan;
    /** Trend threshold at the reference span, in the sensor's plain unit. */
    public final float mTrendChange;

    /**
     * Used for keys not in the table and for a null key.
     */
    private static final SensorLook Default = new SensorLook(NEUTRAL, 1f, .2f);
    /**
     * Filled only in the static block and read afterwards. Lookups are exact, case-sensitive key
     * matches.
     */
    private static final HashMap<String, SensorLook> Looks = new HashMap<>();

    static {
        final int HeartRate = 0xffff6b6b, Power = 0xffffd54f, Speed = 0xff4fc3f7, Cadence = 0xff81c784,
                Altitude = 0xffb0bec5, Weather = 0xffffab91;
        // Arguments: color, finest scale span, and trend change at the 30 s reference span, both
        // in the sensor's plain unit.
        put("HEARTRATE", HeartRate, 20f, 6f);
        put("POWER", Power, 120f, 40f);
        // The zero-including variants carry the same look as their base sensor, since
        // historySensor feeds POWER and CADENCE tiles from them.
        put("POWER_ZERO", Power, 120f, 40f);
        put("PEDAL_POWER_BALANCE", Power, .1f, .02f);
        put("CALORIES", Weather, 50f, 10f);
        put("GPS_SPEED", Speed, 2.2f, .8f);
        put("WHEEL_SPEED", Speed, 2.2f, .8f);
        put("TRAINING_DISTANCE", Speed, 500f, 100f);
        put("LAP_DISTANCE", Speed, 500f, 100f);
        put("CADENCE", Cadence, 30f, 8f);
        put("CADENCE_ZERO", Cadence, 30f, 8f);
        put("RUNNING_CADENCE", Cadence, 30f, 8f);
        put("STEP_COUNTER", Cadence, 100f, 20f);
        put("GPS_ELEVATION", Altitude, 20f, 6f);
        put("BAROMETRIC_ELEVATION", Altitude, 20f, 6f);
        put("TRAINING_ELEVATION_GAIN", Altitude, 20f, 6f);
        put("TRAINING_ELEVATION_LOSS", Altitude, 20f, 6f);
        put("LAP_ELEVATION_GAIN", Altitude, 20f, 6f);
        put("LAP_ELEVATION_LOSS", Altitude, 20f, 6f);
        put("VAM", Altitude, 300f, 150f);
        put("GRADE5", 0xfffdd835, .04f, .01f);
        put("GRADE10", 0xfffdd835, .04f, .01f);
        put("GRADE15", 0xfffdd835, .04f, .01f);
        put("TEMPERATURE", Weather, 1.5f, .1f);
        put("HUMIDITY", 0xff80deea, .05f, .01f);
        put("BAROMETRIC_PRESSURE", 0xff90caf9, 2f, .2f);
        put("BAROMETRIC_PRESSURE_AT_SEALEVEL", 0xff90caf9, 2f, .2f);
        put("GHOST_GAP", 0xffce93d8, 20f, 5f);
        put("TRAINER_TARGET_POWER", 0xffffe082, 120f, 40f);
        put("POWER_TARGET_DELTA", Power, 40f, 10f);
        put("POWER_PER_KG", Power, 1.5f, .5f);
        put("TRAINER_TARGET_GRADE", 0xfffff176, .04f, .01f);
        put("TRAINER_RESISTANCE", NEUTRAL, 10f, 2f);
        put("BATTERY_CAPACITY_PERCENTAGE", 0xffaed581, 5f, 1f);
        put("BATTERY_CURRENT", 0xffaed581, 100f, 50f);
        put("BATTERY_CAPACITY", 0xffaed581, 100f, 20f);
        put("GPS_SATELLITES", NEUTRAL, 5f, 1f);
        put("GPS_ACCURACY", NEUTRAL, 10f, 2f);
        put("GPS_BEARING", NEUTRAL, 90f, 20f);
    }

    private SensorLook(int color, float minSpan, float trendChange) {
        this.mColor = color;
        this.mMinSpan = minSpan;
        this.mTrendChange = trendChange;
    }

    private static void put(String sensorKey, int color, float minSpan, float trendChange) {
        Looks.put(sensorKey, new SensorLook(color, minSpan, trendChange));
    }

    /** The look for a sensor; the neutral look for sensors not in the table. */
    public static SensorLook of(String sensorKey) {
        final SensorLook look = sensorKey != null ? Looks.get(sensorKey) : null;
        return look != null ? look : Default;
    }

    /** The history's sensor feeding a display sensor's value tiles: POWER and CADENCE map to
     * their zero-including variants, everything else to itself. */
    public static History.SensorType historySensor(History.SensorType sensorType) {
        if (sensorType == History.SensorType.POWER) return History.SensorType.POWER_ZERO;
        if (sensorType == History.SensorType.CADENCE) return History.SensorType.CADENCE_ZERO;
        return sensorType;
    }

    /** The trend threshold for an averaging span: the calibrated {@link #mTrendChange}
     * scaled with the square root of the span. */
    public float trendChange(int windowSeconds) {
        // The window is at least 1 s, and the ratio is taken in double so short windows don't
        // truncate to zero. HEARTRATE's 6 at 30 s becomes 12 at 120 s (square root of 4) and about
        // 1.1 at 1 s.
        return mTrendChange * (float)Math.sqrt(Math.max(1, windowSeconds) / (double)TREND_REFERENCE_SECONDS);
    }
}
