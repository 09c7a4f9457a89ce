/*
 * Abstract base for the app's activities that decides whether a feature may run and charges for
 * it, using the app's JSON config, the user's VIP flag and their points balance. Config keys name
 * either a points cost or a boolean VIP requirement. Checks such as scoreEnough and featureNeedVip
 * feed prompts that lead to the VIP purchase screen or the account center, and
 * asyncDeductFeatureScore charges the cost through AccountManager. On resume it sends the user to
 * CWelcomeActivity until the app is initialized. File picking goes through a library picker, and
 * results come back to the overridable onFilePickResult hook.
 */
package com.garrolix.vcompress.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.common.activity.FileLibraryActivity;
import com.garrolix.libs.android.plugins.activity.AdFeedbackActivity;
import com.garrolix.libs.android.plugins.activity.AdFileLibraryActivity;
import com.garrolix.libs.android.plugins.activity.BaseAppActivity;
import com.garrolix.libs.android.plugins.pay.activity.UnifyPayVipActivity;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.vcompress.CApp;
import com.garrolix.vcompress.kit.R;

import callback.ResultCallback;

import app.login.AccountManager;

import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import analytics.Analytics;

import utils.StringUtils;

import storage.PathUtils;

public abstract class CBaseActivity extends BaseAppActivity {
    /**
     * onActivityResult intercepts only this code. pickFiles passes it together with the caller's
     * requestCode, and the caller's own code is never compared here.
     */
    public static final int REQUEST_CODE_PICK_FILES = 101;

    public static String encryptCmd(String cmd) {
        return CryptoUtils.encryptString(cmd);
    }

    @Override
    public CApp getApp() {
        return (CApp) super.getApp();
    }

    public SQLiteDatabase getDb() {
        return getApp().getDatabase();
    }

    public View getContentRootView() {
        return getView(R.id.view_content_root);
    }

    @Override
    public void alertNeedScore(Integer score) {
        alertNeedScore(score, false);
    }

    @Override
    public void alertNeedScore(Integer score, boolean simplyMsg) {
        // simplyMsg only swaps in the shorter message resource. Both variants are formatted with
        // the same score.
        String title = getString(R.string.lib_plugins_wxts);
        String message = getString(R.string.lib_plugins_ndjfyjbzhymjf, score);
        if (simplyMsg) {
            message = getString(R.string.lib_plugins_ndjfyjbz, score);
        }
        // The positive button goes through toGetMorePoints, which here opens the account center.
        alert(title, message,
                getString(R.string.lib_plugins_hqjf),
                (dialog, which) -> {
                    toGetMorePoints();
                },
                getString(R.string.lib_plugins_hd));
    }

    @Override
    public void alertNeedScore(String cfgKeyName) {
        Integer score = app.getConfig().getInteger(cfgKeyName);
        alertNeedScore(score);
    }

    @Override
    public void alertNeedVip() {
        alert(R.string.ts, R.string.cgnzszdhykf, R.string.cwhy,
                (dialog, which) -> {
                    startActivity(new Intent(this, UnifyPayVipActivity.class));
                }, R.string.lib_common_qx);
    }

    @Override
    public void asyncDeductFeatureScore(String cfgKeyName, String reason) {
        asyncDeductFeatureScore(cfgKeyName, reason, false, null);
    }

    @Override
    public void asyncDeductFeatureScore(String cfgKeyName, String reason, boolean force, ResultCallback<Integer> callback) {
        // VIP users are not charged unless force is set.
        if (!force && isVip()) {
            return;
        }
        Integer score = app.getConfig().getInteger(cfgKeyName);
        // A missing, zero or negative cost means the feature is free. This early return skips
        // AccountManager, so the callback is never invoked.
        if (score == null || score <= 0) {
            return;
        }
        // An empty reason is replaced with a default Chinese label before it reaches
        // AccountManager.
        if (StringUtils.isEmpty(reason)) {
            reason = "功能扣除积分";
        }
        AccountManager.getInstance().deductScore(getApp(), score, reason, callback);
    }

