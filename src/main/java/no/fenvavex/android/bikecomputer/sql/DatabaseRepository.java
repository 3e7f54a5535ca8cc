/*
 * Keeps an SQLite database behind a single access object. Trainings, users, gears, ANT+ devices
 * and Bluetooth devices live in in-memory caches keyed by row id, while photos, laps, records,
 * dashboards, dashboard pages and logs are read and written straight through to the database.
 * Every cached save or delete writes the database, updates the local cache and sends a local
 * broadcast to the other instance (master or slave), whose receiver reloads or drops that row and
 * then tells its CacheListeners. Generic helpers driven by TableInfo and DbTable.mId do the actual
 * SQL, with mId 0 meaning "not inserted yet". The caches stay empty until loadCaches is called,
 * and close must be called to unregister the receiver and close the database.
 */
package no.fenvavex.android.bikecomputer.sql;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.LongSparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashSet;

import no.fenvavex.android.bikecomputer.MyLogListener;

/**
 * The generic helpers cast the DbTable returned by TableInfo.createInstance to the caller's type
 * T, which needs this suppression.
 */
@SuppressWarnings("unchecked")
public class DatabaseRepository implements MyLogListener {
    /**
     * Sent as the "op" extra of the invalidation broadcast; the receiver only tells OP_DELETE
     * apart, so insert and update both lead to a reload of the row.
     */
    public static final int OP_INSERT = 1;
    public static final int OP_UPDATE = 2;
    public static final int OP_DELETE = 3;
    /**
     * Each instance listens on its own action name and sends on the other one, so a master
     * notifies the slave and the slave notifies the master, and no instance receives its own
     * changes.
     */
    public static final String CacheInvalidationIntentNameMaster = "MainActivity.CacheInvalidationIntentMaster";
    public static final String CacheInvalidationIntentNameSlave = "MainActivity.CacheInvalidationIntentSlave";
    /**
     * The order of these columns fixes the cursor indexes 0 to 15 read in loadTrainingRecordRows,
     * so adding or moving a column means changing those indexes too.
     */
    private static final String[] RecordRowColumns = new String[]{
            "CreatedAt",
            "Pause",
            "HeartRate",
            "Power",
            "Cadence",
            "PedalPowerBalance",
            "Speed",
            "Altitude",
            "PressureElevation",
            "BarometricPressure",
            "Grade",
            "Humidity",
            "Temperature",
            "Distance",
            "StepCounter",
            "RunningCadence",
    };
    private final DatabaseHelper mDatabaseHelper;
    /**
     * Opened writable once in the constructor and shared by every query here until close.
     */
    private final SQLiteDatabase mDatabase;
    private final LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Cached rows keyed by their _id; each cache object also serves as the lock for all reads and
     * writes of that cache.
     */
    private final LongSparseArray<DbTraining> mTrainingCache = new LongSparseArray<>();
    private final LongSparseArray<DbUser> mUserCache = new LongSparseArray<>();
    private final LongSparseArray<DbGear> mGearCache = new LongSparseArray<>();
    private final LongSparseArray<DbAntPlusDevice> mAntPlusDeviceCache = new LongSparseArray<>();
    private final LongSparseArray<DbBluetoothDevice> mBluetoothDeviceCache = new LongSparseArray<>();
    /**
     * Not synchronized; the receiver iterates it on delivery, so listeners should be added and
     * removed on the same thread that gets the broadcasts.
     */
    private final HashSet<CacheListener> mCacheListeners = new HashSet<>();
    /**
     * Chooses which action name this instance listens on and which one it sends to.
     */
    private final boolean mMaster;
    // Keeps the caches in sync with changes made by the other repository instance.
    private final BroadcastReceiver mCacheInvalidationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tableName = intent.getStringExtra("tableName");
            // A missing "op" defaults to 0, which is not OP_DELETE, so such a broadcast reloads
            // the row.
            int op = intent.getIntExtra("op", 0);
            long id = intent.getLongExtra("id", 0);
            // The cases must match the names TableInfo.getTableName returns, since invalidateCache
            // sends those; a table name with no case changes no cache but listeners are still
            // called.
            switch (tableName) {
                case "Training":
                    synchronized (mTrainingCache) {
                        if (op == OP_DELETE) {
                            mTrainingCache.delete(id);
                        } else {
                            // Rereads the row by id from the shared database and overwrites the
                            // cached object; if the row is not found, the cache is left as it was.
                            loadTrainingIntoCache(id);
                        }
                    }
                    break;
                case "User":
                    synchronized (mUserCache) {
                        if (op == OP_DELETE) {
                            mUserCache.delete(id);
                        } else {
                            loadUserIntoCache(id);
                        }
                    }
                    break;
                case "Gear":
                    synchronized (mGearCache) {
                        if (op == OP_DELETE) {
                            mGearCache.delete(id);
                        } else {
                            loadGearIntoCache(id);
                        }
                    }
                    break;
                case "AntPlusDevice":
                    synchronized (mAntPlusDeviceCache) {
                        if (op == OP_DELETE) {
                            mAntPlusDeviceCache.delete(id);
                        } else {
                            loadAntPlusDeviceIntoCache(id);
                        }
                    }
                    break;
                case "BluetoothDevice":
                    synchronized (mBluetoothDeviceCache) {
                        if (op == OP_DELETE) {
                            mBluetoothDeviceCache.delete(id);
                        } else {
                            loadBluetoothDeviceIntoCache(id);
                        }
                    }
                    break;
            }
            // Listeners run after the cache has been updated, so they can read the new state
            // through the getters.
            for (CacheListener listener : mCacheListeners) {
                listener.onCacheInvalidation(tableName, op, id);
            }
        }
    };

    /**
     * Caches are empty after construction; callers must call loadCaches before using the get
     * methods.
     */
    public DatabaseRepository(Context context, DatabaseHelper databaseHelper, boolean master) {
        mDatabaseHelper = databaseHelper;
        mMaster = master;
        mDatabase = mDatabaseHelper.getWritableDatabase();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        mLocalBroadcastManager.registerReceiver(mCacheInvalidationReceiver, new IntentFilter(master ? CacheInvalidationIntentNameMaster : CacheInvalidationIntentNameSlave));
    }

    public void addCacheListener(CacheListener listener) {
        mCacheListeners.add(listener);
    }

    public void removeCacheListener(CacheListener listener) {
        mCacheListeners.remove(listener);
    }

    public void close() {
        // Unregistering before closing the database keeps a late broadcast from reloading rows
        // from a closed database.
        mLocalBroadcastManager.unregisterReceiver(mCacheInvalidationReceiver);
        mDatabase.close();
    }

    /**
     * Each call clears and refills every cache from the database, dropping any objects held there
     * before.
     */
    public void loadCaches() {
        loadUsersIntoCache();
        loadGearsIntoCache();
        loadAntPlusDevicesIntoCache();
        loadBluetoothDevicesIntoCache();
        loadTrainingsIntoCache();
    }

    private void invalidateCache(String tableName, int op, long id) {
        // Targets the other instance's action name, so only the opposite instance reacts.
        Intent intent = new Intent(mMaster ? CacheInvalidationIntentNameSlave : CacheInvalidationIntentNameMaster);
        intent.putExtra("tableName", tableName);
        intent.putExtra("op", op);
        intent.putExtra("id", id);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the row id, which for a new training is the id just assigned by the insert.
     */
    public long saveTraining(DbTraining training) {
        return saveEntryIntoCache(DbTraining.TableInfo, training, mTrainingCache);
    }

    public DbTraining getTraining(long id) {
        synchronized (mTrainingCache) {
            return mTrainingCache.get(id);
        }
    }

    /**
     * Linear scan over the cache; LongSparseArray keeps keys sorted, so if several trainings share
     * the activity id the one with the lowest row id is returned.
     */
    public DbTraining getTrainingByStravaActivityId(long stravaActivityId) {
        synchronized (mTrainingCache) {
            for (int i = 0; i < mTrainingCache.size(); i++) {
                DbTraining training = mTrainingCache.valueAt(i);
                // The null check comes first because mStravaActivityId is boxed; the == then
                // unboxes and compares values.
                if (training.mStravaActivityId != null && training.mStravaActivityId == stravaActivityId) {
                    return training;
                }
            }
            return null;
        }
    }

    public DbTraining getTrainingByStravaRouteId(long stravaRouteId) {
        synchronized (mTrainingCache) {
            for (int i = 0; i < mTrainingCache.size(); i++) {
                DbTraining training = mTrainingCache.valueAt(i);
                if (training.mStravaRouteId != null && training.mStravaRouteId == stravaRouteId) {
                    return training;
                }
            }
            return null;
        }
    }

    /**
     * Builds a new list under the lock, ordered by row id; the list is a snapshot but the
     * DbTraining objects are the cached ones.
     */
    public ArrayList<DbTraining> getTrainings() {
        synchronized (mTrainingCache) {
            ArrayList<DbTraining> trainings = new ArrayList<>(mTrainingCache.size());
            for (int i = 0; i < mTrainingCache.size(); i++) {
                trainings.add(mTrainingCache.valueAt(i));
            }
            return trainings;
        }
    }

    private void loadTrainingsIntoCache() {
        loadEntriesIntoCache(DbTraining.TableInfo, mTrainingCache);
    }

    private void loadTrainingIntoCache(long id) {
        loadEntryIntoCache(DbTraining.TableInfo, id, mTrainingCache);
    }

    /**
     * Removes from the cache, deletes the row and then notifies the other instance, in that order.
     */
    public void deleteTraining(long id) {
        deleteEntryFromCache(DbTraining.TableInfo, id, mTrainingCache);
    }

    public void saveTrainingPhotos(ArrayList<DbTrainingPhoto> photos) {
        saveEntries(DbTrainingPhoto.TableInfo, photos);
    }

    /**
     * Deleting and reinserting in one transaction means a failure leaves the old photos in place.
     * Every photo is inserted as a new row, so its mId is reset to 0 first and then holds the
     * new row id.
     */
    public void replaceTrainingPhotos(long trainingId, ArrayList<DbTrainingPhoto> photos) {
        try {
            mDatabase.beginTransaction();
            // Both calls run inside the transaction opened above, so the delete and every insert
            // commit or roll back together.
            deleteTrainingPhotos(trainingId);
            for (DbTrainingPhoto photo : photos) {
                photo.mId = 0;
                saveTrainingPhoto(photo);
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    public void saveTrainingPhoto(DbTrainingPhoto trainingPhoto) {
        saveEntry(DbTrainingPhoto.TableInfo, trainingPhoto);
    }

    public DbTrainingPhoto loadTrainingPhoto(long id) {
        return loadEntry(DbTrainingPhoto.TableInfo, id);
    }

    /**
     * Returns photos of all trainings, ordered only by Rank, so photos of different trainings are
     * interleaved.
     */
    public ArrayList<DbTrainingPhoto> loadTrainingPhotos() {
        String orderBy = "Rank ASC";
        return loadEntries(DbTrainingPhoto.TableInfo, null, null, orderBy);
    }

    public ArrayList<DbTrainingPhoto> loadTrainingPhotos(long trainingId) {
        String orderBy = "Rank ASC";
        String where = "TrainingId = ?";
        String[] args = new String[]{String.valueOf(trainingId)};
        return loadEntries(DbTrainingPhoto.TableInfo, where, args, orderBy);
    }

    public void deleteTrainingPhoto(long id) {
        deleteEntry(DbTrainingPhoto.TableInfo, id);
    }

    public void deleteTrainingPhotos(long trainingId) {
        String where = "TrainingId = ?";
        String[] args = new String[]{String.valueOf(trainingId)};
        deleteEntries(DbTrainingPhoto.TableInfo, where, args);
    }

    public void saveLaps(ArrayList<DbLap> laps) {
        saveEntries(DbLap.TableInfo, laps);
    }

    public void saveLap(DbLap lap) {
        saveEntry(DbLap.TableInfo, lap);
    }

    public DbLap loadLap(long id) {
        return loadEntry(DbLap.TableInfo, id);
    }

    public ArrayList<DbLap> loadTrainingLaps(long trainingId) {
        String orderBy = "StartedAt ASC";
        String where = "TrainingId = ?";
        String[] args = new String[]{String.valueOf(trainingId)};
        return loadEntries(DbLap.TableInfo, where, args, orderBy);
    }

    public void deleteLap(long id) {
        deleteEntry(DbLap.TableInfo, id);
    }

    public void deleteLaps(long trainingId) {
        String where = "TrainingId = ?";
        String[] args = new String[]{String.valueOf(trainingId)};
        deleteEntries(DbLap.TableInfo, where, args);
    }

    public void saveRecords(ArrayList<DbRecord> records) {
        saveEntries(DbRecord.TableInfo, records);
    }

    public void saveRecord(DbRecord record) {
        saveEntry(DbRecord.TableInfo, record);
    }

    public DbRecord loadRecord(long id) {
        return loadEntry(DbRecord.TableInfo, id);
    }

    public ArrayList<DbRecord> loadTrainingRecords(long trainingId) {
        String orderBy = "CreatedAt ASC";
        String where = "TrainingId = ?";
        String[] args = new String[]{String.valueOf(trainingId)};
        return loadEntries(DbRecord.TableInfo, where, args, orderBy);
    }

    /**
     * Streams rows to the listener one by one instead of building a list, which avoids holding
     * every record of a long training in memory.
     */
    public void loadTrainingRecords(long trainingId, CursorListener<DbRecord> listener) {
        String orderBy = "CreatedAt ASC";
        String where = "TrainingId = ?";
        String[] args = new String[]{String.valueOf(trainingId)};
        loadEntries(DbRecord.TableInfo, where, args, orderBy, listener);
    }

    /**
     * Both bounds are exclusive: with afterCreatedAt 1000 and beforeCreatedAt 2000, rows at 1000
     * and 2000 are skipped and a row at 1500 is returned. Only RecordRowColumns is read, not the
     * full record.
     */
    public ArrayList<RecordRow> loadTrainingRecordRows(long trainingId, long afterCreatedAt, long beforeCreatedAt) {
        String where = "TrainingId = ? AND CreatedAt > ? AND CreatedAt < ?";
        String[] args = new String[]{String.valueOf(trainingId), String.valueOf(afterCreatedAt), String.valueOf(beforeCreatedAt)};
        ArrayList<RecordRow> rows = new ArrayList<>();
        // Try-with-resources closes the cursor even if reading a column throws.
        try (Cursor cursor = mDatabase.query("Record", RecordRowColumns, where, args, null, null, "CreatedAt ASC")) {
            while (cursor.moveToNext()) {
                RecordRow row = new RecordRow();
                row.mCreatedAt = cursor.getLong(0);
                // Pause is stored as an integer; any nonzero value means paused.
                row.mPause = cursor.getInt(1) != 0;
                row.mHeartRate = floatOrNaN(cursor, 2);
                row.mPower = floatOrNaN(cursor, 3);
                row.mCadence = floatOrNaN(cursor, 4);
                row.mPedalPowerBalance = floatOrNaN(cursor, 5);
                row.mSpeed = floatOrNaN(cursor, 6);
                row.mAltitude = floatOrNaN(cursor, 7);
                row.mPressureElevation = floatOrNaN(cursor, 8);
                row.mBarometricPressure = floatOrNaN(cursor, 9);
                row.mGrade = floatOrNaN(cursor, 10);
                row.mHumidity = floatOrNaN(cursor, 11);
                row.mTemperature = floatOrNaN(cursor, 12);
                row.mDistance = floatOrNaN(cursor, 13);
                row.mStepCounter = floatOrNaN(cursor, 14);
                row.mRunningCadence = floatOrNaN(cursor, 15);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Maps SQL NULL to NaN so a missing sensor value stays distinct from a real 0; the value is
     * read as double and narrowed to float.
     */
    private static float floatOrNaN(Cursor cursor, int idx) {
        return cursor.isNull(idx) ? Float.NaN : (float) cursor.getDouble(idx);
    }

    public ArrayList<LatLng> loadTrainingRecordsAsLatLng(long trainingId) {
        String orderBy = "CreatedAt ASC";
        // Rows lacking either coordinate are filtered in SQL, so every returned point has both
        // values.
        String where = "TrainingId = ? AND Latitude IS NOT NULL AND Longitude IS NOT NULL";
        String[] args = new String[]{String.valueOf(trainingId)};
        String[] cols = new String[]{"Latitude", "Longitude"};
        Cursor cursor = mDatabase.query("Record", cols, where, args, null, null, orderBy);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        ArrayList<LatLng> result = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            result.add(new LatLng(cursor.getDouble(0), cursor.getDouble(1)));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    public void deleteRecord(long id) {
        deleteEntry(DbRecord.TableInfo, id);
    }

    public void deleteRecords(long trainingId) {
        String where = "TrainingId = ?";
        String[] args = new String[]{String.valueOf(trainingId)};
        deleteEntries(DbRecord.TableInfo, where, args);
    }

    public long saveUser(DbUser user) {
        return saveEntryIntoCache(DbUser.TableInfo, user, mUserCache);
    }

    public DbUser getUser(long id) {
        synchronized (mUserCache) {
            return mUserCache.get(id);
        }
    }

    /**
     * Returns the first match in ascending row-id order, or null; users without a Strava athlete
     * id never match.
     */
    public DbUser getUserByStravaAthleteId(long stravaAthleteId) {
        synchronized (mUserCache) {
            for (int i = 0; i < mUserCache.size(); i++) {
                DbUser user = mUserCache.valueAt(i);
                if (user.mStravaAthleteId != null && user.mStravaAthleteId == stravaAthleteId) {
                    return user;
                }
            }
            return null;
        }
    }

    public ArrayList<DbUser> getUsers() {
        synchronized (mUserCache) {
            ArrayList<DbUser> users = new ArrayList<>(mUserCache.size());
            for (int i = 0; i < mUserCache.size(); i++) {
                users.add(mUserCache.valueAt(i));
            }
            return users;
        }
    }

    private void loadUsersIntoCache() {
        loadEntriesIntoCache(DbUser.TableInfo, mUserCache);
    }

    private void loadUserIntoCache(long id) {
        loadEntryIntoCache(DbUser.TableInfo, id, mUserCache);
    }

    public void deleteUser(long id) {
        deleteEntryFromCache(DbUser.TableInfo, id, mUserCache);
    }

    public long saveGear(DbGear gear) {
        return saveEntryIntoCache(DbGear.TableInfo, gear, mGearCache);
    }

    public DbGear getGear(long id) {
        synchronized (mGearCache) {
            return mGearCache.get(id);
        }
    }

    /**
     * Calls equals on the argument, so stravaGearId must not be null; gears whose mStravaGearId is
     * null never match.
     */
    public DbGear getGearByStravaGearId(String stravaGearId) {
        synchronized (mGearCache) {
            for (int i = 0; i < mGearCache.size(); i++) {
                DbGear gear = mGearCache.valueAt(i);
                if (stravaGearId.equals(gear.mStravaGearId)) {
                    return gear;
                }
            }
            return null;
        }
    }

    /**
     * Returns the gear with the lowest row id whose mType equals type, or null if none has that
     * type.
     */
    public DbGear getPrimaryGearByType(int type) {
        synchronized (mGearCache) {
            for (int i = 0; i < mGearCache.size(); i++) {
                DbGear gear = mGearCache.valueAt(i);
                if (gear.mType == type) {
                    return gear;
                }
            }
            return null;
        }
    }

    public ArrayList<DbGear> getGears() {
        synchronized (mGearCache) {
            ArrayList<DbGear> gears = new ArrayList<>(mGearCache.size());
            for (int i = 0; i < mGearCache.size(); i++) {
                gears.add(mGearCache.valueAt(i));
            }
            return gears;
        }
    }

    private void loadGearsIntoCache() {
        loadEntriesIntoCache(DbGear.TableInfo, mGearCache);
    }

    private void loadGearIntoCache(long id) {
        loadEntryIntoCache(DbGear.TableInfo, id, mGearCache);
    }

    public void deleteGear(long id) {
        deleteEntryFromCache(DbGear.TableInfo, id, mGearCache);
    }

    public long saveAntPlusDevice(DbAntPlusDevice device) {
        return saveEntryIntoCache(DbAntPlusDevice.TableInfo, device, mAntPlusDeviceCache);
    }

    public DbAntPlusDevice getAntPlusDevice(long id) {
        synchronized (mAntPlusDeviceCache) {
            return mAntPlusDeviceCache.get(id);
        }
    }

    /**
     * DeviceType is an enum, so the reference comparison is exact; both type and number must
     * match.
     */
    public DbAntPlusDevice getAntPlusDeviceByTypeAndNumber(DeviceType deviceType, int deviceNumber) {
        synchronized (mAntPlusDeviceCache) {
            for (int i = 0; i < mAntPlusDeviceCache.size(); i++) {
                DbAntPlusDevice device = mAntPlusDeviceCache.valueAt(i);
                if (device.mDeviceType == deviceType && device.mDeviceNumber == deviceNumber) {
                    return device;
                }
            }
            return null;
        }
    }

    public ArrayList<DbAntPlusDevice> getAntPlusDevices() {
        synchronized (mAntPlusDeviceCache) {
            ArrayList<DbAntPlusDevice> devices = new ArrayList<>(mAntPlusDeviceCache.size());
            for (int i = 0; i < mAntPlusDeviceCache.size(); i++) {
                devices.add(mAntPlusDeviceCache.valueAt(i));
            }
            return devices;
        }
    }

    private void loadAntPlusDevicesIntoCache() {
        loadEntriesIntoCache(DbAntPlusDevice.TableInfo, mAntPlusDeviceCache);
    }

    private void loadAntPlusDeviceIntoCache(long id) {
        loadEntryIntoCache(DbAntPlusDevice.TableInfo, id, mAntPlusDeviceCache);
    }

    public void deleteAntPlusDevice(long id) {
        deleteEntryFromCache(DbAntPlusDevice.TableInfo, id, mAntPlusDeviceCache);
    }

    public long saveBluetoothDevice(DbBluetoothDevice device) {
        return saveEntryIntoCache(DbBluetoothDevice.TableInfo, device, mBluetoothDeviceCache);
    }

    public DbBluetoothDevice getBluetoothDevice(long id) {
        synchronized (mBluetoothDeviceCache) {
            return mBluetoothDeviceCache.get(id);
        }
    }

    public DbBluetoothDevice getBluetoothDeviceByAddress(String address) {
        synchronized (mBluetoothDeviceCache) {
            for (int i = 0; i < mBluetoothDeviceCache.size(); i++) {
                DbBluetoothDevice device = mBluetoothDeviceCache.valueAt(i);
                // TextUtils.equals accepts null on either side, so a null address matches a device
                // whose stored address is null.
                if (TextUtils.equals(address, device.mDeviceAddress)) {
                    return device;
                }
            }
            return null;
        }
    }

    public ArrayList<DbBluetoothDevice> getBluetoothDevices() {
        synchronized (mBluetoothDeviceCache) {
            ArrayList<DbBluetoothDevice> devices = new ArrayList<>(mBluetoothDeviceCache.size());
            for (int i = 0; i < mBluetoothDeviceCache.size(); i++) {
                devices.add(mBluetoothDeviceCache.valueAt(i));
            }
            return devices;
        }
    }

    private void loadBluetoothDevicesIntoCache() {
        loadEntriesIntoCache(DbBluetoothDevice.TableInfo, mBluetoothDeviceCache);
    }

    private void loadBluetoothDeviceIntoCache(long id) {
        loadEntryIntoCache(DbBluetoothDevice.TableInfo, id, mBluetoothDeviceCache);
    }

    public void deleteBluetoothDevice(long id) {
        deleteEntryFromCache(DbBluetoothDevice.TableInfo, id, mBluetoothDeviceCache);
    }

    public void saveDashboard(DbDashboard dashboard) {
        saveEntry(DbDashboard.TableInfo, dashboard);
    }

    public DbDashboard loadDashboard(long id) {
        return loadEntry(DbDashboard.TableInfo, id);
    }

    public ArrayList<DbDashboard> loadDashboards() {
        // With no filter and no ordering, every dashboard is returned in the order the database
        // yields.
        return loadEntries(DbDashboard.TableInfo, null, null, null);
    }

    public void deleteDashboard(long id) {
        deleteEntry(DbDashboard.TableInfo, id);
    }

    public void saveDashboardPage(DbDashboardPage dashboardPage) {
        saveEntry(DbDashboardPage.TableInfo, dashboardPage);
    }

    public DbDashboardPage loadDashboardPage(long id) {
        return loadEntry(DbDashboardPage.TableInfo, id);
    }

    public ArrayList<DbDashboardPage> loadDashboardPages(long dashboardId) {
        String orderBy = "Rank ASC";
        String where = "DashboardId = ?";
        String[] args = new String[]{String.valueOf(dashboardId)};
        return loadEntries(DbDashboardPage.TableInfo, where, args, orderBy);
    }

    public void deleteDashboardPage(long id) {
        deleteEntry(DbDashboardPage.TableInfo, id);
    }

    public void saveLogs(ArrayList<DbLog> logs) {
        saveEntries(DbLog.TableInfo, logs);
    }

    public void saveLog(DbLog log) {
        saveEntry(DbLog.TableInfo, log);
    }

    public DbLog loadLog(long id) {
        return loadEntry(DbLog.TableInfo, id);
    }

    public void deleteLog(long id) {
        deleteEntry(DbLog.TableInfo, id);
    }

    /**
     * A null where clause deletes every log row.
     */
    public void deleteLogs() {
        deleteEntries(DbLog.TableInfo, null, null);
    }

    public void deleteLogsOlderThan(long createdAt) {
        // Strictly older: a log created exactly at createdAt is kept.
        String where = "CreatedAt < ?";
        String[] args = new String[]{String.valueOf(createdAt)};
        deleteEntries(DbLog.TableInfo, where, args);
    }

    public void loadLogsNewerThan(long createdAt, CursorListener<DbLog> listener) {
        // CreatedAt is inclusive here, and ordering by _id returns logs in insertion order even
        // when timestamps tie.
        String orderBy = "_id ASC";
        String where = "CreatedAt >= ?";
        String[] args = new String[]{String.valueOf(createdAt)};
        loadEntries(DbLog.TableInfo, where, args, orderBy, listener);
    }

    @Override
    public void initLog() {
        // Keeps the last seven days: 7 * 86,400,000 ms = 604,800,000 ms, computed as long because
        // of the L suffix.
        deleteLogsOlderThan(System.currentTimeMillis() - 7 * 86400_000L);
    }

    @Override
    public void onLog(int priority, String tag, String msg) {
        // Null tag and message are stored as empty strings. Each log line is written at once as
        // its own insert, without a transaction.
        tag = tag != null ? tag : "";
        msg = msg != null ? msg : "";
        DbLog log = new DbLog();
        log.mCreatedAt = System.currentTimeMillis();
        log.mPriority = priority;
        log.mTag = tag;
        log.mMessage = msg;
        saveLog(log);
    }

    /**
     * Writes one row without touching any cache or sending a broadcast, so it serves only the
     * uncached tables.
     */
    private void saveEntry(TableInfo tableInfo, DbTable obj) {
        ContentValues values = obj.toValues();
        if (obj.mId == 0) {
            // insert returns the new row id, or -1 if the insert failed; the object then keeps
            // that value as its mId.
            obj.mId = mDatabase.insert(tableInfo.getTableName(), null, values);
        } else {
            String where = "_id = ?";
            String[] args = new String[]{String.valueOf(obj.mId)};
            mDatabase.update(tableInfo.getTableName(), values, where, args);
        }
    }

    /**
     * Wrapping all saves in one transaction makes the batch all-or-nothing: if any save throws,
     * endTransaction runs without success and every row is rolled back.
     */
    private <T extends DbTable> void saveEntries(TableInfo tableInfo, ArrayList<T> obj) {
        try {
            mDatabase.beginTransaction();
            for (T rec : obj) {
                saveEntry(tableInfo, rec);
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    private <T extends DbTable> T loadEntry(TableInfo tableInfo, long id) {
        String where = "_id = ?";
        String[] args = new String[]{String.valueOf(id)};
        return loadEntry(tableInfo, where, args);
    }

    /**
     * Only the first matching row is turned into an object; null when nothing matches.
     */
    private <T extends DbTable> T loadEntry(TableInfo tableInfo, String where, String[] args) {
        Cursor cursor = mDatabase.query(tableInfo.getTableName(), tableInfo.getColumns(), where, args, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                // The finally block closes the cursor on both the return and the exception paths.
                return (T) tableInfo.createInstance(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds one object per row in cursor order; an empty result gives an empty list, not null.
     */
    private <T extends DbTable> ArrayList<T> loadEntries(TableInfo tableInfo, String where, String[] args, String orderBy) {
        Cursor cursor = mDatabase.query(tableInfo.getTableName(), tableInfo.getColumns(), where, args, null, null, orderBy);
        cursor.moveToFirst();
        ArrayList<T> result = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            T obj = (T) tableInfo.createInstance(cursor);
            result.add(obj);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Same query as the list variant, but each object goes to the listener on the calling thread
     * before the next row is read.
     */
    private <T extends DbTable> void loadEntries(TableInfo tableInfo, String where, String[] args, String orderBy, CursorListener<T> listener) {
        Cursor cursor = mDatabase.query(tableInfo.getTableName(), tableInfo.getColumns(), where, args, null, null, orderBy);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            T obj = (T) tableInfo.createInstance(cursor);
            listener.addRow(obj);
            cursor.moveToNext();
        }
        cursor.close();
    }

    private void deleteEntry(TableInfo tableInfo, long id) {
        String where = "_id = ?";
        String[] args = new String[]{String.valueOf(id)};
        mDatabase.delete(tableInfo.getTableName(), where, args);
    }

    private void deleteEntries(TableInfo tableInfo, String where, String[] args) {
        mDatabase.delete(tableInfo.getTableName(), where, args);
    }

    /**
     * Used for the five cached tables: writes the row, broadcasts the change to the other instance
     * and stores the same object in the cache, so later edits to that object show through the
     * getters before it is saved again.
     */
    private <T extends DbTable> long saveEntryIntoCache(TableInfo tableInfo, T entry, LongSparseArray<T> cache) {
        ContentValues values = entry.toValues();
        if (entry.mId == 0) {
            entry.mId = mDatabase.insert(tableInfo.getTableName(), null, values);
            // The id is known only after the insert, so the broadcast must follow it; the other
            // instance then reloads this id from the database.
            invalidateCache(tableInfo.getTableName(), OP_INSERT, entry.mId);
        } else {
            String where = "_id = ?";
            String[] args = new String[]{String.valueOf(entry.mId)};
            mDatabase.update(tableInfo.getTableName(), values, where, args);
            invalidateCache(tableInfo.getTableName(), OP_UPDATE, entry.mId);
        }
        synchronized (cache) {
            cache.put(entry.mId, entry);
        }
        return entry.mId;
    }

    /**
     * Adds or replaces a single entry without clearing the cache; other cached rows are untouched.
     */
    private <T extends DbTable> void loadEntryIntoCache(TableInfo tableInfo, long id, LongSparseArray<T> cache) {
        String where = "_id = ?";
        String[] args = new String[]{String.valueOf(id)};
        loadEntriesIntoCache(tableInfo, where, args, cache);
    }

    /**
     * Clearing and refilling under one lock means readers never see a half-filled cache; the
     * nested synchronized in the overload succeeds because Java locks are reentrant.
     */
    private <T extends DbTable> void loadEntriesIntoCache(TableInfo tableInfo, LongSparseArray<T> cache) {
        synchronized (cache) {
            cache.clear();
            loadEntriesIntoCache(tableInfo, null, null, cache);
        }
    }

    private <T extends DbTable> void loadEntriesIntoCache(TableInfo tableInfo, String where, String[] args, LongSparseArray<T> cache) {
        synchronized (cache) {
            Cursor cursor = mDatabase.query(tableInfo.getTableName(), tableInfo.getColumns(), where, args, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                T obj = (T) tableInfo.createInstance(cursor);
                // put overwrites an existing entry with the same id, so a reload replaces the old
                // object instead of adding a second one.
                cache.put(obj.mId, obj);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * The other instance receives OP_DELETE and drops the id from its own cache; nothing checks
     * that the row existed.
     */
    private <T extends DbTable> void deleteEntryFromCache(TableInfo tableInfo, long id, LongSparseArray<T> cache) {
        synchronized (cache) {
            cache.remove(id);
        }
        deleteEntry(tableInfo, id);
        invalidateCache(tableInfo.getTableName(), OP_DELETE, id);
    }

    /**
     * Receives rows one at a time from the streaming load methods, in query order.
     */
    public interface CursorListener<T> {
        void addRow(T obj);
    }

    /**
     * Called by the receiver after a change made by the other instance has been applied to this
     * instance's cache.
     */
    public interface CacheListener {
        void onCacheInvalidation(String tableName, int op, long id);
    }
}
