package com.synolix.xciptw;

import android.content.Context;
import android.widget.SimpleAdapter;
import java.util.ArrayList;
import java.util.HashMap;

// Placeholder: written whole by the players issue.
public class EpgListAdapter extends SimpleAdapter {
    public EpgListAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        super(context, items, android.R.layout.simple_list_item_1, new String[]{"title"}, new int[]{android.R.id.text1});
    }
}
