package ui;

import callbacks.MediaCallback;

/**
 * View of the screens that pick files themselves (CBaseActivity.onFilePickResult).
 */
public interface FilePickCallback extends MediaCallback {

    void onFilePickResult(boolean ok, String[] files);
}
