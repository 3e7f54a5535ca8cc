package no.fenvavex.android.bikecomputer.dashboard.data;

import java.util.List;
import java.util.Locale;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.dashboard.zones.ZoneModel;
import no.fenvavex.android.bikecomputer.sql.RecordRow;

/**
 * Rebuilds what a dashboard missed during a gap from the recorded rows: missing seconds are
 * filled into the timelines, and ticks not yet counted are merged into the lap averages and zone
 * times.
 */
public final class HistoryRefill {
    /** The span the first recorded row counts for, in seconds. */
    private static final double FIRST_RECORD_SECONDS = 1.0;

    /**
     * One gap in the buffered history: the timestamp and second it starts after, and the
     * timestamp and second it ends before.
     */
    public static final class Gap {
        final long mAfterTimestamp;
        final long mAfterSecond;
        final long mBeforeTimestamp;
        final long mBeforeSecond;
        /** Where the already counted ticks begin: the gap's end less the seconds counted before it. */
        final long mCountedFrom;

        private Gap(long afterTimestamp, long afterSecond, long beforeTimestamp, long beforeSecond,
                    double countedBeforeSeconds) {
            mAfterTimestamp = afterTimestamp;
            mAfterSecond = afterSecond;
            mBeforeTimestamp = beforeTimestamp;
            mBeforeSecond = beforeSecond;
            // For example, beforeTimestamp 100000 with 2.5 s counted before it gives 97500; ticks
            // from there on are already in the averages.
            mCountedFrom = beforeTimestamp - Math.round(1000 * countedBeforeSeconds);
        }

        /** A gap covering the training from its start up to the given tick. */
        static Gap beforeTick(long timestamp, long seconds, double countedBeforeSeconds) {
            // Long.MIN_VALUE makes every second before beforeSecond missing, and afterTimestamp 0
            // leaves every positive timestamp up to mCountedFrom uncounted.
            return new Gap(0, Long.MIN_VALUE, timestamp, seconds, countedBeforeSeconds);
        }

        static Gap between(long afterTimestamp, long afterSecond, long beforeTimestamp,
                           long beforeSecond, double countedBeforeSeconds) {
            return new Gap(afterTimestamp, afterSecond, beforeTimestamp, beforeSecond, countedBeforeSeconds);
        }

        /** The timestamp the gap starts after, or 0 when it covers the training from its start. */
        public long afterTimestamp() {
            return mAfterTimestamp;
        }

        /** The timestamp the gap ends before. */
        public long beforeTimestamp() {
            return mBeforeTimestamp;
        }

        /** The second a timestamp inside the gap maps to. */
        long secondOf(long timestamp) {
            // For example, with beforeSecond 500 at 1000000 ms, the timestamp 997400 is 2.6 s
            // earlier, which rounds to 3, giving second 497.
            return mBeforeSecond - Math.round((mBeforeTimestamp - timestamp) / 1000d);
        }

        /** Whether a second lies inside the gap, to be filled into a timeline. */
        boolean isMissing(long second) {
            // Both ends are exclusive, because the bounding seconds are already buffered.
            return second > mAfterSecond && second < mBeforeSecond;
        }

        /** Whether a tick has not been counted yet, to be merged into the averages. */
        boolean isUncounted(long timestamp) {
            return timestamp > mAfterTimestamp && timestamp < mCountedFrom;
        }

        @Override
        public String toString() {
            if (mAfterTimestamp == 0) return "the training up to " + mBeforeTimestamp;
            // The span is truncated to whole seconds.
            return (mBeforeTimestamp - mAfterTimestamp) / 1000 + " s up to " + mBeforeTimestamp;
        }
    }

    /**
     * The recorded rows together with the lap starts they are read against.
     */
    public static final class Result {
        final List<RecordRow> mRows;
        final long[] mLapStarts;
        /* The rider whose zones apply. */
        final long mRiderId;

        public Result(List<RecordRow> rows, long[] lapStarts, long riderId) {
            mRows = rows;
            mLapStarts = lapStarts;
            mRiderId = riderId;
        }
    }

    public static final class Summary {
        public final int mRecords;
        public final int mFilledSeconds;
        public final int mCountedSeconds;
        public final int mRestoredLaps;

