package views;

import com.garrolix.libs.android.plugins.activity.BaseAppActivity;

/**
 * The launch screen as the launch presenter drives it.
 */
public interface LaunchView {
    void onPermissionSuccess();

    void onRefreshVip();

    void showDownloadPrompt(String versionInfo, String downloadUrl);

    void showErrorDialogAndExit(int messageId);

    void showErrorDialogAndExit(String message);

    BaseAppActivity getBaseActivity();

    void exitActivity();
}
