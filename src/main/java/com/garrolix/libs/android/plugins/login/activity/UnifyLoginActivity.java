/*
 * Login screen that shows only the sign-in options AccountManager reports as bound. It offers an
 * account form with password and captcha, plus one button each for four third-party providers.
 * Every button shows a progress dialog and calls AccountManager.login with this activity as the
 * callback. Authorization comes back through onSuccess or onAuthorizeFailed, and onSuccess hands
 * the returned values to the presenter for checking. The presenter's verdict arrives in
 * onLoginSuccess or onError, which hide the dialog. The captcha image is downloaded on demand, and
 * the activity owns its decoded Bitmap until it is replaced or the activity is destroyed.
 */
package com.garrolix.libs.android.plugins.login.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.account.model.UserInfo;
import app.callback.ResultNotifier;
import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;
import app.login.AccountManager;

import com.garrolix.libs.android.common.widgets.ClearEditText;
import com.garrolix.libs.android.plugins.activity.BaseAppActivity;

import logincallback.LoginCallback;

import presenterimpl.LoginPresenterImpl;

import authcallback.ThirdPartyLoginCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import common.ViewUtils2;

import download.DownloadCallback;

import utils.StringUtils;

/**
 * Implements both callback interfaces, so AccountManager and the presenter report back to this
 * same instance.
 */
public class UnifyLoginActivity extends BaseAppActivity implements LoginCallback, ThirdPartyLoginCallback {

    private View formContainer = null;
    private ClearEditText accountInput = null;
    private ClearEditText passwordInput = null;
    private View passwordRow = null;
    private ClearEditText captchaInput = null;
    private ImageView captchaImage = null;
    private View captchaButton = null;
    private View loginButton = null;
    private View weixinButton = null;
    private View qqButton = null;
    private View googleButton = null;
    private View facebookButton = null;

    /**
     * Created at the end of onActivityCreated. It is only used in onSuccess, after an
     * authorization has finished.
     */
    private ResultNotifier loginPresenter = null;
    /**
     * Bitmap on show in captchaImage. It is null until the first download succeeds and after
     * recycleCaptchaBitmap runs, and onCaptchaFocusChanged uses null to mean no captcha yet.
     */
    private Bitmap captchaBitmap = null;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        setContentView(LayoutIds.activityLogin);
        initToolbar();
        setTitle(StringIds.loginTitle);
        formContainer = getView(ViewIds.accountForm);
        accountInput = getView(ViewIds.accountInput);
        passwordInput = getView(ViewIds.passwordInput);
        passwordRow = getView(ViewIds.passwordRow);
        captchaInput = getView(ViewIds.captchaInput);
        captchaImage = getView(ViewIds.captchaImage);
        captchaButton = getView(ViewIds.captchaButton);
        loginButton = getView(ViewIds.loginButton);
        weixinButton = getView(ViewIds.weixinLoginButton);
        qqButton = getView(ViewIds.qqLoginButton);
        googleButton = getView(ViewIds.googleLoginButton);
        facebookButton = getView(ViewIds.facebookLoginButton);

        // Everything starts hidden, and each isLoginTypeBound check below reveals only its own
        // controls. A type that isn't bound leaves its button hidden and without a click listener.
        formContainer.setVisibility(View.GONE);
        accountInput.setVisibility(View.GONE);
        passwordInput.setVisibility(View.GONE);
        passwordRow.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        weixinButton.setVisibility(View.GONE);
        qqButton.setVisibility(View.GONE);
        googleButton.setVisibility(View.GONE);
        facebookButton.setVisibility(View.GONE);

        if (AccountManager.getInstance().isLoginTypeBound(6)) {
            formContainer.setVisibility(View.VISIBLE);
            accountInput.setVisibility(View.VISIBLE);
            passwordInput.setVisibility(View.VISIBLE);
            passwordRow.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            // The captcha listeners are set only inside the form block, so captcha loading can
            // only start when the form itself is shown.
            captchaInput.setOnFocusChangeListener(this::onCaptchaFocusChanged);
            captchaButton.setOnClickListener(this::refreshCaptcha);
            loginButton.setOnClickListener(this::onLoginClicked);
        }
        if (AccountManager.getInstance().isLoginTypeBound(1)) {
            weixinButton.setVisibility(View.VISIBLE);
            weixinButton.setOnClickListener(this::onWeixinLoginClicked);
        }
        if (AccountManager.getInstance().isLoginTypeBound(2)) {
            qqButton.setVisibility(View.VISIBLE);
            qqButton.setOnClickListener(this::onQqLoginClicked);
        }
        if (AccountManager.getInstance().isLoginTypeBound(4)) {
            googleButton.setVisibility(View.VISIBLE);
            googleButton.setOnClickListener(this::onGoogleLoginClicked);
        }
        if (AccountManager.getInstance().isLoginTypeBound(5)) {
            facebookButton.setVisibility(View.VISIBLE);
            facebookButton.setOnClickListener(this::onFacebookLoginClicked);
        }

