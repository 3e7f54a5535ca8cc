/*
 * Serves a fixed, repeatable hour of ride samples through TileHistory, so tiles can be filled
 * without a live ride. The nested Ride builds every base array once in its constructor from a
 * seeded random generator and a synthetic elevation profile; the grade of that profile drives
 * power, cadence, speed, distance and heart rate together. series() turns a sensor into an array
 * through generate(), which derives the curve from Ride and then bends or shifts it so its last
 * second equals SampleValues.raw(), and caches the resulting Series, null included. laps() and
 * zoneSeconds() build on series() and cache their own results, and get() hands out one shared
 * instance made on first use.
 */
package no.fenvavex.android.bikecomputer.dashboard;

import java.util.EnumMap;
import java.util.Random;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.History.SensorType;
import no.fenvavex.android.bikecomputer.dashboard.data.ElevationProfile;
import no.fenvavex.android.bikecomputer.dashboard.data.LapAverages;
import no.fenvavex.android.bikecomputer.dashboard.data.Series;
import no.fenvavex.android.bikecomputer.dashboard.data.TileHistory;
import no.fenvavex.android.bikecomputer.dashboard.data.ZoneTimer;
import no.fenvavex.android.bikecomputer.dashboard.zones.ZoneModel;

/** An hour of sample ride data standing in for {@link History}.
 *
 *  Every series ends at the sensor's value in {@link SampleValues#raw(String)}.  The ride has hills, a climb at the
 *  end and an intervals block. */
public final class SampleSeries implements TileHistory
{
    /**
     * One sample per second, so every array has 3600 entries and index 3599 is the ride's last
     * second.
     */
    public static final int SECONDS = 3600;

    /**
     * Lap length in seconds; laps() and sinceLapStart both cut the hour at multiples of 840, so
     * laps start at 0, 840, 1680, 2520 and 3360.
     */
    public static final int LAP_SECONDS = 840;

    /**
     * These feed the zone models below: 190 is the maximum for heart-rate zones and 250 the FTP
     * for power zones.
     */
    public static final int MAX_HEART_RATE = 190;
    public static final int FTP = 250;
    public static final long USER_ID = 0;

    // How many seconds at the end of a series are blended toward the sample value.
    private static final int NUDGE_SECONDS = 30;

    /**
     * Created by the first get() call and returned by every later one.
     */
    private static SampleSeries sInstance;

    /**
     * Built eagerly, so constructing SampleSeries computes every base array of the hour before any
     * series is requested.
     */
    private final Ride mRide = new Ride();
    private final ZoneModel mHeartRateZones = ZoneModel.heartRate(null, MAX_HEART_RATE);
    private final ZoneModel mPowerZones = ZoneModel.power(FTP);

    // The series are constant, so each is computed once.
    private final EnumMap<SensorType, Series> mSeries = new EnumMap<>(SensorType.class);
    /**
     * Lap averages and zone totals are cached the same way, keyed by sensor and by zone kind.
     */
    private final EnumMap<SensorType, LapAverages> mLaps = new EnumMap<>(SensorType.class);
    private final EnumMap<ZoneModel.Kind, double[]> mZoneSeconds = new EnumMap<>(ZoneModel.Kind.class);

    public static SampleSeries get()
    {
        if (sInstance == null) {
            sInstance = new SampleSeries();
        }
        return sInstance;
    }

    @Override
    public long currentSecond()
    {
        // The last valid index of every series, so consumers read the final samples, the ones
        // matched to the sample values, as current.
        return SECONDS - 1;
    }

    @Override
    public Series series(SensorType sensor, long rideId)
    {
        if (sensor == null) {
            return null;
        }
        // containsKey rather than a null check, so a sensor without a sample value caches null and
        // is not regenerated on each call.
        if (mSeries.containsKey(sensor)) {
            return mSeries.get(sensor);
        }
        float[] values = generate(sensor);
        Series series = null;
        if (values != null) {
            // Second i is stored at position i; rideId plays no part, since there is only one
            // sample ride.
            series = new Series(SECONDS);
            for (int i = 0; i < values.length; i++) {
                series.add(i, values[i]);
            }
        }
        mSeries.put(sensor, series);
        return series;
    }

