/*
 * Lists movie categories as upper-cased names, with a lock icon where the cache store marks the
 * category id as locked under VOD. Every getView inflates a new row from the shared category
 * layout and asks the store about that row alone, so the lock reflects the store at draw time.
 */
package com.synolix.xciptw;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolix.xciptw.database.CacheStore;
import com.synolix.xciptw.util.ScreenMetrics;

import java.util.ArrayList;
import java.util.HashMap;

public class VodCategoryAdapter extends BaseAdapter {

    Context context;
    ArrayList<HashMap<String, String>> items;
    LayoutInflater inflater;
    HashMap<String, String> currentItem = new HashMap<String, String>();

    public VodCategoryAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Ids are all 0 and getItem returns null; row maps are read from items by position.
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
        //get device screen width and density
        ScreenMetrics metrics = new ScreenMetrics((Activity) context);

        int width_d = (int) metrics.getWidthDp();
        float density_new = metrics.getDensity();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.activity_cat_parental_item, parent, false);

        currentItem = items.get(position);

        TextView cat = (TextView) itemView.findViewById(R.id.txt_cat_name_ch);
        ImageView lock=(ImageView) itemView.findViewById(R.id.img_lock);

        // The category_name value must be present, since it is upper-cased without a check.
        cat.setText(currentItem.get("category_name").toUpperCase());

        CacheStore cacheStore = new CacheStore(context);
        // The lock appears only for the answer yes. INVISIBLE keeps its space, so the row layout
        // does not change between locked and unlocked categories.
        if ((cacheStore.getLockState(currentItem.get("category_id"),"VOD")).equals("yes"))
            lock.setVisibility(View.VISIBLE);
        else
            lock.setVisibility(View.INVISIBLE);

        // Integer division against 1280 dp: 1280 dp gives 18, and 1920 dp gives 27.
        int box_mask_width = width_d * 18 / 1280;

        return itemView;
    }
}
