/*
 * Provides the shared fixture for the player tests. Before each test it starts the stub panel on a
 * free port and points Config.API_URL at it. It then saves the demo account with each field
 * encrypted by UrlEncoder, and resets shared preferences and the player statics. After each test
 * it stops the server. Subclasses build player intents with play, reach the ExoPlayer through exo
 * and url, record HTTP loads with loads, and find message dialogs by title with dialog.
 */
package com.synolix.xciptw.player;

import static com.synolix.xciptw.HostWait.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.squareup.picasso.PicassoProvider;
import com.synolix.xciptw.R;
import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.util.Config;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import stubserver.StubServer;

// The stand-in panel and vendor API on a free port, the demo account signed in as Splash leaves it.
public abstract class PlayerTestBase {
    final Context ctx = RuntimeEnvironment.getApplication();
    StubServer srv;
    String server;

    @Before
    public void startStandIn() throws IOException {
        // Registers Picasso's content provider under the app's authority so Picasso has a context
        // under Robolectric, where providers are not started on their own.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.synolix.xciptw.com.squareup.picasso");
        // Port 0 lets StubServer pick a free port, which is read back through port().
        srv = StubServer.start(0, new File("stubs/data"));
        server = "http://127.0.0.1:" + srv.port();
        Config.API_URL = server + "/";
        new AccountStore(ctx).saveAccount(UrlEncoder.encrypt("demo"), UrlEncoder.encrypt("demo"), UrlEncoder.encrypt(server));
        // clear() drops preferences left by a previous test before the stream format, app id and
        // customer id are set. commit() writes them synchronously, before any activity is built.
        ctx.getSharedPreferences(Config.PACKAGE_NAME, 0).edit().clear().putString("streamFormat", "ts")
                .putString("appid", "1001").putString("customerid", "cust1001").commit();
        // Config statics keep their values across tests, so the player choice and resize mode are
        // reset each time.
        Config.WHICH_PLAYER = "EXO";
        Config.RESIZE_MODE = 0;
    }

    @After
    public void stopStandIn() {
        srv.stop();
    }

    String api(String action) {
        return server + "/player_api.php?username=demo&password=demo&action=" + action;
    }

    /**
     * url is a path appended to the server address. The position extra is the string "0", not a
     * number.
     */
    Intent play(Class<? extends Activity> player, String name, String url, String streamId) {
        return new Intent(ctx, player).putExtra("name", name).putExtra("streamurl", server + url)
                .putExtra("stream_id", streamId).putExtra("position", "0");
    }

    static SimpleExoPlayer exo(Activity a) {
        return (SimpleExoPlayer) ((PlayerView) a.findViewById(R.id.player_view)).getPlayer();
    }

    static String url(SimpleExoPlayer p) {
        return p.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    /**
     * What the player's HTTP loads got back from the stand-in: "uri type" for a served stream,
     * "uri status" for a refused one.
     */
    static List<String> loads(SimpleExoPlayer p) {
        // Vector is synchronized, so entries added from player callbacks can be read from the
        // test's thread. The list keeps filling for as long as the player lives.
        List<String> loads = new Vector<>();
        p.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onLoadCompleted(EventTime t, LoadEventInfo info, MediaLoadData data) {
                // Each entry records the first Content-type value. A failed load is recorded only
                // when its error carries an HTTP response code, and any other IO error is dropped.
                loads.add(info.uri + " " + info.responseHeaders.get("Content-type").get(0));
            }

            @Override
            public void onLoadError(EventTime t, LoadEventInfo info, MediaLoadData data, IOException e, boolean cancelled) {
                if (e instanceof HttpDataSource.InvalidResponseCodeException) {
                    loads.add(info.uri + " " + ((HttpDataSource.InvalidResponseCodeException) e).responseCode);
                }
            }
        });
        return loads;
    }

    /** The shown message dialog whose title starts with the text. */
    static Dialog dialog(String title) {
        // A dialog counts only if it is still showing and has a txt_title_xd view. The first match
        // in shown order wins, and null means there is none.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.txt_title_xd);
            if (d.isShowing() && t != null && t.getText().toString().startsWith(title)) {
                return d;
            }
        }
        return null;
    }
}
