/*
 * Shows a video with draggable crop boxes laid over it and exports a copy with those regions
 * covered. Loading starts in onActivityCreated, and onMediaInfoLoaded and onSurfaceViewSizeChanged
 * position the crop layer over the visible frame. Each add creates a CropParams holding its crop
 * view, its label and a 0-to-duration time window, kept in mosaicItems. Both preview
 * (executeScript) and export (exportMosaicVideo) turn the list into script fragments through
 * buildFullScript. Export runs on a background thread after limit, permission and score checks,
 * writes to a temp file, copies it to the output folder and records the result.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import analytics.Analytics;

import com.garrolix.media.sdl.SDLActivity;

import callbacks.MediaCallback;

import com.garrolix.libs.android.common.widgets.IconTextView;
import com.garrolix.libs.android.common.widgets.crop.CropLayout;
import com.garrolix.libs.android.common.widgets.crop.CropView;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import app.watermark.MosaicDialog;

import storage.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import logging.Logger;

import app.transcode.CropParams;

import app.presenter.MediaPresenter;

import app.presenter.MediaPresenter;

import records.ExportRecord;

import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;

public class CMosaicActivity extends SDLActivity implements MediaCallback, CropLayout.OnCropLayoutChangeListener {

    private final static Logger LOG = Logger.getLogger(CMosaicActivity.class);

    /**
     * Static defaults shared by every instance; onActivityCreated overwrites them from app config,
     * falling back to 8 and 2 when a key is missing.
     */
    public static int maxVipMosaicCount = 8;
    public static int maxNoVipMosaicCount = 2;

    private IconTextView addButton = null;
    private View okButton = null;
    private CropLayout cropLayout = null;
    private ViewGroup itemContainer = null;
    private ViewGroup adContainer = null;

    private String filePath = null;
    /**
     * List order decides fragment order in the built scripts; onDestroy sets it to null.
     */
    private List<CropParams> mosaicItems = new ArrayList<>();
    /**
     * Only ever incremented, so labels stay distinct after removals: add 1 and 2, remove 2, and
     * the next label uses 3.
     */
    private int itemCounter = 1;
    /**
     * Stay 0 until onSurfaceViewSizeChanged reports a size, and every script builder returns
     * nothing while either is 0.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * The on-screen rectangle of the fitted video frame, filled by layoutCropRect and applied to
     * cropLayout by updateCropLayout.
     */
    private RectF cropRect = new RectF(0, 0, 0, 0);

    private MediaPresenter presenter = null;
    private MediaInfo mediaInfo = null;

    /**
     * Chosen once at creation from the VIP state and the config-loaded limits.
     */
    private int maxCount = maxVipMosaicCount;

    /**
     * Undoes all three things onAddClick attached for an item, then rebuilds the preview without
     * it.
     */
    public void removeItem(CropParams cropParams) {
        itemContainer.removeView(cropParams.getTextView());
        cropLayout.removeView(cropParams.getCrop());
        mosaicItems.remove(cropParams);
        restartPreview();
    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {
    }

    @Override
    protected ViewGroup getPlayerViewGroup() {
        return getView(R.id.fl_players);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_mosaic);
        super.onActivityCreated(savedInstanceState);
        initToolbar();
        setTitle(R.string.spdm);

        itemContainer = getView(R.id.ll_items);
        addButton = getView(R.id.itv_add);
        cropLayout = getView(R.id.cl_crops);
        adContainer = getView(R.id.ll_ad);
        okButton = getView(R.id.btn_ok);

        filePath = getIntent().getStringExtra("KVFP");
        if (StringUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        // The config is read before maxCount is picked, so a configured limit applies to this
        // screen as well as to later ones.
        Integer vipCount = getApp().getConfig().getInteger("max_vip_mosaic_count");
        maxVipMosaicCount = vipCount == null ? 8 : vipCount;
        Integer noVipCount = getApp().getConfig().getInteger("max_no_vip_mosaic_count");
        maxNoVipMosaicCount = noVipCount == null ? 2 : noVipCount;
        maxCount = isVip() ? maxVipMosaicCount : maxNoVipMosaicCount;

        presenter = new MediaPresenter(getApp(), this);
        cropLayout.setOnCropLayoutChangeListenr(this);

        addButton.setOnClickListener(this::onAddClick);
        okButton.setOnClickListener(this::onOkClick);

        presenter.loadFileInfo(filePath);
    }

    private void onAddClick(View v) {
        if (mediaInfo == null) {
            toastError(R.string.dkwjcw);
            return;
        }

        // Passing maxCount allows adding while the list has fewer items than the limit; with a
        // limit of 2 and two items the third add is refused with a toast.
        if (!canAddItem(maxCount)) return;

        // Sizing the crop layer first means the new crop view is created inside the current video
        // area.
        updateCropLayout();

        String name = getString(R.string.xqhm, itemCounter++);
        CropView cropView = cropLayout.addCropView();
        TextView textView = (TextView) getLayoutInflater().inflate(R.layout.activity_mosaic_item, itemContainer, false);
        textView.setText(name);
        itemContainer.addView(textView);
        CropParams cropParams = new CropParams();
        cropParams.setCrop(cropView);
        cropParams.setTextView(textView);
        cropParams.setName(name);
        // A new item covers the whole video, 0 to duration.
        cropParams.setStartTime(0);
        cropParams.setEndTime(mediaInfo.getDurationSecond());
        cropParams.setVideoEnabled(true);
        textView.setOnClickListener(v2 -> onItemClick(cropParams, v2));
        mosaicItems.add(cropParams);
        restartPreview();
    }

    private void onItemClick(CropParams cropParams, View v2) {
        showItemEditor(cropParams);
    }

    private void showItemEditor(CropParams cropParams) {
        // The dialog needs loaded media with a video stream and a known surface size; otherwise
        // the tap does nothing.
        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }

        MosaicDialog mosaicDialog = new MosaicDialog(this, cropParams, mediaInfo);
        mosaicDialog.show();
    }

    private void onOkClick(View v) {
        runOnVersionSafeUiThread(this::tryExport);
    }

    /**
     * Checks run in order: item count, at least one item, feature permission, then score; each
     * failure shows its own message and stops. Only after all pass does the preview stop and the
     * export move to a background thread.
     */
    private void tryExport() {
        if (!canAddItem(maxCount + 1)) return;

        if (mosaicItems.size() <= 0) {
            toastError(R.string.hxmysmkycld);
            return;
        }

        if (!hasFeatureAuth("video_mosaic_vip")) {
            alertNeedVip();
            return;
        }

        String fc = "video_mosaic_score";
        if (scoreNotEnough(fc)) {
            if (app.isNotLoggedIn()) {
                alertNeedLogin();
            } else {
                alertNeedScore(fc);
            }
            return;
        }

        showProgressDialog();
        stopPreview();

        ThreadUtils.runInBackground(this::runExportTask);
    }

    /**
     * Runs off the UI thread; the progress dialog opened in tryExport is closed only after
     * exportMosaicVideo returns.
     */
    private void runExportTask() {
        exportMosaicVideo();
        stopPreview();
        hideProgressDialog();
    }

    private boolean canAddItem(int cnt) {
        if (mosaicItems.size() < cnt) {
            return true;
        }

        // VIP users, or builds with VIP turned off, see only the current limit; other users see
        // the current limit and the VIP limit, for example 2 and 8.
        if (isVip() || !getApp().isVipEnabled()) {
            toastError(getString(R.string.zdzcxq, maxCount));
        } else {
            toastError(getString(R.string.zdzcxqvip, maxCount, maxVipMosaicCount));
        }
        return false;
    }

    /**
     * Stops at the first audio-enabled item; true if any item has audio enabled.
     */
    private boolean hasProcessedItem() {
        int successCount = 0;
        for (int i = 0; i < mosaicItems.size(); i++) {
            if (mosaicItems.get(i).isAudioEnabled()) {
                successCount++;
                break;
            }
        }
        return successCount > 0;
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> medias) {

    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
        // A null result, zero duration or no video stream all count as unreadable, so the screen
        // closes instead of showing an empty editor.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }

        this.mediaInfo = mediaInfo;

        // Posting to the view defers layout until cropLayout is attached; the crop rectangle and
        // preview are then queued on the UI thread.
        cropLayout.post(this::updateCropLayout);
        runOnSafeUiThread(this::layoutCropRect);
        runOnSafeUiThread(this::restartPreview);
    }

    @Override
    public void onCropLayoutChanged(int index, CropView cropView, RectF rect, RectF rectPercent) {
        restartPreview();
    }

    private void updateCropLayout() {
        // Moves and resizes the crop layer to exactly cover cropRect, so crop percentages are
        // relative to the visible video frame.
        if (cropRect == null) return;

        ViewGroup.LayoutParams params = cropLayout.getLayoutParams();
        params.width = (int) cropRect.width();
        params.height = (int) cropRect.height();
        cropLayout.setX(cropRect.left);
        cropLayout.setY(cropRect.top);
        cropLayout.setLayoutParams(params);
    }

    @Override
    public void seekTo(double seconds) {
        // When any item has audio enabled, a toast replaces the base progress handling.
        if (!hasProcessedItem()) {
            super.seekTo(seconds);
        } else {
            toastInfo(R.string.ypdmkjts);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mosaicItems.clear();
        mosaicItems = null;
    }

    private void onDoneClick(View view) {
        finish();
    }

    private void onErrorConfirm(DialogInterface dialogInterface, int i) {
        restartPreview();
    }

    /**
     * Fills the mosaic_script_7 template with the source path, the built filters and a temp output
     * path, then runs it through MediaTools.processVideo, whose boolean result decides what
     * follows. Progress is reported as a share of the full duration.
     */
    private void exportMosaicVideo() {
        Analytics.getInstance().logEvent(getApp(), "point_0057");
        String templateName = "mosaic_script_7";
        String template = PathUtils.getScript(templateName);

        String fameNameStr = getString(R.string.spdm);
        // Derives a lower-case, underscore-joined suffix from the screen title, used for both the
        // temp and the output file names.
        fameNameStr = fameNameStr.replace(" ", "_").toLowerCase().trim();


        File srcFile = new File(filePath);
        File tempFile = PathUtils.getTempFile(getApp(), srcFile, "_" + fameNameStr, null);

        final double totalDuration = mediaInfo.getDurationSecond();

        String mosaic = buildFullScript();

        String cmd = StringUtils.format(template, filePath, mosaic, tempFile.getAbsolutePath());

        cmd = CBaseActivity.encryptCmd(cmd);

        boolean success = MediaTools.processVideo(cmd, new OnProcessingListener() {
            @Override
            public void onProcessBegin(String taskId2) {

            }

            @Override
            public void onProcessUpdated(String taskId2, double seconds) {
                // Progress is clamped to 0–100; 30 s processed of a 120 s video shows 25.00%.
                double percent = seconds * 100.0 / totalDuration;
                if (percent > 100.0) {
                    percent = 100.0;
                }

                if (percent < 0.0) {
                    percent = 0.0;
                }

                String percentStr = StringUtils.format("%.2f%%", percent);

                showProgressDialog(getString(R.string.ywc, percentStr));
            }

            @Override
            public void onProcessEnd(String taskId2, boolean isCancel, String message) {

            }

            @Override
            public boolean wantToStop(String taskId2) {
                return false;
            }
        });

        // On a failed copy both the partial output and the temp file are removed, and the failure
        // branch below runs.
        File destFile = null;
        if (success) {
            destFile = PathUtils.getOutputFile(getApp(), srcFile.getName(), "_" + fameNameStr, null);
            success = FileUtils.copyFile(tempFile, destFile);
            if (!success) {
                if (tempFile.exists()) tempFile.delete();
                if (destFile.exists()) destFile.delete();
            }
        }

        // On success the export is recorded, the feature score is deducted and a snackbar offers
        // an action that closes this screen; on failure an alert restarts the preview when
        // confirmed.
        if (success) {
            Analytics.getInstance().logEvent(getApp(), "point_0058");
            ExportRecord exportRecord = new ExportRecord();
            exportRecord.setType(17);
            exportRecord.setFile(destFile);
            exportRecord.setCreateTime(System.currentTimeMillis());
            presenter.saveResult(exportRecord);
            asyncDeductFeatureScore("video_mosaic_score", getString(R.string.spdm));
            toastSnackAction(getContentRootView(), getString(R.string.clwc), getString(R.string.ckjl), this::onDoneClick);
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0059");
            alert(R.string.ts, R.string.clsb, R.string.qd, this::onErrorConfirm);
        }

        // The temp file is removed on every path, after a successful copy as well.
        if (tempFile.exists()) tempFile.delete();
    }

    /**
     * Builds time-window fragments for audio-enabled items. Audio modes 1 and 2 use different
     * templates, and other modes add nothing.
     */
    private String buildMaskFilterScript() {
        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return "";
        }

        String itemTemplate = PathUtils.getScript("mosaic_script_5");
        String itemTemplate2 = PathUtils.getScript("mosaic_script_6");
        String template = PathUtils.getScript("mosaic_script_3");

        StringBuilder mosaicStringBuilder = new StringBuilder();

        double totalDuration = mediaInfo.getDurationSecond();

        for (int i = 0; i < mosaicItems.size(); i++) {
            CropParams cropParams = mosaicItems.get(i);
            if (!cropParams.isAudioEnabled()) continue;
            int lengthBefore = mosaicStringBuilder.length();
            double startSeconds = cropParams.getStartTime();
            double endSeconds = cropParams.getEndTime();
            int mosaicTag = cropParams.getAudioMode();
            if (mosaicTag == 1) {
                // The window length in milliseconds is passed to the template eight times; a
                // window from 2.5 s to 4.0 s gives 1500.
                int maskSize = (int) ((endSeconds - startSeconds) * 1000);
                String mosaic = StringUtils.format(itemTemplate,
                        0F, startSeconds, endSeconds, totalDuration, maskSize, maskSize, maskSize, maskSize, maskSize, maskSize, maskSize, maskSize);

                mosaicStringBuilder.append(mosaic);
            } else if (mosaicTag == 2) {
                String mosaic = StringUtils.format(itemTemplate2, 0F, startSeconds, endSeconds, totalDuration, endSeconds - startSeconds);

                mosaicStringBuilder.append(mosaic);
            }

            // The first four characters are stripped only from the first emitted fragment; later
            // fragments keep theirs.
            if (lengthBefore == 0 && mosaicStringBuilder.length() > 0) mosaicStringBuilder.delete(0, 4);
        }

        if (mosaicStringBuilder.length() <= 0) return "";

        // After the loop the last five characters of the joined fragments are removed before
        // wrapping them in mosaic_script_3.
        mosaicStringBuilder.delete(mosaicStringBuilder.length() - 5, mosaicStringBuilder.length());

        return StringUtils.format(template, mosaicStringBuilder.toString());
    }

    /**
     * Builds one rectangle fragment per video-enabled item, converting the crop percentages into
     * source-video pixels.
     */
    private String buildRectScript() {
        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return "";
        }

        // Only the first video stream's size is used to convert percentages.
        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int videoWidth = videoInfo.getWidth();
        int videoHeight = videoInfo.getHeight();

        String itemTemplate = PathUtils.getScript("mosaic_script_1");
        String template = PathUtils.getScript("mosaic_script_2");

        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < mosaicItems.size(); i++) {
            CropParams cropParams = mosaicItems.get(i);
            if (!cropParams.isVideoEnabled()) continue;
            CropView cropView = cropParams.getCrop();

            RectF cropRectPercent = cropView.getCropRectPercent();

            // Percentages are scaled to source pixels: on a 1920×1080 video a crop at left 25, top
            // 10, width 50, height 20 gives x 480, y 108, w 960, h 216.
            int x = (int) Math.round((cropRectPercent.left * videoWidth / 100.0));
            int y = (int) Math.round((cropRectPercent.top * videoHeight / 100.0));
            int w = (int) Math.round((cropRectPercent.width() * videoWidth / 100.0));
            int h = (int) Math.round((cropRectPercent.height() * videoHeight / 100.0));

            // Clamping keeps the origin non-negative and the size no larger than the frame; it
            // does not check that x + w stays inside the frame.
            x = Math.max(0, x);
            y = Math.max(0, y);
            w = Math.min(videoWidth, w);
            h = Math.min(videoHeight, h);


            LOG.debug("rectF = " + cropRectPercent);

            double startSeconds = cropParams.getStartTime();
            double endSeconds = cropParams.getEndTime();

            String rect = StringUtils.format(itemTemplate,
                    w, h, x, y, x, y, startSeconds, endSeconds);

            stringBuilder.append(rect);

            // Four leading characters are removed only when the list's first entry produced a
            // fragment; if that entry is skipped because its video flag is off, nothing is
            // removed.
            if (i == 0) stringBuilder.delete(0, 4);
        }

        if (stringBuilder.length() <= 0) return "";

        stringBuilder.delete(stringBuilder.length() - 5, stringBuilder.length());

        return StringUtils.format(template, stringBuilder.toString());
    }

    /**
     * Rectangle filters come first, then time-window filters; either part is empty when no item
     * qualifies.
     */
    private String buildFullScript() {
        return buildRectScript() + buildMaskFilterScript();
    }

    @Override
    public void onSurfaceViewSizeChanged(int width, int height) {
        super.onSurfaceViewSizeChanged(width, height);

        // The new size is stored before the relayout is queued, because layoutCropRect reads these
        // fields.
        surfaceHeight = height;
        surfaceWidth = width;

        runOnSafeUiThread(this::layoutCropRect);
    }

    private void layoutCropRect() {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0
                || mediaInfo.getVideos().size() <= 0
                || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }

        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int videoWidth = videoInfo.getWidth();
        int videoHeight = videoInfo.getHeight();

        // fit the video frame inside the surface, keeping its aspect ratio
        double ratio = Math.min(surfaceWidth * 1.0 / videoWidth, surfaceHeight * 1.0 / videoHeight);

        // For a 1080×1920 surface and a 1920×1080 video the ratio is 0.5625, giving 1080×607
        // placed at left 0, top 656.
        int outputWidth = (int) (ratio * videoWidth);
        int outputHeight = (int) (ratio * videoHeight);

        int left = (surfaceWidth - outputWidth) / 2;
        int top = (surfaceHeight - outputHeight) / 2;

        cropRect.set(left, top, left + outputWidth, top + outputHeight);
        updateCropLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Removing before posting keeps repeated resumes from stacking several delayed banner
        // loads.
        adContainer.removeCallbacks(showAdBannerTask);
        adContainer.postDelayed(showAdBannerTask, 2000);
    }

    /**
     * One shared Runnable instance, so removeCallbacks in onResume and onPause matches the one
     * that was posted.
     */
    private final Runnable showAdBannerTask = this::showAdBanner;

    private void showAdBanner() {
        showBanner(adContainer);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adContainer.removeCallbacks(showAdBannerTask);
    }

    @Override
    protected void executeScript() {
        LOG.debug("executeScript");
        // Preview is skipped until media and surface size are known, or once the activity is
        // finishing.
        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0 || isFinished) {
            return;
        }

        String mosaic = buildFullScript();

        String template = PathUtils.getScript("mosaic_script_4");

        // The preview command uses mosaic_script_4 with the source path and the same filters as
        // export, but no output path, and is encrypted before being passed to MediaTools.play.
        StringBuilder cmdBuilder = new StringBuilder(StringUtils.format(template, filePath, mosaic));

        LOG.debug("cmd = " + cmdBuilder.toString());

        MediaTools.play(CryptoUtils.encryptString(cmdBuilder.toString()), this);
    }
}
