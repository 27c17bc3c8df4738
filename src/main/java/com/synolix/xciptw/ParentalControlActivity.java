/*
 * Shows the parental-control screen, where the user toggles a global lock flag, changes the
 * parental password, and marks individual Live TV, VOD and Series categories as locked. Category
 * lists load in a fixed chain: FilterLoadTask fetches the server filter for the section named in
 * currentSection, then starts that section's category task, whose onPostExecute advances
 * currentSection and starts the next FilterLoadTask. The order is Live, VOD, Series, after which
 * currentSection becomes "none" and the chain stops. Each step runs only after the previous one's
 * onPostExecute, so the shared filter fields and categoryMaps are never written by two tasks at
 * once.
 */
package com.synolix.xciptw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolix.xciptw.model.CategoryItem;
import com.synolix.xciptw.database.CacheStore;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.util.Config;
import com.synolix.xciptw.util.HttpFetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentalControlActivity extends Activity {
    /**
     * Used as the Context for preferences, stores, inflaters and dialogs, so the dialogs are tied
     * to this activity.
     */
    Context context = this;
    /**
     * Holds "pc_lock", "parental_contorl", "customerid" and "appid", all read under the key names
     * used below.
     */
    SharedPreferences prefs;
    /**
     * Per-category lock records, keyed by category id plus a section tag of "TV", "VOD" or
     * "SERIES".
     */
    CacheStore lockStore;
    CategoryDatabase categoryStore;
    Button parentalControlButton;
    Button resetPasswordButton;
    TextView lockStatusText;

    ListView tvList;
    ListView vodList;
    ListView seriesList;
    ProgressBar progressBar;
    /**
     * Set by FilterLoadTask; only the exact value "Yes" makes the category tasks drop categories
     * that are missing from filterCategories.
     */
    String filterStatus;
    /**
     * Names the section whose filter is loaded next, and so which category task FilterLoadTask
     * starts: "Live", then "VOD", then "Series", then "none".
     */
    private String currentSection;

    /**
     * After loading, holds the same rows in the same order as the list adapter, so a clicked row's
     * position indexes straight into it.
     */
    JSONArray tvJson;

    JSONArray vodJson;
    JSONArray seriesJson;
    /**
     * Raw "filter" array from the last server reply; replaced on every FilterLoadTask run.
     */
    JSONArray filterJson;

    ArrayList<HashMap<String, String>> tvCategories;
    ArrayList<HashMap<String, String>> vodCategories;
    ArrayList<HashMap<String, String>> seriesCategories;
    /**
     * Scratch list rebuilt by each category task; it is safe to share only because the tasks run
     * strictly one after another.
     */
    ArrayList<HashMap<String, String>> categoryMaps;
    ArrayList<CategoryItem> tvItems = new ArrayList<>();
    ArrayList<CategoryItem> vodItems = new ArrayList<>();
    ArrayList<CategoryItem> seriesItems = new ArrayList<>();
    /**
     * Upper-cased category names from the last filter reply, matched against upper-cased category
     * names, so the check ignores case.
     */
    private String[] filterCategories;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parental_control);
        prefs = context.getSharedPreferences(Config.PACKAGE_NAME, Context.MODE_PRIVATE);
        categoryStore = new CategoryDatabase(context);
        lockStore = new CacheStore(context);

        parentalControlButton = (Button) findViewById(R.id.btn_parental_control);
        resetPasswordButton = (Button) findViewById(R.id.btn_reset_password);
        lockStatusText = (TextView) findViewById(R.id.txt_lock_unlock);
        tvList = (ListView) findViewById(R.id.listview_tv);
        vodList = (ListView) findViewById(R.id.listview_vod);
        seriesList = (ListView) findViewById(R.id.listview_series);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Read once here to set the initial label; the toggle button below reads the preference
        // again on each click.
        String parental = prefs.getString("pc_lock", null);

        // "no" shows the unlocked state; every other value is shown as locked.
        if (parental.equals("no")) {
            lockStatusText.setText("PARENTAL CONTORL UNLOCKED");
            lockStatusText.setTextColor(Color.parseColor("#70E089"));
        } else {
            lockStatusText.setText("PARENTAL CONTORL LOCKED");
            lockStatusText.setTextColor(Color.parseColor("#FF5733"));
        }

        parentalControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "yes" counts as locked here, so any other stored value makes this click
                // switch the lock on.
                if (prefs.getString("pc_lock", null).equals("yes")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("pc_lock", "no");
                    editor.apply();
                    editor.commit();
                    lockStatusText.setText("PARENTAL CONTORL UNLOCKED");
                    lockStatusText.setTextColor(Color.parseColor("#70E089"));
                    // Mirrors the preference into a process-wide flag, so other screens can see
                    // the change without rereading preferences.
                    Config.PARENTAL_LOCK = "unlocked";
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("pc_lock", "yes");
                    editor.apply();
                    editor.commit();
                    lockStatusText.setText("PARENTAL CONTORL LOCKED");
                    lockStatusText.setTextColor(Color.parseColor("#FF5733"));
                    Config.PARENTAL_LOCK = "locked";
                }
            }
        });

        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePasswordDialog();
            }
        });

        // Starts the Live, VOD, Series chain; the section must be set before the task runs,
        // because loadFilter builds its URL from it.
        currentSection = "Live";
        new FilterLoadTask().execute();
    }

    private void showChangePasswordDialog() {
        // Inflated without a parent, so the dialog supplies the layout through setView.
        View view = LayoutInflater.from(context).inflate(R.layout.xciptv_dialog_parental_control, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // Semi-transparent dark background behind the dialog content; showMessageDialog uses the
        // same colour so both dialogs look alike.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        dialog.setView(view);

        TextView title = (TextView) view.findViewById(R.id.txt_title);
        TextView small_txt = (TextView) view.findViewById(R.id.txt_small);
        TextView old_pass_txt = (TextView) view.findViewById(R.id.txt_old_pass_label);
        TextView new_pass_txt = (TextView) view.findViewById(R.id.txt_new_password_label);
        final EditText oldEdtxt = (EditText) view.findViewById(R.id.ed_old_password);
        final EditText newEdtxt = (EditText) view.findViewById(R.id.ed_new_password);

        Button change = (Button) view.findViewById(R.id.btn_change);
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must be non-empty before the old password is checked; setError marks
                // the empty field and leaves the dialog open.
                if (TextUtils.isEmpty(oldEdtxt.getText().toString())) {
                    oldEdtxt.setError("Old Password is Empty");
                    return;
                }
                if (TextUtils.isEmpty(newEdtxt.getText().toString())) {
                    newEdtxt.setError("New Password is Empty");
                    return;
                }
                // A saved password takes precedence over the value already held in Config, and it
                // is copied into Config so later checks in the app match it.
                if (prefs.contains("parental_contorl")) {
                    Config.parentalPassword = prefs.getString("parental_contorl", null);
                }
                // Exact, case-sensitive match. On success the new password is saved and the dialog
                // closes; on failure the dialog stays open and an error message is shown over it.
                if (oldEdtxt.getText().toString().equals(Config.parentalPassword)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("parental_contorl", newEdtxt.getText().toString());
                    editor.apply();
                    editor.commit();
                    dialog.dismiss();
                    showMessageDialog("Password has been changed successfully!");
                    return;
                }
                showMessageDialog("Old password is incorrect!");
            }
        });
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    /**
     * Single-button notice used for the outcome of a password change; OK only dismisses it.
     */
    private void showMessageDialog(String message){
        View view2 = LayoutInflater.from(context).inflate(
                R.layout.xcip_dialog_single_btn, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor("#4f000000")));
        dialog.setView(view2);
        TextView dialog_txt_title = (TextView) view2
                .findViewById(R.id.txt_title_xd);
        dialog_txt_title.setText(message);
        Button bt = (Button) view2.findViewById(R.id.button_yes);
        bt.setText("OK");
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Loads the server-side category filter for the current section, then starts that section's category task.
    private class FilterLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadFilter(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showFilterResult(result);
        }

        /**
         * Runs on the background thread and only fills filterStatus and filterCategories; the list
         * is built later by the section's own task.
         */
        protected Void loadFilter(Void... params) {
            filterJson = new JSONArray();
            // With no filter from the server, nothing is filtered out.
            filterStatus = "No";
            // An empty array means that if status is "Yes" but the filter cannot be parsed, every
            // category of the section is dropped, because nothing can match.
            filterCategories = new String[0];

            // Request parameters: customer and app ids from preferences, the encoded app key, and
            // t set to the current section name, so each section gets its own filter.
            String FILTER_URL = Config.API_URL + "ApiIPTV.php?" + "tag=gfilter" + "&userid=" + prefs.getString("customerid", null) + "&aid=" + prefs.getString("appid", null) + "&l=" + Config.encodeParam(Config.appKey) + "&t=" + currentSection;
            Log.d("XCIPTV_TAG", FILTER_URL);
            // A reply that is not valid JSON ends in the catch below, leaving the defaults from
            // the top of this method in place.
            String jsonStr = new HttpFetcher().fetch(FILTER_URL);
            try {
                JSONObject object = new JSONObject(jsonStr);
                // Status is stored before the filter array is parsed, so a reply with a valid
                // status but a broken filter keeps that status together with an empty name list.
                filterStatus = object.getString("status");
                filterJson = null;
                filterJson = new JSONArray(object.getString("filter"));
                // Sized to the reply; an entry that fails to parse leaves a null slot, and a null
                // never equals a category name, so it matches nothing.
                filterCategories = new String[filterJson.length()];
                for (int i = 0; i < filterJson.length(); i++) {
                    try {
                        JSONObject filterObject = filterJson.getJSONObject(i);
                        // Example: [{"category":"Sports"}] gives ["SPORTS"], which later keeps a
                        // category named "sports" and drops "News".
                        filterCategories[i] = filterObject.getString("category").toUpperCase();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread. It hides the progress bar and starts the task for the section
         * that was just filtered; for "none" it starts nothing, which ends the chain.
         */
        protected void showFilterResult(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.INVISIBLE);
            if (currentSection.equals("Live")) {
                new TvCategoryTask().execute();
            } else if (currentSection.equals("VOD")) {
                new VodCategoryTask().execute();
            } else if (currentSection.equals("Series")) {
                new SeriesCategoryTask().execute();
            }
        }
    }

    private class TvCategoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadTv(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showTvList(result);
        }

        /**
         * Turns the stored Live categories into maps with category_id, category_name and
         * parent_id, then applies the filter. tvCategories (for the adapter) and tvJson (for
         * clicks) end up holding the same rows in the same order.
         */
        protected Void loadTv(Void... params) {
            tvJson = null;
            tvJson = new JSONArray();
            tvItems.clear();
            // The list from the store replaces the one cleared above, so the clear only affects
            // the previous list object.
            tvItems = categoryStore.getLiveCategories();
            categoryMaps = new ArrayList<>();
            for (int i = 0; i < tvItems.size(); i++) {
                HashMap<String, String> categories = new HashMap<>();
                categories.put("category_id", tvItems.get(i).getCategoryId());
                categories.put("category_name", tvItems.get(i).getCategoryName());
                categories.put("parent_id", tvItems.get(i).getParentId());
                categoryMaps.add(categories);
            }
            tvJson = new JSONArray(categoryMaps);
            try {
                // Allow-list filtering: only names found in filterCategories remain. With status
                // "No", or any value other than "Yes", every category is copied unchanged.
                if (filterStatus.equals("Yes")) {
                    tvCategories = new ArrayList<>();
                    for (int k = 0; k < tvJson.length(); k++) {
                        JSONObject c = tvJson.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        // Both sides are upper-cased, so "Kids" from the database matches a filter
                        // entry "KIDS" or "kids".
                        if (Arrays.asList(filterCategories).contains(c.getString("category_name").toUpperCase())) {
                            map.put("category_id", c.getString("category_id"));
                            map.put("category_name", c.getString("category_name"));
                            map.put("parent_id", c.getString("parent_id"));
                            tvCategories.add(map);
                        }
                    }
                    // Rebuilt from the filtered list so JSON positions line up with adapter rows;
                    // otherwise a click would look up the wrong category.
                    tvJson = new JSONArray(tvCategories);
                } else {
                    tvCategories = new ArrayList<>();
                    for (int i3 = 0; i3 < tvJson.length(); i3++) {
                        HashMap<String, String> map2= new HashMap<>();
                        JSONObject c2 = tvJson.getJSONObject(i3);
                        HashMap<String, String> map1 = new HashMap<>();
                        map1.put("category_id", c2.getString("category_id"));
                        map1.put("category_name", c2.getString("category_name"));
                        map1.put("parent_id", c2.getString("parent_id"));
                        tvCategories.add(map1);
                    }
                    // Unfiltered path: a straight copy, so tvJson still has one entry per adapter
                    // row.
                    tvJson = new JSONArray(tvCategories);
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            return null;
        }

        /**
         * Starts the VOD filter load before binding the Live list; the next task writes only VOD
         * fields and the shared filter fields, so tvCategories and tvJson stay intact for this
         * list.
         */
        protected void showTvList(Void result) {
            super.onPostExecute(result);
            currentSection = "VOD";
            new FilterLoadTask().execute();

            TvCategoryAdapter adapter = new TvCategoryAdapter(context, tvCategories);
            tvList.setAdapter(adapter);
            tvList.requestFocus();
            tvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ImageView lockIcon = (ImageView) view.findViewById(R.id.img_lock);
                    try {
                        // The position comes from the adapter, which was built from tvCategories;
                        // tvJson holds the same rows, so both refer to the same category.
                        JSONObject obj = tvJson.getJSONObject(position);
                        // Toggles the lock: a category stored as "yes" for "TV" is unlocked and
                        // its icon hidden; otherwise it is locked and its icon shown.
                        if (lockStore.getLockState(obj.getString("category_id"), "TV").equals("yes")) {
                            lockStore.removeLock(obj.getString("category_id"), "TV");
                            lockIcon.setVisibility(View.INVISIBLE);
                            return;
                        }
                        lockStore.addLock(obj.getString("category_id"), "TV");
                        lockIcon.setVisibility(View.VISIBLE);
                        // Redraws all visible rows after locking, so the adapter can show the
                        // current lock state on every row.
                        tvList.invalidateViews();
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
            });
        }
    }

    private class VodCategoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadVod(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showVodList(result);
        }

        /**
         * Same steps as loadTv, applied to VOD categories; the filter used is the one
         * FilterLoadTask fetched with t=VOD.
         */
        protected Void loadVod(Void... params) {
            vodJson = null;
            vodJson = new JSONArray();
            vodItems.clear();
            vodItems = categoryStore.getVodCategories();
            categoryMaps = new ArrayList<>();
            for (int i = 0; i < vodItems.size(); i++) {
                HashMap<String, String> categories = new HashMap<>();
                categories.put("category_id", vodItems.get(i).getCategoryId());
                categories.put("category_name", vodItems.get(i).getCategoryName());
                categories.put("parent_id", vodItems.get(i).getParentId());
                categoryMaps.add(categories);
            }
            vodJson = new JSONArray(categoryMaps);
            try {
                // Keeps only VOD categories named in the filter when status is "Yes"; otherwise
                // all are kept.
                if (filterStatus.equals("Yes")) {
                    vodCategories = new ArrayList<>();
                    for (int k = 0; k < vodJson.length(); k++) {
                        JSONObject c = vodJson.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        if (Arrays.asList(filterCategories).contains(c.getString("category_name").toUpperCase())) {
                            map.put("category_id", c.getString("category_id"));
                            map.put("category_name", c.getString("category_name"));
                            map.put("parent_id", c.getString("parent_id"));
                            vodCategories.add(map);
                        }
                    }
                    // Keeps vodJson in the same row order as vodCategories, so click positions
                    // index the right category.
                    vodJson = new JSONArray(vodCategories);
                } else {
                    vodCategories = new ArrayList<>();
                    for (int i3 = 0; i3 < vodJson.length(); i3++) {
                        HashMap<String, String> map2= new HashMap<>();
                        JSONObject c2 = vodJson.getJSONObject(i3);
                        HashMap<String, String> map1 = new HashMap<>();
                        map1.put("category_id", c2.getString("category_id"));
                        map1.put("category_name", c2.getString("category_name"));
                        map1.put("parent_id", c2.getString("parent_id"));
                        vodCategories.add(map1);
                    }
                    vodJson = new JSONArray(vodCategories);
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            return null;
        }

        /**
         * Moves the chain on to Series before binding the VOD list; the Series task does not touch
         * the VOD fields.
         */
        protected void showVodList(Void result) {
            super.onPostExecute(result);
            currentSection = "Series";
            new FilterLoadTask().execute();

            VodCategoryAdapter adapter = new VodCategoryAdapter(context, vodCategories);
            vodList.setAdapter(adapter);
            vodList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ImageView lockIcon = (ImageView) view.findViewById(R.id.img_lock);
                    try {
                        // Row position maps directly to vodJson because both lists come from the
                        // same filtered rows.
                        JSONObject obj = vodJson.getJSONObject(position);
                        // Lock state for VOD categories is stored under the "VOD" tag, separately
                        // from TV and Series locks for the same id.
                        if (lockStore.getLockState(obj.getString("category_id"), "VOD").equals("yes")) {
                            lockStore.removeLock(obj.getString("category_id"), "VOD");
                            lockIcon.setVisibility(View.INVISIBLE);
                            return;
                        }
                        lockStore.addLock(obj.getString("category_id"), "VOD");
                        lockIcon.setVisibility(View.VISIBLE);
                        // Redraws visible rows so every row reflects the newly added lock.
                        vodList.invalidateViews();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private class SeriesCategoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadSeries(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showSeriesList(result);
        }

        /**
         * Same steps as loadTv, applied to Series categories; the filter used is the one fetched
         * with t=Series.
         */
        protected Void loadSeries(Void... params) {
            seriesJson = null;
            seriesJson = new JSONArray();
            seriesItems.clear();
            seriesItems = categoryStore.getSeriesCategories();
            categoryMaps = new ArrayList<>();
            for (int i = 0; i < seriesItems.size(); i++) {
                HashMap<String, String> categories = new HashMap<>();
                categories.put("category_id", seriesItems.get(i).getCategoryId());
                categories.put("category_name", seriesItems.get(i).getCategoryName());
                categories.put("parent_id", seriesItems.get(i).getParentId());
                categoryMaps.add(categories);
            }
            seriesJson = new JSONArray(categoryMaps);
            try {
                // Allow-list filter on upper-cased names when status is "Yes"; any other status
                // copies every Series category.
                if (filterStatus.equals("Yes")) {
                    seriesCategories = new ArrayList<>();
                    for (int k = 0; k < seriesJson.length(); k++) {
                        JSONObject c = seriesJson.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        if (Arrays.asList(filterCategories).contains(c.getString("category_name").toUpperCase())) {
                            map.put("category_id", c.getString("category_id"));
                            map.put("category_name", c.getString("category_name"));
                            map.put("parent_id", c.getString("parent_id"));
                            seriesCategories.add(map);
                        }
                    }
                    // Keeps seriesJson aligned with the adapter rows for the click handler below.
                    seriesJson = new JSONArray(seriesCategories);
                } else {
                    seriesCategories = new ArrayList<>();
                    for (int i3 = 0; i3 < seriesJson.length(); i3++) {
                        HashMap<String, String> map2= new HashMap<>();
                        JSONObject c2 = seriesJson.getJSONObject(i3);
                        HashMap<String, String> map1 = new HashMap<>();
                        map1.put("category_id", c2.getString("category_id"));
                        map1.put("category_name", c2.getString("category_name"));
                        map1.put("parent_id", c2.getString("parent_id"));
                        seriesCategories.add(map1);
                    }
                    seriesJson = new JSONArray(seriesCategories);
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            return null;
        }

        /**
         * Last step of the chain. It hides the progress bar and sets the section to "none" without
         * starting another FilterLoadTask, so no further loads run.
         */
        protected void showSeriesList(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.INVISIBLE);
            currentSection = "none";
            SeriesCategoryAdapter adapter = new SeriesCategoryAdapter(context, seriesCategories);
            seriesList.setAdapter(adapter);
            seriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ImageView lockIcon = (ImageView) view.findViewById(R.id.img_lock);
                    try {
                        // The adapter position indexes seriesJson, which holds the same rows as
                        // seriesCategories.
                        JSONObject obj = seriesJson.getJSONObject(position);
                        // Series locks are stored under the "SERIES" tag. A category already
                        // marked "yes" is unlocked; otherwise it is locked.
                        if (lockStore.getLockState(obj.getString("category_id"), "SERIES").equals("yes")) {
                            lockStore.removeLock(obj.getString("category_id"), "SERIES");
                            lockIcon.setVisibility(View.INVISIBLE);
                            return;
                        }
                        lockStore.addLock(obj.getString("category_id"), "SERIES");
                        lockIcon.setVisibility(View.VISIBLE);
                        // Redraws visible rows so every row reflects the newly added lock.
                        seriesList.invalidateViews();
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
            });
        }
    }
}
