/*
 * Lets the user mark rectangular regions over a video preview, then runs a media command that
 * covers those regions and saves the result as a new file. The loaded media info and the preview
 * surface size are both needed before the overlay can be sized, regions added or commands built,
 * so each guarded method returns early until both are known. Every region is a CropRegion that
 * ties a CropView in the overlay to a name label and a start/end time, and buildCropArgs turns the
 * list into one filter string. The preview command and the final processing command both use that
 * string. Processing runs on a background thread, writes to a temp file, copies it to the output
 * location and records the export.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.watermark.WatermarkRemoveDialog;

import com.garrolix.libs.android.common.widgets.IconTextView;
import com.garrolix.libs.android.common.widgets.crop.CropLayout;
import com.garrolix.libs.android.common.widgets.crop.CropView;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import records.ExportRecord;

import contract.FlipController;

import app.presenter.MediaPresenter;

import callbacks.MediaCallback;

import analytics.Analytics;

import logging.Logger;

import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;

import com.garrolix.media.sdl.SDLActivity;

import storage.PathUtils;

import app.transcode.CropRegion;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CWatermarkRemoveActivity extends SDLActivity implements MediaCallback, CropLayout.OnCropLayoutChangeListener {

    private static final Logger logger = Logger.getLogger(CWatermarkRemoveActivity.class);
    /**
     * Static region limits, rewritten from remote config each time the screen is created and
     * shared by all instances; maxCount picks one of them by VIP status.
     */
    public static int maxVipDelogoCount = 8;
    public static int maxNoVipDelogoCount = 2;
    private IconTextView addButton = null;
    private View okButton = null;
    private CropLayout cropLayout = null;
    private ViewGroup itemsLayout = null;
    private ViewGroup adLayout = null;

    private String filePath = null;

    private Map<Integer, String> textMap = new HashMap<>();
    /**
     * Regions in the order they were added, which is also the order their entries appear in the
     * generated filter string.
     */
    private List<CropRegion> items = new ArrayList<>();
    /**
     * Numbers region names; it only increases and is not reduced when a region is removed, so
     * names are not reused within one session.
     */
    private int itemCounter = 1;
    /**
     * Size of the preview surface; stays 0 until onSurfaceViewSizeChanged reports it, and the
     * guards treat 0 as not ready.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Area inside the preview surface, in view pixels, where the scaled video is drawn; the crop
     * overlay is placed exactly over it.
     */
    private RectF cropRect = new RectF(0, 0, 0, 0);
    private FlipController presenter = null;
    private MediaInfo mediaInfo = null;
    private int maxCount = 8;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout is set before the superclass setup runs, since getPlayerViewGroup looks up
        // its player container in this layout.
        setContentView(R.layout.activity_watermark_remove);

        super.onActivityCreated(savedInstanceState);

        initToolbar();
        setTitle(R.string.qcsy);

        itemsLayout = getView(R.id.ll_items);
        addButton = getView(R.id.itv_add);
        cropLayout = getView(R.id.cl_crops);
        adLayout = getView(R.id.ll_ad);
        okButton = getView(R.id.btn_ok);

        Intent intent = getIntent();
        filePath = intent.getStringExtra("KVFP");
        // An empty path or a file that no longer exists closes the screen at once, before any
        // config or presenter work.
        if (StringUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        Integer maxDelogoCount = getApp().getConfig().getInteger("max_vip_delogo_count");
        // A missing config value falls back to 8 for VIP users; the non-VIP limit below falls back
        // to 2.
        maxVipDelogoCount = maxDelogoCount == null ? 8 : maxDelogoCount;

        maxDelogoCount = getApp().getConfig().getInteger("max_no_vip_delogo_count");
        maxNoVipDelogoCount = maxDelogoCount == null ? 2 : maxDelogoCount;

        maxCount = isVip() ? maxVipDelogoCount : maxNoVipDelogoCount;

        presenter = new MediaPresenter(getApp(), this);

        cropLayout.setOnCropLayoutChangeListenr(this);

        addButton.setOnClickListener(v -> onAddClick(v));
        okButton.setOnClickListener(v -> onOkClick(v));

        // The result comes back through onMediaInfoLoaded, which stores mediaInfo and sizes the
        // overlay.
        presenter.loadFileInfo(filePath);
    }

    private void onOkClick(View v) {
        runOnVersionSafeUiThread(() -> startRemoveWatermark());
    }

    private void startRemoveWatermark() {
        // Passing maxCount + 1 lets this succeed while there are up to maxCount regions, unlike
        // onAddClick, which blocks once maxCount is reached.
        if (!checkCount(maxCount + 1)) {
            return;
        }
        if (items.size() <= 0) {
            toastError(R.string.hxmysmkycld);
            return;
        }
        if (!hasFeatureAuth("remove_watermark_vip")) {
            alertNeedVip();
            return;
        }
        if (scoreNotEnough("remove_watermark_score")) {
            // When the score is short, a signed-out user is asked to log in first; only a
            // signed-in user sees the score prompt.
            if (app.isNotLoggedIn()) {
                alertNeedLogin();
                return;
            }
            alertNeedScore("remove_watermark_score");
            return;
        }
        showProgressDialog();
        // The preview is stopped before the processing thread starts, and runRemoveWatermark stops
        // it again after processing.
        stopPreview();
        ThreadUtils.runInBackground(() -> runRemoveWatermark());
    }

    private void runRemoveWatermark() {
        removeWatermark();
        stopPreview();
        hideProgressDialog();
    }

    /**
     * Builds the filter argument for both preview and export. It returns an empty string until
     * media info, the view size and at least one region exist, so the empty case never reaches the
     * trimming at the end.
     */
    private String buildCropArgs() {
        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0 || items.size() <= 0)
            return "";

        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int w = videoInfo.getWidth();
        int h = videoInfo.getHeight();

        String cropDelogoCode = PathUtils.getScript("remove_watermark_script_1");
        String execCode = PathUtils.getScript("remove_watermark_script_4");
        StringBuilder delogoListCmd = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            CropRegion dele = items.get(i);

            // 计算 delogo = x:y:w:h
            RectF percentRectF = dele.getCrop().getCropRectPercent();
            // Region percentages are scaled to source video pixels. Example: a 1280x720 video with
            // left 90, top 5, width 15, height 10 gives x 1152, y 36, tw 192, th 72.
            int x = (int) Math.round(percentRectF.left * w / 100.0);
            int y = (int) Math.round(percentRectF.top * h / 100.0);
            int tw = (int) Math.round(percentRectF.width() * w / 100.0);
            int th = (int) Math.round(percentRectF.height() * h / 100.0);

            // The offsets are kept at least 1 and the sizes no larger than the frame.
            x = Math.max(1, x);
            y = Math.max(1, y);
            tw = Math.min(w, tw);
            th = Math.min(h, th);

            // Keeps the region one pixel inside the right and bottom edges. Continuing the
            // example, 1152 + 192 = 1344 ≥ 1280, so tw becomes 1280 - 1 - 1152 = 127.
            if (x + tw >= w) {
                tw = w - 1 - x;
            }

            if (y + th >= h) {
                th = h - 1 - y;
            }

            double start = dele.getStartTime();
            double time = dele.getEndTime();

            // Each region's entry carries its pixel rectangle plus its start and end times in
            // seconds.
            String delogoCmd = StringUtils.format(cropDelogoCode, x, y, tw, th, start, time);
            delogoListCmd.append(delogoCmd);
            if (i == 0) {
                // Only the first entry loses its first four characters.
                delogoListCmd.delete(0, 4);
            }
        }

        // The last five characters of the joined list are cut off before it is placed into the
        // outer template.
        delogoListCmd.delete(delogoListCmd.length() - 5, delogoListCmd.length());
        return StringUtils.format(execCode, delogoListCmd.toString());
    }

    private void removeWatermark() {
        Analytics.getInstance().logEvent(getApp(), "point_0015");

        String cmdTemplate = PathUtils.getScript("remove_watermark_script_3");
        String title = getString(R.string.qcsy).replace(" ", "_").toLowerCase().trim();

        File sourceFile = new File(filePath);
        File cacheFile = PathUtils.getTempFile(getApp(), sourceFile, "_" + title, null);

        // The duration is captured for the progress callback, which turns processed seconds into a
        // percentage.
        double duration = mediaInfo.getDurationSecond();
        String filter = buildCropArgs();
        String cmd = StringUtils.format(cmdTemplate, filePath, filter, cacheFile.getAbsolutePath());
        logger.debug(cmd);

        // The command is encrypted before it is passed on. The call returns its success flag only
        // after processing, which is why it runs on the background thread.
        boolean result = MediaTools.processVideo(CBaseActivity.encryptCmd(cmd), new OnProcessingListener() {
            @Override
            public void onProcessUpdated(String command, double second) {
                // Example: 30 seconds processed of a 120-second video shows 25.00%; values outside
                // 0 to 100 are clamped.
                double percent = (100.0 * second) / duration;
                if (percent > 100.0) {
                    percent = 100.0;
                }
                if (percent < 0.0) {
                    percent = 0.0;
                }
                String progressString = StringUtils.format("%.2f%%", percent);
                showProgressDialog(getString(R.string.ywc, progressString));
            }

            @Override
            public void onProcessEnd(String command, boolean success, String result) {
            }

            @Override
            public void onProcessBegin(String command) {
            }

            @Override
            public boolean wantToStop(String command) {
                return false;
            }
        });

        File outFile = null;

        if (result) {
            outFile = PathUtils.getOutputFile(getApp(), sourceFile.getName(), "_" + title, null);
            // The output file counts as written only if the copy succeeds; on failure both the
            // temp file and any partial output are deleted.
            result = FileUtils.copyFile(cacheFile, outFile);
            if (!result) {
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                if (outFile.exists()) {
                    outFile.delete();
                }
            }
        }

        if (result) {
            Analytics.getInstance().logEvent(getApp(), "point_0016");
            // The export is recorded as type 3 with the output file and the current time, and the
            // feature score is deducted only on this success path.
            ExportRecord vfi = new ExportRecord();
            vfi.setType(3);
            vfi.setFile(outFile);
            vfi.setCreateTime(System.currentTimeMillis());
            presenter.saveResult(vfi);
            asyncDeductFeatureScore("remove_watermark_score", getString(R.string.qcsy));

            toastSnackAction(getContentRootView(), getString(R.string.clwc), getString(R.string.ckjl), v -> finishOnClick(v));
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0017");
            // After a failure, confirming the alert restarts the preview, which was stopped before
            // processing.
            alert(R.string.ts, R.string.clsb, R.string.qd, (dialog, which) -> onFailureConfirm(dialog, which));
        }

        // The temp file is deleted on every path, success or failure.
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
    }

    private void finishOnClick(View v) {
        finish();
    }

    private void onFailureConfirm(DialogInterface dialog, int which) {
        restartPreview();
    }

    private void onAddClick(View view) {
        if (mediaInfo == null) {
            toastError(R.string.dkwjcw);
            return;
        }
        if (!checkCount(maxCount)) {
            return;
        }

        // The overlay bounds are reapplied before the new CropView is added to it.
        applyCropRect();

        // The name is built from the counter's current value before the counter is incremented.
        String itemName = getString(R.string.xqhm, itemCounter++);

        CropView delogoView = cropLayout.addCropView();
        TextView itemTextView = (TextView) getLayoutInflater().inflate(R.layout.activity_watermark_remove_item, itemsLayout, false);
        itemTextView.setText(itemName);

        itemsLayout.addView(itemTextView);

        CropRegion delogo = new CropRegion();
        delogo.setCrop(delogoView);
        delogo.setTextView(itemTextView);
        delogo.setName(itemName);
        // A new region covers the whole video, from 0 to the full duration, until it is edited in
        // the region dialog.
        delogo.setStartTime(0);
        delogo.setEndTime(mediaInfo.getDurationSecond());

        itemTextView.setOnClickListener(v -> onItemClick(delogo, v));

        items.add(delogo);

        // The preview restarts so its filter includes the new region.
        restartPreview();
    }

    /**
     * Passes while the region count is below count. When the limit is hit, non-VIP users with VIP
     * available are also shown the VIP limit.
     */
    private boolean checkCount(int count) {
        if (items.size() < count) {
            return true;
        }

        String message;
        if (!isVip() && getApp().isVipEnabled()) {
            message = getString(R.string.zdzcxqvip, maxCount, maxVipDelogoCount);
        } else {
            message = getString(R.string.zdzcxq, maxCount);
        }
        toastError(message);
        return false;
    }

    /**
     * Undoes the three additions made by onAddClick: the label, the overlay view and the list
     * entry.
     */
    public void removeItem(CropRegion delogo) {
        itemsLayout.removeView(delogo.getTextView());
        cropLayout.removeView(delogo.getCrop());
        items.remove(delogo);
        restartPreview();
    }

    private void onItemClick(CropRegion delogo, View view) {
        showRegionDialog(delogo);
    }

    private void showRegionDialog(CropRegion region) {
        // The dialog is not opened until media info and the surface size are both known.
        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0)
            return;

        WatermarkRemoveDialog linkDialog = new WatermarkRemoveDialog(this, region, mediaInfo);
        linkDialog.show();
    }

    private final Runnable bannerTask = this::showBannerAd;

    private void showBannerAd() {
        showBanner(adLayout);
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
        // A file with no duration or no video stream is reported as unreadable and the screen
        // closes.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }
        this.mediaInfo = mediaInfo;
        // The overlay is sized here as well as on surface resize, so whichever of the two arrives
        // last applies the final bounds.
        runOnSafeUiThread(() -> updateCropRect());
        runOnSafeUiThread(this::restartPreview);
    }

    private void updateCropRect() {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0)
            return;

        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int w = videoInfo.getWidth();
        int h = videoInfo.getHeight();

        // 计算 cropRect
        double scaleW = (viewWidth * 1.0) / w;
        double scaleH = (viewHeight * 1.0) / h;
        double scale = Math.min(scaleW, scaleH);

        int madeW = (int) (scale * w);
        int madeH = (int) (scale * h);
        int x = (viewWidth - madeW) / 2;
        int y = (viewHeight - madeH) / 2;

        cropRect.set(x, y, x + madeW, y + madeH);
        applyCropRect();
    }

    /**
     * Moves and resizes the crop overlay to match cropRect, so that region percentages line up
     * with video coordinates.
     */
    private void applyCropRect() {
        if (cropRect == null)
            return;

        ViewGroup.LayoutParams layoutParams = cropLayout.getLayoutParams();
        layoutParams.width = (int) cropRect.width();
        layoutParams.height = (int) cropRect.height();
        cropLayout.setX(cropRect.left);
        cropLayout.setY(cropRect.top);

        cropLayout.setLayoutParams(layoutParams);
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> list) {
    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {
    }

    @Override
    protected void executeScript() {
        logger.debug("executeScript");
        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0 || isFinished)
            return;

        String cropCodeTemplate = PathUtils.getScript("remove_watermark_script_2");
        String filterString = buildCropArgs();
        StringBuilder cmdBuilder = new StringBuilder(StringUtils.format(cropCodeTemplate, filePath, filterString));
        logger.debug("cmd = " + cmdBuilder);
        MediaTools.play(CryptoUtils.encryptString(cmdBuilder.toString()), this);
    }

    @Override
    public void onCropLayoutChanged(int number, CropView view, RectF rectF, RectF percentRectF) {
        logger.debug("rectF = " + rectF + " percentRectF = " + percentRectF);
        restartPreview();
    }

    @Override
    public void onSurfaceViewSizeChanged(int width, int height) {
        super.onSurfaceViewSizeChanged(width, height);

        // The size is stored before updateCropRect is posted, because that method returns early
        // while either dimension is 0.
        viewHeight = height;
        viewWidth = width;

        runOnSafeUiThread(() -> updateCropRect());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        items.clear();
        items = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pending banner task is cancelled while paused; onResume removes any leftover one
        // before posting a new one two seconds later.
        adLayout.removeCallbacks(bannerTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adLayout.removeCallbacks(bannerTask);
        adLayout.postDelayed(bannerTask, 2000);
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
    protected ViewGroup getPlayerViewGroup() {
        return (ViewGroup) getView(R.id.fl_players);
    }
}
