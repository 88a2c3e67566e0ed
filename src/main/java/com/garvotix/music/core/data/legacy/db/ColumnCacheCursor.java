/*
 * Wraps a cursor so that each column name is looked up only once, and later getColumnIndex calls
 * reuse the stored index.
 */
package com.garvotix.music.core.data.legacy.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;

public class ColumnCacheCursor extends CursorWrapper {


    public ColumnCacheCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * индекс колонки
     */
    HashMap<String, Integer> columnIndexCache = new HashMap<>();

    @Override
    public int getColumnIndex(String columnName) {
        Integer i = columnIndexCache.get(columnName);
        // A missing column's -1 is cached as well, so it is not looked up again.
        if (i == null) columnIndexCache.put(columnName, i = super.getColumnIndex(columnName));
        return i;
    }
}
