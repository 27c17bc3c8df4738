/*
 * Runs both player activities with the IJK player chosen in preferences, checking that the
 * xciptvPlayer view plays in place of the ExoPlayer view. One test plays a movie and works the
 * touch overlay, the play button, the seek bar and the skip buttons. The other plays a catch-up
 * programme to its end, then opens a refused stream in PlayStreamActivity and in
 * PlayStreamEPGActivity and compares how each reports the failure. Timed work is driven by idling
 * the main looper, and asynchronous playback is polled with waitFor.
 */
package com.synolix.xciptw.player;

import static com.synolix.xciptw.HostWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synolix.xciptw.PlayStreamActivity;
import com.synolix.xciptw.PlayStreamEPGActivity;
import com.synolix.xciptw.R;
import com.synolix.xciptw.ijkplayer.xciptvPlayer;
import com.synolix.xciptw.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

// Settings > PLAYER > Player Two: both players play through the IJK player view.
@RunWith(RobolectricTestRunner.class)
public class PlayerTwoTest extends PlayerTestBase {
    private <T extends Activity> T start(Class<T> player, Intent intent) {
        // The player preference is committed before the activity is built, so the choice is
        // already stored when the activity is created.
        ctx.getSharedPreferences(Config.PACKAGE_NAME, 0).edit().putString("whichplayer", "IJK").commit();
        return Robolectric.buildActivity(player, intent).setup().get();
    }

    private static String tips(Activity a) {
        // Returns the tip text only while the tips layout is visible and the empty string
        // otherwise, so text left in a hidden layout reads as no tip.
        return a.findViewById(R.id.layout_player_tips).getVisibility() == View.VISIBLE
                ? ((TextView) a.findViewById(R.id.tv_player_tips_text)).getText().toString() : "";
    }

    @Test
    public void movieIsPlayedPausedAndSeekedFromTheControls() throws Exception {
        Config.STREAM_TYPE = "VOD";
        Config.CAT_NAME = "Action";
        PlayStreamEPGActivity a = start(PlayStreamEPGActivity.class,
                play(PlayStreamEPGActivity.class, "Night Run", "/movie/demo/demo/1001.mp4", "1001").putExtra("program_desc", ""));
        xciptvPlayer player = a.findViewById(R.id.player);
        // With IJK chosen, both the ExoPlayer view and the audio track button are gone.
        assertEquals(View.GONE, a.findViewById(R.id.player_view).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_p_audio).getVisibility());
        assertEquals(server + "/movie/demo/demo/1001.mp4", player.getUrl());
        // 5820000 ms is the duration the player reports for the stub's movie. Waiting past one
        // second of position shows playback has started.
        waitFor(() -> player.getDuration() == 5820000 && player.getCurrentPosition() > 1000);
        assertTrue(player.isPlaying());

        View top = a.findViewById(R.id.layout_player_top_layer);
        // A tap is a down and an up 50 ms apart at the same point. Half a second of looper time
        // lets the delayed tap handling show the media controls.
        long t = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_mediacontrol).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.seekbar_video).getVisibility());

        // The play button toggles between pause and play.
        a.findViewById(R.id.btn_p_play).performClick();
        assertFalse(player.isPlaying());
        a.findViewById(R.id.btn_p_play).performClick();
        assertTrue(player.isPlaying());
        SeekBar bar = a.findViewById(R.id.seekbar_video);
        // Progress 20 seeks to 20000 ms. Forward then adds 30000 to reach 50000, and rewind takes
        // it back to 20000.
        bar.setProgress(20);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(20000, player.getCurrentPosition());
        a.findViewById(R.id.btn_p_forward).performClick();
        assertEquals(50000, player.getCurrentPosition());
        a.findViewById(R.id.btn_p_rewind).performClick();
        assertEquals(20000, player.getCurrentPosition());
    }

    @Test
    public void catchUpShowsItsStatesAndARefusedStreamIsReplayedOnlyByTheEpgPlayer() throws Exception {
        Config.STREAM_TYPE = "CATCHUP";
        Config.CAT_NAME = "News";
        // The start is one hour ago, in the yyyy-MM-dd:HH-mm form that the timeshift path carries.
        String start = new SimpleDateFormat("yyyy-MM-dd:HH-mm").format(new Date(System.currentTimeMillis() - 3600000));
        PlayStreamActivity a = start(PlayStreamActivity.class,
                play(PlayStreamActivity.class, "Headlines", "/timeshift/demo/demo/1/" + start + "/101.ts", "101").putExtra("c_array", "[]"));
        xciptvPlayer player = a.findViewById(R.id.player);
        assertEquals(server + "/timeshift/demo/demo/1/" + start + "/101.ts", player.getUrl());
        // Catch-up playback shows no seek bar.
        assertEquals(View.GONE, a.findViewById(R.id.seekbar_video).getVisibility());
        waitFor(() -> player.isPlaying() && player.getCurrentPosition() > 1000);
        assertEquals("", tips(a));
        // The stub serves a one-minute programme, which is 60000 ms.
        assertEquals(60000, player.getDuration());
        // The one-minute programme plays to its end as the clock moves on.
        waitFor(() -> {
            // Each poll advances the looper five seconds, so the clock-driven playback can reach
            // the end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return tips(a).equals("Playback finished.");
        });

        // The stub refuses stream 9999, so PlayStreamActivity shows the failure tip.
        PlayStreamActivity refused = start(PlayStreamActivity.class,
                play(PlayStreamActivity.class, "Nothing", "/movie/demo/demo/9999.mp4", "9999").putExtra("c_array", "[]"));
        waitFor(() -> tips(refused).equals("Playback failed."));

        Config.STREAM_TYPE = "VOD";
        // The EPG player gets the same refused stream. Its tip text reads Playback failed, yet the
        // tips layout stays hidden and the loading spinner is visible.
        PlayStreamEPGActivity replayed = start(PlayStreamEPGActivity.class,
                play(PlayStreamEPGActivity.class, "Nothing", "/movie/demo/demo/9999.mp4", "9999").putExtra("program_desc", ""));
        TextView text = replayed.findViewById(R.id.tv_player_tips_text);
        waitFor(() -> text.getText().toString().equals("Playback failed."));
        assertEquals("", tips(replayed));
        assertEquals(View.VISIBLE, replayed.findViewById(R.id.prb_player_loading).getVisibility());
    }
}
