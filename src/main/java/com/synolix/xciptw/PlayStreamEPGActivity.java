/*
 * Plays one live, radio, catch-up, VOD or series stream, either full screen or beside a channel
 * list and guide, using an IJK player view or an ExoPlayer instance as Config.WHICH_PLAYER and the
 * "whichplayer" preference decide. onCreate reads the intent extras and the shared Config state,
 * wires up buttons, D-pad keys and touch gestures, and starts IJK playback at once or leaves EXO
 * to playExo from onResume. It also launches background tasks for the channel list, the local EPG
 * file and server messages. viewMode "1" is the split layout of side list, guide and small player,
 * and "0" is full-screen playback; key, tap and category handlers branch on it, and
 * toggleChannelPanel switches it. Timed hides, the sleep check, announcement polling and the
 * seekbar refresh run on Handler and Runnable pairs, which cancelAllCallbacks removes on the
 * back-key exits, in onStop and in onDestroy.
 */
package com.synolix.xciptw;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.RandomTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.PlaybackParameters;
import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.epg.ChannelListAdapter;
import com.synolix.xciptw.epg.EpgLoader;
import com.synolix.xciptw.ijkplayer.listener.PlayerCallback;
import com.synolix.xciptw.ijkplayer.listener.PlayerReadyListener;
import com.synolix.xciptw.ijkplayer.xciptvPlayer;
import com.synolix.xciptw.util.Config;
import com.synolix.xciptw.util.HttpFetcher;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlayStreamEPGActivity extends Activity {

    /**
     * Used wherever a Context is needed: preferences, dialogs, the Volley queue, the ExoPlayer
     * builder and the data source factories. It is the activity itself, so dialogs built with it
     * attach to this window.
     */
    Context context = this;

    /**
     * Opened in onCreate under Config.PACKAGE_NAME. It holds the player choice, resize mode,
     * stream format, time shift, last volume, and the app and customer ids sent with server
     * requests.
     */
    SharedPreferences prefs;
    /**
     * Shared editor that the D-pad volume handlers use to persist "last_volume"; cycleResizeMode
     * opens its own editors instead. Each write made here is followed by commit, which writes
     * synchronously on the UI thread.
     */
    SharedPreferences.Editor prefsEditor;

    TextView epgChannelNameText, epgProgramTitleText, epgProgramTimeText, epgHeaderText, catNameText, fastForwardText;

    /**
     * Store and database helpers built in onCreate. credentials comes from
     * accountStore.getAccount(), and its server URL, username and password pass through
     * UrlEncoder.decrypt before they go into stream and API URLs. playbackPositionDb serves watch
     * positions, channel lists by category and favourite flags; seriesProgressDb is used only to
     * delete series progress once an episode is near its end.
     */
    com.synolix.xciptw.database.AccountStore accountStore;
    com.synolix.xciptw.database.CategoryDatabase playbackPositionDb;
    com.synolix.xciptw.database.ApiClient seriesProgressDb;
    com.synolix.xciptw.model.Account credentials;

    /**
     * Identity of the stream now playing. Channel changes from keys or from the list rewrite these
     * fields together before calling playIjk or playExo, and the EPG request and the saved watch
     * position are keyed by streamId.
     */
    public String channelName;
    public String streamId;
    public String streamUrl;
    public String selectedSource = null;
    /**
     * Set to "yes" when the channel row carries a direct_source URL that is played as given, and
     * "no" when the URL is built from the account credentials.
     */
    public String directSourceFlag;
    /**
     * "1" while the side channel list and EPG share the screen with a shrunken player, "0" while
     * the player fills the screen. onKeyUp, the gesture listener and the category switches all
     * branch on it; toggleChannelPanel flips it.
     */
    public String viewMode;
    private String programDesc;

    /**
     * channelMaps holds one string map per channel of the current category and backs the channel
     * list adapter; ChannelLoadTask rebuilds it. epgMaps holds the rows for an EPG list and is
     * replaced on every local or remote EPG load.
     */
    ArrayList<HashMap<String, String>> channelMaps, epgMaps;
    ArrayList<Object> pendingItems = new ArrayList<>();
    ArrayList<com.synolix.xciptw.model.Category> channels = new ArrayList<>();
    EpgListAdapter epgAdapter;
    /**
     * categoryNames and categoryIds are parallel arrays built from Config.CATEGORIES_JSON for TV
     * and FAV only, both indexed by categoryPosition. seriesTitles is filled only for SERIES,
     * upper-cased, with null left wherever an entry could not be read.
     */
    public String[] categoryNames, seriesTitles, categoryIds;

    ListView channelListView, epgListView, epgFocusedListView;
    FrameLayout playerViewHolder, sideListLayout, channelInfoLayout, epgHolder, playerTopLayer;
    FrameLayout announceLayout, infoLayout, audioVolumeLayout, videoVolumeLayout, mediaControlLayout;

    public float density;
    int screenHeight;
    int screenWidth;
    DisplayMetrics displayMetrics;
    /**
     * Index into channelsJson of the channel that is playing, first taken from the "position"
     * extra. The up and down keys move it by one, within 0 and channelsJson.length() - 1, and a
     * list click sets it to the clicked row.
     */
    int currentIndex;

    SeekBar audioSeekBar, videoVolumeSeekBar, videoSeekBar;
    TextView announceText, startTimeText, endTimeText, programNameText, programDescText;
    ProgressBar progressBar;
    ImageButton playButton, forwardButton, rewindButton, zoomButton, videoButton, audioButton, subButton, leftCatButton, rightCatButton;
    JSONObject messageJson, announcementJson;
    public String messageSuccess, messageText, messageId;
    /**
     * Time of the last stream start, in dateFormat. playIjk, playExo and the CANCEL button of the
     * sleep dialog write it, and checkSleepTime measures elapsed playing time from it.
     */
    public String lastPlayTime;
    /**
     * Announcement settings kept as the strings the server sends. announceInterval and
     * announceDisappear are minute counts that Integer.parseInt turns into delays, so a
     * non-numeric value from the server throws NumberFormatException when the next check or hide
     * is scheduled.
     */
    public String announceSuccess, announcementText, announcementStatus, announcementExpire, announceInterval, announceDisappear;
    JSONArray channelsJson, categoriesJson;

    private GestureDetector gestureDetector;
    SimpleDateFormat dateFormat;
    /**
     * When false, the seekbar updater still refreshes the time labels but stops moving the thumb,
     * so a seek position the user is choosing is not overwritten. resetHideTimer clears it, and
     * holdSeekbarUpdate sets it back after 10 seconds.
     */
    boolean seekbarFollowing = true;
    /**
     * Player state as a string. The EXO play button resumes only when it reads "paused", and the
     * ExoPlayer listener writes "buffering" or "playing".
     */
    public String playbackState = "stopped";
    int pendingSeek = 0;
    /**
     * ExoPlayer volume in the range 0 to 1. It is read from the player, stepped by 0.1 per key
     * press and mirrored on the seekbars as a percentage.
     */
    float volume;
    /**
     * Index of the shown category in categoryIds and categoryNames. onCreate sets it from the
     * position of Config.CAT_NAME among the names, and the category buttons and the left/right
     * keys move it by one.
     */
    int categoryPosition = 0;
    Button catUpDownButton;
    /**
     * Timer pairs: each Runnable is posted on the Handler that shares its role. Most schedulers
     * create a fresh Handler per call, so a task can only be removed through the handler stored
     * with it; cancelAllCallbacks removes them all.
     */
    Handler sleepCheckHandler, announceHandler, hideAnnounceHandler, seekbarHandler, announceRefreshHandler, seekHoldHandler;
    Handler catEpgHandler, audioVolumeHandler, videoVolumeHandler, hideControlsHandler, volumeHideHandler, longPressHandler;
    Runnable sleepCheckTask, announceTask, hideAnnounceTask, seekbarUpdater, announceRefreshTask, seekHoldTask, catEpgHideTask;
    Runnable audioVolumeHideTask, videoVolumeHideTask, hideControlsTask, volumeHideTask, longPressTask;

    /**
     * Only one of the two player views is used per run, chosen by Config.WHICH_PLAYER in onCreate;
     * the other is hidden with GONE.
     */
    private xciptvPlayer ijkPlayerView;//IJK
    private PlayerView playerView;//EXO
    //EXO
    private SimpleExoPlayer exoPlayer;
    /**
     * ExoPlayer state. playExo recreates the track selector, data source holder and window on each
     * call, and releasePlayer sets them back to null, so they are valid only while exoPlayer is
     * non-null.
     */
    private Timeline.Window timelineWindow;
    private TrackGroupArray lastTracks;
    private boolean playWhenReady;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectionParams;
    private DataSource.Factory dataSourceFactoryHolder;
    ExoTrackSelection.Factory trackSelectionFactory;
    /**
     * The media source last given to the player, and the looping wrapper around it that the source
     * and unexpected-error handlers prepare again.
     */
    MediaSource mediaSource;
    LoopingMediaSource loopingSource;
    /**
     * Shared by every instance of the activity; the static block below sets it to accept all
     * cookies.
     */
    private static final CookieManager cookieManager = new CookieManager();
    DefaultHttpDataSourceFactory dataSourceFactory;
    AudioManager audioManager;
    /**
     * Passed to the HTTP factory only when buildDataSourceFactory is called with true; both calls
     * in buildMediaSource pass false.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    DefaultRenderersFactory renderersFactory;
    /**
     * "yes" while a long-press seek loop repeats every second; the play button then stops the loop
     * instead of toggling playback.
     */
    private String longPressState = "no";
    /**
     * Saved watch position in milliseconds, read from playbackPositionDb for VOD and SERIES. A
     * value of 0 means no resume dialog is shown.
     */
    int resumePosition = 0;
    /**
     * Current entry of the 0 to 5 cycle walked by the zoom button. In IJK mode onCreate starts it
     * from Config.RESIZE_MODE.
     */
    int resizeMode = 0;
    /**
     * "yes" while catUpDownButton has focus, set by its focus listener, so the left and right keys
     * change category instead of volume.
     */
    private String catButtonFocused = "no";
    /**
     * Hour and minute offsets added to EPG times through Config.shiftTime. Both are 0 unless the
     * timeShiftHR and timeShiftMin preferences exist.
     */
    int timeShiftHour = 0;
    int timeShiftMinute = 0;
    /**
     * Set to "yes" by the renderer error handler just before it rebuilds the player, so the
     * rebuilt player skips the pause and the resume dialog once. playExo sets it back to "no" when
     * it finds a saved position.
     */
    private String rendererErrorFlag = "no";
    private String sourceRetried = "no";
    /**
     * epgPrograms receives the programs EpgLoadTask reads from the local EPG file, and stays empty
     * when that file is missing; loadLocalEpg scans it by channel id.
     */
    List<EpgLoader.EpgProgram> epgEntries = new ArrayList<>();
    List<Object> pendingEntries = new ArrayList<>();
    List<EpgLoader.EpgProgram> epgPrograms = new ArrayList<>();

    /**
     * Forwards every touch on the top layer to gestureDetector, whose PlayerGestureListener turns
     * taps into panel toggles or the display of the media controls.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    };

    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Configuration config = getResources().getConfiguration();
        // Font scale is forced to 1 before setContentView, so the layout inflates at the same text
        // size whatever the system font setting.
        applyFontScale(config);

        setContentView(R.layout.activity_play_stream_epg);
        // Private preferences under the package name. Keys read below include timeShiftHR,
        // whichplayer, video_resize, streamFormat and last_volume.
        prefs = context.getSharedPreferences(
                Config.PACKAGE_NAME, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        accountStore = new com.synolix.xciptw.database.AccountStore(this);
        playbackPositionDb = new com.synolix.xciptw.database.CategoryDatabase(this);
        seriesProgressDb = new com.synolix.xciptw.database.ApiClient(this);
        credentials = accountStore.getAccount();
        // Both time-shift values are stored as numeric strings. Only timeShiftHR is tested, so
        // timeShiftMin must exist alongside it, since Integer.parseInt(null) throws
        // NumberFormatException.
        if (prefs.contains("timeShiftHR")) {
            timeShiftHour = Integer.parseInt(prefs.getString("timeShiftHR", null));
            timeShiftMinute = Integer.parseInt(prefs.getString("timeShiftMin", null));
        }
        //display
        DisplayMetrics metrics = new DisplayMetrics();
        // Pixel size of the screen. layoutPanels and layoutMediaControls size the panels as
        // fractions of it.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        currentIndex = 0;
        // One minute until the first announcement check, turned below into 60000 * 1 ms.
        announceInterval = "1";
        // Until a fetch succeeds, no announcement or message is shown.
        announceSuccess = "0";
        announceDisappear = "1";
        messageSuccess = "0";

        gestureDetector = new GestureDetector(this, new PlayerGestureListener());
        // One format serves both lastPlayTime and the sleep check, so both sides of the time
        // difference parse the same way.
        dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Density converts the dp gaps in layoutPanels to pixels; for example, 24 dp at density
        // 1.5 is 36 px.
        density = getResources().getDisplayMetrics().density;

        epgChannelNameText = (TextView) findViewById(R.id.txt_epg_channel_name);
        epgProgramTitleText = (TextView) findViewById(R.id.txt_epg_programe_title);
        epgProgramTimeText = (TextView) findViewById(R.id.txt_epg_programe_time);
        epgHeaderText = (TextView) findViewById(R.id.txt_which_ch_epg);
        epgHeaderText.setVisibility(View.GONE);
        catNameText = (TextView) findViewById(R.id.txt_cat_name_player);
        catNameText.setText(Config.CAT_NAME.toUpperCase());
        fastForwardText = (TextView) findViewById(R.id.txt_fastforward);
        fastForwardText.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);
        audioSeekBar = (SeekBar) findViewById(R.id.seekBar_audio_volume);
        audioSeekBar.setMax(100);
        videoVolumeSeekBar = (SeekBar) findViewById(R.id.seekBar_video_volume);
        videoVolumeSeekBar.setMax(100);
        playerViewHolder = (FrameLayout) findViewById(R.id.layout_playerview_holder);
        channelInfoLayout = (FrameLayout) findViewById(R.id.layout_tv_channel_info);
        epgHolder = (FrameLayout) findViewById(R.id.layout_epg_holder);
        epgHolder.setVisibility(View.GONE);
        sideListLayout = (FrameLayout) findViewById(R.id.layout_side_list_player);
        playerTopLayer = (FrameLayout) findViewById(R.id.layout_player_top_layer);
        // The top layer takes touches and focus, so taps reach the gesture detector instead of the
        // player views beneath it.
        playerTopLayer.setOnTouchListener(touchListener);
        playerTopLayer.setFocusable(true);
        announceLayout = (FrameLayout) findViewById(R.id.layout_ann_player);
        audioVolumeLayout = (FrameLayout) findViewById(R.id.layout_seekbar_holder);
        audioVolumeLayout.setVisibility(View.GONE);
        videoVolumeLayout = (FrameLayout) findViewById(R.id.layout_seekbar_holder_video);
        videoVolumeLayout.setVisibility(View.GONE);
        announceText = (TextView) findViewById(R.id.txt_announce_player);
        // A TextView scrolls its marquee only while it is selected, so this keeps long
        // announcements moving.
        announceText.setSelected(true);
        channelListView = (ListView) findViewById(R.id.listview_ch);
        epgListView = (ListView) findViewById(R.id.listview_epg);
        epgFocusedListView = (ListView) findViewById(R.id.listview_epg_focused);
        epgFocusedListView.setVisibility(View.GONE);
        catUpDownButton = (Button) findViewById(R.id.btn_cat_up_down);

        playButton = (ImageButton) findViewById(R.id.btn_p_play);
        forwardButton = (ImageButton) findViewById(R.id.btn_p_forward);
        rewindButton = (ImageButton) findViewById(R.id.btn_p_rewind);
        zoomButton = (ImageButton) findViewById(R.id.btn_p_zoom);
        subButton = (ImageButton) findViewById(R.id.btn_p_sub);
        audioButton = (ImageButton) findViewById(R.id.btn_p_audio);
        videoButton = (ImageButton) findViewById(R.id.btn_p_video);

        leftCatButton = (ImageButton) findViewById(R.id.btn_left_cat);
        rightCatButton = (ImageButton) findViewById(R.id.btn_right_cat);

        // Only the category button takes D-pad focus. The arrow buttons beside it act on touch
        // alone, and while the category button is focused the left/right keys reach the same
        // category methods through onKeyUp.
        catUpDownButton.setFocusable(true);
        leftCatButton.setFocusable(false);
        rightCatButton.setFocusable(false);

        // Keeps catButtonFocused in step with focus, so that onKeyUp can tell whether left/right
        // should change the category.
        catUpDownButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    catButtonFocused = "yes";
                    Log.e("XCIPTV_TAG", "btn_cat_up_down focused");
                } else {
                    catButtonFocused = "no";
                    Log.e("XCIPTV_TAG", "btn_cat_up_down not focused");
                }
            }
        });

        infoLayout = (FrameLayout) findViewById(R.id.layout_info);
        mediaControlLayout = (FrameLayout) findViewById(R.id.layout_mediacontrol);
        startTimeText = (TextView) findViewById(R.id.txt_start_time);
        endTimeText = (TextView) findViewById(R.id.txt_end_time);
        programNameText = (TextView) findViewById(R.id.txt_program_name);
        programDescText = (TextView) findViewById(R.id.txt_program_desc);
        videoSeekBar = (SeekBar) findViewById(R.id.seekbar_video);

        // Playback starts at once, so the button opens showing the pause icon.
        playButton.setBackgroundResource(R.drawable.btn_player_pause);
        mediaControlLayout.setVisibility(View.GONE);

        FrameLayout.LayoutParams parami = (FrameLayout.LayoutParams) sideListLayout.getLayoutParams();
        // The side list takes 30% of the width, for example 576 px of a 1920 px screen.
        parami.width = (int) (screenWidth * 0.3);
        sideListLayout.setLayoutParams(parami);

        //get extras
        Bundle extras = getIntent().getExtras();
        channelName = extras.getString("name");
        streamUrl = extras.getString("streamurl");
        streamId = extras.getString("stream_id");
        directSourceFlag = extras.getString("direct_source");

        // VOD and SERIES play without the channel list and show the seek bar, times and play/seek
        // buttons. Live types keep those controls hidden.
        if (Config.STREAM_TYPE.equals("VOD") || Config.STREAM_TYPE.equals("SERIES")) {
            programDesc = extras.getString("program_desc");
            sideListLayout.setVisibility(View.GONE);
            showSeekControls();
        } else {
            hideSeekControls();
        }
        programNameText.setText(channelName);
        currentIndex = Integer.parseInt(extras.getString("position"));

        //Audio Manager
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // A saved "whichplayer" overrides Config.WHICH_PLAYER: "IJK" picks IJK and any other
        // stored value picks EXO. Without the key, the global value stays as it is.
        if (prefs.contains("whichplayer")) {
            if (prefs.getString("whichplayer", null).equals("IJK")) {
                Config.WHICH_PLAYER = "IJK";
            } else {
                //EXO
                Config.WHICH_PLAYER = "EXO";
            }
        }
        ijkPlayerView = (xciptvPlayer) findViewById(R.id.player);
        playerView = (PlayerView) findViewById(R.id.player_view);

        // IJK starts playing here. The EXO branch only configures the view; its player is built by
        // playExo from onResume, which the lifecycle runs after onCreate.
        if (Config.WHICH_PLAYER.equals("IJK")) {
            resizeMode = Config.RESIZE_MODE;
            playerView.setVisibility(View.GONE);
            ijkPlayerView.getControl().setMediaPlayerControl(null);
            setupIjkListeners();
            playIjk(streamUrl);
        } else {
            //EXO
            ijkPlayerView.setVisibility(View.GONE);

            playerView.setUseController(false);
            // Maps the saved resize name to an AspectRatioFrameLayout mode, falling back to FILL
            // for a missing or unknown name. playExo later applies Config.RESIZE_MODE to the same
            // view, so this setting lasts only until that call.
            String mode = "RESIZE_MODE_FILL";
            if (prefs.contains("video_resize")) {
                mode = prefs.getString("video_resize", null);
            }
            if (mode.equals("RESIZE_MODE_FILL")) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            } else if (mode.equals("RESIZE_MODE_FIT")) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            } else if (mode.equals("RESIZE_MODE_FIXED_WIDTH")) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
            } else if (mode.equals("RESIZE_MODE_FIXED_HEIGHT")) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
            } else if (mode.equals("RESIZE_MODE_ZOOM")) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            } else {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            }
        }

        // Picks the array the up/down keys and the list step through: live streams for TV and FAV,
        // and the shared streams array for RADIO, CATCHUP and SERIES. VOD leaves channelsJson
        // unset here, and for TV and FAV ChannelLoadTask later replaces it with the current
        // category's rows.
        if (Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {
            channelsJson = Config.LIVE_STREAMS_JSON;//tv and fav
        } else if (Config.STREAM_TYPE.equals("RADIO") || Config.STREAM_TYPE.equals("CATCHUP")) {
            channelsJson = Config.STREAMS_JSON;//radio and catchup
        } else if (Config.STREAM_TYPE.equals("SERIES")) {
            channelsJson = Config.STREAMS_JSON;//series
            // One upper-cased title per entry. A row without a title throws JSONException, which
            // is logged and leaves null at that index.
            seriesTitles = new String[channelsJson.length()];
            for (int i = 0; i < channelsJson.length(); i++) {
                JSONObject obj;
                try {
                    obj = channelsJson.getJSONObject(i);
                    seriesTitles[i] = obj.getString("title").toUpperCase();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The sleep check runs only for live TV and favourites: first after one minute, then every
        // five minutes, because each run reposts itself before checking.
        if (Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {
            sleepCheckHandler = new Handler();
            sleepCheckTask = new Runnable() {
                @Override
                public void run() {
                    sleepCheckHandler.postDelayed(sleepCheckTask, 300000);//5mins
                    Log.d("XCIPTV_TAG", "CheckPlayerHander Checking...");
                    checkSleepTime();
                }
            };
            sleepCheckHandler.postDelayed(sleepCheckTask, 60000);

            categoriesJson = Config.CATEGORIES_JSON;
            // Both arrays have one slot per category and are filled in step. A category missing
            // either key leaves nulls at its index.
            categoryIds = new String[categoriesJson.length()];
            categoryNames = new String[categoriesJson.length()];
            for (int i = 0; i < categoriesJson.length(); i++) {
                JSONObject obj;
                try {
                    obj = categoriesJson.getJSONObject(i);
                    categoryNames[i] = obj.getString("category_name");
                    categoryIds[i] = obj.getString("category_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // indexOf compares with equals, so Config.CAT_NAME must match a category name exactly,
            // letter case included.
            categoryPosition = Arrays.asList(categoryNames).indexOf(Config.CAT_NAME);
            Log.d("XCIPTV_TAG", "---------cat_position----------" + categoryPosition);
            Log.d("XCIPTV_TAG", "----------Config.CAT_NAME--------" + Config.CAT_NAME);
        }
        // Starts in the split layout; VOD and SERIES leave it further down through
        // toggleChannelPanel.
        layoutPanels();

        // Alpha 0 hides the banner but keeps its space; applyAnnouncement shows it again by
        // setting alpha to 1.
        announceLayout.setAlpha(0);

        announceHandler = new Handler();
        announceTask = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Announcement Checking...");
                new PlayStreamEPGActivity.AnnouncementTask().execute();
            }
        };
        // 60000 * 1 ms. After the first run, AnnouncementTask schedules each later check itself,
        // using the interval the server sent.
        announceHandler.postDelayed(announceTask, 60000 * Integer.parseInt(announceInterval));

        // Track choice goes through ExoPlayer's DefaultTrackSelector, so IJK runs hide the
        // subtitle, video and audio buttons.
        if (Config.WHICH_PLAYER.equals("EXO")) {
            subButton.setVisibility(View.VISIBLE);
            videoButton.setVisibility(View.VISIBLE);
            audioButton.setVisibility(View.VISIBLE);
        } else {
            subButton.setVisibility(View.GONE);
            videoButton.setVisibility(View.GONE);
            audioButton.setVisibility(View.GONE);
        }
        //EXO
        subButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetHideTimer();
                if (Config.WHICH_PLAYER.equals("EXO")) {
                    if (exoPlayer == null) {
                        return;
                    }
                    refreshTrackSelection();
                    mapTrackButtons();
                    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                    if (mappedTrackInfo != null) {
                        // No tag means no video or text renderer has tracks: no subtitles either.
                        int rendererIndex = v.getTag() == null ? 0 : (int) v.getTag();
                        if (rendererIndex == 0) {
                            showSingleButtonDialog("No Subtitles Available.");
                            return;
                        }
                        int rendererType = mappedTrackInfo.getRendererType(rendererIndex);
                        // Adaptive selection is offered for a video renderer, or for audio when
                        // the stream has no video tracks; a text renderer gets single choice only.
                        boolean allowAdaptiveSelections =
                                rendererType == C.TRACK_TYPE_VIDEO
                                        || (rendererType == C.TRACK_TYPE_AUDIO
                                        && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);
                        // The dialog writes the user's choice straight into trackSelector's
                        // parameters, and setShowDisableOption adds an entry that turns the
                        // renderer off.
                        TrackSelectionDialogBuilder dialogBuilder =
                                new TrackSelectionDialogBuilder(PlayStreamEPGActivity.this, channelName, trackSelector, rendererIndex);
                        dialogBuilder.setShowDisableOption(true);
                        dialogBuilder.setAllowAdaptiveSelections(allowAdaptiveSelections);
                        dialogBuilder.build().show();
                    }
                }
            }
        });

        //EXO
        videoButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetHideTimer();
                        // Same flow as the subtitle button, but for the renderer index that
                        // mapTrackButtons stored on this button for video.
                        if (Config.WHICH_PLAYER.equals("EXO")) {
                            if (exoPlayer == null) {
                                return;
                            }
                            refreshTrackSelection();
                            mapTrackButtons();
                            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                            // No tag means the stream has no video track to choose.
                            if (mappedTrackInfo != null && v.getTag() != null) {
                                int rendererIndex = (int) v.getTag();
                                int rendererType = mappedTrackInfo.getRendererType(rendererIndex);
                                boolean allowAdaptiveSelections =
                                        rendererType == C.TRACK_TYPE_VIDEO
                                                || (rendererType == C.TRACK_TYPE_AUDIO
                                                && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);
                                TrackSelectionDialogBuilder dialogBuilder =
                                        new TrackSelectionDialogBuilder(PlayStreamEPGActivity.this, channelName, trackSelector, rendererIndex);
                                dialogBuilder.setShowDisableOption(true);
                                dialogBuilder.setAllowAdaptiveSelections(allowAdaptiveSelections);
                                dialogBuilder.build().show();
                            }
                        }
                    }
                });

        //EXO
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetHideTimer();
                // Same flow again, for the audio renderer index stored on this button.
                if (Config.WHICH_PLAYER.equals("EXO")) {
                    if (exoPlayer == null) {
                        return;
                    }
                    refreshTrackSelection();
                    mapTrackButtons();
                    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                    // No tag means the stream has no audio track to choose.
                    if (mappedTrackInfo != null && v.getTag() != null) {
                        int rendererIndex = (int) v.getTag();
                        int rendererType = mappedTrackInfo.getRendererType(rendererIndex);
                        boolean allowAdaptiveSelections =
                                rendererType == C.TRACK_TYPE_VIDEO
                                        || (rendererType == C.TRACK_TYPE_AUDIO
                                        && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);
                        TrackSelectionDialogBuilder dialogBuilder =
                                new TrackSelectionDialogBuilder(PlayStreamEPGActivity.this, channelName, trackSelector, rendererIndex);
                        dialogBuilder.setShowDisableOption(true);
                        dialogBuilder.setAllowAdaptiveSelections(allowAdaptiveSelections);
                        dialogBuilder.build().show();
                    }
                }

            }
        });

        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetHideTimer();
                // Cycles on from the current field value; cycleResizeMode stores the next value
                // back and persists it.
                cycleResizeMode(resizeMode);
            }
        });

        // A short press seeks 30 seconds forward or back; both seek methods also restart the
        // control hide timer.
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekForward(30000);
            }
        });

        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBackward(30000);
            }
        });

        // A long press starts a loop that jumps 60 seconds every second, after a first delay of
        // one second. Any earlier loop is cancelled first, so two never run at once. The loop ends
        // through the play button, on reaching either end of the stream, or in cancelAllCallbacks.
        // Returning false leaves the long press unconsumed.
        forwardButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                cancelFastForward();
                //Start loop
                longPressHandler = new Handler();
                longPressHandler.postDelayed(longPressTask = new Runnable() {
                    @Override
                    public void run() {
                        longPressState = "yes";
                        Log.d("XCIPTV_TAG", "Long Press......");
                        fastForwardText.setText(">> Fast Forward is Active Press Play/Pause to Stop");
                        fastForwardText.setVisibility(View.VISIBLE);
                        //SEEK FORWARD BY 1mins
                        seekForward(60000);
                        longPressHandler.postDelayed(this, 1000);
                    }
                }, 1000);
                return false;
            }
        });

        // Mirror of the forward loop, stepping back 60 seconds each second.
        rewindButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                cancelFastForward();
                //Start loop
                longPressHandler = new Handler();
                longPressHandler.postDelayed(longPressTask = new Runnable() {
                    @Override
                    public void run() {
                        longPressState = "yes";
                        Log.d("XCIPTV_TAG", "Long Press......");
                        fastForwardText.setText("<< Fast Rewind is Active Press Play/Pause to Stop");
                        fastForwardText.setVisibility(View.VISIBLE);
                        //SEEK BACKWARD BY 1mins
                        seekBackward(60000);
                        longPressHandler.postDelayed(this, 1000);
                    }
                }, 1000);
                return false;
            }
        });

        // While a long-press loop runs, the button only stops the loop. Otherwise IJK asks the
        // view whether it is playing while EXO goes by playbackState, and focus returns to the
        // button so the D-pad stays on the controls.
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (longPressState.equals("yes")) {
                    cancelFastForward();
                } else {
                    resetHideTimer();
                    if (Config.WHICH_PLAYER.equals("IJK")) {
                        if (ijkPlayerView.isPlaying()) {
                            ijkPlayerView.pause();
                            playButton.setBackgroundResource(R.drawable.btn_player_play);
                        } else {
                            ijkPlayerView.start();
                            playButton.setBackgroundResource(R.drawable.btn_player_pause);
                        }
                    } else {//EXO
                        if (playbackState.equals("paused")) {
                            resumePlayer();
                            playbackState = "playing";
                            playButton.setBackgroundResource(R.drawable.btn_player_pause);
                        } else {
                            pausePlayer();
                            playbackState = "paused";
                            playButton.setBackgroundResource(R.drawable.btn_player_play);
                        }
                    }
                    playButton.requestFocus();
                }
            }
        });

        leftCatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectPreviousCategory();
            }
        });

        rightCatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectNextCategory();
            }
        });

        // Seekbar progress is in seconds. A seek happens only when tracking stops, and multiplies
        // by 1000; for example, progress 754 seeks to 754000 ms.
        videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (Config.WHICH_PLAYER.equals("IJK")) {
                    ijkPlayerView.seekTo(videoSeekBar.getProgress() * 1000);
                } else {//EXO
                    exoPlayer.seekTo((long) (videoSeekBar.getProgress() * 1000));
                }
                Log.d("XCIPTV_TAG", "----seekbar_video.getProgress()-----" + String.valueOf(videoSeekBar.getProgress() * 1000));
                resetHideTimer();//reset mediacontrol timer
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });

        // These listeners only log. Volume is set by the D-pad handlers in onKeyUp, which also
        // move the bars, so dragging a bar changes nothing.
        audioSeekBar.setFocusable(true);
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch-onProgressChanged");
            }
        });

        videoVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch-onProgressChanged");
            }
        });

        // Asks the server once per start for an important message; the dialog appears in
        // onPostExecute only when success is "1".
        new ImportantMessageTask().execute();//Startup

        // Live types load the local EPG file and the current category's channels in the background
        // and stay in split mode; the other types go full screen at once.
        if (Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {
            new PlayStreamEPGActivity.EpgLoadTask().execute();
            new PlayStreamEPGActivity.ChannelLoadTask().execute();
            viewMode = "1";
        } else {
            programNameText.setText(channelName);
            // viewMode is set to "0" before the toggle; toggleChannelPanel first calls
            // layoutMediaControls, which makes the player fill the screen.
            viewMode = "0";
            toggleChannelPanel();
        }
    }

    @Override
    public boolean onKeyUp(int key_code, KeyEvent key_event) {
        Log.i("XCIPTV_TAG", "Keycode: " + key_code);
        switch (key_code) {
            case KeyEvent.KEYCODE_DPAD_UP:
                Log.d("XCIPTV_TAG", String.valueOf(currentIndex));
                if (Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {
                    // Channels change by key only in full screen; in split mode, up/down move the
                    // list focus instead.
                    if (currentIndex > 0 && viewMode.equals("0")) {
                        currentIndex--;
                        try {
                            channelName = channelsJson.getJSONObject(currentIndex).getString("name");
                            streamId = channelsJson.getJSONObject(currentIndex).getString("stream_id");
                            // An empty direct_source means the URL is built from the account:
                            // server URL, "/live/", username, password, stream id and the
                            // "streamFormat" extension, for example
                            // <server>/live/<user>/<pass>/1234.ts when the format is "ts".
                            if (channelsJson.getJSONObject(currentIndex).getString("direct_source").equals("")) {
                                directSourceFlag = "no";
                                streamUrl = UrlEncoder.decrypt(credentials.getServerUrl())
                                        + "/live/" + UrlEncoder.decrypt(credentials.getUsername()) + "/" +
                                        UrlEncoder.decrypt(credentials.getPassword()) + "/" + streamId
                                        + "." + prefs.getString("streamFormat", null);
                            } else {
                                directSourceFlag = "yes";
                                streamUrl = channelsJson.getJSONObject(currentIndex).getString("direct_source");
                            }
                            // Starting the new stream also resets lastPlayTime and reloads the
                            // channel's short EPG through loadRemoteEpg.
                            if (Config.WHICH_PLAYER.equals("IJK")) {
                                playIjk(streamUrl);
                            } else {//EXO
                                playExo(streamUrl);
                            }
                            Toast.makeText(getApplicationContext(), channelName, -1).show();
                            programNameText.setText(channelName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (Config.STREAM_TYPE.equals("VOD") || Config.STREAM_TYPE.equals("SERIES")) {
                    // IJK raises the system music stream. EXO steps its own volume by 0.1 up to 1;
                    // the overlay shows even at the limit, and each step schedules a 6-second
                    // hide. For example, 0.5 becomes 0.6, the bar shows 60 and "60" is stored as
                    // last_volume, which playExo restores on the next start.
                    if (Config.WHICH_PLAYER.equals("IJK")) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                    } else {//EXO
                        volume = exoPlayer.getVolume();
                        videoVolumeSeekBar.setProgress((int) (volume * 100));
                        videoVolumeLayout.setVisibility(View.VISIBLE);
                        if (volume < 1) {
                            if (videoVolumeHideTask != null) {
                                videoVolumeHandler.removeCallbacks(videoVolumeHideTask);
                            }
                            scheduleVolumeHide();

                            volume = volume + 0.1f;
                            exoPlayer.setVolume(volume);
                            videoVolumeSeekBar.setProgress((int) (volume * 100));
                            prefsEditor.putString("last_volume", String.valueOf((int) (volume * 100)));
                            prefsEditor.commit();
                        }
                        Log.d("XCIPTV_TAG", String.valueOf(volume));
                    }
                }
                Log.d("XCIPTV_TAG", "UP button pressed");
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                Log.d("Current Position: ", String.valueOf(currentIndex));
                if (Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {
                    // Stops at the last row, so pressing down on the final channel does nothing.
                    if (currentIndex < channelsJson.length() - 1 && viewMode.equals("0")) {
                        currentIndex++;
                        try {
                            channelName = channelsJson.getJSONObject(currentIndex).getString("name");
                            streamId = channelsJson.getJSONObject(currentIndex).getString("stream_id");
                            if (channelsJson.getJSONObject(currentIndex).getString("direct_source").equals("")) {
                                directSourceFlag = "no";
                                streamUrl = UrlEncoder.decrypt(credentials.getServerUrl())
                                        + "/live/" + UrlEncoder.decrypt(credentials.getUsername()) + "/" +
                                        UrlEncoder.decrypt(credentials.getPassword()) + "/" + streamId
                                        + "." + prefs.getString("streamFormat", null);
                            } else {
                                directSourceFlag = "yes";
                                streamUrl = channelsJson.getJSONObject(currentIndex).getString("direct_source");
                            }
                            if (Config.WHICH_PLAYER.equals("IJK")) {
                                playIjk(streamUrl);
                            } else {//EXO
                                playExo(streamUrl);
                            }

                            Toast.makeText(getApplicationContext(), channelName, -1).show();
                            programNameText.setText(channelName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                } else if (Config.STREAM_TYPE.equals("VOD") || Config.STREAM_TYPE.equals("SERIES")) {
                    // Down lowers the volume by the same 0.1 step, only while it is above 0. The
                    // int cast truncates, so a volume of 0.35 would show and store 35.
                    if (Config.WHICH_PLAYER.equals("IJK")) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                    } else {//EXO
                        volume = exoPlayer.getVolume();
                        videoVolumeSeekBar.setProgress((int) (volume * 100));
                        videoVolumeLayout.setVisibility(View.VISIBLE);
                        if (volume > 0) {
                            if (videoVolumeHideTask != null) {
                                videoVolumeHandler.removeCallbacks(videoVolumeHideTask);
                            }
                            scheduleVolumeHide();

                            volume = volume - 0.1f;
                            exoPlayer.setVolume(volume);
                            videoVolumeSeekBar.setProgress((int) (volume * 100));
                            prefsEditor.putString("last_volume", String.valueOf((int) (volume * 100)));
                            prefsEditor.commit();
                        }
                        Log.d("XCIPTV_TAG", String.valueOf(volume));
                    }
                }
                Log.d("XCIPTV_TAG", "DOWN button pressed");
                return true;
            // Left goes to the previous category while the category button has focus. Otherwise,
            // with the media controls hidden, it lowers the volume: the system music stream under
            // IJK, or the ExoPlayer volume for TV and FAV only under EXO.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                Log.d("XCIPTV_TAG", "LEFT button pressed");
                Log.d("XCIPTV_TAG", "------CAT_UP_DOWN_BUTTON_FOCUSED-" + catButtonFocused);
                if (catButtonFocused.equals("yes")) {
                    Log.d("XCIPTV_TAG", "------btn_cat_up_down is focused-");
                    selectPreviousCategory();
                } else {
                    Log.d("XCIPTV_TAG", "---LEFT--btn_cat_up_down is not focused-");
                    if (!mediaControlLayout.isShown()) {
                        if (Config.WHICH_PLAYER.equals("IJK")) {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                        } else {//EXO
                            if (Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {
                                volume = exoPlayer.getVolume();
                                audioSeekBar.setProgress((int) (volume * 100));
                                audioVolumeLayout.setVisibility(View.VISIBLE);
                                if (volume > 0) {
                                    if (audioVolumeHideTask != null) {
                                        audioVolumeHandler.removeCallbacks(audioVolumeHideTask);
                                    }
                                    scheduleVolumeHide();

                                    volume = volume - 0.1f;
                                    exoPlayer.setVolume(volume);
                                    audioSeekBar.setProgress((int) (volume * 100));
                                    prefsEditor.putString("last_volume", String.valueOf((int) (volume * 100)));
                                    prefsEditor.commit();
                                }
                                Log.d("XCIPTV_TAG", String.valueOf(volume));
                            }
                        }
                    }
                }
                return true;
            // Right mirrors left: the next category when the category button is focused, otherwise
            // volume up by 0.1, to at most 1, under the same conditions.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                Log.d("XCIPTV_TAG", "RIGHT button pressed");
                Log.d("XCIPTV_TAG", "------CAT_UP_DOWN_BUTTON_FOCUSED-" + catButtonFocused);
                if (catButtonFocused.equals("yes")) {
                    Log.d("XCIPTV_TAG", "------btn_cat_up_down is focused-");
                    selectNextCategory();
                } else {
                    Log.d("XCIPTV_TAG", "---RIGHT--btn_cat_up_down is not focused-");
                    if (!mediaControlLayout.isShown()) {
                        if (Config.WHICH_PLAYER.equals("IJK")) {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                        } else {//EXO
                            if (Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {
                                volume = exoPlayer.getVolume();
                                audioSeekBar.setProgress((int) (volume * 100));
                                audioVolumeLayout.setVisibility(View.VISIBLE);
                                if (volume < 1) {
                                    if (audioVolumeHideTask != null) {
                                        audioVolumeHandler.removeCallbacks(audioVolumeHideTask);
                                    }
                                    scheduleVolumeHide();

                                    volume = volume + 0.1f;
                                    exoPlayer.setVolume(volume);
                                    audioSeekBar.setProgress((int) (volume * 100));
                                    prefsEditor.putString("last_volume", String.valueOf((int) (volume * 100)));
                                    prefsEditor.commit();
                                }
                                Log.d("XCIPTV_TAG", String.valueOf(volume));
                            }
                        }

                    }
                }
                return true;
            // Centre opens the media controls only in full-screen mode.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                Log.i("XCIPTV_TAG", "KEYCODE_DPAD_CENTER Pressed ---  ");
                if (!viewMode.equals("1")) {
                    showMediaControls();
                }
                return true;

            // Back unwinds one layer at a time. Open controls close first; a live full-screen
            // player returns to the split layout; a live split layout, or any VOD or SERIES
            // playback, ends the activity. VOD and SERIES save the watch position first, while the
            // player can still report it, and then timers are cancelled and the player released.
            case KeyEvent.KEYCODE_BACK:
                Log.d("XCIPTV_TAG", "BACK button pressed");
                if (mediaControlLayout.isShown()) {
                    mediaControlLayout.setVisibility(View.GONE);
                } else {
                    if (Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {
                        if (viewMode.equals("0")) {
                            mediaControlLayout.setVisibility(View.GONE);
                            toggleChannelPanel();
                        } else {
                            cancelAllCallbacks();
                            releasePlayer();
                            finish();
                        }
                    } else {
                        saveWatchPosition();
                        cancelAllCallbacks();
                        releasePlayer();
                        finish();
                    }
                }
                return true;
            default:
                return super.onKeyUp(key_code, key_event);
        }
    }

    /**
     * Category changes apply only to live types in split mode, and stop at the first and last
     * category. ChannelLoadTask reads categoryPosition on its worker thread and rebuilds
     * channelsJson, so the position must change before execute; focus then returns to the category
     * button.
     */
    private void selectNextCategory() {
        if (Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {
            channelListView.requestFocus();
            if (viewMode.equals("1")) {
                if (categoryPosition < categoriesJson.length() - 1) {
                    categoryPosition++;
                    new PlayStreamEPGActivity.ChannelLoadTask().execute();
                    catUpDownButton.requestFocus();
                }
            }
        }
    }

    /**
     * Same as selectNextCategory, but stepping back and stopping at index 0.
     */
    private void selectPreviousCategory() {
        if (Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {
            channelListView.requestFocus();
            if (viewMode.equals("1")) {
                if (categoryPosition > 0) {
                    categoryPosition--;
                    new PlayStreamEPGActivity.ChannelLoadTask().execute();
                    catUpDownButton.requestFocus();
                }
            }
        }
    }

    /**
     * Saves the position only when it is more than 15 s in and more than 119 s before the end.
     * Within the last 120 s it deletes the position, and for SERIES the series progress too; a
     * position under 15 s also deletes it. With a 3,600,000 ms duration, 1,000,000 is saved and
     * 3,500,000 (100 s left) is deleted. The position is stored as a string under the player's
     * name, which is the name playIjk and playExo look it up with.
     */
    private void saveWatchPosition() {
        String sid = streamId;

        if (Config.WHICH_PLAYER.equals("IJK")) {
            //UPDATE POSITION
            String currentPosition = String.valueOf(ijkPlayerView.getCurrentPosition());
            if (Integer.parseInt(currentPosition) > 15000 && ijkPlayerView.getCurrentPosition() < ijkPlayerView.getDuration() - 119000) {
                playbackPositionDb.savePosition("IJK", sid, currentPosition);
            } else if (ijkPlayerView.getCurrentPosition() > ijkPlayerView.getDuration() - 120000) {
                //DELETE POSITION
                playbackPositionDb.deletePosition(sid);
                if (Config.STREAM_TYPE.equals("SERIES")) {
                    //DELETE PROGRESS
                    seriesProgressDb.deleteProgress(sid);
                }
            } else {
                //DELETE POSITION
                playbackPositionDb.deletePosition(sid);
            }
        } else {
            //EXO
            //UPDATE POSITION
            String currentPosition = String.valueOf(exoPlayer.getCurrentPosition());
            if (Integer.parseInt(currentPosition) > 15000 && exoPlayer.getCurrentPosition() < exoPlayer.getDuration() - 119000) {
                playbackPositionDb.savePosition("EXO", sid, currentPosition);
            } else if (exoPlayer.getCurrentPosition() > exoPlayer.getDuration() - 120000) {
                //DELETE POSITION
                playbackPositionDb.deletePosition(sid);
                if (Config.STREAM_TYPE.equals("SERIES")) {
                    //DELETE PROGRESS
                    seriesProgressDb.deleteProgress(sid);
                }
            } else {
                //DELETE POSITION
                playbackPositionDb.deletePosition(sid);
            }
        }

    }

    /**
     * Seeks ahead by duration ms. A target past the end jumps to 2 s before the end instead and
     * stops any long-press loop; for example, at 3,590,000 of 3,600,000, a 30,000 step lands on
     * 3,598,000. Otherwise the seekbar is set from the player position in seconds.
     */
    private void seekForward(int duration) {
        resetHideTimer();//reset mediacontrol timer
        if (Config.WHICH_PLAYER.equals("IJK")) {
            if ((ijkPlayerView.getCurrentPosition() + duration) > ijkPlayerView.getDuration()) {
                ijkPlayerView.seekTo(ijkPlayerView.getDuration() - 2000);
                cancelFastForward();
                videoSeekBar.setProgress((videoSeekBar.getProgress()));
            } else {
                ijkPlayerView.seekTo(ijkPlayerView.getCurrentPosition() + duration);
                videoSeekBar.setProgress((ijkPlayerView.getCurrentPosition() / 1000));
            }
        } else {
            //EXO
            if ((exoPlayer.getCurrentPosition() + duration) > exoPlayer.getDuration()) {
                exoPlayer.seekTo(exoPlayer.getDuration() - 2000L);
                cancelFastForward();
                videoSeekBar.setProgress((videoSeekBar.getProgress()));
            } else {
                // The target is cast to int milliseconds, which holds up to 2,147,483,647 ms,
                // about 24.8 days.
                int currentPosition = (int) (exoPlayer.getCurrentPosition() + duration);
                exoPlayer.seekTo((long) currentPosition);
                videoSeekBar.setProgress((int) (exoPlayer.getCurrentPosition() / 1000));
            }
        }
    }

    /**
     * Seeks back by duration ms. A target before 0 goes to 1 ms and ends any long-press loop; for
     * example, at 20,000 a 30,000 step lands on 1 ms.
     */
    private void seekBackward(int duration) {
        resetHideTimer();//reset mediacontrol timer
        if (Config.WHICH_PLAYER.equals("IJK")) {
            if ((ijkPlayerView.getCurrentPosition() - duration) < 0) {
                ijkPlayerView.seekTo(1);
                cancelFastForward();
            } else {
                ijkPlayerView.seekTo(ijkPlayerView.getCurrentPosition() - duration);
                videoSeekBar.setProgress((ijkPlayerView.getCurrentPosition() / 1000));
            }
        } else {
            //EXO
            if ((exoPlayer.getCurrentPosition() - duration) < 0) {
                exoPlayer.seekTo(1L);
                cancelFastForward();
            } else {
                int currentPosition = (int) (exoPlayer.getCurrentPosition() - duration);
                exoPlayer.seekTo((long) currentPosition);
                videoSeekBar.setProgress((int) (exoPlayer.getCurrentPosition() / 1000));
            }
        }
    }

    /**
     * Returns the long-press state to idle. longPressTask is only assigned right after
     * longPressHandler is created, so a non-null task implies a handler to remove it from.
     */
    private void cancelFastForward() {
        //RESET
        longPressState = "no";
        fastForwardText.setVisibility(View.GONE);
        if (longPressTask != null) {
            longPressHandler.removeCallbacks(longPressTask);
        }
    }

    /**
     * Repeated DPAD_CENTER down events flagged as a long press are dropped here: returning false
     * without calling super keeps them from reaching any view. A plain centre press is dispatched
     * normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        if (((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER))
                && (action == KeyEvent.ACTION_DOWN)) {
            if (event.isLongPress()) {//check for long press
                Log.d("XCIPTV_TAG", "LOng pres Down time is" + event.getDownTime());
                Log.d("XCIPTV_TAG", "Inside long press of Dpad center event");
                return false;
            } else {
                return super.dispatchKeyEvent(event);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Consumes every key long press the framework reports to the activity.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return true;
    }


    //IJK
    private void setupIjkListeners() {
        ijkPlayerView.setLive(true);
        ijkPlayerView.setReadyListener(new PlayerReadyListener() {
            @Override
            public void onReady() {
            }
        }).setPlayerCallback(new PlayerCallback() {
            @Override
            public void onStartLoading() {
                ijkPlayerView.getControl().setState(0);
            }

            @Override
            public void onCompletion(IMediaPlayer mp) {
                ijkPlayerView.getControl().setState(3);
            }

            @Override
            public void onPrepared(IMediaPlayer mp) {
                ijkPlayerView.getControl().setState(1);
            }

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                ijkPlayerView.getControl().setState(4);
                ijkPlayerView.stop();
                playIjk(streamUrl);

                return false;
            }

            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int what, int extra, int progress, int percent) {
            }

            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                return false;
            }
        });
    }

    //IJK
    public void playIjk(String url) {
        Log.d("XCIPTV_TAG", "IJKPlayerPlayStream " + streamId);
        // A channel change counts as activity for the sleep check.
        lastPlayTime = dateFormat.format(new Date());
        ijkPlayerView.stop();
        ijkPlayerView.play(url);

        ijkPlayerView.setScaleType(Config.RESIZE_MODE);

        if (Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {

            loadRemoteEpg(streamId, "no");

        } else if (Config.STREAM_TYPE.equals("VOD")) {
            programDescText.setText(programDesc);
            resumePosition = playbackPositionDb.getWatchPosition(streamId, "IJK");
            if (resumePosition > 0) {
                showResumeDialog();
            }
            startSeekbarUpdates();

        } else if (Config.STREAM_TYPE.equals("SERIES")) {
            programDescText.setText(programDesc);
            resumePosition = playbackPositionDb.getWatchPosition(streamId, "IJK");
            if (resumePosition > 0) {
                showResumeDialog();
            }
            startSeekbarUpdates();
        }
    }

    //EXO
    public void playExo(String url) {

        Log.d("XCIPTV_TAG", "EXOPlayerPlayStream " + streamId);

        releasePlayer();
        initDataSource();
        playerView.setResizeMode(Config.RESIZE_MODE);

        lastPlayTime = dateFormat.format(new Date());

        if (Config.STREAM_TYPE.equals("VOD") || Config.STREAM_TYPE.equals("SERIES")) {
            programDescText.setText(programDesc);
        }

        playWhenReady = true;
        dataSourceFactoryHolder = new DefaultDataSourceFactory(this, dataSourceFactory);
        timelineWindow = new Timeline.Window();

        ExoTrackSelection.Factory selectionFactory;
        // The optional "abr_algorithm" extra picks the track selection: absent or "default" gives
        // adaptive, "random" gives random. Any other value shows a toast and closes the activity
        // before a player exists.
        String abrAlgorithm = getIntent().getStringExtra("abr_algorithm");

        if (abrAlgorithm == null || "default".equals(abrAlgorithm)) {
            selectionFactory = new AdaptiveTrackSelection.Factory();
        } else if ("random".equals(abrAlgorithm)) {
            selectionFactory = new RandomTrackSelection.Factory();
        } else {
            showToast("Unrecognized ABR algorithm");
            finish();
            return;
        }

        // VOD and SERIES set default selector parameters and clear lastTracks, so the first track
        // change counts as new; live types use an adaptive selector with the library defaults.
        if (Config.STREAM_TYPE.equals("VOD") || Config.STREAM_TYPE.equals("SERIES")) {

            trackSelectionParams = new DefaultTrackSelector.ParametersBuilder().build();
            trackSelector = new DefaultTrackSelector(selectionFactory);
            trackSelector.setParameters(trackSelectionParams);
            lastTracks = null;

        } else {
            trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        }

        // Buffer sizes: 32,768 ms minimum and 65,536 ms maximum, with 5,120 ms needed before
        // playback starts and again after a rebuffer.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(32768, 65536, 5120, 5120)
                .build();

        // PREFER puts extension renderers ahead of the platform decoders when both can play a
        // track.
        renderersFactory = new DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        exoPlayer = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        exoPlayer.addListener(
                new Player.EventListener() {

                    @Override
                    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                        Log.v("XCIPTV_TAG", "Listener-onTimelineChanged...");
                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                        Log.v("XCIPTV_TAG", "Listener-onTracksChanged...");
                        // The comparison is by reference, so only a new TrackGroupArray instance
                        // counts as a change and is remembered in lastTracks.
                        if (trackGroups != lastTracks) {
                            MappingTrackSelector.MappedTrackInfo tracks = trackSelector.getCurrentMappedTrackInfo();
                            if (tracks != null) {
                                tracks.getTypeSupport(C.TRACK_TYPE_VIDEO);
                                tracks.getTypeSupport(C.TRACK_TYPE_AUDIO);
                            }
                            lastTracks = trackGroups;
                        }
                    }

                    @Override
                    public void onLoadingChanged(boolean isLoading) {
                        Log.v("XCIPTV_TAG", "Listener-onLoadingChanged...isLoading:" + isLoading);
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int state) {
                        // Every state other than buffering (ready, ended or idle) is recorded as
                        // "playing".
                        if (state == Player.STATE_BUFFERING) {
                            progressBar.setVisibility(View.VISIBLE);
                            PlayStreamEPGActivity.this.playbackState = "buffering";
                        } else {
                            progressBar.setVisibility(View.INVISIBLE);
                            PlayStreamEPGActivity.this.playbackState = "playing";
                        }
                        Log.v("XCIPTV_TAG", "Listener-onPlayerStateChanged..." + state);
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {
                        Log.v("XCIPTV_TAG", "Listener-onRepeatModeChanged...");
                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        Log.v("XCIPTV_TAG", "Listener-onPlayerError...");
                        // Unexpected and source errors stop the player, prepare the same looping
                        // source again and set it to play. Renderer errors rebuild everything
                        // through playExo with rendererErrorFlag set, then seek to resumePosition,
                        // which for VOD and SERIES is the saved position.
                        switch (error.type) {
                            case ExoPlaybackException.TYPE_UNEXPECTED:

                                Log.e("XCIPTV_TAG", "TYPE_UNEXPECTED: "
                                        + error.getUnexpectedException().getMessage());
                                exoPlayer.stop();

                                exoPlayer.prepare(loopingSource);
                                exoPlayer.setPlayWhenReady(true);
                                break;
                            case ExoPlaybackException.TYPE_RENDERER:

                                rendererErrorFlag = "yes";
                                Log.e("XCIPTV_TAG", "TYPE_RENDERER: "
                                        + error.getRendererException().getMessage());
                                // playExo replaces exoPlayer, so the seek below acts on the new
                                // player.
                                playExo(streamUrl);
                                exoPlayer.seekTo((long) resumePosition);

                                break;
                            case ExoPlaybackException.TYPE_SOURCE:
                                Log.e("XCIPTV_TAG", "TYPE_SOURCE: "
                                        + error.getSourceException().getMessage());
                                exoPlayer.stop();

                                exoPlayer.prepare(loopingSource);
                                exoPlayer.setPlayWhenReady(true);
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                        Log.v("XCIPTV_TAG", "Listener-onPlaybackParametersChanged...");
                    }

                    @Override
                    public void onSeekProcessed() {
                    }

                    @Override
                    public void onPositionDiscontinuity(int reason) {
                    }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                    }

                }
        );

        // LoopingMediaSource starts the media over when it reaches its end.
        playerView.setPlayer(exoPlayer);
        mediaSource = buildMediaSource(Uri.parse(url));
        loopingSource = new LoopingMediaSource(mediaSource);
        exoPlayer.prepare(loopingSource);
        exoPlayer.setPlayWhenReady(true);
        // Volume comes back from "last_volume" as a percentage string: with no saved value the bar
        // shows 50 and the volume is 0.5, while "70" gives 0.7 with the audio bar at 70.
        String savedVolume = prefs.getString("last_volume", null);
        int vol = 0;
        float volAudio = 0;
        if (prefs.getString("last_volume", null) == null) {
            vol = 50;
            volAudio = 0.50f;
        } else {
            int number = Integer.parseInt(savedVolume);
            vol = number;
            volAudio = ((float) number) / 100;
        }
        exoPlayer.setVolume(volAudio);
        audioSeekBar.setProgress(vol);
        exoPlayer.setPlayWhenReady(playWhenReady);

        if (Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {

            loadRemoteEpg(streamId, "no");

        } else if (Config.STREAM_TYPE.equals("VOD")) {

            programDescText.setText(programDesc);
            resumePosition = playbackPositionDb.getWatchPosition(streamId, "EXO");
            // With a saved position, the player is paused and the resume dialog decides where to
            // start. After a renderer error the dialog is skipped once and the flag is reset.
            if (resumePosition > 0) {

                if (rendererErrorFlag.equals("no")) {
                    pausePlayer();
                    showResumeDialog();
                } else {
                    rendererErrorFlag = "no";
                }


            }
            startSeekbarUpdates();

        } else if (Config.STREAM_TYPE.equals("SERIES")) {
            programDescText.setText(programDesc);
            resumePosition = playbackPositionDb.getWatchPosition(streamId, "EXO");
            if (resumePosition > 0) {
                if (rendererErrorFlag.equals("no")) {
                    pausePlayer();
                    showResumeDialog();
                } else {
                    rendererErrorFlag = "no";
                }
            }
            startSeekbarUpdates();
        }
    }

    /**
     * The player is released and the new intent stored. Code that reads getIntent, such as the
     * abr_algorithm lookup in playExo, sees the new extras, while the stream fields set in
     * onCreate are not read again here.
     */
    @Override
    public void onNewIntent(Intent intent) {
        releasePlayer();
        setIntent(intent);
    }

    /**
     * Leaving the screen ends this activity: the player is released, timers are cancelled and
     * finish is called.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.v("XCIPTV_TAG", "onStop()...");
        playButton.setBackgroundResource(R.drawable.btn_player_play);
        Log.v("XCIPTV_TAG", "onDestroy()...");
        releasePlayer();
        cancelAllCallbacks();
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("XCIPTV_TAG", "onStart()...");
    }

    /**
     * EXO builds a new player for streamUrl on every resume, the first one included; IJK resumes
     * its existing view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Config.WHICH_PLAYER.equals("IJK")) {
            if (ijkPlayerView != null) {
                ijkPlayerView.resumePlayer();
            }
        } else {
            playExo(streamUrl);
        }
        playButton.setBackgroundResource(R.drawable.btn_player_pause);
    }

    /**
     * Only the IJK view is paused here; an EXO player keeps running until onStop releases it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (ijkPlayerView != null) {
            ijkPlayerView.pausePlayer();
        }
    }

    /**
     * The EXO release is guarded by a null check, so calling it again after onStop does nothing
     * for that player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("XCIPTV_TAG", "onDestroy()...");
        releasePlayer();
        cancelAllCallbacks();
    }

    /**
     * Switches between the split layout and full-screen playback. The player is first made full
     * size. If the panel's visible rect starts at 0, the panel is taken as on screen: it slides
     * left by 40% of the width (e.g. -768 px on a 1920 px screen, more than its 576 px width) and
     * viewMode becomes "0". Otherwise the split sizes are restored, the panel slides back to 0 in
     * 600 ms and viewMode becomes "1". Focus goes to the channel list either way.
     */
    private void toggleChannelPanel() {
        layoutMediaControls();
        channelListView.setSelection(currentIndex);
        Rect localVisibleRect = new Rect();
        sideListLayout.getLocalVisibleRect(localVisibleRect);
        Log.d("XCIPTV_TAG", String.valueOf(localVisibleRect.left));
        if (localVisibleRect.left == 0) {
            viewMode = "0";
            sideListLayout.animate().translationX(-((int) (screenWidth * 0.4))).alpha(1f)
                    .setDuration(600).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            channelListView.requestFocus();
            epgHolder.setVisibility(View.GONE);

        } else {
            //PLAYER AND EPG
            layoutPanels();
            viewMode = "1";
            sideListLayout.animate().translationX(0).alpha(1f)
                    .setDuration(600).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            channelListView.requestFocus();
        }
    }

    /**
     * Split-layout sizes, worked for a 1920 px wide screen at density 1.5. The player is 768 + 36
     * = 804 px wide and 430 px high (0.56 of 40% of the width), placed 576 + 3 = 579 px from the
     * left beside the 30% list. Channel info is 1920 - (1344 + 45) = 531 px wide, starting at 1347
     * px. Both EPG lists start at 579 px and the header at 576 px.
     */
    private void layoutPanels() {
        epgHolder.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams playerParams = (FrameLayout.LayoutParams) playerViewHolder.getLayoutParams();
        playerParams.width = ((int) (screenWidth * 0.4) + (int) (24 * density));
        playerParams.height = ((int) (screenWidth * 0.4 * 0.56));
        playerParams.setMargins((int) (screenWidth * 0.3) + (int) (2 * density), (int) (2 * density), 0, 0);
        playerViewHolder.setLayoutParams(playerParams);

        //CHANNEL INFO
        LinearLayout.LayoutParams channelInfoParams = (LinearLayout.LayoutParams) channelInfoLayout.getLayoutParams();
        channelInfoParams.width = ((int) (screenWidth - ((screenWidth * 0.7) + (int) (30 * density))));
        channelInfoParams.height = ((int) (screenWidth * 0.4 * 0.56));
        channelInfoParams.setMargins((int) (screenWidth * 0.7) + (int) (2 * density), (int) (2 * density), (int) (2 * density), 0);
        channelInfoLayout.setLayoutParams(channelInfoParams);

        LinearLayout.LayoutParams epgParams = (LinearLayout.LayoutParams) epgListView.getLayoutParams();
        epgParams.setMargins((int) (screenWidth * 0.3) + (int) (2 * density), (int) (2 * density), (int) (2 * density), 0);
        epgListView.setLayoutParams(epgParams);

        LinearLayout.LayoutParams focusedParams = (LinearLayout.LayoutParams) epgFocusedListView.getLayoutParams();
        focusedParams.setMargins((int) (screenWidth * 0.3) + (int) (2 * density), (int) (2 * density), (int) (2 * density), 0);
        epgFocusedListView.setLayoutParams(focusedParams);

        LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) epgHeaderText.getLayoutParams();
        headerParams.setMargins((int) (screenWidth * 0.3), 0, 0, 0);
        epgHeaderText.setLayoutParams(headerParams);
    }

    /**
     * Full-screen sizes: the controls span the width at a quarter of the height (e.g. 270 px of
     * 1080), and the player gets new MATCH_PARENT params, which also drops the split-layout
     * margins.
     */
    private void layoutMediaControls() {
        //PLAYERVIEW MEDIA CONTROL
        FrameLayout.LayoutParams controllerParams = (FrameLayout.LayoutParams) mediaControlLayout.getLayoutParams();
        controllerParams.width = screenWidth;
        controllerParams.height = screenHeight / 4;
        mediaControlLayout.setLayoutParams(controllerParams);

        FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        playerViewHolder.setLayoutParams(playerParams);
    }

    /**
     * Live types hide seeking. The bar and times collapse with GONE, while the buttons use
     * INVISIBLE so the remaining buttons keep their places.
     */
    private void hideSeekControls() {
        videoSeekBar.setVisibility(View.GONE);
        endTimeText.setVisibility(View.GONE);
        startTimeText.setVisibility(View.GONE);
        playButton.setVisibility(View.INVISIBLE);
        forwardButton.setVisibility(View.INVISIBLE);
        rewindButton.setVisibility(View.INVISIBLE);
    }

    private void showSeekControls() {
        videoSeekBar.setVisibility(View.VISIBLE);
        endTimeText.setVisibility(View.VISIBLE);
        startTimeText.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        forwardButton.setVisibility(View.VISIBLE);
        rewindButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the controls, squares the buttons after layout and starts the 10-second hide. Focus
     * goes to zoom for live types, whose play and seek buttons are invisible, and to play for VOD
     * and SERIES.
     */
    private void showMediaControls() {
        mediaControlLayout.setVisibility(View.VISIBLE);
        adjustButtonHeight();
        //timer for disapearing controls
        resetHideTimer();
        if (Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {
            zoomButton.requestFocus();
        } else if (Config.STREAM_TYPE.equals("VOD") || Config.STREAM_TYPE.equals("SERIES")) {
            playButton.requestFocus();
        }
    }

    /**
     * Called on every control interaction. It stops the seekbar thumb from following playback for
     * 10 s and replaces any pending hide with a fresh 10-second one;
     * removeCallbacksAndMessages(null) also clears anything else still queued on the old handler.
     */
    private void resetHideTimer() {
        Log.d("XCIPTV_TAG", "hideMediaControlview------called-----.");

        seekbarFollowing = false;
        holdSeekbarUpdate();

        if (hideControlsTask != null) {
            hideControlsHandler.removeCallbacks(hideControlsTask);
            hideControlsHandler.removeCallbacksAndMessages(null);
        }
        hideControlsHandler = new Handler();
        hideControlsTask = new Runnable() {
            @Override
            public void run() {
                //Disappear controlerView
                Log.d("XCIPTV_TAG", "Disapear Media Control View.");
                mediaControlLayout.setVisibility(View.GONE);
            }
        };
        hideControlsHandler.postDelayed(hideControlsTask, 10000);//10 SECOND
    }

    /**
     * Widths are known only after layout, so the heights are set in a one-shot global layout
     * listener. All seven buttons get the same LayoutParams instance, whose height equals
     * playButton's width, so they share one size.
     */
    private void adjustButtonHeight() {
        //Media Control Buttons height is equal to their width
        playButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Ensure you call it only once :
                playButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) playButton.getLayoutParams();
                buttonParams.height = playButton.getWidth();
                playButton.setLayoutParams(buttonParams);
                playButton.setLayoutParams(buttonParams);
                forwardButton.setLayoutParams(buttonParams);
                rewindButton.setLayoutParams(buttonParams);
                subButton.setLayoutParams(buttonParams);
                audioButton.setLayoutParams(buttonParams);
                videoButton.setLayoutParams(buttonParams);
                zoomButton.setLayoutParams(buttonParams);

                Log.d("XCIPTV_TAG", "-----Button Width" + String.valueOf(playButton.getWidth()));
            }
        });
    }

    /**
     * The next check comes after announceInterval minutes, so "5" gives 300000 ms.
     * AnnouncementTask calls this after every run, which keeps the checks going.
     */
    private void scheduleAnnouncementCheck() {
        announceRefreshHandler = new Handler();
        announceRefreshTask = new Runnable() {
            @Override
            public void run() {
                new PlayStreamEPGActivity.AnnouncementTask().execute();
            }
        };
        announceRefreshHandler.postDelayed(announceRefreshTask, 60000 * Integer.parseInt(announceInterval));
    }

    /**
     * The banner drops to alpha 0 after announceDisappear minutes, so "1" gives 60000 ms after it
     * was shown.
     */
    private void scheduleAnnouncementHide() {
        hideAnnounceHandler = new Handler();
        hideAnnounceTask = new Runnable() {
            @Override
            public void run() {
                announceLayout.setAlpha(0);
            }

        };
        hideAnnounceHandler.postDelayed(hideAnnounceTask, 60000 * Integer.parseInt(announceDisappear));
    }

    //Sleep For 3 Hours
    private void checkSleepTime() {
        String curentTime = dateFormat.format(new Date());
        try {
            Date startDate = dateFormat.parse(lastPlayTime);
            Date endDate = dateFormat.parse(curentTime);
            long difference = endDate.getTime() - startDate.getTime();
            if (difference < 0) {
                Date dateMax = dateFormat.parse("24:00");
                Date dateMin = dateFormat.parse("00:00");
                difference = (dateMax.getTime() - startDate.getTime()) + (endDate.getTime() - dateMin.getTime());
            }
            // Splits the difference into days, hours and minutes, where hours holds only what lies
            // beyond whole days. For example, 11,100,000 ms gives 0 days, 3 hours and 5 minutes,
            // which opens the dialog.
            int days = (int) (difference / (1000 * 60 * 60 * 24));
            int hours = (int) ((difference - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
            int min = (int) (difference - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);
            Log.i("XCIPTV_TAG", "Hours: " + hours + ", Mins: " + min);
            if (hours >= 3) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Sleep")
                        .setMessage(Config.appName + "going to sleep. Press CANCEL to continue.").setCancelable(false).setCancelable(false)
                        .setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                lastPlayTime = dateFormat.format(new Date());
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
                Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (alert.isShowing()) {
                            alert.dismiss();
                            sleepCheckHandler.removeCallbacks(sleepCheckTask);
                            finish();
                        }
                    }
                };
                // The auto-close acts only if the dialog is still showing, so pressing CANCEL
                // first keeps playback going.
                handler.postDelayed(runnable, 10000);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixes the text scale at 1 and sets scaledDensity equal to density, so sp sizes match dp
     * sizes whatever the user's font setting.
     */
    public void applyFontScale(Configuration configuration) {
        configuration.fontScale = 1;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Refreshes the seekbar and times once per second, starting at once. Max and progress are in
     * seconds and the labels go through Config.formatTime; for example, a duration of 5,430,000 ms
     * gives a max of 5430. Nothing changes once the position is no longer below the duration.
     */
    private void startSeekbarUpdates() {
        Log.d("XCIPTV_TAG", "Updating Seekbar");
        seekbarHandler = new Handler();
        seekbarUpdater = new Runnable() {
            @Override
            public void run() {
                if (Config.WHICH_PLAYER.equals("IJK")) {
                    if (ijkPlayerView.getCurrentPosition() < ijkPlayerView.getDuration()) {
                        videoSeekBar.setMax(ijkPlayerView.getDuration() / 1000);
                        if (seekbarFollowing) {
                            videoSeekBar.setProgress(ijkPlayerView.getCurrentPosition() / 1000);
                        }
                        startTimeText.setText(Config.formatTime(ijkPlayerView.getCurrentPosition() / 1000));
                        endTimeText.setText(Config.formatTime(ijkPlayerView.getDuration() / 1000));
                    }
                } else if (exoPlayer.getCurrentPosition() < exoPlayer.getDuration()) {
                    int durationSeconds = (int) (exoPlayer.getDuration() / 1000L);
                    int positionSeconds = (int) (exoPlayer.getCurrentPosition() / 1000L);
                    videoSeekBar.setMax(durationSeconds);
                    if (seekbarFollowing) {
                        videoSeekBar.setProgress(positionSeconds);
                    }
                    startTimeText.setText(Config.formatTime((int) (exoPlayer.getCurrentPosition() / 1000L)));
                    endTimeText.setText(Config.formatTime((int) (exoPlayer.getDuration() / 1000L)));
                }
                seekbarHandler.postDelayed(seekbarUpdater, 1000);
            }
        };
        seekbarHandler.postDelayed(seekbarUpdater, 0);
    }

    /**
     * Turns thumb following back on 10 s after the latest interaction that called resetHideTimer.
     */
    private void holdSeekbarUpdate() {
        seekHoldHandler = new Handler();
        seekHoldTask = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Hold Video Seekbar Update.....");
                seekbarFollowing = true;
            }
        };
        seekHoldHandler.postDelayed(seekHoldTask, 10000);
    }

    /**
     * Removes every pending timer. Wherever a task is assigned in this class, its handler is
     * created first, so the null test on the task also guards the handler.
     */
    private void cancelAllCallbacks() {
        if (sleepCheckTask != null) {
            sleepCheckHandler.removeCallbacks(sleepCheckTask);
        }
        if (announceTask != null) {
            announceHandler.removeCallbacks(announceTask);
        }
        if (hideAnnounceTask != null) {
            hideAnnounceHandler.removeCallbacks(hideAnnounceTask);
        }
        if (announceRefreshTask != null) {
            announceRefreshHandler.removeCallbacks(announceRefreshTask);
        }
        if (seekbarUpdater != null) {
            seekbarHandler.removeCallbacks(seekbarUpdater);
        }
        if (audioVolumeHideTask != null) {
            audioVolumeHandler.removeCallbacks(audioVolumeHideTask);
        }
        if (videoVolumeHideTask != null) {
            videoVolumeHandler.removeCallbacks(videoVolumeHideTask);
        }
        if (volumeHideTask != null) {
            volumeHideHandler.removeCallbacks(volumeHideTask);
        }
        if (hideControlsTask != null) {
            hideControlsHandler.removeCallbacks(hideControlsTask);
        }
        if (seekHoldTask != null) {
            seekHoldHandler.removeCallbacks(seekHoldTask);
        }
        if (longPressTask != null) {
            longPressHandler.removeCallbacks(longPressTask);
        }
        if (catEpgHideTask != null) {
            catEpgHandler.removeCallbacks(catEpgHideTask);
        }
    }

    /**
     * Releases whichever player Config.WHICH_PLAYER selects. For EXO, the player and its factories
     * are set to null so null checks elsewhere see no player and playExo builds everything again;
     * mediaSource and loopingSource stay.
     */
    private void releasePlayer() {
        if (Config.WHICH_PLAYER.equals("IJK")) {
            //IJKPlayer
            if (ijkPlayerView != null) {
                ijkPlayerView.release();
            }
        } else {
            //Exo
            if (exoPlayer != null) {
                Log.d("XCIPTV_TAG", "Release Player");
                exoPlayer.setPlayWhenReady(false);
                exoPlayer.release();
                exoPlayer = null;
                trackSelector = null;
                dataSourceFactoryHolder = null;
                trackSelectionFactory = null;
                timelineWindow = null;
                renderersFactory = null;
            }
        }
    }

    /**
     * Hides both volume overlays 6 s after the press that scheduled it; a new handler is made for
     * each press.
     */
    private void scheduleVolumeHide() {
        volumeHideHandler = new Handler();
        volumeHideTask = new Runnable() {
            @Override
            public void run() {
                //Disapear seekbar
                Log.d("XCIPTV_TAG", "Disapear Volume Seekbar.....");
                audioVolumeLayout.setVisibility(View.GONE);
                videoVolumeLayout.setVisibility(View.GONE);
            }
        };
        volumeHideHandler.postDelayed(volumeHideTask, 6000);//6 SECOND
    }

    /**
     * Does nothing when no player exists; otherwise it pauses by clearing playWhenReady.
     */
    private void pausePlayer() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.getPlaybackState();
        }
    }

    /**
     * Unlike pausePlayer, this requires a non-null exoPlayer.
     */
    private void resumePlayer() {
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.getPlaybackState();
    }

    /**
     * Chooses the source type from the extension of the URL's last path segment through
     * Util.inferContentType: .mpd is DASH, .m3u8 is HLS, .ism is SmoothStreaming, and anything
     * else is progressive. For example, 1234.ts plays progressively with the TS extractor in
     * single-PMT mode. DASH and SmoothStreaming load chunks through dataSourceFactoryHolder and
     * the manifest through a fresh HTTP factory, so playExo must set dataSourceFactoryHolder
     * before calling this.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        extractorsFactory.setTsExtractorMode(TsExtractor.MODE_SINGLE_PMT);
        extractorsFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
        extractorsFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
        DefaultHlsExtractorFactory hlsExtractorFactory =
                new DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true);
        int type = Util.inferContentType(uri.getLastPathSegment());
        switch (type) {
            case C.TYPE_DASH:
                Log.d("XCIPTV_TAG", "------------------------TYPE_DASH");
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(dataSourceFactoryHolder), buildDataSourceFactory(false)).createMediaSource(uri);
            case C.TYPE_SS:
                Log.d("XCIPTV_TAG", "------------------------TYPE_SS");
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(dataSourceFactoryHolder),
                        buildDataSourceFactory(false)).createMediaSource(uri);
            case C.TYPE_HLS:
                Log.d("XCIPTV_TAG", "------------------------TYPE_HLS");
                return new HlsMediaSource.Factory(dataSourceFactoryHolder)
                        .setExtractorFactory(hlsExtractorFactory)
                        .createMediaSource(uri);
            case C.TYPE_OTHER:
                Log.d("XCIPTV_TAG", "------------------------TYPE_OTHER");
                return new ProgressiveMediaSource.Factory(dataSourceFactoryHolder)
                        .setExtractorsFactory(extractorsFactory)
                        .createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * With false, as buildMediaSource passes, the factories get no bandwidth meter.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return buildHttpSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    /**
     * Wraps the HTTP factory in a DefaultDataSourceFactory, so file, asset and content URIs are
     * handled as well as HTTP.
     */
    private DataSource.Factory buildHttpSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(context, bandwidthMeter, buildTransferFactory(bandwidthMeter));
    }

    /**
     * The user agent comes from Util.getUserAgent, with Config.USER_AGENT as the application name.
     */
    private HttpDataSource.Factory buildTransferFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(context, Config.USER_AGENT), bandwidthMeter);
    }

    /**
     * HTTP factory for playback: Config.USER_AGENT, no transfer listener, 8000 ms connect and read
     * timeouts, and redirects between http and https allowed. playExo calls this before wrapping
     * the factory in dataSourceFactoryHolder.
     */
    public void initDataSource() {
        dataSourceFactory = null;
        dataSourceFactory = new DefaultHttpDataSourceFactory(
                Config.USER_AGENT,
                null,
                8000,
                8000,
                true);
    }

    /**
     * Two-button dialog over a translucent background. Resume seeks to resumePosition ms and From
     * Start seeks to 1 ms; both then start playback, which for EXO undoes the pause playExo
     * applied before showing the dialog.
     */
    private void showResumeDialog() {
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.xciptv_dialog, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog dialog = dialogBuilder.create();
        int color = Color.parseColor("#4f000000");
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        dialog.setView(dialogLayout);

        TextView titleText = (TextView) dialogLayout.findViewById(R.id.txt_title_xd);
        titleText.setText("Do you want to Resume Playback?");

        //Yes button
        Button yesButton = (Button) dialogLayout.findViewById(R.id.button_yes);
        yesButton.setText("Resume");
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //IJKPlayer
                if (Config.WHICH_PLAYER.equals("IJK")) {
                    Log.d("XCIPTV_TAG", "----Resume Position-----" + String.valueOf(resumePosition));
                    ijkPlayerView.seekTo(resumePosition);
                    ijkPlayerView.start();
                } else {
                    Log.d("XCIPTV_TAG", "----Resume Position-----" + String.valueOf(resumePosition));
                    exoPlayer.seekTo((long) resumePosition);
                    resumePlayer();
                }
                dialog.dismiss();
            }
        });

        //From start button
        Button fromStartButton = (Button) dialogLayout.findViewById(R.id.button_no);
        fromStartButton.setText("From Start");
        fromStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //IJKPlayer
                if (Config.WHICH_PLAYER.equals("IJK")) {
                    ijkPlayerView.seekTo(1);
                    ijkPlayerView.start();
                } else {
                    exoPlayer.seekTo(1L);
                    resumePlayer();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Steps from 0 to 5 and wraps 5 back to 0, ignoring values outside that range. The new value
     * goes to the field and the visible player, then Config.RESIZE_MODE and the video_resize
     * preference are updated so the next stream and the next start use it.
     */
    private void cycleResizeMode(int resizeMode) {
        if (Config.WHICH_PLAYER.equals("IJK")) {
            if (resizeMode < 0 || resizeMode > 5) {
                return;
            } else {
                resizeMode = resizeMode == 5 ? 0 : resizeMode + 1;
            }
            this.resizeMode = resizeMode;
            ijkPlayerView.setScaleType(resizeMode);
        } else {
            if (resizeMode < 0 || resizeMode > 5) {
                return;
            } else {
                resizeMode = resizeMode == 5 ? 0 : resizeMode + 1;
            }
            this.resizeMode = resizeMode;
            playerView.setResizeMode(resizeMode);
        }

        if (resizeMode == 0) {//RESIZE_MODE_FIT
            Config.RESIZE_MODE = 0;
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("video_resize", "RESIZE_MODE_FIT");
            prefsEditor.apply();
            prefsEditor.commit();
        } else if (resizeMode == 1) {
            Config.RESIZE_MODE = 1;
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("video_resize", "RESIZE_MODE_FILL");
            prefsEditor.apply();
            prefsEditor.commit();
        } else if (resizeMode == 2) {
            Config.RESIZE_MODE = 2;
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("video_resize", "RESIZE_MODE_ZOOM");
            prefsEditor.apply();
            prefsEditor.commit();
        } else if (resizeMode == 3) {
            Config.RESIZE_MODE = 1;
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("video_resize", "RESIZE_MODE_ZOOM");
            prefsEditor.apply();
            prefsEditor.commit();
        } else if (resizeMode == 4) {
            Config.RESIZE_MODE = 4;
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("video_resize", "RESIZE_MODE_FIXED_WIDTH");
            prefsEditor.apply();
            prefsEditor.commit();
        } else if (resizeMode == 5) {
            Config.RESIZE_MODE = 5;
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("video_resize", "RESIZE_MODE_FIXED_HEIGHT");
            prefsEditor.apply();
            prefsEditor.commit();
        }
    }

    /**
     * Keeps a copy of the selector's current parameters before a track dialog opens.
     */
    private void refreshTrackSelection() {
        if (trackSelector != null) {
            trackSelectionParams = trackSelector.getParameters();
        }
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores renderer indices as tags on the audio, video and subtitle buttons, skipping renderers
     * without track groups. Renderers are visited in index order, so when two renderers of one
     * type have tracks, the later index is kept.
     */
    private void mapTrackButtons() {
        if (exoPlayer == null) {
            return;
        }
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return;
        }
        for (int i = 0; i < trackInfo.getRendererCount(); i++) {
            if (trackInfo.getTrackGroups(i).length != 0) {
                new Button(this);
                int trackType = exoPlayer.getRendererType(i);
                switch (trackType) {
                    case C.TRACK_TYPE_AUDIO:
                        audioButton.setTag(i);
                        break;
                    case C.TRACK_TYPE_VIDEO:
                        videoButton.setTag(i);
                        subButton.setTag(0);
                        break;
                    case C.TRACK_TYPE_TEXT:
                        subButton.setTag(i);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * One-button notice in the same translucent style as the resume dialog; OK only dismisses it.
     */
    private void showSingleButtonDialog(String message) {

        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.xcip_dialog_single_btn, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog dialog = dialogBuilder.create();
        int color = Color.parseColor("#4f000000");
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        dialog.setView(dialogLayout);

        TextView titleText = (TextView) dialogLayout.findViewById(R.id.txt_title_xd);
        titleText.setText(message);

        //Ok button
        Button okButton = (Button) dialogLayout.findViewById(R.id.button_yes);
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Background read of the local EPG. When epg.xml exists in the app's data folder, epgPrograms
     * is replaced with EpgLoader.load().programs; otherwise it stays empty and loadLocalEpg shows
     * its no-data row. Nothing further happens when it finishes.
     */
    private class EpgLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return loadEpgFile(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            handlePostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void loadEpgFile(Void... params) {
            File epgFile = new File("/data/data/" + Config.PACKAGE_NAME
                    + "/epg.xml");
            if (epgFile.exists()) {
                Log.d("XCIPTV_TAG", "cat_epg.xml File Exist......");
                epgPrograms = EpgLoader.load().programs;

            } else {
                Log.d("XCIPTV_TAG", "cat_epg.xml File Not Exist......");
            }
            return null;
        }

        protected void handlePostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Loads the channels of categoryIds[categoryPosition] from playbackPositionDb off the UI
     * thread (all channels for ChannelListActivity.ALL_ID), then binds them to the list on the UI
     * thread.
     */
    private class ChannelLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return loadChannelList(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showChannelList(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void loadChannelList(Void... params) {

            // channelsJson is replaced, so currentIndex and every list position from here on refer
            // to the new category's rows.
            channelsJson = null;
            channelsJson = new JSONArray();

            boolean allChannels = categoryIds[categoryPosition].equals(ChannelListActivity.ALL_ID);
            if (allChannels) {
                channels.clear();
                channels = playbackPositionDb.getAllChannels("default");
                channelMaps = new ArrayList<>();
                // Each Category record becomes a string map with the twelve fields the adapter and
                // the click handlers read. JSONArray wraps each map as a JSONObject, which lets
                // the key and click handlers call getJSONObject(i).getString("name").
                for (int i = 0; i < channels.size(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("num", channels.get(i).getNum());
                    map.put("name", channels.get(i).getName());
                    map.put("stream_type", channels.get(i).getStreamType());
                    map.put("stream_id", channels.get(i).getStreamId());
                    map.put("stream_icon", channels.get(i).getStreamIcon());
                    map.put("epg_channel_id", channels.get(i).getEpgChannelId());
                    map.put("added", channels.get(i).getAdded());
                    map.put("category_id", channels.get(i).getCategoryId());
                    map.put("custom_sid", channels.get(i).getCustomSid());
                    map.put("tv_archive", channels.get(i).getTvArchive());
                    map.put("direct_source", channels.get(i).getDirectSource());
                    map.put("tv_archive_duration", channels.get(i).getTvArchiveDuration());
                    channelMaps.add(map);
                }
                channelsJson = new JSONArray(channelMaps);
            } else {
                channels.clear();
                channels = playbackPositionDb.getChannelsByCategory("all", categoryIds[categoryPosition], "default");
                channelMaps = new ArrayList<>();
                for (int i = 0; i < channels.size(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("num", channels.get(i).getNum());
                    map.put("name", channels.get(i).getName());
                    map.put("stream_type", channels.get(i).getStreamType());
                    map.put("stream_id", channels.get(i).getStreamId());
                    map.put("stream_icon", channels.get(i).getStreamIcon());
                    map.put("epg_channel_id", channels.get(i).getEpgChannelId());
                    map.put("added", channels.get(i).getAdded());
                    map.put("category_id", channels.get(i).getCategoryId());
                    map.put("custom_sid", channels.get(i).getCustomSid());
                    map.put("tv_archive", channels.get(i).getTvArchive());
                    map.put("direct_source", channels.get(i).getDirectSource());
                    map.put("tv_archive_duration", channels.get(i).getTvArchiveDuration());
                    channelMaps.add(map);
                }
                channelsJson = new JSONArray(channelMaps);
            }

            return null;
        }

        /**
         * Shows the category name and a new adapter, keeps the selection on currentIndex and gives
         * focus to the category button. All three list listeners are set again on each load.
         */
        protected void showChannelList(Void result) {
            super.onPostExecute(result);
            catNameText.setText(categoryNames[categoryPosition]);
            if (Config.STREAM_TYPE != "VOD") {
                ChannelListAdapter channelListAdapter = new ChannelListAdapter(PlayStreamEPGActivity.this, channelMaps);
                channelListView.setAdapter(channelListAdapter);
                channelListView.setSelection(currentIndex);
                catUpDownButton.requestFocus();
                // A long press toggles the row's favourite flag under "TV" and redraws the rows so
                // the mark changes.
                channelListView.setOnItemLongClickListener(
                        new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long j) {
                                Log.d("XCIPTV_TAG", "Long Pressed...");
                                try {
                                    String id = channelsJson.getJSONObject(i).getString("stream_id");
                                    if (playbackPositionDb.getFavourite(id, "TV").equals("yes")) {
                                        //REMOVE FROM FAVORITES
                                        playbackPositionDb.removeFavourite(id);
                                        channelListView.invalidateViews();
                                    } else {
                                        //ADD TO FAVORITES
                                        playbackPositionDb.addFavourite(id, "TV");
                                        channelListView.invalidateViews();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                        });
                // Clicking the row already playing toggles the layout. Any clicked row then
                // becomes current, and playback restarts only when its URL differs from the
                // previous one, so a second click on the playing channel changes the layout
                // without restarting the stream.
                channelListView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                                try {
                                    if (currentIndex == i) {
                                        Log.d("XCIPTV_TAG", "Single_Press");
                                        toggleChannelPanel();
                                    }
                                    String last_stream_url = streamUrl;
                                    streamId = channelsJson.getJSONObject(i).getString("stream_id");
                                    if (channelsJson.getJSONObject(i).getString("direct_source").equals("")) {
                                        streamUrl = UrlEncoder.decrypt(credentials.getServerUrl())
                                                + "/live/" + UrlEncoder.decrypt(credentials.getUsername()) + "/" + UrlEncoder.decrypt(credentials.getPassword()) + "/" + streamId + "." + prefs.getString("streamFormat", null);
                                        directSourceFlag = "no";
                                    } else {
                                        streamUrl = channelsJson.getJSONObject(i).getString("direct_source");
                                        directSourceFlag = "yes";
                                    }
                                    channelName = channelsJson.getJSONObject(i).getString("name");
                                    currentIndex = i;
                                    if (!last_stream_url.equals(streamUrl)) {
                                        if (Config.WHICH_PLAYER.equals("IJK")) {
                                            playIjk(streamUrl);
                                        } else {
                                            playExo(streamUrl);
                                        }
                                    }
                                    Toast.makeText(getApplicationContext(), channelName, Toast.LENGTH_LONG).show();
                                    programNameText.setText(channelName);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                // Moving focus onto another row previews that channel's guide from the local EPG
                // in the focused list. On the playing row, or 15 s after either case, the normal
                // list returns.
                channelListView.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                                try {
                                    if (i == currentIndex) {
                                        scheduleCatEpgHide();
                                    } else {
                                        loadLocalEpg(PlayStreamEPGActivity.this.channelsJson.getJSONObject(i).getString("epg_channel_id"), "yes");
                                        epgHeaderText.setText("TV Guide For - " + PlayStreamEPGActivity.this.channelsJson.getJSONObject(i).getString("name"));
                                        scheduleCatEpgHide();
                                        Log.d("XCIPTV_TAG", "--------------------" + PlayStreamEPGActivity.this.channelsJson.getJSONObject(i).getString("epg_channel_id"));
                                    }
                                    Log.d("XCIPTV_TAG", PlayStreamEPGActivity.this.channelsJson.getJSONObject(i).getString("name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
            }
        }
    }

    /**
     * Reports the message id and username back to the server after the user dismisses the
     * important message; the response is not read.
     */
    private class MessageConfigTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return fetchMessageConfig(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            handlePostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void fetchMessageConfig(Void... params) {
            messageJson = new JSONObject();
            String uri = Config.API_URL + "ApiIPTV.php?tag=msg_conf&msgid="
                    + messageId + "&userid=" + UrlEncoder.decrypt(credentials.getUsername());
            Log.d("XCIPTV_TAG", uri);
            new HttpFetcher().fetch(uri);
            return null;
        }

        protected void handlePostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches the important message for this app id and user. A success value other than "0" fills
     * the text and id, but the dialog opens only for exactly "1". If the response does not parse,
     * messageSuccess keeps the "0" set in onCreate and no dialog appears.
     */
    private class ImportantMessageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return fetchImportantMessage(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showImportantMessage(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void fetchImportantMessage(Void... params) {
            messageJson = new JSONObject();
            String uri = Config.API_URL + "ApiIPTV.php?tag=msg" +
                    "&aid=" + prefs.getString("appid", null) + "&userid=" + UrlEncoder.decrypt(credentials.getUsername());
            Log.d("XCIPTV_TAG", uri);
            String jsonStr = new HttpFetcher().fetch(uri);
            try {
                messageJson = null;
                messageJson = new JSONObject(jsonStr);
                messageSuccess = messageJson.getString("success");
                if (!messageSuccess.equals("0")) {
                    messageText = messageJson.getString("message");
                    messageId = messageJson.getString("msgid");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void showImportantMessage(Void result) {
            super.onPostExecute(result);
            if (messageSuccess.equals("1")) {
                View dialogLayout = LayoutInflater.from(context).inflate(R.layout.xcip_dialog_single_btn, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                final AlertDialog dialog = dialogBuilder.create();
                int color = Color.parseColor("#4f000000");
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
                dialog.setView(dialogLayout);

                TextView titleText = (TextView) dialogLayout.findViewById(R.id.txt_title_xd);
                titleText.setText("Important Message!\n" + messageText);

                //Yes button
                Button yesButton = (Button) dialogLayout.findViewById(R.id.button_yes);
                yesButton.setText("OK");
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Dismissing the message reports it back through MessageConfigTask.
                        new PlayStreamEPGActivity.MessageConfigTask().execute();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Fetches the announcement for the app and customer ids. A success value of "1" takes the
     * text, status, expiry, interval and disappear delay from the response; any other value sets a
     * 2-minute interval and a 1-minute disappear delay. If parsing fails, the previous values
     * stay.
     */
    private class AnnouncementTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return fetchAnnouncement(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            applyAnnouncement(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void fetchAnnouncement(Void... params) {
            announcementJson = new JSONObject();
            String uri = Config.API_URL + "ApiIPTV.php?tag=ann" +
                    "&aid=" + prefs.getString("appid", null) + "&cid=" + prefs.getString("customerid", null);
            Log.d("XCIPTV_TAG", uri);
            String jsonStr = new HttpFetcher().fetch(uri);
            Log.d("XCIPTV_TAG", jsonStr);
            try {
                announcementJson = null;
                announcementJson = new JSONObject(jsonStr);
                announceSuccess = announcementJson.getString("success");
                if (announceSuccess.equals("1")) {
                    announcementText = announcementJson.getString("announcement");
                    announcementStatus = announcementJson.getString("status");
                    announcementExpire = announcementJson.getString("expire");
                    announceInterval = announcementJson.getString("interval");
                    announceDisappear = announcementJson.getString("disappear");
                } else {
                    announceInterval = "2";
                    announceDisappear = "1";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The banner shows only for an ACTIVE announcement, but the next check and the hide are
         * scheduled after every run, which keeps the checks repeating.
         */
        protected void applyAnnouncement(Void result) {
            super.onPostExecute(result);
            if (announceSuccess.equals("1")) {
                if (announcementStatus.equals("ACTIVE")) {
                    announceText.setSelected(true);
                    announceText.setText("");
                    announceText.setText(announcementText);
                    announceLayout.setAlpha(1);
                }
            }
            //Check Again
            scheduleAnnouncementCheck();
            scheduleAnnouncementHide();
        }
    }

    /**
     * Requests up to 12 short-EPG listings for stream_id from the account's player_api.php through
     * Volley, on a new request queue each call. Titles and descriptions go through
     * Config.decodeText, and list times are shifted by the user's offset. inChannelList "yes"
     * fills the focused list for a previewed channel; "no", which every call here passes, also
     * fills the channel info strip and the normal list. A failed request leaves the panels as they
     * were.
     */
    private void loadRemoteEpg(String stream_id, String inChannelList) {
        String uri = UrlEncoder.decrypt(credentials.getServerUrl()) + "/player_api.php?username=" + UrlEncoder.decrypt(credentials.getUsername())
                + "&password=" + UrlEncoder.decrypt(credentials.getPassword()) + "&action=get_short_epg" + "&stream_id=" + stream_id + "&limit=12";
        Log.d("XCIPTV_TAG", "get_short_epg stream_id=" + stream_id);
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, uri, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            epgMaps = new ArrayList<>();
                            JSONArray jsonArray = response.getJSONArray("epg_listings");
                            // An empty listing gives one placeholder row, so the list is never
                            // blank.
                            if (jsonArray.length() == 0) {
                                if (inChannelList.equals("no")) {
                                    epgChannelNameText.setText(channelName);
                                    epgProgramTitleText.setText("EPG is not available fo this channel.");
                                    epgProgramTimeText.setText("");
                                }
                                HashMap<String, String> map = new HashMap<>();
                                map.put("title", "No Programe Data");
                                map.put("description", "EPG is not available fo this channel.");
                                map.put("start", "Unavailable");
                                map.put("end", "");
                                epgMaps.add(map);
                            } else {
                                // The first two listings fill the description as current and next,
                                // each shown as a time range followed by a colored title.
                                String firstTime = Config.formatTime(jsonArray.getJSONObject(0).getString("start")) + " - " + Config.formatTime(jsonArray.getJSONObject(0).getString("end"));
                                String secondTime = Config.formatTime(jsonArray.getJSONObject(1).getString("start")) + " - " + Config.formatTime(jsonArray.getJSONObject(1).getString("end"));
                                String firstTitle = Config.decodeText(jsonArray.getJSONObject(0).getString("title"));
                                String secondTitle = Config.decodeText(jsonArray.getJSONObject(1).getString("title"));

                                programDescText.setText(Html.fromHtml(firstTime + "<font color=\"#08BF61\"> " + firstTitle + "</font><br>" + secondTime + "<font color=\"#F6A607\"> " + secondTitle + "</font><br>"));
                                String firstHeading = jsonArray.getJSONObject(0).getString("title");
                                // The channel info strip shows the first listing with the time
                                // shift applied.
                                String firstStart = Config.shiftTime(jsonArray.getJSONObject(0).getString("start"), timeShiftHour, timeShiftMinute);
                                String firstEnd = Config.shiftTime(jsonArray.getJSONObject(0).getString("end"), timeShiftHour, timeShiftMinute);
                                if (inChannelList.equals("no")) {
                                    epgChannelNameText.setText(channelName);
                                    epgProgramTitleText.setText(Config.decodeText(firstHeading));
                                    epgProgramTimeText.setText(Config.formatTime(firstStart) + " - " + Config.formatTime(firstEnd));
                                }

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("title", Config.decodeText(jsonObject.getString("title")));
                                    map.put("description", Config.decodeText(jsonObject.getString("description")));
                                    map.put("start", Config.formatTime(Config.shiftTime(jsonArray.getJSONObject(i).getString("start"), timeShiftHour, timeShiftMinute)));
                                    map.put("end", Config.formatTime(Config.shiftTime(jsonArray.getJSONObject(i).getString("end"), timeShiftHour, timeShiftMinute)));
                                    epgMaps.add(map);
                                }
                            }
                            epgAdapter = new EpgListAdapter(PlayStreamEPGActivity.this, epgMaps);
                            if (inChannelList.equals("yes")) {
                                //show my epg
                                showEpgPanel();
                                epgFocusedListView.setAdapter(epgAdapter);
                                epgFocusedListView.setFocusable(false);
                                channelListView.requestFocus();
                                epgFocusedListView.setOnItemClickListener(
                                        new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                                                toggleChannelPanel();
                                            }
                                        });

                            } else {
                                //SHow Channel List
                                showChannelPanel();
                                epgListView.setAdapter(epgAdapter);
                                epgListView.setFocusable(false);
                                channelListView.requestFocus();
                                epgListView.setOnItemClickListener(
                                        new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                                                toggleChannelPanel();
                                            }
                                        });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        Volley.newRequestQueue(context).add(objectRequest);
    }

    /**
     * Builds the guide for epgChannelId from epgPrograms. Programs of that channel are kept, in
     * file order, when AppUtils.compareDateStrings on their end time (shifted when an offset is
     * set) and the current hour stamp answers "larger". At most 16 are kept. The first kept is
     * current and the second is next, and the description is rewritten on each kept row. With no
     * programs loaded at all, a placeholder row is shown; a channel with none left yields an empty
     * list.
     */
    private void loadLocalEpg(String epgChannelId, String inChannelList) {
        epgMaps = new ArrayList<>();
        String currentTime = com.synolix.xciptw.util.AppUtils.currentHourStamp();
        String currentTitle = "";
        if (epgPrograms.size() == 0) {
            if (inChannelList.equals("no")) {
                epgChannelNameText.setText(channelName);
                epgProgramTitleText.setText("EPG is not available fo this channel.");
                epgProgramTimeText.setText("");
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("title", "No Programe Data");
            map.put("description", "EPG is not available fo this channel.");
            map.put("start", "Unavailable");
            map.put("end", "");
            epgMaps.add(map);
        } else {
            String nextProgramTime = "";
            String nextTitle = "";
            int counter = 0;
            String currentProgramTime = "";
            for (int i = 0; i < epgPrograms.size(); i++) {
                if (epgPrograms.get(i).channelId.equals(epgChannelId)) {
                    String endTime;
                    if (timeShiftHour == 0 && timeShiftMinute == 0) {
                        endTime = epgPrograms.get(i).stop;
                    } else {
                        Config.shiftTime(epgPrograms.get(i).start, timeShiftHour, timeShiftMinute);
                        endTime = Config.shiftTime(epgPrograms.get(i).stop, timeShiftHour, timeShiftMinute);
                    }
                    String difference = com.synolix.xciptw.util.AppUtils.compareDateStrings(endTime, currentTime);
                    if (difference.equals("larger")) {
                        Log.d("XCIPTV_TAG", "start time --------------- " + Config.formatTime(Config.shiftTime(epgPrograms.get(i).start, timeShiftHour, timeShiftMinute)));
                        // For example, with 20 matching upcoming programs, rows 0 to 15 are added
                        // and the loop breaks on the 17th.
                        if (counter > 15) {
                            break;
                        } else {
                            if (counter == 0) {
                                currentTitle = epgPrograms.get(i).title;
                                String shiftedStart = Config.shiftTime(epgPrograms.get(i).start, timeShiftHour, timeShiftMinute);
                                String shiftedStop = Config.shiftTime(epgPrograms.get(i).stop, timeShiftHour, timeShiftMinute);
                                currentProgramTime = Config.formatTime(shiftedStart) + " - " + Config.formatTime(shiftedStop);
                            }
                            if (counter == 1) {
                                nextProgramTime = Config.formatTime(Config.shiftTime(epgPrograms.get(i).start, timeShiftHour, timeShiftMinute)) + " - " + Config.formatTime(Config.shiftTime(epgPrograms.get(i).stop, timeShiftHour, timeShiftMinute));
                                nextTitle = epgPrograms.get(i).title;
                            }
                            programDescText.setText(Html.fromHtml(currentProgramTime + "<font color=\"#08BF61\"> " + currentTitle + "</font><br>" + nextProgramTime + "<font color=\"#F6A607\"> " + nextTitle + "</font><br>"));
                            if (inChannelList.equals("no")) {
                                epgChannelNameText.setText(channelName);
                                epgProgramTitleText.setText(currentTitle);
                                epgProgramTimeText.setText(currentProgramTime);
                            }
                            HashMap<String, String> map = new HashMap<>();
                            map.put("title", epgPrograms.get(i).title);
                            map.put("description", epgPrograms.get(i).description);
                            map.put("start", Config.formatTime(Config.shiftTime(epgPrograms.get(i).start, timeShiftHour, timeShiftMinute)));
                            map.put("end", Config.formatTime(Config.shiftTime(epgPrograms.get(i).stop, timeShiftHour, timeShiftMinute)));
                            epgMaps.add(map);
                            counter++;
                        }
                    }
                }
            }
        }
        epgAdapter = new EpgListAdapter(PlayStreamEPGActivity.this, epgMaps);
        // Callers here pass "yes", which shows the focused list with its header; "no" uses the
        // normal list.
        if (inChannelList.equals("yes")) {
            showEpgPanel();
            epgFocusedListView.setAdapter(epgAdapter);
            epgFocusedListView.setFocusable(false);
            channelListView.requestFocus();
            epgFocusedListView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                            toggleChannelPanel();
                        }
                    });
        } else {
            //SHow Channel List
            showChannelPanel();
            epgListView.setAdapter(epgAdapter);
            epgListView.setFocusable(false);
            channelListView.requestFocus();
            epgListView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                            toggleChannelPanel();
                        }
                    });
        }
    }

    /**
     * Preview mode: the header and the focused list are visible and the normal list is gone.
     */
    private void showEpgPanel() {
        epgHeaderText.setVisibility(View.VISIBLE);
        epgListView.setVisibility(View.GONE);
        epgFocusedListView.setVisibility(View.VISIBLE);
    }

    /**
     * Back to the playing channel's view: the list selection returns to currentIndex, the header
     * and the focused list hide, and the normal EPG list shows.
     */
    private void showChannelPanel() {
        channelListView.setSelection(currentIndex);
        epgHeaderText.setVisibility(View.GONE);
        epgListView.setVisibility(View.VISIBLE);
        epgFocusedListView.setVisibility(View.GONE);
    }

    /**
     * Restarts the timer that returns the EPG panel to the playing channel, so a preview lasts
     * while the user keeps moving through the list.
     */
    private void scheduleCatEpgHide() {
        if (catEpgHideTask != null) {
            catEpgHandler.removeCallbacks(catEpgHideTask);
            catEpgHandler.removeCallbacksAndMessages(null);
        }
        catEpgHandler = new Handler();
        catEpgHideTask = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Hiding focused cat_epg view.....");
                showChannelPanel();
            }
        };
        catEpgHandler.postDelayed(catEpgHideTask, 1000 * 15);//15 SECOND
    }

    /**
     * Handles taps on the top layer. onDown returns true so the detector keeps receiving the
     * gesture. A confirmed single tap, one not followed by a second, toggles the panel in split
     * mode or shows the controls in full screen. Long press, double tap, scroll and fling are only
     * logged and consumed.
     */
    class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("XCIPTV_TAG", "onDown: ");
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onSingleTapConfirmed: ");
            if (viewMode.equals("1")) {
                toggleChannelPanel();
            } else {
                showMediaControls();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onLongPress-----: ");
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onDoubleTap: ");
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            Log.i("XCIPTV_TAG", "onScroll: ");
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d("XCIPTV_TAG", "onFling: ");
            return true;
        }
    }

}
