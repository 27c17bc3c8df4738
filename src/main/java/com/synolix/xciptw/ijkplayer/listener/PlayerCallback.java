package com.synolix.xciptw.ijkplayer.listener;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Playback events of xciptvPlayer, on the main thread. onStartLoading comes when a URL starts
 * opening; the others pass on the IMediaPlayer events of the same names.
 */
public interface PlayerCallback {

    void onStartLoading();

    void onPrepared(IMediaPlayer mp);

    void onCompletion(IMediaPlayer mp);

    boolean onError(IMediaPlayer mp, int what, int extra);

    void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den);

    boolean onInfo(IMediaPlayer mp, int what, int extra);
}
