/*
 * Drives ChannelListActivity over the catalogue the base class stores. It checks what each section
 * and category lists, and which screen a row tap starts with which extras. open() sets
 * Config.STREAM_TYPE, builds the activity and waits for the static channel list to get its click
 * listener. category() clicks a category row, and tap() clicks a channel row and checks the class
 * of the started activity. Much of the state sits in static Config fields and in
 * ChannelListActivity.listView, so the tests assert on those rather than on the activity object.
 */
package com.synolix.xciptw.browse;

import static com.synolix.xciptw.HostWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.xciptw.CatchupActivity;
import com.synolix.xciptw.ChannelListActivity;
import com.synolix.xciptw.MovieInfoActivity;
import com.synolix.xciptw.PlayStreamEPGActivity;
import com.synolix.xciptw.R;
import com.synolix.xciptw.RadioPlayerActivity;
import com.synolix.xciptw.SeriesActivity;
import com.synolix.xciptw.database.CacheStore;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChannelListActivityTest extends BrowseTestBase {
    ChannelListActivity activity;
    ListView categories;

    void open(String section) throws Exception {
        Config.STREAM_TYPE = section;
        activity = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        categories = (ListView) activity.findViewById(R.id.listview_categories);
        // The wait condition is that the static list has a click listener, taken here as the list
        // being ready for taps.
        waitFor(() -> ChannelListActivity.listView.getOnItemClickListener() != null);
    }

    void category(int position) throws Exception {
        categories.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays out the new rows
    }

    Intent tap(int position, Class<?> expected) {
        ChannelListActivity.listView.performItemClick(null, position, 0);
        // getNextStartedActivity returns null when the click started nothing. The next line would
        // then throw a NullPointerException instead of failing the assertion.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    void longPress(int position) {
        // Calls the listener directly with a null view, so no long-press gesture or view lookup is
        // involved.
        ChannelListActivity.listView.getOnItemLongClickListener().onItemLongClick(ChannelListActivity.listView, null, position, 0);
    }

    @Test
    public void tvCategoryTapPlaysTheChannelThePlayerListHoldsAtThatPosition() throws Exception {
        open("TV");
        assertEquals(5, categories.getCount()); // ALL, FAVOURITES, News, Sports, Radio
        assertEquals(5, ChannelListActivity.listView.getCount());
        // In the order ALL, FAVOURITES, News, Sports, Radio, position 3 is Sports.
        category(3);
        assertEquals("Sports", Config.CAT_NAME);
        // After the click, Config holds the two Sports channels and all five category rows.
        assertEquals(2, Config.LIVE_STREAMS_JSON.length());
        assertEquals(5, Config.CATEGORIES_JSON.length());

        Intent play = tap(1, PlayStreamEPGActivity.class);
        // The URL is server/live/user/password/streamId plus the ts extension saved as
        // streamFormat in setup. Here that gives 202.ts for the second Sports row.
        assertEquals(server + "/live/demo/demo/202.ts", play.getStringExtra("streamurl"));
        assertEquals("1", play.getStringExtra("position"));
        // The database query for category 2 must also put stream 202 at row 1, so that the
        // position extra points at the same channel.
        assertEquals("202", new CategoryDatabase(ctx).getChannelsByCategory("all", "2", "default").get(1).getStreamId());
    }

    @Test
    public void longPressTogglesTvFavouritesAndTheFavouritesCategoryPlaysAsFav() throws Exception {
        open("TV");
        // Row 2 of ALL turns out to be stream 201, which is the one row the FAVOURITES list then
        // shows.
        longPress(2);
        category(1);
        // Choosing FAVOURITES switches STREAM_TYPE to FAV, and choosing ALL again at the end
        // switches it back to TV.
        assertEquals("FAV", Config.STREAM_TYPE);
        assertEquals("FAVOURITES", Config.CAT_NAME);
        assertEquals(1, ChannelListActivity.listView.getCount());
        assertEquals(server + "/live/demo/demo/201.ts", tap(0, PlayStreamEPGActivity.class).getStringExtra("streamurl"));

        // A second long press on the same channel, now row 0 of FAVOURITES, removes the favourite
        // again.
        longPress(0);
        assertEquals("no", new CategoryDatabase(ctx).getFavourite("201", "TV"));
        category(0);
        assertEquals("TV", Config.STREAM_TYPE);
    }

    @Test
    public void vodAndSeriesFavouritesKeepTheirTypeAndTapsOpenTheirScreens() throws Exception {
        open("VOD");
        longPress(1);
        assertEquals("yes", new CategoryDatabase(ctx).getFavourite("1002", "VOD"));
        // Favourites are kept per stream id and type, so the VOD mark does not show under TV.
        assertEquals("no", new CategoryDatabase(ctx).getFavourite("1002", "TV"));
        Intent movie = tap(1, MovieInfoActivity.class);
        // The movie URL uses /movie/ and ends in mkv even though the saved format is ts.
        assertEquals(server + "/movie/demo/demo/1002.mkv", movie.getStringExtra("streamurl"));
        assertEquals("VOD", Config.STREAM_TYPE);

        open("SERIES");
        longPress(0);
        // Category 1 is FAVOURITES, which now holds only the series long-pressed just before.
        category(1);
        assertEquals(1, ChannelListActivity.listView.getCount());
        assertEquals("SERIES", Config.STREAM_TYPE);
        Intent series = tap(0, SeriesActivity.class);
        assertEquals("501", series.getStringExtra("series_id"));
        // program_desc joins rating, genre and date in this fixed layout.
        assertEquals("RATING: 8.0 GENRE: Drama DATE: 2020-09-01", series.getStringExtra("program_desc"));
    }

    @Test
    public void catchupAndRadioListOnlyTheirChannels() throws Exception {
        open("CATCHUP");
        assertEquals(4, categories.getCount()); // no Radio category: nothing in it has an archive
        // The list that shows on opening holds two channels.
        assertEquals(2, ChannelListActivity.listView.getCount());
        Intent catchup = tap(1, CatchupActivity.class);
        assertEquals("201", catchup.getStringExtra("stream_id"));
        // The archive duration is passed on as a string.
        assertEquals("2", catchup.getStringExtra("tv_archive_duration"));

        open("RADIO");
        // The radio section lists three categories.
        assertEquals(3, categories.getCount());
        Intent radio = tap(0, RadioPlayerActivity.class);
        // Radio uses the same /live/ URL form but passes it under the stream extra, with the
        // channel name in radioname.
        assertEquals(server + "/live/demo/demo/301.ts", radio.getStringExtra("stream"));
        assertEquals("Stub FM", radio.getStringExtra("radioname"));
    }

    @Test
    public void aLockedCategoryOpensOnlyWithTheParentalPassword() throws Exception {
        // Category 2 is Sports, and it is locked as TV before the activity opens, so choosing it
        // asks for the password.
        new CacheStore(ctx).addLock("2", "TV");
        Config.PARENTAL_LOCK = "locked";
        // Changed from 0000 to 1234 in parental control, which saves it and leaves the old one in memory.
        Config.parentalPassword = "0000";
        // The new password is saved under the key parental_contorl, and the test expects the check
        // to accept this saved value rather than Config.parentalPassword.
        ctx.getSharedPreferences(Config.PACKAGE_NAME, 0).edit().putString("parental_contorl", "1234").commit();
        open("TV");
        category(3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.ed_password)).setText("0000");
        dialog.findViewById(R.id.btn_ok).performClick();
        // A wrong password opens a second dialog with this title and leaves CAT_NAME at ALL.
        assertEquals("Password is incorrect!",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_title_xd)).getText().toString());
        assertEquals("ALL", Config.CAT_NAME);

        ((EditText) dialog.findViewById(R.id.ed_password)).setText("1234");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("Sports", Config.CAT_NAME);

        Config.PARENTAL_LOCK = "unlocked";
        category(0);
        // With the lock off, going to ALL and back to Sports must show no dialog. reset() drops
        // the earlier dialog so that assertNull can tell.
        ShadowAlertDialog.reset();
        category(3);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Sports", Config.CAT_NAME);
    }
}
