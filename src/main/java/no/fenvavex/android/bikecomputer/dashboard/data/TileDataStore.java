package no.fenvavex.android.bikecomputer.dashboard.data;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Objects;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.dashboard.zones.ZoneModel;
import no.fenvavex.android.bikecomputer.sql.DbUser;

/**
 * Owns the dashboard's rolling training history and exposes it to tiles, resolving each metric and
 * sensor to one buffer.
 *
 * <p><b>Threading:</b> written per tick: [#beginTick(Tick)] then
 * [#record(History.SensorType, long, Double)] for that tick. A new training resets the buffers;
 * stopping keeps them.
 */
public class TileDataStore implements TileHistory {

    /** Pseudo user id for the single global training series; sentinel, never a real user id. */
    private static final long GLOBAL = 0;
    /** Sentinel for "no second". */
    private static final long NO_SECOND = Long.MIN_VALUE;

    /** VAM is vertical speed over the last minute. */
    private static final int VAM_SECONDS = 60;
    /** Smooth the endpoints a little so barometric noise does not spike the estimate. */
    private static final int VAM_SMOOTH_SECONDS = 10;

    /** Seconds without a barometric reading after which the elevation falls back to GPS. */
    private static final long BAROMETER_SILENT_SECONDS = 30;

    /**
     * A tick gap at least this long within a running training is queued as a gap whose missing
     * seconds are offered to the refill.
     */
    private static final long MIN_GAP_MILLIS = 3_000;

    /**
     * Milliseconds since the last stored second at which the clock moves on to a new second.
     * See [#beginTick].
     */
    private static final long NEXT_SECOND_MILLIS = 700;

    /**
     * Longest tick interval credited to one sample. A slow tick still represents at most this many
     * seconds.
     */
    private static final double MAX_TICK_SECONDS = 2;

    /** Metrics recorded per user; all others are global. */
    private static final EnumSet<History.SensorType> PerUserSensors =
            EnumSet.of(History.SensorType.HEARTRATE, History.SensorType.POWER,
                    History.SensorType.POWER_ZERO, History.SensorType.PEDAL_POWER_BALANCE,
                    History.SensorType.CADENCE, History.SensorType.CADENCE_ZERO,
                    History.SensorType.WHEEL_SPEED, History.SensorType.CALORIES);

    /**
     * Source of a rider's settings for per-user zones, so the store does not depend on the
     * database directly.
     */
    public interface UserLookup {
        DbUser getUser(long userId);
    }

    private final UserLookup mUsers;

    /**
     * One tick's scalars, bundled so a new one does not ripple through every caller.
     */
    public static final class Tick {
        public final long mTimestamp;
        public final long mTrainingId;
        public final long mTrainingStartedAt;
        public final long mTrainingStoppedAt;
        public final long mLapStartedAt;
        public final boolean mPaused;

        public Tick(long timestamp, long trainingId, long trainingStartedAt, long trainingStoppedAt,
                    long lapStartedAt, boolean paused) {
            mTimestamp = timestamp;
            mTrainingId = trainingId;
            mTrainingStartedAt = trainingStartedAt;
            mTrainingStoppedAt = trainingStoppedAt;
            mLapStartedAt = lapStartedAt;
            mPaused = paused;
        }
    }

    // Zone-time bookkeeping for one (metric, user). The machine is kept so a per-user zone change
    // (FTP, max HR) re-buckets from then on instead of mixing old and new thresholds.
    private static final class ZoneTime {
        final ZoneModel mZones;
        final ZoneTimer mTimer;

        ZoneTime(ZoneModel zones) {
            mZones = zones;
            mTimer = new ZoneTimer(zones.count());
        }
    }

    // Two-level map so each series is found by its metric and that training's user without allocating
    // a composite key per sample.
    private final EnumMap<History.SensorType, HashMap<Long, Series>> mSeries =
            new EnumMap<History.SensorType, HashMap<Long, Series>>(History.SensorType.class);
    private final EnumMap<History.SensorType, HashMap<Long, LapAverages>> mLaps =
            new EnumMap<History.SensorType, HashMap<Long, LapAverages>>(History.SensorType.class);
    // Whole-training time in zone, per zone-having-kind and user.
    private final EnumMap<ZoneModel.Kind, HashMap<Long, ZoneTime>> mZoneTimes =
            new EnumMap<ZoneModel.Kind, HashMap<Long, ZoneTime>>(ZoneModel.Kind.class);
    // Per kind and user, the zone model built from the user's settings. Cached so the record hot
    // path does not rebuild it every sample.
    private final EnumMap<ZoneModel.Kind, HashMap<Long, ZoneModel>> mZones =
            new EnumMap<ZoneModel.Kind, HashMap<Long, ZoneModel>>(ZoneModel.Kind.class);
    private final ArrayList<HistoryRefill.Gap> mGaps = new ArrayList<HistoryRefill.Gap>();