    @Override
    public boolean scoreEnough(String cfgKeyName) {
        return scoreEnough(cfgKeyName, false);
    }

    @Override
    public boolean scoreNotEnough(String cfgKeyName) {
        return !scoreEnough(cfgKeyName);
    }

    @Override
    public boolean scoreEnough(Integer score, boolean force) {
        // Same free rule as deduction: no cost means the user can always afford it.
        if (score == null || score <= 0) {
            return true;
        }

        if (!force && isVip()) {
            return true;
        }
        // A logged-out user fails any paid check unless they are VIP and force is off.
        if (getApp().isNotLoggedIn()) {
            return false;
        }
        Integer s = getApp().getUserInfo().getScore();
        // A null balance counts as too little. For a cost of 30, a balance of 20 returns false,
        // while 30 or more returns true.
        if (s == null || s < score) {
            return false;
        }
        return true;
    }

    @Override
    public boolean scoreEnough(String cfgKeyName, boolean force) {
        Integer score = app.getConfig().getInteger(cfgKeyName);
        return scoreEnough(score, force);
    }

    @Override
    public boolean featureNeedVip(String cfgKeyName) {
        JSONObject config = getApp().getConfig();
        // While VIP is disabled app-wide, no feature is gated, whatever the config says.
        if (!getApp().isVipEnabled()) {
            return false;
        }

        if (config == null) {
            return false;
        }

        // fastjson's getBooleanValue yields false for an absent key, so unlisted features need no
        // VIP.
        return config.getBooleanValue(cfgKeyName);
    }

    @Override
    public boolean hasFeatureAuth(String cfgKeyName) {
        if (!featureNeedVip(cfgKeyName)) {
            return true;
        }
        return isVip();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The class check stops the welcome screen from redirecting to itself. finish() removes
        // this screen from the back stack. The return skips the interstitial ad.
        if (!getApp().isInitialized() && !getClass().equals(CWelcomeActivity.class)) {
            startActivity(new Intent(this, CWelcomeActivity.class));
            finish();
            return;
        }

        showInterstitial();
    }

    public boolean isGoogleChannel() {
        // Compares the decimal text of the channel id. For example, 1001 gives true and 1002 gives
        // false.
        String u = String.valueOf(getApp().getChannelId());
        return u.endsWith("001");
    }

    public void onAccountCenter() {
        Intent intent = new Intent(this, CAccountCenterActivity.class);
        startActivity(intent);

        // The analytics event fires after the activity is launched, on every call, including the
        // toGetMorePoints path.
        Analytics.getInstance().logEvent(getApp(), "point_116");
    }

    @Override
    public void toGetMorePoints() {
        onAccountCenter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_account) {
            onAccountCenter();
            return true;
        } else if (itemId == R.id.action_vip) {
            Intent intent = new Intent(this, UnifyPayVipActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void pickFiles(Set<String> exts, int requestCode) {
        // The array follows the set's iteration order.
        pickFiles(exts.toArray(new String[]{}), requestCode);
    }

    public void pickFiles(String[] exts, int requestCode) {
        // Passes the app temp directory and the extension filter to the picker, together with both
        // request codes.
        AdFileLibraryActivity.startFileSelection(this, PathUtils.getTempDir(getApp()), exts, requestCode, REQUEST_CODE_PICK_FILES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_FILES) {
            // A cancel or missing data is reported as (false, null). Callers must not assume files
            // is non-null.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String[] files = FileLibraryActivity.readSelectedFiles(data).toArray(new String[]{});
                onFilePickResult(true, files);
            } else {
                onFilePickResult(false, null);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Does nothing here. Subclasses that call pickFiles override it to receive the paths.
     */
    public void onFilePickResult(boolean ok, String[] files) {

    }

    protected void sendEmail() {
        super.sendEmail(getString(R.string.email), getString(R.string.app_name), "");
    }

    protected void feedback() {
        // With a blank contact URL, feedback silently does nothing.
        if (StringUtils.isNotBlank(app.getContactUrl())) {
            AdFeedbackActivity.start(this, app.getContactUrl(), getString(R.string.fklx), "" + getApp().getChannelId());
        }
    }
}
