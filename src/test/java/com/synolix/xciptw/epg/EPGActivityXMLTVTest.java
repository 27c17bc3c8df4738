/*
 * Runs the XMLTV guide screen EPGActivityXMLTV over three live channels and a guide file written
 * around AppUtils' current hour stamp. setUp clears and refills the database, saves an account,
 * resets preferences and writes the guide. startGuide builds the activity and polls until
 * programme rows are laid out. The tests read each row's cell texts and pixel placement, the
 * details shown when a cell has focus, and the stream a click plays. They also cover the
 * time-shift setting, and the download the screen starts when no guide file exists.
 */
package com.synolix.xciptw.epg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.xciptw.PlayStreamEPGActivity;
import com.synolix.xciptw.R;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.updatecontents.UpdateLiveTVEPG;
import com.synolix.xciptw.util.AppUtils;
import com.synolix.xciptw.util.Config;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class EPGActivityXMLTVTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the folder and name EpgLoaderTest also writes before calling EpgLoader.load().
     */
    private final File epgFile = new File("/data/data/" + Config.PACKAGE_NAME + "/epg.xml");

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.synolix.xciptw.com.squareup.picasso");
        CategoryDatabase db = new CategoryDatabase(context);
        // Clearing first leaves only the three channels below in the list.
        db.clearAllTables();
        // Plain has an empty epg_channel_id, so no programme matches it and its row shows No
        // Programme Data.
        db.insertLiveStreams(new JSONArray("[{\"num\":1,\"name\":\"News\",\"stream_id\":101,\"category_id\":1,\"epg_channel_id\":\"news.stub\"},"
                + "{\"num\":2,\"name\":\"Plain\",\"stream_id\":102,\"category_id\":1,\"epg_channel_id\":\"\"},"
                + "{\"num\":3,\"name\":\"Sports\",\"stream_id\":201,\"category_id\":2,\"epg_channel_id\":\"sports.stub\"}]"));
        db.insertLiveCategories(new JSONArray("[{\"category_id\":1,\"category_name\":\"News\"},{\"category_id\":2,\"category_name\":\"Sports\"}]"));
        new AccountStore(context).saveAccount("ZGVtbw==", "ZGVtbw==", "aHR0cDovL3Nydjo4MA==");
        context.getSharedPreferences(Config.PACKAGE_NAME, Context.MODE_PRIVATE).edit()
                .clear().putString("streamFormat", "ts").commit();
        writeGuide();
    }

    /** The current hour stamp moved by minutes, in the given form. */
    private String time(int minutes, String pattern) throws Exception {
        // Parses the stamp as yyyyMMddHHmmss, adds the minutes and formats the result. For
        // example, -30 with HH:mm gives the clock time half an hour before the stamp.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(AppUtils.currentHourStamp()));
        calendar.add(Calendar.MINUTE, minutes);
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    private String programme(String channel, int startMinutes, int stopMinutes, String title) throws Exception {
        // Start and stop get a +0000 offset after the formatted time, and the description is
        // "About " plus the title, which the focus test reads back.
        return "<programme start=\"" + time(startMinutes, "yyyyMMddHHmmss") + " +0000\" stop=\"" + time(stopMinutes, "yyyyMMddHHmmss")
                + " +0000\" channel=\"" + channel + "\"><title>" + title + "</title><desc>About " + title + "</desc></programme>\n";
    }

    /** Around the current hour stamp H: ended at H, on now, next, and ending past H+24h. */
    private void writeGuide() throws Exception {
        // Old (-60 to 0) and Late (+23 h to +25 h) are both expected to be left off the news row,
        // and Match runs from H to H+2 h on the sports channel.
        String programmes = programme("news.stub", -60, 0, "Old") + programme("news.stub", -30, 30, "Now")
                + programme("news.stub", 30, 90, "Next") + programme("news.stub", 23 * 60, 25 * 60, "Late")
                + programme("sports.stub", 0, 120, "Match");
        epgFile.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(epgFile);
        out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n" + programmes + "</tv>\n").getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private ActivityController<EPGActivityXMLTV> startGuide() throws Exception {
        ActivityController<EPGActivityXMLTV> controller = Robolectric.buildActivity(EPGActivityXMLTV.class).setup();
        waitForRows(controller.get());
        return controller;
    }

    private ListView waitForRows(EPGActivityXMLTV activity) throws Exception {
        ListView rows = (ListView) activity.findViewById(R.id.listview_xmltv_pr);
        // Polls up to 100 times, 100 ms apart (about 10 s), running the main looper each time; the
        // sleep gives the load time to finish off the looper. If no rows appear, the list comes
        // back empty and the later assertions fail.
        for (int i = 0; i < 100 && rows.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return rows;
    }

    private FrameLayout cellsOf(EPGActivityXMLTV activity, int row) {
        // Row indexes follow the channel list order, and each row keeps its cells in this
        // FrameLayout.
        return (FrameLayout) ((ListView) activity.findViewById(R.id.listview_xmltv_pr)).getChildAt(row).findViewById(R.id.layout_epg_holder_cu);
    }

    private String titles(FrameLayout cells) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < cells.getChildCount(); i++) {
            // Joins the cell texts with | in child order, for example Now|Next.
            text.append(i > 0 ? "|" : "").append(((TextView) cells.getChildAt(i)).getText());
        }
        return text.toString();
    }

    @Test
    public void rowsShowTheProgrammesOfTheNext24HoursBesideTheirChannels() throws Exception {
        EPGActivityXMLTV activity = startGuide().get();
        ListView channels = (ListView) activity.findViewById(R.id.listview_xmltv_ch);
        assertEquals(3, channels.getChildCount());
        assertEquals("Plain", ((TextView) channels.getChildAt(1).findViewById(R.id.btn_ch_name)).getText().toString());

        FrameLayout news = cellsOf(activity, 0);
        assertEquals("Now|Next", titles(news));
        assertEquals("No Programme Data", titles(cellsOf(activity, 1)));
        assertEquals("Match", titles(cellsOf(activity, 2)));
        // one hour is a quarter of the width; the show on now is cut at the hour stamp
        int hour = activity.getResources().getDisplayMetrics().widthPixels / 4;
        // Now runs from -30 to +30 but is cut at H, so 30 minutes show, which is hour/2. Each cell
        // sits 1 px in from its start and is 2 px narrower than its span. With a width of 320,
        // hour is 80: Now has left 1 and width 38, and Next has left 41 and width 78.
        assertEquals(1, news.getChildAt(0).getLeft());
        assertEquals(hour / 2 - 2, news.getChildAt(0).getWidth());
        assertEquals(hour / 2 + 1, news.getChildAt(1).getLeft());
        assertEquals(hour - 2, news.getChildAt(1).getWidth());

        news.getChildAt(0).requestFocus();
        // Focus shows the full times of the programme, -30 to +30, not the cut span.
        assertEquals("Now", EPGActivityXMLTV.txtProgrammeTitle.getText().toString());
        assertEquals(time(-30, "HH:mm") + " - " + time(30, "HH:mm"), EPGActivityXMLTV.txtProgrammeTime.getText().toString());
        assertEquals("About Now", EPGActivityXMLTV.txtProgrammeDescription.getText().toString());
    }

    @Test
    public void programmeClickPlaysItsChannelInTheAllChannelsList() throws Exception {
        // STREAM_TYPE starts as VOD so the test can show that a programme click resets it to TV.
        Config.STREAM_TYPE = "VOD";
        EPGActivityXMLTV activity = startGuide().get();
        // Row 2 is Sports, whose only cell is Match.
        cellsOf(activity, 2).getChildAt(0).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayStreamEPGActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("201", intent.getStringExtra("stream_id"));
        assertEquals("Sports", intent.getStringExtra("name"));
        // The URL is built from the saved account, the stream id and the ts preference.
        assertEquals("http://srv:80/live/demo/demo/201.ts", intent.getStringExtra("streamurl"));
        // In the all-channels list News, Plain, Sports, Sports is at index 2, matching index 2 of
        // LIVE_STREAMS_JSON.
        assertEquals("2", intent.getStringExtra("position"));
        // the player finds CAT_NAME among the categories; id 99999 is its all-channels list
        assertEquals("TV", Config.STREAM_TYPE);
        assertEquals("99999", Config.CATEGORIES_JSON.getJSONObject(0).getString("category_id"));
        assertEquals(Config.CAT_NAME, Config.CATEGORIES_JSON.getJSONObject(0).getString("category_name"));
        assertEquals("201", Config.LIVE_STREAMS_JSON.getJSONObject(2).getString("stream_id"));
    }

    @Test
    public void timeShiftMovesTheProgrammes() throws Exception {
        context.getSharedPreferences(Config.PACKAGE_NAME, Context.MODE_PRIVATE).edit()
                .putString("timeShiftHR", "1").putString("timeShiftMin", "0").commit();
        EPGActivityXMLTV activity = startGuide().get();
        FrameLayout news = cellsOf(activity, 0);
        // "Old" now ends an hour after the hour stamp and "Late" past the 24 hours
        assertEquals("Old|Now|Next", titles(news));

        news.getChildAt(1).requestFocus();
        // Child 1 is now Now, whose time shows as +30 to +90 minutes from H instead of -30 to +30.
        assertEquals(time(30, "HH:mm") + " - " + time(90, "HH:mm"), EPGActivityXMLTV.txtProgrammeTime.getText().toString());
    }

    @Test
    public void withNoGuideFileTheDownloadStartsAndTheGuideShowsOnReturn() throws Exception {
        // With the file gone, the screen starts UpdateLiveTVEPG and shows a placeholder title
        // instead of rows.
        epgFile.delete();
        ActivityController<EPGActivityXMLTV> controller = Robolectric.buildActivity(EPGActivityXMLTV.class).setup();
        Intent download = null;
        // Same polling as waitForRows. If nothing starts, download stays null and the class check
        // below throws.
        for (int i = 0; i < 100 && download == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            download = shadowOf(controller.get()).getNextStartedActivity();
            Thread.sleep(100);
        }
        assertEquals(UpdateLiveTVEPG.class.getName(), download.getComponent().getClassName());
        assertEquals("No TV Guide yet", EPGActivityXMLTV.txtProgrammeTitle.getText().toString());

        writeGuide();
        // Stepping through pause, stop, restart, start and resume makes the screen load again once
        // the guide exists.
        controller.pause().stop().restart().start().resume();
        waitForRows(controller.get());
        assertEquals("Now|Next", titles(cellsOf(controller.get(), 0)));
    }
}
