package no.fenvavex.android.bikecomputer.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ds.system.math.Vector3d;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    @Test
    public void trainingRowKeepsItsTrackAndNulls() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        DbTraining training = new DbTraining();
        training.mStartedAt = 1000;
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
            assertNull(read.mUserId);
            assertEquals(2, read.mTrack.length);
            assertEquals(6, read.mTrack[1].z, 0);
        }
    }
}
