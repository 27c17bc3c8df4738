/*
 * Holds three tables in api.db. saveFilters swaps the whole filters table in one transaction.
 * getWatched and deleteProgress each work on a single id, and clear empties all three tables. Each
 * synchronized method opens and closes its own connection.
 */
package com.synolix.xciptw.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local store of what the vendor API and the series screens leave behind: the category filters
 * (gfilter_n), watched flags of episodes and series progress.
 */
public class ApiClient extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "api.db";
    private static final int DATABASE_VERSION = 1;

    public ApiClient(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No key: duplicates are allowed, and each row keeps the category next to the element's
        // full JSON text.
        db.execSQL("CREATE TABLE filters (category TEXT, json TEXT)");
        // The primary key allows one row per episode, so getWatched only has to test whether a row
        // exists.
        db.execSQL("CREATE TABLE watched (episode_id TEXT PRIMARY KEY)");
        // Only the id is stored; deleteProgress removes a row by it.
        db.execSQL("CREATE TABLE progress (id TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops everything, watched flags included, and recreates empty tables.
        db.execSQL("DROP TABLE IF EXISTS filters");
        db.execSQL("DROP TABLE IF EXISTS watched");
        db.execSQL("DROP TABLE IF EXISTS progress");
        onCreate(db);
    }

    /** Replaces the saved filters with the given ones ({"category": name, ...} each). */
    public synchronized void saveFilters(JSONArray filters) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete happens inside the transaction. If getJSONObject throws on a non-object
            // element, endTransaction rolls back and the old filters stay.
            db.delete("filters", null, null);
            for (int i = 0; i < filters.length(); i++) {
                JSONObject filter = filters.getJSONObject(i);
                ContentValues values = new ContentValues();
                // optString gives "" when an element has no category, so such elements are still
                // stored.
                values.put("category", filter.optString("category"));
                values.put("json", filter.toString());
                db.insert("filters", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /** "yes" when the episode is marked watched, otherwise "no". */
    public synchronized String getWatched(String episodeId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT 1 FROM watched WHERE episode_id = ?", new String[]{episodeId});
        // Any matching row counts; SELECT 1 reads no column values.
        String watched = cursor.moveToFirst() ? "yes" : "no";
        cursor.close();
        db.close();
        return watched;
    }

    public synchronized void deleteProgress(String id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("progress", "id = ?", new String[]{id});
        db.close();
    }

    public synchronized void clear() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("filters", null, null);
        db.delete("watched", null, null);
        db.delete("progress", null, null);
        db.close();
    }
}
