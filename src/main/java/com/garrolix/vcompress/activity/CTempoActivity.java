/*
 * Lets the user pick a playback speed for one video, previews the result and exports a re-timed
 * copy. The file path comes from the launching intent, and the presenter loads its media info,
 * which arrives in onMediaInfoLoaded; that method stores the info and starts the preview. Preview
 * and export both need the media info and the surface size, which can arrive in either order, so
 * each path checks for both before acting. Pressing OK runs the checks, stops the preview and runs
 * the export on a background thread. The export writes to a temp file, copies it to the output
 * location and saves a record.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaInfo.VideoInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import app.presenter.MediaPresenter;

import app.presenter.MediaPresenter;

import records.ExportRecord;

import callbacks.MediaCallback;

import java.io.File;
import java.util.List;

import analytics.Analytics;

import logging.Logger;

import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;

import storage.PathUtils;

/**
 * On top of the SDL player base, it receives presenter callbacks and the speed slider's change
 * events.
 */
public class CTempoActivity extends com.garrolix.media.sdl.SDLActivity implements MediaCallback, SeekBar.OnSeekBarChangeListener {
    private static final Logger logger = Logger.getLogger(CTempoActivity.class);

    private ViewGroup adContainer = null;
    private TextView paramText = null;
    private AppCompatSeekBar tempoSeekBar = null;
    private View playControls = null;
    private View okButton = null;

    private String filePath = null;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Holds the on-screen area of the scaled, centred video, which computePreviewRect recomputes
     * in place.
     */
    private RectF previewRect = new RectF(0,0,0,0);
    private MediaPresenter player = null;
    /**
     * Null until onMediaInfoLoaded accepts a file with a positive duration and a first video
     * stream of positive size; several methods test it for null before use.
     */
    private MediaInfo mediaInfo = null;
    private int videoWidth = 0;
    private int videoHeight = 0;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        // 应用运行时，保持屏幕高亮，不锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_tempo);

        super.onActivityCreated(savedInstanceState);

        initToolbar();
        setTitle(R.string.spbs);

        adContainer = getView(R.id.ll_ad);
        paramText = getView(R.id.tv_param);
        tempoSeekBar = getView(R.id.acsb_tempo);
        okButton = getView(R.id.btn_ok);
        playControls = getView(R.id.cl_play_controls);

        filePath = getIntent().getStringExtra("KVFP");
        // Without a path to an existing file, the activity closes before the listeners and the
        // presenter are set up.
        if (StringUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        okButton.setOnClickListener(this::onOkClicked);
        tempoSeekBar.setOnSeekBarChangeListener(this);
        playControls.setVisibility(View.GONE);

        player = new MediaPresenter(getApp(), this);
        // The result comes back through onMediaInfoLoaded.
        player.loadFileInfo(filePath);
    }

    private void updateSpeedText() {
        // Shows the multiplier with two decimals, e.g. seek bar progress 25 gives (50 + 25) / 100
        // = x0.75.
        String text = StringUtils.format("%s(x%.2f)", getString(R.string.speed), getTempoProgress() / 1.0 / 100);
        paramText.setText(text);
    }

    private void startTempoProcess() {
        Analytics.getInstance().logEvent(getApp(), "point_0033");
        // The title, lowercased and with spaces replaced by underscores, becomes the suffix for
        // both the temp and the output file names.
        String t = getString(R.string.spbs).replace(" ", "_").toLowerCase().trim();
        File file = new File(filePath);
        File tempFile = PathUtils.getTempFile(getApp(), file, "_" + t , null);
        StringBuilder sb = new StringBuilder();
        // The template takes the input path, the ratio twice, and the temp output path.
        sb.append(StringUtils.format(PathUtils.getScript("tempo_script_2"), filePath, getTempoRatio(), getTempoRatio(), tempFile.getAbsolutePath()));

        // Despite its name, this is the expected output length in seconds: a 60 s clip at ratio
        // 2.0 gives 30.
        double speed = mediaInfo.getDurationSecond() / getTempoRatio();
        logger.debug(sb.toString());
        // The boolean result decides the rest of the method, which runs on the background thread
        // started from checkAndStartTempo.
        boolean tr = MediaTools.processVideo(CBaseActivity.encryptCmd(sb.toString()), new OnProcessingListener() {
            @Override
            public void onProcessBegin(String tid) {

            }

            @Override
            public void onProcessUpdated(String tid, double progress) {
                // Reported progress is measured against the expected output length, so 15 of 30
                // seconds shows 50%; the value is clamped to 0..100 before display.
                double r = progress * 100.0 / speed;
                if (r > 100) r = 100;

                String percent_text = StringUtils.format("%.2f%%", r < 0 ? 0 : r);
                showProgressDialog(getString(R.string.ywc, percent_text));
            }

            @Override
            public void onProcessEnd(String tid, boolean success, String message) {

            }

            @Override
            public boolean wantToStop(String tid) {
                return false;
            }
        });

        File outputFile = null;

        if (tr) {
            outputFile = PathUtils.getOutputFile(getApp(), file.getName(), "_" + t, null);
            boolean cp_ok = FileUtils.copyFile(tempFile, outputFile);
            // A failed copy counts as a failed export and removes both files, so no partial output
            // remains.
            if (!cp_ok) {
                tr = false;
                if (tempFile.exists()) tempFile.delete();
                if (outputFile.exists()) outputFile.delete();
            }
        }

        if (tr) {
            Analytics.getInstance().logEvent(getApp(), "point_0034");
            // Records the copied output file and the current time through the presenter.
            ExportRecord exportRecord = new ExportRecord();
            exportRecord.setType(9);
            exportRecord.setFile(outputFile);
            exportRecord.setCreateTime(System.currentTimeMillis());
            player.saveResult(exportRecord);

            // Score is deducted only after the copy has succeeded.
            asyncDeductFeatureScore("tempo_score", getString(R.string.spbs));

            toastSnackAction(getContentRootView(), R.string.clwc, R.string.ckjl, this::closeAfterSuccess);
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0035");
            // Dismissing the error dialog restarts the preview that was stopped before the export.
            alert(R.string.ts, R.string.clsb, R.string.qd, this::onErrorDialogOk);
        }

        // The temp file is removed on every path, because the output is a separate copy.
        if (tempFile.exists()) tempFile.delete();
    }

