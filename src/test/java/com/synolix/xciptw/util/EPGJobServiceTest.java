/*
 * Runs EPGJobService against a StubServer. It checks that the job refreshes the catalogue and
 * loads the guide into the epg table, that it skips when busy, recent or empty, and that a failed
 * download keeps stored rows and writes no stamps. startPanel resets the static Config.syncStatus,
 * saves a demo account and seeds one live stream row. runJob calls onStartJob directly and idles
 * the main looper until the job's shadow reports it finished. It also requires that the job asked
 * for no reschedule.
 */
package com.synolix.xciptw.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.synolix.xciptw.ZoneAt;
import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.epg.EpgLoader;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EPGJobServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File guide = new File("/data/data/" + Config.PACKAGE_NAME + "/epg.xml");
    private StubServer server;
    private SharedPreferences prefs;
    private CategoryDatabase database;

    @Before
    public void startPanel() throws Exception {
        server = StubServer.start(0, new File("stubs/data"));
        Config.syncStatus = 0;
        new AccountStore(context).saveAccount(UrlEncoder.encrypt("demo"), UrlEncoder.encrypt("demo"),
                UrlEncoder.encrypt("http://127.0.0.1:" + server.port()));
        prefs = context.getSharedPreferences(Config.PACKAGE_NAME, Context.MODE_PRIVATE);
        database = new CategoryDatabase(context);
        // The single seeded channel is what the failure test expects to survive (count 1), and
        // what the skip test clears to reach the empty case.
        database.insertLiveStreams(new JSONArray("[{\"stream_id\":\"1\",\"name\":\"Old\"}]"));
    }

    @After
    public void stopPanel() {
        server.stop();
        // Reset again after each test because the tests set the flag to 1 themselves.
        Config.syncStatus = 0;
    }

    /** Starts the job and waits until it reports itself finished, its chain run on the main looper. */
    private void runJob() throws Exception {
        EPGJobService job = Robolectric.setupService(EPGJobService.class);
        job.onStartJob(null);
        long end = System.currentTimeMillis() + 10000;
        // Gives the job up to 10 s of real time. Each pass runs the main looper's queued work and
        // then sleeps 20 ms so background threads can post their next step.
        while (!shadowOf(job).getIsJobFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }

    @Test
    public void refreshesTheCatalogueAndLoadsTheGuideIntoTheEpgTable() throws Exception {
        guide.delete();
        // A manual download stamp is set so the job does not take the "no manual download" skip
        // path.
        prefs.edit().putString("epg_manual_download", "01/01/2024 10:00:00").commit();
        runJob();

        // The job is reported finished only once the chain has stored the guide.
        assertTrue(prefs.contains("epg_dl_to_db_time"));
        // 5 channels, not 6, so the refresh does not add the stub's channels on top of the seeded
        // "Old" row.
        assertEquals(5, database.getChannelCount());
        assertEquals(2, database.getSeriesCategories().size());
        SQLiteDatabase db = database.getReadableDatabase();
        long programmes = DatabaseUtils.queryNumEntries(db, "epg");
        db.close();
        assertTrue(programmes > 0);
        // The epg table holds one row per programme that EpgLoader.load() parses from the stored
        // guide.
        assertEquals(EpgLoader.load().programs.size(), programmes);
        assertNotNull(prefs.getString("tvvodseries_dl_time", null));
        // Both guide stamps must be the same string after a successful run.
        assertEquals(prefs.getString("epg_dl_time", null), prefs.getString("epg_dl_to_db_time", null));
        assertEquals(0, Config.syncStatus);
    }

    @Test
    public void skipsWithoutAManualDownloadWhileBusyWhenRecentOrWhenEmpty() throws Exception {
        // The first run has no epg_manual_download set; it must still finish without a reschedule.
        runJob();
        assertEquals(0, Config.syncStatus);

        prefs.edit().putString("epg_manual_download", "01/01/2024 10:00:00").commit();
        // With the busy flag at 1 the job must still report itself finished.
        Config.syncStatus = 1;
        runJob();
        Config.syncStatus = 0;

        // Seven minutes is well within the six hours, in the afternoon as in the morning.
        long now = System.currentTimeMillis();
        // ZoneAt.set's return value is put back as the default zone in finally, so later runs are
        // not left in the changed zone.
        TimeZone zone = ZoneAt.set(now, 13, 30);
        try {
            // The stamps use the same MM/dd/yyyy HH:mm:ss form as the manual download value, set 7
            // minutes in the past.
            String recent = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(now - 7 * 60000));
            prefs.edit().putString("epg_dl_time", recent).putString("epg_dl_to_db_time", recent).commit();
            runJob();
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(0, Config.syncStatus);

        // With no guide stamp and no channels, the job reaches the empty-catalogue case.
        prefs.edit().remove("epg_dl_time").commit();
        database.clearLiveStreams();
        runJob();
        assertEquals(0, Config.syncStatus);

        // The sleep and extra idle give any late background work time to land, so the absence
        // checks below would catch it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("tvvodseries_dl_time"));
        assertEquals(0, database.getChannelCount());
    }

    @Test
    public void aFailedDownloadKeepsTheStoredRowsAndStampsNothing() throws Exception {
        prefs.edit().putString("epg_manual_download", "01/01/2024 10:00:00").commit();
        EpgLoader.EpgProgram kept = new EpgLoader.EpgProgram();
        kept.channelId = "old.ch";
        // One guide row for "old.ch" that the failed guide download must leave in place.
        database.insertEpg(java.util.Collections.singletonList(kept));

        // A panel that answers no channel list: the chain stops at its first step.
        new AccountStore(context).saveAccount(UrlEncoder.encrypt("demo"), UrlEncoder.encrypt("demo"),
                UrlEncoder.encrypt("http://127.0.0.1:" + server.port() + "/down"));
        // The /down account gives no channel list, so the seeded row stays (count 1) and no
        // catalogue stamp is written.
        runJob();
        assertEquals(1, database.getChannelCount());
        assertFalse(prefs.contains("tvvodseries_dl_time"));
        assertEquals(0, Config.syncStatus);

        // A panel whose guide fails: the catalogue is refreshed, the guide rows stay.
        File data = java.nio.file.Files.createTempDirectory("noguide").toFile();
        // Copies every stub file except guide.json, so the second server answers the catalogue but
        // not the guide.
        for (File f : new File("stubs/data").listFiles()) {
            if (!f.getName().equals("guide.json")) {
                java.nio.file.Files.copy(f.toPath(), new File(data, f.getName()).toPath());
            }
        }
        StubServer noGuide = StubServer.start(0, data);
        try {
            new AccountStore(context).saveAccount(UrlEncoder.encrypt("demo"), UrlEncoder.encrypt("demo"),
                    UrlEncoder.encrypt("http://127.0.0.1:" + noGuide.port()));
            runJob();
        } finally {
            noGuide.stop();
        }
        // The catalogue refresh reaches 5 channels, yet the epg table keeps its single row and
        // neither guide stamp is written.
        assertEquals(5, database.getChannelCount());
        SQLiteDatabase db = database.getReadableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "epg"));
        db.close();
        assertFalse(prefs.contains("epg_dl_time"));
        assertFalse(prefs.contains("epg_dl_to_db_time"));
        assertEquals(0, Config.syncStatus);
    }
}
