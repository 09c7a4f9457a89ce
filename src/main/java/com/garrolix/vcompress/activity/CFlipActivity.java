/*
 * Lets the user flip a video horizontally, vertically or both, with a live preview, and export the
 * result. onActivityCreated reads the source path from the intent, wires the two checkboxes and
 * the OK button, and asks a MediaPresenter to load the file's info. That info comes back through
 * onMediaInfoLoaded, which stores it and restarts the preview. The mediaInfo field and the view
 * size from onSurfaceViewSizeChanged gate both the preview and the flip. On OK, startFlipIfValid
 * checks the media, feature access and score, then runs startFlip on a background thread, which
 * processes into a temp file, copies it to the output location and saves an export record.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import app.presenter.MediaPresenter;
import records.ExportRecord;
import contract.FlipController;
import callbacks.MediaCallback;
import analytics.Analytics;
import logging.Logger;
import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;
import storage.PathUtils;

import java.io.File;
import java.util.List;

public class CFlipActivity extends com.garrolix.media.sdl.SDLActivity implements MediaCallback {

    private static final Logger LOG = Logger.getLogger(CFlipActivity.class);

    private ViewGroup bannerContainer = null;
    private View okButton = null;
    private AppCompatCheckBox horizontalCheckBox = null;
    private AppCompatCheckBox verticalCheckBox = null;

    /**
     * Set once from the intent. It is checked to exist before the presenter is created, so every
     * later use sees an existing path.
     */
    private String filePath = null;
    /**
     * Stays 0 until onSurfaceViewSizeChanged reports a size; executeScript, startFlipIfValid and
     * computeDisplayRect all refuse to run while either dimension is not positive.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Recomputed by computeDisplayRect; remains an empty rect until both media info and a view
     * size are known.
     */
    private RectF displayRect = new RectF(0,0,0,0);

    private FlipController controller = null;

    private MediaInfo mediaInfo = null;
    /**
     * Taken from the first video stream in onMediaInfoLoaded, which finishes the activity if
     * either is not positive.
     */
    private int sourceWidth = 0;
    private int sourceHeight = 0;

    @Override
    protected void executeScript() {
        LOG.debug("executeScript");
        // Plays nothing until valid media, a positive view size and an unfinished activity are all
        // present. With no box checked, the plain play_script_1 template receives only the path;
        // otherwise flip_script_1 receives the path plus the flip fragment. The command is
        // encrypted before it reaches MediaTools.play.
        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0 || isFinished) {
            return;
        }

        String transposeScript = buildScriptArgs();
        StringBuilder builder = new StringBuilder();
        if (StringUtils.isEmpty(transposeScript)) {
            builder.append(StringUtils.format(PathUtils.getScript("play_script_1"), filePath));
        } else {
            builder.append(StringUtils.format(PathUtils.getScript("flip_script_1"), filePath, transposeScript));
        }
        LOG.debug(builder.toString());
        MediaTools.play(CryptoUtils.encryptString(builder.toString()), this);
    }

    /**
     * Runs on a background thread via doFlipWork. MediaTools.processVideo blocks until processing
     * ends and reports success as a boolean.
     */
    private void startFlip() {
        Analytics.getInstance().logEvent(getApp(), "point_0027");
        String transposeScript = buildScriptArgs();
        if (StringUtils.isEmpty(transposeScript)) {
            toastError(R.string.qxzfzfs);
            return;
        }

        // Lowercased with spaces turned into underscores, so a title "A B" gives "a_b". The same
        // suffix names both the temp file and the output file.
        String taskTag = getString(R.string.jxfz).replace(" ", "_").toLowerCase().trim();

        File fileInputPath = new File(filePath);
        File fileOutputPath = PathUtils.getTempFile(getApp(), fileInputPath, "_" + taskTag, null);

        StringBuilder transposeScriptSb = new StringBuilder(StringUtils.format(PathUtils.getScript("flip_script_4"), fileInputPath.getAbsolutePath(), transposeScript, fileOutputPath.getAbsolutePath()));
        // Captured for the listener below; startFlipIfValid has already ensured it is positive, so
        // the division cannot be by zero.
        double finalDuration = mediaInfo.getDurationSecond();

        boolean processSuccess = MediaTools.processVideo(CBaseActivity.encryptCmd(transposeScriptSb.toString()), new OnProcessingListener() {
            @Override
            public void onProcessBegin(String path) {

            }

            @Override
            public void onProcessEnd(String path, boolean success, String res) {

            }

            @Override
            public void onProcessUpdated(String path, double progress) {
                // Treats progress as seconds processed. For example, 30 of a 120 s clip gives
                // 25.00%. The value is clamped to 0..100 before it is shown in the dialog text.
                double bfb = progress * 100 / finalDuration;
                if (bfb > 100) {
                    bfb = 100;
                }
                if (bfb < 0) {
                    bfb = 0;
                }
                String progressText = StringUtils.format("%.2f%%", bfb);
                showProgressDialog(getString(R.string.ywc, progressText));
            }

            @Override
            public boolean wantToStop(String path) {
                // Never asks to stop, so processing always runs to its end.
                return false;
            }
        });

        File fileOutput = null;

        // A successful process is only half the job. If copying the temp file to the output fails,
        // both files are deleted so no partial output is left, and the run is treated as a
        // failure.
        if (processSuccess) {
            fileOutput = PathUtils.getOutputFile(getApp(), fileInputPath.getName(), "_" + taskTag, null);
            processSuccess = FileUtils.copyFile(fileOutputPath, fileOutput);
            if (!processSuccess) {
                if (fileOutputPath.exists()) {
                    fileOutputPath.delete();
                }
                if (fileOutput.exists()) {
                    fileOutput.delete();
                }
            }
        }

        // On success the record is saved through the controller and the flip score is deducted.
        // The snackbar action finishes the activity.
        if (processSuccess) {
            Analytics.getInstance().logEvent(getApp(), "point_0028");
            final ExportRecord exportRecord = new ExportRecord();
            exportRecord.setType(7);
            exportRecord.setFile(fileOutput);
            exportRecord.setCreateTime(System.currentTimeMillis());
            controller.saveResult(exportRecord);

            asyncDeductFeatureScore("flip_score", getString(R.string.jxfz));

            toastSnackAction(getContentRootView(), R.string.clwc, R.string.ckjl, view -> {
                onResultClose(view);
            });
        } else {
            // The preview was stopped before processing, so dismissing the failure alert restarts
            // it.
            Analytics.getInstance().logEvent(getApp(), "point_0029");
            alert(R.string.ts, R.string.clsb, R.string.qd, (dialog, which) -> {
                onErrorDialogOk(dialog, which);
            });
        }

        // Reached on both the success and failure paths. This removes the temp file, which is no
        // longer needed once it has been copied.
        if (fileOutputPath.exists()) {
            fileOutputPath.delete();
        }
    }

    /**
     * Returns null when neither box is checked; both callers test the result with
     * StringUtils.isEmpty. The horizontal fragment is always appended before the vertical one,
     * then the final character of the joined text is dropped.
     */
    private String buildScriptArgs() {
        boolean horizontalChecked = horizontalCheckBox.isChecked();
        boolean verticalChecked = verticalCheckBox.isChecked();
        if (!horizontalChecked && !verticalChecked) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (horizontalChecked) {
            sb.append(PathUtils.getScript("flip_script_2"));
        }
        if (verticalChecked) {
            sb.append(PathUtils.getScript("flip_script_3"));
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    @Override
    protected ViewGroup getPlayerViewGroup() {
        return getView(R.id.fl_players);
    }

    private void onResultClose(View view) {
        finish();
    }

    private void onErrorDialogOk(DialogInterface dialog, int which) {
        restartPreview();
    }

    /**
     * The new state is ignored here because executeScript rereads both checkboxes when the preview
     * restarts.
     */
    private void onHorizontalChecked(CompoundButton buttonView, boolean isChecked) {
        restartPreview();
    }

    private void onVerticalChecked(CompoundButton buttonView, boolean isChecked) {
        restartPreview();
    }

    private void onOkClicked(View view) {
        // Validation touches views and dialogs, so it runs on the UI thread; only the processing
        // itself moves to the background.
        runOnVersionSafeUiThread(() -> startFlipIfValid());
    }

    /**
     * After the blocking startFlip returns, the preview is stopped again and the progress dialog
     * opened by startFlipIfValid is hidden.
     */
    private void doFlipWork() {
        CFlipActivity.this.startFlip();
        stopPreview();
        hideProgressDialog();
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        // Keeps the screen on so a long preview or processing run is not interrupted by the
        // display sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_flip);
        super.onActivityCreated(savedInstanceState);

        initToolbar();
        setTitle(R.string.jxfz);

        bannerContainer = getView(R.id.ll_ad);
        horizontalCheckBox = getView(R.id.acct_horizontall);
        verticalCheckBox = getView(R.id.acct_vertical);
        okButton = getView(R.id.btn_ok);

        filePath = getIntent().getStringExtra("KVFP");

        // Finishing here skips listener and presenter setup, so controller stays null for an
        // activity that is closing.
        if (StringUtils.isEmpty(filePath) || (!new File(filePath).exists())) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        horizontalCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onHorizontalChecked(buttonView, isChecked));
        verticalCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onVerticalChecked(buttonView, isChecked));
        okButton.setOnClickListener(v -> onOkClicked(v));

        // The presenter answers through the MediaCallback methods; only onMediaInfoLoaded acts on
        // the result.
        controller = new MediaPresenter(getApp(), this);
        controller.loadFileInfo(filePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending banner refresh so it cannot fire while paused; onResume reposts it,
        // removing any earlier one first so at most one is queued.
        bannerContainer.removeCallbacks(refreshBannerTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 延迟刷新广告
        bannerContainer.removeCallbacks(refreshBannerTask);
        bannerContainer.postDelayed(refreshBannerTask, 2000);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onSurfaceViewSizeChanged(int width, int height) {
        super.onSurfaceViewSizeChanged(width, height);
        viewHeight = height;
        viewWidth = width;
        // The callback may arrive off the UI thread, so the display rect is recomputed through
        // runOnSafeUiThread.
        runOnSafeUiThread(() -> computeDisplayRect());
    }

    private final Runnable refreshBannerTask = this::refreshBanner;

    private void refreshBanner() {
        showBanner(bannerContainer);
    }

    private void startFlipIfValid() {
        // Checks run in order: valid media and view, feature access, then score. When the score is
        // short, app.isSplashAdAbsent decides whether the login or the score alert is shown.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            toastError(R.string.dkwjcw);
            return;
        }

        if (!hasFeatureAuth("flip_vip")) {
            alertNeedVip();
            return;
        }

        if (scoreNotEnough("flip_score")) {
            if (app.isSplashAdAbsent()) {
                alertNeedLogin();
            } else {
                alertNeedScore("flip_score");
            }
            return;
        }

        // The progress dialog is shown and the preview stopped on the UI thread before the
        // blocking work is moved to a background thread.
        showProgressDialog();
        stopPreview();
        ThreadUtils.runInBackground(() -> {
            doFlipWork();
        });
    }

    private void onMediaReady() {
        computeDisplayRect();
        restartPreview();
    }

    // Fits the video into the view, keeping its aspect ratio and centering it
    private void computeDisplayRect() {
        // Example: a 1080x1920 view with a 1920x1080 video gives ratios 0.5625 and about 1.78.
        // Using 0.5625 yields 1080x607, x=0 and y=(1920-607)/2=656, so the rect is
        // (0,656,1080,1263).
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int videoWidth = videoInfo.getWidth();
        int videoHeight = videoInfo.getHeight();

        double ratio1 = viewWidth * 1.0 / videoWidth;
        double ratio2 = viewHeight * 1.0 / videoHeight;
        double ratio = Math.min(ratio1, ratio2);

        int displayWidth = (int) (ratio * videoWidth);
        int displayHeight = (int) (ratio * videoHeight);
        int x = (viewWidth - displayWidth) / 2;
        int y = (viewHeight - displayHeight) / 2;

        displayRect.set(x, y, x + displayWidth, y + displayHeight);
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
        // Rejects null info, a non-positive duration, no video stream, or a non-positive size by
        // toasting and finishing. The field is assigned only after every check passes, so the
        // other methods' null checks also mean the info is valid.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }

        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        sourceWidth = videoInfo.getWidth();
        sourceHeight = videoInfo.getHeight();
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }

        this.mediaInfo = mediaInfo;

        runOnSafeUiThread(() -> {
            onMediaReady();
        });
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> list) {
    }

    @Override
    public void onFormatsLoaded(List<Format> list) {
    }
}
