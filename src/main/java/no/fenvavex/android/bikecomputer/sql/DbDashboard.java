/*
 * Row mapping for the Dashboard table, holding a name, description and layout text: read by
 * position in Columns order, written by name in toValues, plus a helper that sorts dashboards by
 * name.
 */
package no.fenvavex.android.bikecomputer.sql;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DbDashboard extends DbTable {
    public static final String TABLE_NAME = "Dashboard";
    public static final String COLUMN_NAME_NAME = "Name";
    public static final String COLUMN_NAME_DESCRIPTION = "Description";
    public static final String COLUMN_NAME_LAYOUT = "Layout";
    /**
     * The Cursor constructor reads by index in this order.
     */
    public static final String[] Columns = new String[] {
            "_id",
            COLUMN_NAME_NAME,
            COLUMN_NAME_DESCRIPTION,
            COLUMN_NAME_LAYOUT};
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
            return new DbDashboard(cursor);
        }
    };

    public String mName;
    public String mDescription;
    public String mLayout;

    public DbDashboard() {
    }

    public DbDashboard(Cursor cursor) {
        int cix = 0;
        this.mId = cursor.getLong(cix++);
        this.mName = cursor.getString(cix++);
        this.mDescription = cursor.getString(cix++);
        this.mLayout = cursor.getString(cix++);
    }

    @Override
    public ContentValues toValues() {
        // _id is not put here; the row id stays in mId.
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_NAME, this.mName);
        values.put(COLUMN_NAME_DESCRIPTION, this.mDescription);
        values.put(COLUMN_NAME_LAYOUT, this.mLayout);
        return values;
    }

    /**
     * Sorts the list in place by name, ignoring case, so "alpha" comes before "Beta";
     * Collections.sort is stable, so names equal apart from case keep their list order.
     */
    public static void orderByName(ArrayList<DbDashboard> dashboards) {
        Collections.sort(dashboards, new Comparator<DbDashboard>() {
            @Override
            public int compare(DbDashboard db1, DbDashboard db2) {
                return db1.mName.compareToIgnoreCase(db2.mName);
            }
        });
    }
}
