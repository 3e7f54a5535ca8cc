/*
 * Exercises the SQLite helper under Robolectric in two ways. One test writes a training through
 * toValues, reads it back with TableInfo.createInstance, and checks its id, title, elapsed time,
 * unset user and track array. The other builds a version 51 schema by hand at the helper's own
 * database path, so that opening the helper runs its upgrade, and then checks that the training's
 * BikeId reappears as GearId.
 */
package no.fenvavex.android.bikecomputer.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ds.system.math.Vector3d;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    @Test
    public void trainingRowKeepsItsTrackAndNulls() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        DbTraining training = new DbTraining();
        training.mStartedAt = 1000;
        // Start 1000 and stop 61000 are the inputs that getElapsedTime must turn into 61000 − 1000
        // = 60000 below.
        training.mStoppedAt = 61000L;
        training.mTitle = "Evening ride";
        training.mTrack = new Vector3d[] { new Vector3d(1, 2, 3), new Vector3d(4, 5, 6) };
        long id = db.insertOrThrow(DbTraining.TABLE_NAME, null, training.toValues());

        try (Cursor cursor = db.query(DbTraining.TABLE_NAME, DbTraining.Columns, null, null, null, null, null)) {
            cursor.moveToFirst();
            DbTraining read = (DbTraining) DbTraining.TableInfo.createInstance(cursor);
            assertEquals(id, read.mId);
            assertEquals("Evening ride", read.mTitle);
            assertEquals(Long.valueOf(60000), read.getElapsedTime());
            // mUserId is never assigned, so the stored column must come back as null, not as 0.
            assertNull(read.mUserId);
            assertEquals(2, read.mTrack.length);
            assertEquals(6, read.mTrack[1].z, 0);
        }
    }

    @Test
    public void upgradeFromVersion51KeepsTheGearOfEachTraining() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath(DatabaseHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        // The file is created at the exact path DatabaseHelper opens, so the helper finds an
        // existing version 51 file and upgrades it instead of creating a fresh schema.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE User (_id INTEGER PRIMARY KEY, Name TEXT, StravaAthleteId INTEGER, HeartRateZones BLOB)");
        old.execSQL("CREATE TABLE Gear (_id INTEGER PRIMARY KEY, Name TEXT NOT NULL, Type INTEGER, BikeWeight REAL, StravaGearId TEXT, StravaUpdatedAt INTEGER, BrandName TEXT, ModelName TEXT, Description TEXT, IsTrainer INTEGER NOT NULL DEFAULT 0, WheelSize REAL)");
        old.execSQL("CREATE TABLE Training (_id INTEGER PRIMARY KEY, Type INTEGER, UserId INTEGER REFERENCES User(_id) ON DELETE SET NULL, BikeId INTEGER REFERENCES Gear(_id) ON DELETE SET NULL)");
        old.execSQL("CREATE TABLE AntPlusDevice (_id INTEGER PRIMARY KEY, UserId INTEGER, BikeId INTEGER)");
        old.execSQL("CREATE TABLE BluetoothDevice (_id INTEGER PRIMARY KEY, UserId INTEGER, BikeId INTEGER)");
        old.execSQL("CREATE TABLE Record (_id INTEGER PRIMARY KEY)");
        old.execSQL("INSERT INTO Gear (_id, Name, Type) VALUES (7, 'Road bike', 0)");
        old.execSQL("INSERT INTO Training (_id, Type, BikeId) VALUES (1, 0, 7)");
        old.setVersion(51);
        // Closed before the helper opens the same file.
        old.close();

        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT GearId FROM Training WHERE _id = 1", null)) {
            cursor.moveToFirst();
            // Gear 7, set through BikeId in the old schema, must survive the upgrade as GearId.
            assertEquals(7, cursor.getLong(0));
        }
    }
}
