/*
 * Gates app launch on a user agreement, then drives the launch sequence through a LaunchPresenter
 * that the subclass supplies. onActivityCreated shows the agreement dialog until
 * APP_USER_AGREEMENT is stored as true in EncryptedPrefs. Accepting stores that flag and calls
 * startMainFlow, which sets the privacy flag, registers with Analytics in the background,
 * refreshes permissions and starts the presenter. Through its LaunchView callbacks,
 * onPermissionSuccess loads the channel, and onRefreshVip either shows an app-open ad or skips it
 * before calling the subclass's onVipChecked. Update prompts and fatal errors are shown as alerts.
 */
package com.garrolix.libs.android.plugins.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.garrolix.libs.android.common.activity.WebViewActivity;

import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;
import com.garrolix.libs.android.plugins.utils.PermissionRequester;

import ads.adapter.AdManager;
import ads.adapter.AppOpenListener;

import app.core.App;
import app.core.LayoutIds;
import app.core.ResourceIds;
import app.core.StringIds;
import app.core.ViewIds;

import presenter.LaunchPresenter;

import common.ViewUtils2;

import views.LaunchView;

import utils.ThreadUtils;

import analytics.Analytics;

public abstract class UserAgreementActivity extends BaseAppActivity implements LaunchView {

    /**
     * Created in startMainFlow, so it stays null until the agreement has been accepted.
     */
    private PermissionRequester dialogHelper = null;
    /**
     * Both fields are set in onActivityCreated before the dialog or the main flow starts, and the
     * later callbacks use them.
     */
    private LaunchPresenter presenter = null;
    private App app = null;

    private void registerEventBus() {
        Analytics.getInstance().register(this);
    }

    private void checkVipAndProceed(boolean pulldownRefresh) {
        // VIP users skip the ad unless pulldownRefresh is true. Every other case shows an app-open
        // ad, and both dismissal and failure continue to onVipChecked, so launch goes on either
        // way.
        if (isVip() && !pulldownRefresh) {
            onVipChecked();
        } else {
            AdManager.getInstance().showAppOpen(this, getContainerView(), null, new AppOpenListener() {
                @Override
                public void onDismissed(int adType) {
                    super.onDismissed(adType);
                    onVipChecked();
                }

                @Override
                public void onFailed(int adType) {
                    super.onFailed(adType);
                    onVipChecked();
                }
            });
        }
    }

    private static void updateCheckBoxBackground(TextView confirmButton, CompoundButton checkBox, boolean isChecked) {
        // Only the confirm button's background follows the box. The button stays clickable, and
        // the checked state is tested in onAgreementAccepted.
        confirmButton.setBackgroundResource(isChecked ? ResourceIds.buttonActiveBackground : ResourceIds.buttonInactiveBackground);
    }

    /**
     * Declining closes the dialog and finishes the activity without storing anything, so the
     * agreement shows again on the next launch.
     */
    private void onAgreementDeclined(Dialog dialog, View v) {
        dialog.dismiss();
        exitActivity();
    }

    private void onAgreementAccepted(AppCompatCheckBox rbAgreed, Dialog dialog, View v) {
        // An unchecked box keeps the dialog open, shows a warning and highlights the box.
        if (!rbAgreed.isChecked()) {
            toastWarning(StringIds.agreementNotChecked);
            ViewUtils2.highlight(rbAgreed);
            return;
        }
        dialog.dismiss();
        // Stored before startMainFlow, so later launches go straight to the main flow.
        EncryptedPrefs.getInstance(getApp()).putBoolean("APP_USER_AGREEMENT", true);
        startMainFlow();
    }

    private void onDownloadConfirmed(String downloadUrl, DialogInterface dialog, int which) {
        downloadApp(downloadUrl);
    }

    private void onDownloadCancelled(DialogInterface dialog, int which) {
        presenter.cancel();
    }

    /**
     * Subclasses supply the container for the app-open ad, the presenter, and the step taken after
     * the VIP check.
     */
    public abstract ViewGroup getContainerView();

    public abstract LaunchPresenter createPresenter();

    public abstract void onVipChecked();

