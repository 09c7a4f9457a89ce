package com.garrolix.vcompress;

import android.content.pm.ProviderInfo;

import com.facebook.internal.FacebookInitProvider;
import com.garrolix.libs.android.plugins.utils.HttpHelper;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import app.http.HttpClients;
import okhttp3.OkHttpClient;
import utils.ThreadUtils;

/**
 * The app as the Android host starts its process: the content providers that start with it (the
 * Facebook SDK's initializer from its package's manifest) are created before the Application's
 * onCreate. Robolectric creates manifest providers only when they are first queried. Each test
 * ends as the process would, with the app's background work.
 */
public class HostedApp extends CApp implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        ProviderInfo info = getPackageManager().resolveContentProvider(getPackageName() + ".FacebookInitProvider", 0);
        new FacebookInitProvider().attachInfo(this, info);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * A test ends once the background work its screens started has ended: the shared pool, the
     * HTTP calls with their callbacks, and uploads. What they post to the main looper later would
     * run in the next test's set-up, on this test's screens, before its application exists.
     */
    @Override
    public void afterTest(Method method) {
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(ThreadUtils.class, "EXECUTOR");
        HttpClients helperClients = ReflectionHelpers.getStaticField(HttpHelper.class, "client");
        OkHttpClient helper = ReflectionHelpers.getField(helperClients, "client");
        // a pool thread that only sleeps out a timer (the app-open ad's 10 s) wakes now, as the
        // process would end it
        Thread.getAllStackTraces().forEach((t, stack) -> {
            if (t.getName().startsWith("bg-") && stack.length > 0
                    && "sleep".equals(stack[0].getMethodName())) {
                t.interrupt();
            }
        });
        long end = System.currentTimeMillis() + 60000;
        // quiet on three checks in a row: a task just handed to a new pool thread is not counted yet
        for (int calm = 0; calm < 3 && System.currentTimeMillis() < end; ) {
            LockSupport.parkNanos(50_000_000L);
            boolean quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && HttpClients.getDefaultClient().dispatcher().runningCallsCount() == 0
                    && helper.dispatcher().runningCallsCount() == 0
                    && Thread.getAllStackTraces().keySet().stream()
                            .noneMatch(t -> "cos-transfer".equals(t.getName()));
            calm = quiet ? calm + 1 : 0;
        }
    }
}
