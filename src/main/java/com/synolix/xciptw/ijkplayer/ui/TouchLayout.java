package com.synolix.xciptw.ijkplayer.ui;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolix.xciptw.R;
import com.synolix.xciptw.ijkplayer.control.MediaPlayerControl;
import com.synolix.xciptw.ijkplayer.util.PlayerUtils;

/**
 * Transparent gesture layer. Horizontal drags seek, vertical drags on the right half change music
 * volume, and vertical drags on the left half change window brightness.
 */
public class TouchLayout extends FrameLayout implements View.OnTouchListener {

    private Activity activity;

    // layout
    private LinearLayout progressPanel;
    private TextView progressText;
    private ProgressBar progressBar;
    private LinearLayout brightnessPanel;
    private ProgressBar brightnessBar;
    private LinearLayout volumePanel;
    private ProgressBar volumeBar;

    // gesture
    private int screenWidth; // screen width in pixels

    private GestureDetector gestureDetector;
    private GestureListener gestureListener;
    private int touchSlop;
    private boolean horizontalScroll; // changing the current position of playback
    private boolean rightSide; // changing volume
    private boolean scrolling; // set once a scroll past the touch slop is detected


    // adjustable
    private int MODE_PROGRESS = 0;
    private int MODE_BRIGHTNESS = 1;
    private int MODE_VOLUME = 2;
    // progress adjustment
    private int startPosition; // current position in milliseconds at the beginning of a seek action
    private int mediaDuration; // total duration of the media to play
    /**
     * Written while dragging and read on release by finishGesture.
     */
    private int seekTarget = -1; // target position in milliseconds intended to seek to
    // brightness adjustment
    private float startBrightness = -1f; // brightness of the window at the beginning of a brightness adjustment action
    // volume adjustment
    private int startVolume = -1; // volume at the beginning of volume adjustment action
    private int maxVolume; // max volume level of the playback stream
    private AudioManager audioManager;


    // player control
    private MediaPlayerControl mediaPlayerControl;


    public TouchLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public TouchLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        activity = (Activity) context;

        // The system touch slop is used so small finger movement on a tap does not start an
        // adjustment.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        View view = LayoutInflater.from(context).inflate(R.layout.lib_player_layout_touch, this);
        bindViews(view);
        screenWidth = PlayerUtils.getScreenSize(activity)[0];
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        gestureDetector = new GestureDetector(context, new GestureHandler());

