/*
 * Drives the three content-update screens against a StubServer serving stubs/data, then checks
 * database counts, preference stamps and the shared Config.backgroundTaskState flag. Before each
 * test, startPanel starts the server on a free port, points Config.API_URL and a saved demo
 * account at it, and resets the flag. Config fields are static and outlive a test, which is why
 * the reset comes first. Each test builds a screen with Robolectric, waits with waitFor until it
 * finishes or settles, and then reads the results.
 */
package com.synolix.xciptw.updatecontents;

import static com.synolix.xciptw.HostWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.synolix.xciptw.R;
import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The file the guide screen writes; tests delete it first, so finding it afterwards shows it
     * was written by that run.
     */
    private final File guide = new File("/data/data/" + Config.PACKAGE_NAME + "/epg.xml");
    private StubServer server;
    private SharedPreferences prefs;

    @Before
    public void startPanel() {
        // Port 0 lets the server pick a free port, which is read back with server.port() for the
        // URL and the account.
        server = StubServer.start(0, new File("stubs/data"));
        Config.API_URL = "http://127.0.0.1:" + server.port() + "/";
        // Needed because the first test deliberately ends with the flag at 1; without the reset a
        // later test would start in the busy state.
        Config.backgroundTaskState = 0;
        new AccountStore(context).saveAccount(UrlEncoder.encrypt("demo"), UrlEncoder.encrypt("demo"),
                UrlEncoder.encrypt("http://127.0.0.1:" + server.port()));
        prefs = context.getSharedPreferences(Config.PACKAGE_NAME, Context.MODE_PRIVATE);
    }

    @After
    public void stopPanel() {
        server.stop();
    }

    /**
     * Counts rows in tables that have no counting getter, opening a fresh readable database and
     * closing it after the count.
     */
    private long rows(String table) {
        SQLiteDatabase db = new CategoryDatabase(context).getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return count;
    }

    @Test
    public void tvVodSeriesFillsTheCatalogueThenABusyRunOnlyShowsTheDialog() throws Exception {
        final Activity screen = Robolectric.buildActivity(UpdateTvVodSeries.class).setup().get();
        // Back waits for the running chain, which holds the flag to its end.
        screen.onBackPressed();
        // While the flag is 1, Back leaves the screen open; the test then waits until the chain
        // ends and the screen finishes.
        assertFalse(screen.isFinishing());
        assertEquals(1, Config.backgroundTaskState);
        waitFor(screen::isFinishing);

        // These counts are those the stub data gives: 5 channels, 3 live categories, 3 VOD rows in
        // 2 categories, and 2 series in 2 categories.
        assertEquals(5, new CategoryDatabase(context).getChannelCount());
        assertEquals(3, new CategoryDatabase(context).getLiveCategories().size());
        assertEquals(3, rows("vod_streams"));
        assertEquals(2, new CategoryDatabase(context).getVodCategories().size());
        assertEquals(2, rows("series"));
        assertEquals(2, new CategoryDatabase(context).getSeriesCategories().size());
        assertNotNull(prefs.getString("tvvodseries_dl_time", null));
        assertEquals(0, Config.backgroundTaskState);

        // Setting the flag by hand makes a second screen find a run in progress. It shows only a
        // dialog, Yes finishes it, the flag stays 1 and the catalogue stays at 5 channels.
        Config.backgroundTaskState = 1;
        Activity busy = Robolectric.buildActivity(UpdateTvVodSeries.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button_yes).performClick();
        assertTrue(busy.isFinishing());
        assertEquals(1, Config.backgroundTaskState);
        assertEquals(5, new CategoryDatabase(context).getChannelCount());
    }

    @Test
    public void liveTvEpgDownloadsTheGuideAndStoresItsTimes() throws Exception {
        // Deleted so the contents check below reads a file written by this run.
        guide.delete();
        final Activity screen = Robolectric.buildActivity(UpdateLiveTVEPG.class).setup().get();
        waitFor(screen::isFinishing);

        assertTrue(new String(Files.readAllBytes(guide.toPath()), "UTF-8").contains("<programme"));
        assertNotNull(prefs.getString("epg_dl_time", null));
        assertNotNull(prefs.getString("epg_manual_download", null));
        assertEquals(0, Config.backgroundTaskState);

        // A guide that can't be had stores no download time and waits for Close.
        new AccountStore(context).saveAccount(UrlEncoder.encrypt("demo"), UrlEncoder.encrypt("demo"),
                UrlEncoder.encrypt("http://127.0.0.1:" + server.port() + "/down"));
        final Activity failed = Robolectric.buildActivity(UpdateLiveTVEPG.class).setup().get();
        // An enabled Close button is the sign the failed screen waits on; it must still be open at
        // that point.
        waitFor(() -> failed.findViewById(R.id.btn_cancel).isEnabled());
        assertFalse(failed.isFinishing());
        // The successful run earlier in this test stored epg_dl_time, so this holds only if the
        // failed run removes that stamp.
        assertFalse(prefs.contains("epg_dl_time"));
        failed.findViewById(R.id.btn_cancel).performClick();
        assertTrue(failed.isFinishing());
        assertEquals(0, Config.backgroundTaskState);
    }

    @Test
    public void updateAllRunsTheCatalogueThenTheGuideThenCloses() throws Exception {
        guide.delete();
        // The test plays the system's part for UpdateContents. It takes each intent started for a
        // result, checks its class is the expected next step, builds that step with the same
        // intent and waits until it finishes. It then delivers RESULT_CANCELED, and the parent
        // must stay open until both steps are done.
        Activity all = Robolectric.buildActivity(UpdateContents.class).setup().get();
        for (Class<?> step : new Class<?>[]{UpdateTvVodSeries.class, UpdateLiveTVEPG.class}) {
            Intent started = shadowOf(all).getNextStartedActivityForResult().intent;
            assertEquals(step.getName(), started.getComponent().getClassName());
            final Activity screen = Robolectric.buildActivity(step.asSubclass(Activity.class), started).setup().get();
            waitFor(screen::isFinishing);
            assertFalse(all.isFinishing());
            shadowOf(all).receiveResult(started, Activity.RESULT_CANCELED, null);
        }
        assertTrue(all.isFinishing());
        assertEquals(5, new CategoryDatabase(context).getChannelCount());
        assertTrue(guide.exists());
        assertNotNull(prefs.getString("tvvodseries_dl_time", null));
        assertNotNull(prefs.getString("epg_manual_download", null));
    }
}
