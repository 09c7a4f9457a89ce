package app.callback;

/**
 * Task callbacks keyed by task id; upload and download also report bucket and region.
 */
public interface ResultNotifier {
    void notifyError(String taskId);

    void notifyUploaded(String taskId, String filePath, String url, String region, String bucket);

    void notifyProgressInfo(String taskId, String status, String message);

    void notifyDownloaded(String taskId, String filePath, String url, String region, String bucket);

    void notifyWarning(String taskId);
}
