/*
 * Draws the video player's overlay: a top bar with back and title, a bottom bar with play/pause,
 * times, a seek bar and fullscreen, and a loading spinner and a tips panel. User actions go out to
 * a MediaPlayerControl, and playback state and progress come in through setState and
 * updateProgress. Showing and hiding run one 250 ms ValueAnimator from 0 (shown) to 1 (hidden),
 * which scrolls the top bar up and the bottom bar down. animationFraction is the shared state that
 * toggleControls, toggleAnimation and the delayed HideRunnable all read. Animation stays off until
 * setFullscreen(false) turns it on, and every callback is skipped while no control is set.
 */
package com.synolix.xciptw.ijkplayer.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synolix.xciptw.R;
import com.synolix.xciptw.ijkplayer.control.MediaPlayerControl;
import com.synolix.xciptw.ijkplayer.util.PlayerUtils;

import java.lang.ref.WeakReference;

/**
 * The Activity cast in init means this view must be inflated with an Activity context, or
 * construction throws ClassCastException.
 */
public class ControlLayout extends RelativeLayout {


    private Activity activity;

    // layout
    private FrameLayout topLayout;
    private ImageView backButton;
    private TextView titleView;

    private RelativeLayout bottomLayout;
    private ImageView playPauseButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private ImageView fullscreenButton;

    private ProgressBar loadingProgress;
    private LinearLayout tipsLayout;
    private TextView tipsTextView;
    private TextView tipsButton;

    // controls
    private boolean hideScheduled; //状态
    /**
     * Passed to postDelayed in scheduleHide, so shown controls hide themselves 5000 ms after the
     * last show or drag.
     */
    private final int hideDelayMs = 5 * 1000; // 5 seconds，显示控制层延时
    private HideRunnable hideRunnable; // Runnable to be used as post delay
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that builds the
     * view; HideRunnable therefore runs on that thread.
     */
    private Handler handler = new Handler();


    // status
    private int duration; // in milliseconds

    // animation
    private boolean animationDisabled = true; // forced by turning OFF by default
    /**
     * A single animator is reused for both directions; toggleAnimation flips its range with
     * setFloatValues before each start.
     */
    private ValueAnimator animator;
    /**
     * Kept as a field so cancelAnimation can detach it and toggleAnimation can attach the same
     * instance again.
     */
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener;
    /**
     * Only the rest values 0 and 1 let toggleControls act, and toggleAnimation picks the direction
     * from whether this is exactly 0.
     */
    private float animationFraction; // [0,1]
    private int slideOffsetPx; // predefined offset height in pixels during animation

    // callback
    private MediaPlayerControl mediaPlayerControl;


    /**
     * Only this constructor calls init; the other two delegate here.
     */
    public ControlLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ControlLayout(Context context) {
        this(context, null);
    }

