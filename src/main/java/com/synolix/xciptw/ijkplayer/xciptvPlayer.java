/*
 * Wraps one IjkMediaPlayer at a time in a view. play(url) releases any previous player, builds a
 * new one that reports to a single Events listener, and prepares it asynchronously; Events then
 * starts playback if playWanted still holds. A one-second progressUpdater on the view's Handler
 * feeds the ControlLayout until a release, completion or error stops it. The overlays call back
 * through MediaPlayerControl for taps, drags and seek previews, and onMeasure sizes the surface
 * from the scale type and the reported video size.
 */
package com.synolix.xciptw.ijkplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.synolix.xciptw.ijkplayer.control.MediaPlayerControl;
import com.synolix.xciptw.ijkplayer.listener.PlayerCallback;
import com.synolix.xciptw.ijkplayer.listener.PlayerReadyListener;
import com.synolix.xciptw.ijkplayer.ui.ControlLayout;
import com.synolix.xciptw.ijkplayer.ui.TouchLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The IJK player view (Player Two): a video surface with the TouchLayout gesture layer and the
 * ControlLayout over it, playing through IjkMediaPlayer. Both overlays cast their Context to
 * Activity, so this view must be built with an Activity context (as an activity layout does).
 * Times are in milliseconds.
 */
public class xciptvPlayer extends FrameLayout implements MediaPlayerControl {

    // scale types, in ijkplayer's aspect-ratio order
    private static final int SCALE_FIT = 0;
    private static final int SCALE_FILL = 1;
    private static final int SCALE_WRAP = 2;
    private static final int SCALE_MATCH = 3;
    private static final int SCALE_16_9 = 4;
    private static final int SCALE_4_3 = 5;

    private SurfaceView surfaceView;
    private TouchLayout touchLayout;
    private ControlLayout controlLayout;

    private IjkMediaPlayer mediaPlayer;
    private PlayerReadyListener readyListener;
    private PlayerCallback playerCallback;
    /**
     * Created on the thread that builds the view, so progressUpdater runs on that thread and may
     * update the ControlLayout.
     */
    private Handler handler = new Handler();

    private String url;
    private boolean live;
    private boolean dragging;
    private boolean fullscreen = true;
    private boolean playWanted;   // start/pause asked before or after the stream is prepared
    /**
     * Set from playWanted by pausePlayer and cleared by resumePlayer, so a stream the user had
     * paused stays paused when the activity comes back.
     */
    private boolean playOnResume;
    private int scaleType = SCALE_FIT;
    /**
     * Zero until the player reports a size, and zero again after each release; while it is zero,
     * onMeasure leaves the surface filling the view for types 0 to 2.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * The last percent from onBufferingUpdate, shown by the next progress tick.
     */
    private int bufferPercent;

    public xciptvPlayer(Context context) {
        this(context, null);
    }

