/*
 * Settings screen that shows the output folder and a sample file name, holds three switches stored
 * in EncryptedPrefs, and clears cached files. refreshSettings, called on every resume and a second
 * after each change, re-reads the stored values and redraws the screen. Turning timestamps or
 * personalized recommendations off first asks for confirmation: confirming stores false,
 * cancelling stores nothing, so the next refresh sets the switch back on. Cache clearing runs on a
 * background thread behind a progress dialog.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.io.File;

import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;
import com.garrolix.vcompress.kit.R;

import storage.PathUtils;

import utils.FileUtils;
import utils.ThreadUtils;

/**
 * Also posts an ad banner one second after each resume and cancels it on pause.
 */
public class COtherSettingActivity extends CBaseActivity {

    private ViewGroup adContainer = null;
    private View savePathRow = null;
    private View clearCacheRow = null;
    private TextView savePathText = null;
    private TextView filenameExampleText = null;
    private SwitchCompat timestampSwitch = null;
    private SwitchCompat personalizedSwitch = null;
    private SwitchCompat autoSaveAlbumSwitch = null;

    private void initViews() {
        adContainer = getView(R.id.ll_ad);
        savePathRow = getView(R.id.rl_save_path);
        savePathText = getView(R.id.tv_save_path);
        clearCacheRow = getView(R.id.rl_clear_cache);
        filenameExampleText = getView(R.id.tv_filename_eg);
        timestampSwitch = getView(R.id.sc_timestamp);
        personalizedSwitch = getView(R.id.sc_personalized);
        autoSaveAlbumSwitch = getView(R.id.sc_auto_save_album);


        clearCacheRow.setOnClickListener(this::onClearCacheClick);
        timestampSwitch.setOnCheckedChangeListener(this::onTimestampToggled);
        personalizedSwitch.setOnCheckedChangeListener(this::onPersonalizedToggled);
        autoSaveAlbumSwitch.setOnCheckedChangeListener(this::onAutoSaveAlbumChanged);
    }

    private void onClearCacheClick(View v) {
        clearCache();
    }

    /**
     * Empties the cache and temp directories and reports the space freed. The work directory is
     * kept: saved watermark templates point at the images copied there. It runs on a background
     * thread started by clearCache and closes the progress dialog opened there.
     */
    private void computeCacheSize() {
        // Sizes are measured before deleting, so the toast reports what was there before clearing.
        long size2 = FileUtils.getSize(PathUtils.getCacheDir(app));
        long size3 = FileUtils.getSize(PathUtils.getTempDir(app));
        deleteContents(PathUtils.getCacheDir(app));
        PathUtils.clearTempDir(app);

        toastSuccess(getString(R.string.wnsfldscckj, FileUtils.formatSize(size2 + size3)));
        hideProgressDialog();
    }