    public ControlLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    private void init(Context context) {
        activity = (Activity) context;

        // Inflating with this as root attaches the layout's children directly to this view.
        View view = LayoutInflater.from(context).inflate(R.layout.lib_player_layout_control, this);
        bindViews(view);

        setClipToPadding(false);
        setClipChildren(false);

        initAnimator();

        // top and bottom panels slide by 42dp during the animation
        slideOffsetPx = PlayerUtils.dp2px(context, 42.0F);

        /**
         * {@link HideRunnable} hides the control layout with a post delay. It is kept as a
         * class field so that pending callbacks can be removed.
         */
        hideRunnable = new HideRunnable(this);

        // listeners
        playPauseButton.setOnClickListener(clickListener);
        fullscreenButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updateProgress also moves the bar; ignoring non-user changes keeps this text
                // update to drags only.
                if (!fromUser) {
                    return;
                }

                // Progress is in thousandths (max 1000) and is mapped back to milliseconds with
                // the duration last stored by updateProgress.
                currentTimeView.setText(PlayerUtils.formatTime(PlayerUtils.progressToPosition(progress, duration)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mediaPlayerControl != null) {
                    mediaPlayerControl.setDragging(true);
                }
                // Only in normal mode: a pending auto-hide is cancelled so the bar cannot slide
                // away mid-drag.
                if (!animationDisabled) {
                    cancelHide();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayerControl != null) {
                    // The seek is issued once, on release, from the final progress; dragging is
                    // cleared only after seekTo.
                    mediaPlayerControl.seekTo(
                            PlayerUtils.progressToPosition(seekBar.getProgress(), duration));
                    mediaPlayerControl.setDragging(false);
                }
                if (!animationDisabled) {
                    // Restarts the full 5 s countdown from the moment the finger lifts.
                    scheduleHide();
                }
            }
        });
    }

    private void bindViews(View view) {
        // top
        topLayout = view.findViewById(R.id.layout_player_top);
        backButton = view.findViewById(R.id.iv_player_back);
        titleView = view.findViewById(R.id.tv_player_title);
        // bottom
        bottomLayout = view.findViewById(R.id.layout_player_bottom);
        playPauseButton = view.findViewById(R.id.iv_player_play_pause);
        currentTimeView = view.findViewById(R.id.tv_player_current);
        seekBar = view.findViewById(R.id.seek_player_progress);
        // The bar works in a 0..1000 scale; PlayerUtils converts between it and milliseconds.
        seekBar.setMax(1000);
        totalTimeView = view.findViewById(R.id.tv_player_total);
        fullscreenButton = view.findViewById(R.id.iv_player_fullscreen);
        // extras
        loadingProgress = view.findViewById(R.id.prb_player_loading);
        tipsLayout = view.findViewById(R.id.layout_player_tips);
        tipsTextView = view.findViewById(R.id.tv_player_tips_text);
        tipsButton = view.findViewById(R.id.tv_player_tips_btn);
    }

    private void initAnimator() {
        // 0 for shown, 1 for hidden
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(250);
        animator.setInterpolator(new LinearInterpolator());
        // animator update listener
        animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Frames are ignored while animation is disabled, so fraction and panel offsets
                // keep their previous values.
                if (animationDisabled) {
                    return;
                }
                animationFraction = (float) animation.getAnimatedValue();
                // The top bar is removed only at exactly 1, the end of a hide; the bottom bar is
                // never hidden here, only scrolled.
                topLayout.setVisibility(
                        animationFraction == 1
                                ? View.GONE
                                : View.VISIBLE);
                // Example: slideOffsetPx 126 and fraction 0.5 give top scrollTo(0, 63), moving its
                // content up 63 px, and bottom scrollTo(0, -63), moving its content down 63 px.
                topLayout.scrollTo(0, (int) (slideOffsetPx * animationFraction));
                bottomLayout.scrollTo(0, (int) (-slideOffsetPx * animationFraction));
                if (mediaPlayerControl != null) {
                    // Passes every frame's fraction on so the host can follow the slide.
                    mediaPlayerControl.onControlsAnimationUpdate(animationFraction);
                }
            }
        };
        animator.addUpdateListener(animatorUpdateListener);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // unused
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // no-op
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // no-op
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // unused
            }
        });
    }

    /**
     * Handles clicks on the {@link #playPauseButton}, {@link #fullscreenButton} and {@link #backButton}.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            // The views share this listener, so the action is chosen by view id.
            if (id == R.id.iv_player_play_pause) {
                if (mediaPlayerControl == null) {
                    return;
                }
                // After the toggle, the icon shows what the next tap will do: play after pausing,
                // pause after starting.
                if (mediaPlayerControl.isPlaying()) {
                    mediaPlayerControl.pause();
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.lib_player_ic_play));
                } else {
                    mediaPlayerControl.start();
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.lib_player_ic_pause));
                }
            } else if (id == R.id.iv_player_fullscreen) {
                if (mediaPlayerControl != null) {
                    mediaPlayerControl.toggleFullscreen();
                }
            } else if (id == R.id.iv_player_back) {
                // The back button calls the same toggleFullscreen as the fullscreen button.
                if (mediaPlayerControl != null) {
                    mediaPlayerControl.toggleFullscreen();
                }
            }
        }
    };

    /**
     * At fraction 0 (shown) it reports hidden and runs 0 to 1. Any other fraction reports shown,
     * runs 1 to 0 and schedules an auto-hide. The visibility callback fires before the animation
     * starts.
     */
    private void toggleAnimation() {
        // Ending while the update listener is detached keeps the jump to the end value from
        // reaching the panels or animationFraction.
        cancelAnimation();
        if (animator != null) {
            if (animationFraction == 0) {
                if (mediaPlayerControl != null) {
                    mediaPlayerControl.onControlsVisibilityChanged(false);
                }
                animator.setFloatValues(0, 1);
            } else {
                if (mediaPlayerControl != null) {
                    mediaPlayerControl.onControlsVisibilityChanged(true);
                }
                animator.setFloatValues(1, 0);
                scheduleHide(); // auto hide later
            }
            // Re-attached here because cancelAnimation removed it.
            animator.addUpdateListener(animatorUpdateListener);
            animator.start();
        }
    }

    private void cancelAnimation() {
        // remove the update listener and finish any running animation
        if (animator != null) {
            animator.removeUpdateListener(animatorUpdateListener);
            animator.end();
        }
    }


    /**
     * Accepts 0 idle, 1 playing, 2 mobile network, 3 finished and 4 error; other values change
     * nothing. Each case sets the loading, tips and player visibility and then the bottom
     * controls.
     */
    public void setState(int state) {
        switch (state) {
            case 0: // idle
                // loading, tips and player
                setPanelVisibility(VISIBLE, GONE, GONE);
                // bottom controls
                setControlsVisibility(INVISIBLE, INVISIBLE);
                break;
            case 1: // playing
                // loading, tips and player
                setPanelVisibility(GONE, GONE, VISIBLE);
                // bottom controls
                setControlsVisibility(mediaPlayerControl != null && !mediaPlayerControl.isLive() ? VISIBLE : INVISIBLE, VISIBLE);
                break;
            case 2: // mobile network
                // loading, tips and player
                setPanelVisibility(GONE, VISIBLE, GONE);
                // bottom controls
                setControlsVisibility(INVISIBLE, INVISIBLE);
                // tips layout
                showTips(getResources().getString(R.string.lib_player_mobile_network_continue), getResources().getString(R.string.lib_player_continue_playing),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Restores the playing layout, then allows mobile data before
                                // start so playback may continue on that network.
                                setPanelVisibility(GONE, GONE, VISIBLE);
                                setControlsVisibility(mediaPlayerControl != null && !mediaPlayerControl.isLive() ? VISIBLE : INVISIBLE, VISIBLE);
                                if (mediaPlayerControl != null) {
                                    mediaPlayerControl.allowMobileNetwork();
                                    mediaPlayerControl.start();
                                }
                            }
                        });
                break;
            case 3: // finished
                // loading, tips and player
                setPanelVisibility(GONE, VISIBLE, GONE);
                // bottom controls
                setControlsVisibility(INVISIBLE, INVISIBLE);
                // tips layout
                showTips(getResources().getString(R.string.lib_player_play_end_replay), getResources().getString(R.string.lib_player_replay),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Shows the spinner and replays the same URL; the bottom controls
                                // stay invisible until a later setState(1).
                                setPanelVisibility(VISIBLE, GONE, GONE);
                                if (mediaPlayerControl != null) {
                                    mediaPlayerControl.play(mediaPlayerControl.getUrl());
                                }
                            }
                        });
                break;
            case 4: // error
                // loading, tips and player
                setPanelVisibility(GONE, VISIBLE, GONE);
                // bottom controls
                setControlsVisibility(INVISIBLE, INVISIBLE);
                // tips layout
                showTips(getResources().getString(R.string.lib_player_play_failed_retry), getResources().getString(R.string.lib_player_retry),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setPanelVisibility(VISIBLE, GONE, GONE);
                                if (mediaPlayerControl != null) {
                                    mediaPlayerControl.play(mediaPlayerControl.getUrl());
                                }
                            }
                        });
                break;

            default:
                break;
        }
    }

    /**
     * Loading and tips are set here directly; the player surface's visibility is only forwarded to
     * the control and is skipped when none is set.
     */
    private void setPanelVisibility(int loadingVisibility, int tipsVisibility, int playerVisibility) {
        loadingProgress.setVisibility(loadingVisibility);
        tipsLayout.setVisibility(tipsVisibility);

        if (mediaPlayerControl != null) {
            mediaPlayerControl.setPlayerVisibility(playerVisibility);
        }
    }

    /**
     * The first value applies to the four progress controls, and the fullscreen button gets its
     * own value.
     */
    private void setControlsVisibility(int visibility, int fullScreenVisibility) {
        playPauseButton.setVisibility(visibility);
        currentTimeView.setVisibility(visibility);
        seekBar.setVisibility(visibility);
        totalTimeView.setVisibility(visibility);
        fullscreenButton.setVisibility(fullScreenVisibility);
    }

    /**
     * The tips button's listener is replaced on each call, so only the latest state's action runs.
     */
    private void showTips(String message, String buttonTitle, OnClickListener listener) {
        tipsLayout.setVisibility(View.VISIBLE);
        tipsTextView.setText(message);
        tipsTextView.setVisibility(VISIBLE);
        tipsButton.setText(buttonTitle);
        tipsButton.setVisibility(VISIBLE);
        tipsButton.setOnClickListener(listener);
    }


    public void updateProgress(int position, int duration, int percent) {
        // Clamps to [0, duration]: position 70000 with duration 60000 becomes 60000, and -5
        // becomes 0.
        position = Math.max(Math.min(position, duration), 0);

        // With a zero or negative duration nothing is updated and the stored duration keeps its
        // old value.
        if (duration > 0) {
            seekBar.setProgress(PlayerUtils.positionToProgress(position, duration));
            seekBar.setSecondaryProgress(PlayerUtils.percentToProgress(percent));

            currentTimeView.setText(PlayerUtils.formatTime(position));
            totalTimeView.setText(PlayerUtils.formatTime(duration));
            // Stored for the seek bar listener, which converts drag progress back to milliseconds.
            this.duration = duration;
        }
    }


    public void toggleControls() {
        // Taps during a slide are ignored; any pending auto-hide is dropped before toggling so it
        // cannot fire straight after.
        if (animationFraction == 0 || animationFraction == 1) {
            cancelHide();
            toggleAnimation();
        }
    }

    /**
     * Called when switching between fullscreen and normal mode. It cancels the animation and
     * resets animation offsets and panels.
     *
     * @param isFullscreen Whether the player is in fullscreen
     */
    public void setFullscreen(boolean isFullscreen) {
        // cancel any animation when attempting to change the world
        animationDisabled = isFullscreen; // animation is disabled in fullscreen
        // Detaching, ending and clearing the pending hide first means no late frame or delayed
        // hide can undo the reset below.
        cancelAnimation();
        cancelHide();

        // reset fraction and translation
        animationFraction = 0;
        topLayout.scrollTo(0, 0);
        bottomLayout.scrollTo(0, 0);
        // Both modes start with the bottom bar shown and unscrolled and the fraction at 0.
        bottomLayout.setVisibility(VISIBLE);

        if (isFullscreen) {
            // Fullscreen removes the top bar outright, and with animation disabled the animator
            // will not bring it back.
            topLayout.setVisibility(GONE);
            fullscreenButton.setImageResource(R.drawable.lib_player_ic_fullscreen_in);
        } else {
            topLayout.setVisibility(VISIBLE);
            fullscreenButton.setImageResource(R.drawable.lib_player_ic_fullscreen_out);
            // In normal mode the freshly reset controls hide themselves after 5 s.
            scheduleHide(); // show auto hide later
        }
    }

    /**
     * A {@link Runnable} used for hiding the control layout.
     *
     * @see #scheduleHide()
     * @see #cancelHide()
     */
    static class HideRunnable implements Runnable {
        /**
         * Weak reference to the object on which to animate.
         */
        private final WeakReference<ControlLayout> layoutRef;

        /**
         * @param layout An instance of {@link ControlLayout} on which
         *               {@link ControlLayout#toggleAnimation()} is heading to be issued.
         */
        HideRunnable(ControlLayout layout) {
            // The Handler queue holds this runnable, so the weak reference keeps it from holding
            // the layout in memory.
            layoutRef = new WeakReference<>(layout);
        }

        public void run() {
            final ControlLayout layout = layoutRef.get();
            // A collected layout or a missing context ends the callback with no effect.
            if (layout == null /* layout has been already collected */
                    || layout.getContext() == null) {
                return;
            }
            // hideScheduled is true only between scheduleHide and cancelHide, so a callback that
            // was cancelled in time does nothing.
            if (layout.hideScheduled) {
                // Usually called with the controls shown, so the fraction is 0 and this starts the
                // hide.
                layout.toggleAnimation();
            }
        }
    }

    private void scheduleHide() {
        // Cancelling first leaves at most one pending callback and restarts the 5 s window on
        // every call.
        cancelHide();
        hideScheduled = true;
        handler.postDelayed(hideRunnable, hideDelayMs);
    }

    private void cancelHide() {
        // Clearing the flag as well as removing the callback makes a callback that already left
        // the queue do nothing.
        hideScheduled = false;
        handler.removeCallbacks(hideRunnable);
    }


    /**
     * Until this is called, setState, clicks, drags and animation frames skip every callback to
     * the player.
     */
    public void setMediaPlayerControl(MediaPlayerControl control) {
        mediaPlayerControl = control;
    }
}
