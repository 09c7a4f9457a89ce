/*
 * Adds page analytics to the inherited image viewer. For users who are not logged in, it also
 * shows a banner on each resume and interstitial ads. The first interstitial is queued on
 * bottomLayout 15 seconds after creation. Each ad shown queues the next one 60 seconds later,
 * until the screen finishes or the user logs in.
 */
package com.garrolix.libs.android.plugins.activity;

import android.os.Bundle;

import com.garrolix.libs.android.common.activity.ImageViewerActivity;

import app.login.AccountManager;

import ads.adapter.AdManager;

import analytics.Analytics;

public class AdImageViewerActivity extends ImageViewerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!AccountManager.isLoggedIn(getApp())) {
            bottomLayout.postDelayed(() -> showInterstitial(), 15000);
        }

    }

    @Override
    protected void onPause() {
        Analytics.getInstance().pageEnd(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().pageStart(this);
        if (!AccountManager.isLoggedIn(getApp())) {
            AdManager.getInstance().showBanner(this, bottomLayout);
        }
    }

    private void showInterstitial() {
        if (isFinished) {
            return;
        }
        if (AccountManager.isLoggedIn(getApp())) {
            return;
        }
        AdManager.getInstance().showInterstitial(this, false);

        bottomLayout.postDelayed(() -> showInterstitial(), 60000);
    }
}
