/*
 * Draws one row per programme map. Each call inflates a new row view and fills it from the map at
 * that position. The time column joins start and end when end is non-empty.
 */
package com.synolix.xciptw;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Short-guide list adapter; each row shows a programme's "start - end", title and description
 * (row keys "start", "end", "title", "description"). An empty "end" shows the start text alone.
 */
public class EpgListAdapter extends BaseAdapter {
    Context context;
    ArrayList<HashMap<String, String>> items;
    LayoutInflater inflater;
    /**
     * Holds the row last drawn; getView overwrites it on every call.
     */
    HashMap<String, String> currentItem = new HashMap<String, String>();

    public EpgListAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated for every row and convertView is not reused.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.activity_epg_list_item, parent, false);

        currentItem = items.get(position);

        TextView txt_time = (TextView) itemView.findViewById(R.id.txt_epg_item_time);
        TextView txt_title = (TextView) itemView.findViewById(R.id.txt_epg_item_title);
        TextView txt_desc = (TextView) itemView.findViewById(R.id.txt_epg_item_desc);

        // Every row needs an "end" key; CatchupActivity always sets one.
        if (currentItem.get("end").equals("")) {
            txt_time.setText(currentItem.get("start"));
        } else {
            txt_time.setText(currentItem.get("start") + " - " + currentItem.get("end"));
        }
        txt_title.setText(currentItem.get("title"));
        txt_desc.setText(currentItem.get("description"));

        return itemView;
    }
}
