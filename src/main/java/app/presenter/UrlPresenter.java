/*
 * Checks whether a user-given URL points to playable media before handing it to the view. addUrl
 * moves the work to a background task; addUrlTask wraps the URL, MIME type, headers and cookies in
 * a MediaSource, and isMediaUrl decides by scheme or by probing the server's response headers,
 * marking streams as online and recording the content length. The view hears back only through
 * onMediaSourceFound, so a rejected or failed URL produces no callback.
 */
package app.presenter;

import app.core.App;

import contract.UrlController;

import ui.UrlView;

import java.util.Map;

import logging.Logger;

import app.http.HttpClients;

import app.utils.IoUtils;
import utils.StringUtils;
import utils.ThreadUtils;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.transcode.MediaSource;

public class UrlPresenter extends MediaPresenter implements UrlController {
    private static final Logger log = Logger.getLogger(UrlPresenter.class);

    private UrlView view4;

    public UrlPresenter(App app, UrlView view4) {
        super(app, view4);
        this.view4 = view4;
    }

    private boolean isMediaUrl(MediaSource mediaSource) {
        String src = mediaSource.getUrl();
        if (StringUtils.isEmpty(src)) {
            return false;
        }
        src = src.toLowerCase().trim();
        if (src.startsWith("rtmp://") || src.startsWith("rtmps://") || src.startsWith("rtmpt://")
                || src.startsWith("rtmpe://") || src.startsWith("rtmpte://") || src.startsWith("rtmpfp://")
                || src.startsWith("rtsp://") || src.startsWith("rtsps://")) {
            mediaSource.setOnline(true);
            return true;
        } else {
            // The request method is the MediaSource's MIME-type value when that is non-empty,
            // otherwise GET.
            String method = "GET";
            if (StringUtils.isNotEmpty(mediaSource.getMimeType())) {
                method = mediaSource.getMimeType();
            }

            OkHttpClient httpClient = HttpClients.getDefaultClient();

            boolean result = false;
            Response response = null;
            // A URL that OkHttp can't read (e.g. rtmpts://) throws here and is caught below.
            try {
                // 创建请求
                Request.Builder builder = new Request.Builder();
                builder.url(mediaSource.getUrl());
                builder.method(method, null);
                if (mediaSource.getHeaders() != null) {
                    builder.headers(Headers.of(mediaSource.getHeaders()));
                }
                // The cookie header is added after headers() so that setting the full header set
                // from getHeaders does not replace it.
                if (StringUtils.isNotEmpty(mediaSource.getCookies())) {
                    builder.addHeader("cookie", mediaSource.getCookies());
                }

                Call call = httpClient.newCall(builder.build());
                response = call.execute();
                String contentType = response.header("Content-Type");
                String contentLength = response.header("Content-Length");
                if (StringUtils.isEmpty(contentType)) {
                    contentType = response.header("content-type");
                }
                if (StringUtils.isEmpty(contentLength)) {
                    contentLength = response.header("content-length");
                }
                // A non-numeric Content-Length makes parseLong throw, which the catch turns into a
                // false result.
                if (StringUtils.isNotEmpty(contentLength)) {
                    mediaSource.setLength(Long.parseLong(contentLength));
                }
                // Without a content type the method returns false; the finally block still closes
                // the response.
                if (!StringUtils.isNotEmpty(contentType)) {
                    return false;
                }
                contentType = contentType.toLowerCase().trim();
                // Any video/ or audio/ type, or one containing ogg, is media; HLS playlist types
                // and octet-stream are media and also marked online. For example audio/x-mpegurl
                // passes on its audio prefix and is flagged online by the x-mpegurl check.
                if (contentType.startsWith("video") || contentType.startsWith("audio")) {
                    result = true;
                }
                if (result || contentType.contains("ogg")) {
                    result = true;
                }
                if (contentType.contains("vnd.apple.mpegurl")) {
                    mediaSource.setOnline(true);
                    result = true;
                }
                if (contentType.contains("x-mpegurl")) {
                    mediaSource.setOnline(true);
                    result = true;
                }
                if (contentType.contains("octet-stream")) {
                    mediaSource.setOnline(true);
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(response);
            }
            return result;
        }
    }

    private void addUrlTask(String url, String mimeType, Map<String, String> headers, String cookies) {
        MediaSource ms = new MediaSource(url, mimeType, headers);
        ms.setCookies(cookies);
        // Only URLs that pass the check reach the view; others end without any callback.
        if (isMediaUrl(ms)) {
            this.view4.onMediaSourceFound(ms);
        }
    }

    @Override
    public void addUrl(String url, String mimeType, Map<String, String> headers, String cookies) {
        ThreadUtils.runInBackground(() -> {
            addUrlTask(url, mimeType, headers, cookies);
        });
    }
}
