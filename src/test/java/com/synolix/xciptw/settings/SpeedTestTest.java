/*
 * Checks the speed-test screen against a saved account. A local StubServer must give a positive
 * "x.xx Mbit/s" figure, and port 1 with nothing listening must give the failure text. The run
 * helper saves the account, builds SpeedTestActivity, and polls its speed text until that text is
 * no longer the "running" string.
 */
package com.synolix.xciptw.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.synolix.xciptw.R;
import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.speedtest.SpeedTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

    private String run(String server) throws InterruptedException {
        new AccountStore(RuntimeEnvironment.getApplication()).saveAccount(UrlEncoder.encrypt("demo"),
                UrlEncoder.encrypt("demo"), UrlEncoder.encrypt(server));
        TextView speed = (TextView) Robolectric.buildActivity(SpeedTestActivity.class).setup().get().findViewById(R.id.txt_speed);
        String start = RuntimeEnvironment.getApplication().getString(R.string.speed_test_running);
        // Polls at most 200 times, so at most 200 simulated seconds and about 10 real seconds of
        // sleeping. The 50 ms sleep lets the test's background work progress between looper
        // passes, and the loop stops as soon as the text changes.
        for (int i = 0; i < 200 && speed.getText().toString().equals(start); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the host clock moves only so
            Thread.sleep(50);
        }
        return speed.getText().toString();
    }

    @Test
    public void measuresTheSignedInServerOrSaysItFailed() throws Exception {
        StubServer server = StubServer.start(0, new File("stubs/data"));
        try {
            String result = run("http://127.0.0.1:" + server.port());
            // The pattern needs exactly two decimals, so "12.34 Mbit/s" passes. "0.00 Mbit/s"
            // matches the pattern but fails the greater-than-zero check. The text itself is the
            // failure message.
            assertTrue(result, result.matches("\\d+\\.\\d\\d Mbit/s") && Double.parseDouble(result.split(" ")[0]) > 0);
        } finally {
            server.stop();
        }
        // Runs after the finally block has stopped the stub server, and expects the exact failure
        // string.
        assertEquals("Speed test failed", run("http://127.0.0.1:1"));
    }
}
