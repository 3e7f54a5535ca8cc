package no.fenvavex.android.bikecomputer.dashboard.zones;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.helpers.HeartRateZoneHelper;
import no.fenvavex.android.bikecomputer.helpers.UserHelper;
import no.fenvavex.android.bikecomputer.sql.DbUser;

/**
 * Training zones expressed as value bands with a name and a colour for each zone. A ZoneModel remembers the inputs
 * that built it: as long as the user's settings are unchanged, the existing model is valid.
 */
public class ZoneModel {
    public enum Kind {
        HEART_RATE,
        POWER
    }

    // Upper bounds of the lower power zones as fractions of FTP.
    private static final double[] PowerThresholds = {0.55, 0.75, 0.90, 1.05, 1.20, 1.50};
    private static final String[] PowerNames = {"Recovery", "Endurance", "Tempo", "Threshold", "VO2max", "Anaerobic",
            "Neuromuscular"};
    /**
     * Zones past the fifth reuse the last colour.
     */
    private static final int[] HeartRateColors = {0xFF9E9E9E, 0xFF42A5F5, 0xFF66BB6A, 0xFFFFA726, 0xFFEF5350};
    /**
     * One colour per power name, which is one more than PowerThresholds.
     */
    private static final int[] PowerColors = {0xFF9E9E9E, 0xFF42A5F5, 0xFF66BB6A, 0xFFFDD835, 0xFFFFA726, 0xFFEF5350,
            0xFFAB47BC};
    // The heart rate scale starts at this fraction of the top zone bound.
    private static final double HeartRateScaleStart = 0.5;
    // The top power zone ends at this multiple of the FTP.
    private static final double PowerScaleEnd = 2.0;

    private final Kind mKind;
    private final double mScaleStart;
    // Ascending upper bound of every zone; the last one is also the scale end.
    private final double[] mUpperBounds;
    private final String[] mNames;
    private final int[] mColors;
    /**
     * The source fields only serve isBuiltFrom.
     */
    private final int[] mSourceHeartRateZones;
    private final Integer mSourceMaxHeartRate;
    private final Integer mSourceFtp;

    private ZoneModel(Kind kind, double scaleStart, double[] upperBounds, String[] names, int[] colors,
            int[] sourceHeartRateZones, Integer sourceMaxHeartRate, Integer sourceFtp) {
        mKind = kind;
        mScaleStart = scaleStart;
        mUpperBounds = upperBounds;
        mNames = names;
        mColors = colors;
        mSourceHeartRateZones = sourceHeartRateZones;
        mSourceMaxHeartRate = sourceMaxHeartRate;
        mSourceFtp = sourceFtp;
    }

    /**
     * @param upperBounds
     *            the user's zone maxima, or null or empty to derive them from the maximum heart rate
     * @param maxHeartRate
     *            as stated by the user, only consulted when no zones are given
     * @return null when there are no heart rate zones to be had
     */
    public static ZoneModel heartRate(int[] upperBounds, Integer maxHeartRate) {
        int[] zones = upperBounds;

        // Given zones take precedence, and maxHeartRate is then ignored even when set.
        if ((zones == null || zones.length == 0) && maxHeartRate != null && maxHeartRate > 0) {
            zones = UserHelper.createHeartRateZones(maxHeartRate);
        }

        if (zones == null || zones.length == 0) {
            return null;
        }

        double[] upper = new double[zones.length];
        String[] names = new String[zones.length];
        int[] colors = new int[zones.length];
        for (int i = 0; i < zones.length; i++) {
            upper[i] = zones[i];
            names[i] = HeartRateZoneHelper.zoneToTitle(i);
            colors[i] = HeartRateColors[Math.min(i, HeartRateColors.length - 1)];
        }

        // A heart rate scale does not start at zero but at a fraction of the top bound.
        return new ZoneModel(Kind.HEART_RATE, Math.round(upper[upper.length - 1] * HeartRateScaleStart), upper, names,
                colors, upperBounds == null ? null : upperBounds.clone(), maxHeartRate, null);
    }

    /**
     * @return null when there is no FTP to derive zones from
     */
    public static ZoneModel power(Integer ftp) {
        if (ftp == null || ftp <= 0) {
            return null;
        }

        double[] upper = new double[PowerThresholds.length + 1];
        for (int i = 0; i < PowerThresholds.length; i++) {
            // For FTP 200 the bounds are 110, 150, 180, 210, 240, 300 and 400.
            upper[i] = Math.round(ftp * PowerThresholds[i]);
        }
        // The top zone ends at a fixed multiple of the FTP.
        upper[PowerThresholds.length] = Math.round(ftp * PowerScaleEnd);

        // The names and colour arrays are shared by every power model.
        return new ZoneModel(Kind.POWER, 0, upper, PowerNames, PowerColors, null, null, ftp);
    }

    /**
     * @return null when the kind has no zones or the user has none for it
     */
    public static ZoneModel forUser(Kind kind, DbUser settings) {
        if (kind == null || settings == null) {
            return null;
        }
        switch (kind) {
            case HEART_RATE:
                return heartRate(settings.mHeartRateZones, settings.mMaxHeartRate);
            case POWER:
                return power(settings.mFtp);
            default:
                return null;
        }
    }

