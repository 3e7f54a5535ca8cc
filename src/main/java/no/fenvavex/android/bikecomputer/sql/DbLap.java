/*
 * Maps a Lap row to an object and back in the same way as the other DbTable subclasses: the Cursor
 * constructor reads by the positions in Columns and toValues writes every column but _id. The
 * getters derive lap times from start, stop and pause, and findById searches a loaded list.
 */
package no.fenvavex.android.bikecomputer.sql;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

public class DbLap extends DbTable {
    public static final String TABLE_NAME = "Lap";
    public static final TableInfo TableInfo = new TableInfo() {
        @Override
        public String getTableName() {
            return TABLE_NAME;
        }

        @Override
        public String[] getColumns() {
            return Columns;
        }

        @Override
        public DbTable createInstance(Cursor c) {
            return new DbLap(c);
        }
    };

    /**
     * The two obsolete names are not in Columns, so they are neither read nor written here;
     * duration and elapsed time come from the getters.
     */
    public static final String COLUMN_NAME_DURATION_OBSOLETE = "Duration";
    public static final String COLUMN_NAME_DISTANCE = "Distance";
    public static final String COLUMN_NAME_STARTED_AT = "StartedAt";
    public static final String COLUMN_NAME_STOPPED_AT = "StoppedAt";
    public static final String COLUMN_NAME_PAUSE_TIME = "PauseTime";
    public static final String COLUMN_NAME_TRAINING_ID = "TrainingId";
    public static final String COLUMN_NAME_ELEVATION_GAIN = "ElevationGain";
    public static final String COLUMN_NAME_ELAPSED_TIME_OBSOLETE = "ElapsedTime";

    public static final String[] Columns = { COLUMN_NAME_ID, COLUMN_NAME_TRAINING_ID, COLUMN_NAME_STARTED_AT, COLUMN_NAME_STOPPED_AT, COLUMN_NAME_PAUSE_TIME, COLUMN_NAME_DISTANCE, COLUMN_NAME_ELEVATION_GAIN };

    public long mTrainingId;
    public long mStartedAt;
    /**
     * Stays null while the lap has no stop time, which makes both time getters return null.
     */
    public Long mStoppedAt;
    public long mPauseTime;
    public Double mDistance;
    public Double mElevationGain;

    public DbLap(Cursor c) {
        mId = c.getLong(0);
        mTrainingId = c.getLong(1);
        mStartedAt = c.getLong(2);
        mStoppedAt = c.isNull(3) ? null : c.getLong(3);
        mPauseTime = c.getLong(4);
        mDistance = c.isNull(5) ? null : c.getDouble(5);
        mElevationGain = c.isNull(6) ? null : c.getDouble(6);
    }

    /**
     * Copies every field except mId, which stays 0 in the copy.
     */
    public DbLap(DbLap other) {
        mTrainingId = other.mTrainingId;
        mStartedAt = other.mStartedAt;
        mStoppedAt = other.mStoppedAt;
        mPauseTime = other.mPauseTime;
        mDistance = other.mDistance;
        mElevationGain = other.mElevationGain;
    }

    public DbLap() {
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_TRAINING_ID, mTrainingId);
        values.put(COLUMN_NAME_STARTED_AT, mStartedAt);
        values.put(COLUMN_NAME_STOPPED_AT, mStoppedAt);
        values.put(COLUMN_NAME_PAUSE_TIME, mPauseTime);
        values.put(COLUMN_NAME_DISTANCE, mDistance);
        values.put(COLUMN_NAME_ELEVATION_GAIN, mElevationGain);
        return values;
    }

    /**
     * Time from start to stop with pauses included; for started 1000 and stopped 61000 it gives
     * 60000.
     */
    public Long getElapsedTime() {
        if (mStoppedAt == null)
            return null;
        return mStoppedAt - mStartedAt;
    }

    /**
     * Elapsed time minus mPauseTime; with the numbers above and a pause of 5000 it gives 55000.
     */
    public Long getDuration() {
        if (mStoppedAt == null)
            return null;
        return mStoppedAt - mStartedAt - mPauseTime;
    }

    /**
     * Linear scan returning the first item with a matching mId, or null if none matches or the
     * list is empty.
     */
    public static DbLap findById(ArrayList<DbLap> items, long id) {
        for (DbLap item: items) {
            if (item.mId == id) {
                return item;
            }
        }
        return null;
    }
}
