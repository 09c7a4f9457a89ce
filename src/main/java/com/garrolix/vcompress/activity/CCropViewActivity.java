/*
 * Lets the user place a crop rectangle over a playing preview of one video and exports a cropped
 * copy. onActivityCreated fills the aspect-ratio group and asks the presenter for media info.
 * onMediaInfoLoaded and onSurfaceViewSizeChanged each lead to computeCropRect, which fits the crop
 * layout over the letterboxed video area. Crop edits and ratio changes refresh the pixel readout
 * and restart the preview. OK runs the checks, stops the preview and hands cropAndSave to a
 * background thread, which turns the percent rectangle into even pixel sizes, processes into a
 * temp file, copies it to the output location and records the export.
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
import android.widget.TextView;

import com.garrolix.libs.android.common.widgets.crop.CropLayout;
import com.garrolix.libs.android.common.widgets.crop.CropView;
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
import common.ViewUtils2;

import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;

import com.garrolix.media.sdl.SDLActivity;

import storage.PathUtils;

import java.io.File;
import java.util.List;

/**
 * 视频画面裁剪页面
 */
public class CCropViewActivity extends SDLActivity implements MediaCallback, CropLayout.OnCropLayoutChangeListener {

    private final static Logger LOG = Logger.getLogger(CCropViewActivity.class);

    // ================= UI =================
    private View okButton = null;
    private CropLayout cropLayout = null;
    private CropView cropper = null;
    private RadioGroup aspectRatioGroup = null;
    private ViewGroup adContainer = null;
    private TextView cropInfoText = null; // 裁剪区域信息显示

    // ================= 业务字段 =================
    private String filePath = null;
    /**
     * Player surface size in px, zero until onSurfaceViewSizeChanged runs; every layout and start
     * check needs both to be positive.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    /**
     * Letterboxed video area inside the surface in surface px; computeCropRect fills it and
     * applyCropLayoutRect copies it onto cropLayout.
     */
    private RectF cropRect = new RectF(0, 0, 0, 0);   // 裁剪区域（px）

    private FlipController presenter = null;
    private MediaInfo mediaInfo = null;

    // ================= 裁剪逻辑 =================

