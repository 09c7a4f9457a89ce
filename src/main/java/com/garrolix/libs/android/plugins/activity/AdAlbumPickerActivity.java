/*
 * Adds page-time analytics to the inherited album picker, with pageStart in onResume paired
 * against pageEnd in onPause, and shows a banner in container on each resume while the user is not
 * logged in.
 */
package com.garrolix.libs.android.plugins.activity;

import com.garrolix.libs.android.common.imagepicker.activity.AlbumPickerActivity;

import app.login.AccountManager;

import ads.adapter.AdManager;

import analytics.Analytics;

public class AdAlbumPickerActivity extends AlbumPickerActivity {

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
            AdManager.getInstance().showBanner(this, container);
        }
    }
}
