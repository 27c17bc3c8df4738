package com.synolix.xciptw.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET for the panel and vendor API. Runs on the caller's (background) thread.
 */
public class HttpFetcher {

    /**
     * Returns the response body as UTF-8 text, or "" when the request fails (bad URL, no
     * connection, an HTTP error status), so callers only meet JSONException on bad replies.
     */
    public String fetch(String reqUrl) {
        String response = "";
        HttpURLConnection conn = null;
        try {
            URL url = new URL(reqUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            response = out.toString("UTF-8");
        } catch (IOException e) {
            // The URL holds the credentials, so only the kind of failure is logged.
            Log.d("XCIPTV_TAG", "HttpFetcher failed: " + e.getClass().getSimpleName());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }
}