    @Override
    public LapAverages laps(SensorType sensor, long rideId)
    {
        if (sensor == null) {
            return null;
        }
        if (mLaps.containsKey(sensor)) {
            return mLaps.get(sensor);
        }
        // Reuses the cached series, so lap averages are always built from the same samples that
        // series() returns.
        Series series = series(sensor, rideId);
        LapAverages laps = null;
        if (series != null) {
            laps = new LapAverages();
            for (int second = 0; second < SECONDS; second++) {
                // The check runs before adding, so the sample at second 840 opens the second lap;
                // closeLap is called four times and the final group covers seconds 3360 to 3599,
                // 240 samples.
                if (second > 0 && second % LAP_SECONDS == 0) {
                    laps.closeLap();
                }
                // Each sample is weighted as one second.
                laps.add(series.valueAt(second), 1.0);
            }
        }
        mLaps.put(sensor, laps);
        return laps;
    }

    @Override
    public int currentLap()
    {
        return 5;
    }

    @Override
    public ZoneModel zones(ZoneModel.Kind kind, long rideId)
    {
        if (kind == ZoneModel.Kind.HEART_RATE) {
            return mHeartRateZones;
        }
        if (kind == ZoneModel.Kind.POWER) {
            return mPowerZones;
        }
        return null;
    }

    @Override
    public int zoneSeconds(ZoneModel.Kind kind, long rideId, double[] out)
    {
        // Only HEART_RATE and POWER have models; any other kind returns 0 and leaves out
        // untouched.
        ZoneModel model = zones(kind, rideId);
        if (model == null) {
            return 0;
        }
        double[] seconds = mZoneSeconds.get(kind);
        if (seconds == null) {
            // Power zones use POWER_ZERO, so coasting seconds count as 0 W instead of repeating
            // the last pedalling value.
            Series series = series(kind == ZoneModel.Kind.HEART_RATE ? SensorType.HEARTRATE : SensorType.POWER_ZERO, rideId);
            if (series == null) {
                return 0;
            }
            ZoneTimer timer = new ZoneTimer(model.count());
            for (int second = 0; second < SECONDS; second++) {
                float value = series.valueAt(second);
                // NaN samples are skipped, so they add no time to any zone.
                if (!Float.isNaN(value)) {
                    timer.add(model.zoneOf(value), 1.0);
                }
            }
            seconds = timer.seconds();
            mZoneSeconds.put(kind, seconds);
        }
        // Copies as many zones as fit in out and returns that count; a shorter array receives only
        // the first zones.
        int count = Math.min(out.length, seconds.length);
        System.arraycopy(seconds, 0, out, 0, count);
        return count;
    }

    @Override
    public Series elevationSeries()
    {
        return series(SensorType.BAROMETRIC_ELEVATION, 0);
    }

    @Override
    public void elevationProfile(double aheadDistance, double width, ElevationProfile out)
    {
        // The profile is taken at currentSecond, the ride's last second, from distance and
        // barometric elevation series that both pass through generate.
        out.load(series(SensorType.TRAINING_DISTANCE, 0), elevationSeries(), currentSecond(),
                aheadDistance, width);
    }