    /**
     * Deletes depth first, so each subdirectory is emptied before its own delete; the directory
     * passed in is kept. A null listing (not a directory or unreadable) ends that branch quietly.
     */
    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }

    /**
     * Confirming stores false; the delayed refresh then redraws the sample name and the switch
     * from the saved value.
     */
    private void onTimestampConfirm(DialogInterface di, int i) {
        EncryptedPrefs.getInstance(this).putBoolean("PREF_KEY_FILE_NAME_TIMESTAMP", false);
        filenameExampleText.postDelayed(this::refreshSettings, 1000);
    }

    /**
     * Nothing is saved, so the refresh one second later sets the switch back to its stored on
     * state.
     */
    private void onTimestampCancel(DialogInterface di, int i) {
        filenameExampleText.postDelayed(this::refreshSettings, 1000);
    }

    private void onPersonalizedConfirm(DialogInterface di, int i) {
        EncryptedPrefs.getInstance(this).putBoolean("PREF_KEY_PERSONALIZED_RECOMMENDATION", false);
        personalizedSwitch.postDelayed(this::refreshSettings, 1000);
        toastSuccess(R.string.lib_plugins_ygb);
    }

    private void onPersonalizedCancel(DialogInterface di, int i) {
        personalizedSwitch.postDelayed(this::refreshSettings, 1000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the menu has no entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        adContainer.removeCallbacks(showAdBannerTask);
        adContainer.postDelayed(showAdBannerTask, 1000);

        refreshSettings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adContainer.removeCallbacks(showAdBannerTask);
    }

    private final Runnable showAdBannerTask = this::showAdBanner;

    private void showAdBanner() {
        showBanner(adContainer);
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_other_setting);
        initToolbar();
        setTitle(R.string.qtsz);
        initViews();
    }

    private void onAutoSaveAlbumChanged(CompoundButton buttonView, boolean isChecked) {
        EncryptedPrefs.getInstance(this).putBoolean("PREF_KEY_AUTO_SAVE_TO_ALBUM", isChecked);
    }

    private void clearCache() {
        showProgressDialog(R.string.zzqkhc);
        ThreadUtils.runInBackground(this::computeCacheSize);
    }

    private void onTimestampToggled(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            alert(R.string.ts,
                    R.string.qdsjcts,
                    R.string.qd,
                    this::onTimestampConfirm,
                    R.string.qx,
                    this::onTimestampCancel);
        } else {
            // Turning a switch on needs no confirmation and is saved at once.
            EncryptedPrefs.getInstance(this).putBoolean("PREF_KEY_FILE_NAME_TIMESTAMP", isChecked);
            filenameExampleText.postDelayed(this::refreshSettings, 1000);
        }
    }

    private void onPersonalizedToggled(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            alert(
                    R.string.lib_plugins_wxts,
                    R.string.lib_plugins_gxhtjts,
                    R.string.lib_common_qd,
                    this::onPersonalizedConfirm,
                    R.string.qx,
                    this::onPersonalizedCancel);
        } else {
            EncryptedPrefs.getInstance(this).putBoolean("PREF_KEY_PERSONALIZED_RECOMMENDATION", isChecked);
            personalizedSwitch.postDelayed(this::refreshSettings, 1000);
        }
    }

    private void refreshSettings() {
        String path = PathUtils.getOutputDir(this);
        // The external storage root is removed from the displayed path, so only the folder under
        // it follows the label.
        String outputFolder = getString(R.string.sjcc) + path.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
        savePathText.setText(outputFolder);

        EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(this);
        // When the key has never been written, the timestamp option counts as on; the other two
        // switches also default to on.
        boolean fileNameContainTimestamp = encryptedPrefs.getBoolean("PREF_KEY_FILE_NAME_TIMESTAMP", true);

        // The sample name gains a numeric suffix when timestamps are on.
        String example = "file.mp3";
        if (fileNameContainTimestamp) {
            example = "file_205742.mp3";
        }

        String filenameExample = getString(R.string.lr, example);
        filenameExampleText.setText(filenameExample);

        // The listener is detached around setChecked so setting the stored value does not fire the
        // toggle handler and open its confirmation dialog again.
        timestampSwitch.setOnCheckedChangeListener(null);
        timestampSwitch.setChecked(fileNameContainTimestamp);
        timestampSwitch.setOnCheckedChangeListener(this::onTimestampToggled);


        boolean personalizedRecommendation = EncryptedPrefs.getInstance(getApp()).getBoolean("PREF_KEY_PERSONALIZED_RECOMMENDATION", true);
        personalizedSwitch.setOnCheckedChangeListener(null);
        personalizedSwitch.setChecked(personalizedRecommendation);
        personalizedSwitch.setOnCheckedChangeListener(this::onPersonalizedToggled);

        boolean autoSaveAlbum = EncryptedPrefs.getInstance(this).getBoolean("PREF_KEY_AUTO_SAVE_TO_ALBUM", true);
        autoSaveAlbumSwitch.setOnCheckedChangeListener(null);
        autoSaveAlbumSwitch.setChecked(autoSaveAlbum);
        autoSaveAlbumSwitch.setOnCheckedChangeListener(this::onAutoSaveAlbumChanged);
    }
}