    @Override
    public void onSurfaceViewSizeChanged(int w, int h) {
        super.onSurfaceViewSizeChanged(w, h);

        this.viewWidth = w;
        this.viewHeight = h;
        // The rect is recomputed on the UI thread and stays unchanged until media info is also
        // present.
        runOnSafeUiThread(this::computePreviewRect);
    }

    private void refreshPreview() {
        computePreviewRect();
        updateSpeedText();
        restartPreview();
    }

    private int getTempoProgress() {
        // The seek bar starts at 0, so adding 50 makes the slowest speed 50%: progress 0 is x0.50
        // and progress 100 is x1.50.
        return 50 + tempoSeekBar.getProgress();
    }

    private double getTempoRatio() {
        return getTempoProgress() / 1.0 / 100;
    }

    private void closeAfterSuccess(View v) {
        finish();
    }

    private void onErrorDialogOk(DialogInterface d, int w) {
        restartPreview();
    }

    private void onOkClicked(View v) {
        runOnVersionSafeUiThread(this::checkAndStartTempo);
    }

    /**
     * Runs off the UI thread; the preview is stopped and the dialog is hidden only after the
     * export has returned.
     */
    private void processInBackground() {
        startTempoProcess();
        stopPreview();
        hideProgressDialog();
    }

    /**
     * Kept as one instance so that removeCallbacks matches the Runnable posted earlier; a fresh
     * method reference would be a different object.
     */
    private final Runnable showBannerAdTask = this::showBannerAd;

    private void showBannerAd() {
        showBanner(adContainer);
    }

    /**
     * Checks run in order: media info and surface size, then feature access, then score. Each
     * failure shows its own message and stops here.
     */
    private void checkAndStartTempo() {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            toastError(R.string.dkwjcw);
            return;
        }

        if (!hasFeatureAuth("tempo_vip")) {
            alertNeedVip();
            return;
        }

        if (scoreNotEnough("tempo_score")) {
            if (app.isSplashAdAbsent()) {
                alertNeedLogin();
            } else {
                alertNeedScore("tempo_score");
            }
            return;
        }

        showProgressDialog();
        // The preview stops before the export starts on a background thread.
        stopPreview();
        ThreadUtils.runInBackground(this::processInBackground);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateSpeedText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The preview restarts only when the drag ends, while the label updates on every step.
        restartPreview();
    }

    /**
     * Fits the first video stream into the view while keeping its aspect ratio, then centres it.
     * For example, a 1920x1080 video in a 1080x1920 view gives scale min(0.5625, 1.78) = 0.5625, a
     * size of 1080x607 and the rect (0, 656, 1080, 1263).
     */
    private void computePreviewRect() {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            return ;
        }

        VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int vw = videoInfo.getWidth();
        int vh = videoInfo.getHeight();
        double r1 = viewWidth * 1.0;
        double r2 = vw * 1.0;
        double r3 = viewHeight * 1.0;
        double r4 = vh * 1.0;
        double r5 = Math.min(r1 / r2, r3 / r4);
        int t_v_width = (int) (vw * r5);
        int t_v_height = (int) (vh * r5);
        int l = (viewWidth - t_v_width) / 2;
        int t = (viewHeight - t_v_height) / 2;
        int r = l + t_v_width;
        int b = t + t_v_height;
        previewRect.set(l, t, r, b);
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }

        VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        videoWidth = videoInfo.getWidth();
        videoHeight = videoInfo.getHeight();
        // A stream without a usable size would break the aspect scaling, so the file is rejected.
        if (videoWidth <= 0 || videoHeight <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return ;
        }

        // This is the only assignment and it follows the checks, so a non-null mediaInfo always
        // has a first video stream of positive size.
        this.mediaInfo = mediaInfo;
        runOnSafeUiThread(this::refreshPreview);
    }

    @Override
    protected void executeScript() {
        logger.debug("executeScript");
        if (mediaInfo != null && mediaInfo.getVideos().size() > 0 && viewWidth > 0 && viewHeight > 0) {
            if(isFinished) return;

            String videoScript = CryptoUtils.encryptString("" + StringUtils.format(PathUtils.getScript("tempo_script_1"), filePath, getTempoRatio(), getTempoRatio()));
            MediaTools.play(videoScript, this);
        }
    }

    @Override
    protected ViewGroup getPlayerViewGroup() {
        return getView(R.id.fl_players);
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> list) {

    }

    @Override
    public void onFormatsLoaded(List<Format> list) {

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any pending banner post is removed first, so repeated resumes schedule only one, 2 s
        // later.
        adContainer.removeCallbacks(showBannerAdTask);
        adContainer.postDelayed(showBannerAdTask, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a banner that is not yet shown when the screen leaves the foreground.
        adContainer.removeCallbacks(showBannerAdTask);
    }
}
