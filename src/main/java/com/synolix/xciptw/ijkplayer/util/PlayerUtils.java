/*
 * Static helpers with no state that convert dp to pixels, milliseconds to clock text, and playback
 * positions to and from the 0..1000 seek bar scale.
 */
package com.synolix.xciptw.ijkplayer.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Conversions for the player overlays. Seek bar progress runs 0..1000 over the duration.
 */
public class PlayerUtils {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatTime(int ms) {
        // Negative times show as zero. For example, 3,725,000 ms is 3725 s, which is one hour, so
        // the result is "1:02:05".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static int progressToPosition(int progress, int duration) {
        // The long product keeps duration times progress from overflowing int: 3,600,000 ms at
        // progress 500 gives 1,800,000.
        return (int) ((long) duration * progress / 1000);
    }

    public static int positionToProgress(int position, int duration) {
        if (duration <= 0) {
            // A zero or unknown duration keeps the bar at its start instead of dividing by zero.
            return 0;
        }
        return (int) (1000L * position / duration);
    }

    public static int percentToProgress(int percent) {
        return percent * 10;
    }

    /**
     * The screen size in pixels: [0] width, [1] height.
     */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
