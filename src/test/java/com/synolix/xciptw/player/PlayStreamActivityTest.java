/*
 * Plays a movie and a catch-up stream in PlayStreamActivity with ExoPlayer against the stub server
 * that PlayerTestBase provides. Each test sets Config.STREAM_TYPE and CAT_NAME first and builds
 * the activity from an intent made by play(). It then uses exo(), url(), loads() and dialog() to
 * read the player and the dialogs shown. The checks cover saving and resuming the watch position,
 * the player going idle on stop with a new one on return, a vendor API that fails, and a refused
 * timeshift that is retried.
 */
package com.synolix.xciptw.player;

import static com.synolix.xciptw.HostWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.synolix.xciptw.PlayStreamActivity;
import com.synolix.xciptw.R;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.epg.EPGActivityXMLTV;
import com.synolix.xciptw.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayStreamActivityTest extends PlayerTestBase {

    // As MovieInfoActivity starts it.
    private ActivityController<PlayStreamActivity> startMovie() {
        // The intent carries the title, the path and the stream id, plus a description as
        // program_desc.
        Intent intent = play(PlayStreamActivity.class, "Night Run", "/movie/demo/demo/1001.mp4", "1001")
                .putExtra("program_desc", "A courier has one night to cross the city.");
        return Robolectric.buildActivity(PlayStreamActivity.class, intent).setup();
    }

    @Test
    public void moviePlaysSavesItsPositionOnBackAndResumesThere() throws Exception {
        Config.STREAM_TYPE = "VOD";
        Config.CAT_NAME = "Action";
        // Deleting any earlier position for 1001 makes the first start play from 0.
        new CategoryDatabase(ctx).deletePosition("1001");
        PlayStreamActivity a = startMovie().get();
        SimpleExoPlayer player = exo(a);
        assertEquals(server + "/movie/demo/demo/1001.mp4", url(player));
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        // 5820000 ms is 97 minutes.
        assertEquals(5820000, player.getDuration());
        // The stand-in movie has no video, audio or text track to choose.
        a.findViewById(R.id.btn_p_video).performClick();
        a.findViewById(R.id.btn_p_audio).performClick();
        a.findViewById(R.id.btn_p_sub).performClick();
        assertNotNull(dialog("No Subtitles Available."));
        // 20 s of the movie, as the clock moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // idleFor moves the looper clock by 15 s, and waitFor then holds until the position passes
        // 20000 ms, so watched is at least that.
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY && player.getCurrentPosition() >= 20000);
        long watched = player.getCurrentPosition();
        // Back arrives as a key-up with a null event. The activity must save the position under
        // player kind EXO and then finish.
        a.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertTrue(a.isFinishing());
        assertEquals(watched, new CategoryDatabase(ctx).getWatchPosition("1001", "EXO"));

        ActivityController<PlayStreamActivity> again = startMovie();
        dialog("Do you want to Resume Playback?").findViewById(R.id.button_yes).performClick();
        // Answering yes seeks the new player to the saved position and sets it to play.
        assertEquals(watched, exo(again.get()).getCurrentPosition());
        assertTrue(exo(again.get()).getPlayWhenReady());

        // Leaving the screen stops the stream; coming back plays it again.
        SimpleExoPlayer left = exo(again.get());
        again.pause().stop();
        assertEquals(Player.STATE_IDLE, left.getPlaybackState());
        again.start().resume();
        dialog("Do you want to Resume Playback?").findViewById(R.id.button_yes).performClick();
        // A different player object after resume shows the stopped one was not reused.
        assertTrue(exo(again.get()) != left && exo(again.get()).getPlayWhenReady());
    }

    @Test
    public void aVendorApiThatFailsShowsNothingAndPlayingGoesOn() throws Exception {
        Config.STREAM_TYPE = "VOD";
        Config.CAT_NAME = "Action";
        // API_URL is pointed at /down/ on the stub server, which this test expects to fail.
        Config.API_URL = server + "/down/";
        PlayStreamActivity a = startMovie().get();
        // 61 s of looper time lets any timed calls run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> exo(a).getPlaybackState() == Player.STATE_READY);
        // An alpha of 0 and no "Important" dialog mean the failure is shown nowhere.
        assertEquals(0f, a.findViewById(R.id.layout_ann_player).getAlpha(), 0f);
        assertTrue(dialog("Important") == null && !a.isFinishing());
    }

    @Test
    public void refusedCatchUpIsRetriedAndEpgButtonOpensTheGuide() throws Exception {
        Config.STREAM_TYPE = "CATCHUP";
        Config.CAT_NAME = "News";
        // World Report keeps no archive, so the stand-in refuses its timeshift.
        String start = new SimpleDateFormat("yyyy-MM-dd:HH-mm").format(new Date(System.currentTimeMillis() - 3600000));
        String url = server + "/timeshift/demo/demo/60/" + start + "/102.ts";
        Intent intent = play(PlayStreamActivity.class, "World Report", "/timeshift/demo/demo/60/" + start + "/102.ts", "102")
                .putExtra("c_array", "[]");
        PlayStreamActivity a = Robolectric.buildActivity(PlayStreamActivity.class, intent).setup().get();
        // Catch-up playback hides the seek bar.
        assertEquals(View.GONE, a.findViewById(R.id.seekbar_video).getVisibility());
        SimpleExoPlayer player = exo(a);
        assertEquals(url, url(player));
        List<String> loads = loads(player);
        waitFor(() -> loads.size() >= 2);
        // After at least two recorded loads, the entry at index 1 must be this URL followed by
        // 404.
        assertEquals(url + " 404", loads.get(1));

        a.findViewById(R.id.btn_epg_player).performClick();
        assertEquals(EPGActivityXMLTV.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Opening the guide sets STREAM_TYPE to TV and finishes the player.
        assertEquals("TV", Config.STREAM_TYPE);
        assertTrue(a.isFinishing());
    }
}
