/*
 * Shows the signed-in user's account id, name and avatar, and offers logout and account deletion,
 * each behind a confirm dialog. onActivityCreated builds the screen, then bindViews wires both
 * buttons and fills the fields, closing the screen at once if no user is signed in. Logout calls
 * AccountManager and closes right away. Deletion shows a progress dialog and waits for the
 * unregister callback, and it closes the screen only on success.
 */
package com.garrolix.libs.android.plugins.login.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.model.UserInfo;
import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;
import app.login.AccountManager;

import com.garrolix.libs.android.plugins.activity.BaseAppActivity;

import image.ImageLoader;

import utils.StringUtils;

public class UnifyAccountProfileActivity extends BaseAppActivity {
    private ViewGroup contentContainer = null;
    private TextView idText = null;
    private TextView nameText = null;
    private ImageView avatarView = null;
    private View logoutButton = null;
    private TextView deleteAccountButton = null;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        setContentView(LayoutIds.activityAccountProfile);
        initToolbar();
        setTitle(StringIds.accountProfileTitle);
        bindViews();
    }

    private void bindViews() {
        contentContainer = getView(ViewIds.contentLayout);
        idText = getView(ViewIds.userIdText);
        nameText = getView(ViewIds.userNameText);
        avatarView = getView(ViewIds.avatarImage);
        logoutButton = getView(ViewIds.logoutButton);
        deleteAccountButton = getView(ViewIds.unregisterButton);
        // Method references keep each handler in its own method. Each click only opens a dialog;
        // the real action runs from the dialog's positive button.
        logoutButton.setOnClickListener(this::onLogoutClicked);
        deleteAccountButton.setOnClickListener(this::onDeleteClicked);
        refreshUserInfo();
    }

    private void onLogoutClicked(View view) {
        alert(StringIds.tips, StringIds.logoutConfirmMessage, StringIds.logoutConfirm, (dialog, which) -> onLogoutConfirmed(dialog, which), StringIds.logoutCancel);
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        AccountManager.getInstance().logout(getApp());
        finish();
    }

    private void onDeleteClicked(View view) {
        alert(StringIds.tips, StringIds.unregisterConfirmMessage, StringIds.unregisterConfirm, (dialog, which) -> onDeleteConfirmed(dialog, which), StringIds.unregisterCancel);
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deleteAccount();
    }

    /**
     * Checks the user again when deletion is confirmed. With no user it shows an error, keeps the
     * screen open and never calls AccountManager.
     */
    private void deleteAccount() {
        if (getApp().getUserInfo() == null) {
            toastError(StringIds.notLoggedIn);
            return;
        }
        showProgressDialog();
        AccountManager.getInstance().unregister(getApp(), this::onDeleteResult);
    }

    /**
     * Runs as the unregister callback. The progress dialog is hidden on both outcomes, and only
     * success closes the screen, so a failure leaves the user here to try again.
     */
    private void onDeleteResult(boolean success, Object result) {
        hideProgressDialog();
        if (success) {
            toastSuccess(StringIds.unregisterSuccess);
            finish();
        } else {
            toastError(StringIds.unregisterFailed);
        }
    }

    private void refreshUserInfo() {
        UserInfo user = getApp().getUserInfo();
        if (user == null) {
            finish();
            return;
        }
        // Joining with "" turns the id into a String whatever its type, so setText never reads it
        // as a string resource id.
        idText.setText("" + user.getAccountId());
        nameText.setText(user.getName());
        if (StringUtils.isNotEmpty(user.getAvatar())) {
            ImageLoader.load(user.getAvatar(), avatarView);
        } else {
            // With no avatar URL the bitmap is cleared, so no earlier image stays in the view.
            avatarView.setImageBitmap(null);
        }
    }
}
