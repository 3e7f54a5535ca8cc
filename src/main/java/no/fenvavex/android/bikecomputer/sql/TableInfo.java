/*
 * Describes a table by name, by columns and by a cursor-row factory.
 */
package no.fenvavex.android.bikecomputer.sql;

import android.database.Cursor;

public interface TableInfo {
    public String getTableName();

    public String[] getColumns();

    public DbTable createInstance(Cursor cursor);
}
