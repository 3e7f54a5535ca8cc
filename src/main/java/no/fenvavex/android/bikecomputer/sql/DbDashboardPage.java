/*
 * Row mapping for the DashboardPage table, where each row carries the id of a dashboard, a name, a
 * rank and a layout. Columns fixes the order the Cursor constructor reads; toValues writes by
 * name. filterByDashboardId followed by orderByRank gives one dashboard's pages in rank order.
 */
package no.fenvavex.android.bikecomputer.sql;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DbDashboardPage extends DbTable {
    public static final String TABLE_NAME = "DashboardPage";
    public static final String COLUMN_NAME_DASHBOARD_ID = "DashboardId";
    public static final String COLUMN_NAME_NAME = "Name";
    public static final String COLUMN_NAME_RANK = "Rank";
    public static final String COLUMN_NAME_LAYOUT = "Layout";
    /**
     * The Cursor constructor reads by index in this order.
     */
    public static final String[] Columns = new String[] {
            "_id",
            COLUMN_NAME_DASHBOARD_ID,
            COLUMN_NAME_NAME,
            COLUMN_NAME_RANK,
            COLUMN_NAME_LAYOUT
    };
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
            return new DbDashboardPage(cursor);
        }
    };

    /**
     * Matched against a dashboard id by filterByDashboardId.
     */
    public long mDashboardId;
    public String mName;
    public int mRank;
    public String mLayout;

    public DbDashboardPage() {
    }

    public DbDashboardPage(Cursor cursor) {
        int cix = 0;
        this.mId = cursor.getLong(cix++);
        this.mDashboardId = cursor.getLong(cix++);
        this.mName = cursor.getString(cix++);
        this.mRank = cursor.getInt(cix++);
        this.mLayout = cursor.getString(cix++);
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_DASHBOARD_ID, this.mDashboardId);
        values.put(COLUMN_NAME_NAME, this.mName);
        values.put(COLUMN_NAME_RANK, this.mRank);
        values.put(COLUMN_NAME_LAYOUT, this.mLayout);
        return values;
    }

    /**
     * Sorts in place by ascending rank, so ranks 2, 0, 1 become 0, 1, 2; the sort is stable, so
     * pages with the same rank keep their list order.
     */
    public static void orderByRank(ArrayList<DbDashboardPage> dashboardPages) {
        Collections.sort(dashboardPages, new Comparator<DbDashboardPage>() {
            @Override
            public int compare(DbDashboardPage db1, DbDashboardPage db2) {
                return db1.mRank - db2.mRank;
            }
        });
    }

    /**
     * Returns a new list holding the same page objects, in input order, whose mDashboardId
     * matches; the input is left unchanged, and the result is empty when none match.
     */
    public static ArrayList<DbDashboardPage> filterByDashboardId(ArrayList<DbDashboardPage> dashboardPages, long dashboardId) {
        ArrayList<DbDashboardPage> filtered = new ArrayList<>(dashboardPages.size());
        for (DbDashboardPage dbDashboardPage : dashboardPages) {
            if (dbDashboardPage.mDashboardId == dashboardId) {
                filtered.add(dbDashboardPage);
            }
        }
        return filtered;
    }
}