    /** Returns the series for one sensor, or null if there is no sample value for it. */
    private float[] generate(SensorType sensor)
    {
        // Sensors with no sample value get no series at all; the value is what every generated
        // curve is made to end at.
        Double value = SampleValues.raw(sensor.name());
        if (value == null) {
            return null;
        }
        Ride r = mRide;
        float[] series;
        switch (sensor) {
            // The cases that return early are nudged, so only their last 30 seconds bend toward
            // the sample value and the ride's shape stays intact; every other case breaks out and
            // is anchored, shifted as a whole. Clones keep the shared Ride arrays unchanged, since
            // nudge writes in place.
            case HEARTRATE:                 nudge(series = r.mHeartRate.clone(), value.floatValue());   return series;
            case POWER:
                // Holds the last pedalling value while coasting.
                nudge(series = r.mPedallingPower.clone(), value.floatValue());                          return series;
            case POWER_ZERO:                nudge(series = r.mPower.clone(), value.floatValue());       return series;
            // Power divided by 80 with no noise, so 235 W gives about 2.94, which the nudge then
            // bends toward 2.9.
            case POWER_PER_KG:              nudge(series = r.scaled(r.mPower, 1 / 80f, 0f, 17),
                            value.floatValue());                                                        return series;
            case CADENCE:
                nudge(series = r.mPedallingCadence.clone(), value.floatValue());                        return series;
            case CADENCE_ZERO:              nudge(series = r.mCadence.clone(), value.floatValue());     return series;
            case GPS_SPEED:                 nudge(series = r.mSpeed.clone(), value.floatValue());       return series;
            case WHEEL_SPEED:               nudge(series = r.scaled(r.mSpeed, 1.01f, 0.04f, 11),
                                                value.floatValue());                                    return series;
            // GPS elevation is the barometric profile with extra random noise, anchored to its own
            // value, so the two elevation series differ by both noise and offset.
            case GPS_ELEVATION:             series = r.scaled(r.mElevation, 1f, 1.5f, 12);              break;
            case BAROMETRIC_ELEVATION:      series = r.mElevation.clone();                              break;
            case BAROMETRIC_PRESSURE:       series = r.pressure();                                      break;
            case GRADE5:                    series = r.grade(5);                                        break;
            case GRADE10:                   series = r.grade(10);                                       break;
            case GRADE15:                   series = r.grade(15);                                       break;
            case VAM:                       series = r.vam();                                           break;
            case TRAINING_DISTANCE:         series = r.mDistance.clone();                               break;
            case LAP_DISTANCE:              series = r.sinceLapStart(r.mDistance);                      break;
            case TRAINING_ELEVATION_GAIN:   series = r.climbed(true);                                   break;
            case TRAINING_ELEVATION_LOSS:   series = r.climbed(false);                                  break;
            case LAP_ELEVATION_GAIN:        series = r.sinceLapStart(r.climbed(true));                  break;
            case LAP_ELEVATION_LOSS:        series = r.sinceLapStart(r.climbed(false));                 break;
            case CALORIES:                  series = r.cumulative(r.mPower, 1f / 1000);                 break;
            case GHOST_GAP:                 series = r.mGhostGap.clone();                               break;
            case TRAINER_TARGET_POWER:      series = r.workoutTargets();                                break;
            case POWER_TARGET_DELTA:        series = r.targetDelta();                                    break;
            case TRAINING_DURATION:
            // Both duration sensors count one per second before anchoring; TRAINING_DURATION runs
            // 1 to 3600, so anchoring adds 1425 to every second to end it at 5025.
            case TRAINING_ELAPSED_TIME:     series = r.cumulative(null, 1);                             break;
            case LAP_DURATION:
            case LAP_ELAPSED_TIME:          series = r.sinceLapStart(r.cumulative(null, 1));            break;
            case TEMPERATURE:               series = r.drift(1.3f, 0.15f, 700, 0.03f, 13);              break;
            case HUMIDITY:                  series = r.drift(-0.06f, 0.004f, 900, 0.003f, 14);          break;
            case BAROMETRIC_PRESSURE_AT_SEALEVEL:
                                            series = r.drift(0f, 0.5f, 5000, 0.05f, 15);                break;
            case BATTERY_CAPACITY_PERCENTAGE:
                                            // Falls linearly by 14 over the hour with no wave or
                                            // noise, is rounded to whole numbers and is then
                                            // anchored, so with 78 it runs from 92 down to 78.
                                            series = r.rounded(r.drift(-14f, 0f, 1, 0f, 16));           break;
            case STEP_COUNTER:              series = r.cumulative(null, 2.9f);                          break;
            default:
                // Any other sensor with a sample value becomes a flat line with noise of 1% of the
                // value's magnitude, seeded from the sensor name so each sensor's noise is the
                // same on every run.
                series = r.drift(0f, 0f, 1, Math.abs((float) value.doubleValue()) * 0.01f,
                        sensor.name().hashCode());
                break;
        }
        // Only the cases that broke out of the switch reach this shift.
        anchor(series, value.floatValue());
        return series;
    }