    private void cropAndSave() {
        // Runs on the background thread started by checkAndStartCrop and reports the outcome
        // through dialogs.
        Analytics.getInstance().logEvent(getApp(), "point_0021");

        final String SCRIPT = PathUtils.getScript("crop_screen_script_1");

        // ★ 视频实际分辨率（px）
        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int videoWidth = videoInfo.getWidth();
        int videoHeight = videoInfo.getHeight();

        // ★ 百分比 RectF（0 ~ 100，相对于视频）
        RectF pr = cropper.getCropRectPercent();

        // ★ 百分比换算为真实像素
        int cropX = (int) (videoWidth * pr.left / 100.0);
        // For a 1920x1080 video with percent left 10 and top 20, cropX is 192 and cropY is 216;
        // the int cast truncates toward zero.
        int cropY = (int) (videoHeight * pr.top / 100.0);
        int cropWidth = (int) (videoWidth * pr.width() / 100.0);
        int cropHeight = (int) (videoHeight * pr.height() / 100.0);

        // 安全边界
        if (cropX < 0) cropX = 0;
        if (cropY < 0) cropY = 0;
        // The size shrinks, not the origin, to keep the rectangle inside the frame: cropX 1000
        // with width 1000 on a 1920-wide video gives width 920.
        if (cropX + cropWidth > videoWidth) cropWidth = videoWidth - cropX;
        if (cropY + cropHeight > videoHeight) cropHeight = videoHeight - cropY;

        // ★★★ 关键：转换为偶数（px）
        if (cropWidth % 2 != 0) cropWidth -= 1;
        // Odd sizes drop by one, so 961 becomes 960; x and y are not changed.
        if (cropHeight % 2 != 0) cropHeight -= 1;

        // The output suffix is the title string with spaces turned into underscores and
        // lowercased.
        String sb_postfix = getString(R.string.cjhm).replace(" ", "_").toLowerCase().trim();

        File inputFile = new File(filePath);
        File tmpOutputFile = null;
        File outputFile = null;
        tmpOutputFile = PathUtils.getTempFile(getApp(), inputFile, "_" + sb_postfix, null);
        double duration = mediaInfo.getDurationSecond();

        // Script arguments in order: input path, width, height, x, y, temp output path.
        String cmd = StringUtils.format(SCRIPT,
                filePath,
                cropWidth,
                cropHeight,
                cropX,
                cropY,
                tmpOutputFile.getAbsolutePath()
        );

        LOG.debug(cmd);

        // The boolean returned here decides which branch runs below.
        boolean result = MediaTools.processVideo(CBaseActivity.encryptCmd(cmd), new OnProcessingListener() {
            @Override
            public void onProcessBegin(String filePath) {
            }

            @Override
            public void onProcessUpdated(String filePath, double seconds) {
                // Elapsed media seconds over total duration, clamped to 0..100; 30 s of a 120 s
                // video shows 25.00%.
                double pp = seconds * 100.0 / duration;
                if (pp > 100.0) {
                    pp = 100.0;
                }
                if (pp < 0.0) {
                    pp = 0.0;
                }
                String s = StringUtils.format("%.2f%%", pp);
                showProgressDialog(getString(R.string.ywc, s));
            }

            @Override
            public void onProcessEnd(String filePath, boolean success, String message) {
            }

            @Override
            public boolean wantToStop(String filePath) {
                // Returning false means processing is never asked to stop.
                return false;
            }
        });

        if (result) {
            outputFile = PathUtils.getOutputFile(getApp(), inputFile.getName(), "_" + sb_postfix, null);
            // A failed copy turns the export into a failure and removes both the temp file and any
            // partial output.
            result = FileUtils.copyFile(tmpOutputFile, outputFile);
            if (!result) {
                if (tmpOutputFile.exists()) {
                    tmpOutputFile.delete();
                }
                if (outputFile.exists()) {
                    outputFile.delete();
                }
            }
        }

        if (result) {
            Analytics.getInstance().logEvent(getApp(), "point_0022");
            ExportRecord er = new ExportRecord();
            er.setType(5);
            er.setFile(outputFile);
            er.setCreateTime(System.currentTimeMillis());
            presenter.saveResult(er);
            // The score is deducted only after a successful export, under the same key
            // checkAndStartCrop tests.
            asyncDeductFeatureScore("crop_view_score", getString(R.string.cjhm));
            // One button restarts the preview for another crop; the other closes the screen.
            alert(R.string.ts, R.string.clwc, R.string.zjqyd, this::onRetryConfirmed, R.string.wc, this::onExitConfirmed);
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0023");
            alert(R.string.ts, R.string.clsb, R.string.qd, this::onErrorConfirmed);
        }

        // 清除临时文件
        if (tmpOutputFile.exists()) {
            tmpOutputFile.delete();
        }
    }

    /**
     * Builds one radio button per name, pairing it with the value at the same index, so the values
     * array must be at least as long and hold parseable numbers.
     */
    private void initAspectRatioButtons() {

        aspectRatioGroup.removeAllViews();

        String[] names = getResources().getStringArray(R.array.aspect_ratio_names);
        String[] vals = getResources().getStringArray(R.array.aspect_ratio_values);

        for (int i = 0; i < names.length; i++) {
            RadioButton rb = (RadioButton) getLayoutInflater().inflate(
                    R.layout.activity_crop_view_aspect_ratio_item,
                    aspectRatioGroup,
                    false
            );
            rb.setText(names[i]);
            // Only the first ratio starts checked; setupCropLayout later applies whichever id the
            // group reports as checked.
            rb.setChecked(i == 0);
            rb.setTag(Double.parseDouble(vals[i]));
            // A unique id is needed because the group tracks selection by id and
            // onAspectRatioChanged finds the button by it.
            rb.setId(View.generateViewId());
            aspectRatioGroup.addView(rb);
        }
    }

