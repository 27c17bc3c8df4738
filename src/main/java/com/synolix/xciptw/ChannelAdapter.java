/*
 * Builds each row of the shared channel list from a list of string maps, and sets up the list's
 * click handlers. getView inflates a fresh row, sizes the logo and caption from the screen width,
 * and loads the logo with Picasso. It shows a star when the favourites store reports the stream id
 * as a TV favourite. The same call re-registers the long-click and click listeners on the static
 * ChannelListActivity.listView: a long press toggles the favourite and redraws the list, and a tap
 * opens a screen chosen by the static Config.STREAM_TYPE. Each of these steps overwrites the
 * shared currentItem field, so every listener re-reads items.get(i) before using it.
 */
package com.synolix.xciptw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.model.Account;
import com.synolix.xciptw.util.Config;
import com.synolix.xciptw.util.ScreenMetrics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class ChannelAdapter extends BaseAdapter {
    Context context;
    ArrayList<HashMap<String, String>> items;
    LayoutInflater inflater;
    /**
     * Holds whichever row was last rendered or clicked, so it is only meaningful right after being
     * assigned.
     */
    HashMap<String, String> currentItem = new HashMap<String, String>();
    SharedPreferences prefs;
    Account credentials;
    AccountStore accountStore;
    CategoryDatabase favouriteDb;


    public ChannelAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }


    /**
     * Every row reports id 0, so the listeners below work from the clicked position i and ignore
     * the id argument.
     */
    @Override public long getItemId(int i) { return 0; }

    @Override
    public Object getItem(int position) {
        // Callers of getItem receive null for every position; row data is read from items
        // directly.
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
        // Stored in a field so the long-click listener registered below uses the same store
        // instance.
        favouriteDb = new CategoryDatabase(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh row, so settings such as the dimmed alpha below never carry
        // over from another channel.
        View itemView = inflater.inflate(R.layout.activity_channel_item, parent, false);

        currentItem = items.get(position);

        CardView cv_ch = (CardView) itemView.findViewById(R.id.cardview);
        TextView title = (TextView) itemView.findViewById(R.id.txt_channel_name_list);
        ImageView icon = (ImageView) itemView.findViewById(R.id.img_ch);
        ImageView fav = (ImageView) itemView.findViewById(R.id.img_fav);

        ScreenMetrics metrics = new ScreenMetrics((Activity) context);

        int height_d = (int) metrics.getHeightDp();
        int width_d = (int) metrics.getWidthDp();
        float density_new = metrics.getDensity();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) icon.getLayoutParams();
        //setting layout parameters here
        int currentwidth_b = (int) (width_d * 0.75);

        // The logo is a square of 75% of the screen width split into 6.1 columns. At 1280 dp and
        // density 2.0, 960 / 6.1 truncates to 157 dp, giving 314 px per side and a 40 dp bottom
        // margin of 80 px.
        int ch_width = (int) (currentwidth_b / 6.1);
        int ch_height = ch_width;
        params.width = (int) (ch_width * density_new);
        params.height = (int) (ch_height * density_new);
        int margin = (int) (40 * density_new);
        params.setMargins(0, 0, 0, margin);
        icon.setLayoutParams(params);

        FrameLayout.LayoutParams params3 =
                (FrameLayout.LayoutParams) title.getLayoutParams();
        //setting layout parameters here
        params3.width = params.width;
        // The caption matches the logo's pixel width and is as tall as the logo's bottom margin,
        // 80 px in the example above.
        params3.height = margin;
        title.setLayoutParams(params3);

        // Every row map needs a name, because toUpperCase is called on it directly.
        title.setText(currentItem.get(ChannelListActivity.keyName).toUpperCase());
        //Adding the icon to the image view using Picasso
        if (currentItem.get(ChannelListActivity.keyStreamIcon).equals(""))
        {
            // With no icon URL, the app logo is drawn at 30% opacity. fit() waits until the
            // ImageView is measured, and centerInside keeps the image's proportions.
            Picasso.get().load(R.drawable.logo).fit()
                    .centerInside()
                    .into(icon);
            icon.setAlpha(0.3f);
        } else {
            String useimageURL = currentItem.get(ChannelListActivity.keyStreamIcon);

            // The logo also serves as placeholder while loading and as fallback if the URL fails.
            Picasso.get().load(useimageURL).placeholder(R.drawable.logo).error(R.drawable.logo).fit()
                    .centerInside()
                    .into(icon);
        }

        // Only the exact answer yes shows the star; any other answer hides it and frees its space
        // with GONE.
        if((favouriteDb.getFavourite((currentItem.get(ChannelListActivity.keyStreamId)),"TV")).equals("yes"))
        {
            fav.setVisibility(View.VISIBLE);
        } else
            fav.setVisibility(View.GONE);

        // Set again on each getView, replacing the previous listener. Because it reads
        // items.get(i) by the pressed position, the result does not depend on which row registered
        // it.
        ChannelListActivity.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int i, long id) {
                currentItem = items.get(i);

                Log.d("XCIPTV_TAG", "---------------Long Press-- TV ---");

                // Toggles membership: an existing favourite is removed by stream id alone,
                // otherwise it is added with the TV type.
                if ((favouriteDb.getFavourite((currentItem.get(ChannelListActivity.keyStreamId)), "TV")).equals("yes"))
                    favouriteDb.removeFavourite(currentItem.get(ChannelListActivity.keyStreamId));
                else
                    favouriteDb.addFavourite(currentItem.get(ChannelListActivity.keyStreamId), "TV");
                // Makes the list call getView again, so the star reflects the new state; returning
                // true consumes the press so no tap follows.
                ChannelListActivity.listView.invalidateViews();

                return true;
            }
        });

    ChannelListActivity.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int i, long id) {
            currentItem = items.get(i);
            // Preferences and the stored account are read at tap time, so a changed login or
            // stream format applies on the next tap.
            prefs = context.getSharedPreferences(
                    Config.PACKAGE_NAME, context.MODE_PRIVATE);
            accountStore = new AccountStore(context);
            credentials = accountStore.getAccount();

            // TV and FAV open the EPG player in the same way, CATCHUP opens the catch-up screen
            // and RADIO the radio player; any other value does nothing.
            if (Config.STREAM_TYPE.equals("TV")) {
                Intent intent = new Intent(context, PlayStreamEPGActivity.class);
                if (currentItem.get(ChannelListActivity.keyDirectSource).equals(""))
                {
                    // Without a direct source, the URL is server/live/user/pass/ from the
                    // decrypted account, followed by stream id and saved format. Stream 42 with
                    // format ts ends in /42.ts. If no format was saved, concatenation appends the
                    // text null.
                    String myurl = UrlEncoder.decrypt(credentials.getServerUrl()) + "/live/" + UrlEncoder.decrypt(credentials.getUsername()) + "/" + UrlEncoder.decrypt(credentials.getPassword()) + "/";
                    intent.putExtra("streamurl", myurl + currentItem.get(ChannelListActivity.keyStreamId) + "." + prefs.getString("streamFormat", null));
                } else {
                    // A non-empty direct source is used unchanged, and the account is not
                    // consulted.
                    intent.putExtra("streamurl", currentItem.get(ChannelListActivity.keyDirectSource));
                }
                intent.putExtra("name", currentItem.get(ChannelListActivity.keyName));
                intent.putExtra("stream_id", currentItem.get(ChannelListActivity.keyStreamId));
                intent.putExtra("position", String.valueOf(i));
                context.startActivity(intent);

            } else if (Config.STREAM_TYPE.equals("FAV")) {

                JSONArray jsnarray = new JSONArray(items);
                Intent intent = new Intent(context, PlayStreamEPGActivity.class);
                if (currentItem.get(ChannelListActivity.keyDirectSource).equals(""))
                {
                    String myurl = UrlEncoder.decrypt(credentials.getServerUrl()) + "/live/" + UrlEncoder.decrypt(credentials.getUsername()) + "/" + UrlEncoder.decrypt(credentials.getPassword()) + "/";
                    intent.putExtra("streamurl", myurl + currentItem.get(ChannelListActivity.keyStreamId) + "." + prefs.getString("streamFormat", null));
                } else {
                    intent.putExtra("streamurl", currentItem.get(ChannelListActivity.keyDirectSource));
                }
                intent.putExtra("name", currentItem.get(ChannelListActivity.keyName));
                intent.putExtra("stream_id", currentItem.get(ChannelListActivity.keyStreamId));
                intent.putExtra("position", String.valueOf(i));
                context.startActivity(intent);


            } else if (Config.STREAM_TYPE.equals("CATCHUP")) {

                Intent intent = new Intent(context, CatchupActivity.class);
                intent.putExtra("name", currentItem.get(ChannelListActivity.keyName));
                intent.putExtra("stream_id", currentItem.get(ChannelListActivity.keyStreamId));
                // Catch-up receives the archive duration and icon instead of a stream URL.
                intent.putExtra("tv_archive_duration", currentItem.get(ChannelListActivity.keyArchiveDuration));
                intent.putExtra("icon", currentItem.get(ChannelListActivity.keyStreamIcon));
                context.startActivity(intent);
            } else if (Config.STREAM_TYPE.equals("RADIO")) {

                Intent intent = new Intent(context, RadioPlayerActivity.class);
                if (currentItem.get(ChannelListActivity.keyDirectSource).equals(""))
                {
                    // Uses the same live URL layout as TV, but under the extra key stream, with
                    // name and icon sent as radioname and stream_icon.
                    intent.putExtra("stream", UrlEncoder.decrypt(credentials.getServerUrl()) + "/live/"
                                    + UrlEncoder.decrypt(credentials.getUsername()) + "/" + UrlEncoder.decrypt(credentials.getPassword()) + "/" +
                                    currentItem.get(ChannelListActivity.keyStreamId) + "." + prefs.getString("streamFormat", null));
                } else {
                    intent.putExtra("stream", currentItem.get(ChannelListActivity.keyDirectSource));
                }

                intent.putExtra("radioname", currentItem.get(ChannelListActivity.keyName));
                intent.putExtra("stream_icon", currentItem.get(ChannelListActivity.keyStreamIcon));
                context.startActivity(intent);
            }
        }
    });
    return itemView;
}

}
