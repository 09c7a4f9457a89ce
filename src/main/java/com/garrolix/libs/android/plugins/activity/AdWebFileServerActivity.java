/*
 * Starts the inherited web file server screen for a root path and port, adding analytics and ads
 * for users who are not logged in. All start helpers funnel into start, which puts ROOT_PATH and
 * PORT in the intent; startWebFileServer picks port 8888. On resume, a banner and an area ad are
 * shown, and interstitialRunnable is queued on rootLayout for 15 seconds. It then repeats every 60
 * seconds until onPause removes it.
 */
package com.garrolix.libs.android.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garrolix.libs.android.common.activity.WebFileServerActivity;

import app.login.AccountManager;

import ads.adapter.AdManager;

import analytics.Analytics;

public class AdWebFileServerActivity extends WebFileServerActivity {

    public static void start(Activity activity, String rootPath, int port, int requestCode) {
        Intent intent = new Intent(activity, AdWebFileServerActivity.class);
        intent.putExtra("ROOT_PATH", rootPath);
        intent.putExtra("PORT", port);
        // A request code of 0 or less starts the screen without expecting a result, and the
        // helpers pass 0.
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    public static void startWebFileServer(Activity activity, String rootPath) {
        startWebFileServerOnPort(activity, rootPath, 8888);
    }

    public static void startWebFileServerOnPort(Activity activity, String rootPath, int port) {
        start(activity, rootPath, port, 0);
    }

    private final Runnable interstitialRunnable = this::showInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        Analytics.getInstance().pageEnd(this);
        rootLayout.removeCallbacks(interstitialRunnable);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().pageStart(this);
        if (!AccountManager.isLoggedIn(getApp())) {
            AdManager.getInstance().showBanner(this, rootLayout);
            AdManager.getInstance().showAreaAd(this, contentLayout);

            rootLayout.postDelayed(interstitialRunnable, 15000);
        }
    }

    private void showInterstitial() {
        // Returning without reposting ends the cycle once the screen is finished or the user has
        // logged in.
        if (isFinished) {
            return;
        }
        if (AccountManager.isLoggedIn(getApp())) {
            return;
        }
        AdManager.getInstance().showInterstitial(this, false);

        rootLayout.postDelayed(interstitialRunnable, 60000);
    }
}
