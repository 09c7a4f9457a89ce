package com.garrolix.media.listeners;

/**
 * Playback reports of MediaTools.play, in seconds, sent off the UI thread. allTime below 0 means
 * the length is unknown.
 */
public interface OnPlayerCallback {

    void onAllTime(double allTime);

    void onCurrentTime(double currentTime);
}