    /** Shifts a series so it ends at the given value. */
    private static void anchor(float[] series, float value)
    {
        // The whole curve moves by one offset, including second 0: a curve ending at 30000 with a
        // value of 42370 gets 12370 added everywhere.
        float offset = value - series[series.length - 1];
        for (int i = 0; i < series.length; i++) {
            series[i] += offset;
        }
    }

    /** Blends the last seconds into the given value instead of jumping to it. */
    private static void nudge(float[] series, float value)
    {
        float offset = value - series[series.length - 1];
        // start is 3570 for a full hour, so the blend covers seconds 3570 to 3599; the max keeps
        // the loop in range for arrays shorter than 30.
        int start = series.length - NUDGE_SECONDS;
        for (int i = Math.max(0, start); i < series.length; i++) {
            // The weight grows from 1/30 to 30/30, so the last sample lands exactly on the value;
            // with an offset of 5, second 3570 moves by about 0.17 and second 3599 by 5.
            series[i] += offset * (i - start + 1) / NUDGE_SECONDS;
        }
    }

    /** A hilly ride: speed, power and cadence are all derived from one gradient and move together. */
    private static final class Ride
    {
        // The climb at the end of the ride: its start in seconds and its rise in metres per second.
        private static final int CLIMB_START = 3330;
        /**
         * The climb adds 0.2 m per second from second 3330, about 54 m by second 3599, on top of
         * the waves.
         */
        private static final float CLIMB_RATE = 0.20f;

        final float[] mElevation = new float[SECONDS];
        final float[] mPower = new float[SECONDS];
        // Holds the last pedalling value while coasting.
        final float[] mPedallingPower = new float[SECONDS];
        final float[] mSpeed = new float[SECONDS];
        final float[] mDistance = new float[SECONDS];
        final float[] mHeartRate = new float[SECONDS];
        final float[] mCadence = new float[SECONDS];
        final float[] mPedallingCadence = new float[SECONDS];
        final float[] mGhostGap = new float[SECONDS];

