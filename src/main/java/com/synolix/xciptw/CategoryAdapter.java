/*
 * Renders one row per category map, showing the upper-cased "category_name" value. The row whose
 * position equals Config.selectedCategoryPosition gets a gold label and every other row a white
 * one. Screen metrics are read for each row that is drawn.
 */
package com.synolix.xciptw;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synolix.xciptw.util.Config;
import com.synolix.xciptw.util.ScreenMetrics;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryAdapter extends BaseAdapter {
    Context context;
    @Override
    public Object getItem(int position) {
        return getItemName(position);
    }

    ArrayList<HashMap<String, String>> categories;
    LayoutInflater inflater;
    HashMap <String, String> currentItem = new HashMap<String, String>();

    public CategoryAdapter(Context context, ArrayList<HashMap<String,String>> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int  getCount() {
        return categories.size();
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
        ScreenMetrics metrics = new ScreenMetrics((Activity) context);
        int width = (int) metrics.getWidthDp();
        metrics.getDensity();

        inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so scrolling rebuilds
        // each row from the layout.
        final View row = inflater.inflate(R.layout.activity_cat_ch_item, parent, false);
        // currentItem is adapter-wide state that each call overwrites, so it only holds the map of
        // the row drawn most recently.
        currentItem = categories.get(position);

        TextView cat_name = (TextView) row.findViewById(R.id.txt_cat_name_ch);

        // A map without a "category_name" key yields null here, and toUpperCase then throws
        // NullPointerException.
        cat_name.setText(currentItem.get("category_name").toUpperCase());
        // highlight the currently selected category
        if(Config.selectedCategoryPosition == position){
            cat_name.setTextColor(Color.parseColor("#FFC300"));
        } else {
            cat_name.setTextColor(Color.parseColor("#ffffff"));
        }

        final int basewidth = 1280;
        int x = (width * 18) / basewidth;

        return row;
    }

}
