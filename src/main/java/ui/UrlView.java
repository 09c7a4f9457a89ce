package ui;

import app.transcode.MediaSource;

import callbacks.MediaCallback;

/**
 * View of UrlPresenter: hears of each link found to be media.
 */
public interface UrlView extends MediaCallback {

    void onMediaSourceFound(MediaSource mediaSource);
}
