package upload;

/**
 * Progress and outcome of an upload: on success the remote path and its access URL.
 */
public interface ResultCallback {
    void onResult(boolean success, String remotePath, String url);

    void onProgress(long current, long total);
}
