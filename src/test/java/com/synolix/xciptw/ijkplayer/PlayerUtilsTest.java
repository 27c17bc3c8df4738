/*
 * Checks PlayerUtils' pure helpers: time text from milliseconds, conversion between a playback
 * position and a 0–1000 progress scale, and dp to pixel conversion at a set density.
 */
package com.synolix.xciptw.ijkplayer;

import static org.junit.Assert.assertEquals;

import com.synolix.xciptw.ijkplayer.util.PlayerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PlayerUtilsTest {

    @Test
    public void formatTimeTakesMilliseconds() {
        assertEquals("00:00", PlayerUtils.formatTime(0));
        assertEquals("00:59", PlayerUtils.formatTime(59999));
        assertEquals("02:05", PlayerUtils.formatTime(125000));
        // Hours appear only from one hour up, with no leading zero, and negative input shows as
        // 00:00.
        assertEquals("1:01:01", PlayerUtils.formatTime(3661000));
        assertEquals("00:00", PlayerUtils.formatTime(-5000));
    }

    @Test
    public void progressIsThousandthsOfTheDuration() {
        // Progress is position × 1000 / duration, so 50000 × 1000 / 200000 = 250, and the reverse
        // gives 50000 back. A zero duration gives progress 0.
        assertEquals(50000, PlayerUtils.progressToPosition(250, 200000));
        assertEquals(250, PlayerUtils.positionToProgress(50000, 200000));
        assertEquals(0, PlayerUtils.positionToProgress(50000, 0));
        // no int overflow for a long film: 3 h at progress 999
        assertEquals(10789200, PlayerUtils.progressToPosition(999, 10800000));
        assertEquals(1000, PlayerUtils.positionToProgress(10800000, 10800000));
        // A percent becomes progress by multiplying by 10.
        assertEquals(450, PlayerUtils.percentToProgress(45));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dp2pxUsesTheDensity() {
        // xhdpi is density 2, so 42 dp gives 84 px.
        assertEquals(84, PlayerUtils.dp2px(RuntimeEnvironment.getApplication(), 42.0F));
    }
}
