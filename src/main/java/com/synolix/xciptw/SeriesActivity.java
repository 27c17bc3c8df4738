/*
 * Shows one series and loads its episodes. onCreate fills the header from the extras and starts
 * EpisodeLoadTask. The task fetches the series from the panel in the background and flattens every
 * season's episodes into rows. On the UI thread it publishes them in Config.STREAMS_JSON and sets
 * EpisodeAdapter on the static list.
 */
package com.synolix.xciptw;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.model.Account;
import com.synolix.xciptw.util.Config;
import com.synolix.xciptw.util.HttpFetcher;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A series' details from the extras VodAdapter2 puts, and its episodes from the panel
 * (get_series_info) in episodeListView, where EpisodeAdapter plays a tapped one.
 */
public class SeriesActivity extends Activity {
    /** The episode list; EpisodeAdapter sets its click handler on it. */
    public static ListView episodeListView;

    /**
     * Fields copied into each episode row; absent or null ones become "".
     */
    static final String[] EPISODE_KEYS = {"id", "title", "episode_num", "season", "direct_source", "container_extension"};

    Context context = this;
    String seriesId;
    ArrayList<HashMap<String, String>> episodes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);

        Bundle extras = getIntent().getExtras();
        seriesId = extras.getString("series_id");
        String cover = extras.getString("cover");

        TextView nameText = (TextView) findViewById(R.id.txt_series_name);
        TextView infoText = (TextView) findViewById(R.id.txt_series_info);
        TextView plotText = (TextView) findViewById(R.id.txt_series_plot);
        ImageView coverImage = (ImageView) findViewById(R.id.img_series_cover);
        // Static so EpisodeAdapter can reach it; reassigned on every onCreate.
        episodeListView = (ListView) findViewById(R.id.listview_episodes);

        nameText.setText(extras.getString("name").toUpperCase());
        // program_desc is the summary line built by VodAdapter2.
        infoText.setText(extras.getString("program_desc") + "\nDIRECTOR: " + extras.getString("director") + "\nCAST: " + extras.getString("cast"));
        plotText.setText(extras.getString("plot"));
        if (cover.equals("")) {
            coverImage.setImageResource(R.drawable.logo);
        } else {
            Picasso.get().load(cover).placeholder(R.drawable.logo).error(R.drawable.logo).fit().centerInside().into(coverImage);
        }

        new EpisodeLoadTask().execute();
    }

    private class EpisodeLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Account account = new AccountStore(context).getAccount();
            String url = UrlEncoder.decrypt(account.getServerUrl()) + "/player_api.php?username=" + UrlEncoder.decrypt(account.getUsername())
                    + "&password=" + UrlEncoder.decrypt(account.getPassword()) + "&action=get_series_info&series_id=" + seriesId;
            String result = new HttpFetcher().fetch(url);
            try {
                // Episodes come by season: {"1": [...], "2": [...]}, each episode with its season.
                JSONObject seasons = new JSONObject(result).getJSONObject("episodes");
                // Seasons are read in the order keys() returns them and episodes in array order;
                // the rows are not sorted.
                Iterator<String> keys = seasons.keys();
                while (keys.hasNext()) {
                    JSONArray seasonEpisodes = seasons.getJSONArray(keys.next());
                    for (int i = 0; i < seasonEpisodes.length(); i++) {
                        JSONObject episode = seasonEpisodes.getJSONObject(i);
                        HashMap<String, String> row = new HashMap<>();
                        for (String key : EPISODE_KEYS) {
                            row.put(key, ChannelListActivity.text(episode, key));
                        }
                        episodes.add(row);
                    }
                }
            } catch (JSONException e) {
                Log.d("XCIPTV_TAG", "get_series_info: no episodes for " + seriesId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The player pages through the episode titles.
            Config.STREAMS_JSON = new JSONArray(episodes);
            episodeListView.setAdapter(new EpisodeAdapter(context, episodes));
            episodeListView.requestFocus();
        }
    }
}
