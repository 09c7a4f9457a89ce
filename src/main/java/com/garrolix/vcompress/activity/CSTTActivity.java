/*
 * Lets the user pick an audio or video file, choose a speech-to-text engine and submit a
 * transcription job, showing the expected score cost first. The presenter loads the service config
 * asynchronously and reports back through the SttView callbacks. A picked file goes to
 * presenter.loadFileInfo, whose result lands in onMediaInfoLoaded and then refreshInfo.
 * startConvert needs the file, the engine, the media info and the config all present. It then
 * uploads through presenter.saveFile and passes the upload result to presenter.startStt, and
 * onTaskSubmitted closes the flow.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.garrolix.media.MediaInfo;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import app.login.AccountManager;

import upload.ResultCallback;

import app.contract.SttPresenter;

import app.presenter.SttPresenterImpl;

import app.view.SttView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import analytics.Analytics;

import logging.Logger;
import common.ViewUtils2;

import utils.FileUtils;
import utils.StringUtils;

import app.transcode.EngineInfo;
import app.transcode.TimelineSegment;

/**
 * Implements SttView so the presenter created in onActivityCreated can call back with config,
 * media info and task submission results.
 */
public class CSTTActivity extends CBaseActivity implements SttView {
    private final static Logger logger = Logger.getLogger(CSTTActivity.class);

    private ViewGroup bannerContainer = null;
    private ViewGroup areaAdContainer = null;
    private ViewGroup infoContainer = null;

    private Button pickFileButton = null;
    private Button engineButton = null;
    private TextView tipsText = null;
    private TextView nameText = null;
    private TextView durationText = null;
    private TextView sizeText = null;
    private TextView costText = null;
    private AppCompatCheckBox timestampCheckBox = null;
    private Button okButton = null;

    /**
     * sourceFile, sttConfig, selectedEngine and media start null and are filled by separate
     * callbacks or user actions; startConvert refuses to run until each one is set.
     */
    private File sourceFile = null;
    private TimelineSegment sttConfig = null;
    private EngineInfo selectedEngine = null;
    private  MediaInfo media = null;

    private SttPresenter presenter = null;
    /**
     * Holds a file path passed in the intent until the config has loaded; onSttConfigLoaded
     * replays it once and then clears it.
     */
    private String pendingFilePath = null;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        // Keeps the screen on while the activity is shown, so a long upload is not interrupted by
        // the display sleeping.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.c_activity_stt);

        initToolbar();
        setTitle(R.string.yyzwz);

        bannerContainer = getView(R.id.ll_ad);
        areaAdContainer = getView(R.id.ll_area_ad);
        infoContainer = getView(R.id.ll_infos);

        pickFileButton = getView(R.id.btn_pick_file);
        engineButton = getView(R.id.btn_engine);
        tipsText = getView(R.id.tv_tips2);
        nameText = getView(R.id.tv_name);
        durationText = getView(R.id.tv_duration);
        sizeText = getView(R.id.tv_size);
        costText = getView(R.id.tv_cost_score);
        timestampCheckBox = getView(R.id.accb_timstamp);
        okButton = getView(R.id.btn_ok);

        okButton.setOnClickListener(this::onConvertClick);
        pickFileButton.setOnClickListener(this::onPickFileClick);
        engineButton.setOnClickListener(this::onEngineClick);

        presenter = new SttPresenterImpl(getApp(), this);
        // The config request starts here, and the intent path read just after is consumed only
        // when onSttConfigLoaded fires, so duration limits can be checked against the config.
        presenter.loadSttConfig();

