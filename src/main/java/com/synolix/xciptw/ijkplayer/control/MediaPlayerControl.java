package com.synolix.xciptw.ijkplayer.control;

/**
 * What ControlLayout and TouchLayout ask of the player they sit on. Times are in milliseconds.
 */
public interface MediaPlayerControl {

    void play(String url);

    String getUrl();

    void start();

    void pause();

    boolean isPlaying();

    void seekTo(int position);

    int getCurrentPosition();

    int getDuration();

    boolean isLive();

    void setDragging(boolean dragging);

    void allowMobileNetwork();

    void toggleFullscreen();

    void setPlayerVisibility(int visibility);

    void onControlsVisibilityChanged(boolean visible);

    void onControlsAnimationUpdate(float fraction);

    void onSeekPreview(int position, int frame);

    void onSingleTap();

    void onDoubleTap();
}