        // listeners
        view.setClickable(true);
        // Marking the view clickable makes it receive the whole touch stream, which
        // GestureDetector needs to see scrolls and ups.
        view.setOnTouchListener(this);
    }

    private void bindViews(View view) {
        progressPanel = view.findViewById(R.id.llyt_player_adj_prg);
        brightnessPanel = view.findViewById(R.id.llyt_player_adj_brightness);
        volumePanel = view.findViewById(R.id.llyt_player_adj_volume);

        progressText = view.findViewById(R.id.tv_player_adj_prg);
        progressBar = view.findViewById(R.id.prb_player_adj_prg);
        brightnessBar = view.findViewById(R.id.prb_player_adj_brightness);
        volumeBar = view.findViewById(R.id.prb_player_adj_volume);
    }


    private void showAdjustPanel(int mode) {
        // an unknown mode hides all panels
        progressPanel.setVisibility((mode == MODE_PROGRESS) ? VISIBLE : GONE);
        brightnessPanel.setVisibility((mode == MODE_BRIGHTNESS) ? VISIBLE : GONE);
        volumePanel.setVisibility((mode == MODE_VOLUME) ? VISIBLE : GONE);
    }

    private void seekByScroll(float distance) {
        if (mediaPlayerControl == null || mediaPlayerControl.isLive()) {
            return;
        }

        showAdjustPanel(MODE_PROGRESS);

        // control seekTarget to be only within the limits of scroll distance
        seekTarget = (int) (1f * startPosition + 1f * mediaDuration * distance);
        seekTarget = Math.min(seekTarget, mediaDuration);
        seekTarget = Math.max(seekTarget, 0);

        // The preview bar runs 0..100 as a percentage of the duration.
        progressBar.setProgress((int) ((1.0 * seekTarget / mediaDuration) * 100));
        progressText.setText(PlayerUtils.formatTime(seekTarget));
        mediaPlayerControl.onSeekPreview(seekTarget, 0);
    }

    private void adjustBrightness(float distance) {
        showAdjustPanel(MODE_BRIGHTNESS);

        // store the current brightness (or related) setting
        if (startBrightness < 0) {
            startBrightness = activity.getWindow().getAttributes().screenBrightness;
            // A window value of 0 or less means no override is set, so 0.5 is used as the base.
            if (startBrightness <= 0.00f) {
                startBrightness = 0.50f;
            } else if (startBrightness < 0.01f) {
                startBrightness = 0.01f;
            }
        }

        // compute and set the computed brightness (or related) setting in the window
        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        // The result is clamped to 0.01..1, so a drag can dim the screen but never turn it fully
        // dark. For example, base 0.5 plus a drag of 0.3 gives 0.8.
        lpa.screenBrightness = startBrightness + distance;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        brightnessBar.setProgress((int) (lpa.screenBrightness * 100));
        activity.getWindow().setAttributes(lpa);
    }

    private void adjustVolume(float distance) {
        showAdjustPanel(MODE_VOLUME);

        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0) {
                startVolume = 0;
            }
        }

        // For example, with maxVolume 15, start 5 and distance 0.2, the result is 3 + 5 = 8,
        // clamped to 0..maxVolume.
        int index = (int) (maxVolume * distance) + startVolume;
        index = Math.min(index, maxVolume);
        index = Math.max(index, 0);

        // A flags value of 0 changes the volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        volumeBar.setProgress((int) ((1.0 * index / maxVolume) * 100));
    }

    /**
     * @see #seekByScroll(float)
     */
    private void finishGesture() {
        // GONE matches none of the modes, so all adjust panels are hidden.
        showAdjustPanel(GONE);

        // reset all unfinished gesture operations
        startBrightness = -1f;
        startVolume = -1;

        // The seek is sent only on release, and only for a horizontal drag that passed the slop.
        if (scrolling && horizontalScroll) {
            // seek only when the media allows it; the drag ends either way
            if (mediaPlayerControl != null && !mediaPlayerControl.isLive()) {
                mediaPlayerControl.seekTo(seekTarget);
            }
            if (mediaPlayerControl != null) {
                mediaPlayerControl.setDragging(false);
            }
            scrolling = false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Events the detector consumes, such as double-tap ends, never reach the up handling
        // below.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        // Triggered on pointer up but not on cancel
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Cancel is not handled here, so an aborted gesture leaves the start values until the next
        // up.
        if (action == MotionEvent.ACTION_UP) {
            finishGesture();
        }
        return false;
    }


    public void setMediaPlayerControl(MediaPlayerControl control) {
        mediaPlayerControl = control;
    }

    public void setOnGestureListener(GestureListener listener) {
        gestureListener = listener;
    }


    public interface GestureListener {
        void onGestureStart();
    }

    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Every new touch sequence must pass the slop again before it adjusts anything.
            scrolling = false;

            // notify the container that a gesture is started
            if (gestureListener != null) {
                gestureListener.onGestureStart();
            }

            return super.onDown(e);
        }

        /**
         * Once the scroll exceeds the touch slop, decides whether it seeks (horizontal) or
         * adjusts volume or brightness (vertical).
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Offsets are measured from the down point, not as per-event deltas, so adjustments
            // are absolute for the whole gesture.
            float pointX = e1.getX();
            float pointY = e1.getY();

            float offsetX = pointX - e2.getX();
            float offsetY = pointY - e2.getY();

            if (!scrolling) {
                // First scroll event, see if the user is intentionally seeking
                if (Math.abs(offsetX) > touchSlop || Math.abs(offsetY) > touchSlop) {
                    // The direction and side are fixed once at the slop crossing. A drag that
                    // later curves keeps its first meaning.
                    horizontalScroll = Math.abs(offsetX) >= Math.abs(offsetY);
                    // right half of the screen adjusts volume
                    rightSide = pointX > screenWidth * 0.5f;
                    scrolling = true;
                    if (horizontalScroll && mediaPlayerControl != null) {
                        startPosition = mediaPlayerControl.getCurrentPosition();
                        mediaDuration = mediaPlayerControl.getDuration();
                        mediaPlayerControl.setDragging(true);
                    }
                }
            }
            if (scrolling) {
                if (horizontalScroll) {
                    // offsetX is down minus current, so negating it makes a rightward drag
                    // positive, meaning a seek forward.
                    seekByScroll(-offsetX / getWidth());
                } else {
                    // up is positive offsetY
                    float percent = offsetY / getHeight();
                    if (rightSide) {
                        adjustVolume(percent);
                    } else {
                        adjustBrightness(percent);
                    }
                }
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mediaPlayerControl != null) {
                mediaPlayerControl.onSingleTap();
                return true;
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mediaPlayerControl != null) {
                mediaPlayerControl.onDoubleTap();
                return true;
            }
            // Double taps are consumed whether or not a control is attached.
            return true;
        }

    }

}
