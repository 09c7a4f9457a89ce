/*
 * Pads a video to a chosen aspect ratio and fills the added area with a blurred copy, a solid
 * color or a picked image, previewing through the inherited player and then exporting.
 * onActivityCreated checks the source path, builds the ratio buttons and asks the presenter for
 * media info; onMediaInfoLoaded keeps the first video stream's size and applies the checked ratio
 * and background. The ratio choice sets outputWidth and outputHeight, the background choice sets
 * bgMode, and both feed the scripts formatted in executeScript for preview and in exportVideo for
 * export. Export runs on a background thread, writes a temp file, moves it to the output location
 * and saves an ExportRecord through the presenter.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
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

import com.garrolix.libs.android.common.dialog.color.ColorPickerDialog;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import logging.Logger;
import common.ViewUtils2;

import app.watermark.CustomResolutionDialog;

import storage.PathUtils;

import java.io.File;
import java.util.List;

import contract.FlipController;

import app.presenter.MediaPresenter;

import records.ExportRecord;

import utils.ColorUtils;
import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;

import callbacks.MediaCallback;

public class CAspectRatioActivity extends SDLActivity implements MediaCallback, SeekBar.OnSeekBarChangeListener {
    private final static Logger LOG = Logger.getLogger(CAspectRatioActivity.class);
    private RadioGroup ratioGroup = null;
    private RadioGroup backgroundGroup = null;
    private ViewGroup adContainer = null;
    private TextView positionText = null;
    private TextView paramText = null;
    private AppCompatSeekBar blurSeekBar = null;
    private View blurButton = null;
    private View colorRadio = null;
    private View imageRadio = null;
    private View colorPickButton = null;
    private View colorPreview = null;
    private TextView imageButtonText = null;
    private View okButton = null;
    private String sourcePath = null;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Letterboxed area of the video inside the player surface, recomputed by computeDisplayRect
     * whenever the surface size or media info changes.
     */
    private RectF displayRect = new RectF(0, 0, 0, 0);
    private FlipController presenter = null;
    private MediaInfo mediaInfo = null;
    private int sourceWidth = 0;
    private int sourceHeight = 0;
    /**
     * Padded frame size; the source is centered in it with offsets (output - source) / 2, e.g.
     * 1920x1080 inside 1920x1440 gives x 0, y 180.
     */
    private int outputWidth = 0;
    private int outputHeight = 0;
    /**
     * Set from the seek bar as progress / 10 when the drag ends, e.g. progress 35 gives 3.5.
     */
    private float blurRadius = 5f;
    /**
     * Opaque black in ARGB, the color used until the picker returns another one.
     */
    private int bgColor = 0xFF000000;
    private String bgImagePath = null;
    /**
     * Only onBackgroundChecked changes this; a checked id matching none of the three buttons
     * leaves the previous mode in place.
     */
    private int bgMode = 1;  // 1=blur, 2=color, 3=image

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_aspect_ratio);
        super.onActivityCreated(savedInstanceState);

        initToolbar();
        setTitle(R.string.hmbl);

        ratioGroup = getView(R.id.rg_ratio);
        backgroundGroup = getView(R.id.rg_bg);
        adContainer = getView(R.id.ll_ad);
        positionText = getView(R.id.tv_postion);
        blurSeekBar = getView(R.id.acsb_blur);
        blurButton = getView(R.id.rb_blur);
        colorRadio = getView(R.id.rb_color);
        imageRadio = getView(R.id.rb_image);
        paramText = getView(R.id.tv_param);
        colorPickButton = getView(R.id.btn_color);
        colorPreview = getView(R.id.v_color);
        imageButtonText = getView(R.id.btn_image);
        okButton = getView(R.id.btn_ok);

        // A missing path or a file that no longer exists ends the screen before any listener is
        // bound or the presenter is created.
        sourcePath = getIntent().getStringExtra("KVFP");
        if (StringUtils.isEmpty(sourcePath) || !new File(sourcePath).exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        ratioGroup.setOnCheckedChangeListener(this::onRatioChecked);
        backgroundGroup.setOnCheckedChangeListener(this::onBackgroundChecked);
        colorPickButton.setOnClickListener(this::onColorButtonClick);
        imageButtonText.setOnClickListener(this::onImageButtonClick);
        okButton.setOnClickListener(this::onOkClick);
        blurSeekBar.setOnSeekBarChangeListener(this);

        // Built before media info loads so that applySelectedOptions later finds the first ratio
        // already checked.
        populateRatioOptions();

        // Results come back through the MediaCallback methods below, mainly onMediaInfoLoaded.
        presenter = new MediaPresenter(getApp(), this);
        presenter.loadFileInfo(sourcePath);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps repeated resumes from queuing the banner twice; onPause cancels a
        // pending post.
        adContainer.removeCallbacks(showBannerAdTask);
        adContainer.postDelayed(showBannerAdTask, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adContainer.removeCallbacks(showBannerAdTask);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected ViewGroup getPlayerViewGroup() {
        return getView(R.id.fl_players);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Refreshes the percentage label on every move, while the blur radius and preview change
        // only on release.
        updateBackgroundUi();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        blurRadius = seekBar.getProgress() / 10.0f;
        // Restarting once per drag avoids rebuilding the preview for every intermediate value.
        restartPreview();
    }

    @Override
    public void onSurfaceViewSizeChanged(final int width, final int height) {
        super.onSurfaceViewSizeChanged(width, height);
        // These sizes gate executeScript, updateBackgroundUi and startExport, which all do nothing
        // or fail until the surface has a size.
        viewHeight = height;
        viewWidth = width;
        runOnSafeUiThread(this::computeDisplayRect);
    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
        // Rejects missing info, zero duration or a file without a video stream.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }

        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        sourceWidth = videoInfo.getWidth();
        sourceHeight = videoInfo.getHeight();

        // A zero side would make the source ratio in onRatioChecked infinite or NaN.
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }

        this.mediaInfo = mediaInfo;
        // Runs on the UI thread because it reads and drives the radio groups.
        runOnSafeUiThread(this::applySelectedOptions);
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> mediaInfoList) {
    }

    @Override
    protected void executeScript() {
        LOG.debug("executeScript");

        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0 || isFinished) {
            return;
        }

        StringBuilder cmd = new StringBuilder();
        String script;
        switch (bgMode) {
            case 1:
                script = PathUtils.getScript("aspect_ratio_script_3");
                // The blur script takes blurRadius twice, followed by the centering offsets.
                cmd.append(StringUtils.format(script,
                        sourcePath,
                        outputWidth,
                        outputHeight,
                        blurRadius,
                        blurRadius,
                        (outputWidth - sourceWidth) / 2,
                        (outputHeight - sourceHeight) / 2
                ));
                break;
            case 2:
                // The color script takes the color as hex text rather than the int.
                String colorValue = ColorUtils.toHex(bgColor);
                script = PathUtils.getScript("aspect_ratio_script_1");
                cmd.append(StringUtils.format(script,
                        sourcePath,
                        colorValue,
                        outputWidth,
                        outputHeight,
                        (outputWidth - sourceWidth) / 2,
                        (outputHeight - sourceHeight) / 2
                ));
                break;
            case 3:
                if (StringUtils.isEmpty(bgImagePath)) {
                    // With no background image chosen yet, the plain playback script is used so
                    // the preview still shows the source.
                    cmd.append(StringUtils.format(PathUtils.getScript("play_script_1"), sourcePath));
                } else {
                    script = PathUtils.getScript("aspect_ratio_script_2");
                    cmd.append(StringUtils.format(script,
                            sourcePath,
                            bgImagePath,
                            outputWidth,
                            outputHeight,
                            (outputWidth - sourceWidth) / 2,
                            (outputHeight - sourceHeight) / 2
                    ));
                }
                break;
            default:
                cmd.append(StringUtils.format(PathUtils.getScript("play_script_1"), sourcePath));
        }

        LOG.debug("cmd = " + cmd);
        // The command text is encrypted before it is handed to the player.
        MediaTools.play(CryptoUtils.encryptString(cmd.toString()), this);
    }

    /**
     * Adds one button per ratio entry plus a trailing custom button; the values array must have at
     * least as many entries as the names array.
     */
    private void populateRatioOptions() {
        ratioGroup.removeAllViews();
        String[] names = getResources().getStringArray(R.array.aspect_ratio_names);
        String[] values = getResources().getStringArray(R.array.aspect_ratio_values);

        // Entry 0 is skipped, and the first added button (index 1) starts checked.
        for (int i = 1; i < names.length; i++) {
            RadioButton ratioButton = (RadioButton) getLayoutInflater().inflate(R.layout.activity_aspect_ratio_item, ratioGroup, false);
            ratioButton.setText(names[i]);
            ratioButton.setChecked(i == 1);
            double ratio = Double.parseDouble(values[i]);
            // The parsed ratio rides in the tag, where onRatioChecked reads it back as a Double.
            ratioButton.setTag(ratio);
            // Generated ids let the RadioGroup track the checked button, since inflated items
            // would otherwise share the layout's id.
            ratioButton.setId(View.generateViewId());
            ratioGroup.addView(ratioButton);
        }

        RadioButton customButton = (RadioButton) getLayoutInflater().inflate(R.layout.activity_aspect_ratio_item, ratioGroup, false);
        customButton.setText(R.string.zdy);
        // A null tag makes onRatioChecked ignore this button; its size comes from the dialog
        // opened on click.
        customButton.setTag(null);
        customButton.setOnClickListener(this::onCustomRatioClick);
        customButton.setId(View.generateViewId());
        ratioGroup.addView(customButton);
    }

    /**
     * Fits the video inside the surface keeping its ratio and centers it; e.g. surface 1080x1920
     * and video 1920x1080 give scale 0.5625, a 1080x607 area, top 656.
     */
    private void computeDisplayRect() {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int videoWidth = videoInfo.getWidth();
        int videoHeight = videoInfo.getHeight();

        double scale = Math.min(viewWidth * 1.0 / videoWidth, viewHeight * 1.0 / videoHeight);
        int displayWidth = (int) (videoWidth * scale);
        int displayHeight = (int) (videoHeight * scale);
        int left = (viewWidth - displayWidth) / 2;
        int top = (viewHeight - displayHeight) / 2;

        displayRect.set(left, top, left + displayWidth, top + displayHeight);
    }

    /**
     * Order matters: the rect first, then the ratio, which sets the output size, then the
     * background, which reads bgMode for the preview.
     */
    private void applySelectedOptions() {
        computeDisplayRect();
        onRatioChecked(ratioGroup, ratioGroup.getCheckedRadioButtonId());
        onBackgroundChecked(backgroundGroup, backgroundGroup.getCheckedRadioButtonId());
    }

    /**
     * Keeps the source side that already fits and extends the other: a ratio wider than the source
     * keeps the height and widens, otherwise it keeps the width and grows the height.
     */
    private void onRatioChecked(RadioGroup group, int checkedId) {
        RadioButton radioButton = ViewUtils2.findChildById(group, checkedId);
        if (radioButton == null || radioButton.getTag() == null) {
            return;
        }

        double ratio = (double) radioButton.getTag();
        double visualRatio = sourceWidth * 1.0 / sourceHeight;
        // output sizes are rounded up to even numbers
        if (ratio > visualRatio) {
            outputHeight = sourceHeight;
            // Truncated before the even check, e.g. height 1080 at ratio 2.0 gives width 2160.
            outputWidth = (int) (sourceHeight * ratio);
            if (outputWidth % 2 != 0) {
                outputWidth++;
            }
            if (sourceHeight % 2 != 0) {
                outputHeight = sourceHeight + 1;
            }
        } else {
            outputWidth = sourceWidth;
            // E.g. source 1279x720 at ratio 1.0 gives height 1279 here, and both sides then become
            // 1280, so the centering offset rounds down to 0.
            outputHeight = (int) (sourceWidth / ratio);
            if (sourceWidth % 2 != 0) {
                outputWidth = sourceWidth + 1;
            }
            if (outputHeight % 2 != 0) {
                outputHeight++;
            }
        }
        restartPreview();
        updateBackgroundUi();
    }

    private void onBackgroundChecked(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb_blur) {
            bgMode = 1;
        } else if (checkedId == R.id.rb_color) {
            bgMode = 2;
        } else if (checkedId == R.id.rb_image) {
            bgMode = 3;
            // Choosing image mode with no image yet opens the picker right away; the preview
            // meanwhile falls back to plain playback.
            if (StringUtils.isEmpty(bgImagePath)) {
                pickImage();
            }
        }
        restartPreview();
        updateBackgroundUi();
    }

    private void updateBackgroundUi() {
        // Skips until the surface has a size, since the labels describe a preview that cannot run
        // yet.
        if (outputWidth < 0 || outputHeight < 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        positionText.setText(getString(R.string.ccxx, outputWidth, sourceWidth, outputHeight, sourceHeight));
        // Hides all three option controls, then the switch shows only the one for the current
        // mode.
        colorPickButton.setVisibility(View.GONE);
        blurSeekBar.setVisibility(View.GONE);
        imageButtonText.setVisibility(View.GONE);

        switch (bgMode) {
            case 1:
                // The label shows the raw seek bar progress as a percent, not the divided blur
                // radius.
                paramText.setText(getString(R.string.mhd) + "(" + blurSeekBar.getProgress() + "%)");
                blurSeekBar.setVisibility(View.VISIBLE);
                break;
            case 2:
                paramText.setText(R.string.ys);
                colorPickButton.setVisibility(View.VISIBLE);
                colorPreview.setBackgroundColor(bgColor);
                break;
            case 3:
                paramText.setText(R.string.tp);
                imageButtonText.setVisibility(View.VISIBLE);
                if (StringUtils.isEmpty(bgImagePath)) {
                    imageButtonText.setText(R.string.xztp);
                } else {
                    imageButtonText.setText(new File(bgImagePath).getName());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in order: media and surface, feature permission, score (asking for login first
     * when signed out), then a chosen image for image mode. Only then does it show progress, stop
     * the preview and export off the UI thread.
     */
    private void startExport() {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            toastError(R.string.dkwjcw);
            return;
        }

        if (!hasFeatureAuth("aspect_ratio_vip")) {
            alertNeedVip();
            return;
        }

        if (scoreNotEnough("aspect_ratio_score")) {
            if (app.isNotLoggedIn()) {
                alertNeedLogin();
                return;
            }
            alertNeedScore("aspect_ratio_score");
            return;
        }

        if (bgMode == 3 && StringUtils.isEmpty(bgImagePath)) {
            toastError(R.string.qxzbjtp);
            return;
        }

        showProgressDialog();
        stopPreview();
        ThreadUtils.runInBackground(this::exportInBackground);
    }

    /**
     * Stops the preview again and hides the dialog whatever the export outcome.
     */
    private void exportInBackground() {
        exportVideo();
        stopPreview();
        hideProgressDialog();
    }

    private void exportVideo() {
        Analytics.getInstance().logEvent(getApp(), "point_0024");

        // The output name suffix comes from the title string, with spaces turned into underscores
        // and lower-cased.
        String suffix = getString(R.string.hmbl).replace(" ", "_").toLowerCase().trim();
        File originFile = new File(sourcePath);
        File dstTempFile = PathUtils.getTempFile(getApp(), originFile, "_" + suffix, null);
        StringBuilder cmd = new StringBuilder();
        String script;

        switch (bgMode) {
            case 1:
                // The export scripts take the same arguments as the preview ones plus the temp
                // destination path.
                script = PathUtils.getScript("aspect_ratio_script_6");
                cmd.append(StringUtils.format(script,
                        sourcePath,
                        outputWidth,
                        outputHeight,
                        blurRadius,
                        blurRadius,
                        (outputWidth - sourceWidth) / 2,
                        (outputHeight - sourceHeight) / 2,
                        dstTempFile.getAbsolutePath()
                ));
                break;
            case 2:
                String colorValue = ColorUtils.toHex(bgColor);
                script = PathUtils.getScript("aspect_ratio_script_4");
                cmd.append(StringUtils.format(script,
                        sourcePath,
                        colorValue,
                        outputWidth,
                        outputHeight,
                        (outputWidth - sourceWidth) / 2,
                        (outputHeight - sourceHeight) / 2,
                        dstTempFile.getAbsolutePath()
                ));
                break;
            case 3:
                // Repeats the startExport check because bgImagePath may change between the check
                // and this background run.
                if (StringUtils.isEmpty(bgImagePath)) {
                    toastError(R.string.qxzbjtp);
                    return;
                }
                script = PathUtils.getScript("aspect_ratio_script_5");
                cmd.append(StringUtils.format(script,
                        sourcePath,
                        bgImagePath,
                        outputWidth,
                        outputHeight,
                        (outputWidth - sourceWidth) / 2,
                        (outputHeight - sourceHeight) / 2,
                        dstTempFile.getAbsolutePath()
                ));
                break;
            default:
                toastError(R.string.lib_common_cscw);
                return;
        }

        double durationSecond = mediaInfo.getDurationSecond();
        LOG.debug(cmd.toString());

        // Blocks this background thread until processing ends; the returned flag says whether it
        // succeeded.
        boolean success = MediaTools.processVideo(CBaseActivity.encryptCmd(cmd.toString()), new OnProcessingListener() {
            @Override
            public void onProcessBegin(String eventId) {
            }

            @Override
            public void onProcessUpdated(String eventId, double seconds) {
                // Turns processed seconds into a percent clamped to 0..100, e.g. 30 of 120 seconds
                // shows "25.00%".
                double progress = seconds * 100 / durationSecond;
                if (progress > 100.0) {
                    progress = 100.0;
                }
                if (progress < 0) {
                    progress = 0;
                }

                String msg = StringUtils.format("%.2f%%", progress);
                showProgressDialog(getString(R.string.ywc, msg));
            }

            @Override
            public boolean wantToStop(String eventId) {
                // Always false, so a running export is never cancelled from here.
                return false;
            }

            @Override
            public void onProcessEnd(String eventId, boolean cancel, String errText) {
            }
        });

        File dstFile = null;
        if (success) {
            // The finished temp file is moved to the output location; if the move fails, both
            // copies are deleted so no partial file remains.
            dstFile = PathUtils.getOutputFile(getApp(), originFile.getName(), "_" + suffix, null);
            success = FileUtils.moveFile(dstTempFile, dstFile);
            if (!success) {
                if (dstTempFile.exists()) {
                    dstTempFile.delete();
                }
                if (dstFile.exists()) {
                    dstFile.delete();
                }
            }
        }

        if (success) {
            Analytics.getInstance().logEvent(getApp(), "point_0025");
            ExportRecord exportRecord = new ExportRecord();
            // Type 6 tags the record for this feature in the saved export list.
            exportRecord.setType(6);
            exportRecord.setFile(dstFile);
            exportRecord.setCreateTime(System.currentTimeMillis());
            presenter.saveResult(exportRecord);
            // Score is deducted only after a successful move, and asynchronously.
            asyncDeductFeatureScore("aspect_ratio_score", getString(R.string.hmbl));
            toastSnackAction(getContentRootView(), R.string.clwc, R.string.ckjl, this::onResultCloseClick);
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0026");
            // Dismissing the failure alert restarts the preview that startExport stopped.
            alert(R.string.ts, R.string.clsb, R.string.qd, this::onAlertOkClicked);
        }

        // Removes any leftover temp file on every path that reaches here.
        if (dstTempFile != null && dstTempFile.exists()) {
            dstTempFile.delete();
        }
    }

    private void onAlertOkClicked(DialogInterface dialogInterface, int i) {
        restartPreview();
    }

    private void onResultCloseClick(View view) {
        finish();
    }

    private void onCustomRatioClick(View view) {
        showSizeDialog();
    }

    private void onColorButtonClick(View view) {
        showColorPicker();
    }

    private void onImageButtonClick(View view) {
        pickImage();
    }

    private void onOkClick(View view) {
        // startExport touches views and dialogs, so it is posted to the UI thread.
        runOnVersionSafeUiThread(this::startExport);
    }

    /**
     * One shared Runnable lets removeCallbacks in onResume and onPause match the posted task.
     */
    private final Runnable showBannerAdTask = this::showBannerAd;

    private void showBannerAd() {
        showBanner(adContainer);
    }

    private void showColorPicker() {
        ColorPickerDialog.showPicker(this, bgColor, false, this::onColorPicked);
    }

    private void pickImage() {
        // Allows one image file; the choice arrives in onFilePickResult.
        pickFiles(FileUtils.IMAGE_EXTENSIONS, 1);
    }

    private void showSizeDialog() {
        // The dialog is seeded with the current output size and the source size; its result goes
        // to onCustomSizePicked.
        new CustomResolutionDialog(this, outputWidth, outputHeight, sourceWidth, sourceHeight, this::onCustomSizePicked).show();
    }

    private void onColorPicked(boolean ok, int colorValue, String htmlValue, ColorPickerDialog pickerDialog) {
        // A cancelled picker leaves the color and the preview unchanged.
        if (ok) {
            bgColor = colorValue;
            restartPreview();
            updateBackgroundUi();
        }
    }

    /**
     * Custom sizes are taken as given, without the even rounding that onRatioChecked applies.
     */
    private void onCustomSizePicked(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        updateBackgroundUi();
        restartPreview();
    }

    @Override
    public void onFilePickResult(boolean ok, String[] filePaths) {
        if (ok) {
            // Only the first picked path is used; the label is refreshed on the UI thread because
            // this callback may arrive elsewhere.
            bgImagePath = filePaths[0];
            runOnSafeUiThread(this::updateBackgroundUi);
            restartPreview();
        }
    }
}
