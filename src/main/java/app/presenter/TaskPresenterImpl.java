/*
 * Runs a queue of download and live-recording jobs one at a time in the background. startTasks
 * notifies the view and hands the list to processQueue. processQueue keeps picking the first
 * selected task of type 0 with status 1 and passes it to processTask until none is left.
 * processTask either records a stream through a MediaTools script or downloads the URL over OkHttp
 * into a cache temp file, then copies the result to an output file, saves an ExportRecord and sets
 * the task status. Task objects are shared with the view, and the transfer loops poll status 5 to
 * stop early.
 */
package app.presenter;

import app.core.App;
import app.transcode.PlaybackSettings;

import records.ExportRecord;

import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.kit.R;

import contract.TaskPresenter;

import views.TaskView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import analytics.Analytics;

import logging.Logger;

import app.http.HttpClients;

import utils.FileUtils;
import app.utils.IoUtils;
import utils.StringUtils;
import utils.ThreadUtils;

import storage.PathUtils;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TaskPresenterImpl
        extends UrlPresenter
        implements TaskPresenter {

    private static final Logger LOG = Logger.getLogger(TaskPresenterImpl.class);

    private TaskView view8;

    public TaskPresenterImpl(App app, TaskView view) {
        super(app, view);
        this.view8 = view;
    }

    /**
     * Streams the URL into a .tmp sibling of outputFile and renames it into place afterwards.
     * Returns true only when the response was successful and no exception was thrown. A blank URL
     * returns false without sending a request.
     */
    private boolean downloadFile(PlaybackSettings task, File outputFile) {
        boolean result = false;

        if (StringUtils.isEmpty(task.getUrl())) {
            return false;
        }

        // The task's mime type field, when set, is used as the HTTP method; otherwise the method
        // is GET.
        String method = "GET";
        if (StringUtils.isNotEmpty(task.getMimeType())) {
            method = task.getMimeType();
        }

        LOG.debug("download file " + task.getUrl());

        OkHttpClient httpClient = HttpClients.getDefaultClient();
        Request.Builder reqBuilder = new Request.Builder();

        reqBuilder.url(task.getUrl());
        reqBuilder.method(method, null);

        // headers(...) replaces every header on the builder, so the cookie must be added after it;
        // swapping these steps would drop the cookie.
        if (task.getHeaders() != null) {
            reqBuilder.headers(Headers.of(task.getHeaders()));
        }

        if (StringUtils.isNotEmpty(task.getCookies())) {
            reqBuilder.addHeader("cookie", task.getCookies());
        }

        Call call = httpClient.newCall(reqBuilder.build());

        Response response = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            response = call.execute();

            if (response.isSuccessful()) {
                // An existing output file is deleted and missing parent directories are created
                // before writing, so the rename below has a free target.
                if (outputFile.exists()) {
                    outputFile.delete();
                }

                if (!outputFile.getParentFile().exists()) {
                    outputFile.getParentFile().mkdirs();
                }

                File tempFile = new File(outputFile.getAbsolutePath() + ".tmp");

                outputStream = new FileOutputStream(tempFile);

                inputStream = response.body().byteStream();
                byte[] buff = new byte[8 * 1024];

                int len = 0;
                long lastTime = 0;
                // Progress is pushed roughly every 500 ms at most. Because lastTime starts at 0,
                // the first chunk always triggers an update. For example, chunks at 0, 200 and 600
                // ms update the view at 0 and 600. A status 5 break still falls through to the
                // flush and rename, so a stopped download returns true with partial data.
                while ((len = inputStream.read(buff)) != -1) {
                    if (task.getStatus() == 5) {
                        break; //用户终止
                    }
                    outputStream.write(buff, 0, len);
                    task.setDownloadedBytes(task.getDownloadedBytes() + len); // 进度字段，实时显示文件下载大小
                    if ((System.currentTimeMillis() - lastTime > 500)) {
                        lastTime = System.currentTimeMillis();
                        view8.updateTask(task);
                    }
                }
                outputStream.flush();
                tempFile.renameTo(outputFile);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // These closes run on every path, including the status 5 break and exceptions from
            // execute or read, which leave result false.
            IoUtils.closeQuietly(response);
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(outputStream);
        }

        return result;
    }

    /**
     * The list is rescanned from the start after each task. processTask always sets status 2
     * first, so a task is never picked twice unless something resets it to 1.
     */
    private void processQueue(List<PlaybackSettings> tasks) {
        int successfulCount = 0;

        while (true) {
            PlaybackSettings task = null;
            for (int i = 0; i < tasks.size(); i++) {
                PlaybackSettings t = tasks.get(i);
                if (t.getType() != 0 || t.getStatus() != 1 || !t.isSelected()) {
                    continue;
                }
                task = t;
                break;
            }
            if (task == null) {
                // successfulCount counts tasks for which processTask returned true; for example,
                // three picked tasks with one failure report 2.
                view8.onQueueFinished(successfulCount);
                return;
            }
            boolean result = processTask(task);
            if (result) {
                successfulCount++;
            }
        }
    }

    /**
     * Marks the task with status 2, fetches into a temp file, copies it to an output file and
     * records it. It ends with status 3 or 4, or keeps 5 for a stopped download. It returns
     * whether the output copy succeeded.
     */
    private boolean processTask(PlaybackSettings task) {
        Analytics.getInstance().logEvent(app, "point_0048");
        task.setStatus(2);
        view8.updateTask(task);

        boolean result = false;

        String cacheFolder = app.getCacheDir() + "/";
        // The base name is a localized resource string, lowercased with spaces turned into
        // underscores, plus the extension guessed from the URL. Every task gets the same base
        // name, and PathUtils derives the actual temp and output files from it.
        String dateString = app.getString(R.string.zxtq).replace(" ", "_").toLowerCase().trim();

        String fileName = dateString + guessExtension(task.getUrl());

        File tempOutputFile = new File(cacheFolder + fileName);
        File tempFile = PathUtils.getTempFile(app, tempOutputFile, null, null);

        if (task.isOnline()) {
            result = recordStream(task, tempFile);
        } else {
            result = downloadFile(task, tempFile);
        }

        // A stopped task (status 5) is still kept if its temp file exists, so partly recorded or
        // downloaded data is saved. A stopped online recording is switched to status 3 here, while
        // a stopped download keeps status 5.
        if ((result || task.getStatus() == 5) && FileUtils.exists(tempFile)) {
            if (task.isOnline() && task.getStatus() == 5) {
                task.setStatus(3);
                view8.updateTask(task);
            }
            File outputFile = PathUtils.getOutputFile(app, tempOutputFile.getName(), null, null);
            // result is reassigned to the copy outcome, so the return value reflects whether the
            // output file was produced, not just the transfer.
            result = FileUtils.copyFile(tempFile, outputFile);
            if (result && FileUtils.exists(outputFile)) {
                Analytics.getInstance().logEvent(app, "point_0049");
                ExportRecord record = new ExportRecord();
                record.setType(14);
                record.setFile(outputFile);
                record.setCreateTime(System.currentTimeMillis());
                saveResult(record);
                if (task.getStatus() != 5) {
                    task.setStatus(3);
                }
            } else {
                // A failed copy removes any partial output, and status 4 marks the failure unless
                // the user had stopped the task.
                if (FileUtils.exists(outputFile)) {
                    outputFile.delete();
                }
                if (task.getStatus() != 5) {
                    task.setStatus(4);
                }
            }
        } else {
            // Reached when the transfer failed without a stop, or when no temp file exists; even a
            // stopped task ends with status 4 here.
            Analytics.getInstance().logEvent(app, "point_0050");
            task.setStatus(4);
        }

        // The temp file is removed in every case once its content has been copied or abandoned.
        if (FileUtils.exists(tempFile)) {
            tempFile.delete();
        }

        view8.updateTask(task);

        return result;
    }

    /**
     * Lowercases the URL and strips the query. It keeps the text from the last dot when that text
     * is a known video or audio extension; otherwise it falls back on keywords. For example,
     * "a.b/live" gives candidate ".b/live", which matches neither set and has no keyword, so the
     * result is ".flv". "a/live.m3u8", if ".m3u8" is not listed, gives ".mp4" through the keyword
     * check.
     */
    private String guessExtension(String url) {
        // 1. 去除查询参数
        String path = url.trim().toLowerCase();
        int queryIndex = path.indexOf('?');
        if (queryIndex >= 0) {
            path = path.substring(0, queryIndex);
        }

        // 2. 提取扩展名
        String extension = null;
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex >= 0) {
            String candidate = path.substring(dotIndex);
            if (FileUtils.VIDEO_EXTENSIONS.contains(candidate) || FileUtils.AUDIO_EXTENSIONS.contains(candidate)) {
                extension = candidate;
            }
        }

        // 3. 根据关键词回退
        if (StringUtils.isEmpty(extension)) {
            if (path.contains("mp4") || path.contains("m3u8") || path.contains("mpeg4") || path.contains(".ts")) {
                extension = ".mp4";
            } else {
                extension = ".flv";
            }
        }

        return extension;
    }

    /**
     * Fills one of two named scripts and runs the result through MediaTools.processVideo,
     * returning its result. Each custom header is appended as key:value followed by the four
     * literal characters backslash, r, backslash, n, not a real line break.
     */
    private boolean recordStream(PlaybackSettings task, File outputFile) {
        StringBuilder headersText = new StringBuilder();
        StringBuilder cookiesText = new StringBuilder();
        String method = task.getMimeType();
        String referer = task.getReferer();
        Map<String, String> customHeaders = task.getHeaders();
        if (customHeaders != null && customHeaders.size() > 0) {
            for (String key : customHeaders.keySet()) {
                headersText.append(key);
                headersText.append(":");
                headersText.append(customHeaders.get(key));
                headersText.append("\\r\\n");
            }
        }

        if (StringUtils.isNotEmpty(task.getCookies())) {
            cookiesText.append(task.getCookies());
        }

        method = (StringUtils.isEmpty(method)) ? "GET" : method;
        referer = (StringUtils.isEmpty(referer)) ? "" : referer;
        String url = task.getUrl();
        String scriptName;
        String scriptContent;

        // Any URL starting with http, including https, uses the first script with headers,
        // cookies, referer, method, URL and output path. Other schemes use the second script,
        // which receives only the URL and output path.
        if (url.toLowerCase().trim().startsWith("http")) {
            scriptName = "live_recording_script_1";
            scriptContent = PathUtils.getScript(scriptName);
            scriptContent = StringUtils.format(scriptContent, headersText.toString(), cookiesText.toString(), referer, method, url, outputFile.getAbsolutePath());
        } else {
            scriptName = "live_recording_script_2";
            scriptContent = PathUtils.getScript(scriptName);
            scriptContent = StringUtils.format(scriptContent, url, outputFile.getAbsolutePath());
        }

        // processVideo receives the string returned by CryptoUtils.encryptString, not the plain
        // script text.
        String commandCode = CryptoUtils.encryptString(scriptContent);

        return MediaTools.processVideo(commandCode, new OnProcessingListener() {
            @Override
            public void onProcessBegin(String s) {
            }

            @Override
            public void onProcessEnd(String s, boolean b, String s1) {
            }

            @Override
            public void onProcessUpdated(String s, double v) {
                // Every progress callback stores the recorded seconds and refreshes the view,
                // without the 500 ms throttle used for downloads.
                task.setRecordedSeconds(v);
                view8.updateTask(task);
            }

            @Override
            public boolean wantToStop(String s) {
                // Returning true once the task's status is 5 is how a user stop reaches the
                // running recording.
                return task.getStatus() == 5;
            }
        });
    }

    @Override
    public void startTasks(List<PlaybackSettings> tasks) {
        // The view is notified on the caller's thread before the queue is handed to the
        // background.
        view8.onQueueStarted();
        ThreadUtils.runInBackground(() -> processQueue(tasks));
    }
}