        pendingFilePath = getIntent().getStringExtra("KSFP");
    }

    private void onConvertClick(View view) {
        runOnVersionSafeUiThread(this::startConvert);
    }

    private void onPickFileClick(View view) {
        runOnVersionSafeUiThread(this::showFilePicker);
    }

    private void onEngineClick(View view) {
        runOnVersionSafeUiThread(this::showEngineChooser);
    }

    /**
     * which is the position tapped in the dialog, and the dialog items were built from this same
     * engines list in order, so the index maps directly to an engine.
     */
    private void onEngineSelected(List<EngineInfo> engines, DialogInterface d, int which) {
        selectedEngine = engines.get(which);
        refreshInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Removing before posting means repeated resumes never queue a second ad task; ads appear
        // two seconds after resume and onPause cancels them if the user leaves sooner.
        bannerContainer.removeCallbacks(showAdsTask);
        bannerContainer.postDelayed(showAdsTask, 2000L);

        // A logged-out user gets a prompt whose confirm button opens login and closes this screen.
        if (app.isNotLoggedIn()) {
            alert(R.string.lib_common_ts, R.string.lib_plugins_qxdlzh, R.string.lib_plugins_qdl, this::onLoginPromptConfirmed);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        bannerContainer.removeCallbacks(showAdsTask);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private final Runnable showAdsTask = this::showAds;

    private void showAds() {
        showBanner(bannerContainer);
        showAreaAd(areaAdContainer);
    }

    private void onLoginPromptConfirmed(DialogInterface d, int w) {
        AccountManager.getInstance().startLoginActivity(this);
        finish();
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, showing a message and
     * highlighting the control the user has to fix.
     */
    private void startConvert() {
        if (sourceFile == null) {
            toastWarning(R.string.xzygypwj);
            ViewUtils2.highlight(pickFileButton);
            return;
        }

        if (FileUtils.notExists(sourceFile)) {
            toastWarning(R.string.wjbcz);
            ViewUtils2.highlight(nameText);
            return;
        }

        if (selectedEngine == null) {
            toastWarning(R.string.qxzygdhcj);
            ViewUtils2.highlight(engineButton);
            return;
        }

        if(media == null) {
            toastError(R.string.dkwjcw);
            ViewUtils2.highlight(nameText);
            return;
        }

        if(sttConfig == null) {
            toastWarning(R.string.sysjjzsb);
            return;
        }

        // the limit is given in minutes
        if(media.getDurationSecond() > sttConfig.getMaxMinutes() * 60.0) {
            toastWarning(getString(R.string.dsfzynyp, sttConfig.getMaxMinutes()));
            return;
        }

        // Both values are captured now so the upload callback uses the choices made at click time,
        // even if the user changes them during the upload.
        boolean timestamp = timestampCheckBox.isChecked();
        Long engineId = selectedEngine.getEngineId();

        showProgressDialog(getString(R.string.wjscz, "0%"));
        // The progress dialog stays up on success so startStt can continue, and is hidden here
        // only on failure.
        presenter.saveFile(sourceFile, new ResultCallback() {
            @Override
            public void onResult(boolean success, String result, String message) {
                if (success) {
                    presenter.startStt(result, engineId, timestamp, getString(R.string.yyzwz));
                    Analytics.getInstance().logEvent(getApp(), "point_263");
                } else {
                    Analytics.getInstance().logEvent(getApp(), "point_264");
                    alert(R.string.lib_common_wc, R.string.wjscsb, R.string.lib_common_qd);
                    hideProgressDialog();
                }
            }

            @Override
            public void onProgress(long l1, long l2) {
                // Integer percentage of bytes sent, for example 512 of 2048 gives 25%.
                String str = l1 * 100 / l2 + "%";
                showProgressDialog(getString(R.string.wjscz, str));
            }
        });
    }

    private void showEngineChooser() {
        if(sttConfig == null) {
            toastWarning(R.string.sysjjzsb);
            return;
        }

        List<EngineInfo> engines = sttConfig.getEngines();
        List<String> items = new ArrayList<>();
        for (int i=0;i<engines.size();i++) {
            items.add(engines.get(i).getEngineName());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dhcj);
        builder.setItems(items.toArray(new String[0]), (d, w) -> onEngineSelected(engines, d, w));
        builder.setNegativeButton(R.string.qx, null);
        builder.create().show();
    }

    private void showFilePicker() {
        // LinkedHashSet keeps the extensions in insertion order and ignores duplicates.
        Set<String> fileSet = new LinkedHashSet<>();

        fileSet.add(".wav");
        fileSet.add(".mp3");
        fileSet.add(".m4a");
        fileSet.add(".flv");
        fileSet.add(".mp4");
        fileSet.add(".wma");
        fileSet.add(".3gp");
        fileSet.add(".amr");
        fileSet.add(".aac");
        fileSet.add(".ogg");
        fileSet.add(".oga");
        fileSet.add(".flac");

        pickFiles(fileSet, 1);
    }

    @Override
    public void onFilePickResult(boolean success, String[] files) {
        // A cancelled or empty pick leaves the previous file and media info untouched, and only
        // the first returned path is used.
        if (success && files != null && files.length > 0) {
            sourceFile = new File(files[0]);
            presenter.loadFileInfo(sourceFile.getAbsolutePath());
        }
    }

    /**
     * Rebuilds the labels from the current state. The tips text stays empty without a config, and
     * the info panel is hidden unless the file exists and both media and config are loaded.
     */
    private void refreshInfo() {

        String pgt = "";
        if(sttConfig != null) {
            pgt = getString(R.string.yyzwzjfxh, StringUtils.format("%.1f", sttConfig.getScorePerMinute()), sttConfig.getMaxMinutes(), FileUtils.formatSize(sttConfig.getMaxBytes()));
        }

        tipsText.setText(pgt);

        infoContainer.setVisibility(View.GONE);
        if (FileUtils.exists(sourceFile)) {
            if(media != null && sttConfig != null) {
                // Duration is rounded up to whole minutes before cost is computed; for example 125
                // s gives ceil(2.08)=3 minutes, and at 1.5 per minute the cost is ceil(4.5)=5.
                int durationMin = (int) Math.ceil(media.getDurationSecond() / 60.0);
                int costScore = (int)Math.ceil(durationMin * sttConfig.getScorePerMinute());
                nameText.setText(sourceFile.getName());
                durationText.setText(getString(R.string.duration) + " " + durationMin + " " + getString(R.string.minutes));
                sizeText.setText(getString(R.string.wjdx) + " " + FileUtils.formatSize(sourceFile.length()));
                costText.setText(getString(R.string.yjxhjf, costScore));
                infoContainer.setVisibility(View.VISIBLE);
            }
        }

        if(selectedEngine != null) {
            engineButton.setText(selectedEngine.getEngineName());
        } else {
            engineButton.setText(R.string.dhcj);
        }
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> list) {
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
        // An unreadable file clears the selection and closes the activity once the dialog is
        // confirmed.
        if(mediaInfo == null) {
            sourceFile = null;
            alert(R.string.lib_common_wc, R.string.dkwjcw, R.string.qd, (d,w)->{
                finish();
            });
        } else {
            if(this.sttConfig != null) {
                // Rejects a file longer than the configured maximum (60 minutes means 3600 s)
                // before media is stored, so an over-long file never reaches startConvert.
                if(mediaInfo.getDurationSecond() > this.sttConfig.getMaxMinutes() * 60.0) {
                    alert(getString(R.string.cw), getString(R.string.dsfzynyp, this.sttConfig.getMaxMinutes()), getString(R.string.lib_common_qd), (d,w)->{
                        finish();
                    });
                    return;
                }
            }
            this.media = mediaInfo;
            // refreshInfo touches views, so it is posted through runOnSafeUiThread.
            runOnSafeUiThread(this::refreshInfo);
        }
    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {
    }

    @Override
    public void onSttConfigLoaded(TimelineSegment sttConfig) {
        this.sttConfig = sttConfig;

        // Treats the intent path as if the user had just picked it, now that the config needed for
        // the duration check is available.
        if(StringUtils.isNotEmpty(pendingFilePath)) {
            onFilePickResult(true, new String[]{pendingFilePath});
            pendingFilePath = null;
        }

        runOnSafeUiThread(this::refreshInfo);
    }


    @Override
    public void onTaskSubmitted() {
        // The snackbar action finishes this screen.
        toastSnackAction(getContentRootView(), getString(R.string.cjyrwcg), getString(R.string.lib_plugins_hd), this::onResultSnackClick);
    }

    private void onResultSnackClick(View view) {
        finish();
    }


}
