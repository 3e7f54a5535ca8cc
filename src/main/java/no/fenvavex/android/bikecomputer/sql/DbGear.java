/*
 * Maps one row of the Gear table to a Java object and back: the Cursor constructor reads by the
 * positions in Columns, toValues builds ContentValues from the fields, and TableInfo gives shared
 * table code the table name, the columns and a row factory. Every kind of gear sits in one table,
 * told apart by mType, and the static helpers sort or filter loaded lists.
 */
package no.fenvavex.android.bikecomputer.sql;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DbGear extends DbTable {
    public static final String TABLE_NAME = "Gear";
    /**
     * Lets code that works on any DbTable query this table and turn each cursor row into a DbGear.
     */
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
            return new DbGear(c);
        }
    };

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_BIKE = 1;
    public static final int TYPE_SHOES = 2;
    public static final int BIKETYPE_ROAD_BIKE = 0;
    public static final int BIKETYPE_MOUNTAIN_BIKE = 1;
    public static final int BIKETYPE_FATBIKE = 2;
    public static final int BIKETYPE_CYCLOCROSS_BIKE = 3;
    public static final int BIKETYPE_TIME_TRIAL_BIKE = 4;
    public static final String COLUMN_NAME_NAME = "Name";
    public static final String COLUMN_NAME_TYPE = "Type";
    public static final String COLUMN_NAME_BIKE_TYPE = "BikeType";
    public static final String COLUMN_NAME_BIKE_WEIGHT = "BikeWeight";
    public static final String COLUMN_NAME_WHEEL_SIZE = "WheelSize";
    public static final String COLUMN_NAME_STRAVA_GEAR_ID = "StravaGearId";
    public static final String COLUMN_NAME_STRAVA_UPDATED_AT = "StravaUpdatedAt";
    public static final String COLUMN_NAME_BRAND_NAME = "BrandName";
    public static final String COLUMN_NAME_MODEL_NAME = "ModelName";
    public static final String COLUMN_NAME_DESCRIPTION = "Description";
    public static final String COLUMN_NAME_IS_TRAINER = "IsTrainer";

    /**
     * The Cursor constructor reads this order by position, from index 0 as _id to 11 as IsTrainer,
     * so adding or moving a column means changing both.
     */
    public static final String[] Columns = { COLUMN_NAME_ID, COLUMN_NAME_NAME, COLUMN_NAME_TYPE, COLUMN_NAME_BIKE_TYPE, COLUMN_NAME_BIKE_WEIGHT, COLUMN_NAME_WHEEL_SIZE, COLUMN_NAME_STRAVA_GEAR_ID, COLUMN_NAME_STRAVA_UPDATED_AT, COLUMN_NAME_BRAND_NAME, COLUMN_NAME_MODEL_NAME, COLUMN_NAME_DESCRIPTION, COLUMN_NAME_IS_TRAINER };

    public String mName;
    public Integer mBikeType;
    public Double mBikeWeight;
    public Double mWheelSize;
    public String mStravaGearId;
    public Long mStravaUpdatedAt;
    public String mBrandName;
    public String mModelName;
    public String mDescription;
    public boolean mIsTrainer;
    public int mType;

    /**
     * Not in Columns; neither the constructor nor toValues reads or writes these names.
     */
    public static final String COLUMN_NAME_BIKE_TYPE_OBSOLETE = "Type";
    public static final String TABLE_NAME_OBSOLETE = "Bike";

    public DbGear(int type) {
        mType = type;
    }

    /**
     * Nullable numbers are checked with isNull first, so a NULL cell becomes null rather than a
     * number.
     */
    public DbGear(Cursor c) {
        mId = c.getLong(0);
        mName = c.getString(1);
        mType = c.getInt(2);
        mBikeType = c.isNull(3) ? null : c.getInt(3);
        mBikeWeight = c.isNull(4) ? null : c.getDouble(4);
        mWheelSize = c.isNull(5) ? null : c.getDouble(5);
        mStravaGearId = c.getString(6);
        mStravaUpdatedAt = c.isNull(7) ? null : c.getLong(7);
        mBrandName = c.getString(8);
        mModelName = c.getString(9);
        mDescription = c.getString(10);
        // Only exactly 1 counts as true; any other stored integer gives false.
        mIsTrainer = c.getInt(11) == 1;
    }

    /**
     * Puts every column except _id; null fields are put as null, and mIsTrainer becomes 1 or 0.
     */
    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_NAME, mName);
        values.put(COLUMN_NAME_TYPE, mType);
        values.put(COLUMN_NAME_BIKE_TYPE, mBikeType);
        values.put(COLUMN_NAME_BIKE_WEIGHT, mBikeWeight);
        values.put(COLUMN_NAME_WHEEL_SIZE, mWheelSize);
        values.put(COLUMN_NAME_STRAVA_GEAR_ID, mStravaGearId);
        values.put(COLUMN_NAME_STRAVA_UPDATED_AT, mStravaUpdatedAt);
        values.put(COLUMN_NAME_BRAND_NAME, mBrandName);
        values.put(COLUMN_NAME_MODEL_NAME, mModelName);
        values.put(COLUMN_NAME_DESCRIPTION, mDescription);
        values.put(COLUMN_NAME_IS_TRAINER, mIsTrainer ? 1 : 0);
        return values;
    }

    /**
     * Sorts in place, ignoring case, so "road" and "Road" compare equal and keep their order; each
     * item needs a non-null mName.
     */
    public static void orderByName(ArrayList<DbGear> items) {
        Collections.sort(items, new Comparator<DbGear>() {
            @Override
            public int compare(DbGear lhs, DbGear rhs) {
                return lhs.mName.compareToIgnoreCase(rhs.mName);
            }
        });
    }

    /**
     * Returns a new list, in input order, of the items whose mType equals type; the input is left
     * unchanged.
     */
    public static ArrayList<DbGear> filterByType(ArrayList<DbGear> items, final int type) {
        ArrayList<DbGear> filtered = new ArrayList<>(items.size());
        for (DbGear item: items) {
            if (item.mType == type)
                filtered.add(item);
        }
        return filtered;
    }
}
