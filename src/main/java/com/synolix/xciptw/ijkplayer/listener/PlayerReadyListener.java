package com.synolix.xciptw.ijkplayer.listener;

/**
 * Called by xciptvPlayer each time a stream is prepared and playing has begun (after
 * PlayerCallback.onPrepared).
 */
public interface PlayerReadyListener {

    void onReady();
}
