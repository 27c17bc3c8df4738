/*
 * Loads one section's catalogue from the local category database, groups it into categories and
 * shows the items of the chosen one. CatalogueLoadTask fills allItems and categories in the
 * background, then on the UI thread sets the category list and opens the remembered position.
 * openCategory goes through the parental password dialog when the category is locked. showCategory
 * filters allItems with itemsOf, publishes the rows through Config fields and sets the item
 * adapter. The static listView is shared with the adapters, and streamType is written back to
 * Config.STREAM_TYPE on every resume.
 */
package com.synolix.xciptw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.xciptw.database.CacheStore;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.model.Category;
import com.synolix.xciptw.model.CategoryItem;
import com.synolix.xciptw.util.Config;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Browsing screen of the section in Config.STREAM_TYPE (TV, VOD, SERIES, CATCHUP or RADIO): the
 * categories on the left (all, favourites, then the panel's) and the items of the chosen one in
 * listView, drawn by ChannelAdapter, VodAdapter or VodAdapter2, which also set its long-press
 * (favourite) and tap (open) handlers. Opening a category sets what the players read:
 * Config.STREAM_TYPE ("FAV" for TV favourites), CAT_NAME, LIVE_STREAMS_JSON, STREAMS_JSON and
 * CATEGORIES_JSON.
 */
public class ChannelListActivity extends Activity {
    /** The item grid; the adapters set their click handlers on it. */
    public static AbsListView listView;

    /** Row keys: the panel's JSON field names. */
    public static final String keyName = "name", keyTitle = "title", keyStreamIcon = "stream_icon", keyStreamId = "stream_id",
            keyDirectSource = "direct_source", keyArchiveDuration = "tv_archive_duration", keyContainerExtension = "container_extension",
            keySeriesName = "name", keyCover = "cover", keySeriesId = "series_id", keyPlot = "plot", keyCast = "cast", keyGenre = "genre",
            keyDirector = "director", keyReleaseDate = "releaseDate", keyRating = "rating", keyYoutubeTrailer = "youtube_trailer";

    /** Category ids of the two entries this screen adds; the players read "99999" as all channels. */
    static final String ALL_ID = "99999", FAV_ID = "FAV";

    /**
     * Fields copied from each movie's JSON into its row; absent or null fields become "" through
     * text().
     */
    static final String[] VOD_KEYS = {keyName, keyTitle, keyStreamIcon, keyStreamId, keyDirectSource, keyContainerExtension, "category_id"};
    /**
     * keySeriesName is also "name", so series rows hold their title under the same key as the
     * other sections.
     */
    static final String[] SERIES_KEYS = {keySeriesName, keyCover, keySeriesId, keyPlot, keyCast, keyGenre, keyDirector, keyReleaseDate,
            keyRating, keyYoutubeTrailer, "backdrop_path", "category_id"};

    Context context = this;
    /**
     * Source of the categories, the items and the favourite ids.
     */
    CategoryDatabase categoryStore;
    /**
     * Gives each category's lock state for a type.
     */
    CacheStore lockStore;
    ListView categoryListView;

    /** The section browsed, as Config.STREAM_TYPE was when the screen opened. */
    String section;
    /** The favourites type and lock type of the section: "TV", "VOD" or "SERIES". */
    String itemType;
    /** The stream type the players get for the open category. */
    String streamType;
    /** The row key of an item's id. */
    String idKey;

    /**
     * Row 0 is ALL and row 1 is FAVOURITES, then the panel's categories; an index in this list is
     * the position used by openCategory and stored in Config.selectedCategoryPosition.
     */
    ArrayList<HashMap<String, String>> categories = new ArrayList<>();
    /**
     * Every row of the section, filled once by the background task in the panel's order.
     */
    ArrayList<HashMap<String, String>> allItems = new ArrayList<>();
    /**
     * Rows of the open category, replaced on each showCategory.
     */
    ArrayList<HashMap<String, String>> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_list);
        categoryStore = new CategoryDatabase(context);
        lockStore = new CacheStore(context);

        section = Config.STREAM_TYPE;
        streamType = section;
        // Catch-up and radio use the TV favourites and TV locks.
        itemType = section.equals("VOD") || section.equals("SERIES") ? section : "TV";
        idKey = section.equals("SERIES") ? keySeriesId : keyStreamId;

        categoryListView = (ListView) findViewById(R.id.listview_categories);
        // Reassigned on every onCreate, so the adapters see the grid of the screen created last.
        listView = (AbsListView) findViewById(R.id.gridview_channels);

        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openCategory(position);
            }
        });

        new CatalogueLoadTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A player may have changed the section (PlayStreamActivity's guide button sets "TV").
        Config.STREAM_TYPE = streamType;
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // Catalogue from SQLite
    // ------------------------------------------------------------------------------------------------------------- //

    private class CatalogueLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<CategoryItem> panelCategories;
            if (section.equals("VOD")) {
                panelCategories = categoryStore.getVodCategories();
                addJsonRows(categoryStore.getVodStreams(), VOD_KEYS);
            } else if (section.equals("SERIES")) {
                panelCategories = categoryStore.getSeriesCategories();
                addJsonRows(categoryStore.getSeries(), SERIES_KEYS);
            } else {
                panelCategories = categoryStore.getLiveCategories();
                for (Category channel : categoryStore.getAllChannels("default")) {
                    // Catch-up lists the channels with an archive, radio the radio streams.
                    if (section.equals("CATCHUP") && !channel.getTvArchive().equals("1")) continue;
                    if (section.equals("RADIO") && !channel.getStreamType().equals("radio_streams")) continue;
                    allItems.add(liveRow(channel));
                }
            }

            // The two extra entries are added even when they hold no items.
            categories.add(categoryRow(ALL_ID, "ALL"));
            categories.add(categoryRow(FAV_ID, "FAVOURITES"));
            for (CategoryItem category : panelCategories) {
                // Catch-up and radio hide empty categories; allItems is already complete at this
                // point, so each check sees every row.
                if ((section.equals("CATCHUP") || section.equals("RADIO")) && itemsOf(category.getCategoryId()).isEmpty()) continue;
                categories.add(categoryRow(category.getCategoryId(), category.getCategoryName()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            categoryListView.setAdapter(new CategoryAdapter(context, categories));
            // Catch-up and radio keep the index of the last section, which may not exist here.
            if (Config.selectedCategoryPosition >= categories.size()) {
                Config.selectedCategoryPosition = 0;
            }
            // May show the password dialog first when the remembered category is locked.
            openCategory(Config.selectedCategoryPosition);
        }
    }

    /**
     * Parses each stored JSON string into a row; an unparseable string is logged and skipped, and
     * the others are still added.
     */
    private void addJsonRows(ArrayList<String> jsonRows, String[] keys) {
        for (String json : jsonRows) {
            try {
                JSONObject item = new JSONObject(json);
                HashMap<String, String> row = new HashMap<>();
                for (String key : keys) {
                    row.put(key, text(item, key));
                }
                // Only movie rows have a title key; an empty title takes the name, so
                // {"name":"X","title":""} becomes title "X".
                if (row.containsKey(keyTitle) && row.get(keyTitle).equals("")) {
                    row.put(keyTitle, row.get(keyName));
                }
                allItems.add(row);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies each field of the channel into a row under the panel's field name, with the values
     * exactly as the getters return them.
     */
    private HashMap<String, String> liveRow(Category channel) {
        HashMap<String, String> row = new HashMap<>();
        row.put("num", channel.getNum());
        row.put(keyName, channel.getName());
        row.put("stream_type", channel.getStreamType());
        row.put(keyStreamId, channel.getStreamId());
        row.put(keyStreamIcon, channel.getStreamIcon());
        row.put("epg_channel_id", channel.getEpgChannelId());
        row.put("added", channel.getAdded());
        row.put("category_id", channel.getCategoryId());
        row.put("custom_sid", channel.getCustomSid());
        row.put("tv_archive", channel.getTvArchive());
        row.put(keyDirectSource, channel.getDirectSource());
        row.put(keyArchiveDuration, channel.getTvArchiveDuration());
        return row;
    }

    private HashMap<String, String> categoryRow(String id, String name) {
        HashMap<String, String> row = new HashMap<>();
        row.put("category_id", id);
        row.put("category_name", name);
        return row;
    }

    /** The items of a category in the panel's order; favourites are those of the section's type. */
    private ArrayList<HashMap<String, String>> itemsOf(String categoryId) {
        // Favourites are read once per call, not once per row, and only for the FAV entry.
        ArrayList<String> favourites = categoryId.equals(FAV_ID) ? categoryStore.getFavourites(itemType) : null;
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (HashMap<String, String> row : allItems) {
            // ALL matches every row, FAV matches rows whose id (stream_id, or series_id for
            // series) is a favourite, and any other id is compared with the row's category_id;
            // results keep allItems' order, not the favourites' order.
            if (categoryId.equals(ALL_ID)
                    || (favourites != null ? favourites.contains(row.get(idKey)) : categoryId.equals(row.get("category_id")))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** A JSON field as text: "" when it is missing or null. */
    static String text(JSONObject object, String key) {
        // isNull is true both for an absent key and for JSON null, so both give "".
        return object.isNull(key) ? "" : object.optString(key);
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // Opening a category
    // ------------------------------------------------------------------------------------------------------------- //

    /** With parental control locked, a locked category opens only after the parental password. */
    void openCategory(int position) {
        // The ALL and FAV entries are looked up in the lock store like any other category id.
        if (Config.PARENTAL_LOCK.equals("locked")
                && lockStore.getLockState(categories.get(position).get("category_id"), itemType).equals("yes")) {
            showPasswordDialog(position);
        } else {
            showCategory(position);
        }
    }

    void showCategory(int position) {
        HashMap<String, String> category = categories.get(position);
        Log.d("XCIPTV_TAG", "Category " + category.get("category_name"));
        // Stored so the next opening of a browsing screen returns to this row; invalidateViews
        // then redraws the category rows.
        Config.selectedCategoryPosition = position;
        categoryListView.invalidateViews();

        items = itemsOf(category.get("category_id"));
        // Only TV favourites become "FAV"; catch-up and radio favourites keep their section's
        // type.
        streamType = section.equals("TV") && category.get("category_id").equals(FAV_ID) ? "FAV" : section;
        Config.STREAM_TYPE = streamType;
        Config.CAT_NAME = category.get("category_name");
        // LIVE_STREAMS_JSON and STREAMS_JSON hold the same array, and CATEGORIES_JSON holds every
        // category row, including ALL and FAVOURITES.
        Config.LIVE_STREAMS_JSON = new JSONArray(items);
        Config.STREAMS_JSON = Config.LIVE_STREAMS_JSON;
        Config.CATEGORIES_JSON = new JSONArray(categories);

        // Movies, series and the live-based sections (TV, catch-up, radio) each get their own
        // adapter.
        if (section.equals("VOD")) {
            listView.setAdapter(new VodAdapter(context, items));
        } else if (section.equals("SERIES")) {
            listView.setAdapter(new VodAdapter2(context, items));
        } else {
            listView.setAdapter(new ChannelAdapter(context, items));
        }
    }

    /**
     * A wrong password leaves this dialog open under the message dialog, so the user can try
     * again.
     */
    private void showPasswordDialog(final int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogview = inflater.inflate(R.layout.xciptv_dialog_password, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));

        dialog.setView(dialogview);
        final EditText ed_password = (EditText) dialogview.findViewById(R.id.ed_password);
        Button btn_ok = (Button) dialogview.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is flagged on the field and never compared.
                if (TextUtils.isEmpty(ed_password.getText().toString())) {
                    ed_password.setError("Password is Empty");
                    return;
                }
                // A saved password replaces Config.parentalPassword, as in the settings' parental dialog.
                String saved = context.getSharedPreferences(Config.PACKAGE_NAME, Context.MODE_PRIVATE).getString("parental_contorl", null);
                if (saved != null) {
                    Config.parentalPassword = saved;
                }
                // The category opens only on an exact match, and the dialog closes first.
                if (ed_password.getText().toString().equals(Config.parentalPassword)) {
                    dialog.dismiss();
                    showCategory(position);
                } else {
                    showMessageDialog("Password is incorrect!");
                }
            }
        });
        dialog.show();
    }

    //MESSAGE DIALOG
    private void showMessageDialog(String message) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View message_dialog_view = inflater.inflate(R.layout.xcip_dialog_single_btn, null);
        final AlertDialog message_dialog = new AlertDialog.Builder(context).create();

        Window window = message_dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));

        message_dialog.setView(message_dialog_view);
        TextView txt_title_xd = (TextView) message_dialog_view.findViewById(R.id.txt_title_xd);
        txt_title_xd.setText(message);
        Button button_yes = (Button) message_dialog_view.findViewById(R.id.button_yes);
        button_yes.setText("OK");
        button_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                message_dialog.dismiss();
            }
        });
        message_dialog.show();
    }
}