    private void onRetryConfirmed(DialogInterface dialog, int which) {
        // Restarts only when nothing is playing, so confirming does not interrupt a running
        // preview.
        if (!isPreviewing()) {
            restartPreview();
        }
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    private void onErrorConfirmed(DialogInterface dialog, int which) {
        restartPreview();
    }

    private void onOkClicked(View v) {
        runOnVersionSafeUiThread(this::checkAndStartCrop);
    }

    // ================= 裁剪流程 =================

    private void processAndFinish() {
        // The progress dialog is hidden only after cropAndSave returns.
        cropAndSave();
        stopPreview();
        hideProgressDialog();
    }

    /**
     * Kept as one instance so onPause and onResume cancel the same pending task.
     */
    private final Runnable showBannerAdTask = this::showBannerAd;

    private void showBannerAd() {
        showBanner(adContainer);
    }

    private void setupCropLayout() {
        // Covers the case where the surface size arrived before media info;
        // onSurfaceViewSizeChanged covers the reverse order.
        computeCropRect();
        cropLayout.removeAllViews();
        // Any earlier crop view is removed, so only one exists and cropper refers to it.
        cropper = cropLayout.addCropView();
        onAspectRatioChanged(aspectRatioGroup, aspectRatioGroup.getCheckedRadioButtonId());
        restartPreview();
    }

    private void applyCropLayoutRect() {
        if (cropRect == null) return;
        // Matching cropLayout to cropRect makes crop percentages relative to the visible video
        // rather than the whole surface.
        ViewGroup.LayoutParams lp = cropLayout.getLayoutParams();
        lp.width = (int) cropRect.width();
        lp.height = (int) cropRect.height();
        cropLayout.setX(cropRect.left);
        cropLayout.setY(cropRect.top);
        cropLayout.setLayoutParams(lp);
    }

    // ================= 事件处理 =================
    private void onAspectRatioChanged(RadioGroup group, int checkedId) {
        RadioButton rb = ViewUtils2.findChildById(group, checkedId);
        if (rb == null) {
            return;
        }
        double aspectRatio = (double) rb.getTag();

        // Changes made before setupCropLayout creates the crop view are ignored; setupCropLayout
        // re-applies the checked ratio.
        if (cropper != null) {
            cropper.setAspectRatio((float) aspectRatio);
            updateCropInfoText();
        }
    }

    private void checkAndStartCrop() {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0.0 || mediaInfo.getVideos().size() <= 0 || this.surfaceWidth <= 0 || this.surfaceHeight <= 0) {
            toastError(R.string.dkwjcw);
            return;
        }

        if (!hasFeatureAuth("crop_view_vip")) {
            alertNeedVip();
            return;
        }

        if (scoreNotEnough("crop_view_score")) {
            if (app.isSplashAdAbsent()) {
                alertNeedLogin();
            } else {
                alertNeedScore("crop_view_score");
            }
            return;
        }

        // Preview stops before the background export starts.
        showProgressDialog();
        stopPreview();
        ThreadUtils.runInBackground(this::processAndFinish);
    }

    /**
     * 更新裁剪区域信息显示
     */
    private void updateCropInfoText() {
        if (cropper == null || mediaInfo == null || mediaInfo.getDurationSecond() <= 0.0 || mediaInfo.getVideos().size() <= 0 || this.surfaceWidth <= 0 || this.surfaceHeight <= 0) {
            return;
        }

        // 获取当前裁剪百分比坐标
        RectF pr = cropper.getCropRectPercent();

        // 获取视频原始尺寸
        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int videoWidth = videoInfo.getWidth();
        int videoHeight = videoInfo.getHeight();

        // ★ 百分比换算为真实像素（考虑偶数要求）
        int cropX = (int) (videoWidth * pr.left / 100.0);
        int cropY = (int) (videoHeight * pr.top / 100.0);
        int cropWidth = (int) (videoWidth * pr.width() / 100.0);
        int cropHeight = (int) (videoHeight * pr.height() / 100.0);

        // 宽高调整为偶数（向上取整）
        if (cropWidth % 2 != 0) {
            // Same even rounding as cropAndSave but without its boundary clamping, so the readout
            // can differ at the frame edge.
            cropWidth -= 1;
        }
        if (cropHeight % 2 != 0) {
            cropHeight -= 1;
        }

        // Format arguments: x, y, crop width, video width, crop height, video height.
        String info = getString(R.string.wzxx, cropX, cropY, cropWidth, videoWidth, cropHeight, videoHeight);
        cropInfoText.setText(info);
    }

