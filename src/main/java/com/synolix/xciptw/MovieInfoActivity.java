/*
 * Shows one movie and plays it. onCreate fills the name, a default cover and the Play handler from
 * the extras, then starts MovieInfoTask. The task fetches the panel's details in the background
 * and, on the UI thread, fills the info text, plot and cover. Play passes on the URL, id and
 * position it received, together with whatever programDesc holds at that moment.
 */
package com.synolix.xciptw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.model.Account;
import com.synolix.xciptw.util.HttpFetcher;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A movie's details from the panel (get_vod_info); Play opens PlayStreamActivity with the stream
 * URL VodAdapter built. Config.STREAM_TYPE is already "VOD" (set by VodAdapter).
 */
public class MovieInfoActivity extends Activity {
    Context context = this;
    TextView nameText;
    TextView infoText;
    TextView plotText;
    ImageView coverImage;
    Button playButton;

    String name;
    String streamId;
    String streamUrl;
    /**
     * Passed on to the player unchanged.
     */
    String position;
    /** The line under the title in the player. */
    String programDesc = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_info);

        Bundle extras = getIntent().getExtras();
        name = extras.getString("name");
        streamId = extras.getString("stream_id");
        streamUrl = extras.getString("streamurl");
        position = extras.getString("position");

        nameText = (TextView) findViewById(R.id.txt_movie_name);
        infoText = (TextView) findViewById(R.id.txt_movie_info);
        plotText = (TextView) findViewById(R.id.txt_movie_plot);
        coverImage = (ImageView) findViewById(R.id.img_movie_cover);
        playButton = (Button) findViewById(R.id.btn_play_movie);

        nameText.setText(name.toUpperCase());
        // Default cover until the panel's image loads, or for good if it has none.
        coverImage.setImageResource(R.drawable.xciptv_vod);
        playButton.requestFocus();
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PlayStreamActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("streamurl", streamUrl);
                intent.putExtra("stream_id", streamId);
                intent.putExtra("position", position);
                intent.putExtra("program_desc", programDesc);
                startActivity(intent);
            }
        });

        new MovieInfoTask().execute();
    }

    private class MovieInfoTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            Account account = new AccountStore(context).getAccount();
            // The vod_id is the stream id from the extras.
            String url = UrlEncoder.decrypt(account.getServerUrl()) + "/player_api.php?username=" + UrlEncoder.decrypt(account.getUsername())
                    + "&password=" + UrlEncoder.decrypt(account.getPassword()) + "&action=get_vod_info&vod_id=" + streamId;
            String result = new HttpFetcher().fetch(url);
            try {
                // "info" is an empty array when the panel does not know the movie.
                return new JSONObject(result).optJSONObject("info");
            } catch (JSONException e) {
                Log.d("XCIPTV_TAG", "get_vod_info: no details for " + streamId);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject info) {
            // No details: the screen keeps the name and the default cover.
            if (info == null) {
                return;
            }
            String rating = ChannelListActivity.text(info, "rating");
            String genre = ChannelListActivity.text(info, "genre");
            String date = ChannelListActivity.text(info, "releasedate");
            // For example "RATING: 7 GENRE: Drama DATE: 2020-01-01"; the info text adds duration,
            // director and cast after it.
            programDesc = "RATING: " + rating + " GENRE: " + genre + " DATE: " + date;
            infoText.setText(programDesc + " DURATION: " + ChannelListActivity.text(info, "duration")
                    + "\nDIRECTOR: " + ChannelListActivity.text(info, "director") + "\nCAST: " + ChannelListActivity.text(info, "cast"));
            plotText.setText(ChannelListActivity.text(info, "plot"));
            String image = ChannelListActivity.text(info, "movie_image");
            // An empty image field keeps the default cover.
            if (!image.equals("")) {
                Picasso.get().load(image).placeholder(R.drawable.xciptv_vod).error(R.drawable.xciptv_vod).fit().centerInside().into(coverImage);
            }
        }
    }
}
