package com.garrolix.vcompress;

import android.content.pm.ProviderInfo;

import com.facebook.internal.FacebookInitProvider;

/**
 * The app as the Android host starts its process: the content providers that start with it (the
 * Facebook SDK's initializer from its package's manifest) are created before the Application's
 * onCreate. Robolectric creates manifest providers only when they are first queried.
 */
public class HostedApp extends CApp {

    @Override
    public void onCreate() {
        ProviderInfo info = getPackageManager().resolveContentProvider(getPackageName() + ".FacebookInitProvider", 0);
        new FacebookInitProvider().attachInfo(this, info);
        super.onCreate();
    }
}