        Summary(int records, int filledSeconds, int countedSeconds, int restoredLaps) {
            mRecords = records;
            mFilledSeconds = filledSeconds;
            mCountedSeconds = countedSeconds;
            mRestoredLaps = restoredLaps;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%d records: %d s filled, %d s counted, %d laps restored",
                    mRecords, mFilledSeconds, mCountedSeconds, mRestoredLaps);
        }
    }

    public static final class Request {
        public final long mTrainingId;
        public final Gap mGap;
        final long mTrainingStartedAt;
        final long mLapStartedAt;

        Request(long trainingId, Gap gap, long trainingStartedAt, long lapStartedAt) {
            mTrainingId = trainingId;
            mGap = gap;
            mTrainingStartedAt = trainingStartedAt;
            mLapStartedAt = lapStartedAt;
        }
    }

    /*
     * One sensor as it sits in the recording: the sensor whose timeline it fills and the column
     * it is read from.
     */
    private static final class Channel {
        final History.SensorType mSensor;
        final Column mColumn;
        /* Drops values below 1, read as not pedalling. */
        final boolean mPedallingOnly;

        Channel(History.SensorType sensor, Column column, boolean pedallingOnly) {
            mSensor = sensor;
            mColumn = column;
            mPedallingOnly = pedallingOnly;
        }

        float valueOf(RecordRow row) {
            final float value = mColumn.of(row);
            // The negated comparison drops NaN as well as readings below 1.
            return mPedallingOnly && !(value >= 1) ? Float.NaN : value;
        }
    }

    private interface Column {
        float of(RecordRow row);
    }

    /**
     * The position in this array indexes the series and laps arrays in apply(). POWER and
     * POWER_ZERO read the same column.
     */
    private static final Channel[] Channels = {
            new Channel(History.SensorType.HEARTRATE, row -> row.mHeartRate, false),
            // The zero variants keep zero readings, the others only count while pedalling.
            new Channel(History.SensorType.POWER_ZERO, row -> row.mPower, false),
            new Channel(History.SensorType.POWER, row -> row.mPower, true),
            new Channel(History.SensorType.CADENCE_ZERO, row -> row.mCadence, false),
            new Channel(History.SensorType.CADENCE, row -> row.mCadence, true),
            new Channel(History.SensorType.PEDAL_POWER_BALANCE, row -> row.mPedalPowerBalance, false),
            new Channel(History.SensorType.GPS_SPEED, row -> row.mSpeed, false),
            new Channel(History.SensorType.GPS_ELEVATION, row -> row.mAltitude, false),
            new Channel(History.SensorType.BAROMETRIC_ELEVATION, row -> row.mPressureElevation, false),
            new Channel(History.SensorType.BAROMETRIC_PRESSURE, row -> row.mBarometricPressure, false),
            new Channel(History.SensorType.GRADE5, row -> row.mGrade, false),
            new Channel(History.SensorType.HUMIDITY, row -> row.mHumidity, false),
            new Channel(History.SensorType.TEMPERATURE, row -> row.mTemperature, false),
            new Channel(History.SensorType.TRAINING_DISTANCE, row -> row.mDistance, false),
            new Channel(History.SensorType.STEP_COUNTER, row -> row.mStepCounter, false),
            new Channel(History.SensorType.RUNNING_CADENCE, row -> row.mRunningCadence, false)};

    /**
     * How much older than the buffered lap's start a recorded lap start must be to count as a
     * finished lap.
     */
    private static final long LAP_START_TOLERANCE_MILLIS = 2000;

    private HistoryRefill() {}

    /** The number of recorded laps that started clearly before the buffered lap. */
    static int finishedLapsBefore(long[] lapStarts, long lapStartedAt) {
        int laps = 0;
        for (long start : lapStarts) {
            // For example, a recorded start at 10000 against a buffered start at 11000 is not
            // before 9000, so it counts as the same lap, not a finished one.
            if (start < lapStartedAt - LAP_START_TOLERANCE_MILLIS) laps++;
        }
        return laps;
    }

    /** The lap a timestamp falls into: the laps started by then, clamped to the lap in progress. */
    static int lapOf(long[] lapStarts, long timestamp, int lapInProgress) {
        int started = 0;
        for (long start : lapStarts) {
            if (start <= timestamp) started++;
        }
        // Ticks before the first lap start fall into lap 0, and ticks past the lap in progress are
        // clamped to it.
        return Math.max(0, Math.min(lapInProgress, started - 1));
    }

    /**
     * Applies the recorded rows of a gap to the store.
     */
    static Summary apply(TileDataStore store, Gap gap, Result result) {
        // The laps first, so every counted tick is merged into the lap its timestamp falls into.
        final int restoredLaps = store.restoreFinishedLaps(
                HistoryRefill.finishedLapsBefore(result.mLapStarts, store.lapStartedAt()));

        final Series[] series = new Series[Channels.length];
        final LapAverages[] laps = new LapAverages[Channels.length];
        final ZoneCounter heartRateZones = new ZoneCounter(store, ZoneModel.Kind.HEART_RATE, result.mRiderId);
        final ZoneCounter powerZones = new ZoneCounter(store, ZoneModel.Kind.POWER, result.mRiderId);
        int filledSeconds = 0;
        double countedSeconds = 0;

        /*
         * Each row counts for the time since the previous one; the first row counts for a
         * fixed span.
         */
        long previousCreatedAt = Long.MIN_VALUE;
        // Long.MIN_VALUE means no barometric elevation was filled.
        long lastCorrectionSecond = Long.MIN_VALUE;
        for (RecordRow row : result.mRows) {
            final double seconds;
            if (previousCreatedAt == Long.MIN_VALUE) seconds = FIRST_RECORD_SECONDS;
            else seconds = TileDataStore.tickSeconds(row.mCreatedAt - previousCreatedAt);
            // Updated before the skip below, so each span runs between consecutive recorded rows,
            // even skipped ones.
            previousCreatedAt = row.mCreatedAt;

            final long second = gap.secondOf(row.mCreatedAt);
            // Paused rows are never counted into the averages.
            final boolean uncounted = !row.mPause && gap.isUncounted(row.mCreatedAt);
            final boolean missing = gap.isMissing(second);
            if (!missing && !uncounted) continue;

            boolean correction = false;
            // Read after restoreFinishedLaps(), so the lap in progress reflects the restored laps.
            final int lap = lapOf(result.mLapStarts, row.mCreatedAt, store.finishedLaps());
            for (int c = 0; c < Channels.length; c++) {
                final Channel channel = Channels[c];
                final float value = channel.valueOf(row);
                if (Float.isNaN(value)) continue;

                if (missing) {
                    // A series is fetched only once a channel has a value for a missing second.
                    if (series[c] == null) series[c] = store.refillSeries(channel.mSensor, result.mRiderId);
                    // A row adds to filledSeconds only when at least one fill reports a change.
                    if (series[c].fill(second, value)) {
                        correction = true;
                        if (channel.mSensor == History.SensorType.BAROMETRIC_ELEVATION) {
                            lastCorrectionSecond = Math.max(lastCorrectionSecond, second);
                        }
                    }
                }
                if (uncounted) {
                    if (laps[c] == null) laps[c] = store.refillLaps(channel.mSensor, result.mRiderId);
                    // NaN readings were skipped above, so they add neither value nor seconds.
                    laps[c].addToLap(lap, value, seconds);
                }
            }

            if (correction) ++filledSeconds;
            if (uncounted) {
                // The zones read the raw columns, so power below 1 still counts into the power
                // zones, unlike the POWER channel.
                heartRateZones.add(row.mHeartRate, seconds);
                powerZones.add(row.mPower, seconds);
                countedSeconds += seconds;
            }
        }

        // Tells the store up to which second barometric elevation was filled.
        if (lastCorrectionSecond != Long.MIN_VALUE) {
            store.markBarometricElevation(lastCorrectionSecond);
        }

        // The counted time is rounded to whole seconds, for example 12.6 to 13.
        return new Summary(result.mRows.size(), filledSeconds, (int) Math.round(countedSeconds), restoredLaps);
    }

    /**
     * Counts a span's seconds into the rider's zones, looking the zones up on first use.
     */
    private static final class ZoneCounter {
        private final TileDataStore mStore;
        private final ZoneModel.Kind mKind;
        private final long mRider;
        private ZoneModel mZones;
        private ZoneTimer mTimer;
        private boolean mLookedUp;

        ZoneCounter(TileDataStore store, ZoneModel.Kind kind, long rider) {
            mStore = store;
            mKind = kind;
            mRider = rider;
        }

        void add(float value, double seconds) {
            if (Float.isNaN(value)) return;
            // The lookup happens once. If no zones exist, every later value is ignored.
            if (!mLookedUp) {
                mLookedUp = true;
                mZones = mStore.zones(mKind, mRider);
                mTimer = mZones != null ? mStore.refillZoneTimer(mKind, mRider, mZones) : null;
            }
            // The zones found on first use apply to the whole refill.
            if (mTimer != null) mTimer.add(mZones.zoneOf(value), seconds);
        }
    }
}
