/*
 * Downloads the server's XMLTV TV guide into a local epg.xml file on a background task and records
 * when the download finished. onCreate claims the shared Config.backgroundTaskState flag, which is
 * 0 when free and 1 while an update screen runs. It then removes the stored epg_dl_time and starts
 * DownloadEpgTask; if the flag is already held, it shows a blocking dialog instead. The task
 * builds the guide URL from the decrypted account fields and streams the response to disk. It then
 * either reaches onPostExecute, which stores epg_dl_time, releases the flag and closes the screen,
 * or cancels itself on an I/O error so no time is stored. Back and Close also release the flag.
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
import android.widget.Toast;

import com.synolix.xciptw.R;
import com.synolix.xciptw.model.Account;
import com.synolix.xciptw.model.Category;
import com.synolix.xciptw.model.CategoryItem;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.epg.EpgLoader;
import com.synolix.xciptw.util.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * Keeps its views, account and flags in fields so the inner task's main-thread callbacks can
 * update them directly.
 */
public class UpdateLiveTVEPG extends Activity {
    /**
     * The field initializer runs at construction, so context is this activity; it serves the
     * preferences, the database helpers and the dialog inflater.
     */
    Context context = this;
    SharedPreferences prefs;
    AccountStore database;
    CategoryDatabase contentWriter;
    Account serverAccount;
    JSONArray categoryArray, streamArray;
    TextView tvStatusText, epgStatusText, infoText;
    Button cancelButton;
    ProgressBar progressBar;
    SimpleDateFormat dateFormat;
    private String lastUpdated;
    /**
     * onBackPressed compares this with equals("yes"); any other value makes the Back key do
     * nothing.
     */
    private  String backPressEnabled = "yes";
    /**
     * Stays null when onCreate finds the flag busy, which is why onBackPressed checks it before
     * cancelling.
     */
    DownloadEpgTask downloadTask = null;
    List<EpgLoader.EpgProgram> channelList = new ArrayList<>();
    List<EpgLoader.EpgProgram> programList = new ArrayList<>();
    ArrayList<CategoryItem> channelEntries = new ArrayList<>();
    ArrayList<Category> categoryEntries = new ArrayList<>();
    SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    String statusText = "";
    List<String> pendingNames = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_livetv_epg);
        prefs = context.getSharedPreferences(Config.PACKAGE_NAME, MODE_PRIVATE);
        database = new AccountStore(context);
        contentWriter = new CategoryDatabase(context);
        // This account supplies the encrypted server URL, username and password that the task
        // decrypts when it builds the guide URL.
        serverAccount = database.getAccount();

        dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        lastUpdated = dateFormat.format(new Date());

        tvStatusText = findViewById(R.id.txt_tv_status);
        epgStatusText = findViewById(R.id.txt_epg_status);
        infoText = findViewById(R.id.txt_info);
        cancelButton = findViewById(R.id.btn_cancel);

        progressBar = findViewById(R.id.progressBar);

        // The button starts disabled, so the screen cannot be closed through it until onCancelled
        // or onPostExecute enables it.
        progressBar.setVisibility(View.GONE);
        cancelButton.setEnabled(false);
        cancelButton.setText("Please Wait...");
        // The download starts only when no other update screen holds the flag; otherwise the
        // dialog below ends this screen without touching the flag.
        if (Config.backgroundTaskState == 0) {
            Config.backgroundTaskState = 1;
            SharedPreferences.Editor editor = prefs.edit();
            /* Remove EPG Download Time */
            if (prefs.contains("epg_dl_time")){
                // Removing the old time before the download means a failed run leaves no
                // epg_dl_time at all rather than a stale one.
                editor.remove("epg_dl_time").commit();
            }
            editor.apply();
            // execute() runs onPreExecute on the main thread before returning, then doInBackground
            // on a worker thread.
            downloadTask = new DownloadEpgTask();
            downloadTask.execute();
        } else {
            showDialog("Another Background Process is running please try again Later.");
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close is enabled only by onCancelled, because onPostExecute closes the screen
                // itself, so the run has already stopped when this resets the flag.
                Config.backgroundTaskState = 0;
                UpdateLiveTVEPG.this.finish();

            }
        });
    }

    private void showToast(String toast)
    {
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed(){
        // cancel(true) interrupts the worker thread and makes AsyncTask call onCancelled instead
        // of onPostExecute; the flag is then released before the screen closes.
        if(backPressEnabled.equals("yes")){
            if (downloadTask != null) {
                downloadTask.cancel(true);
            }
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
                // OK closes the whole screen, since nothing can start here while another process
                // holds the flag.
                UpdateLiveTVEPG.this.finish();

            }
        });
        dialog.show();
    }

    ////////// ------------------------------------ Download EPG With AsyncTask ------------------------------- //////////

    private class DownloadEpgTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            epgStatusText.setText("Updating...");
            infoText.setText("Now Updating TV Guide and Processing Program Data.");
            showToast("TV Guide Download Started");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            streamArray = null;
            streamArray = new JSONArray();
            categoryArray = null;
            categoryArray = new JSONArray();
            int count, lengthOfFile, lastPercent=0;

            // The guide URL is the decrypted server URL plus /xmltv.php, with the decrypted
            // username and password as query parameters. Because the string is built with
            // ?username=, the indexOf in the log line always finds it.
            String epgUrl = UrlEncoder.decrypt(serverAccount.getServerUrl())+"/xmltv.php?username="+UrlEncoder.decrypt(serverAccount.getUsername())+"&password="+UrlEncoder.decrypt(serverAccount.getPassword());
            // log the endpoint without credentials
            Log.d("XCIPTV_TAG", epgUrl.substring(0, epgUrl.indexOf("?username=")));
            try {
                URL url = new URL(epgUrl);
                URLConnection conection = url.openConnection();
                // The content length is read from this connection, while url.openStream below
                // opens a second connection that supplies the bytes.
                conection.connect();
                // getting file length
                lengthOfFile = conection.getContentLength();

                // input stream to read file
                InputStream input = url.openStream();

                // The file goes into the app's own data directory; mkdir creates only this last
                // folder. FileOutputStream then truncates any existing epg.xml, so each run
                // replaces the file.
                File outputDir = new File("/data/data/"+ Config.PACKAGE_NAME); // folder the EPG file is saved to
                if(!outputDir.exists()) {
                    outputDir.mkdir();
                }

                // Output stream to write file
                FileOutputStream output = new FileOutputStream(outputDir+"/epg.xml");

                // Copies in 1024-byte chunks. read returns how many bytes it filled, which may be
                // fewer than 1024, and -1 at end of stream, so each pass writes only count bytes.
                byte data[] = new byte[1024];

                long total = 0;  int percent=0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    percent = (int) total*100/lengthOfFile;
                    if (percent % 10 == 0 && lastPercent !=percent) {
                        lastPercent = percent;
                    }
                    // writing data to file
                    output.write(data, 0, count);
                }

                // closing streams
                input.close();
                output.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A failed download ends as cancelled, so no download time is stored.
                cancel(false);
            } catch (IOException e) {
                e.printStackTrace();
                // Any other I/O error, such as a failed connection or read, takes the same path.
                // cancel(false) only marks the task, and returning null then routes completion to
                // onCancelled.
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onCancelled() { //On cancel download epg
            // Runs after a back press or a failed download; it re-enables Close and the back key.
            Toast.makeText(getApplicationContext(), "asynctack cancelled.....", Toast.LENGTH_SHORT).show();
            // Close is enabled here because a cancelled run leaves this screen open, unlike a
            // completed one.
            cancelButton.setText("Close");
            cancelButton.setEnabled(true);
            backPressEnabled = "yes";
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            epgStatusText.setText("Completed!");
            showToast("TV Guide Download Completed!");
            progressBar.setVisibility(View.INVISIBLE);
            infoText.setText("Processing EPG Data.");
            //--- Update the downloaded time to share preference
            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            lastUpdated = dateFormat.format(new Date());
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("epg_dl_time", lastUpdated);
            // epg_manual_download is written only when absent, so it keeps the time of the first
            // completed download.
            if (!prefs.contains("epg_manual_download")){
                editor.putString("epg_manual_download", lastUpdated);
            }
            editor.apply();
            editor.commit();

            cancelButton.setText("Close");
            cancelButton.setEnabled(true);
            backPressEnabled = "yes";
            // The flag is released before finish, so another update screen can start as soon as
            // this one closes.
            Config.backgroundTaskState = 0;
            UpdateLiveTVEPG.this.finish();
            // finish() only schedules the close, so this log line still runs.
            Log.d("XCIPTV_TAG", "processPorgrammeData Completed");
        }


    }

}
