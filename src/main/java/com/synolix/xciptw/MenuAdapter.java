package com.synolix.xciptw;

import android.content.Context;
import android.widget.ArrayAdapter;

// Placeholder: written whole by the settings issue.
public class MenuAdapter extends ArrayAdapter<String> {
    public MenuAdapter(Context context, String[] titles, int[] icons) { super(context, android.R.layout.simple_list_item_1, titles); }
}
