/*
 * Starts the inherited web view screen with a URL and an optional title. It adds page analytics
 * and, for users who are not logged in, a banner on rootLayout at each resume. AdFeedbackActivity
 * extends it and inherits these lifecycle hooks.
 */
package com.garrolix.libs.android.plugins.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garrolix.libs.android.common.activity.WebViewActivity;

import app.login.AccountManager;

import ads.adapter.AdManager;

import analytics.Analytics;

public class AdWebViewActivity extends WebViewActivity {

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, AdWebViewActivity.class);
        intent.putExtra("KEY_URL", url);
        intent.putExtra("KEY_TITLE", title);
        context.startActivity(intent);
    }

    public static void startWebViewWithUrl(Context context, String url) {
        // Passes a null title, so KEY_TITLE is put into the intent as null.
        start(context, url, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        // The login check runs on every resume, so after the user logs in no new banner is
        // requested.
        if (!AccountManager.isLoggedIn(getApp())) {
            AdManager.getInstance().showBanner(this, rootLayout);
        }
    }
}
