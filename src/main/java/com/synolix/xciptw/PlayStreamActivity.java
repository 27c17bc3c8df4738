/*
 * Plays one live channel, movie or series episode full screen through an IJK-based view or
 * ExoPlayer, chosen in onCreate from the "whichplayer" preference and kept in Config.WHICH_PLAYER,
 * which the handlers branch on. onCreate reads stream and channel data from intent extras, wires
 * the controls and starts IJK playback directly. ExoPlayer is left to the onResume that follows,
 * through playExo. It then queues announcement polling and a message fetch and, for TV and FAV, a
 * sleep check and the side channel list. TV and FAV zap through the shared channelsArray, while
 * VOD and SERIES get transport controls, a per-second seek updater and a saved resume position.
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
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.ExoPlaybackException;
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
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.epg.EPGActivityXMLTV;
import com.synolix.xciptw.ijkplayer.listener.PlayerCallback;
import com.synolix.xciptw.ijkplayer.listener.PlayerReadyListener;
import com.synolix.xciptw.ijkplayer.xciptvPlayer;
import com.synolix.xciptw.model.Account;
import com.synolix.xciptw.model.Category;
import com.synolix.xciptw.util.Config;
import com.synolix.xciptw.util.HttpFetcher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * All player, UI and timer state lives in fields here, so the anonymous listeners, Handler tasks
 * and inner AsyncTask classes read and replace the same values. For example, ChannelListTask
 * rebuilds channelsArray, and the D-pad handlers and list clicks then index it.
 */
public class PlayStreamActivity extends Activity {


    /**
     * Refers to the activity itself. It is the Context used for preferences, databases, dialogs,
     * Volley and ExoPlayer.
     */
    Context context = PlayStreamActivity.this;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Two separate CategoryDatabase instances on the same context. watchHistory saves, reads and
     * deletes resume positions keyed by stream or series id, and channelDb supplies the locally
     * stored channels of category "0" in ChannelListTask.
     */
    CategoryDatabase watchHistory, channelDb;
    Button addFavButton, cancelFavButton,epgButton, catUpDownButton;
    FrameLayout topLayer, addFavLayer, sideListLayout ,mediaControlLayout, infoLayout;
    DisplayMetrics screenMetrics;
    public float density;
    JSONObject announcementJson,messageJson;
    TextView catNameText,fastForwardText, announceText, startTimeText, endTimeText, programNameText, programDescText;
    ProgressBar bufferProgress;
    AccountStore accountStore;
    Account credentials;
    ListView channelList;
    /**
     * currentIndex is the position of the playing channel in channelsArray. It starts from the
     * "position" extra and moves with D-pad up and down or a list click. screenWidth sizes the
     * sidebar and sets how far it slides.
     */
    int screenHeight, screenWidth, currentIndex;
    AudioManager audioManager;
    private GestureDetector gestureDetector;

    /**
     * Each Handler pairs with the Runnable of the same role on the next line. The handlers are
     * built with the no-argument constructor from UI-thread code, so their tasks run on the main
     * thread and can touch views directly.
     */
    Handler announceHandler, hideAnnounceHandler, announceRepeatHandler, sleepHandler, seekUpdateHandler, hideControlHandler, holdSeekHandler,audioHideHandler,videoVolumeHandler,volumeHideHandler,longPressHandler;
    Runnable sleepCheckTask, announceTask, hideAnnounceTask, announceRepeatTask, seekUpdateTask, hideControlTask, holdSeekTask,audioHideTask,videoVolumeTask, hideVolumeTask,longPressTask;
    SimpleDateFormat dateFormat;
    /**
     * sidebarState is "1" while the channel sidebar is slid in and "0" while it is hidden.
     * announceInterval and announceDisappear hold whole minutes as text; they go through
     * Integer.parseInt and are multiplied by 60000, so they must stay numeric.
     */
    public String sidebarState, lastWatchTime, streamId, channelName, directSource, streamUrl, announcement, announceStatus, announceInterval, announceExpire, announceDisappear, announceSuccess, messageSuccess, messageId, messageText;
    JSONArray channelsArray, categoriesArray;
    public String channelsArrayJson = null;
    float volume;

    /**
     * While this is false, the per-second updater in startSeekUpdate still sets the seek bar
     * maximum and the time labels but leaves the progress alone. resetHideControlTimer clears it,
     * and scheduleHoldSeek sets it back 10 seconds later.
     */
    boolean seekUpdateEnabled = true;
    /**
     * Text state for the ExoPlayer path. onPlayerStateChanged writes "buffering" or "playing", and
     * the play button writes "paused" or "playing". Only the play button's ExoPlayer branch reads
     * it.
     */
    public String playState = "stopped";
    /**
     * categoryIndex indexes both categoryIds and categoryNames. onCreate sets it from
     * Config.CAT_NAME, and nextCategory and previousCategory step it by one.
     */
    int unusedIndex = 0, categoryIndex = 0;
    ArrayList<HashMap<String, String>> channelMaps;
    public String[] categoryNames, categoryIds, seriesTitles;

    ImageButton rewindButton, forwardButton, playButton,zoomButton, rightCatButton, leftCatButton, subtitleButton, audioTrackButton, videoTrackButton;
    SeekBar videoSeekBar,audioSeekBar;

    ArrayList<HashMap<String, String>> channelNameMaps;

    /**
     * Becomes "yes" once a held forward or rewind has started its repeating seek. While it is
     * "yes", the play button only stops that seek instead of toggling playback.
     */
    private String longPressActive ="no";


    /**
     * Forces font scale 1 and a matching scaledDensity on the base resources, so sp-sized text
     * renders the same whatever the system font-size setting is. onCreate calls it before
     * setContentView, so the layout is inflated with the fixed scale.
     */
    public void resetFontScale(Configuration configuration) {
        configuration.fontScale = (float) 1;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // sp units are converted with scaledDensity. With fontScale 1 it equals density, for
        // example 2.0 on a 320 dpi screen.
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }


    /**
     * Shared by all instances. It is passed to the HTTP and default data source factories only
     * when createDataSourceFactory is called with true.
     */
    private static final DefaultBandwidthMeter ABR_BANDWIDTH_METER = new DefaultBandwidthMeter();
    private Timeline.Window timelineWindow;
    private SimpleExoPlayer exoPlayer;
    private boolean playWhenReady;
    DefaultHttpDataSourceFactory httpDataSourceFactory;
    private PlayerView playerView;
    private DataSource.Factory dataSourceFactory;
    private DefaultTrackSelector trackSelector;
    /**
     * Kept so that onPlayerError can prepare the same looping source again after stopping the
     * player.
     */
    LoopingMediaSource mediaSourceHolder;
    DefaultRenderersFactory renderersFactory;
    private DefaultTrackSelector.Parameters trackSelectionParams;

    /**
     * The last TrackGroupArray that onTracksChanged stored. playExo resets it to null for VOD and
     * SERIES, so the next groups delivered count as new.
     */
    private TrackGroupArray lastTrackGroups;

    ExoTrackSelection.Factory adaptiveFactory;


    /**
     * Advances the mode passed in by one, wrapping 5 back to 0, applies it to the active backend
     * and persists it. The zoom button passes the resizeMode field, so presses cycle 0, 1, 2, 3,
     * 4, 5, 0; for example, a current 2 becomes 3. An argument outside 0..5 skips the backend
     * update, leaves the field unchanged and matches none of the save branches below.
     */
    private void changeResizeMode(int resizeMode) {
        if(Config.WHICH_PLAYER.equals("IJK")) {
            if (resizeMode >= 0 && resizeMode <= 5) {
                if (resizeMode == 5) {
                    resizeMode = 0;
                } else {
                    resizeMode += 1;
                }
                this.resizeMode = resizeMode;
                ijkPlayer.setScaleType(this.resizeMode);
            }

        }else{
            if(resizeMode >= 0 && resizeMode <= 5){
                if(resizeMode == 5){
                    resizeMode = 0;
                }else{
                    resizeMode += 1;
                }
                this.resizeMode = resizeMode;
                playerView.setResizeMode(this.resizeMode);
            }
        }
        // Each branch sets Config.RESIZE_MODE and stores a name under "video_resize". onCreate
        // reads that name back on the ExoPlayer path, while the IJK path starts from
        // Config.RESIZE_MODE.
        if(resizeMode==0){
            Config.RESIZE_MODE=0;
            SharedPreferences.Editor editor= prefs.edit();
            editor.putString("video_resize", "RESIZE_MODE_FIT");
            editor.apply();
            editor.commit();
        }else if(resizeMode==1){
            Config.RESIZE_MODE=1;
            SharedPreferences.Editor editor= prefs.edit();
            editor.putString("video_resize", "RESIZE_MODE_FILL");
            editor.apply();
            editor.commit();
        }else if(resizeMode==2){
            Config.RESIZE_MODE=2;
            SharedPreferences.Editor editor= prefs.edit();
            editor.putString("video_resize", "RESIZE_MODE_ZOOM");
            editor.apply();
            editor.commit();
        }else if(resizeMode==3){
            Config.RESIZE_MODE=1;
            SharedPreferences.Editor editor= prefs.edit();
            editor.putString("video_resize", "RESIZE_MODE_ZOOM");
            editor.apply();
            editor.commit();
        }else if(resizeMode==4){
            Config.RESIZE_MODE=4;
            SharedPreferences.Editor editor= prefs.edit();
            editor.putString("video_resize", "RESIZE_MODE_FIXED_WIDTH");
            editor.apply();
            editor.commit();
        }else if(resizeMode==5){
            Config.RESIZE_MODE=5;
            SharedPreferences.Editor editor= prefs.edit();
            editor.putString("video_resize", "RESIZE_MODE_FIXED_HEIGHT");
            editor.apply();
            editor.commit();
        }
    }



