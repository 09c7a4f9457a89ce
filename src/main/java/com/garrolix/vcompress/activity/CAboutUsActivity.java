/*
 * Shows the about screen with the app version and two links that open the terms and privacy pages
 * in an in-app web view. Each tap logs two analytics events, one before and one after the page is
 * opened.
 */
package com.garrolix.vcompress.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrolix.libs.android.plugins.activity.AdWebViewActivity;
import com.garrolix.vcompress.kit.R;

import analytics.Analytics;

import helpers.ApkHelper;

public class CAboutUsActivity extends CBaseActivity {

    private ViewGroup adContainer;
    private View termsView = null;
    private View privacyView = null;
    private TextView versionText;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about_us);
        initToolbar();
        setTitle(R.string.gywm);
        // The view ad_container is looked up but not used in this class.
        adContainer = getView(R.id.ll_ad);
        termsView = getView(R.id.tv_terms);
        privacyView = getView(R.id.tv_privacy);

        versionText = getView(R.id.tv_version);
        // The version name is prefixed with "v", so a version name of 1.2 shows as "v1.2".
        versionText.setText("v" + ApkHelper.getVersionName(this));

        termsView.setOnClickListener(this::onTermsClick);
        privacyView.setOnClickListener(this::onPrivacyClick);
    }

    private void onPrivacyClick(View view) {
        Analytics.getInstance().logEvent(this, "point_159");
        // The privacy URL and title both come from the application; the event names differ from
        // the terms handler below.
        AdWebViewActivity.start(this, getApp().buildPrivacyUrl(), getString(R.string.yszc));
        Analytics.getInstance().logEvent(this, "btn_privacy");
    }

    private void onTermsClick(View view) {
        Analytics.getInstance().logEvent(this, "point_160");
        AdWebViewActivity.start(this, getApp().buildTermsUrl(), getString(R.string.fwtk));
        Analytics.getInstance().logEvent(this, "btn_terms");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
