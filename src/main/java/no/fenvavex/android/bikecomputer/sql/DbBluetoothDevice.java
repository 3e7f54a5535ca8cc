/*
 * Maps a row of the BluetoothDevice table to a Bluetooth device record and back, in the same
 * pattern as the other device tables: Columns fixes the order the Cursor constructor reads,
 * toValues writes by name, and TableInfo names the table and builds instances. The list of service
 * UUIDs lives in one blob column, packed by getServicesAsByteArray and unpacked by setServices, so
 * those two methods must keep the same byte layout.
 */
package no.fenvavex.android.bikecomputer.sql;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import no.fenvavex.android.bikecomputer.MyLog;

public class DbBluetoothDevice extends DbDevice {
    public static final String TABLE_NAME = "BluetoothDevice";
    public static final String COLUMN_NAME_DEVICE_ADDRESS = "DeviceAddress";
    public static final String COLUMN_NAME_DEVICE_TYPE = "DeviceType";
    public static final String COLUMN_NAME_SERVICES = "Services";
    /**
     * Must stay in the order the Cursor constructor reads by index.
     */
    public static final String[] Columns = new String[] {
            "_id",
            COLUMN_NAME_DEVICE_NAME,
            COLUMN_NAME_TIMESTAMP,
            COLUMN_NAME_USER_ID,
            COLUMN_NAME_GEAR_ID,
            COLUMN_NAME_SPORT,
            COLUMN_NAME_DEVICE_ADDRESS,
            COLUMN_NAME_DEVICE_TYPE,
            COLUMN_NAME_SERVICES };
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
            return new DbBluetoothDevice(cursor);
        }
    };

    public String mDeviceAddress;
    // One of BluetoothDevice.DEVICE_TYPE_*
    public int mDeviceType = BluetoothDevice.DEVICE_TYPE_UNKNOWN;
    /**
     * Null when no list is stored (a NULL blob); an empty array is stored as a blob holding just a
     * zero count.
     */
    public UUID[] mServices;

    public DbBluetoothDevice() {
    }

    public DbBluetoothDevice(Cursor cursor){
        int cix = 0;
        this.mId = cursor.getLong(cix++);
        this.mDeviceName = cursor.isNull(cix) ? null : cursor.getString(cix); ++cix;
        this.mTimestamp = cursor.getLong(cix++);
        this.mUserId = cursor.isNull(cix) ? null : cursor.getLong(cix); ++cix;
        this.mGearId = cursor.isNull(cix) ? null : cursor.getLong(cix); ++cix;
        this.mSport = cursor.isNull(cix) ? null : cursor.getInt(cix); ++cix;
        this.mDeviceAddress = cursor.getString(cix++);
        this.mDeviceType = cursor.getInt(cix++);
        // A NULL blob leaves mServices null; any other blob is decoded by setServices.
        this.setServices(cursor.isNull(cix) ? null : cursor.getBlob(cix));
    }

    public DbBluetoothDevice(DbBluetoothDevice other) {
        super(other);
        this.mDeviceAddress = other.mDeviceAddress;
        this.mDeviceType = other.mDeviceType;
        // The copy gets its own array, so replacing entries in one record does not change the
        // other; the UUID objects themselves are shared.
        if (other.mServices != null)
            this.mServices = Arrays.copyOf(other.mServices, other.mServices.length);
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_DEVICE_NAME, this.mDeviceName);
        values.put(COLUMN_NAME_TIMESTAMP, this.mTimestamp);
        values.put(COLUMN_NAME_USER_ID, this.mUserId);
        values.put(COLUMN_NAME_GEAR_ID, this.mGearId);
        values.put(COLUMN_NAME_SPORT, this.mSport);
        values.put(COLUMN_NAME_DEVICE_ADDRESS, this.mDeviceAddress);
        values.put(COLUMN_NAME_DEVICE_TYPE, this.mDeviceType);
        // Null services put a NULL blob.
        values.put(COLUMN_NAME_SERVICES, this.getServicesAsByteArray());
        return values;
    }

    /**
     * Layout: a 4-byte big-endian count, then for each UUID its most and then least significant
     * 64-bit halves, 8 bytes each; two UUIDs take 4 + 2 × 16 = 36 bytes. An IOException, such as
     * from a blob shorter than its count says, is reported through MyLog, not thrown.
     */
    private void setServices(byte[] blob) {
        // Reset first so a NULL blob leaves the field null.
        mServices = null;
        if (blob ==  null)
            return;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(blob));
            int count = dis.readInt();
            mServices = new UUID[count];
            for (int ix = 0; ix < count; ++ix) {
                long mostSigBits = dis.readLong();
                long leastSigBits = dis.readLong();
                mServices[ix] = new UUID(mostSigBits, leastSigBits);
            }
        }
        catch (IOException e) {
            MyLog.sendException(e);
        }
    }

    private byte[] getServicesAsByteArray () {
        if (mServices == null)
            return null;
        try {
            // Only the buffer's starting capacity; the bytes returned are the 4 + 16 per UUID
            // actually written.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(4 + mServices.length * 8 * 3);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(mServices.length);
            for (int i = 0; i < mServices.length; ++i) {
                dos.writeLong(mServices[i].getMostSignificantBits());
                dos.writeLong(mServices[i].getLeastSignificantBits());
            }
            // Closing flushes the DataOutputStream into baos before its bytes are taken.
            dos.close();
            return baos.toByteArray();
        }
        catch (IOException e) {
            MyLog.sendException(e);
            // A null here makes toValues store the services column as NULL.
            return null;
        }
    }
}
