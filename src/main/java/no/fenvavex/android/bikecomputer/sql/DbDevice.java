/*
 * Holds the fields and column names shared by device tables such as the ANT+ and Bluetooth ones;
 * subclasses add their own columns and read these by position in their Columns arrays.
 */
package no.fenvavex.android.bikecomputer.sql;

public abstract class DbDevice extends DbTable {
    public String mDeviceName;
    public long mTimestamp;
    public Long mUserId;
    public Long mGearId;
    public Integer mSport;

    public DbDevice() {
    }
    
    /**
     * Copies mId as well, so the copy stands for the same row.
     */
    public DbDevice(DbDevice d) {
        this.mId = d.mId;
        this.mDeviceName = d.mDeviceName;
        this.mTimestamp = d.mTimestamp;
        this.mUserId = d.mUserId;
        this.mGearId = d.mGearId;
        this.mSport = d.mSport;
    }
    
    public static final String COLUMN_NAME_DEVICE_NAME = "DeviceName";
    public static final String COLUMN_NAME_TIMESTAMP = "Timestamp";
    public static final String COLUMN_NAME_USER_ID = "UserId";
    public static final String COLUMN_NAME_GEAR_ID = "GearId";
    public static final String COLUMN_NAME_BIKE_ID_OBSOLETE = "BikeId";
    public static final String COLUMN_NAME_SPORT = "Sport";
}
