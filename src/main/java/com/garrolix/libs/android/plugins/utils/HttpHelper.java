/*
 * HTTP helper shared by the whole process: one HttpClients, set up when the class loads, serves
 * every call. createClient configures it with 20-second connect, read and write timeouts, HTTP/1.1
 * only, and an HttpInterceptor. upload passes straight through, while postJson serializes the
 * params with fastjson, encrypts the JSON and posts the result.
 */
package com.garrolix.libs.android.plugins.utils;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import download.DownloadCallback;
import app.http.HttpClients;
import app.http.HttpInterceptor;
import app.net.JsonCallback;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class HttpHelper {
    /**
     * Shared by all static methods; its OkHttpClient is set once in the static block below.
     */
    private final static HttpClients client = new HttpClients();

    static {
        client.setClient(createClient());
    }

    public static Call upload(String url, File file, boolean forms, boolean acceptGzip, DownloadCallback callback) {
        return client.upload(url, file, forms, acceptGzip, callback);
    }

    public static void postJson(String url, Map<String, String> header, Map<String, Object> param, JsonCallback callback) {
        String json = JSON.toJSONString(param);
        // the request body is the encrypted JSON text
        String encrypted = CryptoUtils.encryptBytes(json.getBytes());
        client.post(url, header, encrypted.getBytes(), callback);
    }

    private static OkHttpClient createClient() {
        try {
            OkHttpClient.Builder builder =
                new OkHttpClient.Builder();
            builder.connectTimeout(20, TimeUnit.SECONDS);
            builder.readTimeout(20, TimeUnit.SECONDS);
            builder.writeTimeout(20, TimeUnit.SECONDS);

            // Limiting the list to HTTP/1.1 keeps OkHttp from negotiating HTTP/2 with servers that
            // offer it.
            builder.protocols(Arrays.asList(Protocol.HTTP_1_1));

            builder.addInterceptor(new HttpInterceptor());

            return builder.build();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
