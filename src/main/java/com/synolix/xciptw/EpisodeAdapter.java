/*
 * Renders each episode of a series as a text row with title, episode number, season and a watched
 * marker, and registers the tap handler on the static SeriesActivity.episodeListView. getView
 * reads the row map by the keys title, episode_num, season and id. The tap handler re-reads the
 * clicked row by position and builds a series stream URL from the stored account, unless the row
 * has a direct source. It then opens the EPG player.
 */
package com.synolix.xciptw;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.database.ApiClient;
import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.model.Account;
import com.synolix.xciptw.util.Config;

import java.util.ArrayList;
import java.util.HashMap;

public class EpisodeAdapter extends BaseAdapter {
    Context context;
    ArrayList<HashMap<String, String>> items;
    LayoutInflater inflater;
    HashMap<String, String> currentItem = new HashMap<String, String>();
    SharedPreferences prefs;
    Account credentials;
    AccountStore accountStore;
    ApiClient watchedDb;


    public EpisodeAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }


    /**
     * Ids are always 0; the click handler relies on the position i.
     */
    @Override public long getItemId(int i) { return 0; }

    @Override
    public Object getItem(int position) {
        return resolveItem(position);
    }

    public String resolveItem(int position) {
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.activity_episodes_list_item, parent, false);

        currentItem = items.get(position);


        TextView txt_title = (TextView) itemView.findViewById(R.id.txt_ep_title);
        TextView txt_epno = (TextView) itemView.findViewById(R.id.txt_ep_no);
        TextView txt_season = (TextView) itemView.findViewById(R.id.txt_ep_season);
        TextView txt_watched = (TextView) itemView.findViewById(R.id.txt_watched);

        txt_title.setText(currentItem.get("title"));
        // A missing key shows as null after the label, since Java string concatenation prints a
        // null value that way.
        txt_epno.setText("EPISODE NO: "+currentItem.get("episode_num"));
        txt_season.setText("SEASON: "+currentItem.get("season"));

        watchedDb = new ApiClient(context);

        // The watched label shows only when the store answers exactly yes for the episode id;
        // otherwise GONE removes it from layout.
        if ((watchedDb.getWatched(currentItem.get("id"))).equals("yes"))
            txt_watched.setVisibility(View.VISIBLE);
        else
            txt_watched.setVisibility(View.GONE);

                // Re-registered on each getView, replacing the previous listener; it re-reads
                // items.get(i), so the clicked row, not the last drawn one, is played.
                SeriesActivity.episodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int i, long id) {
                        prefs = context.getSharedPreferences(
                                Config.PACKAGE_NAME, context.MODE_PRIVATE);
                        accountStore = new AccountStore(context);
                        credentials = accountStore.getAccount();
                        // The series URL layout is server/series/user/pass/ with decrypted account
                        // values. Id 101 with container_extension mkv ends in /101.mkv.
                        String myurl =UrlEncoder.decrypt(credentials.getServerUrl()) + "/series/" + UrlEncoder.decrypt(credentials.getUsername()) + "/" + UrlEncoder.decrypt(credentials.getPassword()) + "/";
                        // Sets the shared static stream type before the player starts; this is the
                        // same global that ChannelAdapter branches on.
                        Config.STREAM_TYPE = "SERIES";

                        currentItem = items.get(i);
                        Intent intent = new Intent(context, PlayStreamEPGActivity.class);
                        intent.putExtra("name", currentItem.get("title"));
                        intent.putExtra("stream_id", currentItem.get("id"));
                        // A non-empty direct_source replaces the built URL; every row needs the
                        // key, because equals is called on its value.
                        if ((currentItem.get("direct_source")).equals("")) {
                        intent.putExtra("streamurl", myurl + currentItem.get("id") + "." + currentItem.get("container_extension"));}
                        else {
                            intent.putExtra("streamurl", currentItem.get("direct_source"));
                        }
                        intent.putExtra("position", String.valueOf(i));
                        // Season 2, episode 5 gives SEASON: 2 EPISODE NUM: 5.
                        intent.putExtra("program_desc", "SEASON: " + currentItem.get("season") + " EPISODE NUM: " +
                                currentItem.get("episode_num"));
                        intent.putExtra("id", currentItem.get("id"));
                        context.startActivity(intent);
                    }
                });

        return itemView;

    }

}
