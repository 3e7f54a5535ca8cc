/*
 * Base for the row classes: holds the _id value in mId, requires toValues for writes, and offers a
 * generic list filter.
 */
package no.fenvavex.android.bikecomputer.sql;

import android.content.ContentValues;
import android.provider.BaseColumns;

import java.util.ArrayList;

abstract public class DbTable implements Comparable<DbTable>, BaseColumns {
    public static final String COLUMN_NAME_ID = "_id";

    public long mId;

    DbTable() {
    }

    public interface FilterCallback<T> {
        boolean filter(T obj);
    }

    public abstract ContentValues toValues();

    /**
     * Returns a new list, in input order, of the items the callback accepts.
     */
    public static <T> ArrayList<T> filterByCallback(ArrayList<T> items, FilterCallback<T> callback) {
        ArrayList<T> filtered = new ArrayList<>(items.size());
        for (T item: items) {
            if (callback.filter(item))
                filtered.add(item);
        }
        return filtered;
    }

    /**
     * Orders rows by ascending mId; equal ids compare as 0.
     */
    @Override
    public int compareTo(DbTable other) {
        //noinspection UseCompareMethod
        return mId == other.mId ? 0 : mId > other.mId ? 1 : -1;
    }
}
