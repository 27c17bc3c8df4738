/*
 * Robolectric tests of the browsing screens. Each test builds one screen with string extras
 * through start, then uses HostWait.waitFor to wait for data the screen loads from the server URL
 * held in BrowseTestBase. It then clicks, and started checks the Intent the screen launched. The
 * catch-up test also requests each timeshift URL it builds. The radio test reads the player from
 * the private exoPlayer field and waits for playback to advance.
 */
package com.synolix.xciptw.browse;

import static com.synolix.xciptw.HostWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.synolix.xciptw.CatchupActivity;
import com.synolix.xciptw.MovieInfoActivity;
import com.synolix.xciptw.PlayStreamActivity;
import com.synolix.xciptw.PlayStreamEPGActivity;
import com.synolix.xciptw.R;
import com.synolix.xciptw.RadioPlayerActivity;
import com.synolix.xciptw.SeriesActivity;
import com.synolix.xciptw.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class BrowseScreensTest extends BrowseTestBase {

    <T extends Activity> T start(Class<T> screen, String... extras) {
        Intent intent = new Intent(ctx, screen);
        // Extras come as name, value pairs; with an odd count, extras[i + 1] runs past the end and
        // throws.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() takes the screen through create, start and resume before the test uses it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static Intent started(Activity activity, Class<?> expected) {
        // Consumes the queued intent; if no screen was started, intent is null and getComponent
        // throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void movieDetailsComeFromThePanelAndPlayOpensTheVodPlayer() throws Exception {
        String url = server + "/movie/demo/demo/1001.mp4";
        MovieInfoActivity movie = start(MovieInfoActivity.class, "name", "Night Run", "stream_id", "1001", "streamurl", url, "position", "0");
        TextView plot = (TextView) movie.findViewById(R.id.txt_movie_plot);
        // The plot is filled after a background request, so the test waits for non-empty text.
        waitFor(() -> plot.getText().length() > 0);
        assertEquals("A courier has one night to cross the city.", plot.getText().toString());

        movie.findViewById(R.id.btn_play_movie).performClick();
        Intent play = started(movie, PlayStreamActivity.class);
        assertEquals(url, play.getStringExtra("streamurl"));
        assertEquals("1001", play.getStringExtra("stream_id"));
        assertEquals("0", play.getStringExtra("position"));
        // The description passed to the player joins the panel's rating, genre and release date.
        assertEquals("RATING: 7.1 GENRE: Action DATE: 2021-04-09", play.getStringExtra("program_desc"));
    }

    @Test
    public void seriesEpisodesOfAllSeasonsPlayFromTheirSeriesPath() throws Exception {
        SeriesActivity series = start(SeriesActivity.class, "name", "Coastline", "cover", "", "series_id", "501",
                "plot", "Life in a small fishing town.", "program_desc", "RATING: 8.0");
        // The test waits for both the three episodes of all seasons and the click listener, which
        // the screen sets after loading.
        waitFor(() -> SeriesActivity.episodeListView.getCount() == 3 && SeriesActivity.episodeListView.getOnItemClickListener() != null);
        assertEquals(3, Config.STREAMS_JSON.length());

        // Position 2 is the third episode, season 2 episode 1, played from its /series path with
        // id 50201.
        SeriesActivity.episodeListView.performItemClick(null, 2, 0);
        Intent play = started(series, PlayStreamEPGActivity.class);
        assertEquals(server + "/series/demo/demo/50201.mp4", play.getStringExtra("streamurl"));
        assertEquals("Coastline S02E01 - Storm", play.getStringExtra("name"));
        assertEquals("SEASON: 2 EPISODE NUM: 1", play.getStringExtra("program_desc"));
    }

    ListView catchup(String archiveDays) throws Exception {
        // Each call builds a fresh catch-up screen for stream 101 with the given archive length in
        // days.
        CatchupActivity screen = start(CatchupActivity.class, "name", "Stub News 24", "stream_id", "101",
                "tv_archive_duration", archiveDays, "icon", "");
        ListView list = (ListView) screen.findViewById(R.id.listview_catchup);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void catchupListsTheArchiveWithinItsDaysAndPlaysTheTimeshiftTheStandInServes() throws Exception {
        ListView oneDay = catchup("1");
        ListView list = catchup("3");
        // With 30-minute programmes, one day holds at most 48. Three days must therefore exceed
        // two full days (96) and stay within 144.
        int count = list.getCount();
        // 30-minute programmes: at most 48 a day.
        assertTrue(oneDay.getCount() > 0 && oneDay.getCount() <= 48 && count > 2 * 48 && count <= 3 * 48);

        // Checks both ends of the list, the first and the last programme.
        for (int position : new int[]{0, count - 1}) {
            list.performItemClick(null, position, 0);
            Intent play = started((Activity) list.getContext(), PlayStreamActivity.class);
            String url = play.getStringExtra("streamurl");
            // Dots in the server URL are escaped to match literally. The path holds the 30-minute
            // duration, a start stamp and stream 101.
            assertTrue(url, url.matches(server.replace(".", "\\.") + "/timeshift/demo/demo/30/\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d/101\\.ts"));
            assertEquals(String.valueOf(position), play.getStringExtra("position"));
            // The whole programme list is passed on in c_array.
            assertEquals(count, new org.json.JSONArray(play.getStringExtra("c_array")).length());
            assertEquals("CATCHUP", Config.STREAM_TYPE);
            // The built URL must also answer 200 from the stub server.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, connection.getResponseCode());
            connection.disconnect();
        }
    }

    @Test
    public void radioShowsTheStationAndPlaysItsStream() throws Exception {
        String url = server + "/live/demo/demo/301.ts";
        RadioPlayerActivity radio = start(RadioPlayerActivity.class, "stream", url, "radioname", "Stub FM", "stream_icon", "");
        assertEquals("STUB FM", ((TextView) radio.findViewById(R.id.txt_radio_name)).getText().toString());
        // exoPlayer is private, so it is read by reflection.
        java.lang.reflect.Field player = RadioPlayerActivity.class.getDeclaredField("exoPlayer");
        player.setAccessible(true);
        SimpleExoPlayer exo = (SimpleExoPlayer) player.get(radio);
        assertEquals(url, exo.getCurrentMediaItem().playbackProperties.uri.toString());
        // The test waits for the ready state and a position past 1000 ms, so playback must really
        // advance.
        waitFor(() -> exo.getPlaybackState() == Player.STATE_READY && exo.getCurrentPosition() > 1000);
    }
}