    /**
     * Zones for the quantity the sensor type measures.
     *
     * @return null when the kind has no zones or the user has none for it
     */
    public static ZoneModel forSensor(History.SensorType sensorType, DbUser settings) {
        return forUser(kindOf(sensorType), settings);
    }

    /**
     * @return whether this model still expresses the given settings, so nothing needs rebuilding
     */
    public boolean isBuiltFrom(DbUser settings) {
        if (settings == null) {
            return false;
        }
        switch (mKind) {
            case HEART_RATE:
                // Both the zones and the maximum they may be derived from must be unchanged.
                return Arrays.equals(mSourceHeartRateZones, settings.mHeartRateZones)
                        && Objects.equals(mSourceMaxHeartRate, settings.mMaxHeartRate);
            case POWER:
                return Objects.equals(mSourceFtp, settings.mFtp);
            default:
                return false;
        }
    }

    /**
     * @return whether this model would paint the same bands as the other one: same kind and same zone bounds
     */
    public boolean hasSameZones(ZoneModel other) {
        // Names and colours are not compared.
        return other != null && mKind == other.mKind && Arrays.equals(mUpperBounds, other.mUpperBounds);
    }

    /**
     * Heart rate and power are the quantities with zones; everything else has none.
     *
     * @return null when there are no zones for the sensor type
     */
    public static Kind kindOf(History.SensorType sensorType) {
        if (sensorType == null) {
            return null;
        }
        switch (sensorType) {
            case HEARTRATE:
                return Kind.HEART_RATE;
            case POWER:
            case POWER_ZERO:
                return Kind.POWER;
            default:
                return null;
        }
    }

    /**
     * The same decision from a sensor type name.
     *
     * @return null when there are no zones for the sensor type
     */
    public static Kind kindOf(String sensorName) {
        // valueOf throws on null, so null is handled first.
        if (sensorName == null) {
            return null;
        }
        try {
            // valueOf is case sensitive, and an unknown name yields null.
            return kindOf(History.SensorType.valueOf(sensorName));
        } catch (IllegalArgumentException unknownSensorType) {
            return null;
        }
    }

    public Kind getKind() {
        return mKind;
    }

    public int count() {
        return mUpperBounds.length;
    }

    /**
     * @return the zone the value belongs to; values above the top zone belong to the top zone, values below the first
     *         one to the first
     */
    public int zoneOf(double value) {
        // Bounds are inclusive: with FTP 200 a value of 150 is zone 1. The top bound is never
        // tested, so higher values fall into the last zone.
        for (int i = 0; i < mUpperBounds.length - 1; i++) {
            if (value <= mUpperBounds[i]) {
                return i;
            }
        }
        return mUpperBounds.length - 1;
    }

    /**
     * @return the lowest value counted by the zone; zone 0 counts from the scale start
     */
    public double lowerBound(int zone) {
        // Zone indexes past the last give the scale end.
        return zone <= 0 ? mScaleStart : mUpperBounds[Math.min(zone, mUpperBounds.length) - 1];
    }

    /**
     * @return the highest value counted by the zone
     */
    public double upperBound(int zone) {
        return mUpperBounds[clamp(zone)];
    }

    /**
     * @return the value a bar starts at
     */
    public double scaleStart() {
        return mScaleStart;
    }

    /**
     * @return the value a bar ends at, which is also where the topmost zone ends
     */
    public double scaleEnd() {
        return mUpperBounds[mUpperBounds.length - 1];
    }

    /**
     * @return how far along the bar the value is
     */
    public double fraction(double value) {
        // With a heart rate scale of 95 to 190, a value of 142.5 gives 0.5.
        double scaleRange = scaleEnd() - scaleStart();
        if (scaleRange <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(1, (value - scaleStart()) / scaleRange));
    }

    /**
     * How far through its own band the value is.
     *
     * @return a fraction between 0 and 1
     */
    public double fractionInZone(double value) {
        int zone = zoneOf(value);
        double lower = lowerBound(zone);
        double upper = upperBound(zone);
        double range = upper - lower;
        // Equal neighbouring bounds leave a zone with no width.
        if (range <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(1, (value - lower) / range));
    }

    /**
     * The value zones are expressed against: the FTP for power, otherwise the scale end.
     */
    public double reference() {
        if (mKind == Kind.POWER && mSourceFtp != null) {
            return mSourceFtp;
        }
        return scaleEnd();
    }

    public String name(int zone) {
        return mNames[clamp(zone)];
    }

    /**
     * For cells too narrow for the full names.
     */
    public String shortName(int zone) {
        // Zone numbers shown to the user are one based.
        return String.format(Locale.getDefault(), "Z%d", clamp(zone) + 1);
    }

    public int color(int zone) {
        return mColors[clamp(zone)];
    }

    /**
     * Out of range zone indexes fall to the first or last zone.
     */
    private int clamp(int zone) {
        return Math.max(0, Math.min(zone, mUpperBounds.length - 1));
    }
}