        Ride()
        {
            // A fixed seed makes the generated ride identical every time.
            Random random = new Random(1234);
            for (int i = 0; i < SECONDS; i++) {
                // Elevation is filled for the whole hour first because the next loop reads it up
                // to five seconds back.
                mElevation[i] = (float)
                        ( 380                                                  // base altitude
                        + 30 * Math.sin(i * (2 * Math.PI) / 900)               // 15 min wave
                        + 10 * Math.sin(i * (2 * Math.PI) / 300 + 0.8)         // short hills
                        + CLIMB_RATE * Math.max(0, i - CLIMB_START)            // the big climb at the end
                        );
            }

            float powerNoise = 0;
            float cadenceNoise = 0;
            float speedNoise = 0;
            float heartRate = 115;
            float distance = 0;
            for (int i = 0; i < SECONDS; i++) {
                // Rise over the last 5 seconds divided by 45; the first seconds compare against
                // second 0. Coasting is never flagged before second 300, during the warm-up ramp.
                float grade = (mElevation[i] - mElevation[Math.max(0, i - 5)]) / 45f;
                // Coasting, which is exactly when the pedalling value stops moving.
                boolean coasting = grade < -0.035f && i >= 300;

                // Each noise term keeps 75% of its previous value and adds fresh Gaussian noise,
                // so it drifts smoothly instead of jumping every second.
                powerNoise = 0.75f * powerNoise + (float) random.nextGaussian() * 9;
                // grade * 900 keeps climbs visibly harder.
                float power = coasting ? 0 : Math.max(0, workout(i) + 900 * grade + powerNoise);
                mPower[i] = power;
                // The i > 0 check keeps index i - 1 in range.
                mPedallingPower[i] = coasting && i > 0 ? mPedallingPower[i - 1] : power;

                cadenceNoise = 0.8f * cadenceNoise + (float) random.nextGaussian() * 1.2f;
                float cadence = cadence(i) + cadenceNoise;
                mCadence[i] = coasting ? 0 : cadence;
                mPedallingCadence[i] = coasting && i > 0 ? mPedallingCadence[i - 1] : cadence;

                // Slower uphill, faster downhill and with more power.
                speedNoise = 0.9f * speedNoise + (float) random.nextGaussian() * 0.08f;
                // Speed is clamped to 2.5..17, which keeps it positive where grade() divides by
                // it; flat ground at 220 W with no noise gives 9.2.
                float speed = Math.min(17f, Math.max(2.5f, 9.2f - 40 * grade + (power - 220) * 0.006f + speedNoise));
                mSpeed[i] = speed;
                // Each sample adds one second of speed, so distance is the running sum of speed.
                distance += speed;
                mDistance[i] = distance;

                float targetHeartRate = 88 + 0.23f * power;
                // Heart rate closes 1/22 of the gap to 88 + 0.23 × power each second, e.g. toward
                // 134 at 200 W; the 60..186 clamp applies to the stored value, not to the running
                // state.
                heartRate += (targetHeartRate - heartRate) / 22 + (float) random.nextGaussian() * 0.3f;
                mHeartRate[i] = Math.max(60, Math.min(186, heartRate));

                double progress = i / (double) SECONDS;
                // Starts at -34 and rises along a power curve toward 42 at the end of the hour,
                // with a wave of amplitude 5 and period 410 s on top.
                mGhostGap[i] = (float) (-34 + 76 * Math.pow(progress, 1.35) + 5 * Math.sin(i * (2 * Math.PI) / 410));
            }
        }

        /** The workout's power target: a warm-up, repeated 10-minute blocks, a sprint at 1500 s and a steady finish. */
        private static float workout(int i)
        {
            // The 12-second sprint is tested first, so it overrides the block it falls in; second
            // 1500 would otherwise be block offset 0 and give 200.
            if (i >= 1500 && i < 1512) {
                return 640;
            }
            // The warm-up ramps from 140 at second 0 to just under 200 at second 299.
            if (i < 300) {
                return i * 60f / 300f + 140;
            }
            if (i >= 3420) {
                return 235;
            }
            // Blocks of 600 s start at 300: offsets 0..359 give 200, 360..539 give 300 and
            // 540..599 give 150. Second 1000 has offset 100, so 200.
            int block = (i - 300) % 600;
            if (block < 360) {
                return 200;
            }
            return block >= 540 ? 150 : 300;
        }

        /** The workout target for every second. */
        float[] workoutTargets()
        {
            float[] series = new float[SECONDS];
            for (int i = 0; i < series.length; i++) {
                series[i] = workout(i);
            }
            return series;
        }

        /** Power minus the workout target. */
        float[] targetDelta()
        {
            float[] series = new float[SECONDS];
            for (int i = 0; i < series.length; i++) {
                series[i] = mPower[i] - workout(i);
            }
            return series;
        }

        /** Cadence that steps with the workout target. */
        private static float cadence(int i)
        {
            float target = workout(i);
            // Targets of 300 or more, the 640 W sprint included, give 93; 150 or less, which
            // covers warm-up seconds 0 to 50, gives 80; everything between gives 87.
            if (target >= 300) {
                return 93;
            }
            return target <= 150 ? 80 : 87;
        }

