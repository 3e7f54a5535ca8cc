/*
 * Maps one row of the AntPlusDevice table to a device record and back. The Cursor constructor
 * reads columns by position in the order of Columns, toValues writes them by name, and TableInfo
 * lets table-generic code name the table, list its columns and build instances from a query. The
 * shared device columns come from DbDevice, and the ANT+ device type is stored as its integer
 * value and turned back into the library's enum on read.
 */
package no.fenvavex.android.bikecomputer.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.ArrayList;

public class DbAntPlusDevice extends DbDevice {
    public static final String TABLE_NAME = "AntPlusDevice";
    public static final String COLUMN_NAME_DEVICE_TYPE = "DeviceType";
    public static final String COLUMN_NAME_DEVICE_NUMBER = "DeviceNumber";
    public static final String COLUMN_NAME_MANUFACTURER_ID = "ManufacturerId";
    /**
     * The Cursor constructor reads by index in this order, so a query must select these columns in
     * this order, and adding or moving one means changing that constructor to match.
     */
    public static final String[] Columns = new String[] {
            "_id",
            COLUMN_NAME_DEVICE_NAME,
            COLUMN_NAME_TIMESTAMP,
            COLUMN_NAME_USER_ID,
            COLUMN_NAME_GEAR_ID,
            COLUMN_NAME_SPORT,
            COLUMN_NAME_DEVICE_TYPE,
            COLUMN_NAME_DEVICE_NUMBER,
            COLUMN_NAME_MANUFACTURER_ID };
    /**
     * Lets table-generic code query this table and turn each row into a DbAntPlusDevice without
     * knowing the subclass.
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
        public DbTable createInstance(Cursor cursor) {
            return new DbAntPlusDevice(cursor);
        }
    };

    public DeviceType mDeviceType;
    public int mDeviceNumber;
    /// \optional Null when the manufacturer is unknown.
    public Integer mManufacturerId;

    public DbAntPlusDevice() {
    }

    /**
     * Adds the ANT+ fields on top of DbDevice's copy; mManufacturerId is a boxed Integer, so a
     * null is copied as null.
     */
    public DbAntPlusDevice(DbAntPlusDevice other) {
        super(other);
        this.mDeviceType = other.mDeviceType;
        this.mDeviceNumber = other.mDeviceNumber;
        this.mManufacturerId = other.mManufacturerId;
    }

    public DbAntPlusDevice(Cursor cursor) {
        // cix walks the columns in Columns order; nullable columns check isNull first so a SQL
        // NULL becomes a Java null instead of 0, and their increment follows the ternary because
        // the index is used twice.
        int cix = 0;
        this.mId = cursor.getLong(cix++);
        this.mDeviceName = cursor.isNull(cix) ? null : cursor.getString(cix); ++cix;
        this.mTimestamp = cursor.getLong(cix++);
        this.mUserId = cursor.isNull(cix) ? null : cursor.getLong(cix); ++cix;
        this.mGearId = cursor.isNull(cix) ? null : cursor.getLong(cix); ++cix;
        this.mSport = cursor.isNull(cix) ? null : cursor.getInt(cix); ++cix;
        this.mDeviceType = DeviceType.getValueFromInt(cursor.getInt(cix++));
        this.mDeviceNumber = cursor.getInt(cix++);
        this.mManufacturerId = cursor.isNull(cix) ? null : cursor.getInt(cix); ++cix;
    }

    @Override
    public ContentValues toValues() {
        // _id is not put here; the row id stays in mId.
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_DEVICE_NAME, this.mDeviceName);
        values.put(COLUMN_NAME_TIMESTAMP, this.mTimestamp);
        values.put(COLUMN_NAME_USER_ID, this.mUserId);
        values.put(COLUMN_NAME_GEAR_ID, this.mGearId);
        values.put(COLUMN_NAME_SPORT, this.mSport);
        values.put(COLUMN_NAME_DEVICE_TYPE, this.mDeviceType.getIntValue());
        values.put(COLUMN_NAME_DEVICE_NUMBER, this.mDeviceNumber);
        values.put(COLUMN_NAME_MANUFACTURER_ID, this.mManufacturerId);
        return values;
    }

    /**
     * Linear scan returning the first device whose type and number both match, or null when none
     * does; a device with the same number but another type does not match.
     */
    public static <T extends DbAntPlusDevice> T findDevice(ArrayList<T> devices, DeviceType deviceType, int deviceNumber){
        for (T d : devices){
            if (d.mDeviceType == deviceType && d.mDeviceNumber == deviceNumber){
                return d;
            }
        }
        return null;
    }
}
