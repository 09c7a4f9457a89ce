/*
 * Base activity that forwards its lifecycle callbacks to the ad and analytics singletons and then
 * hands creation to subclasses through onActivityCreated. Its gating helpers run a Runnable on the
 * UI thread only after a check passes: no new version, a live network, login, enough score or a
 * successful deduction, or storage write access. When a check fails they show an alert or toast
 * instead. A connectivity receiver is registered in onResume and unregistered in onPause, so
 * network alerts from it appear only while the activity is in the foreground. It also downloads an
 * APK with a progress dialog, shows ads unless the user is VIP, and counts uses in encrypted prefs
 * to decide when to show a rating prompt.
 */
package com.garrolix.libs.android.plugins.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.common.activity.BaseActivity;
import com.garrolix.libs.android.plugins.pay.activity.UnifyPayVipActivity;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;
import com.garrolix.libs.android.plugins.utils.HttpHelper;

import app.login.AccountManager;
import app.account.model.UserInfo;
import analytics.Analytics;
import app.core.App;
import app.core.StringIds;
import download.DownloadCallback;
import text.FileNameUtils;
import helpers.ApkHelper;
import common.Delayer;
import callback.ResultCallback;
import app.session.SessionTracker;
import logincallback.TicketCallback;
import ui.UiCallback;
import utils.FileUtils;
import utils.StringUtils;

import ads.adapter.AdManager;
import progress.ProgressDialog;

import java.io.File;

public abstract class BaseAppActivity extends BaseActivity implements UiCallback {
    private static final String KEY_USE_COUNT = "KEY_USE_COUNT";
    private static final String KEY_HAS_EVALUATE = "KEY_HAS_EVALUATE";
    /**
     * Request code that onRequestPermissionsResult matches in order to resume the runnable stored
     * in apkPermissionRunnable.
     */
    private static final int REQUEST_CODE_WRITE_FILE_RUNNABLE = 88;
    protected App app = null;
    private ProgressDialog adLoadingDialog = null;
    /**
     * Set by showInterstitialNextResume and consumed once by the next onResume, which clears it
     * after showing the ad.
     */
    private boolean interstitialWhenResume = false;
    /**
     * Holds the action waiting on the storage permission request. It is cleared after it runs, so
     * a later grant does not replay it.
     */
    private Runnable apkPermissionRunnable = null;

    /**
     * Subclass setup hook, called last in onCreate, so app, the progress dialog, ads, analytics
     * and session tracking are already initialised when it runs.
     */
    protected abstract void onActivityCreated(Bundle savedInstanceState);

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the application class to be App, otherwise it throws
        // ClassCastException.
        this.app = (App) getApplication();
        this.adLoadingDialog = new ProgressDialog(this);

        AdManager.getInstance().onCreate(this);
        AdManager.getInstance().refresh(this);
        Analytics.getInstance().onCreate(this);

        SessionTracker.getInstance().track(this);

        onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdManager.getInstance().onStart(this);
        Analytics.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AdManager.getInstance().onResume(this);
        AdManager.getInstance().refresh(this);
        Analytics.getInstance().onResume(this);

        // Paired with unRegisterBroadcast in onPause, so the receiver is registered only between
        // resume and pause.
        registerBroadcast();

        // The VIP check was already done when the flag was set, so the ad is forced with the VIP
        // check skipped. The flag is then reset so one request yields one ad.
        if (interstitialWhenResume) {
            showInterstitial(true, true);
            interstitialWhenResume = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        AdManager.getInstance().onPause(this);
        Analytics.getInstance().onPause(this);

        unRegisterBroadcast();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.getInstance().onStop(this);
        Analytics.getInstance().onStop(this);
    }

