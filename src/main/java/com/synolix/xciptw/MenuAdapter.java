/*
 * Builds the settings grid, one cell per title with the icon at the same index, inflating a new
 * cell on each call.
 */
package com.synolix.xciptw;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The settings grid: one cell per menu title, with the icon at the same index.
 */
public class MenuAdapter extends BaseAdapter {

    Context context;
    String[] titles;
    /**
     * Resource ids, read at the title's index; the count comes from titles alone, so icons must be
     * at least as long.
     */
    int[] icons;
    LayoutInflater inflater;

    public MenuAdapter(Context context, String[] titles, int[] icons) {
        this.context = context;
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; each cell is inflated fresh.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cell = inflater.inflate(R.layout.activity_settings_menu_item, parent, false);

        ImageView icon = (ImageView) cell.findViewById(R.id.img_menu_icon);
        TextView title = (TextView) cell.findViewById(R.id.txt_menu_title);
        icon.setImageResource(icons[position]);
        title.setText(titles[position]);

        return cell;
    }
}
