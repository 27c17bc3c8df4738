/*
 * Builds one row per channel for the EPG channel column. Each call inflates a new row and reads
 * the channel map at that position. It sizes a square logo box and a name box from the screen's
 * pixel dimensions, loads the logo with Picasso and shows the channel's "name" value.
 */
package com.synolix.xciptw.epg;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synolix.xciptw.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelListAdapter extends BaseAdapter {

    /**
     * Data set for JSON list of channels in list
     */
    ArrayList<HashMap<String, String>> items;

    /**
     * Current HashMap item for Channel in EPG ListView
     */
    HashMap<String, String> currentItem = new HashMap<String, String>();

    /**
     * Layout Inflater for adapter items
     */
    LayoutInflater inflater;

    int timeShiftHours = 0;

    int timeShiftMinutes = 0;

    Context context;

    /**
     * The list is kept by reference, so entries the caller adds or changes later are picked up by
     * the next getCount and getView calls.
     */
    public ChannelListAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // One row per channel map in the list; an empty list gives an empty column.
        return items.size();
    }

    public String getItemLabel(int position) {
        return null;
    }

    @Override
    public Object getItem(int position) {
        return getItemLabel(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        int density = displayMetrics.densityDpi;
        // Integer scale factor used for the one-unit margins: densityDpi divided by 160,
        // truncated. For example, 480 dpi gives 3 and 240 dpi gives 1.
        int dpi = density / DisplayMetrics.DENSITY_DEFAULT;

        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing the parent with attach set to false lets the row's root layout params resolve
        // against the list without adding the row to it twice.
        View itemView = inflater.inflate(R.layout.activity_epg_xmltv_item_ch, parent, false);

        /** current item in channel list */
        currentItem = items.get(position);

        TextView txt_stream_name = (TextView) itemView.findViewById(R.id.btn_ch_name);
        ImageView img_stream_logo = (ImageView) itemView.findViewById(R.id.img_ch_logo);

        /** Scaling logo components */
        LinearLayout.LayoutParams logoDimens = new LinearLayout.LayoutParams(
                width,
                height);

        // The logo is a square one eighth of the screen height, for example 135 by 135 pixels on a
        // 1080-pixel-high screen. The width and height given to the constructor are overwritten
        // here.
        logoDimens.width = height / 8;
        logoDimens.height = height / 8;
        logoDimens.setMargins(0, (1 * dpi), (1 * dpi), (1 * dpi));
        img_stream_logo.setLayoutParams(logoDimens);

        img_stream_logo.setBackgroundColor(Color.parseColor("#33ffffff"));

        /** checking for null, empty, or non-present stream logo now */
        String streamIconLocation = "0";

        // The default string stays in place when the key is absent, empty or holds the literal
        // text "null". The logo drawable is shown while loading and again if the load fails.
        if ((currentItem.get("stream_icon") != null) &&
            !currentItem.get("stream_icon").equals("") &&
            !currentItem.get("stream_icon").equals("null")) {
            streamIconLocation = currentItem.get("stream_icon");
        }

        /** Loading channel logo */
        Picasso.get()
            .load(streamIconLocation)
            .placeholder(R.drawable.logo)
            .error(R.drawable.logo)
            .fit()
            .centerInside()
            .into(img_stream_logo);

        /** Scaling name TextView */
        LinearLayout.LayoutParams nameDimens = new LinearLayout.LayoutParams(
                width,
                height);

        // The name box is a quarter of the screen width and has the logo's height, so on 1920 by
        // 1080 it is 480 by 135 pixels and lines up with the logo.
        nameDimens.width = width / 4;
        nameDimens.height = height / 8;
        nameDimens.setMargins(0, (1 * dpi) , (1 * dpi) , (1 * dpi));
        txt_stream_name.setLayoutParams(nameDimens);

        txt_stream_name.setText(currentItem.get("name"));

        // Neither child takes focus, and the name takes no clicks, so focus and selection stay
        // with the list row itself.
        img_stream_logo.setFocusable(false);
        txt_stream_name.setFocusable(false);
        txt_stream_name.setClickable(false);

        return itemView;
    }

    public interface ChannelSelectListener {

    }

    private ChannelSelectListener selectListener = null;

}
