/*
 * Maps a Log row, holding a creation time, a priority, a tag and a message, to an object and back;
 * the Cursor constructor reads by the positions in Columns and toValues writes all columns but
 * _id.
 */
package no.fenvavex.android.bikecomputer.sql;

import android.content.ContentValues;
import android.database.Cursor;

public class DbLog extends DbTable {
    public static final String TABLE_NAME = "Log";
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
            return new DbLog(c);
        }
    };

    public static final String COLUMN_NAME_CREATED_AT = "CreatedAt";
    public static final String COLUMN_NAME_PRIORITY = "Priority";
    public static final String COLUMN_NAME_TAG = "Tag";
    public static final String COLUMN_NAME_MESSAGE = "Message";

    public static final String[] Columns = { COLUMN_NAME_ID, COLUMN_NAME_CREATED_AT, COLUMN_NAME_PRIORITY, COLUMN_NAME_TAG, COLUMN_NAME_MESSAGE };

    public long mCreatedAt;
    public int mPriority;
    public String mTag;
    public String mMessage;

    public DbLog(Cursor c) {
        mId = c.getLong(0);
        mCreatedAt = c.getLong(1);
        mPriority = c.getInt(2);
        // Tag and message may be NULL in the table and then stay null here.
        mTag = c.isNull(3) ? null : c.getString(3);
        mMessage = c.isNull(4) ? null : c.getString(4);
    }

    /**
     * Copies all fields but mId, which stays 0, so the copy carries no row id.
     */
    public DbLog(DbLog other) {
        mCreatedAt = other.mCreatedAt;
        mPriority = other.mPriority;
        mTag = other.mTag;
        mMessage = other.mMessage;
    }

    public DbLog() {
    }

    /**
     * Nothing is put for mId; a null tag or message is put as null.
     */
    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_CREATED_AT, mCreatedAt);
        values.put(COLUMN_NAME_PRIORITY, mPriority);
        values.put(COLUMN_NAME_TAG, mTag);
        values.put(COLUMN_NAME_MESSAGE, mMessage);
        return values;
    }
}
