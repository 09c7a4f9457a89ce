/*
 * Wraps OkHttp for three kinds of request. get hands the body text to a StringCallback, the post
 * overloads parse the reply as JSON for a JsonCallback, and upload streams a GET reply into a file
 * for a DownloadCallback. Each method builds a request, adds the caller's headers, enqueues it on
 * this instance's current client and returns the Call, which can be cancelled. The timeout setters
 * replace that client with a rebuilt copy, so they affect only requests started afterwards.
 */
package app.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.net.JsonCallback;
import download.DownloadCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asynchronous requests over one OkHttpClient. Every callback runs on OkHttp's own thread, never on
 * the UI thread.
 */
public class HttpClients {
    private static final MediaType TEXT_TYPE = MediaType.get("text/plain; charset=utf-8");
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * One client shared by every instance that has not replaced its own, so those instances share
     * OkHttp's connection pool and dispatcher threads.
     */
    private static final OkHttpClient DEFAULT_CLIENT = new OkHttpClient();

    /**
     * setClient and the timeout setters change only this field, never DEFAULT_CLIENT.
     */
    private OkHttpClient client = DEFAULT_CLIENT;

    /**
     * The shared client without extra settings, for callers that build their own requests.
     */
    public static OkHttpClient getDefaultClient() {
        return DEFAULT_CLIENT;
    }

    public void setClient(OkHttpClient client) {
        this.client = client;
    }

    public void setConnectTimeout(long timeout, TimeUnit unit) {
        // newBuilder copies the current settings, so calling both setters keeps both timeouts.
        client = client.newBuilder().connectTimeout(timeout, unit).build();
    }

    public void setReadTimeout(long timeout, TimeUnit unit) {
        client = client.newBuilder().readTimeout(timeout, unit).build();
    }

    public Call get(String url, Map<String, String> headers, StringCallback callback) {
        Request.Builder builder = new Request.Builder().url(url).get();
        addHeaders(builder, headers);
        Call call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // -1 marks a failure that has no HTTP status, such as no connection or a timeout.
                callback.onFailure(-1, e.getMessage(), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing the body releases the connection. The text is read before the status
                // check, so an error reply's body reaches onFailure as its third argument.
                try (ResponseBody body = response.body()) {
                    String text = body.string();
                    if (response.isSuccessful()) {
                        callback.onSuccess(text);
                    } else {
                        callback.onFailure(response.code(), response.message(), text);
                    }
                } catch (IOException e) {
                    callback.onFailure(-1, e.getMessage(), null);
                }
            }
        });
        return call;
    }

    /**
     * Posts an encrypted body (the encrypted text's bytes), sent as text/plain.
     */
    public Call post(String url, Map<String, String> headers, byte[] body, JsonCallback callback) {
        return postBody(url, headers, RequestBody.create(body, TEXT_TYPE), callback);
    }

    /**
     * Posts a plain JSON text, sent as application/json.
     */
    public Call post(String url, Map<String, String> headers, String json, JsonCallback callback) {
        return postBody(url, headers, RequestBody.create(json, JSON_TYPE), callback);
    }

    private Call postBody(String url, Map<String, String> headers, RequestBody requestBody, JsonCallback callback) {
        Request.Builder builder = new Request.Builder().url(url).post(requestBody);
        addHeaders(builder, headers);
        Call call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(-1, e.getMessage(), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject json;
                try (ResponseBody body = response.body()) {
                    // Any reply is parsed, error statuses included; a parse exception goes to
                    // onError with the HTTP code and a null json.
                    json = JSON.parseObject(body.string());
                } catch (Exception e) {
                    callback.onError(response.code(), "invalid response: " + e.getMessage(), null);
                    return;
                }
                // Both a 2xx status and a non-null object are needed. A 4xx or 5xx reply with a
                // JSON body still goes to onError and carries that body.
                if (response.isSuccessful() && json != null) {
                    callback.onSuccess(json);
                } else {
                    callback.onError(response.code(), response.message(), json);
                }
            }
        });
        return call;
    }

    /**
     * Fetches url into file (GET). Despite its name this is a download: the server's bytes are
     * written to file, with progress reported as they arrive. followRedirects lets the request
     * follow redirects; without acceptGzip the server is asked for the plain bytes, so the announced
     * length matches the bytes written.
     */
    public Call upload(String url, File file, boolean followRedirects, boolean acceptGzip, DownloadCallback callback) {
        // A per-call copy of the client, so the redirect flags leave this instance's client
        // unchanged; both ordinary redirects and those between http and https follow the same
        // flag.
        OkHttpClient downloadClient = client.newBuilder()
                .followRedirects(followRedirects)
                .followSslRedirects(followRedirects)
                .build();
        Request.Builder builder = new Request.Builder().url(url).get();
        if (!acceptGzip) {
            builder.header("Accept-Encoding", "identity");
        }
        Call call = downloadClient.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(-1, e.getMessage(), file);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        callback.onFailure(response.code(), response.message(), file);
                        return;
                    }
                    // contentLength is -1 when the server announces no length, and onStart and
                    // every onProgress then get -1 as the total. For example, a 16384-byte reply
                    // with a length reports (8192, 16384) and then (16384, 16384).
                    long total = body.contentLength();
                    callback.onStart(total);
                    long current = 0;
                    byte[] buffer = new byte[8192];
                    // FileOutputStream overwrites an existing file. Both streams close before
                    // onSuccess runs, so the file is complete by then. A read or write error ends
                    // in onFailure and leaves the bytes written so far in the file.
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            current += n;
                            callback.onProgress(current, total);
                        }
                    }
                } catch (IOException e) {
                    callback.onFailure(-1, e.getMessage(), file);
                    return;
                }
                // Reached only after a successful status and a full copy; every failure path
                // returns before this.
                callback.onSuccess(file);
            }
        });
        return call;
    }

    private static void addHeaders(Request.Builder builder, Map<String, String> headers) {
        // A null map means no extra headers. header() replaces any earlier value, so each name
        // carries one value.
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> e : headers.entrySet()) {
            builder.header(e.getKey(), e.getValue());
        }
    }
}
