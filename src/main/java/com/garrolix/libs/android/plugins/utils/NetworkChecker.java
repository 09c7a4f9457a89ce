/*
 * Tests internet reachability by sending a GET to each of three sites and blocking until one
 * succeeds or 30 seconds pass. Each probe gets its own HttpClients with 10-second connect and read
 * timeouts. A success callback sets a shared flag, and the calling thread polls that flag.
 */
package com.garrolix.libs.android.plugins.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import helpers.ApkHelper;
import logging.Logger;

import app.http.HttpClients;
import app.http.StringCallback;

/**
 * 网络连接是否可用的辅助类
 */
public class NetworkChecker {

    final private static Logger log = Logger.getLogger("PermissionChecker");

    final private static String[] probeUrls = new String[]{
            "https://www.wechat.com",
            "https://www.google.com",
            "https://developer.huawei.com"
    };

    /**
     * 检查网络是否可连接
     */
    public static boolean checkNetwork() {
        // An AtomicBoolean so the anonymous callbacks can set the flag, since captured locals must be
        // effectively final, and so the write is visible to the polling thread.
        final AtomicBoolean bdone = new AtomicBoolean(false);

        // An exception while starting one probe is printed and the loop moves on to the next URL.
        for (String url : probeUrls) {
            try {
                HttpClients HttpClients = new HttpClients();
                HttpClients.setConnectTimeout(10, TimeUnit.SECONDS);
                HttpClients.setReadTimeout(10, TimeUnit.SECONDS);

                HttpClients.get(url, null, new StringCallback() {
                    @Override
                    public void onSuccess(String body) {
                        log.info(body);
                        bdone.set(true);
                        log.debug("check network " + url + " " + bdone.get());
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMsg, String body) {
                        // A failure only logs and does not end the wait, so if every probe fails
                        // the caller still blocks for the full 30 seconds.
                        log.debug("status = " + statusCode + "  errorMsg = " + errorMsg + " " + url);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Polls every 200 ms against a 30 000 ms limit, so at most about 150 checks, blocking the
        // calling thread the whole time. A success that arrives after the method returns changes
        // nothing.
        long t = System.currentTimeMillis();
        while (!bdone.get() && System.currentTimeMillis() - t < 30 * 1000) {
            ApkHelper.sleep(200);
        }
        log.debug("check network done " + bdone.get());
        return bdone.get();
    }

    /**
     * 网络检查插件都是支持的
     */
    public static boolean isSupported() {
        return true;
    }
}
