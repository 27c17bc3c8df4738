package com.synolix.xciptw.epg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.xciptw.R;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.model.Category;
import com.synolix.xciptw.model.CategoryItem;
import com.synolix.xciptw.updatecontents.UpdateLiveTVEPG;
import com.synolix.xciptw.util.AppUtils;
import com.synolix.xciptw.util.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TV guide: the live channels beside the rows of their programmes from epg.xml, one hour a
 * quarter of the screen width from the current hour on. The focused programme is shown on top and
 * a click plays its channel (both in ProgrammeListAdapter). With no guide file yet the guide
 * download is started, and the guide is shown when this screen comes back.
 */
public class EPGActivityXMLTV extends Activity {

    /** Programmes of epg.xml */
    public static List<EpgLoader.EpgProgram> programmeList = new ArrayList<>();

    /** Live channels (name, stream_id, direct_source) in the order of the player's all-channels list */
    public static JSONArray channelArray = new JSONArray();

    /** Live categories (category_id, category_name), the all-channels entry first */
    public static JSONArray categoryList = new JSONArray();

    /** Hour stamp the guide starts at, "yyyyMMddHHmmss" */
    public static String hourStamp;

    /** Information box of the focused programme */
    public static TextView txtProgrammeTitle, txtProgrammeTime, txtProgrammeDescription;

    /** Category the players read as every live channel (id and name as ChannelListActivity has them) */
    static final String ALL_CHANNELS_ID = "99999";
    static final String ALL_CHANNELS_NAME = "ALL";

    Context context = this;
    ListView channelListView, programmeListView;
    File epgFile = new File("/data/data/" + Config.PACKAGE_NAME + "/epg.xml");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg_xmltv);

        txtProgrammeTitle = (TextView) findViewById(R.id.txt_xmltv_title);
        txtProgrammeTime = (TextView) findViewById(R.id.txt_xmltv_time);
        txtProgrammeDescription = (TextView) findViewById(R.id.txt_xmltv_desc);
        channelListView = (ListView) findViewById(R.id.listview_xmltv_ch);
        programmeListView = (ListView) findViewById(R.id.listview_xmltv_pr);

        // Widths as the adapters draw their rows: logo H/8 and name W/4 with 1-dp right margins;
        // programme cells up to 24 hours of W/4 each.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int dpi = displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        channelListView.getLayoutParams().width = displayMetrics.heightPixels / 8 + displayMetrics.widthPixels / 4 + 2 * dpi;
        programmeListView.getLayoutParams().width = 25 * (displayMetrics.widthPixels / 4);

        // The channel column only follows the programme rows, which take the focus and clicks.
        channelListView.setEnabled(false);
        channelListView.setFocusable(false);
        programmeListView.setItemsCanFocus(true);
        programmeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View firstRow = view.getChildAt(0);
                if (firstRow != null) {
                    channelListView.setSelectionFromTop(firstVisibleItem, firstRow.getTop());
                }
            }
        });

        new GuideLoadTask().execute();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the guide download: show the guide if the file came.
        if (programmeListView.getAdapter() == null && epgFile.exists()) {
            new GuideLoadTask().execute();
        }
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // Loads the guide file and the live channels
    // ------------------------------------------------------------------------------------------------------------- //

    private class GuideLoadTask extends AsyncTask<Void, Void, Boolean> {

        List<EpgLoader.EpgProgram> programs;
        ArrayList<HashMap<String, String>> channelMaps = new ArrayList<>();
        JSONArray categories = new JSONArray();

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!epgFile.exists()) {
                return false;
            }
            programs = EpgLoader.load().programs;

            CategoryDatabase categoryDatabase = new CategoryDatabase(context);
            ArrayList<Category> channels = categoryDatabase.getAllChannels("default");
            for (int i = 0; i < channels.size(); i++) {
                HashMap<String, String> map = new HashMap<>();
                map.put("name", channels.get(i).getName());
                map.put("stream_id", channels.get(i).getStreamId());
                map.put("stream_icon", channels.get(i).getStreamIcon());
                map.put("epg_channel_id", channels.get(i).getEpgChannelId());
                map.put("direct_source", channels.get(i).getDirectSource());
                channelMaps.add(map);
            }

            ArrayList<CategoryItem> liveCategories = categoryDatabase.getLiveCategories();
            try {
                categories.put(new JSONObject().put("category_id", ALL_CHANNELS_ID).put("category_name", ALL_CHANNELS_NAME));
                for (int i = 0; i < liveCategories.size(); i++) {
                    categories.put(new JSONObject()
                            .put("category_id", liveCategories.get(i).getCategoryId())
                            .put("category_name", liveCategories.get(i).getCategoryName()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("XCIPTV_TAG", "TV Guide: " + programs.size() + " programmes, " + channelMaps.size() + " channels");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean guideFound) {
            if (!guideFound) {
                txtProgrammeTitle.setText("No TV Guide yet");
                txtProgrammeTime.setText("");
                txtProgrammeDescription.setText("The TV Guide is being downloaded now; it is shown here when the download completes.");
                startActivity(new Intent(context, UpdateLiveTVEPG.class));
                return;
            }

            programmeList = programs;
            channelArray = new JSONArray(channelMaps);
            categoryList = categories;
            hourStamp = AppUtils.currentHourStamp();

            // What PlayStreamEPGActivity reads when a programme is clicked: the channel position
            // indexes its all-channels list.
            Config.STREAM_TYPE = "TV";
            Config.CAT_NAME = ALL_CHANNELS_NAME;
            Config.LIVE_STREAMS_JSON = channelArray;
            Config.CATEGORIES_JSON = categoryList;

            channelListView.setAdapter(new ChannelListAdapter(context, channelMaps));
            programmeListView.setAdapter(new ProgrammeListAdapter(context, channelMaps));
            programmeListView.requestFocus();
        }
    }
}
