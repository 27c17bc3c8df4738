/*
 * Caches the panel's catalogue in content.db and serves it to the list screens and players. The
 * catalogue writers take a JSONArray from the panel and store all its elements in one transaction.
 * They replace rows whose id is already present, so a reload refreshes rather than duplicates; the
 * guide is the exception and is appended. The readers rebuild Category and CategoryItem objects or
 * return the stored JSON text, ordered numerically by num and then by insertion. Favourites and
 * resume positions refer to streams only by id, so the per-table clears leave them in place;
 * clearAllTables empties them too.
 */
package com.synolix.xciptw.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.synolix.xciptw.epg.EpgLoader;
import com.synolix.xciptw.model.Category;
import com.synolix.xciptw.model.CategoryItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The panel's catalogue (live streams, VOD, series and their categories) with the user's
 * favourites, resume positions and the guide's programmes. Values are kept as the panel's text;
 * VOD and series rows also keep their whole JSON object.
 */
public class CategoryDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "content.db";
    private static final int DATABASE_VERSION = 1;

    /** Columns of live_streams, named as the panel's JSON fields, in the order of Category's constructor and LIVE_SELECT. */
    private static final String[] LIVE_FIELDS = {"num", "name", "stream_type", "stream_id", "stream_icon",
            "epg_channel_id", "added", "category_id", "custom_sid", "tv_archive", "direct_source", "tv_archive_duration"};

    /**
     * queryChannels reads these columns by index 0 to 11, so reordering them here changes which
     * Category field each value lands in.
     */
    private static final String LIVE_SELECT = "SELECT num, name, stream_type, stream_id, stream_icon, epg_channel_id, added, "
            + "category_id, custom_sid, tv_archive, direct_source, tv_archive_duration FROM live_streams";

    /**
     * Used by onUpgrade and clearAllTables. A table left out here would survive both, and on
     * upgrade its CREATE TABLE in onCreate would then fail because the table still exists.
     */
    private static final String[] TABLES = {"live_streams", "vod_streams", "series", "categories",
            "favourites", "positions", "epg"};

    public CategoryDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is TEXT, which is why the reads sort with CAST(num AS INTEGER). stream_id
        // is the key that CONFLICT_REPLACE matches on.
        db.execSQL("CREATE TABLE live_streams (num TEXT, name TEXT, stream_type TEXT, stream_id TEXT PRIMARY KEY, stream_icon TEXT, "
                + "epg_channel_id TEXT, added TEXT, category_id TEXT, custom_sid TEXT, tv_archive TEXT, direct_source TEXT, "
                + "tv_archive_duration TEXT)");
        db.execSQL("CREATE TABLE vod_streams (stream_id TEXT PRIMARY KEY, num TEXT, name TEXT, category_id TEXT, json TEXT)");
        db.execSQL("CREATE TABLE series (series_id TEXT PRIMARY KEY, num TEXT, name TEXT, category_id TEXT, json TEXT)");
        // type: "live", "vod" or "series"
        db.execSQL("CREATE TABLE categories (type TEXT, category_id TEXT, category_name TEXT, parent_id TEXT, "
                + "PRIMARY KEY (type, category_id))");
        // The key includes type, so one id can be a favourite as TV and as VOD at the same time.
        db.execSQL("CREATE TABLE favourites (stream_id TEXT, type TEXT, PRIMARY KEY (stream_id, type))");
        // Keyed by stream_id alone: saving a position with one player replaces the position saved
        // with the other.
        db.execSQL("CREATE TABLE positions (stream_id TEXT PRIMARY KEY, player TEXT, position TEXT)");
        // No key: insertEpg appends, so programmes are duplicated unless clearEpg runs before a
        // reload.
        db.execSQL("CREATE TABLE epg (channel_id TEXT, start TEXT, stop TEXT, title TEXT, description TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // Catalogue writes: each row replaces the stored row with the same id
    // ------------------------------------------------------------------------------------------------------------- //

    public synchronized void insertLiveStreams(JSONArray streams) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                ContentValues values = new ContentValues();
                for (String field : LIVE_FIELDS) {
                    // optString stores "" for a missing field and the text form of a number, so a
                    // num of 5 is stored as "5".
                    values.put(field, stream.optString(field));
                }
                // REPLACE deletes the old row and inserts a new one with a new rowid, so a re-sent
                // stream moves after the others that share its num.
                db.insertWithOnConflict("live_streams", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Marked successful only after every element. A non-object element makes getJSONObject
            // throw, and endTransaction in finally then rolls back the whole batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public synchronized void insertVodStreams(JSONArray streams) throws JSONException {
        insertItems("vod_streams", "stream_id", streams);
    }

    public synchronized void insertSeries(JSONArray series) throws JSONException {
        insertItems("series", "series_id", series);
    }

    public synchronized void insertLiveCategories(JSONArray categories) throws JSONException {
        insertCategories("live", categories);
    }

    public synchronized void insertVodCategories(JSONArray categories) throws JSONException {
        insertCategories("vod", categories);
    }

    public synchronized void insertSeriesCategories(JSONArray categories) throws JSONException {
        insertCategories("series", categories);
    }

    /**
     * Shared by VOD and series: idField names both the JSON field and the key column, stream_id or
     * series_id.
     */
    private void insertItems(String table, String idField, JSONArray items) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put(idField, item.optString(idField));
                values.put("num", item.optString("num"));
                values.put("name", item.optString("name"));
                values.put("category_id", item.optString("category_id"));
                // The whole object is kept so getVodStreams and getSeries can return fields that
                // have no column of their own.
                values.put("json", item.toString());
                db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    private void insertCategories(String type, JSONArray categories) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                ContentValues values = new ContentValues();
                // The type is part of the key, so a live and a VOD category with the same
                // category_id are kept apart.
                values.put("type", type);
                values.put("category_id", category.optString("category_id"));
                values.put("category_name", category.optString("category_name"));
                values.put("parent_id", category.optString("parent_id"));
                db.insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public synchronized void insertEpg(List<EpgLoader.EpgProgram> programs) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (EpgLoader.EpgProgram program : programs) {
                ContentValues values = new ContentValues();
                values.put("channel_id", program.channelId);
                values.put("start", program.start);
                values.put("stop", program.stop);
                values.put("title", program.title);
                values.put("description", program.description);
                // Plain insert with no conflict handling, matching the keyless epg table.
                db.insert("epg", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // Catalogue reads
    // ------------------------------------------------------------------------------------------------------------- //

    /** Every live stream; sort "default" is the panel's order (num). */
    public synchronized ArrayList<Category> getAllChannels(String sort) {
        // CAST sorts numbers as numbers: nums "10", "2" and "1" come out as 1, 2, 10, where text
        // order would give 1, 10, 2. A non-numeric or empty num casts to 0 and sorts first, and
        // rowid breaks ties in insertion order.
        return queryChannels(LIVE_SELECT + " ORDER BY CAST(num AS INTEGER), rowid", null);
    }

    /**
     * The live streams of one category; "all" takes every stream type of it, and sort "default"
     * is the panel's order (num). These are the values the players pass.
     */
    public synchronized ArrayList<Category> getChannelsByCategory(String streamTypes, String categoryId, String sort) {
        // "FAV" is a marker for the favourites entry, not one of the panel's category ids.
        if (categoryId.equals("FAV")) {
            // The favourites entry of the category list: the TV favourites.
            return queryChannels(LIVE_SELECT + " WHERE stream_id IN (SELECT stream_id FROM favourites WHERE type = ?)"
                    + " ORDER BY CAST(num AS INTEGER), rowid", new String[]{"TV"});
        }
        return queryChannels(LIVE_SELECT + " WHERE category_id = ? ORDER BY CAST(num AS INTEGER), rowid",
                new String[]{categoryId});
    }

    private ArrayList<Category> queryChannels(String sql, String[] args) {
        ArrayList<Category> channels = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            // The arguments follow the column order of LIVE_SELECT.
            channels.add(new Category(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                    cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11)));
        }
        cursor.close();
        db.close();
        return channels;
    }

    public synchronized int getChannelCount() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM live_streams", null);
        // COUNT(*) always returns exactly one row, so moveToFirst needs no check; an empty table
        // gives 0.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }

    public synchronized ArrayList<CategoryItem> getLiveCategories() {
        return queryCategories("live");
    }

    public synchronized ArrayList<CategoryItem> getVodCategories() {
        return queryCategories("vod");
    }

    public synchronized ArrayList<CategoryItem> getSeriesCategories() {
        return queryCategories("series");
    }

    /** Categories of a type in the order the panel sent them. */
    private ArrayList<CategoryItem> queryCategories(String type) {
        ArrayList<CategoryItem> categories = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // rowid keeps the panel's order. Because insertCategories replaces by key, a category sent
        // again moves to the end.
        Cursor cursor = db.rawQuery("SELECT category_id, category_name, parent_id FROM categories WHERE type = ? ORDER BY rowid",
                new String[]{type});
        while (cursor.moveToNext()) {
            categories.add(new CategoryItem(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();
        db.close();
        return categories;
    }

    /** The JSON objects of the VOD streams, in the panel's order (num). */
    public synchronized ArrayList<String> getVodStreams() {
        return queryJson("SELECT json FROM vod_streams ORDER BY CAST(num AS INTEGER), rowid");
    }

    /** The JSON objects of the series, in the panel's order (num). */
    public synchronized ArrayList<String> getSeries() {
        return queryJson("SELECT json FROM series ORDER BY CAST(num AS INTEGER), rowid");
    }

    private ArrayList<String> queryJson(String sql) {
        ArrayList<String> items = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            items.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return items;
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // Favourites: type is "TV", "VOD" or "SERIES"
    // ------------------------------------------------------------------------------------------------------------- //

    /** "yes" when the stream is a favourite of this type, otherwise "no". */
    public synchronized String getFavourite(String streamId, String type) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT 1 FROM favourites WHERE stream_id = ? AND type = ?",
                new String[]{streamId, type});
        String favourite = cursor.moveToFirst() ? "yes" : "no";
        cursor.close();
        db.close();
        return favourite;
    }

    /** The ids of the favourites of this type. */
    public synchronized ArrayList<String> getFavourites(String type) {
        ArrayList<String> ids = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // There is no ORDER BY, so this query does not define the order of the ids.
        Cursor cursor = db.rawQuery("SELECT stream_id FROM favourites WHERE type = ?", new String[]{type});
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return ids;
    }

    public synchronized void addFavourite(String streamId, String type) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("stream_id", streamId);
        values.put("type", type);
        // Adding an existing favourite does nothing.
        db.insertWithOnConflict("favourites", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.close();
    }

    public synchronized void removeFavourite(String streamId) {
        SQLiteDatabase db = getWritableDatabase();
        // The id is removed under every type, not only one.
        db.delete("favourites", "stream_id = ?", new String[]{streamId});
        db.close();
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // Resume positions (ms), one per stream, saved with the player ("EXO" or "IJK") that played it
    // ------------------------------------------------------------------------------------------------------------- //

    /** The position saved for the stream by this player, or 0. */
    public synchronized int getWatchPosition(String streamId, String player) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT position FROM positions WHERE stream_id = ? AND player = ?",
                new String[]{streamId, player});
        // Both the stream and the player must match, so a position saved by the other player reads
        // as 0. The stored text is parsed with Integer.parseInt.
        int position = cursor.moveToFirst() ? Integer.parseInt(cursor.getString(0)) : 0;
        cursor.close();
        db.close();
        return position;
    }

    /**
     * The arguments come player first, unlike getWatchPosition; swapping them would store the
     * player name as the stream id.
     */
    public synchronized void savePosition(String player, String streamId, String position) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("stream_id", streamId);
        values.put("player", player);
        values.put("position", position);
        // REPLACE on stream_id keeps one position per stream.
        db.insertWithOnConflict("positions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public synchronized void deletePosition(String streamId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("positions", "stream_id = ?", new String[]{streamId});
        db.close();
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // Clearing
    // ------------------------------------------------------------------------------------------------------------- //

    public synchronized void clearLiveStreams() {
        // Only the stream rows go. Favourites and positions for these ids stay, and match again
        // once the streams are reinserted.
        clearTable("live_streams");
    }

    public synchronized void clearVodStreams() {
        clearTable("vod_streams");
    }

    public synchronized void clearSeries() {
        clearTable("series");
    }

    public synchronized void clearEpg() {
        clearTable("epg");
    }

    /** Empties every table, favourites and positions included. */
    public synchronized void clearAllTables() {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : TABLES) {
            // Rows are deleted but the tables remain, so onCreate is not needed afterwards.
            db.delete(table, null, null);
        }
        db.close();
    }

    /**
     * A single DELETE with no explicit transaction; SQLite applies one statement atomically.
     */
    private void clearTable(String table) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(table, null, null);
        db.close();
    }
}
