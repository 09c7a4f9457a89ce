package ui;

import app.core.App;

/**
 * The app screen as its helpers see it: the app, the progress dialog and the fatal error dialog.
 */
public interface UiCallback {
    void onPermissionSuccess();

    App getApp();

    void showProgressDialog(String msg);

    void hideProgressDialog();

    void showErrorDialogAndExit(int messageId);

    void showErrorDialogAndExit(String message);
}