        // onSuccess passes authorization results on through this presenter.
        loginPresenter = new LoginPresenterImpl(getApp(), this);
    }

    /**
     * Calls the base class first, then passes every result on to AccountManager as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AccountManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Frees the captcha bitmap before the base class tears down, so the decoded image does not
        // outlive the activity.
        recycleCaptchaBitmap();
        super.onDestroy();
    }

    /**
     * Each provider handler passes its own login type and an empty parameter map. The type comes
     * back unchanged in onSuccess, where it picks the presenter method.
     */
    private void onWeixinLoginClicked(View view) {
        showProgressDialog(StringIds.loggingIn);
        AccountManager.getInstance().login(this, 1, new HashMap<>(), this);
    }

    private void onQqLoginClicked(View view) {
        showProgressDialog(StringIds.loggingIn);
        AccountManager.getInstance().login(this, 2, new HashMap<>(), this);
    }

    private void onGoogleLoginClicked(View view) {
        showProgressDialog(StringIds.loggingIn);
        AccountManager.getInstance().login(this, 4, new HashMap<>(), this);
    }

    private void onFacebookLoginClicked(View view) {
        showProgressDialog(StringIds.loggingIn);
        AccountManager.getInstance().login(this, 5, new HashMap<>(), this);
    }

    /**
     * Checks the fields in order and stops at the first empty one (account, then password, then
     * captcha), highlighting it and showing a warning. Input is trimmed, so whitespace alone
     * counts as empty.
     */
    private void onLoginClicked(View view) {
        String account = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String captcha = captchaInput.getText().toString().trim();
        if (StringUtils.isEmpty(account)) {
            ClearEditText clearEditText = accountInput;
            ViewUtils2.highlight(clearEditText);
            toastWarning(StringIds.accountRequired);
            return;
        }
        if (StringUtils.isEmpty(password)) {
            ClearEditText clearEditText = passwordInput;
            ViewUtils2.highlight(clearEditText);
            toastWarning(StringIds.passwordRequired);
            return;
        }
        if (StringUtils.isEmpty(captcha)) {
            ClearEditText clearEditText = captchaInput;
            ViewUtils2.highlight(clearEditText);
            toastWarning(StringIds.captchaRequired);
            return;
        }
        // onSuccess case 6 reads these same keys back, so a key renamed here must be renamed
        // there too.
        Map<String, Object> param = new HashMap<>();
        param.put("KAI1", account);
        param.put("KPD1", password);
        param.put("KCPC1", captcha);
        showProgressDialog(StringIds.loggingIn);
        AccountManager.getInstance().login(this, 6, param, this);
    }

    /**
     * Downloads a captcha only the first time the field gains focus while no bitmap is held. Later
     * refreshes go through captchaButton.
     */
    private void onCaptchaFocusChanged(View view, boolean focused) {
        if (focused && captchaBitmap == null) {
            refreshCaptcha(captchaButton);
        }
    }

    /**
     * Needs both account and password before it downloads. With either one empty it warns and
     * returns without fetching anything.
     */
    private void refreshCaptcha(View view) {
        String account = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();

        if (StringUtils.isEmpty(account)) {
            ClearEditText clearEditText = accountInput;
            ViewUtils2.highlight(clearEditText);
            toastWarning(StringIds.accountRequired);
            return;
        }
        if (StringUtils.isEmpty(password)) {
            ClearEditText clearEditText = passwordInput;
            ViewUtils2.highlight(clearEditText);
            toastWarning(StringIds.passwordRequired);
            return;
        }

        showProgressDialog(StringIds.loading);
        AccountManager.getInstance().downloadCaptcha(getApp(), new DownloadCallback() {
            @Override
            public void onStart(long fileId) {
            }

            @Override
            public void onProgress(long fileId, long fileSize) {
            }

            @Override
            public void onFailure(int code, String message, File file) {
                hideProgressDialog();
                toastError(StringIds.captchaLoadFailed);
            }

            @Override
            public void onSuccess(File file) {
                // Decodes on the callback's thread, and only the finished Bitmap crosses over to
                // the UI thread. If decoding fails, decoded is null and the image view is cleared.
                final Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath());
                runOnNetworkSafeUiThread(() -> {
                    captchaImage.setImageBitmap(decoded);
                    captchaImage.setVisibility(View.VISIBLE);
                    // Frees the previous bitmap once the view shows the newly decoded one.
                    recycleCaptchaBitmap();
                    captchaBitmap = decoded;
                });
                // Sits outside the UI runnable, so the dialog is dismissed straight from the
                // callback, without waiting for the image to be swapped in.
                hideProgressDialog();
            }
        });
    }

    /**
     * Fetches a new captcha and clears what was typed, so the next form login must enter the new
     * code. refreshCaptcha still needs the account and password fields filled.
     */
    private void resetCaptcha() {
        refreshCaptcha(captchaButton);
        captchaInput.setText("");
    }

    /**
     * Safe to call repeatedly: a null or already recycled bitmap is skipped, and the field always
     * ends up null.
     */
    private void recycleCaptchaBitmap() {
        if (captchaBitmap != null && !captchaBitmap.isRecycled()) {
            captchaBitmap.recycle();
        }
        captchaBitmap = null;
    }

    /**
     * Final success from the presenter. It closes the login screen, and the user itself is not
     * used here.
     */
    @Override
    public void onLoginSuccess(int loginType, UserInfo user) {
        hideProgressDialog();
        toastSuccess(StringIds.loginSuccess);
        finish();
    }

    /**
     * errorType 2 adds the message on a new line after the failure reason, or adds nothing if the
     * message is empty. errorType 1 shows the plain failure text. Any other value shows no toast
     * but still hides the dialog.
     */
    @Override
    public void onError(int loginType, int errorType, String msg) {
        if (errorType == 2) {
            toastError(getString(StringIds.loginFailedReason, ((StringUtils.isEmpty(msg) ? "" : "\r\n" + msg))));
        } else if (errorType == 1) {
            toastError(StringIds.loginFailed);
        }
        hideProgressDialog();
    }

    @Override
    public void onAuthorizeFailed(int loginType, String errorMsg) {
        // Only the form login type resets the captcha. The reset runs on the UI thread because it
        // touches views.
        if (loginType == 6) {
            runOnNetworkSafeUiThread(this::resetCaptcha);
        }
        toastError(getString(StringIds.loginFailedReason, ((": " + errorMsg))));
        hideProgressDialog();
    }

    @Override
    public void onSuccess(int loginType, Map<String, Object> userInfo) {
        // Authorization passed, so the dialog switches to a verifying message while the presenter
        // checks the result. A later onLoginSuccess or onError hides it.
        showProgressDialog(StringIds.loginVerifying);

        switch (loginType) {
            case 1:
                // Each case reads the keys its provider put into the map and casts them to String.
                // A missing key reaches the presenter as null.
                loginPresenter.loginWithWeChat((String) userInfo.get("WEIXIN_LOGIN_CODE"));
                break;
            case 2:
                loginPresenter.loginWithQQ((String) userInfo.get("QQ_LOGIN_CODE"));
                break;
            case 6:
                // Reads back the three values onLoginClicked stored, in the order account,
                // password, captcha.
                loginPresenter.loginWithPassword((String) userInfo.get("KAI1"), (String) userInfo.get("KPD1"), (String) userInfo.get("KCPC1"));
                break;
            case 4:
                String uid = (String) userInfo.get("GA02");
                String displayName = (String) userInfo.get("GA04");
                String avatarPath = (String) userInfo.get("GA07");
                String email = (String) userInfo.get("GA05");
                String familyName = (String) userInfo.get("GA06");
                loginPresenter.loginWithGoogle(uid, displayName, avatarPath, email, familyName);
                break;
            case 5:
                uid = (String) userInfo.get("FB01");
                displayName = (String) userInfo.get("FB02");
                avatarPath = (String) userInfo.get("FB03");
                email = (String) userInfo.get("FB05");
                familyName = (String) userInfo.get("FB04");
                // Note the order: familyName comes before email here, unlike the Google call
                // above.
                loginPresenter.loginWithFacebook(uid, displayName, avatarPath, familyName, email);
                break;
            // An unknown login type ends the flow here with a failure toast, since no presenter
            // call would ever hide the dialog.
            default:
                toastError(StringIds.loginFailed);
                hideProgressDialog();
        }
    }
}
