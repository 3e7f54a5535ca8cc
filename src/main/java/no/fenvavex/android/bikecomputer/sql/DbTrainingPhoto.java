/*
 * Maps rows that link a photo URL to a training, by its id, with a rank, and converts them between
 * a cursor and ContentValues.
 */
package no.fenvavex.android.bikecomputer.sql;

import android.content.ContentValues;
import android.database.Cursor;

public class DbTrainingPhoto extends DbTable {
    /**
     * Supplies the table name, the columns and a factory from a cursor row.
     */
    public final static TableInfo TableInfo = new TableInfo() {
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
            return new DbTrainingPhoto(cursor);
        }
    };

    public final static String TABLE_NAME = "StravaPhoto";
    public final static String COLUMN_NAME_TRAINING_ID = "TrainingId";
    public final static String COLUMN_NAME_RANK = "Rank";
    public final static String COLUMN_NAME_PHOTO_URL = "PhotoUrl";

    public final static String[] Columns = new String[]{
            _ID, COLUMN_NAME_TRAINING_ID, COLUMN_NAME_RANK, COLUMN_NAME_PHOTO_URL // 3
    };

    public long mTrainingId;
    public int mRank;
    public String mPhotoUrl;

    public DbTrainingPhoto() {
    }

    /**
     * Reads columns by position, so the cursor must follow the Columns order of id, training id,
     * rank and URL.
     */
    public DbTrainingPhoto(Cursor cursor) {
        int i = 0;
        mId = cursor.getLong(i++);
        mTrainingId = cursor.getLong(i++);
        mRank = cursor.getInt(i++);
        mPhotoUrl = cursor.getString(i++);
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();

        values.put(COLUMN_NAME_TRAINING_ID, mTrainingId);
        values.put(COLUMN_NAME_RANK, mRank);
        values.put(COLUMN_NAME_PHOTO_URL, mPhotoUrl);

        return values;
    }
}
