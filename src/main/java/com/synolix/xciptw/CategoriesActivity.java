/*
 * Builds the app's main menu screen, whose tiles open live TV, movies, series, catch-up, radio,
 * the programme guide and settings. onCreate sizes the tiles from the screen's pixel size, wires
 * click and focus listeners, restores the parental-lock state into Config, and then calls
 * checkStoragePermission. Once write-storage permission is granted, either at once or later
 * through onRequestPermissionsResult, applyStartupSettings runs. It hides tiles, reports the app's
 * connection to the server, starts content downloads whose stored timestamps are missing or stale,
 * schedules the periodic EPG job and refreshes the category filter list. The screen shares state
 * with the rest of the app through static Config fields and the private SharedPreferences file. A
 * "finish_alert" broadcast closes it.
 */
package com.synolix.xciptw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synolix.xciptw.model.Account;
import com.synolix.xciptw.model.Category;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.database.ApiClient;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.epg.EPGActivityXMLTV;
import com.synolix.xciptw.updatecontents.UpdateContents;
import com.synolix.xciptw.updatecontents.UpdateTvVodSeries;
import com.synolix.xciptw.util.Config;
import com.synolix.xciptw.util.EPGJobService;
import com.synolix.xciptw.util.HttpFetcher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesActivity extends Activity {
    /**
     * Held so that anonymous listeners and background tasks can use the activity as a Context
     * without writing CategoriesActivity.this.
     */
    Context context = this;

    /**
     * Whole-number ratio of densityDpi to the default density, computed with integer division: 320
     * dpi gives 2, and 240 dpi gives 1 because the fraction is dropped.
     */
    int screenDensity;
    /**
     * Raw pixel sizes captured once in onCreate; every focus listener re-derives tile sizes from
     * them, so the focused and unfocused sizes stay consistent with the initial layout.
     */
    int screenHeight, screenWidth;

    ImageButton tvButton, moviesButton, seriesButton, radioButton, settingsButton, catchupButton, epgButton;
    FrameLayout footerLayout;
    TextView versionText;
    ImageView footerLogo;

    /**
     * Replaced with a new empty list each time CategoryFilterTask runs; it is written from the
     * task's background thread.
     */
    ArrayList<HashMap<String, String>> filterList;
    ArrayList<Category> categoryList = new ArrayList<>();
    /**
     * Pattern "MM/dd/yyyy HH:mm:ss" is used both to write download stamps into preferences and to
     * parse them back, so stored stamps must keep this exact layout or the expiry checks hit
     * ParseException.
     */
    SimpleDateFormat dateFormat;
    /**
     * Snapshot of "now" taken in onCreate and used as the reference point for every expiry check;
     * CategoryFilterTask.onPostExecute overwrites it with its completion time.
     */
    private String currentTime;

    SharedPreferences prefs;

    AccountStore localDatabase;
    CategoryDatabase categoryDatabase;
    ApiClient apiClient;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired because
     * unregistering a receiver that was never registered throws.
     */
    private FinishReceiver finishReceiver;

    /**
     * Loaded once in onCreate; ConnectionInfoTask later reads its user id from a background
     * thread.
     */
    Account account;
    /**
     * Set to null just before the server's filter field is parsed, so if that parse throws it
     * stays null rather than empty.
     */
    JSONArray filterArray;
    /**
     * Holds the "status" string of the last filter response; it is stored but not checked anywhere
     * in this class.
     */
    private String filterStatus;

    // ------------------------------------------------------------------------------------------------------------- //
    // onCreate()
    // ------------------------------------------------------------------------------------------------------------- //
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);

        // A receiver registered on the activity stays active until onDestroy, including while
        // other screens are on top, so a "finish_alert" broadcast sent from elsewhere can close
        // this menu in the background.
        IntentFilter filter = new IntentFilter("finish_alert");
        finishReceiver = new FinishReceiver();
        registerReceiver(finishReceiver, filter);

        // Get Configuration Settings:
        prefs = context.getSharedPreferences(Config.PACKAGE_NAME, Context.MODE_PRIVATE);
        localDatabase = new AccountStore(context);
        categoryDatabase = new CategoryDatabase(context);
        apiClient = new ApiClient(context);
        // Read once here; later edits to the stored account are not seen by this activity until it
        // is recreated.
        account = localDatabase.getAccount();

        footerLogo = findViewById(R.id.img_foolter_logo);
        // The footer logo is hidden only when both flags are exactly "no"; if either differs, the
        // layout's own visibility is kept.
        if(Config.customBranding.equals("no") && Config.footerLogoFlag.equals("no")) {
            footerLogo.setVisibility(View.GONE);
        }

        settingsButton = findViewById(R.id.btn_settings_ct);
        epgButton = findViewById(R.id.btn_epg_ct);
        tvButton = findViewById(R.id.btn_tv_ct);
        moviesButton = findViewById(R.id.btn_movies_ct);
        seriesButton = findViewById(R.id.btn_series_ct);
        radioButton = findViewById(R.id.btn_radio_ct);
        catchupButton = findViewById(R.id.btn_vod_ct);
        versionText = findViewById(R.id.txt_version);
        versionText.setText(Config.appVersion);
        footerLayout = findViewById(R.id.layout_footer);

        HorizontalScrollView horizontalScrollView = findViewById(R.id.scroll_hr_ct);

        // Screen size Information
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Values are in physical pixels for the current orientation, so the tile sizes below
        // follow whichever side is currently wider or taller.
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        // Stored for reference only within this class; none of the size calculations below use it.
        screenDensity = dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;

        // Change the size of Category Button according to the screen size and adjust accordingly
        // Main Logo:
        int imgSize = screenHeight / 9;
        ImageView logo = findViewById(R.id.img_logo);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) logo.getLayoutParams();
        params.height = imgSize;
        params.width = imgSize;
        logo.setLayoutParams(params);

        // LIVE TV:
        LinearLayout.LayoutParams tvBtnParams = (LinearLayout.LayoutParams) tvButton.getLayoutParams();
        // Width is divided by 5 in integer arithmetic before scaling by 0.85. For example, 1920 /
        // 5 = 384, and 384 * 0.85 = 326.4, cast to 326. Focus later grows the tile to the full
        // 384.
        tvBtnParams.height = (int) ((screenWidth / 5) * 0.85);
        tvBtnParams.width = (int) ((screenWidth / 5) * 0.85);
        tvButton.setLayoutParams(tvBtnParams);

        // EPG:
        LinearLayout.LayoutParams epgBtnParam = (LinearLayout.LayoutParams) epgButton.getLayoutParams();
        epgBtnParam.height = (int) ((screenWidth / 5) * 0.85);
        epgBtnParam.width = (int) ((screenWidth / 5) * 0.85);
        epgButton.setLayoutParams(epgBtnParam);

        // VOD:
        LinearLayout.LayoutParams vodBtnParams = (LinearLayout.LayoutParams) moviesButton.getLayoutParams();
        vodBtnParams.height = (int) ((screenWidth / 5) * 0.85);
        vodBtnParams.width = (int) ((screenWidth / 5) * 0.85);
        moviesButton.setLayoutParams(vodBtnParams);

        // SERIES:
        LinearLayout.LayoutParams seriesBtnParams = (LinearLayout.LayoutParams) seriesButton.getLayoutParams();
        seriesBtnParams.height = (int) ((screenWidth / 5) * 0.85);
        seriesBtnParams.width = (int) ((screenWidth / 5) * 0.85);
        seriesButton.setLayoutParams(seriesBtnParams);

        // Adjust height of footer layout:
        FrameLayout.LayoutParams footerParam = (FrameLayout.LayoutParams) footerLayout.getLayoutParams();
        // Footer height is screen height divided by 6.75; for example, 1080 / 6.75 gives 160
        // pixels.
        footerParam.height = (int) (screenHeight / 6.75);
        footerLayout.setLayoutParams(footerParam);

        // RADIO:
        LinearLayout.LayoutParams radioBtnParams = (LinearLayout.LayoutParams) radioButton.getLayoutParams();
        // Second-row tiles scale from height instead of width; for example, 1080 / 8.25 = 130.9,
        // and * 0.85 = 111.3, cast to 111. Focus grows them to 130.
        radioBtnParams.height = (int) ((screenHeight / 8.25) * 0.85);
        radioBtnParams.width = (int) ((screenHeight / 8.25) * 0.85);
        radioButton.setLayoutParams(radioBtnParams);

        // CATCHUP:
        LinearLayout.LayoutParams catchupBtnParams = (LinearLayout.LayoutParams) catchupButton.getLayoutParams();
        catchupBtnParams.height = (int) ((screenHeight / 8.25) * 0.85);
        catchupBtnParams.width = (int) ((screenHeight / 8.25) * 0.85);
        catchupButton.setLayoutParams(catchupBtnParams);

        // Settings:
        LinearLayout.LayoutParams settingsBtnParams = (LinearLayout.LayoutParams) settingsButton.getLayoutParams();
        settingsBtnParams.height = (int) ((screenHeight / 8.25) * 0.85);
        settingsBtnParams.width = (int) ((screenHeight / 8.25) * 0.85);
        settingsButton.setLayoutParams(settingsBtnParams);

        // Current Time:
        dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        // Taken once per onCreate, so the stamp is formatted and parsed back through the same
        // pattern; parsing drops milliseconds, which the day-based comparisons do not need.
        currentTime = dateFormat.format(new Date());

        tvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission is checked again on every click rather than trusted from startup, so
                // revoking it in system settings blocks navigation on the next tap.
                if (Config.hasStoragePermission(context)) {
                    // Config.STREAM_TYPE is a static shared with the rest of the app and must be
                    // set before startActivity, because the target screen is given no extra in the
                    // Intent.
                    Config.STREAM_TYPE = "TV";
                    // Live TV, movies and series reset the remembered category to the first one;
                    // catch-up and radio leave the previous value in place.
                    Config.selectedCategoryPosition = 0;
                    Intent ctChannelListActivity = new Intent(CategoriesActivity.this, ChannelListActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, if an instance of the target is already in the
                    // task, the activities above it are removed instead of stacking a duplicate.
                    ctChannelListActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(ctChannelListActivity);
                } else {
                    showMessageDialog("You need to allow" + Config.appName + "write permission on your device for Image and file caching. Go to Apps --> Permissions.");
                }
            }
        });
        tvButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The focused size is the full fifth of the width, and losing focus restores
                // exactly the 85% value set in onCreate, so repeated focus changes never drift.
                if (hasFocus) {
                    // Focused, we increase the height and width of the view:
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvButton.getLayoutParams();
                    layoutParams.height = (screenWidth / 5);
                    layoutParams.width = (screenWidth / 5);
                    tvButton.setLayoutParams(layoutParams);
                } else {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvButton.getLayoutParams();
                    layoutParams.height = (int) ((screenWidth / 5) * 0.85);
                    layoutParams.width = (int) ((screenWidth / 5) * 0.85);
                    tvButton.setLayoutParams(layoutParams);
                }
            }
        });

        moviesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Config.hasStoragePermission(context)) {
                    Config.STREAM_TYPE = "VOD";
                    Config.selectedCategoryPosition = 0;
                    Intent ctChannelListActivity = new Intent(CategoriesActivity.this, ChannelListActivity.class);
                    ctChannelListActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(ctChannelListActivity);
                } else {
                    showMessageDialog("You need to allow" + Config.appName + "write permission on your device for Image and file caching. Go to Apps --> Permissions.");
                }
            }
        });
        moviesButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focused, we increase the height and width of the view:
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) moviesButton.getLayoutParams();
                    layoutParams.height = (screenWidth / 5);
                    layoutParams.width = (screenWidth / 5);
                    moviesButton.setLayoutParams(layoutParams);
                } else {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) moviesButton.getLayoutParams();
                    layoutParams.height = (int) ((screenWidth / 5) * 0.85);
                    layoutParams.width = (int) ((screenWidth / 5) * 0.85);
                    moviesButton.setLayoutParams(layoutParams);
                }
            }
        });

        seriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Config.hasStoragePermission(context)) {
                    Config.STREAM_TYPE = "SERIES";
                    Config.selectedCategoryPosition = 0;
                    Intent ctChannelListActivity = new Intent(CategoriesActivity.this, ChannelListActivity.class);
                    ctChannelListActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(ctChannelListActivity);
                } else {
                    showMessageDialog("You need to allow" + Config.appName + "write permission on your device for Image and file caching. Go to Apps --> Permissions.");
                }
            }
        });
        seriesButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focused, we increase the height and width of the view:
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) seriesButton.getLayoutParams();
                    layoutParams.height = (screenWidth / 5);
                    layoutParams.width = (screenWidth / 5);
                    seriesButton.setLayoutParams(layoutParams);
                } else {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) seriesButton.getLayoutParams();
                    layoutParams.height = (int) ((screenWidth / 5) * 0.85);
                    layoutParams.width = (int) ((screenWidth / 5) * 0.85);
                    seriesButton.setLayoutParams(layoutParams);
                }
            }
        });

        catchupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Config.hasStoragePermission(context)) {
                    // Unlike the first three tiles, this one does not touch
                    // Config.selectedCategoryPosition.
                    Config.STREAM_TYPE = "CATCHUP";
                    Intent ctChannelListActivity = new Intent(CategoriesActivity.this, ChannelListActivity.class);
                    ctChannelListActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(ctChannelListActivity);
                } else {
                    showMessageDialog("You need to allow" + Config.appName + "write permission on your device for Image and file caching. Go to Apps --> Permissions.");
                }

            }
        });
        catchupButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focused, we increase the height and width of the view:
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) catchupButton.getLayoutParams();
                    // Focus uses the undivided height ratio, so on a 1080-pixel-high screen the
                    // tile grows from 111 to 130.
                    layoutParams.height = (int) (screenHeight / 8.25);
                    layoutParams.width = (int) (screenHeight / 8.25);
                    catchupButton.setLayoutParams(layoutParams);
                } else {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) catchupButton.getLayoutParams();
                    layoutParams.height = (int) ((screenHeight / 8.25) * 0.85);
                    layoutParams.width = (int) ((screenHeight / 8.25) * 0.85);
                    catchupButton.setLayoutParams(layoutParams);
                }
            }
        });

        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Config.hasStoragePermission(context)) {
                    Config.STREAM_TYPE = "RADIO";
                    Intent ctChannelListActivity = new Intent(CategoriesActivity.this, ChannelListActivity.class);
                    ctChannelListActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(ctChannelListActivity);
                } else {
                    showMessageDialog("You need to allow" + Config.appName + "write permission on your device for Image and file caching. Go to Apps --> Permissions.");
                }
            }
        });
        radioButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focused, we increase the height and width of the view:
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) radioButton.getLayoutParams();
                    layoutParams.height = (int) (screenHeight / 8.25);
                    layoutParams.width = (int) (screenHeight / 8.25);
                    radioButton.setLayoutParams(layoutParams);
                } else {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) radioButton.getLayoutParams();
                    layoutParams.height = (int) ((screenHeight / 8.25) * 0.85);
                    layoutParams.width = (int) ((screenHeight / 8.25) * 0.85);
                    radioButton.setLayoutParams(layoutParams);
                }
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Config.hasStoragePermission(context)) {
                    // Settings does not change Config.STREAM_TYPE, so whatever the last content
                    // tile set remains in effect.
                    Intent ctSettingsActivity = new Intent(CategoriesActivity.this, SettingsMenuActivity.class);
                    ctSettingsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(ctSettingsActivity);
                } else {
                    showMessageDialog("You need to allow" + Config.appName + "write permission on your device for Image and file caching. Go to Apps --> Permissions.");
                }
            }
        });
        settingsButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focused, we increase the height and width of the view:
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) settingsButton.getLayoutParams();
                    layoutParams.height = (int) (screenHeight / 8.25);
                    layoutParams.width = (int) (screenHeight / 8.25);
                    settingsButton.setLayoutParams(layoutParams);
                } else {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) settingsButton.getLayoutParams();
                    layoutParams.height = (int) ((screenHeight / 8.25) * 0.85);
                    layoutParams.width = (int) ((screenHeight / 8.25) * 0.85);
                    settingsButton.setLayoutParams(layoutParams);
                }
            }
        });

        epgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Config.hasStoragePermission(context)) {
                    // The guide is forced to the "TV" stream type before opening, overriding a
                    // previous movies or series choice.
                    Config.STREAM_TYPE = "TV";
                    Intent epgIntent = new Intent(CategoriesActivity.this, EPGActivityXMLTV.class);
                    epgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(epgIntent);
                } else {
                    showMessageDialog("You need to allow" + Config.appName + "write permission on your device for Image and file caching. Go to Apps --> Permissions.");
                }
            }
        });
        epgButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focused, we increase the height and width of the view:
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) epgButton.getLayoutParams();
                    layoutParams.height = (screenWidth / 5);
                    layoutParams.width = (screenWidth / 5);
                    epgButton.setLayoutParams(layoutParams);
                } else {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) epgButton.getLayoutParams();
                    layoutParams.height = (int) ((screenWidth / 5) * 0.85);
                    layoutParams.width = (int) ((screenWidth/ 5) * 0.85);
                    epgButton.setLayoutParams(layoutParams);
                }
            }
        });

        // ------------------------------------------------------------------------------------------------------------- //
        // Check the parental control status and set the lock state to locked / unlocked.
        // ------------------------------------------------------------------------------------------------------------- //
        if (!prefs.contains("pc_lock")) {
            // On first launch, "no" is written so the key exists afterwards; the branch below then
            // reads it on every later start.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pc_lock", "no");
            editor.apply();
            editor.commit();
            Config.PARENTAL_LOCK = "unlokced";
        } else {
            // Only the exact value "no" unlocks; any other stored string, such as "yes", leaves
            // the lock engaged.
            if(prefs.getString("pc_lock", null).equals("no")){
                Config.PARENTAL_LOCK = "unlokced";
            } else {
                Config.PARENTAL_LOCK = "locked";
            }
        }

        // Without the key, Config.parentalPassword keeps whatever value it already had.
        if (prefs.contains("parental_contorl")) {
            Config.parentalPassword = prefs.getString("parental_contorl", null);
        }

        // If permission is already granted, applyStartupSettings runs inside this call, before
        // Config.setFlag. Otherwise setFlag runs first and the startup settings wait for
        // onRequestPermissionsResult.
        checkStoragePermission();
        Config.setFlag(context,"no");
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // Apply saved settings:
    // ------------------------------------------------------------------------------------------------------------- //
    private void applyStartupSettings() {

        // ------------------------------------------------------------------------------------------------------------- //
        // Video Resize Mode:
        // ------------------------------------------------------------------------------------------------------------- //
        String resizeMode = "AR_ASPECT_FILL_PARENT";
        // The default string matches none of the branches below, so without a saved choice the
        // mode falls through to the final else.
        if(prefs.contains("video_resize")) {
            resizeMode = prefs.getString("video_resize", null);
        }
        // FILL, ZOOM and any unrecognised string all produce the same value, 3; only FIT,
        // FIXED_WIDTH and FIXED_HEIGHT select something different.
        if (resizeMode.equals("RESIZE_MODE_FILL")) {
            Config.RESIZE_MODE = 3;
        } else if (resizeMode.equals("RESIZE_MODE_FIT")) {
            Config.RESIZE_MODE = 0;
        } else if (resizeMode.equals("RESIZE_MODE_FIXED_WIDTH")) {
            Config.RESIZE_MODE = 5;
        } else if (resizeMode.equals("RESIZE_MODE_FIXED_HEIGHT")) {
            Config.RESIZE_MODE = 4;
        } else if (resizeMode.equals("RESIZE_MODE_ZOOM")) {
            Config.RESIZE_MODE = 3;
        } else {
            Config.RESIZE_MODE = 3;
        }


        // A tile is hidden only when its key holds exactly "No" with that capitalisation; this
        // method never makes a tile visible. The settings tile has no such key and is always
        // shown.
        if(prefs.getString("btn_live", null).equals("No")) {
            tvButton.setVisibility(View.GONE);
        }
        if(prefs.getString("btn_epg", null).equals("No")) {
            epgButton.setVisibility(View.GONE);
        }
        if(prefs.getString("btn_vod", null).equals("No")) {
            moviesButton.setVisibility(View.GONE);
        }
        if(prefs.getString("btn_series", null).equals("No")) {
            seriesButton.setVisibility(View.GONE);
        }
        if(prefs.getString("btn_radio", null).equals("No")) {
            radioButton.setVisibility(View.GONE);
        }
        if(prefs.getString("btn_catchup", null).equals("No")) {
            catchupButton.setVisibility(View.GONE);
        }
        // A hidden button takes its word (the view beside it in the same box) with it.
        for (ImageButton button : new ImageButton[]{tvButton, epgButton, moviesButton, seriesButton, radioButton, catchupButton}) {
            ((View) button.getParent()).setVisibility(button.getVisibility());
        }

        // ------------------------------------------------------------------------------------------------------------- //
        // Send connection info of the App to the server
        // ------------------------------------------------------------------------------------------------------------- //
        new ConnectionInfoTask().execute();

        // ------------------------------------------------------------------------------------------------------------- //
        // Check if downloaded TV / VOD / Series data is available. If not available / expired - download fresh data
        // ------------------------------------------------------------------------------------------------------------- //
        if (prefs.contains("tvvodseries_dl_time")) {
            // A stamp exists, so the stamp's age decides whether to refresh. Note that the
            // connection report above is fired before this and runs in parallel with any download
            // started here.
            checkTvVodSeriesUpdate();
        } else {
            // ------------------------------------------------------------------------------------------------------------- //
            // If not available - download fresh data
            // ------------------------------------------------------------------------------------------------------------- //
            Intent startDownload = new Intent(this, UpdateContents.class);
            // With no stamp at all, the broader UpdateContents screen is opened instead of the
            // TV/VOD/series-only updater used for stale data.
            startActivity(startDownload);
        }

        Log.d("XCIPTV_TAG", "Stream Fromat ---" + prefs.getString("streamFormat", null));


        // ------------------------------------------------------------------------------------------------------------- //
        // Schedule Job for EPG data download at the time interval:
        // ------------------------------------------------------------------------------------------------------------- //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop, JobScheduler does not exist, so no background guide refresh is
            // scheduled on those devices.
            scheduleEpgJob();
        }

        // ------------------------------------------------------------------------------------------------------------- //
        // Check if the category filter list was downloaded and trigger download task:
        // ------------------------------------------------------------------------------------------------------------- //
        if (prefs.contains("cat_filter_dl_time")) {
            // ------------------------------------------------------------------------------------------------------------- //
            // If expired - download fresh data
            // ------------------------------------------------------------------------------------------------------------- //
            Date currentDateAndTime = null, storedDateAndTime = null;
            try {
                // Parsing the snapshot back gives a Date at second precision to compare against
                // the stored stamp.
                currentDateAndTime = dateFormat.parse(currentTime);
                storedDateAndTime = dateFormat.parse(prefs.getString("cat_filter_dl_time", null));
            } catch (ParseException e) {
                e.printStackTrace();

            }
            // A refresh is started only when the stamp is more than 30 days old and custom
            // branding is off, so branded builds fetch the filter list once and then keep it.
            int differenceDates = Config.dayDifference(storedDateAndTime, currentDateAndTime);
            if (differenceDates > 30 && Config.customBranding.equals("no")) {
                // The task is started without waiting; its onPostExecute writes the new stamp when
                // it finishes.
                new CategoryFilterTask().execute();
            }
        } else {
            // If not available - download fresh data:
            new CategoryFilterTask().execute();
        }
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // checkTvVodSeriesUpdate()
    // ------------------------------------------------------------------------------------------------------------- //
    private void checkTvVodSeriesUpdate() {
        // The key is tested again here, so this method also works when called without a stored
        // stamp; in that case it opens the updater unconditionally.
        if (prefs.contains("tvvodseries_dl_time")) {
            // ------------------------------------------------------------------------------------------------------------- //
            // If expired - download fresh data
            // ------------------------------------------------------------------------------------------------------------- //
            int differenceDates = 0;
            Date currentDateAndTime, storedDateAndTime;
            try {
                // If either date fails to parse, differenceDates stays 0 and no download is
                // started.
                currentDateAndTime = dateFormat.parse(currentTime);
                storedDateAndTime = dateFormat.parse(prefs.getString("tvvodseries_dl_time", null));
                differenceDates = Config.dayDifference(storedDateAndTime, currentDateAndTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The data is refreshed only after a full week has passed: a stamp 7 days old gives 7
            // > 6 and opens the updater, while 6 days does not.
            if (differenceDates > 6) {
                // The updater is opened as a separate activity on top of this menu, rather than
                // run as a background task.
                Intent startTvVodSeriesDownload = new Intent(this, UpdateTvVodSeries.class);
                startActivity(startTvVodSeriesDownload);
            }
        } else {
            // ------------------------------------------------------------------------------------------------------------- //
            // If not available - download fresh data
            // ------------------------------------------------------------------------------------------------------------- //
            Intent startDownload = new Intent(this, UpdateTvVodSeries.class);
            startActivity(startDownload);
        }
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // onResume()
    // ------------------------------------------------------------------------------------------------------------- //
    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is re-checked here; the tile visibility and download checks run only through the
        // onCreate permission path, so returning to this screen does not repeat them.
        Log.v("XCIPTV_TAG","CategoriesActivity-onResume()...");
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // scheduleEpgJob()
    // ------------------------------------------------------------------------------------------------------------- //
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void scheduleEpgJob() {
        // EPGJobService - starts the job:
        ComponentName componentName = new ComponentName(this, EPGJobService.class);
        // The job uses a fixed id, 123, so each call replaces the previously scheduled job of that
        // id instead of adding another. It runs only while charging with any network, survives
        // reboot, and repeats every 900000 ms.
        JobInfo jobInfo = new JobInfo.Builder(123, componentName)
                .setRequiresCharging(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(15 * 60 * 1000) // Every 15 minutes
                .build();
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The result is only logged; a failed schedule is not retried.
        int resultCode = jobScheduler.schedule(jobInfo);
        if (resultCode == JobScheduler.RESULT_SUCCESS) {
            Log.d("XCIPTV_TAG", "Job scheduled");
        } else {
            Log.d("XCIPTV_TAG", "Job scheduling failed");
        }
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // checkStoragePermission()
    // ------------------------------------------------------------------------------------------------------------- //
    private void checkStoragePermission() {
        // Runtime permissions apply from API 23; below that, the permission is granted at install
        // time and the settings apply immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("ContentValues","Permission is granted2");
                applyStartupSettings();
            } else {
                Log.v("ContentValues","Permission is revoked2");
                // The request is asynchronous, and the answer arrives in
                // onRequestPermissionsResult with the same code, 2.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v("ContentValues","Permission is granted2");
            applyStartupSettings();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This activity requests permission with code 2; code 3 is handled identically, and any
        // other code is ignored.
        switch (requestCode) {
            case 2: {
                Log.d("XCIPTV_TAG", "External storage2");
                // If the user denies permission, or the result array is empty because the request
                // was interrupted, applyStartupSettings is not run for this instance, so hiding
                // tiles, downloads and job scheduling are all skipped.
                if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    Log.v("XCIPTV_TAG","Permission: "+permissions[0]+ "was "+grantResults[0]);
                    applyStartupSettings();
                }
                break;
            }
            case 3: {
                Log.d("XCIPTV_TAG", "External storage1");
                if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    Log.v("XCIPTV_TAG","Permission: "+permissions[0]+ "was "+grantResults[0]);
                    applyStartupSettings();
                }
                break;
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // showMessageDialog()
    // ------------------------------------------------------------------------------------------------------------- //
    private void showMessageDialog(String message) {
        final Button btn_Yes;
        TextView messageText;

        final LayoutInflater factory = LayoutInflater.from(context);
        // The layout is inflated without a parent and supplies both the message text and the
        // single button.
        final View textEntryView = factory.inflate(R.layout.xcip_dialog_single_btn, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // The window background is replaced before the custom view is set, so the layout draws
        // over this colour instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        dialog.setView(textEntryView);

        messageText = textEntryView.findViewById(R.id.txt_title_xd);
        btn_Yes = textEntryView.findViewById(R.id.button_yes);
        messageText.setText(message);

        btn_Yes.setText("OK");
        // The button's only action is to close the dialog; the caller gets no callback.
        btn_Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    // ------------------------------------------------------------------------------------------------------------- //
    // onDestroy()
    // ------------------------------------------------------------------------------------------------------------- //
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This removes the receiver registered in onCreate, so broadcasts are no longer delivered
        // to a destroyed activity.
        unregisterReceiver(finishReceiver);
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // FinishReceiver() - finish this activity when the "finish_alert" broadcast is received
    // ------------------------------------------------------------------------------------------------------------- //
    class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("FirstReceiver", "FirstReceiver");
            String action = intent.getAction();
            // The IntentFilter already limits delivery to this action; the comparison repeats that
            // check before the outer activity is finished.
            if (action.equals("finish_alert")){
                CategoriesActivity.this.finish();
            }
        }
    }


    // ------------------------------------------------------------------------------------------------------------- //
    // 1. CategoryFilterTask from Asynctask
    // ------------------------------------------------------------------------------------------------------------- //
    private class CategoryFilterTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // These activity fields are reassigned on the worker thread, so code on the UI thread
            // can see them change while the task runs.
            filterList = new ArrayList<>();
            filterArray = new JSONArray();
            StringBuilder sb = new StringBuilder();

            // The request URL is Config.API_URL followed by ApiIPTV.php with tag gfilter_n, the
            // stored customerid as userid, the stored appid as aid, and the key as l. Only the key
            // goes through Config.encodeParam; the other values are appended as stored.
            sb.append(Config.API_URL);
            sb.append("ApiIPTV.php");
            sb.append("?tag=");
            sb.append("gfilter_n");
            sb.append("&userid=");
            sb.append(prefs.getString("customerid", null));
            sb.append("&aid=");
            sb.append(prefs.getString("appid", null));
            sb.append("&");
            sb.append("l");
            sb.append("=");
            sb.append(Config.encodeParam(Config.appKey));

            String fetchURL = sb.toString();
            Log.d("XCIPTV_TAG",fetchURL);

            // This fetch blocks, which is why it sits in doInBackground and not on the UI thread.
            String jsonStr1 = new HttpFetcher().fetch(fetchURL);
            try {
                JSONObject jsonObject = new JSONObject(jsonStr1);
                filterStatus = jsonObject.getString("status");

                filterArray = null;
                // The "filter" field is read as a string and parsed again; getString also returns
                // the text of an embedded array, so both forms are parsed the same way.
                filterArray = new JSONArray(jsonObject.getString("filter"));

                // Saving is reached only when both fields parsed; any JSONException skips it and
                // leaves the earlier stored filters in place.
                apiClient.saveFilters(filterArray);

            }catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // onPostExecute runs on the UI thread whether or not the download parsed, so the stamp
            // is renewed in both cases and also resets the shared currentTime snapshot.
            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            currentTime = dateFormat.format(new Date());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("cat_filter_dl_time", currentTime);
            editor.apply();
            editor.commit();

            Log.d("XCIPTV_TAG", "-----Completed - Filter Category Download");
        }
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // 2. ConnectionInfoTask
    // ------------------------------------------------------------------------------------------------------------- //
    private class ConnectionInfoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            JSONObject jsonObject = new JSONObject();

            PackageInfo pInfo = null;
            try {
                // The app's own installed package is looked up, and its versionName is reported to
                // the server.
                pInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
            String appVer = pInfo.versionName;

            StringBuilder sb = new StringBuilder();

            // The query sends tag conn, appid, version as the app name joined to the version name
            // with "-", device_type Android, customerid, and the account's user id.
            sb.append(Config.API_URL);
            sb.append("ApiIPTV.php");
            sb.append("?tag=");
            sb.append("conn");
            sb.append("&");
            sb.append("appid");
            sb.append("=");
            sb.append(prefs.getString("appid", null));
            sb.append("&");
            sb.append("version");
            sb.append("=");
            sb.append(Config.appName);
            sb.append("-");
            sb.append(appVer);
            sb.append("&");
            sb.append("device_type");
            sb.append("=");
            sb.append("Android");
            sb.append("&");
            sb.append("customerid");
            sb.append("=");
            sb.append(prefs.getString("customerid", null));
            sb.append("&");
            sb.append("userid");
            sb.append("=");
            // The stored user id is passed through UrlEncoder.decrypt before being placed in the
            // query.
            sb.append(UrlEncoder.decrypt(account.getUserId()));

            String connectionURL = sb.toString();
            // Only spaces are escaped, each becoming %20; other characters in the values go into
            // the URL unchanged.
            connectionURL = connectionURL.replaceAll(" ", "%20");
            Log.d("XCIPTV_TAG",connectionURL);

            String jsonStr = new HttpFetcher().fetch(connectionURL);
            try {
                jsonObject = new JSONObject(jsonStr);

                // The server's reply is only logged: "1" counts as success, and anything else as
                // failure. Nothing in the app state changes either way.
                String success = jsonObject.getString("success");
                if(success.equals("1")) {
                    Log.d("XCIPTV_TAG", "-----Update Info Success--------");
                } else {
                    Log.d("XCIPTV_TAG", "-----Update Info Failed --------");
                }

            }catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }


}
