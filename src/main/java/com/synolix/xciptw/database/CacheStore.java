/*
 * Stores parental locks in cache.db as a set of (category_id, type) pairs. addLock adds a pair,
 * removeLock drops it, getLockState reports whether it is present, and clear empties the set. Each
 * synchronized method opens and closes its own connection.
 */
package com.synolix.xciptw.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Parental locks: one row per locked category of a type ("TV", "VOD" or "SERIES").
 */
public class CacheStore extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "cache.db";
    private static final int DATABASE_VERSION = 1;

    public CacheStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key lets one category_id be locked separately for each type.
        db.execSQL("CREATE TABLE locks (category_id TEXT, type TEXT, PRIMARY KEY (category_id, type))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS locks");
        onCreate(db);
    }

    /** "yes" when the category is locked, otherwise "no". */
    public synchronized String getLockState(String categoryId, String type) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT 1 FROM locks WHERE category_id = ? AND type = ?",
                new String[]{categoryId, type});
        String state = cursor.moveToFirst() ? "yes" : "no";
        cursor.close();
        db.close();
        return state;
    }

    public synchronized void addLock(String categoryId, String type) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("category_id", categoryId);
        values.put("type", type);
        // CONFLICT_IGNORE turns a second lock of the same pair into a no-op instead of an error.
        db.insertWithOnConflict("locks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.close();
    }

    public synchronized void removeLock(String categoryId, String type) {
        SQLiteDatabase db = getWritableDatabase();
        // Only the pair for this type is removed; locks of the same id under other types stay.
        db.delete("locks", "category_id = ? AND type = ?", new String[]{categoryId, type});
        db.close();
    }

    public synchronized void clear() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("locks", null, null);
        db.close();
    }
}
