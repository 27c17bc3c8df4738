/*
 * Keeps two SQLite tables in accounts.db. users is the list the accounts screen reads and edits.
 * account holds the current account, which saveAccount keeps at one row by deleting before
 * inserting in one transaction. getAccount reads that row for the launcher, and clear() empties
 * it, which sends the next launch to the accounts screen. Every method is synchronized on the
 * instance and opens and closes the database itself, so no connection outlives a call.
 */
package com.synolix.xciptw.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.synolix.xciptw.model.Account;
import com.synolix.xciptw.model.UserEntry;

import java.util.ArrayList;

/**
 * Saved accounts of the accounts screen, and the one current account the app signs in with. All
 * values are stored as given, in UrlEncoder form. clear() forgets the current account only.
 */
public class AccountStore extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "accounts.db";
    /**
     * Raising this runs onUpgrade, which drops both tables, so the saved accounts and the current
     * one are lost.
     */
    private static final int DATABASE_VERSION = 1;

    public AccountStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids from being reused after removeUser, so ORDER BY id in getUsers
        // is the order of adding. The account table has no key; only saveAccount keeps it to a
        // single row.
        db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, username TEXT, password TEXT, server TEXT)");
        db.execSQL("CREATE TABLE account (username TEXT, password TEXT, server TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS users");
        db.execSQL("DROP TABLE IF EXISTS account");
        onCreate(db);
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // Current account
    // ------------------------------------------------------------------------------------------------------------- //

    /** The current account, or null when none is saved. */
    public synchronized Account getAccount() {
        SQLiteDatabase db = getReadableDatabase();
        // LIMIT 1 takes one row, since saveAccount leaves at most one. An empty table leaves
        // account null.
        Cursor cursor = db.rawQuery("SELECT username, password, server FROM account LIMIT 1", null);
        Account account = null;
        if (cursor.moveToFirst()) {
            // Columns are read by position, in the order of the SELECT above.
            account = new Account(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        }
        cursor.close();
        db.close();
        return account;
    }

    /** Makes the given values the current account, replacing the previous one. */
    public synchronized void saveAccount(String username, String password, String server) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("password", password);
        values.put("server", server);
        // Delete and insert share one transaction, so the old current account disappears only
        // together with the new one being written.
        db.beginTransaction();
        db.delete("account", null, null);
        db.insert("account", null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public synchronized void clear() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("account", null, null);
        db.close();
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // Saved accounts
    // ------------------------------------------------------------------------------------------------------------- //

    /** Saved accounts in the order they were added. */
    public synchronized ArrayList<UserEntry> getUsers() {
        ArrayList<UserEntry> users = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id, name, username, password, server FROM users ORDER BY id", null);
        while (cursor.moveToNext()) {
            users.add(new UserEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4)));
        }
        cursor.close();
        db.close();
        return users;
    }

    /**
     * There is no uniqueness check: adding the same values twice stores two rows with different
     * ids.
     */
    public synchronized void addUser(String name, String username, String password, String server) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("username", username);
        values.put("password", password);
        values.put("server", server);
        db.insert("users", null, values);
        db.close();
    }

    /** Removes the saved accounts with this (encoded) name. */
    public synchronized void removeUser(String name) {
        SQLiteDatabase db = getWritableDatabase();
        // Every row with this name is deleted, so two saved accounts that share a name are removed
        // together.
        db.delete("users", "name = ?", new String[]{name});
        db.close();
    }
}
