package download;

import java.io.File;

/**
 * Progress and result of fetching a URL into a file.
 */
public interface DownloadCallback {
    /**
     * size is the length the server announced, or -1 when it sent none.
     */
    void onStart(long size);

    void onProgress(long current, long total);

    /**
     * code is the HTTP status, or -1 when no answer came or the file could not be written.
     */
    void onFailure(int code, String message, File file);

    void onSuccess(File file);
}
