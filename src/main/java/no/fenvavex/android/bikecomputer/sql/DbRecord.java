/*
 * Maps one Record row, a timestamped sample of position, pressure, speed, heart rate, power,
 * cadence and similar readings tied to a training and a lap, to an object and back. The Cursor
 * constructor reads every column by its place in Columns, toValues writes all but _id, and the
 * copy constructor duplicates a sample without its row id. Two helpers work on loaded samples: one
 * turns those with a full position into map coordinates, and one picks the better of two elevation
 * readings.
 */
package no.fenvavex.android.bikecomputer.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class DbRecord extends DbTable {
    public static final String TABLE_NAME = "Record";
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
            return new DbRecord(c);
        }
    };

    /**
     * These obsolete names are not in Columns, so neither the constructor nor toValues touches
     * them.
     */
    public static final String COLUMN_NAME_DURATION_OBSOLETE = "Duration";
    public static final String COLUMN_NAME_CALORIES_OBSOLETE = "Calories";
    public static final String COLUMN_NAME_CREATED_AT = "CreatedAt";
    public static final String COLUMN_NAME_COUNTER = "Counter";
    public static final String COLUMN_NAME_LATITUDE = "Latitude";
    public static final String COLUMN_NAME_LONGITUDE = "Longitude";
    public static final String COLUMN_NAME_ALTITUDE = "Altitude";
    public static final String COLUMN_NAME_LOCATION_ACCURACY = "LocationAccuracy";
    public static final String COLUMN_NAME_BAROMETRIC_PRESSURE = "BarometricPressure";
    public static final String COLUMN_NAME_PRESSURE_ELEVATION = "PressureElevation";
    public static final String COLUMN_NAME_PRESSURE_AT_SEA_LEVEL = "PressureAtSeaLevel";
    public static final String COLUMN_NAME_SPEED = "Speed";
    public static final String COLUMN_NAME_DISTANCE = "Distance";
    public static final String COLUMN_NAME_HEARTRATE = "HeartRate";
    public static final String COLUMN_NAME_GRADE = "Grade";
    public static final String COLUMN_NAME_HUMIDITY = "Humidity";
    public static final String COLUMN_NAME_TEMPERATURE = "Temperature";
    public static final String COLUMN_NAME_POWER = "Power";
    public static final String COLUMN_NAME_PEDAL_POWER_BALANCE = "PedalPowerBalance";
    public static final String COLUMN_NAME_CADENCE = "Cadence";
    public static final String COLUMN_NAME_STEP_COUNTER = "StepCounter";
    public static final String COLUMN_NAME_RUNNING_CADENCE = "RunningCadence";
    public static final String COLUMN_NAME_PAUSE = "Pause";
    public static final String COLUMN_NAME_TRAINING_ID = "TrainingId";
    public static final String COLUMN_NAME_LAP_ID = "LapId";

    /**
     * The Cursor constructor depends on this order: index 0 is _id, 5 is Latitude, 22 is
     * RunningCadence and 23 is Pause, so any change here must be matched there.
     */
    public static final String[] Columns = { COLUMN_NAME_ID, COLUMN_NAME_TRAINING_ID, COLUMN_NAME_LAP_ID, COLUMN_NAME_CREATED_AT, COLUMN_NAME_COUNTER, COLUMN_NAME_LATITUDE, COLUMN_NAME_LONGITUDE, COLUMN_NAME_ALTITUDE, COLUMN_NAME_LOCATION_ACCURACY, COLUMN_NAME_BAROMETRIC_PRESSURE, COLUMN_NAME_PRESSURE_ELEVATION, COLUMN_NAME_PRESSURE_AT_SEA_LEVEL, COLUMN_NAME_SPEED, COLUMN_NAME_DISTANCE, COLUMN_NAME_HEARTRATE, COLUMN_NAME_GRADE, COLUMN_NAME_HUMIDITY, COLUMN_NAME_TEMPERATURE, COLUMN_NAME_POWER, COLUMN_NAME_PEDAL_POWER_BALANCE, COLUMN_NAME_CADENCE, COLUMN_NAME_STEP_COUNTER, COLUMN_NAME_RUNNING_CADENCE, COLUMN_NAME_PAUSE };

    /**
     * The ids, time and counter are read straight from the cursor with no NULL check.
     */
    public long mTrainingId;
    public long mLapId;
    public long mCreatedAt;
    public int mCounter;
    /**
     * Each Double field is null when its column is NULL in the row, and toValues puts it back as
     * null.
     */
    public Double mLatitude;
    public Double mLongitude;
    public Double mAltitude;
    public Double mLocationAccuracy;
    public Double mBarometricPressure;
    public Double mPressureElevation;
    public Double mPressureAtSeaLevel;
    public Double mSpeed;
    public Double mDistance;
    public Double mHeartRate;
    public Double mGrade;
    public Double mHumidity;
    public Double mTemperature;
    public Double mPower;
    public Double mPedalPowerBalance;
    public Double mCadence;
    public Double mStepCounter;
    public Double mRunningCadence;
    public boolean mPause;

    /**
     * Walks the columns with a running index; the first five are read with idx++ inside the call,
     * while each nullable one uses idx twice (isNull, then getDouble) and so is advanced on its
     * own line after the read.
     */
    public DbRecord(Cursor c) {
        int idx = 0;
        mId = c.getLong(idx++);
        mTrainingId = c.getLong(idx++);
        mLapId = c.getLong(idx++);
        mCreatedAt = c.getLong(idx++);
        mCounter = c.getInt(idx++);
        mLatitude = c.isNull(idx) ? null : c.getDouble(idx);
        idx++;
        mLongitude = c.isNull(idx) ? null : c.getDouble(idx);
        idx++;
        mAltitude = c.isNull(idx) ? null : c.getDouble(idx);
        idx++;
        mLocationAccuracy = c.isNull(idx) ? null : c.getDouble(idx);
        idx++;
        mBarometricPressure = c.isNull(idx) ? null : c.getDouble(idx);
        idx++;
        mPressureElevation = c.isNull(idx) ? null : c.getDouble(idx);
        idx++;
        mPressureAtSeaLevel = c.isNull(idx) ? null : c.getDouble(idx);
        idx++;
        mSpeed = c.isNull(idx) ? null : c.getDouble(idx);
        idx++;
        mDistance = c.isNull(idx) ? null : c.getDouble(idx);
        idx++;
        mHeartRate = c.isNull(idx) ? null : c.getDouble(idx);
        idx++;
        mGrade = c.isNull(idx) ? null : c.getDouble(idx);
        idx++;
        mHumidity = c.isNull(idx) ? null : c.getDouble(idx);
        idx++;
        mTemperature = c.isNull(idx) ? null : c.getDouble(idx);
        idx++;
        mPower = c.isNull(idx) ? null : c.getDouble(idx);
        idx++;
        mPedalPowerBalance = c.isNull(idx) ? null : c.getDouble(idx);
        idx++;
        mCadence = c.isNull(idx) ? null : c.getDouble(idx);
        idx++;
        mStepCounter = c.isNull(idx) ? null : c.getDouble(idx);
        idx++;
        mRunningCadence = c.isNull(idx) ? null : c.getDouble(idx);
        // The RunningCadence read left idx at 22 without advancing it, so ++idx moves to 23 before
        // Pause is read; any non-zero value counts as true.
        mPause = c.getInt(++idx) != 0;
    }

    /**
     * Writes the 23 columns other than _id; null readings become null values and mPause is stored
     * as 1 or 0.
     */
    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_TRAINING_ID, mTrainingId);
        values.put(COLUMN_NAME_LAP_ID, mLapId);
        values.put(COLUMN_NAME_CREATED_AT, mCreatedAt);
        values.put(COLUMN_NAME_COUNTER, mCounter);
        values.put(COLUMN_NAME_LATITUDE, mLatitude);
        values.put(COLUMN_NAME_LONGITUDE, mLongitude);
        values.put(COLUMN_NAME_ALTITUDE, mAltitude);
        values.put(COLUMN_NAME_LOCATION_ACCURACY, mLocationAccuracy);
        values.put(COLUMN_NAME_BAROMETRIC_PRESSURE, mBarometricPressure);
        values.put(COLUMN_NAME_PRESSURE_ELEVATION, mPressureElevation);
        values.put(COLUMN_NAME_PRESSURE_AT_SEA_LEVEL, mPressureAtSeaLevel);
        values.put(COLUMN_NAME_SPEED, mSpeed);
        values.put(COLUMN_NAME_DISTANCE, mDistance);
        values.put(COLUMN_NAME_HEARTRATE, mHeartRate);
        values.put(COLUMN_NAME_GRADE, mGrade);
        values.put(COLUMN_NAME_HUMIDITY, mHumidity);
        values.put(COLUMN_NAME_TEMPERATURE, mTemperature);
        values.put(COLUMN_NAME_POWER, mPower);
        values.put(COLUMN_NAME_PEDAL_POWER_BALANCE, mPedalPowerBalance);
        values.put(COLUMN_NAME_CADENCE, mCadence);
        values.put(COLUMN_NAME_STEP_COUNTER, mStepCounter);
        values.put(COLUMN_NAME_RUNNING_CADENCE, mRunningCadence);
        values.put(COLUMN_NAME_PAUSE, mPause ? 1 : 0);
        return values;
    }

    /**
     * Copies every reading and both links but not mId, which stays 0 in the new object; the field
     * order differs from Columns, but each field is copied once.
     */
    public DbRecord(DbRecord other) {
        super();
        mTrainingId = other.mTrainingId;
        mLapId = other.mLapId;
        mCreatedAt = other.mCreatedAt;
        mCounter = other.mCounter;
        mLatitude = other.mLatitude;
        mLongitude = other.mLongitude;
        mAltitude = other.mAltitude;
        mSpeed = other.mSpeed;
        mLocationAccuracy = other.mLocationAccuracy;
        mBarometricPressure = other.mBarometricPressure;
        mPressureElevation = other.mPressureElevation;
        mPressureAtSeaLevel = other.mPressureAtSeaLevel;
        mDistance = other.mDistance;
        mHeartRate = other.mHeartRate;
        mGrade = other.mGrade;
        mHumidity = other.mHumidity;
        mTemperature = other.mTemperature;
        mPower = other.mPower;
        mPedalPowerBalance = other.mPedalPowerBalance;
        mCadence = other.mCadence;
        mStepCounter = other.mStepCounter;
        mRunningCadence = other.mRunningCadence;
        mPause = other.mPause;
    }

    public DbRecord() {
    }

    /**
     * Keeps the input order and skips any record missing latitude or longitude, so the result can
     * be shorter than the input; for three records where the middle one lacks a longitude, two
     * points come back.
     */
    public static List<LatLng> convertRecordsToLatLng(List<DbRecord> records) {
        ArrayList<LatLng> latLngs = new ArrayList<>(records.size());
        for (DbRecord record: records) {
            if (record.mLatitude != null && record.mLongitude != null)
                latLngs.add(new LatLng(record.mLatitude, record.mLongitude));
        }
        return latLngs;
    }

    /**
     * Prefers mPressureElevation and falls back to mAltitude only when it is null; for 120.5 and
     * 118.0 it returns 120.5, and it returns null when both are missing.
     */
    public Double getBestElevation() {
        return mPressureElevation != null ? mPressureElevation : mAltitude;
    }
}