    // Last second with a barometric elevation reading; decides whether elevationSeries() still
    // prefers the barometer.
    private long mLastBarometricSecond = Long.MIN_VALUE;

    // Current tick state, captured first in beginTick(Tick) and read by record() for that tick.
    private long mSecond;
    private long mSecondTimestamp;
    private long mLastTimestamp;
    private long mTrainingId;
    private long mTrainingStartedAt;
    private long mLapStartedAt;
    private boolean mTraining;
    private boolean mCounting;
    private double mTickSeconds;
    private int mFinishedLaps;

    public TileDataStore(UserLookup users) {
        mUsers = Objects.requireNonNull(users, "users");
    }

    /**
     * Capture the tick's timestamp, training state and clock before its records. Timestamp deltas
     * drive per-zone time and gap detection; a changed `startedAt` marks a new training.
     */
    public void beginTick(Tick tick) {
        // These are captured before being overwritten, because gap detection below needs the
        // previous tick's timestamp and second.
        long previousTimestamp = mLastTimestamp;
        long previousSecond = mSecond;
        // A zero timestamp means no tick has been seen yet. clear() does not reset it, so only the
        // very first tick takes this branch.
        if (mLastTimestamp == 0) {
            // The first tick fixes the clock's phase from the tick timestamp.
            mSecond = tick.mTimestamp / 1_000;
            mSecondTimestamp = tick.mTimestamp;
            mTickSeconds = 1;
        } else {
            long sinceSecond = tick.mTimestamp - mSecondTimestamp;
            // Ticks closer than 700 ms to the last second's timestamp stay in the same second, and
            // their records overwrite that slot. For example, 2400 ms advances by round(2.4) = 2,
            // while 800 ms advances by 1.
            if (sinceSecond >= NEXT_SECOND_MILLIS) {
                mSecond += Math.max(1, Math.round(sinceSecond / 1_000.0));
                // The second is re-anchored to this tick, so its phase follows the actual tick
                // timing.
                mSecondTimestamp = tick.mTimestamp;
            }
            // For example, a 5000 ms delta is credited as 2 s, and a clock that went backwards is
            // credited as 0.
            mTickSeconds = tickSeconds(tick.mTimestamp - mLastTimestamp);
        }
        mLastTimestamp = tick.mTimestamp;
        boolean training = tick.mTrainingStartedAt > 0 && tick.mTrainingStoppedAt == 0;
        boolean counting = training && !tick.mPaused;
        // Any change of the start time clears the buffers, including a change to 0. Stopping only
        // sets stoppedAt and keeps them.
        if (tick.mTrainingStartedAt != mTrainingStartedAt) {
            // A series is only meaningful for the training it was recorded in: a new start drops the
            // previous trace and laps. Stopping keeps everything.
            clear();
            mTrainingStartedAt = tick.mTrainingStartedAt;
            mLapStartedAt = tick.mLapStartedAt;
            if (training) {
                // On the first tick of a training, no more time is credited than has passed since
                // the start. For example, a training started 400 ms ago gives 0.4 s.
                mTickSeconds = Math.min(mTickSeconds,
                        tickSeconds(tick.mTimestamp - tick.mTrainingStartedAt));
            }
            // A training first seen 3 s or more after its start has history before this tick, so
            // that stretch is queued as a gap.
            if (training && tick.mTimestamp - tick.mTrainingStartedAt >= MIN_GAP_MILLIS) {
                mGaps.add(HistoryRefill.Gap.beforeTick(tick.mTimestamp, mSecond,
                        counting ? mTickSeconds : 0));
            }
        } else {
            // The lap is closed before this tick's records, so its samples count toward the new
            // lap.
            if (tick.mLapStartedAt != mLapStartedAt) {
                closeLap();
                mLapStartedAt = tick.mLapStartedAt;
            }
            if (training && previousTimestamp > 0
                    && tick.mTimestamp - previousTimestamp >= MIN_GAP_MILLIS) {
                // A skipped stretch: queue the missing seconds for the refill (see HistoryRefill).
                mGaps.add(HistoryRefill.Gap.between(previousTimestamp, previousSecond,
                        tick.mTimestamp, mSecond, counting ? mTickSeconds : 0));
            }
        }
        mTrainingId = tick.mTrainingId;
        mTraining = training;
        mCounting = counting;
        // Queued gaps are only kept while their training is still running.
        if (!mTraining) {
            mGaps.clear();
        }
    }

