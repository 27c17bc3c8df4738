/*
 * Builds each cell of a series grid on the shared ChannelListActivity.listView. Each cell has a
 * cover sized to a portrait box from the screen width, an upper-cased title, and a star when the
 * favourites store marks the series id under SERIES. Like ChannelAdapter, it re-registers both
 * list listeners from getView. A long press toggles the series favourite and redraws; a tap sets
 * the global stream type to SERIES and opens the series detail screen with the row's metadata.
 * Listeners re-read items.get(i), because every getView overwrites currentItem.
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

import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.model.Account;
import com.synolix.xciptw.util.Config;
import com.synolix.xciptw.util.ScreenMetrics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class VodAdapter2 extends BaseAdapter {
    Context context;
    ArrayList<HashMap<String, String>> items;
    LayoutInflater inflater;
    HashMap<String, String> currentItem = new HashMap<String, String>();
    SharedPreferences prefs;
    AccountStore accountStore;
    Account credentials;
    CategoryDatabase favouriteDb;


    public VodAdapter2(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }


    /**
     * All rows report id 0, so the listeners go by position.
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
        // Kept in a field so the long-click listener below uses the same store.
        favouriteDb = new CategoryDatabase(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.activity_vod_item, parent, false);

        currentItem = items.get(position);


        TextView title = (TextView) itemView.findViewById(R.id.txt_channel_name_list);
        ImageView coverimage = (ImageView) itemView.findViewById(R.id.img_ch);
        ImageView fav = (ImageView) itemView.findViewById(R.id.img_fav);

        // This first caption is the series name; below, once the layout is set, keyName replaces
        // it.
        title.setText(currentItem.get(ChannelListActivity.keySeriesName).toUpperCase());

        //get device screen height and width
        ScreenMetrics metrics = new ScreenMetrics((Activity) context);

        int height_d = (int) metrics.getHeightDp();
        int width_d = (int) metrics.getWidthDp();
        float density_new = metrics.getDensity();


        // A cell is 1.5 times taller than wide. At 1280 dp, 960 / 6.1 gives 157.38 dp wide and
        // 236.07 dp tall.
        final double aspectRatio = 1.5;
        //Calculate width of grid cell
        int currentwidth_b = (int) (width_d * 0.75);
        double newwidth_b = currentwidth_b / 6.1;
        //calculate height of grid cell using the desired aspect ratio provided above
        double newheight = newwidth_b * aspectRatio;

        FrameLayout.LayoutParams params2 =
                (FrameLayout.LayoutParams) coverimage.getLayoutParams();
        // Each dp value is truncated before scaling, so at density 2.0 the example gives 157 * 2.0
        // = 314 px wide and 236 * 2.0 = 472 px tall.
        params2.width = (int) ((int) newwidth_b * density_new);
        params2.height = (int) ((int) newheight * density_new);
        // Zero bottom margin: unlike the channel logo's 40 dp strip, no space is reserved under
        // the cover.
        int margin=(int)(0 * density_new);
        params2.setMargins(0, 0, 0, margin);
        coverimage.setLayoutParams(params2);

        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) title.getLayoutParams();
        //setting layout parameters here
        params.width = params2.width;
        // The title takes the cover's pixel width.
        title.setLayoutParams(params);



        title.setLayoutParams(params);
        // Replaces the series-name caption with keyName; the tap intent below still sends
        // keySeriesName as name.
        title.setText(currentItem.get(ChannelListActivity.keyName).toUpperCase());
        //Adding the icon to the image view using Picasso
        if (currentItem.get(ChannelListActivity.keyCover).equals(""))
        {
            // Rows without a cover get the app logo at full opacity.
            Picasso.get().load(R.drawable.logo).fit()
                    .centerInside()
                    .into(coverimage);
        } else {
            String useimageURL = currentItem.get(ChannelListActivity.keyCover);

            // The logo is shown while loading and again if the URL fails.
            Picasso.get().load(useimageURL).placeholder(R.drawable.logo).error(R.drawable.logo).fit()
                    .centerInside()
                    .into(coverimage);
        }

        // Favourites are keyed by series id with type SERIES; only yes shows the star.
        if((favouriteDb.getFavourite((currentItem.get(ChannelListActivity.keySeriesId)),"SERIES")).equals("yes"))
        {
            fav.setVisibility(View.VISIBLE);
        } else
            fav.setVisibility(View.GONE);

        // Replaces any earlier long-click listener on the shared list, so the adapter that drew
        // last decides what a long press does.
        ChannelListActivity.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int i, long id) {
                currentItem = items.get(i);

                Log.d("XCIPTV_TAG", "---------------Long Press-----");

                // Removal goes by id alone; adding records the SERIES type.
                if ((favouriteDb.getFavourite((currentItem.get(ChannelListActivity.keySeriesId)), "SERIES")).equals("yes"))
                    favouriteDb.removeFavourite(currentItem.get(ChannelListActivity.keySeriesId));
                else
                    favouriteDb.addFavourite(currentItem.get(ChannelListActivity.keySeriesId), "SERIES");
                // Redraws every row so the stars update; returning true consumes the press so the
                // tap handler does not run.
                ChannelListActivity.listView.invalidateViews();

                return true;
            }
        });


        ChannelListActivity.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int i, long apos) {
                prefs = context.getSharedPreferences(
                        Config.PACKAGE_NAME, context.MODE_PRIVATE);
                accountStore = new AccountStore(context);
                credentials = accountStore.getAccount();
                // The global stream type is set before launching, so code that reads it after this
                // tap sees series mode.
                Config.STREAM_TYPE = "SERIES";

                currentItem = items.get(i);
                // The row's metadata is passed as extras; keys absent from the map arrive as null.
                Intent intent = new Intent(context, SeriesActivity.class);
                intent.putExtra("name", currentItem.get(ChannelListActivity.keySeriesName));
                intent.putExtra("cover", currentItem.get(ChannelListActivity.keyCover));
                intent.putExtra("backdrop_path", currentItem.get("backdrop_path"));
                intent.putExtra("series_id", currentItem.get(ChannelListActivity.keySeriesId));
                intent.putExtra("plot", currentItem.get(ChannelListActivity.keyPlot));
                intent.putExtra("cast", currentItem.get(ChannelListActivity.keyCast));
                intent.putExtra("genre", currentItem.get(ChannelListActivity.keyGenre));
                intent.putExtra("director", currentItem.get(ChannelListActivity.keyDirector));
                intent.putExtra("releaseDate", currentItem.get(ChannelListActivity.keyReleaseDate));
                intent.putExtra("rating", currentItem.get(ChannelListActivity.keyRating));
                intent.putExtra("youtube_trailer", currentItem.get(ChannelListActivity.keyYoutubeTrailer));
                // Rating 7.5 and genre Drama give RATING: 7.5 GENRE: Drama DATE: followed by the
                // release date.
                intent.putExtra("program_desc", "RATING: " + currentItem.get(ChannelListActivity.keyRating) + " GENRE: " +
                        currentItem.get(ChannelListActivity.keyGenre)
                        + " DATE: " + currentItem.get(ChannelListActivity.keyReleaseDate));
                context.startActivity(intent);
            }
        });
        return itemView;
    }

}
