/*
 * Shows VOD items with a title, a Picasso-loaded poster and a favourite marker read from
 * CategoryDatabase. Poster and title widths are derived from the screen width in dp. getView also
 * installs listeners on ChannelListActivity's static list: a long click toggles the item's VOD
 * favourite and redraws the list, and a click builds a stream URL from the stored account and
 * opens MovieInfoActivity. Item maps are read with ChannelListActivity's key constants.
 */
package com.synolix.xciptw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.model.Account;
import com.synolix.xciptw.util.Config;
import com.synolix.xciptw.util.ScreenMetrics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class VodAdapter extends BaseAdapter {
    Context context;
    @Override
    public Object getItem(int position) {
        return getItemName(position);
    }

    ArrayList<HashMap<String, String>> items;
    LayoutInflater inflater;
    HashMap <String, String> currentItem = new HashMap<String, String>();
    AccountStore database;
    CategoryDatabase favoriteDatabase ;
    Account account;
    SharedPreferences prefs;

    public VodAdapter(Context context, ArrayList<HashMap<String,String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int  getCount() {
        return items.size();
    }

    public String getItemName(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new CategoryDatabase is made per drawn row; the listeners use whichever instance the
        // last getView call stored.
        favoriteDatabase = new CategoryDatabase(context);
        inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.activity_vod_item, parent, false);
        currentItem = items.get(position);

        TextView txtTitle = (TextView) row.findViewById(R.id.txt_channel_name_list);
        ImageView img_ch =(ImageView) row.findViewById(R.id.img_ch);
        txtTitle.setText(currentItem.get(ChannelListActivity.keyName));
        ImageView img_fav = (ImageView) row.findViewById(R.id.img_fav);


        ScreenMetrics metrics = new ScreenMetrics((Activity) context);
        metrics.getHeightDp();
        int width = (int) metrics.getWidthDp();
        float density = metrics.getDensity();

        // poster size is derived from the screen width
        final double length = (int)(width*0.75);
        // Example: width 960 dp gives length (int)(720.0) = 720, so columnwidth = 720 / 6.1 ≈
        // 118.03 dp.
        final double columnwidth = length/6.1;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) img_ch.getLayoutParams();
        // Continuing the example with density 2.0: width (int)118.03 = 118, giving 236 px; height
        // (int)177.05 = 177, giving 354 px. Truncation happens before scaling.
        params.width =(int) ((int)columnwidth * density);
        params.height = (int)((int)(columnwidth * 1.5) * density);
        params.setMargins(0, 0, 0, 0);
        img_ch.setLayoutParams(params);

        FrameLayout.LayoutParams paramsText = (FrameLayout.LayoutParams) txtTitle.getLayoutParams();
        paramsText.width = (int) ((int)columnwidth * density);
        txtTitle.setLayoutParams(paramsText);
        // Replaces the keyName text set above with the upper-cased keyTitle value; a missing title
        // throws NullPointerException.
        txtTitle.setText(currentItem.get(ChannelListActivity.keyTitle).toUpperCase());

        // An empty icon loads the bundled xciptv_vod drawable. Otherwise the URL is loaded with
        // that drawable as placeholder and error image, so a failed download still shows it; fit()
        // sizes to the params set just above.
        if(currentItem.get(ChannelListActivity.keyStreamIcon).equals("")) {
            String url = currentItem.get(ChannelListActivity.keyStreamIcon);
            Picasso.get().load(R.drawable.xciptv_vod).fit().centerInside().into(img_ch);
        } else {
            String url = currentItem.get(ChannelListActivity.keyStreamIcon);
            Picasso.get().load(url).placeholder(R.drawable.xciptv_vod).error(R.drawable.xciptv_vod).fit().centerInside().into(img_ch);
        }
        // Only the exact string "yes" for this stream id and type "VOD" shows the marker.
        if(favoriteDatabase.getFavourite(currentItem.get(ChannelListActivity.keyStreamId), "VOD").equals("yes")) {
            img_fav.setVisibility(View.VISIBLE);
        } else {
            img_fav.setVisibility(View.GONE);
        }

        // Item LongClick
        ChannelListActivity.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            // Reads the current state before toggling: "yes" removes the favourite, anything else
            // adds it as VOD. invalidateViews redraws the rows so img_fav is re-read. Returning
            // true consumes the long press so no item click follows.
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
                currentItem = items.get(position);
                Log.d("XCIPTV_TAG", "---------------Long Press-----");
                if(favoriteDatabase.getFavourite(currentItem.get(ChannelListActivity.keyStreamId), "VOD").equals("yes")) {
                    favoriteDatabase.removeFavourite(currentItem.get(ChannelListActivity.keyStreamId));
                } else {
                    favoriteDatabase.addFavourite(currentItem.get(ChannelListActivity.keyStreamId), "VOD");
                }
                ChannelListActivity.listView.invalidateViews();
                return true;
            }

        });

        ChannelListActivity.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                prefs = context.getSharedPreferences(Config.PACKAGE_NAME, Context.MODE_PRIVATE);
                database = new AccountStore(context);
                account = database.getAccount();
                // With server S, user U and password P decoded, the base is "S/movie/U/P/".
                String url = UrlEncoder.decrypt(account.getServerUrl()) + "/movie/" + UrlEncoder.decrypt(account.getUsername()) + "/" + UrlEncoder.decrypt(account.getPassword()) + "/";
                // Set globally before MovieInfoActivity starts.
                Config.STREAM_TYPE = "VOD";
                currentItem = items.get(position);
                Intent intent = new Intent(context, MovieInfoActivity.class);
                intent.putExtra("name", currentItem.get(ChannelListActivity.keyName));
                intent.putExtra("stream_id", currentItem.get(ChannelListActivity.keyStreamId));
                // An empty direct source uses the built URL plus id and extension, for example
                // stream 42 with "mkv" gives "S/movie/U/P/42.mkv". Otherwise the direct source is
                // passed as it is.
                if(currentItem.get(ChannelListActivity.keyDirectSource).equals("")) {
                    intent.putExtra("streamurl", url + currentItem.get(ChannelListActivity.keyStreamId) + "." + currentItem.get(ChannelListActivity.keyContainerExtension));
                } else {
                    intent.putExtra("streamurl", currentItem.get(ChannelListActivity.keyDirectSource));
                }
                // The tapped position is passed as a String, not an int.
                intent.putExtra("position", String.valueOf(position));
                context.startActivity(intent);
            }
        });
        return row;
    }

}