    /**
     * Record one metric's value for the tick being processed. A null value adds a NaN slot to an
     * existing series only, so averages count only real samples.
     */
    public void record(History.SensorType sensorType, long userId, Double value) {
        long key = keyOf(sensorType, userId);
        float sample = value != null ? value.floatValue() : Float.NaN;
        boolean missing = Float.isNaN(sample);
        // A missing value never creates a series. It only adds a NaN slot to an existing one, so
        // that series stays second-aligned.
        Series series = missing ? existingSeries(sensorType, key) : seriesFor(sensorType, key);
        if (series != null) {
            series.add(mSecond, sample);
        }
        // Only real readings extend the barometer's validity window.
        if (sensorType == History.SensorType.BAROMETRIC_ELEVATION && !missing) {
            mLastBarometricSecond = mSecond;
        }
        // Series record while paused or stopped, but lap averages and zone time only accumulate
        // while the training is counting.
        if (!mCounting || missing) {
            return;
        }
        // Summarize real samples only; never rewrite them with Series' NaN gap padding. Gaps burn no
        // time in zone at all.
        lapsFor(sensorType, key).add(value, mTickSeconds);
        ZoneModel.Kind kind = zoneTimeKindOf(sensorType);
        if (kind == null) {
            return;
        }
        ZoneModel zones = zones(kind, key);
        if (zones != null) {
            // ZoneTimer ignores zone indices outside its range.
            zoneTimerFor(kind, key, zones).add(zones.zoneOf(value), mTickSeconds);
        }
    }

    /** Clamp a measured tick interval to the widest interval credited to one sample. */
    static double tickSeconds(long elapsedMillis) {
        return Math.max(0, Math.min(MAX_TICK_SECONDS, elapsedMillis / 1_000.0));
    }

    /**
     * Metrics whose tick values accumulate as whole-training time in zone, with their zone set.
     * Power zones are fed from POWER_ZERO.
     */
    private static ZoneModel.Kind zoneTimeKindOf(History.SensorType sensorType) {
        if (sensorType == History.SensorType.HEARTRATE) {
            return ZoneModel.Kind.HEART_RATE;
        } else if (sensorType == History.SensorType.POWER_ZERO) {
            return ZoneModel.Kind.POWER;
        } else {
            return null;
        }
    }

    /** Close the current lap in every series/user average. */
    private void closeLap() {
        for (HashMap<Long, LapAverages> laps : mLaps.values()) {
            for (LapAverages lap : laps.values()) {
                lap.closeLap();
            }
        }
        mFinishedLaps++;
    }

    /** Drop all recorded state. Called when a new training starts. */
    private void clear() {
        mSeries.clear();
        mLaps.clear();
        mZoneTimes.clear();
        mGaps.clear();
        mFinishedLaps = 0;
        // Resetting this makes elevationSeries prefer GPS until the barometer reports again in the
        // new training.
        mLastBarometricSecond = Long.MIN_VALUE;
    }

    /**
     * The next queued refill, or {@code null}. Gaps are handed out one at a time.
     */
    public HistoryRefill.Request pendingRefill() {
        if (mGaps.isEmpty() || mTrainingId <= 0) {
            return null;
        }
        // The first queued gap stays queued until applyRefill or dropRefill removes it. Until
        // then, every call returns a request for the same gap.
        return new HistoryRefill.Request(mTrainingId, mGaps.get(0),
                mTrainingStartedAt, mLapStartedAt);
    }