    /**
     * Snapshots the selector's current parameters into trackSelectionParams. It does nothing once
     * releasePlayer has set trackSelector to null.
     */
    private void loadTrackParams() {
        if (trackSelector != null) {
            trackSelectionParams = trackSelector.getParameters();
        }
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Tags the audio, video and subtitle buttons with the index of the renderer that handles their
     * track type, so the click handlers can open the right track dialog. It returns early while
     * the player is released or before any tracks are mapped. A video renderer resets the subtitle
     * tag to 0, and a later text renderer with tracks overwrites it. For renderers video 0, audio
     * 1 and text 2, the tags end as video 0, audio 1 and subtitle 2; without text tracks the
     * subtitle tag stays 0.
     */
    private void setupTrackButtons() {
        if (exoPlayer == null) {
            return;
        }
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }
        // Renderers are visited in index order, so when two renderers with tracks share a type,
        // the later index is the tag that remains.
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getTrackGroups(i).length == 0) {
                continue;
            }
            Button button=new Button(this);
            // getRendererType returns ExoPlayer's track type number, and the TYPE_AUDIO,
            // TYPE_VIDEO and TYPE_TEXT constants at the end of the class match those numbers.
            int trackType = exoPlayer.getRendererType(i);
            switch(trackType)
            {
                case TYPE_AUDIO:
                    audioTrackButton.setTag(i);
                    break;
                case TYPE_VIDEO:
                    videoTrackButton.setTag(i);
                    subtitleButton.setTag(0);
                    break;
                case TYPE_TEXT:
                    subtitleButton.setTag(i);
                    break;
            }
        }
    }


    //-----------IJKPlayer Initialization Code -----------


    private xciptvPlayer ijkPlayer;
    int resizeMode=0;

    /**
     * Marks the IJK player as live and attaches a callback that passes loading, prepared,
     * completion and error events to the player's control view as the fixed state numbers 0, 1, 3
     * and 4. The ready listener and the size and info callbacks do nothing. onCreate calls this
     * before playIjk, so the callbacks are in place when loading starts.
     */
    private void initIjkListeners(){
        ijkPlayer.setLive(true);

        PlayerReadyListener ijkPlayerReadyListener = new PlayerReadyListener() {
            @Override
            public void onReady() {

            }
        };
        PlayerCallback ijkPlayerCallback = new PlayerCallback() {
            @Override
            public void onStartLoading() {
                ijkPlayer.getControl().setState(0);
            }

            @Override
            public void onPrepared(IMediaPlayer mp) {
                ijkPlayer.getControl().setState(1);
            }

            @Override
            public void onCompletion(IMediaPlayer mp) {
                ijkPlayer.getControl().setState(3);
            }

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                ijkPlayer.getControl().setState(4);
                return false;
            }

            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {

            }

            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                return false;
            }

        };


        ijkPlayer.setReadyListener(ijkPlayerReadyListener).setPlayerCallback(ijkPlayerCallback);
    }

    /**
     * Starts the IJK backend on a URL, then sets up the guide text or resume state for the current
     * stream type. Unlike playExo it releases nothing first; the same ijkPlayer view is given the
     * new URL. It is called from onCreate, from D-pad zapping and from sidebar clicks.
     */
    public void playIjk(String url) {
        Log.d("XCIPTV_TAG","IJKPlayerPlayStream");
        // lastWatchTime restarts on every play call, so the three-hour sleep check measures time
        // since the last start or channel change.
        lastWatchTime = dateFormat.format(new Date());
        ijkPlayer.play(url);


        // Live types first show a placeholder, which loadShortEpg replaces with the now and next
        // titles if its request succeeds.
        if(Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")){
            programDescText.setText("TV Guide is not available for this Channel.");
            loadShortEpg();

        }else if (Config.STREAM_TYPE.equals("VOD")){
            programDescText.setText(programDesc);
            // VOD keys the lookup by streamId and SERIES by seriesId, and the "IJK" label matches
            // what saveWatchPosition stores with on this backend. Unlike playExo, playback is not
            // paused while the resume dialog is open.
            resumePosition = watchHistory.getWatchPosition(streamId, "IJK");
            // If playback position exists, ask the user to resume from the last watched position
            if (resumePosition > 0) {
                showResumeDialog();
            }
            startSeekUpdate();

        }else if (Config.STREAM_TYPE.equals("SERIES")){
            programDescText.setText(programDesc);
            resumePosition = watchHistory.getWatchPosition(seriesId, "IJK");
            // If playback position exists, ask the user to resume from the last watched position
            if (resumePosition > 0) {
                showResumeDialog();
            }
            startSeekUpdate();

        }

    }



    /**
     * Builds a fresh ExoPlayer for a URL. It releases the previous player, creates the track
     * selector and load control, attaches a listener, builds the media source and wraps it to
     * loop, restores the saved volume and requests playback. It is called from onResume on every
     * resume, from D-pad zapping and from sidebar clicks. onCreate never calls it, so the first
     * ExoPlayer comes from the onResume that follows onCreate.
     */
    public void playExo(String url) {
        Log.d("XCIPTV_TAG","EXOPlayerPlayStream");

        // Must run before any new objects are assigned, because releasePlayer acts only on the
        // current exoPlayer field.
        releasePlayer();
        lastWatchTime = dateFormat.format(new Date());
        if(Config.STREAM_TYPE.equals("VOD") || Config.STREAM_TYPE.equals("SERIES")){
            programDescText.setText(programDesc);
        }else{
            programDescText.setText("TV Guide is not available for this Channel.");
        }


        playWhenReady = true;
        // Uses the httpDataSourceFactory field, which createHttpDataSourceFactory sets in onCreate
        // only on the Exo path.
        dataSourceFactory = new DefaultDataSourceFactory(context, httpDataSourceFactory);
        timelineWindow = new Timeline.Window();



        // Create an adaptive track selection factory.
        ExoTrackSelection.Factory adaptiveTrackSelectionFactory;
        Intent intent = getIntent();
        // The optional "abr_algorithm" extra picks the adaptive factory. Missing or "default"
        // gives AdaptiveTrackSelection and "random" gives RandomTrackSelection. Any other value
        // shows a toast, finishes the activity and returns with no player built.
        String abrAlgorithm = intent.getStringExtra("abr_algorithm");
        if (abrAlgorithm == null || "default".equals(abrAlgorithm)) {
            adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        } else if ("random".equals(abrAlgorithm)) {
            adaptiveTrackSelectionFactory = new RandomTrackSelection.Factory();
        } else {
            showToast("Unrecognized ABR algorithm");
            finish();
            return;
        }


        // Only VOD and SERIES use the factory chosen above, with default parameters. Live types
        // always get a new AdaptiveTrackSelection factory, kept in adaptiveFactory.
        if (Config.STREAM_TYPE.equals("VOD") || Config.STREAM_TYPE.equals("SERIES")) {
            trackSelectionParams = new DefaultTrackSelector.ParametersBuilder().build();
            trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
            trackSelector.setParameters(trackSelectionParams);
            lastTrackGroups = null;

        }else{
            adaptiveFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(adaptiveFactory);
        }


        // The arguments are minimum buffer, maximum buffer, buffer before first playback and
        // buffer after a rebuffer, all in milliseconds: 32 * 1024 = 32768, 64 * 1024 = 65536 and
        // 1024 * 5 = 5120. Playback therefore starts once about 5.1 s is buffered, and loading
        // aims to stay roughly 33 to 66 s ahead.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(32 * 1024,
                        64 * 1024,
                        1024 * 5,
                        1024 * 5)
                .build();


        // EXTENSION_RENDERER_MODE_ON includes any extension decoders bundled with the app, placed
        // after the platform decoders in preference.
        renderersFactory = new DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        // The player takes the selector and load control built above. The track buttons later read
        // the same trackSelector field.
        exoPlayer = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();



        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                Log.v("XCIPTV_TAG","Listener-onTimelineChanged...");
            }

            @Override
            public void onTracksChanged(final TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.v("XCIPTV_TAG","Listener-onTracksChanged...");
                // This is a reference comparison. The block runs only when ExoPlayer delivers a
                // different TrackGroupArray object and then stores it, so repeat callbacks with
                // the same object are skipped.
                if (trackGroups != lastTrackGroups) {
                    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                    if (mappedTrackInfo != null) {
                        mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO);
                        mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO);
                    }
                    lastTrackGroups = trackGroups;
                }

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.v("XCIPTV_TAG","Listener-onLoadingChanged...isLoading:"+isLoading);
            }

            // Only STATE_BUFFERING shows the spinner and sets "buffering". Every other value sets
            // "playing", including the state reached after a pause.
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if(playbackState == Player.STATE_BUFFERING){
                    bufferProgress.setVisibility(View.VISIBLE);
                    playState = "buffering";
                }else{
                    bufferProgress.setVisibility(View.INVISIBLE);
                    playState = "playing";
                }
                Log.v("XCIPTV_TAG","Listener-onPlayerStateChanged..."+playbackState);
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Log.v("XCIPTV_TAG","Listener-onRepeatModeChanged...");
            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.v("XCIPTV_TAG","Listener-onPlaybackParametersChanged...");
            }

            // Any playback error stops the player, prepares the same looping source again and sets
            // playWhenReady to true, so the stream is retried at once. There is no counter or
            // delay between retries.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.v("XCIPTV_TAG",  "Listener-onPlayerError...");

                exoPlayer.stop();
                exoPlayer.prepare(mediaSourceHolder);
                exoPlayer.setPlayWhenReady(true);
            }
        });


        playerView.setPlayer(exoPlayer);
        MediaSource mediaSource= buildMediaSource(Uri.parse(url));
        // A LoopingMediaSource built without a count repeats its source indefinitely, so a
        // finished file starts again from the beginning instead of ending.
        mediaSourceHolder = new LoopingMediaSource(mediaSource);
        exoPlayer.prepare( mediaSourceHolder);
        // Restores the volume from "last_volume", which the D-pad handlers store as a whole
        // percentage string. A missing value gives 50 on the bar and 0.5 on the player; for
        // example, "70" gives 70 and 0.7. A non-numeric value makes Integer.parseInt throw.
        float newVol=0;
        int vol=0;
        String lastVolume =prefs.getString("last_volume", null);
        if(prefs.getString("last_volume", null)==null){
            vol=50;
            newVol=0.5f;
        }else{
            vol=Integer.parseInt(lastVolume);
            newVol=(float) vol / 100;
        }
        exoPlayer.setVolume(newVol);
        audioSeekBar.setProgress(vol);
        exoPlayer.setPlayWhenReady(playWhenReady);


        // Live types request the short guide. VOD and SERIES look up a saved position under the
        // "EXO" label and, if one exists, pause before showing the resume dialog, so nothing plays
        // until Resume or From Start is chosen. startSeekUpdate then keeps the seek bar and time
        // labels current.
        if(Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")){
            programDescText.setText("TV Guide is not available for this Channel.");
            loadShortEpg();

        }else if (Config.STREAM_TYPE.equals("VOD")){
            programDescText.setText(programDesc);
            resumePosition = watchHistory.getWatchPosition(streamId, "EXO");
            // If playback position exists, ask the user to resume from the last watched position
            if (resumePosition > 0) {
                pausePlayback();
                showResumeDialog();

            }
            startSeekUpdate();

        }else if (Config.STREAM_TYPE.equals("SERIES")){
            programDescText.setText(programDesc);
            resumePosition = watchHistory.getWatchPosition(seriesId, "EXO");
            // If playback position exists, ask the user to resume from the last watched position
            if (resumePosition > 0) {
                pausePlayback();
                showResumeDialog();

            }
            startSeekUpdate();

        }

    }


    //--------Player Lifecycle Events-------------------------------
    @Override
    protected void onStop() {
        // Only resets the play button image. The player itself is paused or released in onPause,
        // which runs before onStop.
        super.onStop();
        Log.v("XCIPTV_TAG","onStop()...");
        playButton.setBackgroundResource(R.drawable.btn_player_play);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("XCIPTV_TAG","onStart()...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // IJK keeps its player across a pause and only resumes it here.
        if(Config.WHICH_PLAYER.equals("IJK")) {
            if (ijkPlayer != null) {
                ijkPlayer.resumePlayer();
            }
        }else{
            // ExoPlayer is rebuilt from streamUrl on every resume, including the first one after
            // onCreate. Whatever channel was last zapped to is therefore what plays on returning
            // to the activity.
            playExo(streamUrl);
        }

        playButton.setBackgroundResource(R.drawable.btn_player_pause);
    }

    /**
     * The IJK player is paused here. The Exo player is released, and onResume rebuilds it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(ijkPlayer != null) {
            ijkPlayer.pausePlayer();
        }
        if (exoPlayer != null) {
            releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("XCIPTV_TAG","onDestroy()...");

        releasePlayer();
        cancelAllTasks();
    }



    //==========================================================

    private String seriesId = "0";
    /**
     * Mirrors the focus of catUpDownButton as "yes" or "no". D-pad left and right change category
     * only while it is "yes".
     */
    private String catButtonFocused="no";

    /**
     * The saved playback position in milliseconds for the current VOD or series id, or 0 when none
     * exists. The resume dialog seeks to it.
     */
    int resumePosition = 0;

    /**
     * Set only from the "program_desc" extra for VOD and SERIES. For live types it stays null,
     * because their description text comes from the guide.
     */
    private String programDesc;

    /**
     * ChannelListTask replaces this from channelDb when the selected category id is "0".
     */
    ArrayList<Category> channels = new ArrayList<>();
    ArrayList<Object> placeholderItems = new ArrayList<>();


    @Override
    protected void onCreate(@Nullable Bundle savedInstances) {
        super.onCreate(savedInstances);

        // Runs before setContentView so the layout is inflated with font scale 1.
        resetFontScale(getResources().getConfiguration());

        setContentView(R.layout.activity_play_stream);

        // Initialize preferences and data access objects
        prefs = context.getSharedPreferences(Config.PACKAGE_NAME, MODE_PRIVATE);
        // One shared editor, reused by the D-pad volume handlers, each of which commits right
        // after writing "last_volume".
        prefsEditor = prefs.edit();

        // Initialize account store and get account credentials
        accountStore = new AccountStore(PlayStreamActivity.this);
        channelDb = new CategoryDatabase(context);
        watchHistory = new CategoryDatabase(context);
        credentials = accountStore.getAccount();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Pixel size of the default display. The sidebar takes 30 % of this width and slides out
        // by 40 % of it.
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        sidebarState = "0";
        currentIndex = 0;
        // Defaults used until an announcement fetch succeeds. With an interval of "1", the first
        // check comes 1 minute after creation.
        announceInterval = "1";
        // Until a fetch succeeds, no announcement or message is shown.
        announceSuccess = "0";
        announceDisappear = "1";
        messageSuccess = "0";


        // The detector receives touches through touchListener on topLayer and reports them to
        // PlayerGestureListener.
        gestureDetector = new GestureDetector(this,new PlayerGestureListener());
        // lastWatchTime and the sleep check both format and parse with this pattern, so they must
        // share it. The pattern carries the full date, so times on different days still subtract
        // correctly.
        dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

        screenMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);
        density = getResources().getDisplayMetrics().density;
        //Initialize UI elements
        catNameText = (TextView)findViewById(R.id.txt_cat_name_player);
        catNameText.setText(Config.CAT_NAME.toUpperCase());
        fastForwardText = (TextView)findViewById(R.id.txt_fastforward);
        fastForwardText.setVisibility(View.GONE);
        bufferProgress = (ProgressBar) findViewById(R.id.progress_bar);
        bufferProgress.setVisibility(View.INVISIBLE);
        audioSeekBar = (SeekBar) findViewById(R.id.seekBar_audio_volume);
        // Both volume bars run from 0 to 100, which is the ExoPlayer volume of 0.0 to 1.0 times
        // 100.
        audioSeekBar.setMax(100);
        videoVolumeSeekBar = (SeekBar) findViewById(R.id.seekBar_video_volume);
        videoVolumeSeekBar.setMax(100);
        addFavButton = (Button) findViewById(R.id.btn_add_fav_player);
        epgButton = (Button) findViewById(R.id.btn_epg_player);
        addFavButton.setFocusable(true);
        cancelFavButton = (Button) findViewById(R.id.btn_cancel_fav_player);
        addFavLayer = (FrameLayout) findViewById(R.id.layout_add_fav_player);
        addFavLayer.setVisibility(View.GONE);
        sideListLayout = (FrameLayout) findViewById(R.id.layout_side_list_player);
        topLayer = (FrameLayout) findViewById(R.id.layout_player_top_layer);
        // Touches on the top layer go to the gesture detector, which turns taps into showing the
        // controls or toggling the sidebar.
        topLayer.setOnTouchListener(touchListener);
        topLayer.setFocusable(true);
        announceLayer = (FrameLayout) findViewById(R.id.layout_ann_player);

        audioSeekHolder = (FrameLayout) findViewById(R.id.layout_seekbar_holder);
        audioSeekHolder.setVisibility(View.GONE);
        videoSeekHolder = (FrameLayout) findViewById(R.id.layout_seekbar_holder_video);
        videoSeekHolder.setVisibility(View.GONE);
        announceText = (TextView) findViewById(R.id.txt_announce_player);
        // A marquee TextView scrolls only while it is selected, so the announcement text is
        // selected up front.
        announceText.setSelected(true);
        channelList = (ListView) findViewById(R.id.listview_ch);


        //buttons
        catUpDownButton = (Button) findViewById(R.id.btn_cat_up_down);
        playButton = (ImageButton) findViewById(R.id.btn_p_play);
        forwardButton = (ImageButton) findViewById(R.id.btn_p_forward);
        rewindButton = (ImageButton) findViewById(R.id.btn_p_rewind);
        zoomButton = (ImageButton) findViewById(R.id.btn_p_zoom);
        subtitleButton = (ImageButton) findViewById(R.id.btn_p_sub);
        audioTrackButton = (ImageButton) findViewById(R.id.btn_p_audio);
        videoTrackButton = (ImageButton) findViewById(R.id.btn_p_video);
        leftCatButton = (ImageButton) findViewById(R.id.btn_left_cat);
        rightCatButton = (ImageButton) findViewById(R.id.btn_right_cat);
        catUpDownButton.setFocusable(true);
        leftCatButton.setFocusable(false);
        rightCatButton.setFocusable(false);

        // onKeyUp reads the flag written here to decide whether left and right switch category,
        // because those same keys also adjust the volume.
        catUpDownButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    catButtonFocused = "yes";
                    Log.e("XCIPTV_TAG","btn_cat_up_down focused");
                } else {
                    // Do something when the view lost the focus
                    catButtonFocused = "no";
                    Log.e("XCIPTV_TAG","btn_cat_up_down not focused");

                }

            }
        });


        //Layouts
        infoLayout = (FrameLayout) findViewById(R.id.layout_info);
        mediaControlLayout = (FrameLayout) findViewById(R.id.layout_mediacontrol);

        //TextViews
        startTimeText = (TextView) findViewById(R.id.txt_start_time);
        endTimeText = (TextView) findViewById(R.id.txt_end_time);
        programNameText = (TextView) findViewById(R.id.txt_program_name);
        programDescText = (TextView) findViewById(R.id.txt_program_desc);

        //Video Seekbars
        videoSeekBar = (SeekBar) findViewById(R.id.seekbar_video);

        //Update Visibility
        playButton.setBackgroundResource(R.drawable.btn_player_pause);
        mediaControlLayout.setVisibility(View.GONE);

        //resize layout

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sideListLayout.getLayoutParams();
        // 30 % of the screen width; for example, 576 px on a 1920 px wide display.
        params.width = (int) (screenWidth * 0.30);
        sideListLayout.setLayoutParams(params);


        // The extras bundle is required; a missing bundle throws on the next line. A missing or
        // non-numeric "position" makes Integer.parseInt throw below.
        Bundle extras = getIntent().getExtras();
        channelName = extras.getString("name");
        streamUrl = extras.getString("streamurl");
        streamId = extras.getString("stream_id");
        directSource = extras.getString("direct_source");


        //Info layouts

        if(Config.STREAM_TYPE.equals("VOD") || Config.STREAM_TYPE.equals("SERIES")){
            // VOD and SERIES hide the channel sidebar and show the seek bar, time labels and
            // transport buttons. Other types keep the sidebar and hide those controls.
            this.programDesc = extras.getString("program_desc");
            sideListLayout.setVisibility(View.GONE);
            showMediaControls();

        }else{
            hideMediaControls();
        }

        programNameText.setText(channelName);

        // The index of the started channel within the channel array read further down. D-pad
        // zapping moves from here.
        currentIndex = Integer.parseInt(extras.getString("position"));

        audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        //----Identify Player which is to use. IJKPlayer or ExoPlayer
        //---GET SETTINGS TO IDENTIFY WHICH PLAYER TO USE
        if(prefs.contains("whichplayer")) {
            // Config.WHICH_PLAYER is only overwritten when the preference exists; otherwise it
            // keeps whatever value it already held.
            String whichplayer = prefs.getString("whichplayer", null);
            // contains() above guarantees a stored string, and any stored value other than "IJK"
            // selects ExoPlayer.
            if (whichplayer.equals("IJK")) {
                Config.WHICH_PLAYER = "IJK";
            } else {
                Config.WHICH_PLAYER = "EXO";
            }
        }

        // Both player views are in the layout, and the branch below hides the one that is not in
        // use.
        ijkPlayer = (xciptvPlayer) findViewById(R.id.player);
        playerView = (PlayerView) findViewById(R.id.player_view);

        if(Config.WHICH_PLAYER.equals("IJK")) {
            // The IJK path starts zoom cycling from the last saved Config.RESIZE_MODE, so the
            // first zoom press advances from there.
            resizeMode = Config.RESIZE_MODE;
            playerView.setVisibility(View.GONE);
            ijkPlayer.getControl().setMediaPlayerControl(null);
            initIjkListeners();
            playIjk(streamUrl);

        }else{
            ijkPlayer.setVisibility(View.GONE);
            playerView.setUseController(false);
            // Maps the stored name to the Exo view's own mode numbers; a missing or unknown name
            // falls back to RESIZE_MODE_FILL. The resizeMode field stays 0 on this path, so the first zoom press
            // always moves to mode 1.
            String resizer = "RESIZE_MODE_FILL";
            if(prefs.contains("video_resize")) {
                resizer = prefs.getString("video_resize", null);
            }
            if(resizer.equals("RESIZE_MODE_FILL")){
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            }else if(resizer.equals("RESIZE_MODE_FIT")){
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            }else if(resizer.equals("RESIZE_MODE_FIXED_WIDTH")){
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
            }else if(resizer.equals("RESIZE_MODE_FIXED_HEIGHT")){
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
            }else if(resizer.equals("RESIZE_MODE_ZOOM")){
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            }else{
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            }

            createHttpDataSourceFactory();
        }


        Intent intent = getIntent();

        if(Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {
            // TV and FAV read the filtered array "c_array_filtered"; RADIO, CATCHUP and SERIES
            // read "c_array". A parse failure is only printed, and channelsArray then stays unset
            // for the D-pad and list code that index it later.
            this.channelsArrayJson = intent.getStringExtra("c_array_filtered");
            try {
                this.channelsArray = new JSONArray(this.channelsArrayJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(Config.STREAM_TYPE.equals("RADIO") || Config.STREAM_TYPE.equals("CATCHUP")) {

            this.channelsArrayJson = intent.getStringExtra("c_array");
            try {
                this.channelsArray = new JSONArray(this.channelsArrayJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        else if (Config.STREAM_TYPE.equals("SERIES")){
            this.channelsArrayJson = intent.getStringExtra("c_array");
            // SERIES also keeps the intent "id" as seriesId, which is the key for saving and
            // looking up the resume position.
            this.seriesId = intent.getStringExtra("id");

            try {
                this.channelsArray = new JSONArray(this.channelsArrayJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // One upper-cased title per array element. An element that fails to parse leaves a
            // null entry.
            this.seriesTitles = new String[channelsArray.length()];
            for (int i = 0; i < channelsArray.length(); i++) {
                JSONObject c = null;
                try {
                    c = channelsArray.getJSONObject(i);
                    seriesTitles[i] = c.getString("title").toUpperCase();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }




        if(Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {
            //---------STARTING TASK TO CHECK SLEEP Time after 3Hrs ----------------------------------------

            //----check sleep time initialize
            sleepHandler = new Handler();
            // The task posts itself again before checking, so the five-minute cycle continues
            // after each check. The first run is at 60 s and the next ones follow every 300 s, for
            // example at 1, 6 and 11 minutes.
            sleepCheckTask = new Runnable() {
                @Override
                public void run() {
                    sleepHandler.postDelayed(sleepCheckTask, 300000); //check every 5 minutes
                    Log.d("XCIPTV_TAG", "CheckPlayerHander Checking...");

                    checkSleepTime();
                }
            };
            sleepHandler.postDelayed(sleepCheckTask, 60000);

            // Read values from intent

            String categoryListString = intent.getStringExtra("category_list");
            try {
                // categoryNames and categoryIds are parallel arrays in the order of the
                // "category_list" extra, and categoryIndex selects one entry from both.
                this.categoriesArray = new JSONArray(categoryListString);
                this.categoryIds = new String[categoriesArray.length()];
                this.categoryNames = new String[categoriesArray.length()];

                for (int i = 0; i < categoriesArray.length(); i++) {
                    JSONObject category;
                    try {
                        category = categoriesArray.getJSONObject(i);
                        categoryNames[i] = category.getString("category_name");
                        categoryIds[i] = category.getString("category_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // indexOf returns -1 when Config.CAT_NAME is not among the names.
            categoryIndex = Arrays.asList(categoryNames).indexOf(Config.CAT_NAME);
            Log.d("XCIPTV_TAG", "-------------------" + categoryIndex);
            Log.d("XCIPTV_TAG", "----------Config.CAT_NAME--------" + Config.CAT_NAME);


        }

        // addFavLayer was made GONE above, so isShown is false here and the sidebar is always
        // toggled once. The direction depends on what getLocalVisibleRect reports for the side
        // list at this point.
        if(!addFavLayer.isShown()){
            toggleSidebar();
        }


        //Providing Listeners for buttons start------------------------------------------------------------

        //---Announcement initialised value---------------------
        announceLayer.setAlpha(0.0f); //MAKING ANNOUNCEMENT LAYER INVISIBLE
        // announceTask is used only for this first fetch. Later fetches are chained by
        // scheduleAnnounceRepeat from AnnouncementTask.onPostExecute.
        announceHandler = new Handler();
        announceTask = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Announcement Checking...");
                // Start Announcement AsyncTask
                new PlayStreamActivity.AnnouncementTask().execute();
            }
        };

        // With the default announceInterval of "1", this is 60000 * 1 = 60000 ms after creation.
        announceHandler.postDelayed(announceTask, 60000 * Integer.parseInt(announceInterval));


        addFavButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }
        );

        epgButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //open epg activity
                        Config.STREAM_TYPE = "TV";
                        // Config.STREAM_TYPE is set to "TV" globally before leaving.
                        Intent intent = new Intent(PlayStreamActivity.this, EPGActivityXMLTV.class);
                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing guide activity forward by
                        // closing the ones above it. finish() then ends this player, so onPause
                        // and onDestroy release it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }

                });

        cancelFavButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleAddFavPanel();
                    }
                }
        );

        // Each press passes the current resizeMode, and changeResizeMode advances it and stores it
        // back.
        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeResizeMode(resizeMode);
            }
        });


        //Flow to listen to media control actions
        if(Config.WHICH_PLAYER.equals("EXO")) {
            // The three track buttons rely on ExoPlayer's track selector, so the IJK path hides
            // them.
            subtitleButton.setVisibility(View.VISIBLE);
            videoTrackButton.setVisibility(View.VISIBLE);
            audioTrackButton.setVisibility(View.VISIBLE);
        }else{
            subtitleButton.setVisibility(View.GONE);
            videoTrackButton.setVisibility(View.GONE);
            audioTrackButton.setVisibility(View.GONE);
        }

        subtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Config.WHICH_PLAYER.equals("EXO")) {


                    if (exoPlayer == null) {
                        return;
                    }
                    loadTrackParams();
                    setupTrackButtons();
                    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                    if (mappedTrackInfo == null) {
                        return;
                    }

                    // setupTrackButtons has just refreshed the tags. A 0 here is its "no text
                    // renderer" marker, so a message is shown instead of a selection dialog; no
                    // tag (no video or text renderer has tracks) means the same.
                    int rendererIndex = view.getTag() == null ? 0 : (Integer) view.getTag();
                    if(rendererIndex==0){
                        //show dialog textsub not available
                        showMessageDialog("No Subtitles Available.");
                        return;
                    }
                    int trackType = mappedTrackInfo.getRendererType(rendererIndex);
                    // Adaptive selection, which lets the player switch between several qualities,
                    // is allowed for video renderers and for audio only when the stream has no
                    // video tracks. A subtitle renderer therefore gets a plain single choice.
                    boolean allowAdaptiveSelections = trackType == C.TRACK_TYPE_VIDEO
                            || (trackType == C.TRACK_TYPE_AUDIO && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);

                    TrackSelectionDialogBuilder dialogBuilder =
                            new TrackSelectionDialogBuilder(PlayStreamActivity.this, channelName, trackSelector, rendererIndex);
                    // The dialog applies the chosen override to trackSelector when confirmed.
                    // setShowDisableOption adds an entry that turns the whole renderer off, which
                    // is how subtitles are hidden again.
                    dialogBuilder.setShowDisableOption(true);
                    dialogBuilder.setAllowAdaptiveSelections(allowAdaptiveSelections);
                    dialogBuilder.build().show();


                }
            }
        });
        videoTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Config.WHICH_PLAYER.equals("EXO")) {


                    if (exoPlayer == null ) {
                        return;
                    }
                    loadTrackParams();
                    setupTrackButtons();
                    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                    // No tag means the stream has no track of this type to choose.
                    if (mappedTrackInfo == null || view.getTag() == null) {
                        return;
                    }

                    int rendererIndex = (Integer) view.getTag();
                    int trackType = mappedTrackInfo.getRendererType(rendererIndex);
                    // The tag set by setupTrackButtons names a video renderer, so trackType is
                    // video here and adaptive selections are allowed.
                    boolean allowAdaptiveSelections = trackType == C.TRACK_TYPE_VIDEO
                            || (trackType == C.TRACK_TYPE_AUDIO && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);

                    TrackSelectionDialogBuilder dialogBuilder =
                            new TrackSelectionDialogBuilder(PlayStreamActivity.this, channelName, trackSelector, rendererIndex);
                    dialogBuilder.setShowDisableOption(true);
                    dialogBuilder.setAllowAdaptiveSelections(allowAdaptiveSelections);
                    dialogBuilder.build().show();


                }
            }
        });
        audioTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Config.WHICH_PLAYER.equals("EXO")) {


                    if (exoPlayer == null ) {
                        return;
                    }
                    loadTrackParams();
                    setupTrackButtons();
                    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                    // No tag means the stream has no track of this type to choose.
                    if (mappedTrackInfo == null || view.getTag() == null) {
                        return;
                    }

                    int rendererIndex = (Integer) view.getTag();
                    int trackType = mappedTrackInfo.getRendererType(rendererIndex);
                    // For an audio renderer, adaptive selections are allowed only when no video
                    // tracks exist, as in an audio-only stream.
                    boolean allowAdaptiveSelections = trackType == C.TRACK_TYPE_VIDEO
                            || (trackType == C.TRACK_TYPE_AUDIO && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);

                    TrackSelectionDialogBuilder dialogBuilder =
                            new TrackSelectionDialogBuilder(PlayStreamActivity.this, channelName, trackSelector, rendererIndex);
                    dialogBuilder.setShowDisableOption(true);
                    dialogBuilder.setAllowAdaptiveSelections(allowAdaptiveSelections);
                    dialogBuilder.build().show();


                }
            }
        });


        // A short press jumps 30000 ms, and fastForward clamps the target near the end.
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               fastForward(30000);
            }
        });


        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rewind(30000);

            }
        });

        // One second after the long press, a 60 s jump starts and repeats every second. Releasing
        // the key does not stop it; the play button, the end of the file or anything else calling
        // stopFastSeek does. stopFastSeek runs first to remove any repeat already going.
        forwardButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                stopFastSeek();
                longPressHandler=new Handler();
                longPressHandler.postDelayed(longPressTask = new Runnable() {
                    @Override
                    public void run() {
                        longPressActive="yes";
                        Log.d("XCIPTV_TAG", "Long Press......");
                        fastForwardText.setText(">> Fast Forward is Active Press Play/Pause to Stop");
                        fastForwardText.setVisibility(View.VISIBLE);
                        fastForward(60000);
                        longPressHandler.postDelayed(this, 1000);
                    }
                }, 1000);

                // Returning false leaves the long press unconsumed, so the click listener also
                // runs on release and adds one 30 s jump.
                return false;
            }
        });



        // Mirrors the forward long press with 60 s backward jumps; rewind stops the repeat once
        // the target would fall below 0.
        rewindButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                stopFastSeek();
                longPressHandler=new Handler();
                longPressHandler.postDelayed(longPressTask = new Runnable() {
                    @Override
                    public void run() {
                        longPressActive="yes";
                        Log.d("XCIPTV_TAG", "Long Press......");
                        fastForwardText.setText("<< Fast Rewind is Active Press Play/Pause to Stop");
                        fastForwardText.setVisibility(View.VISIBLE);
                        rewind(60000);
                        longPressHandler.postDelayed(this, 1000);
                    }
                }, 1000);
                return false;
            }
        });


        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a held seek is repeating, this press only stops it and leaves play or
                // pause as it was.
                if(longPressActive.equals("yes")){
                    stopFastSeek();
                }else {
                    // Keeps the controls up for another 10 s and holds the automatic seek bar
                    // progress for the same time.
                    resetHideControlTimer();
                    if (Config.WHICH_PLAYER.equals("IJK")) {
                        // IJK asks the player whether it is playing; ExoPlayer decides from the
                        // playState text instead.
                        if (ijkPlayer.isPlaying()) {
                            ijkPlayer.pause();
                            playButton.setBackgroundResource(R.drawable.btn_player_play);
                        } else {
                            ijkPlayer.start();
                            playButton.setBackgroundResource(R.drawable.btn_player_pause);
                        }
                    } else {
                        if (playState.equals("paused")) {
                            resumePlayback();
                            playState = "playing";
                            playButton.setBackgroundResource(R.drawable.btn_player_pause);
                        } else {
                            pausePlayback();
                            playState = "paused";
                            playButton.setBackgroundResource(R.drawable.btn_player_play);
                        }
                    }
                    playButton.requestFocus();
                }
            }
        });

        leftCatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousCategory();

            }
        });
        rightCatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextCategory();

            }
        });



        videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seek to the position chosen by the user
                if(Config.WHICH_PLAYER.equals("IJK")) {
                    // The bar counts seconds, because startSeekUpdate sets its maximum to duration
                    // / 1000. Progress 90 therefore seeks to 90000 ms. Only releasing the thumb
                    // seeks; dragging alone moves nothing.
                    ijkPlayer.seekTo(videoSeekBar.getProgress() * 1000);
                } else {
                    exoPlayer.seekTo((long) (videoSeekBar.getProgress() * 1000));
                }
                Log.d("XCIPTV_TAG", "----seekbar_video.getProgress()-----" + String.valueOf(videoSeekBar.getProgress()*1000));

                resetHideControlTimer();

            }
        });


        audioSeekBar.setFocusable(true);
        // Any progress change, including the setProgress calls from the D-pad handlers, restarts
        // the 5-second hide timer through scheduleVolumeHide.
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch-onProgressChanged");
                if (audioHideTask != null) {
                    audioHideHandler.removeCallbacks(null);
                }
                scheduleVolumeHide();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing a touch hides the audio bar at once instead of waiting for the timer.
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch");
                audioSeekHolder.setVisibility(View.GONE);
            }
        });

        // Same hide behaviour as the audio bar, for the bar that up and down show during VOD and
        // SERIES.
        videoVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch-onProgressChanged");
                if (videoVolumeTask != null) {
                    videoVolumeHandler.removeCallbacks(null);
                }
                scheduleVolumeHide();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch");
                videoSeekHolder.setVisibility(View.GONE);
            }
        });

        //Check for messages
        new MessageTask().execute();
        //Load Side List
        if (Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {
            // AsyncTask.execute uses the default serial executor, so this list load starts only
            // after MessageTask has finished its background work.
            new ChannelListTask().execute();
        }
    }



    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i("XCIPTV_TAG", "Keycode: " + keyCode);
            // Each listed key is handled on release and returns true, so it counts as consumed.
            // Other keys get the default handling.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                Log.d("XCIPTV_TAG", "BACK button pressed");

                // Back closes layers in order: the favourites panel first, then the sidebar. Only
                // then does it save the position, stop the timers, release the player and finish.
                if(!addFavLayer.isShown()) {
                    if(sidebarState.equals("1")){
                        toggleSidebar();
                    }else{
                        // Runs before releasePlayer, because it reads the current position and
                        // duration from the player.
                        saveWatchPosition();
                        cancelAllTasks();
                        releasePlayer();
                        finish();
                    }
                }else{
                    toggleAddFavPanel();
                }
                return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                    Log.d("XCIPTV_TAG", String.valueOf(currentIndex));

                    if (Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {
                        // Zapping works only while the sidebar is hidden, and it stops at index 0
                        // without wrapping.
                        if (currentIndex > 0 && sidebarState.equals("0")) {
                            currentIndex = currentIndex - 1;
                            try {
                                channelName = channelsArray.getJSONObject(currentIndex).getString("name");
                                streamId = channelsArray.getJSONObject(currentIndex).getString("stream_id");

                                // An empty direct_source means a server stream. The URL is built
                                // as server/live/user/password/stream_id.format, with the account
                                // values passed through UrlEncoder.decrypt and the format taken
                                // from the "streamFormat" preference; for example, stream 123 with
                                // format "ts" ends in "/123.ts". Otherwise the direct_source value
                                // is played as it is.
                                if (channelsArray.getJSONObject(currentIndex).getString("direct_source").equals("")) {
                                    directSource = "no";
                                    streamUrl = UrlEncoder.decrypt(credentials.getServerUrl()) + "/live/" +
                                            UrlEncoder.decrypt(credentials.getUsername()) + "/" +
                                            UrlEncoder.decrypt(credentials.getPassword()) + "/" +
                                            streamId + "." +
                                            prefs.getString("streamFormat", null);
                                } else {
                                    directSource = "yes";
                                    streamUrl = channelsArray.getJSONObject(currentIndex).getString("direct_source");
                                }
                                if(Config.WHICH_PLAYER.equals("IJK")) {
                                    playIjk(streamUrl);

                                }else {
                                    playExo(streamUrl);
                                }
                                Toast.makeText(getApplicationContext(), channelName, -1).show();
                                programNameText.setText(channelName);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }else if (Config.STREAM_TYPE.equals("VOD") || Config.STREAM_TYPE.equals("SERIES")) {
                        //if VOD or SERIES run the code below--
                        if (Config.WHICH_PLAYER.equals("IJK")) {
                            // IJK changes the device music volume by one system step, with flags 0
                            // so no system volume panel appears. ExoPlayer changes its own volume
                            // in steps of 0.1.
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,0);

                        }else{
                            // The bar is set first to the current level and then, after the step,
                            // to the new one.
                            volume = exoPlayer.getVolume();
                            videoVolumeSeekBar.setProgress((int) (volume * 100));
                            videoSeekHolder.setVisibility(View.VISIBLE);
                            // Steps up only while the volume is below 1.0. For example, 0.5
                            // becomes 0.6 and is saved as "60" for the next playExo.
                            if(volume < 1){
                                volume += 0.1f;
                                exoPlayer.setVolume(volume);
                                videoVolumeSeekBar.setProgress((int) (volume * 100));
                                prefsEditor.putString("last_volume",String.valueOf((int) (volume * 100)));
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
                        // Same as up but toward the end. It stops at the last index,
                        // channelsArray.length() - 1.
                        if (currentIndex < channelsArray.length() - 1 && sidebarState.equals("0")) {
                            currentIndex = currentIndex + 1;
                            try {
                                channelName = channelsArray.getJSONObject(currentIndex).getString("name");
                                streamId = channelsArray.getJSONObject(currentIndex).getString("stream_id");

                                if (channelsArray.getJSONObject(currentIndex).getString("direct_source").equals("")) {
                                    directSource = "no";
                                    streamUrl = UrlEncoder.decrypt(credentials.getServerUrl()) + "/live/" +
                                            UrlEncoder.decrypt(credentials.getUsername()) + "/" +
                                            UrlEncoder.decrypt(credentials.getPassword()) + "/" +
                                            streamId + "." +
                                            prefs.getString("streamFormat", null);
                                } else {
                                    directSource = "yes";
                                    streamUrl = channelsArray.getJSONObject(currentIndex).getString("direct_source");
                                }

                                if(Config.WHICH_PLAYER.equals("IJK")) {
                                    playIjk(streamUrl);

                                }else {
                                    playExo(streamUrl);
                                }

                                Toast.makeText(getApplicationContext(), channelName, -1).show();
                                programNameText.setText(channelName);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (Config.STREAM_TYPE.equals("VOD") || Config.STREAM_TYPE.equals("SERIES")) {
                        //if VOD or SERIES run the code below--
                        if (Config.WHICH_PLAYER.equals("IJK")) {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,0);
                        } else {
                            volume = exoPlayer.getVolume();
                            videoVolumeSeekBar.setProgress((int) (volume * 100));
                            videoSeekHolder.setVisibility(View.VISIBLE);
                            // Steps down only while the volume is above 0. For example, 0.5
                            // becomes 0.4 and is saved as "40".
                            if(volume > 0){
                                volume -= 0.1f;
                                exoPlayer.setVolume(volume);
                                videoVolumeSeekBar.setProgress((int) (volume * 100));
                                prefsEditor.putString("last_volume",String.valueOf((int) (volume * 100)));
                                prefsEditor.commit();
                            }
                            Log.d("XCIPTV_TAG", String.valueOf(volume));
                        }
                    }

                    Log.d("XCIPTV_TAG", "DOWN button pressed");

                    return true;


                case KeyEvent.KEYCODE_DPAD_LEFT:
                    Log.d("XCIPTV_TAG", "LEFT button pressed");
                    Log.d("XCIPTV_TAG", "------CAT_UP_DOWN_BUTTON_FOCUSED-" + catButtonFocused);

                    // This key drives both category switching and volume. previousCategory itself
                    // does nothing unless the sidebar is open.
                    if (catButtonFocused.equals("yes")) {
                        Log.d("XCIPTV_TAG", "------btn_cat_up_down is focused-");
                        previousCategory();

                    } else {
                        Log.d("XCIPTV_TAG", "---LEFT--btn_cat_up_down is not focused-");
                    }


                    // IJK lowers the device volume on every left press, even with the sidebar or
                    // the panel open. ExoPlayer changes its volume only for TV and FAV with both
                    // closed.
                    if (Config.WHICH_PLAYER.equals("IJK")) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,0);
                    }else {

                        if(Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {
                            if (!addFavLayer.isShown() && sidebarState.equals("0")) {

                                volume = exoPlayer.getVolume();
                                audioSeekBar.setProgress((int) (volume * 100));
                                audioSeekHolder.setVisibility(View.VISIBLE);
                                if(volume > 0){
                                    volume -= 0.1f;
                                    exoPlayer.setVolume(volume);
                                    audioSeekBar.setProgress((int) (volume * 100));
                                    prefsEditor.putString("last_volume",String.valueOf((int) (volume * 100)));
                                    prefsEditor.commit();
                                }
                                Log.d("XCIPTV_TAG", String.valueOf(volume));
                            }
                        }

                    }
                    return true;


                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    Log.d("XCIPTV_TAG", "RIGHT button pressed");
                    Log.d("XCIPTV_TAG", "------CAT_UP_DOWN_BUTTON_FOCUSED-" + catButtonFocused);

                    if (catButtonFocused.equals("yes")) {
                        Log.d("XCIPTV_TAG", "------btn_cat_up_down is focused-");
                        nextCategory();
                    } else {
                        Log.d("XCIPTV_TAG", "---RIGHT--btn_cat_up_down is not focused-");
                    }

                    if (Config.WHICH_PLAYER.equals("IJK")) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,0);
                    }else {
                        if(Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {
                            if (!addFavLayer.isShown() && sidebarState.equals("0")) {
                                volume = exoPlayer.getVolume();
                                audioSeekBar.setProgress((int) (volume * 100));
                                audioSeekHolder.setVisibility(View.VISIBLE);
                                if(volume < 1){
                                    volume += 0.1f;
                                    exoPlayer.setVolume(volume);
                                    audioSeekBar.setProgress((int) (volume * 100));
                                    prefsEditor.putString("last_volume",String.valueOf((int) (volume * 100)));
                                    prefsEditor.commit();
                                }

                                Log.d("XCIPTV_TAG", String.valueOf(volume));
                            }
                        }
                    }

                    return true;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                    Log.i("XCIPTV_TAG", "KEYCODE_DPAD_CENTER Pressed ---  ");

                    // Only TV toggles the sidebar on a short center press; for FAV a short press
                    // does nothing here.
                    if (Config.STREAM_TYPE.equals("TV") && !addFavLayer.isShown()) {
                        toggleSidebar();
                    }else if (Config.STREAM_TYPE.equals("VOD") || Config.STREAM_TYPE.equals("SERIES")) {
                        // VOD and SERIES show the controls, make their buttons square, restart the
                        // 10 s hide timer and put focus on play.
                        mediaControlLayout.setVisibility(View.VISIBLE);
                        resizeControlButtons();
                        resetHideControlTimer();
                        playButton.requestFocus();
                    }

                    return true;

            default:
                return super.onKeyUp(keyCode, event);
        }

    }




    /**
     * Moves the sidebar to the next category and reloads its channel list. It acts only for TV and
     * FAV and only while the sidebar is open (sidebarState "1"). At the last category nothing
     * changes; with 5 categories, index 4 stays 4.
     */
    private void nextCategory() {

        if (Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {

            channelList.requestFocus();
            if (sidebarState.equals("1")) {
                if(categoryIndex < categoriesArray.length() -1 ) {
                    categoryIndex = categoryIndex + 1;
                    // A name that contains ADULT in any letter case is blocked while
                    // Config.PARENTAL_LOCK is "locked". The list is emptied and the header shows
                    // the lock text instead of loading channels.
                    if(categoryNames[categoryIndex].toUpperCase().contains("ADULT") && Config.PARENTAL_LOCK.equals("locked")) {
                        Log.d("XCIPTV_TAG","---- Adult Category");
                        catNameText.setText("Parental (Lock)");
                        channelList.setAdapter(null);
                        // Focus returns to the category button, so catButtonFocused stays "yes"
                        // and further left or right presses keep switching categories.
                        catUpDownButton.requestFocus();
                    }else {
                        new PlayStreamActivity.ChannelListTask().execute();
                        catUpDownButton.requestFocus();
                    }

                }
            }
        }

    }


    /**
     * Mirrors nextCategory, stepping back with index 0 as the lower bound.
     */
    private void previousCategory() {

        if (Config.STREAM_TYPE.equals("TV") || Config.STREAM_TYPE.equals("FAV")) {

            channelList.requestFocus();
            if (sidebarState.equals("1")) {
                if(categoryIndex > 0 ) {
                    categoryIndex = categoryIndex - 1;
                    if(categoryNames[categoryIndex].toUpperCase().contains("ADULT") && Config.PARENTAL_LOCK.equals("locked")) {
                        Log.d("XCIPTV_TAG","---- Adult Category");
                        catNameText.setText("Parental (Lock)");
                        channelList.setAdapter(null);
                        catUpDownButton.requestFocus();
                    }else {
                        new PlayStreamActivity.ChannelListTask().execute();
                        catUpDownButton.requestFocus();
                    }
                }
            }
        }
    }


    /**
     * Saves or clears the resume position for the current VOD item or series. A position is stored
     * only when it is over 15 s and more than 15 s before the end; otherwise the entry is deleted.
     * In a 3,600,000 ms file, 10,000 clears it, 1,200,000 is saved, and 3,590,000 clears it
     * because it is past 3,585,000. Types other than VOD key by seriesId, which stays "0" unless a
     * series was opened.
     */
    private void saveWatchPosition(){
        String resume_id;
        if (Config.STREAM_TYPE.equals("VOD")) {
            resume_id = streamId;
        } else {
            resume_id = seriesId;
        }
        if (Config.WHICH_PLAYER.equals("IJK")) {
            String position = String.valueOf(ijkPlayer.getCurrentPosition());
            if (Integer.parseInt(position) > 15000 && ijkPlayer.getCurrentPosition() < (ijkPlayer.getDuration() - 15000)) {
                watchHistory.savePosition("IJK", resume_id, position);
            } else {
                watchHistory.deletePosition(resume_id);
            }

        } else {
            String position = String.valueOf(exoPlayer.getCurrentPosition());
            if (Integer.parseInt(position) > 15000 && exoPlayer.getCurrentPosition() < (exoPlayer.getDuration() - 15000)) {
                watchHistory.savePosition("EXO", resume_id, position);
            } else {
                watchHistory.deletePosition(resume_id);
            }
        }
    }


    /**
     * Jumps forward by seekForward ms on the active backend and moves the seek bar, which counts
     * seconds. A target past the duration becomes duration - 2000 and stops any held seek. For
     * example, at 100,000 of 110,000, a 30,000 jump goes to 108,000. resetHideControlTimer runs
     * first so the controls stay visible.
     */
    private void fastForward(int seekForward) {

        resetHideControlTimer();
        if (Config.WHICH_PLAYER.equals("IJK")) {
            //--------IJK---------------
            if ((ijkPlayer.getCurrentPosition() + seekForward) > ijkPlayer.getDuration()) {
                ijkPlayer.seekTo(ijkPlayer.getDuration() - 2000);
                stopFastSeek();
                videoSeekBar.setProgress(videoSeekBar.getProgress());
            } else {

                ijkPlayer.seekTo(ijkPlayer.getCurrentPosition() + seekForward);
                videoSeekBar.setProgress(ijkPlayer.getCurrentPosition() / 1000);

            }
        }else {
            //----EXO-----------------------
            if ((exoPlayer.getCurrentPosition() + seekForward) > exoPlayer.getDuration()) {
                exoPlayer.seekTo(exoPlayer.getDuration() - 2000);
                stopFastSeek();
                videoSeekBar.setProgress(videoSeekBar.getProgress());
            }else {
                int result = (int) (exoPlayer.getCurrentPosition() + seekForward);
                exoPlayer.seekTo((long) result);
                videoSeekBar.setProgress(((int) (exoPlayer.getCurrentPosition() / 1000)));

            }

        }

    }

    /**
     * Jumps back by seekBackward ms. A target below 0 seeks to 1 ms and stops any held seek; for
     * example, 20,000 - 30,000 goes to 1.
     */
    private void rewind(int seekBackward) {

        resetHideControlTimer();
        if (Config.WHICH_PLAYER.equals("IJK")) {
            ///---------IJK----------
            if ((ijkPlayer.getCurrentPosition() - seekBackward) < 0) {
                ijkPlayer.seekTo(1);
                stopFastSeek();

            } else {
                ijkPlayer.seekTo(ijkPlayer.getCurrentPosition() - seekBackward);
                videoSeekBar.setProgress(ijkPlayer.getCurrentPosition() / 1000);

            }
        }else {
            ////--------EXO------------------------

            if ((exoPlayer.getCurrentPosition() - seekBackward) < 0) {
                exoPlayer.seekTo(1L);
                stopFastSeek();
            }else {
                int result = (int) (exoPlayer.getCurrentPosition() - seekBackward);
                exoPlayer.seekTo((long) result);
                videoSeekBar.setProgress(((int) (exoPlayer.getCurrentPosition() / 1000)));
            }
        }

    }

    /**
     * Clears the held-seek flag and banner and removes the repeating task. longPressHandler is set
     * in the same statement that assigns longPressTask, so a non-null task means the handler
     * exists.
     */
    private void stopFastSeek(){
        longPressActive = "no";
        fastForwardText.setVisibility(View.GONE);
        if (longPressTask != null) {
            longPressHandler.removeCallbacks(longPressTask);
        }
    }



    /**
     * A held center key (KEYCODE_DPAD_CENTER, ACTION_DOWN) opens
     * the favourites panel: TV shows the Add button, FAV hides it and focuses Cancel. Only the
     * down event is consumed here. The later key-up still reaches onKeyUp, whose
     * !addFavLayer.isShown() check then stops the sidebar from toggling because the panel is now
     * visible.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final int keyCode = event.getKeyCode();
        final int action = event.getAction();
        // isLongPress is set on the first key repeat after the long-press timeout, so this branch
        // runs once per hold. Earlier down events still go to super.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && action == KeyEvent.ACTION_DOWN && event.isLongPress()) {
            Log.d("XCIPTV_TAG","LOng pres Down time is" + event.getDownTime());
            Log.d("XCIPTV_TAG", "Inside long press of Dpad center event");
            if (Config.STREAM_TYPE.equals("TV")) {
                addFavButton.setVisibility(View.VISIBLE);
                toggleAddFavPanel();
            }
            if (Config.STREAM_TYPE.equals("FAV")) {
                cancelFavButton.requestFocus();
                addFavButton.setVisibility(View.GONE);
                toggleAddFavPanel();
            }
            return true;
        }
        else {
            return super.dispatchKeyEvent(event);
        }
    }


    ////User Interface Touch

    class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true from onDown lets the detector keep tracking the gesture and later report
         * taps and long presses.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("XCIPTV_TAG", "onDown: ");
            return true;
        }

        /**
         * Ignored while the favourites panel is open. Otherwise VOD and SERIES show the controls
         * and other types toggle the sidebar.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onSingleTapConfirmed: ");
            if(!addFavLayer.isShown()){
                if (Config.STREAM_TYPE.equals("VOD") || Config.STREAM_TYPE.equals("SERIES")) {
                    mediaControlLayout.setVisibility(View.VISIBLE);
                    resizeControlButtons();
                    resetHideControlTimer();
                }else{
                    toggleSidebar();
                }
            }
            return true;
        }

        /**
         * Only TV opens the favourites panel on a touch long press. FAV does nothing here, unlike
         * the D-pad long press.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onLongPress-----: ");
            if (Config.STREAM_TYPE.equals("TV")) {
                toggleAddFavPanel();
            }

        }

        /**
         * Double taps, scrolls and flings are consumed and only logged.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onDoubleTap: ");
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("XCIPTV_TAG", "onScroll: ");
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            Log.d("XCIPTV_TAG", "onFling: ");
            return true;
        }
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent) {
            // pass the events to the gesture detector
            return gestureDetector.onTouchEvent(motionEvent);
        }
    };



    //============================================================================
    // Side Menu

    private void toggleSidebar() {
        // Selects the playing channel before sliding, so the list opens at it.
        channelList.setSelection(currentIndex);
        Rect r = new Rect();
        sideListLayout.getLocalVisibleRect(r);
        Log.d("XCIPTV_TAG", String.valueOf(r.left));
        // The side list counts as shown when its visible rectangle starts at its own left edge. It
        // is then slid out; otherwise it is slid in.
        if(r.left == 0) {
            sidebarState = "0";
                // Slides left by 40 % of the screen width, which is more than the list's 30 %
                // width, so it ends fully off screen. For example, a 576 px list on a 1920 px
                // display moves to -768 px.
                sideListLayout.animate()
                        .translationX(-(int) (screenWidth * 0.40))
                        .alpha(1.0f)
                        .setDuration(600)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }
                        });
            channelList.requestFocus();
            mediaControlLayout.setVisibility(View.GONE);
            // Focus goes to topLayer last, so D-pad keys reach onKeyUp for zapping instead of
            // being taken by the list.
            topLayer.requestFocus();
        }else {
            sidebarState = "1";
            // Slides back to translationX 0, the list's laid-out position.
            sideListLayout.animate()
                    .translationX(0)
                    .alpha(1.0f)
                    .setDuration(600)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
            // Pending hide-control posts are removed, so the controls shown with the sidebar stay
            // up while it is open.
            if(hideControlTask != null){
                hideControlHandler.removeCallbacksAndMessages(null);
            }
            channelList.requestFocus();
            mediaControlLayout.setVisibility(View.VISIBLE);
            resizeControlButtons();
            channelList.requestFocus();
        }
    }

    private void toggleAddFavPanel(){
        if (addFavLayer.isShown()) {
            addFavLayer.setVisibility(View.GONE);
            channelList.requestFocus();
        }else{
            addFavLayer.setVisibility(View.VISIBLE);
            addFavButton.requestFocus();
        }
    }

    /**
     * The transport buttons become INVISIBLE and keep their space, while the seek bar and time
     * labels become GONE.
     */
    private void hideMediaControls(){
        videoSeekBar.setVisibility(View.GONE);
        endTimeText.setVisibility(View.GONE);
        startTimeText.setVisibility(View.GONE);
        playButton.setVisibility(View.INVISIBLE);
        forwardButton.setVisibility(View.INVISIBLE);
        rewindButton.setVisibility(View.INVISIBLE);
    }
    private void showMediaControls(){
        Log.d("XCIPTV_TAG", "showMediaControllerAndSeekBar------called-----.");
        videoSeekBar.setVisibility(View.VISIBLE);
        endTimeText.setVisibility(View.VISIBLE);
        startTimeText.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        forwardButton.setVisibility(View.VISIBLE);
        rewindButton.setVisibility(View.VISIBLE);
    }

    /**
     * Waits for the next layout pass, when the button widths are known, then makes the play button
     * square. The other control buttons get the same layout parameters object, so they take its
     * size as well; for example, a 96 px wide play button makes all of them 96 by 96.
     */
    private void resizeControlButtons(){
        final int[] commandHeight = new int[1];
        commandHeight[0] = 0;
        // The listener removes itself on its first call, so each call of this method resizes once.
        playButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Remove the listener so that it runs only once
                        playButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Make the control buttons square
                        FrameLayout.LayoutParams buttonLp = (FrameLayout.LayoutParams) playButton.getLayoutParams();
                        buttonLp.height = playButton.getWidth();
                        playButton.setLayoutParams(buttonLp);
                        playButton.setLayoutParams(buttonLp);
                        forwardButton.setLayoutParams(buttonLp);
                        rewindButton.setLayoutParams(buttonLp);
                        subtitleButton.setLayoutParams(buttonLp);
                        audioTrackButton.setLayoutParams(buttonLp);
                        videoTrackButton.setLayoutParams(buttonLp);
                        zoomButton.setLayoutParams(buttonLp);
                        Log.d("XCIPTV_TAG", "-----Button Width" + String.valueOf(playButton.getWidth()));

                    }
                });

    }


    /**
     * Loads the channels of categoryIds[categoryIndex] for the sidebar. Category "0" reads the
     * locally stored default channels, and other ids are fetched from the server's
     * get_live_streams action. The background step replaces channelsArray and channelNameMaps.
     * onPostExecute then binds the names to the list and wires clicks that play from
     * channelsArray.
     */
    private class ChannelListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Runs off the UI thread and reads categoryIndex, which nextCategory or previousCategory
         * set before calling execute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Log.d("XCIPTV_TAG", "-------TvGetChannelsList------------" + categoryIndex);
            Log.d("XCIPTV_TAG", "-------category_id[cat_position]------------" + categoryIds[categoryIndex]);

            // This is the same array that D-pad zapping and list clicks index, so from here on it
            // holds the new category's channels.
            channelsArray = null;
            channelsArray = new JSONArray();
            channelMaps = new ArrayList<HashMap<String, String>>();

            if(categoryIds[categoryIndex].equals("0")) { //request for DefaultCategory
                channels.clear();
                channels = channelDb.getAllChannels("default");
                for(int i=0; i < channels.size(); i++){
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

                // A JSONArray built from the list wraps each map as a JSONObject, so the default
                // category ends up in the same shape as a server response.
                channelsArray = new JSONArray(channelMaps);
                try {
                    JSONObject c;
                    // The adapter needs only names, so single-key maps are built in array order,
                    // which keeps list positions equal to channelsArray indexes.
                    channelNameMaps = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < channelsArray.length(); i++) {
                        HashMap<String, String> map2 = new HashMap<String, String>();

                        c = channelsArray.getJSONObject(i);

                        map2 = new HashMap<>();
                        map2.put("name", c.getString("name"));
                        channelNameMaps.add(map2);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else{
                //--first get data from api here
                String LIVE_STREAM_URL = UrlEncoder.decrypt(credentials.getServerUrl()) + "/player_api.php?" +
                        "username=" +
                        UrlEncoder.decrypt(credentials.getUsername()) +
                        "&password=" +
                        UrlEncoder.decrypt(credentials.getPassword()) +
                        "&action=get_live_streams" +
                        "&category_id=" +
                        categoryIds[categoryIndex];

                Log.d("XCIPTV_TAG", "get_live_streams category_id=" + categoryIds[categoryIndex]);
                // The fetch runs synchronously on this background thread. If the response does not
                // parse, channelsArray stays the empty array created above.
                String response = new HttpFetcher().fetch(LIVE_STREAM_URL);

                try {
                    channelsArray = new JSONArray(response);
                    JSONObject c;
                    channelNameMaps = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < channelsArray.length(); i++) {
                        HashMap<String, String> map2 = new HashMap<String, String>();

                        c = channelsArray.getJSONObject(i);

                        map2 = new HashMap<>();
                        map2.put("name", c.getString("name"));
                        channelNameMaps.add(map2);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;

        }


        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);

            // categoryIndex is 0-based and matches the order of categoryNames.
            catNameText.setText(categoryNames[categoryIndex]); //category_position startAT 0 - INDEX

            if(Config.STREAM_TYPE != "VOD"){

                ChannelAdapter channelAdapter = new ChannelAdapter(PlayStreamActivity.this, channelNameMaps);

                channelList.setAdapter(channelAdapter);
                // currentIndex is kept across category changes, so the same row position is
                // selected in the new list.
                channelList.setSelection(currentIndex);

                channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        try {
                            // Picking the row that is already playing while the panel is closed
                            // toggles the sidebar straight away.
                            if(currentIndex == position && !addFavLayer.isShown()) {
                                //IF ITEM IS SAME AS CURRENT INDEX THEN HIDE THE DRAWER
                                toggleSidebar();
                            }

                            String previousStreamUrl = streamUrl;
                            streamId = channelsArray.getJSONObject(position).getString("stream_id");
                            if(channelsArray.getJSONObject(position).getString("direct_source").equals("")) {
                                streamUrl = UrlEncoder.decrypt(credentials.getServerUrl()) + "/live/" +
                                        UrlEncoder.decrypt(credentials.getUsername()) + "/" +
                                        UrlEncoder.decrypt(credentials.getPassword()) + "/" +
                                        streamId + "." +
                                        prefs.getString("streamFormat", null);
                                directSource = "no";
                            }else{
                                streamUrl = channelsArray.getJSONObject(position).getString("direct_source");
                                directSource = "yes";
                            }

                            channelName = channelsArray.getJSONObject(position).getString("name");
                            currentIndex = position;
                            // The stream restarts only when the rebuilt URL differs, so picking
                            // the playing channel keeps it running.
                            if(!previousStreamUrl.equals(streamUrl)) {

                                if(Config.WHICH_PLAYER.equals("IJK")) {
                                    playIjk(streamUrl);

                                }else {
                                    playExo(streamUrl);
                                }

                            }
                            toggleSidebar();
                            Toast.makeText(getApplicationContext(), channelName, Toast.LENGTH_LONG).show();
                            programNameText.setText(channelName);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }


    //============================================

    FrameLayout audioSeekHolder, videoSeekHolder;

    SeekBar videoVolumeSeekBar;


    /**
     * Returns a DefaultDataSourceFactory whose HTTP factory reports to ABR_BANDWIDTH_METER when
     * the argument is true and has no meter when it is false. buildMediaSource passes false for
     * the DASH and SmoothStreaming manifests.
     */
    private DataSource.Factory createDataSourceFactory(boolean useBandwidthMeter) {
        return buildDataSourceFactory(useBandwidthMeter ? ABR_BANDWIDTH_METER : null);
    }

    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter meter) {
        return new DefaultDataSourceFactory(context, meter, buildHttpDataSourceFactory(meter));
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter meter) {
        // Util.getUserAgent combines Config.USER_AGENT with the Android and ExoPlayer library
        // versions to form the User-Agent header.
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(context, Config.USER_AGENT), meter);
    }

    public void createHttpDataSourceFactory() {
        httpDataSourceFactory = null;
        // Uses Config.USER_AGENT as the user agent, no transfer listener, 8000 ms connect and read
        // timeouts, and allows cross-protocol redirects, so an http link that redirects to https
        // is followed.
        httpDataSourceFactory = new DefaultHttpDataSourceFactory(Config.USER_AGENT, null, 8000, 8000, true);
    }


    /**
     * Releases only the backend named by Config.WHICH_PLAYER. For Exo it nulls the player, selector
     * and factories so the next playExo builds everything fresh. Code that later touches exoPlayer
     * or trackSelector must check for null; loadTrackParams and the track buttons do.
     */
    private void releasePlayer() {
        if(Config.WHICH_PLAYER.equals("IJK")) {
            if (ijkPlayer != null) {
                ijkPlayer.release();
            }
        }
        else
            {
            if (exoPlayer != null) {
                Log.d("XCIPTV_TAG", "Release Player");
                playWhenReady = exoPlayer.getPlayWhenReady();
                exoPlayer.release();
                exoPlayer = null;
                trackSelector = null;
                dataSourceFactory = null;
                adaptiveFactory = null;
                timelineWindow=null;
                renderersFactory=null;
            }
        }
    }



    /**
     * Removes each pending post that has a Runnable field; a task that was never scheduled is
     * skipped, and so is its Handler, which may be null. The one-shot Handler in checkSleepTime
     * and any running AsyncTask are outside this list.
     */
    private void cancelAllTasks(){
        if (sleepCheckTask != null) {
            sleepHandler.removeCallbacks(sleepCheckTask);
        }

        if (announceTask != null) {
            announceHandler.removeCallbacks(announceTask);
        }

        if (hideAnnounceTask != null) {
            hideAnnounceHandler.removeCallbacks(hideAnnounceTask);
        }

        if (announceRepeatTask != null) {
            announceRepeatHandler.removeCallbacks(announceRepeatTask);
        }

        if (seekUpdateTask != null) {
            seekUpdateHandler.removeCallbacks(seekUpdateTask);
        }

        if (audioHideTask != null) {
            audioHideHandler.removeCallbacks(audioHideTask);
        }

        if (videoVolumeTask != null) {
            videoVolumeHandler.removeCallbacks(videoVolumeTask);
        }

        if (hideVolumeTask != null) {
            volumeHideHandler.removeCallbacks(hideVolumeTask);
        }

        if (hideControlTask != null) {
            hideControlHandler.removeCallbacks(hideControlTask);
        }

        if (holdSeekTask != null) {
            holdSeekHandler.removeCallbacks(holdSeekTask);
        }

        if (longPressTask != null) {
            longPressHandler.removeCallbacks(longPressTask);
        }



    }

    /**
     * Replaces the handler and task each call, then hides both volume bars 5000 ms after the last
     * call.
     */
    private void scheduleVolumeHide(){
        if (volumeHideHandler != null) {
            volumeHideHandler.removeCallbacks(hideVolumeTask);
        }
        volumeHideHandler = new Handler();
        hideVolumeTask = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Disapear Volume Seekbar.....");
                audioSeekHolder.setVisibility(View.GONE);
                videoSeekHolder.setVisibility(View.GONE);
            }
        };
        volumeHideHandler.postDelayed(hideVolumeTask, 5000);
        topLayer.requestFocus();
    }


    /**
     * Pausing only clears playWhenReady, so the player stays prepared with its buffer and
     * position. Both methods need a live exoPlayer and are reached only on the ExoPlayer path.
     */
    private void pausePlayback() {
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.getPlaybackState();
    }

    private void resumePlayback() {
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.getPlaybackState();
    }


    /**
     * Reads the dataSourceFactory field, so it must run after playExo has assigned it; playExo
     * does that before calling here. An RTSP type throws IllegalStateException, which
     * propagates out of playExo.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // Single PMT mode makes the TS extractor assume one program table, even when the stream
        // declares more.
        extractorsFactory.setTsExtractorMode(TsExtractor.MODE_SINGLE_PMT);
        extractorsFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
        extractorsFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
        // HLS segments get their own extractor factory, which allows non-IDR keyframes and exposes
        // CEA-608 captions even when the playlist does not declare them.
        DefaultHlsExtractorFactory factory = new DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true);

        // Pick the media source by the content type of the URI: DASH, SS, HLS, other
        int type = Util.inferContentType(uri.getLastPathSegment());
        // inferContentType looks at the extension of the last path segment: .mpd is DASH, .m3u8 is
        // HLS, .ism or .isml is SmoothStreaming, and anything else is other. For example, "123.ts"
        // plays through the progressive source with the TS settings above, and "index.m3u8" plays
        // through HLS.
        switch (type) {
            case C.TYPE_DASH:
                Log.d("XCIPTV_TAG","------------------------TYPE_DASH");
                // DASH and SmoothStreaming load segments through dataSourceFactory and the
                // manifest through a separate factory that has no bandwidth meter.
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory),
                        createDataSourceFactory(false)).createMediaSource(uri);


            case C.TYPE_SS:
                Log.d("XCIPTV_TAG", "------------------------TYPE_SS");
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(dataSourceFactory),
                        createDataSourceFactory(false)).createMediaSource(uri);

            case C.TYPE_HLS:
                Log.d("XCIPTV_TAG","------------------------TYPE_HLS");
                return new HlsMediaSource.Factory(dataSourceFactory).setExtractorFactory(factory).createMediaSource(uri);

            case C.TYPE_OTHER:
                Log.d("XCIPTV_TAG","------------------------TYPE_OTHER");
                return new ProgressiveMediaSource.Factory(dataSourceFactory).setExtractorsFactory(extractorsFactory).createMediaSource(uri);


            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }

    }


    FrameLayout announceLayer;


    /**
     * Fetches the announcement on a background thread, then, back on the UI thread, shows it and
     * schedules the next fetch and the hide. Each run schedules one follow-up fetch, so only one
     * fetch is pending at a time.
     */
    private class AnnouncementTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            announcementJson = new JSONObject();
            String ANNOUNCEMENT_URL;

            // The app and customer ids come from preferences; a missing one appears in the query
            // as the text "null".
            ANNOUNCEMENT_URL = Config.API_URL + "ApiIPTV.php?tag=ann&aid=" + prefs.getString("appid", null) + "&cid=" + prefs.getString("customerid", null);
            Log.d("XCIPTV_TAG", ANNOUNCEMENT_URL);
            String response = new HttpFetcher().fetch(ANNOUNCEMENT_URL);
            Log.d("XCIPTV_TAG", response);

            //-------------------------------------------------------------------
            try {
                announcementJson = null;
                announcementJson = new JSONObject(response);
                announceSuccess = announcementJson.getString("success");
                // Fields are copied only when success is "1". Any other success value falls back
                // to a 2-minute interval and a 1-minute display time. A response that fails to
                // parse leaves every value as it was.
                if (announceSuccess.equals("1")) {
                    announcement = announcementJson.getString("announcement");
                    announceStatus = announcementJson.getString("status");
                    announceExpire = announcementJson.getString("expire");
                    announceInterval = announcementJson.getString("interval");
                    announceDisappear = announcementJson.getString("disappear");
                }else{
                    announceInterval ="2";
                    announceDisappear ="1";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The announcement is shown only for success "1" with status ACTIVE; otherwise the
            // layer keeps its current alpha.
            if (announceSuccess.equals("1") && announceStatus.equals("ACTIVE")) {
                //display announcement

                announceText.setSelected(true);
                announceText.setText("");
                announceText.setText(announcement);
                announceLayer.setAlpha(1.0f);
            }
            // Both timers are scheduled after every fetch. For example, an interval of "3" and a
            // disappear of "1" fetch again after 180000 ms and make the layer transparent after
            // 60000 ms.
            scheduleAnnounceRepeat();
            scheduleHideAnnounce();

        }

    }


    /**
     * Replaces the handler and task fields on each call. The earlier post has already run by then,
     * so cancelAllTasks reaches the one that is pending.
     */
    private void scheduleAnnounceRepeat(){
        announceRepeatHandler = new Handler();
        announceRepeatTask = new Runnable() {
            @Override
            public void run() {
                new PlayStreamActivity.AnnouncementTask().execute();
            }
        };
        announceRepeatHandler.postDelayed(announceRepeatTask, 60000 * Integer.parseInt(announceInterval));
    }

    /**
     * announceDisappear minutes after each fetch, the layer is made transparent again, whether or
     * not that fetch showed anything.
     */
    private void scheduleHideAnnounce(){
        hideAnnounceHandler = new Handler();
        hideAnnounceTask = new Runnable() {
            @Override
            public void run() {
                announceLayer.setAlpha(0.0f);
            }
        };
        hideAnnounceHandler.postDelayed(hideAnnounceTask, 60000 * Integer.parseInt(announceDisappear));
    }

    // Asks the user to continue after 3 hours of watching; closes the player if nobody answers in 10 seconds
    private void checkSleepTime() {
        String time_current;
        long different = 0;

        // Both times are formatted and parsed with the same second-precision pattern, so the
        // difference comes out in whole seconds.
        time_current = dateFormat.format(new Date());

        try {
            Date lastWatch = dateFormat.parse(lastWatchTime);
            Date now = dateFormat.parse(time_current);
            different = now.getTime() - lastWatch.getTime();
            if (different < 0) {
                Date last = dateFormat.parse("24:00");
                Date first = dateFormat.parse("00:00");
                different = last.getTime() - lastWatch.getTime() + (now.getTime() - first.getTime());
            }

            long secondsInMilli = 1000;
            long minutesInMilli = secondsInMilli * 60;
            long hoursInMilli = minutesInMilli * 60;
            long daysInMilli = hoursInMilli * 24;

            // The difference is reduced modulo one day before splitting, so 26 hours becomes 2
            // hours and shows no prompt.
            different = different % daysInMilli;

            // Whole hours first, then the leftover minutes. For example, 11,400,000 ms is 3 h and
            // 10 min, which reaches the 3-hour limit below.
            long diffHours = different / hoursInMilli;
            long diffMins = (int) (different - hoursInMilli * diffHours) / minutesInMilli;

            Log.i("XCIPTV_TAG", "Hours: " + diffHours + ", Mins: " + diffMins);

            if (diffHours >= 3) {
                //show message and stop playing
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Sleep")
                        .setMessage(Config.appName+"going to sleep. Press CANCEL to continue.")
                        .setCancelable(false)
                        .setCancelable(false)
                        .setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // CANCEL restarts the three-hour window from now.
                                lastWatchTime = dateFormat.format(new Date());
                                dialog.cancel();

                            }
                        });


                // Initialize a new instance of alert dialog
               final AlertDialog dialog = builder.create();

                // wait for ten seconds and close
                dialog.show();

                // The timeout path also removes the pending sleep check before finish, so no later
                // check fires.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            sleepHandler.removeCallbacks(sleepCheckTask);
                            finish();
                        }
                    }
                }, 1000 * 10);

            }


        } catch (ParseException exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Posts a task that runs at once and then every 1000 ms, copying position and duration into
     * the seek bar and time labels in whole seconds. For example, 754,300 ms of 5,400,000 sets the
     * maximum to 5400 and the progress to 754. Nothing updates while the position is not below the
     * duration, which includes ExoPlayer's unset duration for streams of unknown length.
     * seekUpdateHandler and seekUpdateTask are replaced on each call.
     */
    private void startSeekUpdate() {
        Log.d("XCIPTV_TAG","Updating Seekbar");

        seekUpdateHandler = new Handler();
        seekUpdateTask = new Runnable() {
            @Override
            public void run() {
                if(Config.WHICH_PLAYER.equals("IJK")) {
                    if (ijkPlayer.getCurrentPosition() < ijkPlayer.getDuration()) {
                        int max = ijkPlayer.getDuration() / 1000;
                        int current = ijkPlayer.getCurrentPosition() / 1000;
                        videoSeekBar.setMax(max);
                        if (seekUpdateEnabled) {
                            videoSeekBar.setProgress(current);
                        }
                        startTimeText.setText(Config.formatTime(ijkPlayer.getCurrentPosition() / 1000));
                        endTimeText.setText(Config.formatTime(ijkPlayer.getDuration() / 1000));

                    }
                }else {
                    if (exoPlayer.getCurrentPosition() < exoPlayer.getDuration()) {
                        int max = (int) (exoPlayer.getDuration() / 1000);
                        int current = (int) (exoPlayer.getCurrentPosition() / 1000);
                        videoSeekBar.setMax(max);
                        if (seekUpdateEnabled) {
                            videoSeekBar.setProgress(current);
                        }
                        startTimeText.setText(Config.formatTime((int) (exoPlayer.getCurrentPosition() / 1000)));
                        endTimeText.setText(Config.formatTime((int) (exoPlayer.getDuration() / 1000)));
                    }



                }

                seekUpdateHandler.postDelayed(seekUpdateTask, 1000); // Update it every 1 second
            }
        };
        seekUpdateHandler.postDelayed(seekUpdateTask, 0); // Start the seek update immediately
    }


    /**
     * Restarts a 10-second timer that turns seekUpdateEnabled back on.
     */
    private void scheduleHoldSeek(){
        if (holdSeekHandler != null) {
            holdSeekHandler.removeCallbacks(holdSeekTask);
        }
        holdSeekHandler = new Handler();
        holdSeekTask = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Hold Video Seekbar Update.....");
                seekUpdateEnabled=true;
            }
        };
        holdSeekHandler.postDelayed(holdSeekTask, 1000*10);
    }

    /**
     * Called on each interaction with the controls. It holds the automatic seek bar progress for
     * 10 s and restarts the 10 s timer that hides the control layer, so both windows count from
     * the latest press.
     */
    private void resetHideControlTimer(){
        Log.d("XCIPTV_TAG", "hideMediaControlview------called-----.");

        seekUpdateEnabled=false;
        scheduleHoldSeek();
        if(hideControlTask != null){
            hideControlHandler.removeCallbacksAndMessages(null);
        }

        hideControlHandler = new Handler();
        hideControlTask = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Disapear Media Control View.");
                mediaControlLayout.setVisibility(View.GONE);
            }
        };
        // Seekbar and buttons are hidden after 10 seconds
        hideControlHandler.postDelayed(hideControlTask, 1000*10);
    }


    // Show Short EPG information
    private void loadShortEpg(){
        //Get Short Epg

        final String API_URL_SHORT_EPG= UrlEncoder.decrypt(credentials.getServerUrl()) +  "/player_api.php?" +
                "username=" +
                UrlEncoder.decrypt(credentials.getUsername()) +
                "&password=" +
                UrlEncoder.decrypt(credentials.getPassword()) +
                "&action=get_short_epg"+
                "&stream_id=" +
                streamId +"&limit=2";
        Log.d("XCIPTV_TAG","get_short_epg stream_id=" + streamId);
        // Asks for the two nearest guide entries of streamId. Volley delivers the response on the
        // main thread, so the text view is set directly. A response with fewer than two entries
        // throws a JSONException that is only printed, which leaves the placeholder; request
        // errors are ignored.
        JsonObjectRequest jsObjRequest =new JsonObjectRequest(Request.Method.GET,
                API_URL_SHORT_EPG, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray response_array = response.getJSONArray("epg_listings");
                    String title = response_array.getJSONObject(0).getString("title");
                    String title1 = response_array.getJSONObject(1).getString("title");
                    programDescText.setText("NOW: "+Config.decodeText(title)+"\nNEXT: "+Config.decodeText(title1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });


        // Each call creates a new Volley request queue for this one request.
        Volley.newRequestQueue(context).add(jsObjRequest);



    }


    /**
     * Offers Resume, which seeks to resumePosition ms, or From Start, which seeks to 1 ms; both
     * then start playback on the active backend. playExo pauses before calling this, so ExoPlayer
     * stays silent until a button is pressed.
     */
    private void showResumeDialog() {
        LayoutInflater linf = LayoutInflater.from(context);
        final View dialogView = linf.inflate(R.layout.xciptv_dialog, null);
        final AlertDialog d = new AlertDialog.Builder(context).create();
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        d.setView(dialogView);

        TextView textView = (TextView) dialogView.findViewById(R.id.txt_title_xd);
        textView.setText("Do you want to Resume Playback?");

        Button btn_yes = (Button) dialogView.findViewById(R.id.button_yes);
        btn_yes.setText("Resume");
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Config.WHICH_PLAYER.equals("IJK")) {
                    Log.d("XCIPTV_TAG", "----Resume Position-----" + String.valueOf(resumePosition));

                    ijkPlayer.seekTo(resumePosition);
                    ijkPlayer.start();

                } else {
                    Log.d("XCIPTV_TAG", "----Resume Position-----" + String.valueOf(resumePosition));

                    exoPlayer.seekTo((long) resumePosition);
                    resumePlayback();
                }

                d.dismiss();
            }
        });

        Button btn_no = (Button) dialogView.findViewById(R.id.button_no);
        btn_no.setText("From Start");

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Config.WHICH_PLAYER.equals("IJK")) {

                    ijkPlayer.seekTo(1);
                    ijkPlayer.start();

                 } else {

                    exoPlayer.seekTo(1L);
                    resumePlayback();

                }
                d.dismiss();
            }
        });
        d.show();

    }



    //TRACK BUTTONS FOR EXOPLAYER HERE

    private static final int TYPE_AUDIO = 1;
    /**
     * These match ExoPlayer's track type numbers for audio, video and text, 1, 2 and 3, so
     * setupTrackButtons can switch on getRendererType.
     */
    private static final int TYPE_VIDEO = 2;
    private static final int TYPE_TEXT = 3;


    /**
     * Shows msg in the single-button layout with an OK that only dismisses. The subtitle button
     * uses it when no text renderer is tagged.
     */
    private void showMessageDialog(String msg) {
        LayoutInflater linf = LayoutInflater.from(context);
        final View dialogView = linf.inflate(R.layout.xcip_dialog_single_btn, null);
        final AlertDialog d = new AlertDialog.Builder(context).create();
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        d.setView(dialogView);

        TextView textView = (TextView) dialogView.findViewById(R.id.txt_title_xd);

        textView.setText(msg);

        Button btn_yes = (Button) dialogView.findViewById(R.id.button_yes);
        btn_yes.setText("OK");
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });

        d.show();

    }



    /**
     * Fetches a message for the decrypted username once per creation. If success is "1", the
     * message is shown in a dialog, and its OK sends the same msgid back through
     * MessageConfigTask.
     */
    private class MessageTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            messageJson = new JSONObject();
            String MESSAGE_URL;

            MESSAGE_URL = Config.API_URL + "ApiIPTV.php?tag=msg&aid=" + prefs.getString("appid", null) + "&userid=" + UrlEncoder.decrypt(credentials.getUsername());
            Log.d("XCIPTV_TAG", MESSAGE_URL);
            String response = new HttpFetcher().fetch(MESSAGE_URL);



            //-------------------------------------------------------------------
            try {
                messageJson = null;
                messageJson = new JSONObject(response);
                // A failed parse leaves messageSuccess at its previous value, "0" from onCreate,
                // so no dialog is shown.
                messageSuccess = messageJson.getString("success");
                messageText = messageJson.getString("message");
                messageId = messageJson.getString("msgid");

            } catch (JSONException e) {
                e.printStackTrace();
            }


            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (messageSuccess.equals("1")) {
                //display message
                LayoutInflater linf = LayoutInflater.from(context);
                final View dialogView = linf.inflate(R.layout.xcip_dialog_single_btn, null);
                final AlertDialog d = new AlertDialog.Builder(context).create();
                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
                d.setView(dialogView);

                TextView textView = (TextView) dialogView.findViewById(R.id.txt_title_xd);

                textView.setText("Impoartant Message!\n"+messageText);

                Button btn_yes = (Button) dialogView.findViewById(R.id.button_yes);
                btn_yes.setText("OK");
                btn_yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                    new MessageConfigTask().execute();
                    }

                });

                d.show();

            }

        }

    }

    /**
     * Sends the msg_conf request for messageId and the username, and ignores the response.
     */
    private class MessageConfigTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            messageJson = new JSONObject();
            String MESSAGE_URL;

            MESSAGE_URL = Config.API_URL + "ApiIPTV.php?tag=msg_conf&msgid=" + messageId + "&userid=" + UrlEncoder.decrypt(credentials.getUsername());
            Log.d("XCIPTV_TAG", MESSAGE_URL);
            new HttpFetcher().fetch(MESSAGE_URL);

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }

    }

    }
