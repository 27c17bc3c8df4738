/*
 * Lists the past programmes of one channel that the panel still holds, and plays a tapped one.
 * onCreate reads the channel's extras, fills the header and starts ArchiveLoadTask. That task
 * fetches the channel's table in the background, keeps the rows that have an archive and start
 * inside the archive window, and gives them to EpgListAdapter on the UI thread. playProgramme
 * reads the row at the tapped position, builds the timeshift URL from its panel start and length,
 * and opens PlayStreamActivity. The task fills programmes and the tap handler indexes into it, so
 * list positions and row indexes are the same.
 */
package com.synolix.xciptw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.model.Account;
import com.synolix.xciptw.util.Config;
import com.synolix.xciptw.util.HttpFetcher;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The past programmes of one channel that the panel keeps (get_simple_data_table, has_archive)
 * within its tv_archive_duration days. A tap plays the programme's timeshift URL
 * server/timeshift/U/P/MINUTES/yyyy-MM-dd:HH-mm/ID.ts in PlayStreamActivity.
 */
public class CatchupActivity extends Activity {
    Context context = this;
    SharedPreferences prefs;
    /**
     * Set in the background by ArchiveLoadTask; taps are only possible once onPostExecute has set
     * the adapter, which is after this is assigned, so playProgramme always sees it.
     */
    Account account;
    ListView programmeListView;

    String name;
    String streamId;
    /**
     * How many days back a programme may start and still be listed.
     */
    int archiveDays;

    /** Rows for EpgListAdapter (title, description, start, end), with the panel's times for the URL. */
    ArrayList<HashMap<String, String>> programmes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catchup);
        prefs = context.getSharedPreferences(Config.PACKAGE_NAME, Context.MODE_PRIVATE);

        Bundle extras = getIntent().getExtras();
        name = extras.getString("name");
        streamId = extras.getString("stream_id");
        // The extra arrives as text; a missing or non-numeric value makes parseInt throw here.
        archiveDays = Integer.parseInt(extras.getString("tv_archive_duration"));
        String icon = extras.getString("icon");

        TextView nameText = (TextView) findViewById(R.id.txt_catchup_name);
        ImageView iconImage = (ImageView) findViewById(R.id.img_catchup_icon);
        programmeListView = (ListView) findViewById(R.id.listview_catchup);
        nameText.setText(name.toUpperCase());
        // An empty icon URL shows the bundled logo without a network load.
        if (icon.equals("")) {
            iconImage.setImageResource(R.drawable.logo);
        } else {
            Picasso.get().load(icon).placeholder(R.drawable.logo).error(R.drawable.logo).fit().centerInside().into(iconImage);
        }

        programmeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int i, long id) {
                playProgramme(i);
            }
        });

        new ArchiveLoadTask().execute();
    }

    private class ArchiveLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            account = new AccountStore(context).getAccount();
            // The server, username and password are stored encoded and decoded for each request;
            // the stream id picks the channel.
            String url = UrlEncoder.decrypt(account.getServerUrl()) + "/player_api.php?username=" + UrlEncoder.decrypt(account.getUsername())
                    + "&password=" + UrlEncoder.decrypt(account.getPassword()) + "&action=get_simple_data_table&stream_id=" + streamId;
            String result = new HttpFetcher().fetch(url);

            // Shown in the device's time, as the players show the guide (EPG time shift setting).
            int shiftHour = 0;
            int shiftMinute = 0;
            // Only timeShiftHR is checked, and timeShiftMin is read with it, so the two are
            // expected to be saved together.
            if (prefs.contains("timeShiftHR")) {
                shiftHour = Integer.parseInt(prefs.getString("timeShiftHR", null));
                shiftMinute = Integer.parseInt(prefs.getString("timeShiftMin", null));
            }
            // Unix seconds of the oldest start kept; with archiveDays 3 this is now minus 259200.
            // The long literal keeps the product in long arithmetic.
            long oldest = System.currentTimeMillis() / 1000 - archiveDays * 86400L;
            try {
                JSONArray listings = new JSONObject(result).getJSONArray("epg_listings");
                for (int i = 0; i < listings.length(); i++) {
                    JSONObject listing = listings.getJSONObject(i);
                    long start = listing.getLong("start_timestamp");
                    // optInt gives 0 for a missing has_archive, so such rows are dropped, as are
                    // rows starting before the window.
                    if (listing.optInt("has_archive") != 1 || start < oldest) continue;
                    HashMap<String, String> row = new HashMap<>();
                    row.put("title", Config.decodeText(listing.getString("title")));
                    row.put("description", Config.decodeText(listing.getString("description")));
                    // The shown start and end are shifted by the user's offset, while panel_start
                    // below keeps the unshifted text for the URL.
                    row.put("start", dayAndTime(Config.shiftTime(listing.getString("start"), shiftHour, shiftMinute)));
                    row.put("end", Config.formatTime(Config.shiftTime(listing.getString("end"), shiftHour, shiftMinute)));
                    row.put("panel_start", listing.getString("start"));
                    // Length in whole minutes, rounded down: a stop 5430 seconds after the start
                    // gives "90".
                    row.put("minutes", String.valueOf((listing.getLong("stop_timestamp") - start) / 60));
                    programmes.add(row);
                }
            } catch (JSONException e) {
                Log.d("XCIPTV_TAG", "get_simple_data_table: no archive for " + streamId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            programmeListView.setAdapter(new EpgListAdapter(context, programmes));
            // The newest programme is last.
            programmeListView.setSelection(programmes.size() - 1);
            programmeListView.requestFocus();
        }
    }

    /** "20240105143000" gives "Fri 05/01 14:30". */
    private static String dayAndTime(String time) {
        try {
            // Both formats use the default zone, so the clock value passes through unchanged and
            // only its layout changes.
            return new SimpleDateFormat("EEE dd/MM HH:mm").format(new SimpleDateFormat("yyyyMMddHHmmss").parse(time));
        } catch (ParseException e) {
            // Text that does not parse is shown as it came.
            return time;
        }
    }

    void playProgramme(int position) {
        HashMap<String, String> programme = programmes.get(position);
        // The panel reads the start in its own zone, the zone of its "start" text.
        String start = programme.get("panel_start");
        // Needs at least 12 characters; "20240105143000" gives "2024-01-05:14-30", and the seconds
        // are dropped.
        String when = start.substring(0, 4) + "-" + start.substring(4, 6) + "-" + start.substring(6, 8) + ":"
                + start.substring(8, 10) + "-" + start.substring(10, 12);
        String url = UrlEncoder.decrypt(account.getServerUrl()) + "/timeshift/" + UrlEncoder.decrypt(account.getUsername()) + "/"
                + UrlEncoder.decrypt(account.getPassword()) + "/" + programme.get("minutes") + "/" + when + "/" + streamId + ".ts";

        // Set before the player starts, so it reads the catch-up type.
        Config.STREAM_TYPE = "CATCHUP";
        Intent intent = new Intent(context, PlayStreamActivity.class);
        intent.putExtra("name", name + " - " + programme.get("title"));
        intent.putExtra("streamurl", url);
        intent.putExtra("stream_id", streamId);
        intent.putExtra("position", String.valueOf(position));
        // Every row, including panel_start and minutes, goes to the player as a JSON array, and
        // position is its index in it.
        intent.putExtra("c_array", new JSONArray(programmes).toString());
        startActivity(intent);
    }
}