    /**
     * Fold a finished refill back in. Discarded when the training changed while the query ran.
     *
     * @return what the refill delivered, or null when discarded.
     */
    public HistoryRefill.Summary applyRefill(HistoryRefill.Request request,
                                             HistoryRefill.Result result) {
        // A gap that is no longer queued was dropped or cleared, so a late result for it is
        // ignored.
        if (request.mTrainingStartedAt != mTrainingStartedAt || !mGaps.contains(request.mGap)) {
            return null;
        }
        if (request.mLapStartedAt != mLapStartedAt) {
            // The laps moved on while the query ran: the fetched averages no longer describe this
            // structure, so nothing is filled
            return null;
        }
        // The gap is removed before folding in, so it is not handed out again.
        mGaps.remove(request.mGap);
        return HistoryRefill.apply(this, request.mGap, result);
    }

    /**
     * Discard a refill that could not be applied, so the same range is not queried again on every
     * tick.
     */
    public void dropRefill(HistoryRefill.Request request) {
        mGaps.remove(request.mGap);
    }

    long lapStartedAt() {
        return mLapStartedAt;
    }

    int finishedLaps() {
        return mFinishedLaps;
    }

    /**
     * Add empty closed laps to every laps model until {@code finishedLaps} laps are finished.
     *
     * @return the number of laps added.
     */
    int restoreFinishedLaps(int finishedLaps) {
        int missing = finishedLaps - mFinishedLaps;
        if (missing <= 0) {
            return 0;
        }
        for (HashMap<Long, LapAverages> laps : mLaps.values()) {
            for (LapAverages lap : laps.values()) {
                lap.insertFinishedLaps(missing);
            }
        }
        // lapsFor sizes new averages from this count, so series that appear later are padded for
        // the restored laps too.
        mFinishedLaps = finishedLaps;
        return missing;
    }

    // ----- the refills' write access: the very paths beginTick/record use, so a refilled
    // series cannot drift in layout (trimming, second padding) from a live one -----

    /**
     * The live series for a metric and user, created if missing, padded so its newest sample sits
     * in the current `mSecond` slot.
     */
    Series refillSeries(History.SensorType sensorType, long userId) {
        Series series = seriesFor(sensorType, keyOf(sensorType, userId));
        // Padding to the current second puts the refilled span behind the newest slot. Refilled
        // values then go back into earlier seconds, as in a live series.
        if (series.isEmpty() || series.lastSecond() < mSecond) {
            series.add(mSecond, Float.NaN);
        }
        return series;
    }

    LapAverages refillLaps(History.SensorType sensorType, long userId) {
        return lapsFor(sensorType, keyOf(sensorType, userId));
    }

    ZoneTimer refillZoneTimer(ZoneModel.Kind kind, long userId, ZoneModel zones) {
        return zoneTimerFor(kind, userId, zones);
    }

    /** Extend the barometric-elevation validity window, after a successful elevation refill. */
    void markBarometricElevation(long second) {
        mLastBarometricSecond = Math.max(mLastBarometricSecond, second);
    }

    /** Whether the sensor records per user (rather than one global series). */
    public static boolean isPerUser(History.SensorType sensorType) {
        return PerUserSensors.contains(sensorType);
    }

    // ----- TileHistory -----

    @Override
    public long currentSecond() {
        return mSecond;
    }

    /** Whether the current tick belongs to a running (started, not stopped) training. */
    public boolean isTraining() {
        return mTraining;
    }

    @Override
    public int currentLap() {
        return mTraining ? mFinishedLaps + 1 : 0;
    }

    @Override
    public Series series(History.SensorType sensorType, long userId) {
        return existingSeries(sensorType, keyOf(sensorType, userId));
    }

    @Override
    public LapAverages laps(History.SensorType sensorType, long userId) {
        HashMap<Long, LapAverages> laps = mLaps.get(sensorType);
        return laps != null ? laps.get(keyOf(sensorType, userId)) : null;
    }

    @Override
    public ZoneModel zones(ZoneModel.Kind kind, long userId) {
        DbUser user = mUsers.getUser(userId);
        // An unknown user gets no zones and no cache entry.
        if (user == null) return null;
        HashMap<Long, ZoneModel> cache = mZones.get(kind);
        if (cache == null) {
            cache = new HashMap<Long, ZoneModel>();
            mZones.put(kind, cache);
        }
        ZoneModel zones = cache.get(userId);
        if (zones == null || !zones.isBuiltFrom(user)) {
            // Built once per user; rebuilt only when the user's settings changed.
            zones = ZoneModel.forUser(kind, user);
            cache.put(userId, zones);
        }
        return zones;
    }