    private void computeCropRect() {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0.0 || mediaInfo.getVideos().size() <= 0 || this.surfaceWidth <= 0 || this.surfaceHeight <= 0) {
            return;
        }

        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int w = videoInfo.getWidth();
        int h = videoInfo.getHeight();

        // Fits the video inside the surface keeping its ratio: a 1080x1920 surface and 1920x1080
        // video give scale 0.5625, so 1080x607 at x 0, y 656.
        double scale = Math.min(surfaceWidth * 1.0 / (w * 1.0), surfaceHeight * 1.0 / (h * 1.0));
        int w2 = (int) (w * scale);
        int h2 = (int) (h * scale);
        int x = (this.surfaceWidth - w2) / 2;
        int y = (this.surfaceHeight - h2) / 2;

        cropRect.set(x, y, x + w2, y + h2);
        applyCropLayoutRect();
    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {
        // NOOP
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
        // Invalid media closes the screen, so later code can rely on a positive duration and a
        // video stream.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0.0 || mediaInfo.getVideos().size() <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }

        this.mediaInfo = mediaInfo;
        // Posting to cropLayout runs setup on the UI thread.
        cropLayout.post(this::setupCropLayout);
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> mediaInfos) {
    }

    @Override
    public void onCropLayoutChanged(int cropViewPosition, CropView cropView, RectF rect1, RectF rect2) {
        updateCropInfoText();
        restartPreview();
    }

    // ================= ActivityCallback =================
    @Override
    protected void executeScript() {
        LOG.debug("executeScript");
        // Plays only with media loaded, a sized surface and the activity not finished.
        if (mediaInfo != null && mediaInfo.getVideos().size() > 0 && this.surfaceWidth > 0 && this.surfaceHeight > 0 && !isFinished) {
            // The preview gets only the source path; the crop is shown by the overlay, not applied
            // in playback.
            String SCRIPT = PathUtils.getScript("play_script_1");
            StringBuilder sb = new StringBuilder(StringUtils.format(SCRIPT,
                    filePath
            ));
            MediaTools.play(CryptoUtils.encryptString(sb.toString()), this);
        }
    }

    @Override
    protected ViewGroup getPlayerViewGroup() {
        return (ViewGroup) getView(R.id.fl_players);
    }

    // ================= 生命周期 =================

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_crop_view);
        // The layout is set before the superclass hook and before the getView lookups below.
        super.onActivityCreated(savedInstanceState);

        initToolbar();
        setTitle(R.string.cjhm);

        aspectRatioGroup = getView(R.id.rg_ratio);
        cropLayout = getView(R.id.cl_crops);
        adContainer = getView(R.id.ll_ad);
        cropInfoText = getView(R.id.tv_postion); // 初始化裁剪信息文本框
        okButton = getView(R.id.btn_ok);

        // The path comes from the launching intent; a missing file ends the screen before any
        // listener is set.
        filePath = getIntent().getStringExtra("KVFP");
        if (StringUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        cropLayout.setOnCropLayoutChangeListenr(this);
        okButton.setOnClickListener(this::onOkClicked);

        aspectRatioGroup.setOnCheckedChangeListener(this::onAspectRatioChanged);

        initAspectRatioButtons();
        presenter = new MediaPresenter(getApp(), this);
        // Results arrive through onMediaInfoLoaded, which continues the setup.
        presenter.loadFileInfo(filePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adContainer.removeCallbacks(showBannerAdTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps at most one pending banner task, which fires 2000 ms after resume.
        adContainer.removeCallbacks(showBannerAdTask);
        adContainer.postDelayed(showBannerAdTask, 2000);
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
    public void onSurfaceViewSizeChanged(int w, int h) {
        super.onSurfaceViewSizeChanged(w, h);
        // Sizes are stored before computeCropRect is scheduled, since it reads them.
        this.surfaceHeight = h;
        this.surfaceWidth = w;
        runOnSafeUiThread(this::computeCropRect);
    }
}
