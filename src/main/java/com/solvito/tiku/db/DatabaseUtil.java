package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * The local table of LiveVod rows, keyed by vod id.
 */
public class DatabaseUtil {
    private static final String TABLE = "live_vod";
    private final SQLiteOpenHelper helper;

    public DatabaseUtil(Context context) {
        helper = new SQLiteOpenHelper(context, "live_vod.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE
                        + " (vod_id TEXT PRIMARY KEY, status TEXT, local_path TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The row stored under vodId, or a LiveVod with empty status and path when there is none. */
    public LiveVod queryByVodId(String vodId) {
        LiveVod vod = new LiveVod();
        vod.vodId = vodId;
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT status, local_path FROM " + TABLE + " WHERE vod_id = ?", new String[]{vodId})) {
            if (c.moveToFirst()) {
                vod.status = c.getString(0);
                vod.localPath = c.getString(1);
            }
        }
        return vod;
    }

    /** Writes the bean under vodId, inserting the row when it is absent. */
    public void UpdateVodId(LiveVod vod, String vodId) {
        vod.vodId = vodId;
        ContentValues values = new ContentValues();
        values.put("status", vod.status);
        values.put("local_path", vod.localPath);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db.update(TABLE, values, "vod_id = ?", new String[]{vodId}) == 0) {
            values.put("vod_id", vodId);
            db.insert(TABLE, null, values);
        }
    }
}
