/*
 * Sets up each browse test against a stub HTTP server that serves the files under stubs/data.
 * Before each test it starts the server, points Config at it and saves the demo account. It then
 * fills CategoryDatabase with the six catalogue lists, fetched from the server through
 * HttpFetcher. After each test it stops the server. The order inside startPanel matters: server
 * must be set before any panel() call builds its URL.
 */
package com.synolix.xciptw.browse;

import static com.synolix.xciptw.HostWait.waitFor;

import android.content.Context;

import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.util.Config;
import com.synolix.xciptw.util.HttpFetcher;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.StubServer;

/** The stand-in panel signed in as demo/demo, with its catalogue stored as the download stores it. */
public abstract class BrowseTestBase {
    final Context ctx = RuntimeEnvironment.getApplication();
    StubServer srv;
    String server;

    @Before
    public void startPanel() throws Exception {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.synolix.xciptw.com.squareup.picasso");
        srv = StubServer.start(0, new File("stubs/data"));
        // The base URL is built from srv.port() after start, not from the 0 passed to start.
        server = "http://127.0.0.1:" + srv.port();
        Config.API_URL = server + "/";
        Config.PARENTAL_LOCK = "unlocked";
        Config.selectedCategoryPosition = 0;
        // Each account field goes through UrlEncoder.encrypt before it is saved.
        new AccountStore(ctx).saveAccount(UrlEncoder.encrypt("demo"), UrlEncoder.encrypt("demo"), UrlEncoder.encrypt(server));
        ctx.getSharedPreferences(Config.PACKAGE_NAME, 0).edit().putString("streamFormat", "ts").commit();
        CategoryDatabase db = new CategoryDatabase(ctx);
        db.insertLiveStreams(panel("get_live_streams"));
        db.insertLiveCategories(panel("get_live_categories"));
        db.insertVodStreams(panel("get_vod_streams"));
        db.insertVodCategories(panel("get_vod_categories"));
        db.insertSeries(panel("get_series"));
        db.insertSeriesCategories(panel("get_series_categories"));
    }

    @After
    public void stopPanel() {
        srv.stop();
    }

    /**
     * Fetches one player_api action as the demo user and parses the body as a JSON array. A body
     * that is not an array makes the JSONArray constructor throw, which fails the setup.
     */
    JSONArray panel(String action) throws Exception {
        return new JSONArray(new HttpFetcher().fetch(server + "/player_api.php?username=demo&password=demo&action=" + action));
    }
}
