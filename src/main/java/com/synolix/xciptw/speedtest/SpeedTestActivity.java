/*
 * Measures download speed from the signed-in account's server. onCreate reads the saved account
 * through AccountStore and decodes its server URL into serverUrl before starting SpeedTestTask,
 * because the task reads that field. doInBackground counts bytes from /speedtest on a background
 * thread until the stream ends or TEST_MILLIS passes. onPostExecute then runs on the main thread,
 * hides the progress bar and shows the speed or a failure message.
 */
package com.synolix.xciptw.speedtest;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolix.xciptw.R;
import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.model.Account;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Downloads from the signed-in server's /speedtest for a few seconds and shows the measured speed
 * in Mbit/s.
 */
public class SpeedTestActivity extends Activity {

    /**
     * Bytes asked for; the download stops earlier when TEST_MILLIS have passed. A faster link reads
     * them all sooner, and the speed is taken over the time it took.
     */
    static final long TEST_BYTES = 25000000L;
    /**
     * Reading time limit in milliseconds. It is checked before each read, so a read already
     * waiting when the limit passes still finishes and its bytes count.
     */
    static final long TEST_MILLIS = 3000;

    TextView speedText;
    ProgressBar progressBar;
    String serverUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);

        speedText = (TextView) findViewById(R.id.txt_speed);
        progressBar = (ProgressBar) findViewById(R.id.progress_speed);

        Account account = new AccountStore(this).getAccount();
        serverUrl = UrlEncoder.decrypt(account.getServerUrl());

        new SpeedTestTask().execute();
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // Download for TEST_MILLIS and return the speed as text ("" on failure)
    // ------------------------------------------------------------------------------------------------------------- //
    private class SpeedTestTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(serverUrl + "/speedtest?size=" + TEST_BYTES).openConnection();
                InputStream in = conn.getInputStream();
                byte[] buffer = new byte[65536];
                long bytes = 0;
                long start = System.currentTimeMillis();
                int count;
                // The time test comes first, so no new read starts once TEST_MILLIS has passed;
                // the loop also ends early at end of stream.
                while (System.currentTimeMillis() - start < TEST_MILLIS && (count = in.read(buffer)) != -1) {
                    bytes += count;
                }
                // Kept at 1 ms or more so the division below is never by zero.
                long millis = Math.max(1, System.currentTimeMillis() - start);
                in.close();
                // Bits per second over the measured time: 3,750,000 bytes in 3000 ms is 30,000,000
                // bits (30 Mbit) over 3 s, which gives 10.00 Mbit/s.
                double mbits = bytes * 8.0 / 1000000.0 / (millis / 1000.0);
                Log.d("XCIPTV_TAG", "Speed test: " + bytes + " bytes in " + millis + " ms");
                // Locale.US keeps the decimal separator a dot whatever the device locale.
                return String.format(Locale.US, "%.2f Mbit/s", mbits);
            } catch (IOException e) {
                Log.d("XCIPTV_TAG", "Speed test failed: " + e.getClass().getSimpleName());
                // The empty string is the failure signal that onPostExecute tests. Connection
                // failures, and error statuses that getInputStream raises as IOException, end
                // here.
                return "";
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            // result is never null, since doInBackground returns text on both paths.
            if (result.equals("")) {
                speedText.setText("Speed test failed");
            } else {
                speedText.setText(result);
            }
        }
    }
}
