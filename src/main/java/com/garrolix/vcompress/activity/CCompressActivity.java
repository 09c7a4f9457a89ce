/*
 * Lets the user set a target file size and a strength, previews the chosen video, then re-encodes
 * it in the background. Startup reads the path from the intent and asks a presenter for media
 * info, which comes back through the MediaCallback methods. Media info and surface size are shared
 * state: both must be ready before the preview rectangle is computed, playback starts or
 * compression is allowed. Compression runs a formatted script into a temp file, copies it to an
 * output file, records it, deducts a score and ends with a result dialog.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.garrolix.media.sdl.SDLActivity;

import analytics.Analytics;

import callbacks.MediaCallback;

import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import logging.Logger;
import common.ViewUtils2;

import contract.FlipController;

import java.io.File;
import java.util.List;

import app.presenter.MediaPresenter;

import records.ExportRecord;

import storage.PathUtils;

import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;

public class CCompressActivity extends SDLActivity implements MediaCallback {
    private static final Logger LOG = Logger.getLogger(CCompressActivity.class);
    private ViewGroup adContainer = null;
    private View okButton = null;
    private EditText sizeInput = null;
    private TextView unitButton = null;
    private TextView strengthLabel = null;
    private AppCompatSeekBar strengthSeekBar = null;

    /**
     * Taken from the "KVFP" intent extra; startup finishes the activity when it is empty or the
     * file does not exist.
     */
    private String filePath = null;
    /**
     * Surface sizes stay 0 until onSurfaceViewSizeChanged runs, and every readiness check treats 0
     * as not ready.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * Letterboxed area of the surface that the video occupies, filled by updatePreviewRect.
     */
    private RectF previewRect = new RectF(0, 0, 0, 0);
    private FlipController historyManager = null;
    /**
     * Assigned only when duration is positive and the first video stream has positive width and
     * height, so non-null means usable.
     */
    private MediaInfo mediaInfo = null;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Defaults to "MB" and is replaced by the entry picked in the unit dialog.
     */
    private String sizeUnit = "MB";

    @Override
    protected ViewGroup getPlayerViewGroup() {
        return (ViewGroup) getView(R.id.fl_players);
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        // Keeps the screen on while a long encode runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_compress);
        super.onActivityCreated(savedInstanceState);
        initToolbar();

        setTitle(R.string.wjys);
        adContainer = getView(R.id.ll_ad);
        sizeInput = getView(R.id.et_size);
        unitButton = getView(R.id.btn_unit);
        okButton = getView(R.id.btn_ok);
        strengthLabel = getView(R.id.tv_strength);
        strengthSeekBar = getView(R.id.acsb_strength);

        filePath = getIntent().getStringExtra("KVFP");

        // The return stops setup here, so listeners and the presenter are never created for a
        // missing file.
        if (StringUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        unitButton.setOnClickListener(view -> showUnitDialog(view));
        okButton.setOnClickListener(view -> onCompressClick(view));
        strengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateStrengthText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The presenter reports back through this activity's MediaCallback methods, mainly
        // onMediaInfoLoaded.
        historyManager = new MediaPresenter(getApp(), this);
        historyManager.loadFileInfo(filePath);

        // Shows the initial label before any media info arrives; with progress 0 it reads "(1%)".
        updateStrengthText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending banner refresh so it does not fire while paused.
        adContainer.removeCallbacks(refreshBannerTask);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Removing before posting keeps repeated resumes from queueing the refresh twice; the
        // banner appears 2000 ms after resume.
        adContainer.removeCallbacks(refreshBannerTask);
        adContainer.postDelayed(refreshBannerTask, 2000);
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
    protected void executeScript() {
        LOG.debug("executeScript");
        // Playback is skipped until media info, a video stream and a sized surface all exist, and
        // after the activity is finished.
        if (mediaInfo == null) {
            return;
        }

        if (mediaInfo.getVideos().size() <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }

        if (isFinished) {
            return;
        }

        StringBuilder cmd = new StringBuilder();
        cmd.append(StringUtils.format(PathUtils.getScript("play_script_1"), filePath));
        LOG.debug(cmd.toString());
        // The command is the "play_script_1" template filled with the file path and passed through
        // CryptoUtils.encryptString.
        MediaTools.play(CryptoUtils.encryptString(cmd.toString()), this);
    }

    @Override
    public void onSurfaceViewSizeChanged(int width, int height) {
        super.onSurfaceViewSizeChanged(width, height);
        surfaceHeight = height;
        surfaceWidth = width;

        // The rectangle is recomputed on the UI thread; it stays unchanged if media info has not
        // arrived yet.
        runOnSafeUiThread(() -> updatePreviewRect());
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
        // Only the first video stream is checked; any failed condition falls through to the error
        // toast and finish.
        if (mediaInfo != null && mediaInfo.getDurationSecond() > 0 && mediaInfo.getVideos().size() > 0) {
            MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
            videoWidth = videoInfo.getWidth();
            videoHeight = videoInfo.getHeight();

            if (videoWidth > 0 && videoHeight > 0) {
                this.mediaInfo = mediaInfo;
                runOnSafeUiThread(() -> onMediaReady());
                return;
            }
        }

        toastError(R.string.dkwjcw);
        finish();
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> mediaInfoList) {

    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {

    }

    /**
     * Also refreshes the unit label, so it runs after a unit change too; progress 49 shows
     * "(50%)".
     */
    private void updateStrengthText() {
        unitButton.setText(sizeUnit);
        int strength = strengthSeekBar.getProgress() + 1;
        strengthLabel.setText(getString(R.string.ysqd) + "(" + strength + "%)");
    }

    /**
     * Runs on a background thread and blocks until processVideo returns; the temp file is deleted
     * at the end on every path.
     */
    private void compressWithScript(long bitrate, long avgBitrate) {
        Analytics.getInstance().logEvent(getApp(), "point_0084");
        // The output suffix comes from the localized title, with spaces turned into underscores
        // and lowercased.
        String opSuffix = getString(R.string.wjys).replace(" ", "_").toLowerCase().trim();

        File srcFile = new File(filePath);
        File destFile = PathUtils.getTempFile(getApp(), srcFile, "_" + opSuffix, null);

        // bitrate arrives in bits per second and is divided by 1024, so 1398101 becomes "1365k";
        // avgBitrate is used as given.
        String cmd = StringUtils.format(PathUtils.getScript("compress_script_1"), srcFile.getAbsolutePath(), StringUtils.format("%dk", bitrate / 1024), StringUtils.format("%dk", avgBitrate), destFile.getAbsolutePath());
        final double duration = mediaInfo.getDurationSecond();
        boolean isOk = MediaTools.processVideo(CBaseActivity.encryptCmd(cmd), new OnProcessingListener() {

            @Override
            public boolean wantToStop(String opId) {
                return false;
            }

            @Override
            public void onProcessBegin(String opId) {

            }

            @Override
            public void onProcessEnd(String opId, boolean isOk, String errorText) {

            }

            @Override
            public void onProcessUpdated(String opId, double timeSecond) {
                // Percent is clamped to 0–100; 30 s into a 120 s video shows "25.00%".
                double p = timeSecond * 100.0 / duration;
                if (p > 100.0) p = 100.0;
                String pp = StringUtils.format("%.2f%%", p < 0.0 ? 0 : p);
                showProgressDialog(getString(R.string.ywc, pp));
            }
        });


        File resultFile = null;
        if (isOk) {
            resultFile = PathUtils.getOutputFile(getApp(), srcFile.getName(), "_" + opSuffix, null);
            // The encode writes to a temp file and the output file is only produced by this copy;
            // a failed copy removes both files.
            isOk = FileUtils.copyFile(destFile, resultFile);
            if (!isOk) {
                if (destFile.exists()) destFile.delete();
                if (resultFile.exists()) resultFile.delete();
            }
        }

        if (isOk && destFile.exists()) {
            String srcLen = FileUtils.formatSize(srcFile.length());
            String destLen = FileUtils.formatSize(destFile.length());

            Analytics.getInstance().logEvent(getApp(), "point_0085");
            ExportRecord exportRecord = new ExportRecord();
            // The record stores the copied output file, not the temp file.
            exportRecord.setType(26);
            exportRecord.setFile(resultFile);
            exportRecord.setCreateTime(System.currentTimeMillis());
            historyManager.saveResult(exportRecord);

            // The score is deducted only after a successful encode and copy.
            asyncDeductFeatureScore("compression_score", getString(R.string.wjys));

            alert(getString(R.string.clwc),
                    getString(R.string.yshwjdxw, srcLen, destLen),
                    getString(R.string.cxys), (di, w) -> onCompressAgain(di, w),
                    getString(R.string.wc), (di, w) -> onFinishConfirm(di, w));
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0086");
            alert(R.string.ts, R.string.clsb,
                    R.string.qd, (di, w) -> onErrorConfirm(di, w));
        }

        if (destFile.exists()) destFile.delete();
    }

    private void onCompressAgain(DialogInterface dialogInterface, int which) {
        // Both "again" and error confirmations bring the preview back, since it was stopped before
        // encoding.
        restartPreview();
    }

    private void onFinishConfirm(DialogInterface dialogInterface, int which) {
        finish();
    }

    private void onErrorConfirm(DialogInterface dialogInterface, int which) {
        restartPreview();
    }

    private void onCompressClick(View view) {
        runOnVersionSafeUiThread(() -> startCompression());
    }

    /**
     * After the encode the preview is stopped again and the progress dialog hidden, whatever the
     * result.
     */
    private void compressInBackground(long bitrate, long avgBitrate) {
        compressWithScript(bitrate, avgBitrate);

        stopPreview();
        hideProgressDialog();
    }

    /**
     * Held as one Runnable instance so removeCallbacks can cancel exactly what postDelayed queued.
     */
    private final Runnable refreshBannerTask = this::refreshBanner;

    private void refreshBanner() {
        showBanner(adContainer);
    }

    private void onUnitSelected(String[] arr, DialogInterface dialogInterface, int which) {
        // which indexes the same array the dialog displayed.
        sizeUnit = arr[which];
        updateStrengthText();
    }

    private void onMediaReady() {
        updatePreviewRect();
        updateStrengthText();
        // the surface may have had its size before the info came: the preview starts now
        restartPreview();
    }

    private void startCompression() {
        // Checks run in order: media readiness, feature auth, then score; the size input is read
        // only after they pass.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            toastError(R.string.dkwjcw);
            return;
        }

        if (!hasFeatureAuth("compression_vip")) {
            alertNeedVip();
            return;
        }

        if (scoreNotEnough("compression_score")) {
            // With too little score, the login prompt is shown when isSplashAdAbsent is true, and
            // the score prompt otherwise.
            if (app.isSplashAdAbsent()) {
                alertNeedLogin();
            } else {
                alertNeedScore("compression_score");
            }
            return;
        }

        // 0 is the fallback passed for the input, so it fails the positive check below.
        int targetFileSizeMB = ViewUtils2.getInteger(sizeInput, 0);
        if (targetFileSizeMB <= 0 || StringUtils.isEmpty(sizeUnit)) {
            toastError(R.string.wjdxcw);
            return;
        }

        // unknown units fall back to MB
        long unitToKByte = 1024 * 1024;
        // Despite its name, unitToKByte holds bytes per unit.
        switch (sizeUnit) {
            case "KB":
                unitToKByte = 1024;
                break;
            case "MB":
                unitToKByte = 1024 * 1024;
                break;
            case "GB":
                unitToKByte = 1024 * 1024 * 1024;
                break;
            case "TB":
                // TB needs long arithmetic because 1024⁴ overflows int; the GB value still fits in
                // int.
                unitToKByte = 1024L * 1024 * 1024 * 1024;
                break;
        }
        // Target bytes divided by duration, times 8, gives bits per second; 10 MB over 60 s is
        // 10·1048576/60·8 ≈ 1398101.
        long totalFileSizeBit = (long) (targetFileSizeMB * unitToKByte / mediaInfo.getDurationSecond() * 8.0);
        // Higher strength lowers this value: progress 0 gives 2000, progress 50 gives 1000.
        long avgBitrate = (100 - strengthSeekBar.getProgress()) * 20;

        showProgressDialog();

        // The preview stops before encoding, and the work leaves the UI thread.
        stopPreview();
        ThreadUtils.runInBackground(() -> compressInBackground(totalFileSizeBit, avgBitrate));
    }

    private void showUnitDialog(View view) {
        String[] arr = getResources().getStringArray(R.array.file_size_unit);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dw);
        builder.setItems(arr, (dialogInterface, which) -> onUnitSelected(arr, dialogInterface, which));
        // A null listener means Cancel just dismisses the dialog.
        builder.setNegativeButton(R.string.qx, null);
        builder.create().show();
    }

    /**
     * Fits the first video stream inside the surface, keeping its aspect ratio, and centers it.
     */
    private void updatePreviewRect() {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }

        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        // These locals shadow the fields of the same name.
        int videoWidth = videoInfo.getWidth();
        int videoHeight = videoInfo.getHeight();

        double scaleW = surfaceWidth * 1.0 / videoWidth;
        double scaleH = surfaceHeight * 1.0 / videoHeight;
        // For a 1080×1920 surface and a 1920×1080 video, the scale is min(0.5625, 1.78) = 0.5625,
        // giving 1080×607 at top 656.
        double scale = Math.min(scaleW, scaleH);
        int newWidth = (int) (videoWidth * scale);
        int newHeight = (int) (videoHeight * scale);
        int left = (surfaceWidth - newWidth) / 2;
        int top = (surfaceHeight - newHeight) / 2;
        previewRect.set(left, top, left + newWidth, top + newHeight);
    }
}
