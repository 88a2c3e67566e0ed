/*
 * Keeps per-track listen counts in a single SQLite table, with a separate row for each pair of
 * track id and listen mode. init must run before INSTANCE is used. addLnsten reads the current
 * count and then either updates that row or inserts a new row with count 1. getListens returns the
 * counts for one mode, and clearListens deletes them.
 */
package com.garvotix.music.core.data.legacy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class StatStorage extends SQLiteOpenHelper {

    /**
     * Values stored in the mode column to tell online listens from offline ones.
     */
    public final static int LISTEN_ONLINE = 1;
    public final static int LISTEN_OFFLINE = 2;
    public static StatStorage INSTANCE;
    static String DB_NAME = "stat1";
    static int DB_VERSION = 1;
    static public void init(Context context) {
        INSTANCE = new StatStorage(context);
    }
    public StatStorage(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Column order matters, because getListens reads columns 0 and 1 by position as the track
        // id and the count.
        String sql = "CREATE TABLE `listens` " +
                "(`tracks` INTEGER NOT NULL, " +
                "`count` INTEGER NOT NULL DEFAULT 0, " +
                "`mode` INTEGER NOT NULL)";
        db.execSQL(sql);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


    }

    public void addLnsten(int track, int mode) {

        boolean cnt = false;
        int count = 0;
        Cursor c = getReadableDatabase().rawQuery("SELECT `count` FROM `listens` WHERE `tracks` = " + track + " AND `mode` = " + mode, null);
        // If a row already exists for this track and mode, its count becomes the stored value plus
        // one; for example, 4 becomes 5.
        if (c.moveToFirst()) {
            count = c.getInt(0) + 1;
            cnt = true;
        }

        if (cnt) {
            final ContentValues values = new ContentValues();
            values.put("count", count);
            getWritableDatabase().update("listens", values, "`tracks` = " + track + " AND `mode` = " + mode, null);
        } else {

            final ContentValues values = new ContentValues();
            values.put("tracks", track);
            values.put("count", 1);
            values.put("mode", mode);
            getWritableDatabase().insert("listens", null, values);
        }

        c.close();
    }

    public HashMap<Integer, Integer> getListens(int mode) {

        HashMap<Integer, Integer> r = new HashMap<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM `listens` WHERE `mode` = " + mode, null);
        while (c.moveToNext()) r.put(c.getInt(0), c.getInt(1));
        c.close();
        return r;
    }

    public void clearListens(int mode) {
        getWritableDatabase().delete("listens", "`mode` = " + mode, null);
    }

}
