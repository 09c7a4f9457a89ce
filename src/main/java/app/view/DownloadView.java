package app.view;

import callbacks.MediaCallback;

/**
 * View of DownloadPresenterImpl.
 */
public interface DownloadView extends MediaCallback {
}
