/*
 * Launches the inherited file library in browse or select mode, adding analytics plus banner and
 * timed interstitial ads for users who are not logged in. The start helpers decide whether
 * external storage permission is needed by comparing the root path, ignoring case, with the
 * external storage directory, then pass the mode through intent extras. While the screen is
 * resumed, interstitialTask runs on emptyContainer 15 seconds after resume and reposts itself
 * every 60 seconds. onPause removes the task, so no ads fire while the screen is hidden. Image
 * results go through AdAlbumPickerSource, and web serving is handed to AdWebFileServerActivity.
 */
package com.garrolix.libs.android.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.garrolix.libs.android.common.activity.FileLibraryActivity;

import com.garrolix.libs.android.plugins.utils.AdAlbumPickerSource;

import app.login.AccountManager;

import app.picker.ImagePicker;

import ads.adapter.AdManager;

import analytics.Analytics;

public class AdFileLibraryActivity extends FileLibraryActivity {

    /**
     * Returned by getResultDispatcher, so picker results from the library go through this source.
     */
    private AdAlbumPickerSource helper = new AdAlbumPickerSource();

    /**
     * Kept as one instance so removeCallbacks can cancel exactly the task that postDelayed queued.
     */
    private final Runnable interstitialTask = () -> showInterstitial();

    public static void startFileLibrary(Activity activity, String rootPath) {
        startFileLibraryForResult(activity, rootPath, -1);
    }

    public static void startFileLibraryForResult(Activity activity, String rootPath, int requestCode) {
        // Example: with external storage at /storage/emulated/0, a root of
        // /Storage/Emulated/0/Download matches after lowercasing and asks for permission, while a
        // path outside that directory does not.
        boolean isLocalStoragePath = rootPath.toLowerCase().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath().toLowerCase());
        startFileLibraryWithPermission(activity, rootPath, isLocalStoragePath, requestCode);
    }

    /**
     * MODE_BROWSE browses. Only a positive request code asks for a result, so -1 starts the screen
     * plainly.
     */
    public static void startFileLibraryWithPermission(Activity activity, String rootPath, boolean needExternalStoragePermission, int requestCode) {
        Intent intent = new Intent(activity, AdFileLibraryActivity.class);
        intent.putExtra("ROOT_PATH", rootPath);
        intent.putExtra("NEED_EXTERNAL_STORAGE_PERMISSION", needExternalStoragePermission);
        intent.putExtra("KEY_MODE", MODE_BROWSE);
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Permission need is decided the same way as in startFileLibraryForResult, and the screen is
     * always started for a result.
     */
    public static void startFileSelection(Activity activity, String rootPath, String[] extensions, int maxSelectCount, int requestCode) {
        boolean isLocalStoragePath = rootPath.toLowerCase().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath().toLowerCase());
        startFileSelectionWithPermission(activity, rootPath, extensions, maxSelectCount, isLocalStoragePath, requestCode);
    }

    /**
     * MODE_SELECT selects files with the given extensions, up to maxSelectCount, and always expects a
     * result.
     */
    public static void startFileSelectionWithPermission(Activity activity, String rootPath, String[] extensions, int maxSelectCount, boolean needExternalStoragePermission, int requestCode) {
        Intent intent = new Intent(activity, AdFileLibraryActivity.class);
        intent.putExtra("ROOT_PATH", rootPath);
        intent.putExtra("NEED_EXTERNAL_STORAGE_PERMISSION", needExternalStoragePermission);
        intent.putExtra("KEY_MODE", MODE_SELECT);
        intent.putExtra("KEY_EXTENTIONS", extensions);
        intent.putExtra("KEY_REQUEST_MAX_FILES", maxSelectCount);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public ImagePicker getResultDispatcher() {
        return helper;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        Analytics.getInstance().pageEnd(this);
        // Cancelling here stops the interstitial loop while the screen is paused.
        emptyContainer.removeCallbacks(interstitialTask);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().pageStart(this);
        if (!AccountManager.isLoggedIn(getApp())) {
            AdManager.getInstance().showBanner(this, emptyContainer);

            // Removing before posting keeps at most one pending task, even if onResume runs again.
            emptyContainer.removeCallbacks(interstitialTask);
            emptyContainer.postDelayed(interstitialTask, 15000);
        }
    }

    private void showInterstitial() {
        // Both checks repeat at every tick because the screen may finish or the user may log in
        // between posts. Returning here ends the loop, since nothing is reposted.
        if (isFinished) {
            return;
        }
        if (AccountManager.isLoggedIn(getApp())) {
            return;
        }
        AdManager.getInstance().showInterstitial(this, false);

        // Reposting from inside the task creates the 60-second cycle. Example: resume at time 0
        // gives ads at 15, 75, 135 seconds and so on, until pause.
        emptyContainer.postDelayed(interstitialTask, 60000);
    }

    @Override
    public void openWebServer(String rootPath) {
        // Serves rootPath through AdWebFileServerActivity on its default port, 8888.
        AdWebFileServerActivity.startWebFileServer(this, rootPath);
    }
}
