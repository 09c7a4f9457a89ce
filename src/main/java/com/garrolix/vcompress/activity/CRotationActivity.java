/*
 * Lets the user rotate a video by a fixed or custom angle, fill the uncovered area with a blurred
 * copy, a solid colour or a chosen image, preview the result and export it. The source path
 * arrives in the launching intent, MediaPresenter loads its media info and calls back
 * onMediaInfoLoaded, which then replays the current radio selections to compute the output size
 * and start the preview. Every change to angle, background mode, colour, image or blur updates
 * shared fields, calls restartPreview and refreshes the labels; executeScript turns those fields
 * into a play command. Export runs in the background, writes a temporary file, copies it to the
 * output location and saves an ExportRecord.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import analytics.Analytics;

import com.garrolix.media.sdl.SDLActivity;

import callbacks.MediaCallback;

import com.garrolix.libs.android.common.dialog.color.ColorPickerDialog;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import storage.PathUtils;

import image.ImageLoader;

import java.io.File;
import java.util.List;

import logging.Logger;

import app.media.RotatedSizeCalculator;

import app.presenter.MediaPresenter;

import app.presenter.MediaPresenter;

import records.ExportRecord;

import utils.ColorUtils;
import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;

import app.watermark.CustomDegreeDialog;

/**
 * Receives media-info callbacks from MediaPresenter and seek-bar callbacks from the blur slider,
 * and supplies the preview command and player container to SDLActivity.
 */
public class CRotationActivity extends SDLActivity implements MediaCallback, SeekBar.OnSeekBarChangeListener {

    private static final Logger LOG = Logger.getLogger(CRotationActivity.class);

    private RadioGroup degreeGroup = null;
    private RadioGroup bgGroup = null;
    private RadioButton customRadio = null;
    private ViewGroup adContainer = null;
    private TextView positionText = null;
    private TextView paramText = null;
    private AppCompatSeekBar blurSeekBar = null;
    private View blurRadio = null;
    private View colorRadio = null;
    private View imageRadio = null;
    private View colorButton = null;
    private View colorView = null;
    private View okButton = null;
    private TextView imageLabel = null;

