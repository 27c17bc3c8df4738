/*
 * Runs as a scheduled job that refreshes the stored live, VOD and series catalog and the TV guide
 * from the account's server. onStartJob hands the checks to a worker thread, which looks at the
 * channel count, the shared Config.syncStatus flag and the download stamps in preferences before
 * starting a chain of AsyncTasks. Each task fetches one player_api.php action, or the xmltv.php
 * file, and its onPostExecute starts the next task: live channels, live categories, VOD streams,
 * VOD categories, series, series categories, then the guide. The guide task writes the stamps and
 * calls jobFinished, and a failed live-channel fetch ends the chain early in the same way.
 */
package com.synolix.xciptw.util;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.synolix.xciptw.model.Account;
import com.synolix.xciptw.model.Category;
import com.synolix.xciptw.model.CategoryItem;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.epg.EpgLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JobService needs API 21 (LOLLIPOP), and the annotation states that requirement.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class EPGJobService extends JobService {

    /**
     * Set in syncEpgIfDue. The task callbacks read it, so no task may run before that method has
     * been called.
     */
    SharedPreferences prefs;
    AccountStore accountStore = new AccountStore(this);
    Account credentials;
    CategoryDatabase database = new CategoryDatabase(this);

    /**
     * Value reported to the system from onStartJob and onStopJob. It stays true while a chain is
     * pending and is set to false wherever jobFinished is called.
     */
    boolean running = false;
    /**
     * Set by onStopJob and read only once, before the chain starts. Tasks that have already
     * started keep going.
     */
    boolean cancelled = false;
    /**
     * Tells syncEpgIfDue that the tasks, not this method, will call jobFinished.
     */
    boolean chainStarted = false;
    /**
     * Kept so the task callbacks can report the job finished.
     */
    JobParameters jobParams;
    List<EpgLoader.EpgProgram> epgChannels = new ArrayList<>();
    List<EpgLoader.EpgProgram> epgPrograms = new ArrayList<>();

    /**
     * Static scratch data shared by the tasks and reset at the start of each fetch. The tasks are
     * chained, so only one of them uses it at a time.
     */
    static ArrayList<HashMap<String, String>> rows;

    private String lastDownloadTime;

    ArrayList<CategoryItem> liveStreams = new ArrayList<CategoryItem>();
    ArrayList<Category> categories = new ArrayList<Category>();
    SimpleDateFormat dateFormat;

    static JSONArray responseArray;
    static JSONArray epgCache;
    static JSONArray epgArray;

    List<String> categoryNames = new ArrayList<>();
    String statusText = "";

    /**
     * Returning true tells the system that the work goes on after this method returns. The worker
     * thread or a task calls jobFinished later.
     */
    @Override
    public boolean onStartJob(JobParameters params) {

        Log.d("XCIPTV_TAG", "Schedule Job started");
        running = true;
        runInBackground(params);
        return running;
    }

    /**
     * The preference and database checks run on a new thread rather than in onStartJob's own call.
     */
    private void runInBackground(final JobParameters params) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                syncEpgIfDue(params);
            }
        });
        t.start();
    }

    /**
     * Starts the chain only when the channel table is not empty, no other sync holds
     * Config.syncStatus, and a first manual EPG download has been recorded. In every case the job
     * is reported finished with no reschedule: at once when no chain starts, else when the chain
     * ends.
     */
    private void syncEpgIfDue(JobParameters params) {

        // Stays 0 if either stamp fails to parse. With epg_dl_to_db_time present, that value skips
        // the sync.
        int minutes = 0;
        jobParams = params;

        prefs = getSharedPreferences(Config.PACKAGE_NAME, MODE_PRIVATE);
        credentials = accountStore.getAccount();

        int chCount = database.getChannelCount();

        if (chCount > 0) {

            if (cancelled) {
                return;
            } else {

                if (Config.syncStatus == 0) {

                    if (prefs.contains("epg_manual_download")) {

                        if (prefs.contains("epg_dl_time")) {

                            try {

                                // This pattern must match the one used when epg_dl_time is written
                                // in onDownloadFinished, or the parse below fails.
                                dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                // Formatting the current time and parsing it back drops the
                                // milliseconds, so both dates share one-second precision.
                                lastDownloadTime = dateFormat.format(new Date());

                                Date date1 = dateFormat.parse(lastDownloadTime);
                                Date date2 = dateFormat.parse(prefs.getString("epg_dl_time", null));

                                // The stored stamp comes first and the current time second. A
                                // stamp seven hours earlier on the same day gives 420, which
                                // passes the six-hour check.
                                minutes = AppUtils.minutesBetween(date2, date1);

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if (prefs.contains("epg_dl_to_db_time")) {

                                // The threshold is 6 hours, in minutes.
                                if (minutes > 6 * 60) {

                                    // Claiming the shared flag before the first task starts blocks
                                    // another sync until the chain sets the flag back to 0.
                                    Config.syncStatus = 1;
                                    chainStarted = true;
                                    // LOAD THE EPG INFO
                                    new LiveChannelsTask().execute();

                                } else {
                                    Log.d("XCIPTV_TAG", "Skipping EPG Download. EPG Downloaded Less than 6 hrs ago.");
                                }

                            } else {

                                Config.syncStatus = 1;
                                chainStarted = true;
                                // EPG Downloaded Less than 6 hrs ago but DB not updated
                                new LiveChannelsTask().execute();
                                Log.d("XCIPTV_TAG", "EPG Downloaded Less than 6 hrs ago but DB not updated.");
                            }

                        } else {

                            Config.syncStatus = 1;
                            chainStarted = true;
                            // DOWNLOAD EPG INFO
                            new LiveChannelsTask().execute();
                        }

                    } else {
                        Log.d("XCIPTV_TAG", "First Manual EPG download not completed...");
                    }

                } else {
                    Log.d("XCIPTV_TAG", "Another Porcess is running...");
                }

            }

        } else {
            Log.d("XCIPTV_TAG", "TV Channels Database is empty...");
        }

        // Passing false means the job is not rescheduled. A started chain reports the job finished
        // itself when it ends, so the system keeps the process for it.
        if (!chainStarted) {
            running = false;
            jobFinished(params, false);
        }
    }

    /**
     * Passing and returning running asks for a reschedule only while work is pending. The tasks
     * already in flight are not cancelled here.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("XCIPTV_TAG", "Schedule Job cancelled before completion");
        cancelled = true;
        jobFinished(params, running);
        return running;
    }

    /**
     * Last task of the chain. It streams xmltv.php into epg.xml under the app's data directory,
     * then replaces the stored guide rows with what EpgLoader.load() returns.
     */
    public class EpgDownloadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job DownloadEPGXML Started");
        }

        @Override
        protected String doInBackground(Void... params) {

            // reset the cached arrays
            epgCache = null;
            epgCache = new JSONArray();
            epgArray = null;
            epgArray = new JSONArray();

            String epgUrl = UrlEncoder.decrypt(credentials.getServerUrl()) + "/xmltv.php?username="
                    + UrlEncoder.decrypt(credentials.getUsername()) + "&password="
                    + UrlEncoder.decrypt(credentials.getPassword());

            // Only the part before '?' is logged, so the username and password in the query string
            // stay out of the log.
            Log.d("XCIPTV_TAG", epgUrl.substring(0, epgUrl.indexOf('?')));

            int count;
            boolean failed = false;
            try {
                URL url = new URL(epgUrl);
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();
                // Length from the response header. It is the divisor of the progress percentage
                // below.
                int lengthOfEPGXML = urlConnection.getContentLength();
                InputStream input = url.openStream();

                File xmlFolder = new File("/data/data/" + Config.PACKAGE_NAME);
                if (!xmlFolder.exists()) {
                    xmlFolder.mkdir();
                }

                // Overwrites any earlier file at the path that AppUtils.deleteEpgFile removes.
                FileOutputStream output = new FileOutputStream(xmlFolder + "/epg.xml");

                byte data[] = new byte[1024];
                long total = 0;
                int progressInt = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Example: 512,000 of 1,024,000 bytes gives 50. progressInt records each new
                    // multiple of ten that is reached.
                    int progress = (int) total * 100 / lengthOfEPGXML;

                    if (progress % 10 == 0 && progressInt != progress) {

                        progressInt = progress;
                    }

                    // writing data to file
                    output.write(data, 0, count);
                }
                // closing streams
                input.close();
                output.close();

            } catch (FileNotFoundException fe) {
                fe.printStackTrace();
                failed = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                failed = true;
            }

            // The flag is released as soon as the download attempt ends, whether or not it failed,
            // and before the database load.
            Config.syncStatus = 0;

            // A failed download keeps the stored EPG rows and stamps nothing.
            if (failed) {
                return null;
            }

            EpgLoader.EpgData epgData = EpgLoader.load();

            // Existing EPG rows are replaced only by a complete download.
            database.clearEpg();
            database.insertEpg(epgData.programs);

            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job DownloadEPGXML Canceled");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                onDownloadFinished(s);
            }
            running = false;
            jobFinished(jobParams, false);
        }

        /**
         * Writes the current time to all three stamps, in the MM/dd/yyyy HH:mm:ss form that
         * syncEpgIfDue parses. Once epg_dl_to_db_time is present, the next run applies the
         * six-hour check.
         */
        protected void onDownloadFinished(String result) {

            Log.d("XCIPTV_TAG", "Schedule Job DownloadEPGXML Completed");
            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            lastDownloadTime = dateFormat.format(new Date());
            SharedPreferences.Editor Ed = prefs.edit();
            Ed.putString("tvvodseries_dl_time", lastDownloadTime);
            Ed.putString("epg_dl_time", lastDownloadTime);
            Ed.putString("epg_dl_to_db_time", lastDownloadTime);
            Ed.apply();
            Ed.commit();
            Log.d("XCIPTV_TAG", "=-=-=-=-=-=Schedule Job finished=-=-=-=-=-=");
            Config.syncStatus = 0;
        }
    }

    /**
     * Adds the categories from get_series_categories without clearing the stored ones first,
     * stamps tvvodseries_dl_time, then starts the guide download.
     */
    public class SeriesCategoriesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetCategoriesList Started");
        }

        @Override
        protected String doInBackground(Void... params) {

            rows = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();

            String url = UrlEncoder.decrypt(credentials.getServerUrl()) + "/player_api.php?username="
                    + UrlEncoder.decrypt(credentials.getUsername()) + "&password="
                    + UrlEncoder.decrypt(credentials.getPassword()) + "&action=get_series_categories";

            Log.d("XCIPTV_TAG", url.substring(0, url.indexOf('?')));

            String response = new HttpFetcher().fetch(url);

            // A parse error is only logged and the task still returns "result", so the chain moves
            // on to the next step.
            try {
                responseArray = new JSONArray(response);
                database.insertSeriesCategories(responseArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetCategoriesList Canceled");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            onSeriesCategoriesDone(s);
        }

        /**
         * tvvodseries_dl_time is stamped before the guide step, so it still records this refresh
         * if the guide download then fails.
         */
        protected void onSeriesCategoriesDone(String result) {

            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetCategoriesList Completed");
            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            lastDownloadTime = dateFormat.format(new Date());
            SharedPreferences.Editor Ed = prefs.edit();
            Ed.putString("tvvodseries_dl_time", lastDownloadTime);
            Ed.apply();
            Ed.commit();

            new EpgDownloadTask().execute();
        }
    }

    /**
     * Fetches the series list, replacing the stored series, then starts the series categories
     * task.
     */
    public class SeriesListTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetList Started");
        }

        @Override
        protected String doInBackground(Void... params) {

            rows = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();

            String url = UrlEncoder.decrypt(credentials.getServerUrl()) + "/player_api.php?username="
                    + UrlEncoder.decrypt(credentials.getUsername()) + "&password="
                    + UrlEncoder.decrypt(credentials.getPassword()) + "&action=get_series";

            Log.d("XCIPTV_TAG", url.substring(0, url.indexOf('?')));

            String response = new HttpFetcher().fetch(url);

            // Stored series are cleared only after the response parses as a JSON array, so a bad
            // response leaves them in place.
            try {
                responseArray = new JSONArray(response);
                database.clearSeries();
                database.insertSeries(responseArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetList Canceled");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            onSeriesListDone(s);
        }

        protected void onSeriesListDone(String result) {

            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetList Completed");
            new SeriesCategoriesTask().execute();
        }
    }

    /**
     * Inserts the VOD categories without clearing the stored ones, then starts the series list
     * task.
     */
    public class VodCategoriesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job VODGetCategoriesList Started");
        }

        @Override
        protected String doInBackground(Void... params) {

            rows = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();

            String url = UrlEncoder.decrypt(credentials.getServerUrl()) + "/player_api.php?username="
                    + UrlEncoder.decrypt(credentials.getUsername()) + "&password="
                    + UrlEncoder.decrypt(credentials.getPassword()) + "&action=get_vod_categories";

            Log.d("XCIPTV_TAG", url.substring(0, url.indexOf('?')));

            String response = new HttpFetcher().fetch(url);

            try {
                responseArray = new JSONArray(response);
                database.insertVodCategories(responseArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job VODGetCategoriesList Canceled");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            onVodCategoriesDone(s);
        }

        protected void onVodCategoriesDone(String result) {

            Log.d("XCIPTV_TAG", "Schedule Job VODGetCategoriesList Completed");
            new SeriesListTask().execute();
        }
    }

    /**
     * Fetches VOD streams, replacing the stored ones, then starts the VOD categories task.
     */
    public class VodListTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job VodGetList Started");
        }

        @Override
        protected String doInBackground(Void... params) {

            rows = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();

            String url = UrlEncoder.decrypt(credentials.getServerUrl()) + "/player_api.php?username="
                    + UrlEncoder.decrypt(credentials.getUsername()) + "&password="
                    + UrlEncoder.decrypt(credentials.getPassword()) + "&action=get_vod_streams";

            Log.d("XCIPTV_TAG", url.substring(0, url.indexOf('?')));

            String response = new HttpFetcher().fetch(url);

            // As with the series list, a response that does not parse leaves the stored VOD
            // streams in place.
            try {
                responseArray = new JSONArray(response);
                database.clearVodStreams();
                database.insertVodStreams(responseArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job VodGetList Canceled");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            onVodListDone(s);
        }

        protected void onVodListDone(String result) {

            Log.d("XCIPTV_TAG", "Schedule Job VodGetList Completed");
            new VodCategoriesTask().execute();
        }
    }

    /**
     * Inserts the categories from get_live_categories, then moves on to the VOD stream list.
     */
    public class LiveCategoriesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job TvGetCategoriesList Started");
        }

        @Override
        protected String doInBackground(Void... params) {

            rows = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();

            String url = UrlEncoder.decrypt(credentials.getServerUrl()) + "/player_api.php?username="
                    + UrlEncoder.decrypt(credentials.getUsername()) + "&password="
                    + UrlEncoder.decrypt(credentials.getPassword()) + "&action=get_live_categories";

            Log.d("XCIPTV_TAG", url.substring(0, url.indexOf('?')));

            String response = new HttpFetcher().fetch(url);

            try {
                responseArray = new JSONArray(response);
                database.insertLiveCategories(responseArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job TvGetCategoriesList Canceled");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            onLiveCategoriesDone(s);
        }

        protected void onLiveCategoriesDone(String result) {

            Log.d("XCIPTV_TAG", "Schedule Job TvGetCategoriesList Completed");
            new VodListTask().execute();
        }
    }

    /**
     * First task of the chain, started by syncEpgIfDue. It is the only task whose failure stops
     * the chain.
     */
    public class LiveChannelsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "=-=-=-=-=-=Scuedule Job Started=-=-=-=-=-=");
            Log.d("XCIPTV_TAG", "Schedule Job TvGetChannelsList Started");
        }

        @Override
        protected String doInBackground(Void... params) {

            rows = new ArrayList<HashMap<String, String>>();
            responseArray = new JSONArray();

            String url = UrlEncoder.decrypt(credentials.getServerUrl()) + "/player_api.php?username="
                    + UrlEncoder.decrypt(credentials.getUsername()) + "&password="
                    + UrlEncoder.decrypt(credentials.getPassword()) + "&action=get_live_streams";

            Log.d("XCIPTV_TAG", url.substring(0, url.indexOf('?')));

            String response = new HttpFetcher().fetch(url);

            // The stored streams are replaced only by a list that parses. Else this returns null
            // and the chain stops.
            try {
                responseArray = new JSONArray(response);
                database.clearLiveStreams();
                database.insertLiveStreams(responseArray);
                return "result";
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job TvGetChannelsList Canceled");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            onLiveChannelsDone(s);
        }

        protected void onLiveChannelsDone(String result) {

            // A failure here ends the run the same way the guide task does: it releases
            // Config.syncStatus and finishes the job without a reschedule.
            if (result == null) {
                Config.syncStatus = 0;
                running = false;
                jobFinished(jobParams, false);
                return;
            }
            new LiveCategoriesTask().execute();
            Log.d("XCIPTV_TAG", "Schedule Job TvGetChannelsList Completed");
        }
    }
}
