/*
 * Holds one fixed sample reading per sensor name, which SampleSeries also uses as the value each
 * generated series ends at. raw() is a plain lookup. get() resolves a dashboard tile: CLOCK reads
 * the current time of day, and other sensors are scaled by a factor picked from the tile's display
 * name unless they are in the stable set.
 */
package no.fenvavex.android.bikecomputer.dashboard;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SampleValues
{
    /**
     * Filled once by the static block and only read afterwards; keys are sensor names as strings.
     */
    private static final HashMap<String, Double> Values = new HashMap<>();

    /**
     * Sensors here keep their base value under any display suffix, so average, max and min tiles
     * of TEMPERATURE all show 18.5.
     */
    private static final Set<String> StableSensors = new HashSet<>(Arrays.asList(
            "TEMPERATURE",
            "HUMIDITY",
            "BAROMETRIC_PRESSURE",
            "BAROMETRIC_PRESSURE_AT_SEALEVEL",
            "GPS_SATELLITES",
            "GPS_ACCURACY",
            "BATTERY_CAPACITY",
            "BATTERY_CAPACITY_PERCENTAGE",
            "DEBUG_VALUE"));

    static
    {
        Values.put("HEARTRATE", 142d);
        Values.put("POWER", 235d);
        Values.put("POWER_ZERO", 235d);
        Values.put("PEDAL_POWER_BALANCE", 0.51);
        Values.put("GPS_SPEED", 9d);
        Values.put("WHEEL_SPEED", 9.1d);
        Values.put("CADENCE", 88d);
        Values.put("CADENCE_ZERO", 88d);
        Values.put("RUNNING_CADENCE", 172d);
        Values.put("GPS_ELEVATION", 412d);
        Values.put("BAROMETRIC_ELEVATION", 409d);
        Values.put("TRAINING_DISTANCE", 42370d);
        Values.put("LAP_DISTANCE", 8240d);
        Values.put("TRAINING_DURATION", 5025d);
        Values.put("LAP_DURATION", 757d);
        Values.put("TRAINING_ELAPSED_TIME", 5530d);
        Values.put("LAP_ELAPSED_TIME", 790d);
        Values.put("CALORIES", 1260d);
        Values.put("TRAINING_ELEVATION_GAIN", 684d);
        Values.put("TRAINING_ELEVATION_LOSS", 652d);
        Values.put("LAP_ELEVATION_GAIN", 128d);
        Values.put("LAP_ELEVATION_LOSS", 97d);
        Values.put("GRADE5", 0.042);
        Values.put("GRADE10", 0.038);
        Values.put("GRADE15", 0.035);
        Values.put("TEMPERATURE", 18.5);
        Values.put("HUMIDITY", 0.62);
        Values.put("BAROMETRIC_PRESSURE", 968d);
        Values.put("BAROMETRIC_PRESSURE_AT_SEALEVEL", 1016d);
        Values.put("GPS_SATELLITES", 14d);
        Values.put("GPS_ACCURACY", 4d);
        Values.put("GPS_BEARING", 245d);
        Values.put("BATTERY_CURRENT", 420d);
        Values.put("BATTERY_CAPACITY", 3150d);
        Values.put("BATTERY_TIME_LEFT", 19800d);
        Values.put("BATTERY_CAPACITY_PERCENTAGE", 78d);
        Values.put("STEP_COUNTER", 8420d);
        Values.put("DEBUG_VALUE", 1d);
        Values.put("GHOST_GAP", 42d);
        Values.put("VAM", 820d);
        Values.put("TRAINER_TARGET_POWER", 240d);
        Values.put("TRAINER_TARGET_GRADE", 0.045);
        Values.put("TRAINER_RESISTANCE", 12d);
        Values.put("POWER_TARGET_DELTA", -5d);   // a couple of percent below a 240 W target
        Values.put("POWER_PER_KG", 2.9d);
    }

    /** Returns one sensor's sample value with NO CLOCK and NO SCALING.
     *
     *  {@link #get(PageLayout.Tile)} is {@code raw(sensor) * displayFactor(display)} for sensors that are not stable. */
    public static Double raw(String sensor)
    {
        // A null name gives null without a lookup, and a name absent from the table also gives
        // null.
        return sensor != null ? Values.get(sensor) : null;
    }

    public static Double get(PageLayout.Tile tile)
    {
        // CLOCK has no table entry and is computed live, so its value changes between calls.
        if ("CLOCK".equals(tile.mSensor)) {
            return secondsOfDay();
        }
        Double value = Values.get(tile.mSensor);
        // Stable sensors show the same value under every display.
        if (value == null || StableSensors.contains(tile.mSensor)) {
            return value;
        }
        // Derive the sub-displays from the base value so the difference between them is visible.
        return value * displayFactor(tile.mDisplay);
    }

    private static double displayFactor(String display)
    {
        if (display == null)              return 1.0;
        // Suffixes are matched with endsWith: HEARTRATE at 142 gives about 130.6 under an AVERAGE
        // display, 187.4 under MAX and 78.1 under MIN, while null or any other display keeps the
        // factor at 1.
        if (display.endsWith("AVERAGE"))  return 0.92;
        if (display.endsWith("MAX"))      return 1.32;
        if (display.endsWith("MIN"))      return 0.55;
        return 1.0;
    }
    
    private static double secondsOfDay()
    {
        Calendar now = Calendar.getInstance();
        // Seconds since local midnight, so 14:05:09 gives 50709; the default time zone decides
        // which midnight.
        return now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
    }
}