    /**
     * Set once from the intent; the activity finishes before anything else runs if it is empty or
     * the file does not exist.
     */
    private String sourcePath = null;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private RectF positionRect = new RectF(0, 0, 0, 0);
    private MediaPresenter recordManager = null;
    private MediaInfo mediaInfo = null;
    private int sourceWidth = 0;
    private int sourceHeight = 0;
    /**
     * Size of the rotated output frame, set by applyRotation; it stays 0 until media info is
     * loaded and an angle is applied, and refreshDisplay does nothing while it is 0.
     */
    private int outWidth = 0;
    private int outHeight = 0;
    /**
     * Offsets passed to the rotation scripts; applyRotation resets them to 0 for right angles and
     * leaves them as they are for other angles.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Blur strength passed twice to the blur scripts; onStopTrackingTouch sets it to the slider
     * progress divided by 10.
     */
    private float blurRadius = 5f;
    private int bgColor = Color.BLACK;
    private int rotationAngle = 0;
    private String bgImagePath = null;
    // 1=模糊背景, 2=纯色背景, 3=图片背景
    private int bgMode = 1;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_rotation);
        super.onActivityCreated(savedInstanceState);
        initToolbar();
        setTitle(R.string.spxz);

        adContainer = getView(R.id.ll_ad);
        degreeGroup = getView(R.id.rg_degree);
        bgGroup = getView(R.id.rg_bg);
        customRadio = getView(R.id.rb_zdy);
        positionText = getView(R.id.tv_postion);
        blurSeekBar = getView(R.id.acsb_blur);
        blurRadio = getView(R.id.rb_blur);
        colorRadio = getView(R.id.rb_color);
        imageRadio = getView(R.id.rb_image);
        paramText = getView(R.id.tv_param);
        colorButton = getView(R.id.btn_color);
        colorView = getView(R.id.v_color);
        imageLabel = getView(R.id.btn_image);
        okButton = getView(R.id.btn_ok);

        Intent intent = getIntent();
        // The rest of the screen relies on this path, so a missing or deleted file ends the
        // activity before any listener or presenter is created.
        sourcePath = intent.getStringExtra("KVFP");
        if (StringUtils.isEmpty(sourcePath) || !new File(sourcePath).exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        degreeGroup.setOnCheckedChangeListener(this::onDegreeChanged);
        bgGroup.setOnCheckedChangeListener(this::onBgModeChanged);
        colorButton.setOnClickListener(this::onColorButtonClick);
        imageLabel.setOnClickListener(this::onImageButtonClick);
        customRadio.setOnClickListener(this::onDegreeButtonClick);
        okButton.setOnClickListener(this::onOkButtonClick);
        blurSeekBar.setOnSeekBarChangeListener(this);

        // loadFileInfo reports back through onMediaInfoLoaded; until then mediaInfo is null and
        // the preview and export guards reject every action.
        recordManager = new MediaPresenter(getApp(), this);
        recordManager.loadFileInfo(sourcePath);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing any pending task before posting keeps repeated resumes from queuing more than
        // one banner request; the banner appears 2000 ms after resume unless the activity pauses
        // first.
        adContainer.removeCallbacks(showAdBannerTask);
        adContainer.postDelayed(showAdBannerTask, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adContainer.removeCallbacks(showAdBannerTask);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stores the player surface size, which the preview, export and display-rect code all require
     * to be positive, then recomputes the fit rectangle on the UI thread.
     */
    @Override
    public void onSurfaceViewSizeChanged(int width, int height) {
        super.onSurfaceViewSizeChanged(width, height);
        this.viewHeight = height;
        this.viewWidth = width;
        this.runOnSafeUiThread(this::updateDisplayRect);
    }

    private void refreshDisplay() {
        // Needs both the output size (from applyRotation) and the view size (from the surface
        // callback); before both are known the labels stay untouched.
        if (outWidth <= 0 || outHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) return;
        positionText.setText(getString(R.string.jdkdgd, rotationAngle, outWidth, sourceWidth, outHeight, sourceHeight));
        // 重置背景UI
        colorButton.setVisibility(View.GONE);
        blurSeekBar.setVisibility(View.GONE);
        imageLabel.setVisibility(View.GONE);

        // Only the control for the current background mode is made visible again; in blur mode the
        // label shows the raw slider progress followed by a percent sign.
        switch (bgMode) {
            case 1:
                paramText.setText(getString(R.string.mhd) + "(" + blurSeekBar.getProgress() + "%)");
                blurSeekBar.setVisibility(View.VISIBLE);
                break;
            case 2:
                paramText.setText(R.string.ys);
                colorButton.setVisibility(View.VISIBLE);
                colorView.setBackgroundColor(bgColor);
                break;
            case 3:
                paramText.setText(R.string.tp);
                imageLabel.setVisibility(View.VISIBLE);
                if (StringUtils.isEmpty(bgImagePath)) {
                    imageLabel.setText(R.string.xztp);
                } else {
                    imageLabel.setText(new File(bgImagePath).getName());
                }
                break;
        }
    }

    /**
     * Maps the fixed-angle radio buttons to degrees; any other id, including the custom button or
     * -1 for no selection, returns without changing the rotation.
     */
    private void onDegreeChanged(RadioGroup group, int checkedId) {
        int angle = 0;
        if (checkedId == R.id.rb_0) angle = 0;
        else if (checkedId == R.id.rb_90) angle = 90;
        else if (checkedId == R.id.rb_180) angle = 180;
        else if (checkedId == R.id.rb_270) angle = 270;
        else return;
        applyRotation(angle);
    }

    private void onBgModeChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb_blur) {
            bgMode = 1;
        } else if (checkedId == R.id.rb_color) {
            bgMode = 2;
        } else if (checkedId == R.id.rb_image) {
            bgMode = 3;
            // Choosing image mode with no image yet opens the picker at once; the preview restarts
            // before the pick returns, and until an image is chosen executeScript falls back to a
            // black background.
            if (StringUtils.isEmpty(bgImagePath)) {
                pickImageFile();
            }
        }
        restartPreview();
        refreshDisplay();
    }

    private void onColorButtonClick(View v) {
        showColorDialog();
    }

    private void onImageButtonClick(View v) {
        pickImageFile();
    }

    private void onDegreeButtonClick(View v) {
        showRotationDialog();
    }

    /**
     * Export is started through the version-safe UI runner, and startExport then moves the heavy
     * work to a background thread.
     */
    private void onOkButtonClick(View v) {
        runOnVersionSafeUiThread(this::startExport);
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
        // Rejects files without a positive duration or without a video stream, and below that a
        // first video stream with a non-positive size, finishing the activity in either case.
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
        // mediaInfo is assigned only after validation, so the guards that test it for null also
        // imply a usable width and height.
        this.runOnSafeUiThread(this::syncRadioState);
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> list) {
        // not used
    }

    @Override
    public void onFormatsLoaded(List<Format> list) {
        // not used
    }

    private void startExport() {
        if (mediaInfo == null ||
                mediaInfo.getDurationSecond() <= 0 ||
                mediaInfo.getVideos().size() <= 0 ||
                viewWidth <= 0 ||
                viewHeight <= 0) {
            toastError(R.string.dkwjcw);
            return;
        }
        // Export needs the feature permission first; with it, missing score leads to a login
        // prompt or a score prompt, and image mode also needs an image before any work starts.
        if (hasFeatureAuth("rotation_vip")) {
            if (scoreNotEnough("rotation_score")) {
                if (app.isNotLoggedIn()) {
                    alertNeedLogin();
                } else {
                    alertNeedScore("rotation_score");
                }
                return;
            }
            if (bgMode == 3 && StringUtils.isEmpty(bgImagePath)) {
                toastError(R.string.qxzbjtp);
                return;
            }
            // The progress dialog and the stopped preview are in place before the background
            // thread starts, and exportInBackground stops the preview again and hides the dialog
            // after the export returns, even on its early returns.
            showProgressDialog();
            stopPreview();
            ThreadUtils.runInBackground(this::exportInBackground);
        } else {
            alertNeedVip();
        }
    }

    private void exportInBackground() {
        exportRotatedVideo();
        stopPreview();
        hideProgressDialog();
    }

    /**
     * Replays whatever radio buttons are already checked so the output size, background mode,
     * preview and labels match the UI once media info exists; both calls end in restartPreview.
     */
    private void syncRadioState() {
        updateDisplayRect();
        onDegreeChanged(degreeGroup, degreeGroup.getCheckedRadioButtonId());
        onBgModeChanged(bgGroup, bgGroup.getCheckedRadioButtonId());
    }

    private final Runnable showAdBannerTask = this::showAdBanner;

    private void showAdBanner() {
        showBanner(adContainer);
    }

    @Override
    protected ViewGroup getPlayerViewGroup() {
        return (ViewGroup) getView(R.id.fl_players);
    }

    @Override
    protected void executeScript() {
        LOG.debug("executeScript");
        // Skips building a command until media info and the surface size exist, and once the
        // activity is finishing.
        if (mediaInfo != null &&
                mediaInfo.getVideos().size() > 0 &&
                viewWidth > 0 &&
                viewHeight > 0 &&
                !isFinished) {
            // Scripts receive the angle in radians, for example 90 degrees gives about 1.5708.
            double angleRad = rotationAngle * (Math.PI / 180.0);
            String cmd;
            StringBuilder sb = new StringBuilder();
            // Each background mode fills a preview template with the source path, the background
            // input (blur radius twice, a hex colour or an image path), the output size, the
            // angle, the output size again and the offsets.
            switch (bgMode) {
                case 1:
                    cmd = StringUtils.format(PathUtils.getScript("rotation_script_3"),
                            sourcePath, outWidth, outHeight, blurRadius, blurRadius,
                            angleRad, outWidth, outHeight, offsetX, offsetY);
                    break;
                case 2:
                    cmd = StringUtils.format(PathUtils.getScript("rotation_script_1"),
                            sourcePath, ColorUtils.toHex(bgColor), outWidth, outHeight,
                            angleRad, outWidth, outHeight, offsetX, offsetY);
                    break;
                case 3:
                    // Without a chosen image, image mode previews with the solid-colour template
                    // and the fixed hex "000000".
                    if (StringUtils.isEmpty(bgImagePath)) {
                        cmd = StringUtils.format(PathUtils.getScript("rotation_script_1"),
                                sourcePath, "000000", outWidth, outHeight,
                                angleRad, outWidth, outHeight, offsetX, offsetY);
                    } else {
                        cmd = StringUtils.format(PathUtils.getScript("rotation_script_2"),
                                sourcePath, bgImagePath, outWidth, outHeight,
                                angleRad, outWidth, outHeight, offsetX, offsetY);
                    }
                    break;
                default:
                    cmd = StringUtils.format(PathUtils.getScript("play_script_1"), sourcePath);
            }
            sb.append(cmd);
            // For a right-angle rotation, including 0, the command built above is dropped and
            // replaced by a template that takes only the source, angle and output size.
            if (rotationAngle % 90 == 0) {
                String script7 = PathUtils.getScript("rotation_script_8");
                sb = new StringBuilder();
                sb.append(StringUtils.format(script7, sourcePath, angleRad, outWidth, outHeight));
            }
            LOG.debug("cmd = " + sb);
            // The finished command is encrypted before MediaTools receives it for playback.
            MediaTools.play(CryptoUtils.encryptString(sb.toString()), this);
        }
    }

    private void showColorDialog() {
        ColorPickerDialog.showPicker(this, bgColor, false, this::onColorPicked);
    }

    /**
     * A cancelled picker keeps the old colour and restarts nothing.
     */
    private void onColorPicked(boolean okPressed, int newColor, String s, ColorPickerDialog dialog) {
        if (okPressed) {
            bgColor = newColor;
            restartPreview();
            refreshDisplay();
        }
    }

    private void pickImageFile() {
        pickFiles(FileUtils.IMAGE_EXTENSIONS, 1);
    }

    @Override
    public void onFilePickResult(boolean pickSuccess, String[] filePaths) {
        if (pickSuccess) {
            // Only the first picked path is used; the label refresh is posted to the UI thread and
            // the preview restarts with the new image.
            bgImagePath = filePaths[0];
            this.runOnSafeUiThread(this::refreshDisplay);
            restartPreview();
        }
    }

    private void showRotationDialog() {
        new CustomDegreeDialog(this, rotationAngle, this::applyRotation).show();
    }

    private void applyRotation(int angle) {
        // For example 450 becomes 90, which swaps width and height, so a 1920x1080 source gives a
        // 1080x1920 output.
        rotationAngle = angle % 360;
        if (rotationAngle == 0 || rotationAngle == 180) {
            outWidth = sourceWidth;
            outHeight = sourceHeight;
            offsetX = 0;
            offsetY = 0;
        } else if (rotationAngle == 90 || rotationAngle == 270) {
            outWidth = sourceHeight;
            outHeight = sourceWidth;
            offsetX = 0;
            offsetY = 0;
        } else {
            // Other angles get their output size from RotatedSizeCalculator, and the offsets keep
            // their previous values.
            ImageLoader.ThumbnailSize size = RotatedSizeCalculator.computeRotatedSize(sourceWidth, sourceHeight, rotationAngle);
            outWidth = size.getWidth();
            outHeight = size.getHeight();
        }
        restartPreview();
        refreshDisplay();
    }

    private void updateDisplayRect() {
        if (mediaInfo == null ||
                mediaInfo.getDurationSecond() <= 0 ||
                mediaInfo.getVideos().size() <= 0 ||
                viewWidth <= 0 ||
                viewHeight <= 0) {
            return;
        }
        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int videoW = videoInfo.getWidth();
        int videoH = videoInfo.getHeight();
        // Fits the video inside the surface while keeping its aspect ratio; for a 1080x1920
        // surface and a 1920x1080 video the scale is min(0.5625, 1.78) = 0.5625, giving 1080x607
        // at y offset 656.
        double scaleX = (viewWidth * 1.0) / videoW;
        double scaleY = (viewHeight * 1.0) / videoH;
        double scale = Math.min(scaleX, scaleY);
        int fitW = (int) (videoW * scale);
        int fitH = (int) (videoH * scale);
        // These locals only feed positionRect; the offsetX and offsetY fields used by the scripts
        // are not changed here.
        int offsetX = (viewWidth - fitW) / 2;
        int offsetY = (viewHeight - fitH) / 2;
        positionRect.set(offsetX, offsetY, offsetX + fitW, offsetY + fitH);
    }

    private void exportRotatedVideo() {
        Analytics.getInstance().logEvent(getApp(), "point_0030");
        // The tag is built from a localized string with spaces turned into underscores and
        // lower-cased, and names both the temporary and the output file.
        String tag = getString(R.string.spxz).replace(" ", "_").toLowerCase().trim();
        File sourceFile = new File(sourcePath);
        File tempFile = PathUtils.getTempFile(getApp(), sourceFile, "_" + tag, null);

        String cmd;
        StringBuilder cmdBuilder = new StringBuilder();
        double angleRad = rotationAngle * (Math.PI / 180.0);
        // Export templates take the same arguments as the preview ones plus the temporary output
        // path at the end.
        switch (bgMode) {
            case 1:
                cmd = StringUtils.format(PathUtils.getScript("rotation_script_6"),
                        sourcePath, outWidth, outHeight, blurRadius, blurRadius,
                        angleRad, outWidth, outHeight, offsetX, offsetY, tempFile.getAbsolutePath());
                break;
            case 2:
                cmd = StringUtils.format(PathUtils.getScript("rotation_script_4"),
                        sourcePath, ColorUtils.toHex(bgColor), outWidth, outHeight,
                        angleRad, outWidth, outHeight, offsetX, offsetY, tempFile.getAbsolutePath());
                break;
            case 3:
                // Re-checked here because the background thread may run after the mode or image
                // changed; an early return still lets exportInBackground hide the dialog.
                if (StringUtils.isEmpty(bgImagePath)) {
                    toastError(R.string.qxzbjtp);
                    return;
                }
                cmd = StringUtils.format(PathUtils.getScript("rotation_script_5"),
                        sourcePath, bgImagePath, outWidth, outHeight,
                        angleRad, outWidth, outHeight, offsetX, offsetY, tempFile.getAbsolutePath());
                break;
            default:
                toastError(R.string.lib_common_cscw);
                return;
        }
        cmdBuilder.append(cmd);

        // As in preview, right angles switch to a single rotate template with the temporary path
        // appended.
        if (rotationAngle % 90 == 0) {
            String script7 = PathUtils.getScript("rotation_script_7");
            cmdBuilder = new StringBuilder();
            cmdBuilder.append(StringUtils.format(script7, sourcePath, angleRad, outWidth, outHeight, tempFile.getAbsolutePath()));
        }

        double totalDuration = mediaInfo.getDurationSecond();
        LOG.debug(cmdBuilder.toString());

        // The returned flag decides success; the listener never asks to stop and only turns
        // processed seconds into a progress message.
        boolean processOk = MediaTools.processVideo(CBaseActivity.encryptCmd(cmdBuilder.toString()), new OnProcessingListener() {
            @Override
            public void onProcessBegin(String commandId) {
            }

            @Override
            public boolean wantToStop(String commandId) {
                return false;
            }

            @Override
            public void onProcessUpdated(String commandId, double processScond) {
                // Progress is processed seconds over total duration, for example 30 s of 120 s
                // gives 25.00%, clamped to the 0 to 100 range.
                double progress = processScond * 100.f / totalDuration;
                if (progress > 100) {
                    progress = 100;
                }
                if (progress < 0) {
                    progress = 0;
                }
                String progressText = StringUtils.format("%.2f%%", progress);
                showProgressDialog(getString(R.string.ywc, progressText));
            }

            @Override
            public void onProcessEnd(String commandId, boolean success, String reason) {
            }
        });

        File outputFile = null;
        // The result reaches the output location only by copying the temporary file; if the copy
        // fails, both the temporary file and any partial output are deleted.
        if (processOk) {
            outputFile = PathUtils.getOutputFile(getApp(), sourceFile.getName(), "_" + tag, null);
            processOk = FileUtils.copyFile(tempFile, outputFile);
            if (!processOk) {
                if (tempFile.exists()) tempFile.delete();
                if (outputFile.exists()) outputFile.delete();
            }
        }

        // On success the export is recorded with type 8, the feature score is deducted and a
        // snackbar offers an action that closes the screen.
        if (processOk) {
            Analytics.getInstance().logEvent(getApp(), "point_0031");
            ExportRecord record = new ExportRecord();
            record.setType(8);
            record.setFile(outputFile);
            record.setCreateTime(System.currentTimeMillis());
            recordManager.saveResult(record);
            asyncDeductFeatureScore("rotation_score", getString(R.string.spxz));
            this.toastSnackAction(
                    getContentRootView(),
                    R.string.clwc,
                    R.string.ckjl,
                    this::finishAfterSave
            );
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0032");
            alert(R.string.ts, R.string.clsb, R.string.qd, this::onSaveFailedConfirm);
        }
        // The temporary file is removed after both outcomes, since only the copied output is kept.
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
    }

    private void finishAfterSave(View v) {
        finish();
    }

    /**
     * Dismissing the failure alert restarts the preview that startExport stopped.
     */
    private void onSaveFailedConfirm(DialogInterface dialog, int which) {
        restartPreview();
    }

    /**
     * Only refreshes the label while dragging; the preview is rebuilt once the touch ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        refreshDisplay();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The blur radius is the slider progress divided by 10, for example progress 50 gives 5.0,
        // matching the initial radius.
        blurRadius = seekBar.getProgress() / 10.0f;
        restartPreview();
    }
}
