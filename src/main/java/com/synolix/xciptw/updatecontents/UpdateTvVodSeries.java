/*
 * Refreshes the local live TV, VOD and series tables from the server's player_api.php endpoint by
 * running six AsyncTasks in a fixed chain. Each task is started from the previous one's
 * onPostExecute, in this order: live streams, live categories, VOD streams, VOD categories,
 * series, series categories. The first task clears all tables before any fetch. Each step fetches
 * the JSON array for one action and hands it to CategoryDatabase for insertion. onCreate claims
 * the shared Config.backgroundTaskState flag and turns Back off; the last task turns Back on,
 * releases the flag and stores tvvodseries_dl_time.
 */
package com.synolix.xciptw.updatecontents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolix.xciptw.R;
import com.synolix.xciptw.model.Account;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.util.Config;
import com.synolix.xciptw.util.HttpFetcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * All six inner tasks share these fields: they read the account and write the status views from
 * their main-thread callbacks.
 */
public class UpdateTvVodSeries extends Activity {
    Context context = this;
    SharedPreferences prefs;
    AccountStore database;
    CategoryDatabase contentWriter;
    Account serverAccount;
    /**
     * Every task reassigns resultList and responseArray at the start of its background work; since
     * each task starts only after the previous one ends, no two use them at once.
     */
    ArrayList<HashMap<String, String>> resultList;
    public JSONArray responseArray;
    TextView tvStatusText, vodStatusText, seriesStatusText, infoText;
    Button cancelButton;
    ProgressBar progressBar;
    SimpleDateFormat dateFormat;
    /**
     * Set once in onCreate, so the stored tvvodseries_dl_time marks when the update started, not
     * when the last task finished.
     */
    private  String lastUpdated;
    /**
     * onCreate sets this to "no" when it starts the chain and SeriesCategoriesTask sets it back to
     * "yes"; Back does nothing in between.
     */
    private  String backPressEnabled = "yes";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_tv_vods_series);
        prefs = context.getSharedPreferences(Config.PACKAGE_NAME, MODE_PRIVATE);
        database = new AccountStore(context);
        contentWriter = new CategoryDatabase(context);
        // This account supplies the encrypted server URL, username and password that every task
        // decrypts to build its request.
        serverAccount = database.getAccount();

        dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        lastUpdated = dateFormat.format(new Date());

        tvStatusText = findViewById(R.id.txt_tv_status);
        vodStatusText = findViewById(R.id.txt_vod_status);
        seriesStatusText = findViewById(R.id.txt_series_status);
        infoText = findViewById(R.id.txt_info);
        cancelButton = findViewById(R.id.btn_cancel);

        progressBar = findViewById(R.id.progressBar);

        progressBar.setVisibility(View.GONE);
        // The button stays disabled until SeriesCategoriesTask enables it at the end of the chain.
        cancelButton.setEnabled(false);
        cancelButton.setText("Please Wait...");
        // The chain starts only when no other update screen holds the flag; otherwise the dialog
        // ends this screen and leaves the flag alone.
        if (Config.backgroundTaskState == 0) {
            if (prefs.contains("tvvodseries_dl_time")) {
                SharedPreferences.Editor editor = prefs.edit();
                // Removing the old time first means an update that never reaches the last task
                // leaves no tvvodseries_dl_time.
                editor.remove("tvvodseries_dl_time").commit();
                /* removed log date*/
                editor.apply();
            }
            // The flag stays at 1 until SeriesCategoriesTask.onPostExecute resets it; back is off
            // until then, so no second run starts while this one still writes.
            Config.backgroundTaskState = 1;
            backPressEnabled = "no";
            // Only the first task is started here; each task's onPostExecute starts the next.
            new LiveStreamsTask().execute();
        } else {
            showDialog("Another Background Process is running please try again Later.");
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close is enabled only after the last task has released the flag, so this just
                // closes the screen.
                UpdateTvVodSeries.this.finish();

            }
        });
    }

    @Override
    public void onBackPressed(){
        if(backPressEnabled.equals("yes")){
            // Back is on only when no chain of this screen runs, so the flag is free to release.
            Config.backgroundTaskState = 0;
            this.finish();
        }
    }

    private void showDialog(String msg) {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.xcip_dialog_single_btn, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // A semi-transparent black window background dims the screen behind the dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
        dialog.setView(promptsView);
        // Only OK closes it, which leaves the flag to the process that holds it.
        dialog.setCancelable(false);

        TextView dialogText = (TextView) promptsView.findViewById(R.id.txt_title_xd);
        dialogText.setText(msg);

        Button button_yes = promptsView.findViewById(R.id.button_yes);
        button_yes.setText("OK");
        button_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // OK closes the whole screen, since no update can run here while another process
                // holds the flag.
                UpdateTvVodSeries.this.finish();

            }
        });
        dialog.show();
    }

    /**
     * First link of the chain: it wipes every table before fetching, so all later steps insert
     * into empty tables.
     */
    public class LiveStreamsTask extends AsyncTask<Void, Void, Long>  {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // clearAllTables runs on the main thread before any network call, so a later step
            // whose insert is skipped leaves its table empty.
            contentWriter.clearAllTables();
            tvStatusText.setText("Updating....");
            progressBar.setVisibility(View.VISIBLE);
            infoText.setText("Now Updating Live TV Channels. Please wait...");
        }

        @Override
        protected Long doInBackground(Void... params) {
            resultList = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();
            // Every step builds the same player_api.php URL from the decrypted account fields and
            // differs only in the action parameter, here get_live_streams.
            String url = UrlEncoder.decrypt(serverAccount.getServerUrl())+"/player_api.php?username="+UrlEncoder.decrypt(serverAccount.getUsername())+"&password="+UrlEncoder.decrypt(serverAccount.getPassword())+"&action=get_live_streams";
            // log the endpoint without credentials
            Log.d("XCIPTV_TAG", url.substring(0, url.indexOf("?username=")));
            String response = new HttpFetcher().fetch(url);
            // If the response does not parse as a JSON array, the insert is skipped, the error is
            // only printed, and onPostExecute still starts the next step.
            try {
                responseArray = new JSONArray(response);
                contentWriter.insertLiveStreams(responseArray);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            tvStatusText.setText("Completed!");
            Log.d("XCIPTV_TAG", "-----Completed - All Live Streams added to Local Databse");
            // Starting the next task from here, on the main thread after this one ends, is what
            // keeps the six steps in order.
            new LiveCategoriesTask().execute();
        }
    }

    /**
     * Second link: fetches the live categories and then starts the VOD streams step.
     */
    private class LiveCategoriesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            infoText.setText("Now Updating Live TV Categories. Please wait...");

        }

        @Override
        protected Void doInBackground(Void... voids) {
            resultList = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();
            // Same URL shape with action get_live_categories.
            String url = UrlEncoder.decrypt(serverAccount.getServerUrl())+"/player_api.php?username="+UrlEncoder.decrypt(serverAccount.getUsername())+"&password="+UrlEncoder.decrypt(serverAccount.getPassword())+"&action=get_live_categories";
            // log the endpoint without credentials
            Log.d("XCIPTV_TAG", url.substring(0, url.indexOf("?username=")));
            String response = new HttpFetcher().fetch(url);
            try {
                responseArray = new JSONArray(response);
                // Runs only when the response parsed; on a parse failure the live category table
                // stays empty after the earlier wipe.
                contentWriter.insertLiveCategories(responseArray);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d("XCIPTV_TAG", "-----Completed - TV Categories added to Local Databse");
            new VodStreamsTask().execute();

        }

    }

    /**
     * Third link: marks VOD as updating and fetches the VOD streams.
     */
    private class VodStreamsTask extends AsyncTask<Void, Void, Long> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            vodStatusText.setText("Updating...");
            infoText.setText("Now Updating VODs. Please wait...");
        }

        @Override
        protected Long doInBackground(Void... voids) {
            resultList = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();
            // Same URL shape with action get_vod_streams.
            String url = UrlEncoder.decrypt(serverAccount.getServerUrl())+"/player_api.php?username="+UrlEncoder.decrypt(serverAccount.getUsername())+"&password="+UrlEncoder.decrypt(serverAccount.getPassword())+"&action=get_vod_streams";
            // log the endpoint without credentials
            Log.d("XCIPTV_TAG", url.substring(0, url.indexOf("?username=")));
            String response = new HttpFetcher().fetch(url);
            try {
                responseArray = new JSONArray(response);
                contentWriter.insertVodStreams(responseArray);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // execute() only starts the next task, so the log line after it still runs at once.
            new VodCategoriesTask().execute();
            Log.d("XCIPTV_TAG", "-----Completed - All VOD Streams added to Local Databse");
        }
    }

    /**
     * Fourth link: fetches the VOD categories and then starts the series step.
     */
    private class VodCategoriesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            infoText.setText("Now Updating VOD Categories. Please wait...");

        }

        @Override
        protected Void doInBackground(Void... voids) {
            resultList = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();
            // Same URL shape with action get_vod_categories.
            String url = UrlEncoder.decrypt(serverAccount.getServerUrl())+"/player_api.php?username="+UrlEncoder.decrypt(serverAccount.getUsername())+"&password="+UrlEncoder.decrypt(serverAccount.getPassword())+"&action=get_vod_categories";
            // log the endpoint without credentials
            Log.d("XCIPTV_TAG", url.substring(0, url.indexOf("?username=")));
            String response = new HttpFetcher().fetch(url);
            try {
                responseArray = new JSONArray(response);
                contentWriter.insertVodCategories(responseArray);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The VOD status reads Completed only after both VOD steps, even though the series
            // step has already been started.
            new SeriesStreamsTask().execute();
            vodStatusText.setText("Completed!");
            Log.d("XCIPTV_TAG", "-----Completed - All VOD Categoires added to Local Databse");
        }
    }

    /**
     * Fifth link: marks series as updating and fetches the series list.
     */
    private class SeriesStreamsTask extends AsyncTask<Void, Void, Long> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            seriesStatusText.setText("Updating...");
            infoText.setText("Now Updating Series. Please wait...");
        }

        @Override
        protected Long doInBackground(Void... voids) {
            resultList = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();
            // Same URL shape with action get_series.
            String url = UrlEncoder.decrypt(serverAccount.getServerUrl())+"/player_api.php?username="+UrlEncoder.decrypt(serverAccount.getUsername())+"&password="+UrlEncoder.decrypt(serverAccount.getPassword())+"&action=get_series";
            // log the endpoint without credentials
            Log.d("XCIPTV_TAG", url.substring(0, url.indexOf("?username=")));
            String response = new HttpFetcher().fetch(url);
            try {
                responseArray = new JSONArray(response);
                contentWriter.insertSeries(responseArray);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            Log.d("XCIPTV_TAG", "-----Completed - All Series Categoires added to Local Databse");
            new SeriesCategoriesTask().execute();
        }
    }

    /**
     * Last link: its onPostExecute ends the whole update and releases the shared flag.
     */
    private class SeriesCategoriesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            infoText.setText("Now Updating Sereis Categories. Please wait...");

        }

        @Override
        protected Void doInBackground(Void... voids) {
            resultList = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();
            // Same URL shape with action get_series_categories.
            String url = UrlEncoder.decrypt(serverAccount.getServerUrl())+"/player_api.php?username="+UrlEncoder.decrypt(serverAccount.getUsername())+"&password="+UrlEncoder.decrypt(serverAccount.getPassword())+"&action=get_series_categories";
            // log the endpoint without credentials
            Log.d("XCIPTV_TAG", url.substring(0, url.indexOf("?username=")));
            String response = new HttpFetcher().fetch(url);
            try {
                responseArray = new JSONArray(response);
                contentWriter.insertSeriesCategories(responseArray);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // End of the chain: hides the progress bar, turns Close and Back back on, and releases
            // the flag so another update screen can start.
            progressBar.setVisibility(View.GONE);
            seriesStatusText.setText("Completed!");
            infoText.setText("All Contents have been Updated!");
            cancelButton.setText("Close");
            cancelButton.setEnabled(true);
            backPressEnabled = "yes";
            Config.backgroundTaskState = 0;
            // lastUpdated still holds the time taken in onCreate, so the stored value marks when
            // the update began.
            SharedPreferences.Editor editor = prefs.edit();
            //--- Update the last loaded date
            editor.putString("tvvodseries_dl_time", lastUpdated);
            editor.apply();
            editor.commit();
            // finish() closes the screen right after the time is stored, so Close and Back matter
            // only for the moment before it goes.
            UpdateTvVodSeries.this.finish();
        }
    }


}