        float[] grade(int window)
        {
            float[] series = new float[SECONDS];
            for (int i = 0; i < SECONDS; i++) {
                float rise = mElevation[i] - mElevation[Math.max(0, i - window)];
                // Rise over the window divided by the distance covered in it at the current speed,
                // clamped to ±0.2; 1 m over 10 s at 10 m/s gives 0.01.
                float run = window * mSpeed[i];
                series[i] = Math.max(-0.2f, Math.min(0.2f, rise / run));
            }
            return series;
        }

        float[] vam()
        {
            float[] series = new float[SECONDS];
            // The 60-second rise times 60 gives metres per hour; the final climb's own 0.2 m/s
            // contributes 12 m per minute, 720 m per hour, before the waves.
            for (int i = 0; i < SECONDS; i++) {
                // Metres per hour over the last minute.
                series[i] = (mElevation[i] - mElevation[Math.max(0, i - 60)]) * 60;
            }
            return series;
        }

        float[] pressure()
        {
            float[] series = new float[SECONDS];
            for (int i = 0; i < SECONDS; i++) {
                // Pressure falls exponentially as the synthetic elevation rises, so it mirrors the
                // hills upside down.
                series[i] = (float) (1013.25d * Math.exp(-mElevation[i] / 8434.0));
            }
            return series;
        }

        float[] climbed(boolean up)
        {
            float[] series = new float[SECONDS];
            float total = 0;
            // Starts at 1 and leaves series[0] at 0; only per-second changes in the chosen
            // direction add to the total, as positive amounts for both gain and loss.
            for (int i = 1; i < SECONDS; i++) {
                float d = mElevation[i] - mElevation[i - 1];
                if (up ? d > 0 : d < 0) {
                    total += Math.abs(d);
                }
                series[i] = total;
            }
            return series;
        }

        float[] cumulative(float[] source, float scale)
        {
            float[] series = new float[SECONDS];
            float total = 0;
            // CALORIES adds power / 1000 each second, so 235 W for one second adds 0.235;
            // STEP_COUNTER adds 2.9 per second.
            for (int i = 0; i < SECONDS; i++) {
                // A null source counts one per second.
                total += (source != null ? source[i] : 1) * scale;
                series[i] = total;
            }
            return series;
        }

        float[] sinceLapStart(float[] source)
        {
            float[] series = new float[SECONDS];
            for (int i = 0; i < SECONDS; i++) {
                // Integer division rounds i down to its lap start, so 1000 becomes 840 and each
                // lap restarts at 0.
                series[i] = source[i] - source[i / LAP_SECONDS * LAP_SECONDS];
            }
            return series;
        }

        /** A slow drift with sensor noise on top. */
        float[] drift(float slope, float amplitude, int period, float noise, int seed)
        {
            Random random = new Random(seed);
            float[] series = new float[SECONDS];
            float n = 0;
            for (int i = 0; i < SECONDS; i++) {
                // Noise keeps 90% of its previous value each second; the seed is fixed per sensor
                // so the noise repeats.
                n = 0.9f * n + (float) random.nextGaussian() * noise;
                // slope is the total change over the hour, reached at the last second, plus a sine
                // of the given amplitude and period.
                series[i] = (float) (i * slope / (double) SECONDS + amplitude * Math.sin(i * (2 * Math.PI) / period)) + n;
            }
            return series;
        }

        /** A derived value that moves with the ride. */
        float[] scaled(float[] source, float factor, float noise, int seed)
        {
            Random random = new Random(seed);
            float[] series = new float[SECONDS];
            float n = 0;
            for (int i = 0; i < SECONDS; i++) {
                // factor scales the source, e.g. 1.01 for wheel speed over GPS speed; with noise 0
                // the term stays 0 and only the scaled value remains.
                n = 0.9f * n + (float) random.nextGaussian() * noise;
                series[i] = source[i] * factor + n;
            }
            return series;
        }

        float[] rounded(float[] source)
        {
            float[] series = new float[SECONDS];
            for (int i = 0; i < SECONDS; i++) {
                // Math.round gives whole numbers, stored back as floats.
                series[i] = Math.round(source[i]);
            }
            return series;
        }
    }
}
