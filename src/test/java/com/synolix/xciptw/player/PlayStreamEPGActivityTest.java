/*
 * Drives PlayStreamEPGActivity under Robolectric against the stub server set up by PlayerTestBase.
 * It covers live TV with its guide lists and favourites, series resume and the saved position, the
 * vendor message and announcement ticker, a failing vendor API, and the sleep prompt. Each test
 * sets the static Config fields and fills the CategoryDatabase that the activity reads, then
 * builds the activity with setup(). Timed work is fired by idling the main looper with idleFor,
 * and background results are polled with waitFor. The Config statics outlive a test, so each test
 * sets the stream type and category it needs before building.
 */
package com.synolix.xciptw.player;

import static com.synolix.xciptw.HostWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.synolix.xciptw.PlayStreamEPGActivity;
import com.synolix.xciptw.R;
import com.synolix.xciptw.ZoneAt;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.util.Config;
import com.synolix.xciptw.util.HttpFetcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PlayStreamEPGActivityTest extends PlayerTestBase {

    // As ChannelListActivity leaves it for the News category of live TV.
    private ActivityController<PlayStreamEPGActivity> startLive() throws Exception {
        // Every live stream is stored before the activity is built, so channel lookups by id,
        // including favourites, can find channels outside the News list.
        new CategoryDatabase(ctx).insertLiveStreams(new JSONArray(new HttpFetcher().fetch(api("get_live_streams"))));
        // The category list starts with the ALL and FAVOURITES entries, and the panel's live
        // categories are appended after them in served order. The test later expects one left step
        // from News to land on FAVOURITES.
        Config.CATEGORIES_JSON = new JSONArray("[{\"category_id\":\"99999\",\"category_name\":\"ALL\"},"
                + "{\"category_id\":\"FAV\",\"category_name\":\"FAVOURITES\"}]");
        JSONArray categories = new JSONArray(new HttpFetcher().fetch(api("get_live_categories")));
        for (int i = 0; i < categories.length(); i++) {
            Config.CATEGORIES_JSON.put(categories.get(i));
        }
        // Only category 1's streams become the current channel list that the side list shows.
        Config.LIVE_STREAMS_JSON = new JSONArray(new HttpFetcher().fetch(api("get_live_streams&category_id=1")));
        Config.STREAM_TYPE = "TV";
        Config.CAT_NAME = "News";
        // setup() runs create, start and resume, so playback of stream 101 begins before this
        // returns.
        return Robolectric.buildActivity(PlayStreamEPGActivity.class,
                play(PlayStreamEPGActivity.class, "Stub News 24", "/live/demo/demo/101.ts", "101")).setup();
    }

    /**
     * Builds a fresh row view for position i, passing no view to recycle, and reads the TextView
     * with the given id. This works for rows that were never laid out on screen.
     */
    private static String row(ListView list, int i, int id) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void liveTvPlaysShowsGuidesSwitchesToFavouritesAndKeepsThem() throws Exception {
        // Writes the panel's XMLTV guide into the app's data directory as epg.xml before the
        // activity starts. The guide shown when moving over another channel is read from this
        // file.
        try (FileOutputStream out = new FileOutputStream("/data/data/" + Config.PACKAGE_NAME + "/epg.xml")) {
            out.write(new HttpFetcher().fetch(server + "/xmltv.php?username=demo&password=demo").getBytes("UTF-8"));
        }
        PlayStreamEPGActivity a = startLive().get();
        SimpleExoPlayer player = exo(a);
        String url = server + "/live/demo/demo/101.ts";
        assertEquals(url, url(player));
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        // The position read once READY is reached is the baseline. Waiting for it to grow by more
        // than a second shows that playback actually advances, not just that the stream loaded.
        long at = player.getCurrentPosition();
        waitFor(() -> player.getCurrentPosition() > at + 1000);
        // The stand-in stream has no video, audio or text track to choose.
        a.findViewById(R.id.btn_p_video).performClick();
        a.findViewById(R.id.btn_p_audio).performClick();
        a.findViewById(R.id.btn_p_sub).performClick();
        // Of the three track buttons, only the subtitle one is checked for a dialog, which is
        // found by its title prefix.
        assertNotNull(dialog("No Subtitles Available."));

        ListView side = a.findViewById(R.id.listview_ch);
        // The side list holds the two News channels served for category 1.
        waitFor(() -> side.getAdapter() != null && side.getAdapter().getCount() == 2);
        ListView guide = a.findViewById(R.id.listview_epg);
        waitFor(() -> guide.getAdapter() != null);
        // The stub's guide for channel 101 has twelve entries.
        assertEquals(12, guide.getAdapter().getCount());
        String now = ((TextView) a.findViewById(R.id.txt_epg_programe_title)).getText().toString();
        // The current programme depends on the wall clock, so any of the three titles is accepted,
        // but it must equal the first guide row.
        assertTrue(now, Arrays.asList("Headlines", "Business Today", "Weather Watch").contains(now));
        assertEquals(now, row(guide, 0, R.id.txt_epg_item_title));

        // Moving over another channel shows its programmes from the local guide file.
        side.getOnItemSelectedListener().onItemSelected(side, null, 1, 1);
        ListView local = a.findViewById(R.id.listview_epg_focused);
        assertEquals(View.VISIBLE, local.getVisibility());
        assertEquals("TV Guide For - World Report", ((TextView) a.findViewById(R.id.txt_which_ch_epg)).getText().toString());
        assertTrue(Arrays.asList("World Report", "The Interview").contains(row(local, 0, R.id.txt_epg_item_title)));

        // A long press makes a favourite, which the favourites category then lists.
        new CategoryDatabase(ctx).addFavourite("202", "TV");
        // Channel 202 is made a favourite directly first, so after the long press on row 0 adds
        // 101, the favourites category holds two channels.
        side.getOnItemLongClickListener().onItemLongClick(side, null, 0, 0);
        assertEquals("yes", new CategoryDatabase(ctx).getFavourite("101", "TV"));
        a.findViewById(R.id.btn_left_cat).performClick();
        waitFor(() -> ((TextView) a.findViewById(R.id.txt_cat_name_player)).getText().toString().equals("FAVOURITES"));
        assertEquals(2, side.getAdapter().getCount());
        // Row 1 of the favourites is 202, so clicking it switches playback to 202's URL.
        side.performItemClick(null, 1, 1);
        assertEquals(server + "/live/demo/demo/202.ts", url(exo(a)));
        // A long press on a channel that is already a favourite toggles its stored flag back to
        // no.
        side.getOnItemLongClickListener().onItemLongClick(side, null, 1, 1);
        assertEquals("no", new CategoryDatabase(ctx).getFavourite("202", "TV"));

        // Zoom starts from the mode 0 that the base setup sets. After one press the view reports
        // mode 1 and the saved name is RESIZE_MODE_FILL.
        a.findViewById(R.id.btn_p_zoom).performClick();
        assertEquals(1, ((PlayerView) a.findViewById(R.id.player_view)).getResizeMode());
        assertEquals("RESIZE_MODE_FILL", ctx.getSharedPreferences(Config.PACKAGE_NAME, 0).getString("video_resize", null));
        // D-pad right changes the volume. The saved value is the volume as a whole percentage, so
        // 0.6 is stored as 60.
        a.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        assertEquals(0.6f, exo(a).getVolume(), 0.001f);
        assertEquals("60", ctx.getSharedPreferences(Config.PACKAGE_NAME, 0).getString("last_volume", null));
    }

    @Test
    public void seriesEpisodeResumesAndSavesItsPosition() throws Exception {
        Config.STREAM_TYPE = "SERIES";
        Config.CAT_NAME = "Coastline";
        Config.STREAMS_JSON = new JSONArray("[{\"title\":\"Coastline S01E01 - Low Tide\"},{\"title\":\"Coastline S01E02 - Nets\"}]");
        // A saved position of 75000 ms for episode 50101 under the EXO player key makes the
        // activity ask whether to resume.
        new CategoryDatabase(ctx).savePosition("EXO", "50101", "75000");
        Intent intent = play(PlayStreamEPGActivity.class, "Coastline S01E01 - Low Tide", "/series/demo/demo/50101.mp4", "50101")
                .putExtra("program_desc", "SEASON: 1 EPISODE NUM: 1").putExtra("id", "50101");
        PlayStreamEPGActivity a = Robolectric.buildActivity(PlayStreamEPGActivity.class, intent).setup().get();
        SimpleExoPlayer player = exo(a);
        assertEquals(server + "/series/demo/demo/50101.mp4", url(player));
        assertEquals(View.VISIBLE, a.findViewById(R.id.seekbar_video).getVisibility());

        // Yes seeks to the saved 75000 ms, and rewind then steps back 30 s to 45000.
        dialog("Do you want to Resume Playback?").findViewById(R.id.button_yes).performClick();
        assertEquals(75000, player.getCurrentPosition());
        a.findViewById(R.id.btn_p_rewind).performClick();
        assertEquals(45000, player.getCurrentPosition());
        SeekBar bar = a.findViewById(R.id.seekbar_video);
        // Progress 20 lands at 20000 ms, so here one bar unit is a second. The seek only happens
        // when tracking stops, which is why the listener is called by hand.
        bar.setProgress(20);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(20000, player.getCurrentPosition());

        // Back finishes the activity and stores the current 20000 ms under the same episode and
        // player key that were read at the start.
        a.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertTrue(a.isFinishing());
        assertEquals(20000, new CategoryDatabase(ctx).getWatchPosition("50101", "EXO"));
    }

    @Test
    public void vendorMessageIsConfirmedAndAnnouncementComesAndGoes() throws Exception {
        Config.STREAM_TYPE = "VOD";
        Config.CAT_NAME = "Action";
        PlayStreamEPGActivity a = Robolectric.buildActivity(PlayStreamEPGActivity.class,
                play(PlayStreamEPGActivity.class, "Night Run", "/movie/demo/demo/1001.mp4", "1001").putExtra("program_desc", "")).setup().get();
        // The vendor message arrives from a background fetch, so the test polls until its dialog
        // shows.
        waitFor(() -> dialog("Important Message!") != null);
        assertEquals("Important Message!\nYour subscription was renewed.",
                ((TextView) dialog("Important").findViewById(R.id.txt_title_xd)).getText().toString());
        dialog("Important").findViewById(R.id.button_yes).performClick();
        // After the confirm, the test polls the vendor API until its answer carries msgid 2 for
        // this app and user.
        String next = Config.API_URL + "ApiIPTV.php?tag=msg&aid=1001&userid=demo";
        waitFor(() -> new HttpFetcher().fetch(next).contains("\"msgid\":\"2\""));

        View ticker = a.findViewById(R.id.layout_ann_player);
        // The ticker starts at alpha 0. One minute of looper time fades the announcement in, and
        // two more minutes fade it out again.
        assertEquals(0f, ticker.getAlpha(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> ticker.getAlpha() == 1f);
        assertEquals("Planned maintenance on Sunday 02:00-03:00.",
                ((TextView) a.findViewById(R.id.txt_announce_player)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(0f, ticker.getAlpha(), 0f);
    }

    @Test
    public void aVendorApiThatFailsShowsNothingAndPlayingGoesOn() throws Exception {
        Config.STREAM_TYPE = "VOD";
        Config.CAT_NAME = "Action";
        // Pointing the vendor API at the /down/ path makes its requests fail.
        Config.API_URL = server + "/down/";
        PlayStreamEPGActivity a = Robolectric.buildActivity(PlayStreamEPGActivity.class,
                play(PlayStreamEPGActivity.class, "Night Run", "/movie/demo/demo/1001.mp4", "1001").putExtra("program_desc", "")).setup().get();
        // 61 seconds passes the same one-minute mark that brings in the ticker in the previous
        // test, yet here no ticker or message appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> exo(a).getPlaybackState() == Player.STATE_READY);
        assertEquals(0f, a.findViewById(R.id.layout_ann_player).getAlpha(), 0f);
        assertTrue(dialog("Important") == null && !a.isFinishing());
    }

    @Test
    public void sleepCheckAsksAfterThreeHoursAcrossNoon() throws Exception {
        long now = System.currentTimeMillis();
        // A zone where it is now 13:30, three hours and five minutes after 10:25.
        TimeZone zone = ZoneAt.set(now, 13, 30);
        try {
            ActivityController<PlayStreamEPGActivity> c = startLive();
            // lastPlayTime is set 185 minutes back, the three hours and five minutes named in the
            // zone comment above.
            c.get().lastPlayTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(now - 185 * 60000L));
            // The dialog shown before idling is kept so the check can tell a new sleep dialog from
            // any earlier one.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            AlertDialog sleep = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(sleep != before && sleep.isShowing());
            // Ten more seconds without an answer finish the activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(c.get().isFinishing());
        } finally {
            // zone holds what ZoneAt.set returned, and it is made the default again even when an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