    @Override
    public int zoneSeconds(ZoneModel.Kind kind, long userId, double[] out) {
        HashMap<Long, ZoneTime> times = mZoneTimes.get(kind);
        ZoneTime time = times != null ? times.get(userId) : null;
        return time != null ? time.mTimer.copyTo(out) : 0;
    }

    /** Current estimated VAM in m/h, or null when the altitude window is still too short. */
    public Double vam() {
        Series elevation = elevationSeries();
        if (elevation == null) return null;
        float metersPerMinute = elevation.change(VAM_SECONDS, VAM_SMOOTH_SECONDS);
        // The change over 60 seconds is metres per minute, and times 60 gives m/h. For example, 5
        // m over the last minute gives 300 m/h.
        return !Float.isNaN(metersPerMinute) ? metersPerMinute * 60.0 : null;
    }

    @Override
    public void elevationProfile(double lengthMeters, double stepMeters, ElevationProfile out) {
        out.load(series(History.SensorType.TRAINING_DISTANCE, GLOBAL), elevationSeries(),
                mSecond, lengthMeters, stepMeters);
    }

    @Override
    public Series elevationSeries() {
        // Prefer the barometer while it has reported recently; otherwise use GPS, falling back to
        // the barometric series when there is no GPS series.
        Series barometric = series(History.SensorType.BAROMETRIC_ELEVATION, GLOBAL);
        // The sentinel check comes first because mSecond - Long.MIN_VALUE overflows to a negative
        // value and would pass the comparison. For example, last reading 100 and current 129 keep
        // the barometer, while 130 switches to GPS if present.
        if (mLastBarometricSecond != Long.MIN_VALUE && mSecond - mLastBarometricSecond < BAROMETER_SILENT_SECONDS) {
            return barometric;
        }
        Series gps = series(History.SensorType.GPS_ELEVATION, GLOBAL);
        return gps != null ? gps : barometric;
    }

    /** The map key for a metric: its user for per-user metrics, the global pseudo-user otherwise. */
    private static long keyOf(History.SensorType sensorType, long userId) {
        // Zone bookkeeping is keyed the same way. Its sensors, heart rate and zero-including
        // power, are per-user, so their key is the user id.
        return isPerUser(sensorType) ? userId : GLOBAL;
    }

    private Series existingSeries(History.SensorType sensorType, long key) {
        HashMap<Long, Series> series = mSeries.get(sensorType);
        return series != null ? series.get(key) : null;
    }

    private Series seriesFor(History.SensorType sensorType, long key) {
        HashMap<Long, Series> series = mSeries.get(sensorType);
        if (series == null) {
            series = new HashMap<Long, Series>();
            mSeries.put(sensorType, series);
        }
        Series result = series.get(key);
        if (result == null) {
            result = new Series();
            series.put(key, result);
        }
        return result;
    }

    private LapAverages lapsFor(History.SensorType sensorType, long key) {
        HashMap<Long, LapAverages> laps = mLaps.get(sensorType);
        if (laps == null) {
            laps = new HashMap<Long, LapAverages>();
            mLaps.put(sensorType, laps);
        }
        LapAverages result = laps.get(key);
        if (result == null) {
            // A series born mid-training must be padded for every lap already completed, or later
            // averages land in the wrong lap's slot
            result = new LapAverages(mFinishedLaps);
            laps.put(key, result);
        }
        return result;
    }

    private ZoneTimer zoneTimerFor(ZoneModel.Kind kind, long key, ZoneModel zones) {
        HashMap<Long, ZoneTime> times = mZoneTimes.get(kind);
        if (times == null) {
            times = new HashMap<Long, ZoneTime>();
            mZoneTimes.put(kind, times);
        }
        ZoneTime time = times.get(key);
        if (time == null || !time.mZones.hasSameZones(zones)) {
            // A changed zoning (FTP/max HR) starts a fresh total: the old bucketing is meaningless
            // under new thresholds, and a wrong-sized timer has no defined mapping.
            time = new ZoneTime(zones);
            times.put(key, time);
        }
        return time.mTimer;
    }
}
