/*
 * Exercises the local stores on their own, with no server. It covers AccountStore's saved users
 * and current account, CategoryDatabase's favourites, watch positions and catalogue tables, and
 * CacheStore's locks. Each test builds store objects on the Robolectric application context,
 * writes values, and checks what reads give back, including the value a read returns when nothing
 * is stored.
 */
package com.synolix.xciptw.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.synolix.xciptw.model.Account;
import com.synolix.xciptw.model.Category;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedUsersOutliveTheCurrentAccount() {
        AccountStore store = new AccountStore(context);
        // With nothing saved, getAccount returns null.
        assertNull(store.getAccount());
        store.addUser("bmFtZQ==", "dXNlcg==", "cGFzcw==", "aHR0cDovL3M=");
        store.addUser("b3RoZXI=", "dTI=", "cDI=", "czI=");
        store.saveAccount("old", "old", "old");
        store.saveAccount("dXNlcg==", "cGFzcw==", "aHR0cDovL3M=");

        // The second save replaces the first, and a new AccountStore reads it back, so the account
        // is stored rather than held in the object.
        Account account = new AccountStore(context).getAccount();
        assertEquals("dXNlcg==", account.getUserId());
        assertEquals("aHR0cDovL3M=", account.getServerUrl());

        store.clear();
        // clear() drops the current account but keeps the user list. Removing one user then leaves
        // the user whose server is czI=.
        store.removeUser("bmFtZQ==");
        assertNull(store.getAccount());
        assertEquals(1, store.getUsers().size());
        assertEquals("czI=", store.getUsers().get(0).getServer());
    }

    @Test
    public void favouritesPositionsAndLocks() {
        CategoryDatabase db = new CategoryDatabase(context);
        db.addFavourite("7", "TV");
        assertEquals("yes", db.getFavourite("7", "TV"));
        assertEquals("no", db.getFavourite("7", "VOD"));
        // removeFavourite takes only the id, while adding and reading take an id and a type.
        db.removeFavourite("7");
        assertEquals("no", db.getFavourite("7", "TV"));

        db.savePosition("EXO", "9", "61000");
        // The position is saved as text and read back as a number for each player kind. An unknown
        // kind, or a deleted id, reads as 0.
        assertEquals(61000, db.getWatchPosition("9", "EXO"));
        assertEquals(0, db.getWatchPosition("9", "IJK"));
        db.deletePosition("9");
        assertEquals(0, db.getWatchPosition("9", "EXO"));

        CacheStore locks = new CacheStore(context);
        locks.addLock("3", "VOD");
        // Locks are kept per id and type, and removeLock needs both.
        assertEquals("yes", locks.getLockState("3", "VOD"));
        assertEquals("no", locks.getLockState("3", "TV"));
        locks.removeLock("3", "VOD");
        assertEquals("no", locks.getLockState("3", "VOD"));
    }

    @Test
    public void catalogueIsQueriedByCategoryInPanelOrderThenCleared() throws Exception {
        CategoryDatabase db = new CategoryDatabase(context);
        // The rows go in out of num order, B (num 2) before A (num 1), with C in another category.
        db.insertLiveStreams(new JSONArray("[{\"num\":2,\"name\":\"B\",\"stream_id\":20,\"category_id\":1,\"direct_source\":\"\"},"
                + "{\"num\":1,\"name\":\"A\",\"stream_id\":10,\"category_id\":1},"
                + "{\"num\":3,\"name\":\"C\",\"stream_id\":30,\"category_id\":2}]"));
        db.insertLiveCategories(new JSONArray("[{\"category_id\":1,\"category_name\":\"News\",\"parent_id\":0}]"));
        // the refresh job inserts categories again without clearing them first
        db.insertLiveCategories(new JSONArray("[{\"category_id\":1,\"category_name\":\"News\",\"parent_id\":0}]"));

        // Category 1 returns A before B, so results follow num and not the order of insertion. B's
        // empty direct_source comes back as an empty string.
        ArrayList<Category> news = db.getChannelsByCategory("all", "1", "default");
        assertEquals(2, news.size());
        assertEquals("A", news.get(0).getName());
        assertEquals("", news.get(1).getDirectSource());
        assertEquals(3, db.getAllChannels("default").size());
        // Inserting the same category twice still gives one row.
        assertEquals(1, db.getLiveCategories().size());
        assertEquals("News", db.getLiveCategories().get(0).getCategoryName());

        db.addFavourite("10", "TV");
        // clearAllTables empties channels and categories and also drops favourites.
        db.clearAllTables();
        assertEquals(0, db.getChannelCount());
        assertEquals(0, db.getLiveCategories().size());
        assertEquals("no", db.getFavourite("10", "TV"));
    }
}
