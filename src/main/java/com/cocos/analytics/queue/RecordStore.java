package com.cocos.analytics.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.log.AnalyticsLog;

/**
 * The local store of records waiting for upload, on SQLite.
 */
final class RecordStore {
    private static final String TABLE = "records";
    private static SQLiteDatabase database = null;

    // Opens the store with the agent's context; on failure it stays closed.
    static synchronized void open() {
        Context context = CAAgent.sharedInstance().getContext();
        try {
            database = new SQLiteOpenHelper(context, "cocos_analytics.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE records (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, data BLOB)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
        } catch (RuntimeException e) {
            AnalyticsLog.error(e);
        }
    }

    static synchronized boolean isOpen() {
        return database != null && database.isOpen();
    }

    // The number of pending records.
    static synchronized int count() {
        return (int) DatabaseUtils.queryNumEntries(database, TABLE);
    }

    static synchronized void insert(String type, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("data", data);
        database.insert(TABLE, null, values);
    }

    // The pending records, oldest first: id, type, data.
    static synchronized Cursor records() {
        return database.query(TABLE, new String[]{"id", "type", "data"}, null, null, null, null, "id");
    }

    // Removes the records up to and including id.
    static synchronized void deleteUpTo(long id) {
        database.delete(TABLE, "id <= ?", new String[]{String.valueOf(id)});
    }
}