    // Lifecycle

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        app = (App) getApplication();
        presenter = createPresenter();
        // The default is false, so a first launch, or prefs without the key, shows the dialog.
        if (!EncryptedPrefs.getInstance(getApp()).getBoolean("APP_USER_AGREEMENT", false)) {
            showUserAgreement();
        } else {
            startMainFlow();
        }
    }

    protected void startMainFlow() {
        // Reached only once the agreement is accepted, now or on an earlier launch.
        getApp().setAgreedPrivacy(true);
        // Analytics registration runs on a background thread and does not hold up the rest of the
        // flow.
        ThreadUtils.runInBackground(() -> registerEventBus());
        dialogHelper = createHelper();
        dialogHelper.refreshGranted();
        presenter.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result restarts the presenter, whatever the user granted.
        presenter.start();
    }

    public PermissionRequester createHelper() {
        return new PermissionRequester(this);
    }

    // VIP

    @Override
    public void onRefreshVip() {
        checkVipAsync(false);
    }

    public void checkVipAsync(boolean pulldownRefresh) {
        // Runs checkVipAndProceed through runOnSafeUiThread. onRefreshVip passes false, so VIP
        // users skip the ad there.
        runOnSafeUiThread(() -> checkVipAndProceed(pulldownRefresh));
    }

    // Update

    @Override
    public void showDownloadPrompt(String versionInfo, String downloadUrl) {
        alert(getString(StringIds.newVersionTitle), versionInfo, getString(StringIds.ok),
                (dialog, which) -> onDownloadConfirmed(downloadUrl, dialog, which),
                getString(StringIds.cancel),
                (dialog, which) -> onDownloadCancelled(dialog, which));
    }

    // Permission
    @Override
    public void onPermissionSuccess() {
        // A channel id of zero or less finishes the activity instead of loading a channel.
        if (app.getChannelId() <= 0) {
            finish();
            return;
        }
        presenter.loadChannel(app.getChannelId());
    }

    @Override
    public void showErrorDialogAndExit(int code) {
        showErrorDialogAndExit(getString(code));
    }

    @Override
    public void showErrorDialogAndExit(String msg) {
        alert(getString(StringIds.errorTitle), msg, getString(StringIds.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finishAffinity closes this activity together with the activities below it in the
                // same task.
                androidx.core.app.ActivityCompat.finishAffinity(UserAgreementActivity.this);
            }
        });
    }

    @Override
    public BaseAppActivity getBaseActivity() {
        return this;
    }

    // 用户须知

    protected void showUserAgreement() {
        String yhxz = getString(StringIds.userAgreementContent);
        String smmz = getString(StringIds.serviceAgreement);
        String yszc = getString(StringIds.privacyPolicy);
        SpannableString ss = new SpannableString(yhxz);
        ClickableSpan c1 = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                WebViewActivity.start(getApp(), getApp().buildTermsUrl(), smmz);
            }

        };
        ClickableSpan c2 = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                WebViewActivity.start(getApp(), getApp().buildPrivacyUrl(), yszc);
            }
        };
        // indexOf finds only the first occurrence, so only that copy of each title becomes a link.
        // Example: smmz of length 6 found at index 10 gives p1s 10 and p1e 16.
        int p1s = yhxz.indexOf(smmz);
        int p1e = p1s + smmz.length();
        int p2s = yhxz.indexOf(yszc);
        int p2e = p2s + yszc.length();
        ss.setSpan(c1, p1s, p1e, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(c2, p2s, p2e, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        View contentView = getLayoutInflater().inflate(LayoutIds.userAgreementDialog, null);
        TextView tvContent = ViewUtils2.findView(contentView, ViewIds.content);
        AppCompatCheckBox rbAgreed = ViewUtils2.findView(contentView, ViewIds.agreeCheckBox);
        // By the IDs it reads, confirmButton holds the decline view, and uaConfirmButton is the
        // accept button.
        View confirmButton = ViewUtils2.findView(contentView, ViewIds.declineButton);
        TextView uaConfirmButton = ViewUtils2.findView(contentView, ViewIds.confirmButton);
        // Starts inactive to match the unchecked box, then changes with each check toggle.
        uaConfirmButton.setBackgroundResource(ResourceIds.buttonInactiveBackground);
        rbAgreed.setOnCheckedChangeListener((buttonView, isChecked) -> updateCheckBoxBackground(uaConfirmButton, buttonView, isChecked));
        // LinkMovementMethod makes the ClickableSpans respond to taps.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setText(ss);

        Dialog dialog = new Dialog(this);
        dialog.setContentView(contentView);
        // The dialog cannot be cancelled, so back or an outside tap does not dismiss it; only the
        // two buttons leave it.
        dialog.setCancelable(false);
        dialog.show();

        // Both listeners capture the dialog, so each handler can dismiss it.
        confirmButton.setOnClickListener(v -> onAgreementDeclined(dialog, v));
        uaConfirmButton.setOnClickListener((v) -> onAgreementAccepted(rbAgreed, dialog, v));
    }

    @Override
    public void exitActivity() {
        finish();
    }
}