    @Override
    public void onBackPressed() {
        // The ad manager gets the first chance to consume the back press. The default back
        // behaviour runs only when it returns false.
        if (!AdManager.getInstance().onBackPressed(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AdManager.getInstance().onDestroy(this);
        Analytics.getInstance().onDestroy(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the write-storage request is handled here; other request codes get only the super
        // call.
        if (requestCode == REQUEST_CODE_WRITE_FILE_RUNNABLE) {
            // Reads the current permission state instead of indexing grantResults, so empty result
            // arrays cannot cause trouble.
            boolean success = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            if (success) {
                if (apkPermissionRunnable != null) {
                    apkPermissionRunnable.run();
                    apkPermissionRunnable = null;
                }
            } else {
                // On denial the user is offered the app details settings screen. The pending
                // runnable stays stored and does not run.
                alert(StringIds.tipTitle, StringIds.permissionDenied, StringIds.openSettings, (di, w) -> {
                    try {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, StringIds.cancel);
            }
        }
    }

    @Override
    public void onPermissionSuccess() {

    }

    @Override
    public App getApp() {
        return app;
    }

    @Override
    public void showProgressDialog(String msg) {
        // Message and show are posted together, so one dialog instance is reused for every
        // progress message.
        runOnSafeUiThread(() -> {
            adLoadingDialog.setMessage(msg);
            adLoadingDialog.show();
        });
    }

    @Override
    public void hideProgressDialog() {
        super.hideProgressDialog();
        // Calls super first, so any dialog the base class shows is closed as well as this one.
        runOnSafeUiThread(() -> adLoadingDialog.dismiss());
    }

    @Override
    public void showErrorDialogAndExit(int messageId) {
        showErrorDialogAndExit(getString(messageId));
    }

    @Override
    public void showErrorDialogAndExit(String message) {
        // The exit button closes every activity in this task affinity, not just this one.
        alert(getString(StringIds.commonTitle), message, getString(StringIds.exit), (d, w) -> ActivityCompat.finishAffinity(this));
    }

    /**
     * Returns true only when neither the mobile nor the wifi network info reports connected.
     * Missing info for a type counts as not connected, so other transports count as no network.
     */
    protected boolean notNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean wifi = wifiInfo != null && wifiInfo.isConnected();
        boolean internet = gprs != null && gprs.isConnected();
        if (wifi || internet) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A null intent or null action is treated as a connectivity change; any action other than
     * CONNECTIVITY_ACTION is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                checkNetworks();
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                checkNetworks();
                return;
            }
            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION: {
                    checkNetworks();
                    break;
                }
            }
        }
    };

    /**
     * Logs an event and shows an alert each time the network is down. Retry runs the check again,
     * so the alert keeps coming back until a network is connected.
     */
    private void checkNetworks() {
        if (notNetwork()) {
            Analytics.getInstance().logEvent(this, "network_close");
            alert(StringIds.commonTitle, StringIds.networkUnavailable, StringIds.retry, (d, w) -> {
                checkNetworks();
            });
        }
    }

    private void registerBroadcast() {
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(receiver, myFilter);
    }

    private void unRegisterBroadcast() {
        unregisterReceiver(receiver);
    }

    /**
     * The version check comes before the network check. If a newer version exists, the runnable is
     * dropped and the user is offered the download; the later button has no action.
     */
    public void runOnVersionSafeUiThread(Runnable runnable) {
        runOnSafeUiThread(() -> {
            if (app.hasNewVersion()) {
                alert(StringIds.newVersionTitle, StringIds.newVersionMessage, StringIds.downloadNewVersion, (d, w) -> {
                    downloadApp(getApp().getDownloadUrl());
                }, StringIds.later);
            } else {
                runOnNetworkSafeUiThread(runnable);
            }
        });
    }

    /**
     * Retry calls this method again with the same runnable, so the runnable runs exactly once,
     * after a network is connected.
     */
    public void runOnNetworkSafeUiThread(Runnable runnable) {
        runOnSafeUiThread(() -> {
            if (notNetwork()) {
                alert(StringIds.commonTitle, StringIds.networkUnavailable, StringIds.retry, (d, w) -> {
                    runOnNetworkSafeUiThread(runnable);
                });
            } else {
                runnable.run();
            }
        });
    }

    /**
     * Deducts first and runs the runnable only when the deduction succeeds. A null or non-positive
     * amount skips the deduction and runs the runnable directly.
     */
    public void runOnScoreDeductedUiThread(Integer needDeductScore, String reason, Runnable runnable) {
        if (needDeductScore != null && needDeductScore > 0) {
            AccountManager.getInstance().deductScore(getApp(), needDeductScore, reason, (flag, error_code) -> {
                if (flag) {
                    runOnSafeUiThread(runnable);
                } else {
                    // Code 100003 shows the get-more-points alert, 100008 sends the user to login,
                    // and any other code shows a generic failure toast.
                    if (error_code == 100003) {//积分不够
                        alert(getString(StringIds.scoreTitle), getString(StringIds.scoreNotEnoughFormat, needDeductScore),
                                getString(StringIds.getMorePoints), (d, w) -> {
                                    toGetMorePoints();
                                }, getString(StringIds.scoreCancel));
                    } else if (error_code == 100008) {
                        toastError(StringIds.loginRequired);
                        AccountManager.getInstance().startLoginActivity(this);
                    } else {
                        toastError(StringIds.deductScoreFailed);
                    }
                }
            });
        } else {
            runOnSafeUiThread(runnable);
        }
    }

    /**
     * Only checks the balance and never deducts. A positive requirement needs login and then fresh
     * account info; for example, a need of 5 with a score of 3 shows the alert.
     */
    public void runOnScoreEnoughUiThread(Integer scoreNeed, Runnable runnable) {
        if (scoreNeed != null && scoreNeed > 0) {
            // Login is checked locally before any request, so logged-out users get no network
            // call.
            if (app.isNotLoggedIn()) {
                toastError(StringIds.loginRequired);
                AccountManager.getInstance().startLoginActivity(this);
                return;
            }
            AccountManager.getInstance().refreshAccountInfo(getApp(), (flag, userInfo) -> {
                if (flag && userInfo != null) {
                    // A null score counts as insufficient, and a score equal to the requirement is
                    // enough.
                    if (userInfo.getScore() == null || userInfo.getScore() < scoreNeed) {
                        alert(getString(StringIds.scoreTitle), getString(StringIds.scoreNotEnoughFormat, scoreNeed),
                                getString(StringIds.getMorePoints), (d, w) -> {
                                    toGetMorePoints();
                                }, getString(StringIds.scoreCancel));
                    } else {
                        runOnSafeUiThread(runnable);
                    }
                } else {
                    toastError(StringIds.queryScoreFailed);
                }
            });
        } else {
            runOnSafeUiThread(runnable);
        }
    }

    /**
     * Needs login, then a ticket, then the version and network gate before the callback gets the
     * ticket. The progress dialog is hidden because a caller may have shown it before calling.
     */
    public void runOnTicketUiThread(TicketCallback callback) {
        if (getApp().isNotLoggedIn()) {
            hideProgressDialog();
            alertNeedLogin();
            return;
        }
        AccountManager.getInstance().requestTicket(getApp(), (ticket) -> {
            runOnVersionSafeUiThread(() -> {
                if (callback != null) {
                    callback.onTicket(ticket);
                }
            });
        });
    }

    /**
     * Same as runOnTicketUiThread but without the version and network gate: the callback runs
     * straight from the ticket callback.
     */
    public void runOnTicketNoUiThread(TicketCallback callback) {
        if (getApp().isNotLoggedIn()) {
            hideProgressDialog();
            alertNeedLogin();
            return;
        }
        AccountManager.getInstance().requestTicket(getApp(), (ticket) -> {
            if (callback != null) {
                callback.onTicket(ticket);
            }
        });
    }

    /**
     * Tests real write access by writing and deleting a timestamped probe file under
     * Downloads/<package>/apks. If the write works, the runnable runs at once.
     */
    public void runOnWriteApkPermission(Runnable runnable) {
        File file1 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getPackageName() + "/apks");
        try {
            if (!file1.exists()) {
                file1.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        File file2 = new File(file1.getAbsolutePath() + "/" + System.currentTimeMillis() + ".dat");
        boolean f = false;
        try {
            f = FileUtils.writeBytes("test".getBytes(), file2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The probe file is deleted whatever the result, so a check leaves nothing behind.
        FileUtils.deleteFile(file2);

        if (f) {
            runnable.run();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            boolean flag = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!flag) {
                // Only one runnable can wait; a second call before the result arrives replaces the
                // first.
                apkPermissionRunnable = runnable;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_FILE_RUNNABLE);
            } else {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    public void gotoMarket() {
        try {
            String url1 = "market://details?id=" + getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url1));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * URLs starting with the fixed short-link prefix, over http or https and compared after
     * lowercasing and trimming, are opened via ApkHelper.openUrl. Every other URL, including null,
     * goes through the write check and then realDownloadApp.
     */
    public void downloadApp(String appUrl) {
        if (appUrl != null && (appUrl.toLowerCase().trim().startsWith("https://api.appvendor.example/s/") || appUrl.toLowerCase().trim().startsWith("http://api.appvendor.example/s/"))) {
            ApkHelper.openUrl(this, appUrl);
        } else {
            runOnWriteApkPermission(() -> realDownloadApp(appUrl));
        }
    }

    private void realDownloadApp(String appUrl) {
        // An empty URL has nothing to download, so the store page opens instead.
        if (StringUtils.isEmpty(appUrl)) {
            runOnSafeUiThread(() -> {
                gotoMarket();
            });
            return;
        }
        File parent = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/appvendor/apks");
        if (!parent.exists()) parent.mkdirs();

        showProgressDialog();

        // The extension is decoded at runtime. The target name is the file name taken from the URL
        // with that extension added.
        String ext = CryptoUtils.decodeToString("LmFwaw==");
        File file = new File(parent.getAbsolutePath() + "/" + FileNameUtils.getFileName(appUrl) + ext);

        // Looks for a usable target in at most 100 passes. An existing file is deleted if
        // possible; if it can't be deleted, a numbered name is tried. For example, if base.ext
        // can't be deleted, pass 0 switches to base_00 with the extension, and pass 1 keeps that
        // name once it is deleted or absent.
        for (int i = 0; i < 100; i++) {
            if (file.exists()) {
                try {
                    if (file.delete()) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (file.exists()) {
                // The %02d format pads the pass number, so pass 5 gives the suffix _05 before the
                // extension.
                file = new File(StringUtils.format("%s/%s_%02d%s", parent.getAbsolutePath(), FileNameUtils.getFileName(appUrl), i, ext));
            } else {
                break;
            }
        }
        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();

        // UI work from these callbacks is posted through runOnSafeUiThread. On success the
        // downloaded file is handed on and the activity finishes.
        HttpHelper.upload(appUrl, file, true, false, new DownloadCallback() {
            private void updateProgress(long current, long total) {
                // The percentage uses integer division: 512 of 2048 bytes gives 51200/2048 = 25%.
                // The total must be greater than zero here.
                showProgressDialog((current * 100 / total) + "%");
            }

            private void hideProgress() {
                hideProgressDialog();
            }

            private void finishDownload() {
                hideProgressDialog();
                // Finishes this activity once the file has been handed to the opener.
                finish();
            }

            @Override
            public void onStart(long size) {
            }

            @Override
            public void onProgress(long current, long total) {
                runOnSafeUiThread(() -> updateProgress(current, total));
            }

            @Override
            public void onFailure(int code, String message, File file) {
                toast(message);
                runOnSafeUiThread(() -> hideProgress());
            }

            @Override
            public void onSuccess(File file) {
                // The MIME type is decoded at runtime and passed with the file to
                // ApkHelper.openFile.
                String mimeType = CryptoUtils.decodeToString("YXBwbGljYXRpb24vdm5kLmFuZHJvaWQucGFja2FnZS1hcmNoaXZl");
                ApkHelper.openFile(BaseAppActivity.this, file, mimeType);
                runOnSafeUiThread(() -> finishDownload());
            }
        });
    }

    /**
     * Builds a chat deep link for the given number. Returns false when startActivity throws, for
     * example when no installed app handles the scheme.
     */
    public boolean chatWithQq(String qqNumber) {
        String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qqNumber;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Adds the key to the end of a URL-encoded group link. Returns false if no activity can handle
     * it.
     */
    public boolean joinQQGroup(String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Opens a mail composer with subject and body. Any failure is logged and shown as a toast.
     */
    protected void sendEmail(String toEmail, String subject, String body) {
        try {
            Uri uri = Uri.parse("mailto:" + toEmail);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            toast(StringIds.sendEmailFailed);
        }
    }

    /**
     * Uses only the cached user info, so there is no network call; no user info means not VIP.
     */
    public boolean isVip() {
        UserInfo userInfo = getApp().getUserInfo();
        return userInfo != null && userInfo.isVip();
    }

    /**
     * Throws unless a subclass overrides it, and every get-more-points button in this class calls
     * it.
     */
    public void toGetMorePoints() {
        throw new RuntimeException("toGetMorePoints not implement");
    }

    public boolean scoreNotEnough(String featureKey) {
        return !scoreEnough(featureKey, false);
    }

    public boolean scoreEnough(String featureKey) {
        return scoreEnough(featureKey, false);
    }

    public boolean scoreEnough(String featureKey, boolean ignoreVipCheck) {
        // A missing config key gives null, which the overload below treats as free.
        return scoreEnough(app.getConfig().getInteger(featureKey), ignoreVipCheck);
    }

    /**
     * Returns true when the cost is null or at most zero, or when the user is VIP and the VIP
     * check is not skipped. Otherwise it compares the cached score: a need of 10 passes with 10
     * and fails with 9. Logged-out users fail.
     */
    public boolean scoreEnough(Integer scoreNeed, boolean ignoreVipCheck) {
        if (scoreNeed != null && scoreNeed > 0) {
            if (!ignoreVipCheck && isVip()) {
                return true;
            }
            if (getApp().isNotLoggedIn()) {
                return false;
            }
            UserInfo userInfo = getApp().getUserInfo();
            Integer scoreValue = userInfo.getScore();
            if (scoreValue == null || scoreValue < scoreNeed) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public void asyncDeductFeatureScore(String featureKey, String reason) {
        asyncDeductFeatureScore(featureKey, reason, false, null);
    }

    /**
     * VIP users (unless the VIP check is skipped) and features with no positive cost get
     * onResult(true, 0) without any request. Otherwise the configured amount is deducted on the
     * server.
     */
    public void asyncDeductFeatureScore(String featureKey, String reason, boolean ignoreVipCheck, ResultCallback<Integer> resultCallback) {
        if (!ignoreVipCheck && isVip()) {
            if (resultCallback != null) {
                resultCallback.onResult(true, 0);
            }
            return;
        }
        Integer neeedDeductScore = app.getConfig().getInteger(featureKey);
        if (neeedDeductScore != null && neeedDeductScore > 0) {
            String reason1 = reason;
            // A blank reason is replaced by fixed default text, so the deduction always carries a
            // reason.
            if (StringUtils.isBlank(reason1)) {
                reason1 = "\u529f\u80fd\u6263\u9664\u79ef\u5206";
            }
            AccountManager.getInstance().deductScore(getApp(), neeedDeductScore, reason1, resultCallback);
        } else {
            if (resultCallback != null) {
                resultCallback.onResult(true, 0);
            }
        }
    }

    /**
     * True only when VIP gating is enabled for the whole app and the config holds true for the
     * key. A missing key reads as false.
     */
    public boolean featureNeedVip(String featureKey) {
        JSONObject vipJson = getApp().getConfig();

        if (!getApp().isVipEnabled()) {
            return false;
        }

        if (vipJson == null) {
            return false;
        }

        return vipJson.getBooleanValue(featureKey);
    }

    /**
     * Access is granted when the feature needs no VIP or the user is VIP.
     */
    public boolean hasFeatureAuth(String featureKey) {
        if (!featureNeedVip(featureKey)) {
            return true;
        }
        return isVip();
    }

    public void alertNeedLogin() {
        alert(StringIds.tipTitle, StringIds.loginRequired, StringIds.login, (d, w) -> AccountManager.getInstance().startLoginActivity(this), StringIds.cancel);
    }

    public void alertNeedVip() {
        alert(StringIds.commonTitle, StringIds.vipRequired, StringIds.openVip, (d, w) -> {
            startActivity(new Intent(this, UnifyPayVipActivity.class));
        }, StringIds.cancel);
    }

    public void alertNeedScore(String featureKey) {
        alertNeedScore(app.getConfig().getInteger(featureKey), false);
    }

    public void alertNeedScore() {
        alertNeedScore(null, false);
    }

    public void alertNeedScore(Integer scoreNeed) {
        alertNeedScore(scoreNeed, false);
    }

    /**
     * With a null score the message is generic. Otherwise the required-score format is used, or
     * the not-enough format when ignoreVipCheck is true; the flag changes only the wording here.
     */
    public void alertNeedScore(Integer scoreNeed, boolean ignoreVipCheck) {
        String msg = getString(StringIds.scoreNotEnough);
        String title = getString(StringIds.scoreTitle);

        if (scoreNeed != null) {
            msg = getString(StringIds.scoreRequiredFormat, scoreNeed);

            if (ignoreVipCheck) {
                msg = getString(StringIds.scoreNotEnoughFormat, scoreNeed);
            }
        }

        alert(title, msg, getString(StringIds.getMorePoints), (d, w) -> {
            toGetMorePoints();
        }, getString(StringIds.scoreCancel));
    }

    public void showInterstitialNextResume(boolean ignoreVipCheck) {
        // VIP users get no deferred ad unless the VIP check is skipped.
        if (!ignoreVipCheck && isVip()) return;

        interstitialWhenResume = true;
    }

    public void showInterstitialNextResume() {
        showInterstitialNextResume(false);
    }

    public void showInterstitialForce(boolean ignoreVipCheck) {
        showInterstitial(ignoreVipCheck, true);
    }

    public void showInterstitial() {
        showInterstitial(false, false);
    }

    /**
     * force is passed on to the ad manager unchanged, and the call always runs on the UI thread.
     */
    public void showInterstitial(boolean ignoreVipCheck, boolean force) {
        if (!ignoreVipCheck && isVip()) return;

        runOnSafeUiThread(() -> AdManager.getInstance().showInterstitial(this, force));
    }

    public void showTimerInterstitial(long delayTimeInMS) {
        showTimerInterstitial(delayTimeInMS, false);
    }

    /**
     * Shows an ad now, unless the user is VIP and the check is not skipped, then schedules itself
     * again. The config value interstitial_interval overrides the delay on every pass. For
     * example, a delay of 30000 with a config value of 60000 repeats every 60 s until the activity
     * is finished or the delay is not positive.
     */
    public void showTimerInterstitial(long delayTimeInMS, boolean ignoreVipCheck) {
        if (ignoreVipCheck || !isVip()) {
            showInterstitial(ignoreVipCheck, false);
        }

        if (getApp().getConfig().containsKey("interstitial_interval")) {
            delayTimeInMS = getApp().getConfig().getLongValue("interstitial_interval");
        }

        if (!isFinished && delayTimeInMS > 0) {
            long finalDelayTimeInMS = delayTimeInMS;
            Delayer.postDelayed(() -> showTimerInterstitial(finalDelayTimeInMS, ignoreVipCheck), (int) delayTimeInMS);
        }
    }

    public void showBanner(ViewGroup viewGroup) {
        showBanner(viewGroup, false);
    }

    public void showBanner(ViewGroup viewGroup, boolean ignoreVipCheck) {
        if (!ignoreVipCheck && isVip()) return;
        runOnSafeUiThread(() -> AdManager.getInstance().showBanner(this, viewGroup));
    }

    public void showAreaAd(ViewGroup viewGroup) {
        showAreaAd(viewGroup, false);
    }

    public void showAreaAd(ViewGroup viewGroup, boolean ignoreVipCheck) {
        if (!ignoreVipCheck && isVip()) return;
        runOnSafeUiThread(() -> AdManager.getInstance().showAreaAd(this, viewGroup));
    }

    public void showFlowAd(ViewGroup viewGroup) {
        showFlowAd(viewGroup, false);
    }

    public void showFlowAd(ViewGroup viewGroup, boolean ignoreVipCheck) {
        if (!ignoreVipCheck && isVip()) return;
        runOnSafeUiThread(() -> AdManager.getInstance().showFlowAd(this, viewGroup));
    }

    public void showCarouselAd(ViewGroup viewGroup) {
        showCarouselAd(viewGroup, false);
    }

    public void showCarouselAd(ViewGroup viewGroup, boolean ignoreVipCheck) {
        if (!ignoreVipCheck && isVip()) return;
        runOnSafeUiThread(() -> AdManager.getInstance().showCarouselAd(this, viewGroup));
    }

    /**
     * The stored counter starts at 1 and goes up on every call. The prompt appears when the value
     * read before the increment is a multiple of 8, the user has never rated, and VIP gating is
     * enabled.
     */
    protected void tryToShowEvaluateApp() {
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(this);

        final int oldUseCount = prefs.getInteger(KEY_USE_COUNT, 1);
        prefs.putInteger(KEY_USE_COUNT, oldUseCount + 1);

        final boolean oldHasEvaluate = prefs.getBoolean(KEY_HAS_EVALUATE, false);

        // For example, a read value of 16 shows the prompt and 17 does not; starting from 1, the
        // first prompt comes on the 8th call.
        boolean evaluateShownFlag = (oldUseCount % 8) == 0;

        if (evaluateShownFlag && !oldHasEvaluate && app.isVipEnabled()) {
            alert(StringIds.evaluateTitle, StringIds.evaluateMessage, StringIds.evaluate, (d, w) -> {
                // 前去评价
                prefs.putBoolean(KEY_HAS_EVALUATE, true);
                // Storing true first means the prompt never returns, even if opening the store
                // fails.
                gotoMarket();
                Analytics.getInstance().logEvent(this, "plg_alt_evl");
            }, StringIds.evaluateLater, (d, w) -> {
                // After the reset to 1 the prompt comes back eight calls later. Dismissing the
                // dialog without a button leaves the counter as it was incremented.
                Analytics.getInstance().logEvent(this, "plg_alt_nevl");
                // reset the counter so the prompt comes back after more uses
                prefs.putInteger(KEY_USE_COUNT, 1);
            });
        }
    }
}