    public xciptvPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);

        surfaceView = new SurfaceView(context);
        // Added first so it lies under the gesture and control layers; the centre gravity keeps a
        // cropped or letterboxed surface centred in the view.
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        touchLayout = new TouchLayout(context);
        addView(touchLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controlLayout = new ControlLayout(context);
        addView(controlLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        touchLayout.setMediaPlayerControl(this);
        controlLayout.setMediaPlayerControl(this);
        controlLayout.setFullscreen(fullscreen);
    }

    // ---- settings ---- //

    public xciptvPlayer setReadyListener(PlayerReadyListener listener) {
        readyListener = listener;
        return this;
    }

    public void setPlayerCallback(PlayerCallback callback) {
        playerCallback = callback;
    }

    public ControlLayout getControl() {
        return controlLayout;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    /**
     * 0 fit, 1 fill (crop), 2 the video's own size, 3 stretch to the view, 4 16:9 fit, 5 4:3 fit.
     * Until a video size is known, 0 to 2 fill the view.
     */
    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
        // requestLayout makes onMeasure resize the surface for the new type.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measure first sizes every child to the whole view; the surface is then
        // measured again below with exact sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The 16:9 and 4:3 types use their own ratio and the others use the video's. When no size
        // is known the ratio is 0, which skips the resizing.
        float ratio = scaleType == SCALE_16_9 ? 16f / 9 : scaleType == SCALE_4_3 ? 4f / 3
                : videoHeight > 0 ? (float) videoWidth / videoHeight : 0;
        if (scaleType != SCALE_MATCH && ratio > 0 && width > 0 && height > 0) {
            if (scaleType == SCALE_WRAP) {
                width = videoWidth;
                height = videoHeight;
            } else if ((ratio > (float) width / height) != (scaleType == SCALE_FILL)) {
                // Fit, 16:9 and 4:3 shrink the side that would overflow, while fill grows past the
                // view. For a 4:3 video in 1920x1080, fit gives 1440x1080 and fill gives
                // 1920x1440, which the view crops.
                height = (int) (width / ratio);
            } else {
                width = (int) (height * ratio);
            }
        }
        surfaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    // ---- playback ---- //

    @Override
    public void play(String url) {
        this.url = url;
        // Releasing first stops the old player's events and progress ticks before the new player
        // takes over the shared Events listener.
        releasePlayer();
        // A new stream plays as soon as it is prepared unless pause is called before then.
        playWanted = true;
        mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setOnPreparedListener(events);
        mediaPlayer.setOnCompletionListener(events);
        mediaPlayer.setOnBufferingUpdateListener(events);
        mediaPlayer.setOnVideoSizeChangedListener(events);
        mediaPlayer.setOnErrorListener(events);
        mediaPlayer.setOnInfoListener(events);
        mediaPlayer.setDataSource(url);
        if (playerCallback != null) {
            // Called before prepareAsync, so a loading state can be shown before any prepared or
            // error event arrives.
            playerCallback.onStartLoading();
        }
        mediaPlayer.prepareAsync();
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void start() {
        // Recorded even before the stream is prepared, so that onPrepared starts it then.
        playWanted = true;
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        // Cleared first, so a pause before preparation also stops onPrepared from starting the
        // stream.
        playWanted = false;
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    @Override
    public int getCurrentPosition() {
        // Reads 0 when there is no player; otherwise the player's long milliseconds are narrowed
        // to int.
        return mediaPlayer == null ? 0 : (int) mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaPlayer == null ? 0 : (int) mediaPlayer.getDuration();
    }

    @Override
    public boolean isLive() {
        return live;
    }

    /**
     * Stops the stream and closes its connection; play(url) opens it again.
     */
    public void stop() {
        // The url is kept, so getUrl still returns it and play(getUrl()) opens the same stream
        // again.
        releasePlayer();
    }

    public void release() {
        releasePlayer();
    }

    /**
     * For Activity.onResume: plays again if pausePlayer paused a playing stream.
     */
    public void resumePlayer() {
        if (playOnResume) {
            playOnResume = false;
            start();
        }
    }

    /**
     * For Activity.onPause.
     */
    public void pausePlayer() {
        // Takes playWanted before pause clears it: a stream that was playing or about to play
        // resumes later, and one already paused or finished does not.
        playOnResume = playWanted;
        pause();
    }

    private void releasePlayer() {
        // The ticks stop before the player goes, so none reports a stream that is gone.
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Resetting the size returns onMeasure to filling the view until the next stream reports
        // its size; the buffer level starts again at 0.
        videoWidth = 0;
        videoHeight = 0;
        bufferPercent = 0;
    }

    /**
     * Keeps the ControlLayout's bar and times up to date, except while the user drags.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Skipped while the user drags, so a tick does not pull the thumb away from the
            // finger; onSeekPreview draws the dragged position instead.
            if (!dragging) {
                controlLayout.updateProgress(getCurrentPosition(), getDuration(), bufferPercent);
            }
            // Posts itself again each second, also while dragging, until a release, completion or
            // error removes it.
            handler.postDelayed(this, 1000);
        }
    };

    private Events events = new Events();

    /**
     * Passes the media player's events on to the PlayerCallback.
     */
    private class Events implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener,
            IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnVideoSizeChangedListener,
            IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener {

        @Override
        public void onPrepared(IMediaPlayer mp) {
            if (playWanted) {
                mp.start();
            }
            // Removing before posting keeps a single chain of ticks even if prepared is reported
            // more than once.
            handler.removeCallbacks(progressUpdater);
            handler.post(progressUpdater);
            // Playback has already started when the callback and then readyListener run.
            if (playerCallback != null) {
                playerCallback.onPrepared(mp);
            }
            if (readyListener != null) {
                readyListener.onReady();
            }
        }

        @Override
        public void onCompletion(IMediaPlayer mp) {
            // Cleared so that pausePlayer followed by resumePlayer does not restart a finished
            // stream.
            playWanted = false;
            handler.removeCallbacks(progressUpdater);
            if (playerCallback != null) {
                playerCallback.onCompletion(mp);
            }
        }

        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            bufferPercent = percent;
        }

        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
            videoWidth = width;
            videoHeight = height;
            // Runs onMeasure again so the surface takes the new video's proportions.
            requestLayout();
            if (playerCallback != null) {
                playerCallback.onVideoSizeChanged(mp, width, height, sar_num, sar_den);
            }
        }

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            handler.removeCallbacks(progressUpdater);
            // Without a callback, the error is reported to the media player as not handled
            // (false).
            return playerCallback != null && playerCallback.onError(mp, what, extra);
        }

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            return playerCallback != null && playerCallback.onInfo(mp, what, extra);
        }
    }

    // ---- overlay requests (MediaPlayerControl) ---- //

    @Override
    public void setDragging(boolean dragging) {
        // Set by the overlays while the user drags the seek bar; progressUpdater skips its updates
        // while it is true.
        this.dragging = dragging;
    }

    @Override
    public void onSeekPreview(int position, int frame) {
        // Draws the dragged position on the bar without seeking the stream.
        controlLayout.updateProgress(position, getDuration(), bufferPercent);
    }

    @Override
    public void setPlayerVisibility(int visibility) {
        surfaceView.setVisibility(visibility);
    }

    @Override
    public void onSingleTap() {
        controlLayout.toggleControls();
    }

    @Override
    public void onDoubleTap() {
        toggleFullscreen();
    }

    /**
     * Shows or hides the status bar over the activity; the ControlLayout shows its top bar only
     * outside fullscreen.
     */
    @Override
    public void toggleFullscreen() {
        fullscreen = !fullscreen;
        // Needs an Activity context, because the cast fails for any other Context.
        if (fullscreen) {
            ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        controlLayout.setFullscreen(fullscreen);
    }

    @Override
    public void allowMobileNetwork() {
        // every network is allowed: this view never holds a stream back on a mobile network
    }

    @Override
    public void onControlsVisibilityChanged(boolean visible) {
        // nothing else moves with the control bars
    }

    @Override
    public void onControlsAnimationUpdate(float fraction) {
        // nothing else moves with the control bars
    }
}
