/*
 * Screen that turns a chosen time range of a video into an animated image, with crop, scale,
 * frame-rate and format options. A presenter loads the media info and reports back through
 * onMediaInfoLoaded, which stores it, sets the end time and builds the crop view. The surface-size
 * callback and that info both feed initCropRect, which fits the crop frame over the video area of
 * the player surface. Pickers change the shared fields ksms, jsms, scale, fps and format, then
 * refresh the labels; start, end and fps changes also restart the preview, which runs
 * executeScript. The OK button checks inputs, permissions and score, then runs runConvert off the
 * UI thread to process, copy and record the output file.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.garrolix.libs.android.common.widgets.crop.CropLayout;
import com.garrolix.libs.android.common.widgets.crop.CropView;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import app.dialogs.SelectionDialog;
import app.dialogs.TimePickerDialog;

import app.presenter.MediaPresenter;

import records.ExportRecord;
import contract.FlipController;
import callbacks.MediaCallback;
import analytics.Analytics;
import logging.Logger;
import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;
import utils.TimeFormatter;
import com.garrolix.media.sdl.SDLActivity;
import storage.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 自定义，裁剪界面
 */
public class CVideoToImageActivity extends SDLActivity implements MediaCallback, CropLayout.OnCropLayoutChangeListener {
    private final static Logger LOG = Logger.getLogger(CVideoToImageActivity.class);

    private View btnOk = null;
    private CropLayout cropLayout = null;
    private ViewGroup adContainer = null;
    private TextView postionText = null;
    private TextView kssjText = null;
    private TextView jssjText = null;
    private TextView scaleText = null;
    private TextView fpsText = null;
    private TextView formatText = null;
    /**
     * Null until setupCropLayout adds it to cropLayout, so every reader of the crop rectangle
     * checks it first.
     */
    private CropView cropper = null;

    private String filePath = null;
    /**
     * Output extension and script format, lower-cased and trimmed by the format picker.
     */
    private String format = "gif";
    /**
     * Defaults to 16, which the fps picker preselects at index 7 of its 23..1 list.
     */
    private int fps = 16;
    /**
     * Both stay 0 until the surface reports its size; export and crop setup refuse to run while
     * either is 0.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * Output size factor, where 1 means 100%; it multiplies the cropped width and height.
     */
    private double scale = 1;
    /**
     * Area of the player surface, in surface pixels, where the video frame is drawn after
     * aspect-fit.
     */
    private RectF cropBounds = new RectF(0, 0, 0, 0);

    private FlipController mModel = null;
    private MediaInfo mi = null;
    private double ksms = 0; // 开始时间（秒）
    /**
     * Set on load to the media duration truncated to whole seconds, so the default range covers
     * the whole file.
     */
    private double jsms = 0; // 结束时间（秒）

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_video_image);
        super.onActivityCreated(savedInstanceState);

        initToolbar();
        setTitle(R.string.spzdt);

        cropLayout = getView(R.id.cl_crops);
        adContainer = getView(R.id.ll_ad);
        postionText = getView(R.id.tv_postion);
        kssjText = getView(R.id.tv_kssj);
        jssjText = getView(R.id.tv_jssj);
        scaleText = getView(R.id.tv_scale);
        fpsText = getView(R.id.tv_fps);
        formatText = getView(R.id.tv_format);
        btnOk = getView(R.id.btn_ok);

        // The activity cannot work without a readable source, so a missing or empty path closes it
        // before any listener or presenter is set up.
        filePath = getIntent().getStringExtra("KVFP");
        if (StringUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            toastError(R.string.wjbcz);
            this.finish();
            return;
        }

        kssjText.setOnClickListener(v -> onStartTimeClick(v));
        jssjText.setOnClickListener(v -> onEndTimeClick(v));
        scaleText.setOnClickListener(v -> onScaleClick(v));
        fpsText.setOnClickListener(v -> onFpsClick(v));
        formatText.setOnClickListener(v -> onFormatClick(v));
        cropLayout.setOnCropLayoutChangeListenr(this);
        btnOk.setOnClickListener(v -> onOkClick(v));

        // 初始化媒体逻辑
        mModel = new MediaPresenter(getApp(), this);
        // The result arrives later through onMediaInfoLoaded or not at all; until then mi stays
        // null and the size label is left unset.
        mModel.loadFileInfo(filePath);

        // Fills the time, scale, fps and format labels now; the size label waits for media info
        // because refreshLabels returns early without it.
        refreshLabels();
    }

    /**
     * 设置裁剪框位置
     */
    private void applyCropBounds() {
        if (cropBounds == null) {
            return;
        }
        // Sizes and moves cropLayout to exactly cover cropBounds, so the crop view inside it spans
        // only the drawn video frame.
        ViewGroup.LayoutParams layoutParams = cropLayout.getLayoutParams();
        layoutParams.width = (int) cropBounds.width();
        layoutParams.height = (int) cropBounds.height();
        cropLayout.setX(cropBounds.left);
        cropLayout.setY(cropBounds.top);
        cropLayout.setLayoutParams(layoutParams);
    }

    /**
     * 显示选择起始时间窗口
     */
    private void showStartTimePicker() {
        // The picker limit is the duration in whole seconds.
        final int max = (int) mi.getDurationSecond();
        // The cast binds before the division, so ksms is truncated first; for 3725.5 s this gives
        // hour 1, minute 2, second 5 and milli 500.
        int hour = (int) ksms / 3600;
        int minute = (int) ksms % 3600 / 60;
        int second = (int) ksms % 3600 % 60;
        int milli = (int) (ksms * 1000 % 1000);
        TimePickerDialog.showTimePicker(this, hour, minute, second, milli, new TimePickerDialog.TimeListener() {
            @Override
            public void onConfirm(int hour, int minute, int secound, int milli) {
                // The range check uses whole seconds only; the order check also counts the picked
                // milliseconds.
                int total = hour * 3600 + minute * 60 + secound;
                if (0 <= total && total <= max) {
                    if (total + milli / 1000.0 >= jsms) {
                        toastError(R.string.kssjbxxyjssj);
                        return;
                    }
                    ksms = total + milli / 1000.0;
                    restartPreview();
                    refreshLabels();
                } else {
                    toastError(R.string.sjccfw);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * 显示选择结束时间窗口
     */
    private void showEndTimePicker() {
        // Same split as the start picker, applied to the current end time.
        final int max = (int) mi.getDurationSecond();
        int hour = (int) jsms / 3600;
        int minute = (int) jsms % 3600 / 60;
        int second = (int) jsms % 3600 % 60;
        int milli = (int) (jsms * 1000 % 1000);
        TimePickerDialog.showTimePicker(this, hour, minute, second, milli, new TimePickerDialog.TimeListener() {
            @Override
            public void onConfirm(int hour, int minute, int secound, int milli) {
                int total = hour * 3600 + minute * 60 + secound;
                if (0 <= total && total <= max) {
                    // Only the whole-second part is compared with ksms here; the picked
                    // milliseconds are added only when storing jsms.
                    if (total <= ksms) {
                        toastError(R.string.jssjbxdykssj);
                        return;
                    }
                    jsms = total + milli / 1000.0;
                    restartPreview();
                    refreshLabels();
                } else {
                    toastError(R.string.sjccfw);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * 缩放比例
     */
    private void showScalePicker() {
        List<String> scaleNames = new ArrayList<>();
        int scaleIndex = 0;
        // Lists 100% down to 1%. The preselected entry is the one equal to Math.round(100 * scale), so
        // scale 0.5 preselects "50%" at index 50; with no match it falls back to index 0.
        for (int i = 100; i > 0; i--) {
            scaleNames.add(i + "%");
            if (i == (int) Math.round(100 * scale)) {
                scaleIndex = scaleNames.size() - 1;
            }
        }
        SelectionDialog.showSelection(this, scaleNames, scaleIndex, new SelectionDialog.SelectListener() {
            @Override
            public void onConfirm(int position, Object object) {
                // Strips the "%" from the chosen label, so "75%" becomes a scale of 0.75.
                String scaleNameText = object.toString().replace("%", "");
                int scaleNameInt = Integer.parseInt(scaleNameText);
                scale = scaleNameInt / 100.0;
                refreshLabels();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * 帧速率
     */
    private void showFpsPicker() {
        List<String> fpsNames = new ArrayList<>();
        int fpsIndex = 0;
        // Frame rates from 23 down to 1; the entry equal to the current fps is preselected,
        // otherwise index 0.
        for (int i = 23; i > 0; i--) {
            fpsNames.add(i + "");
            if (i == fps) {
                fpsIndex = fpsNames.size() - 1;
            }
        }
        SelectionDialog.showSelection(this, fpsNames, fpsIndex, new SelectionDialog.SelectListener() {
            @Override
            public void onConfirm(int position, Object object) {
                // The label is the plain number, so it parses straight into fps; changing fps
                // restarts the preview so it plays at the new rate.
                String fpsNameText = object.toString();
                int fpsNameInt = Integer.parseInt(fpsNameText);
                fps = fpsNameInt;
                restartPreview();
                refreshLabels();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * 其他格式
     */
    private void showFormatPicker() {
        final String[] formatArray = getResources().getStringArray(R.array.anim_img_format);
        // Preselection does not track the current format; the first array entry is offered as the
        // default.
        int formatIndex = 0;
        SelectionDialog.showSelection(this, Arrays.asList(formatArray), formatIndex, new SelectionDialog.SelectListener() {
            @Override
            public void onConfirm(int position, Object object) {
                format = object.toString().toLowerCase().trim();
                refreshLabels();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void onStartTimeClick(View v) {
        showStartTimePicker();
    }

    private void onEndTimeClick(View v) {
        showEndTimePicker();
    }

    private void onScaleClick(View v) {
        showScalePicker();
    }

    private void onFpsClick(View v) {
        showFpsPicker();
    }

    private void onFormatClick(View v) {
        showFormatPicker();
    }

    private void startExport() {
        // Export needs loaded media with a positive duration, at least one video stream and a
        // sized surface, because the crop math divides by the video and surface sizes.
        if (mi == null || mi.getDurationSecond() <= 0 || mi.getVideos().size() <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            toastError(R.string.dkwjcw);
            return;
        }

        // Checks run in order: media, feature access, then score; the first failure shows its own
        // dialog and stops the export.
        if (!hasFeatureAuth("video_to_image_vip")) {
            alertNeedVip();
            return;
        }

        if (scoreNotEnough("video_to_image_score")) {
            // A missing score is reported as a login prompt for signed-out users and as a score
            // prompt for everyone else.
            if (app.isNotLoggedIn()) {
                alertNeedLogin();
            } else {
                alertNeedScore("video_to_image_score");
            }
            return;
        }

        // Preview is stopped on the UI thread before the background job starts, so the player and
        // the converter are not running together.
        showProgressDialog();
        stopPreview();
        ThreadUtils.runInBackground(() -> runExportInBackground());
    }

    private void startExportOnVersionSafeUiThread() {
        runOnVersionSafeUiThread(() -> startExport());
    }

    private void runExportInBackground() {
        // Runs on the background thread; runConvert blocks until processing ends and shows its own
        // result dialog before the progress dialog is hidden.
        runConvert();
        stopPreview();
        hideProgressDialog();
    }

    /**
     * Kept as one Runnable instance so onPause and onResume can remove the exact callback they
     * posted.
     */
    private final Runnable showAdBannerTask = this::showAdBanner;

    private void showAdBanner() {
        showBanner(adContainer);
    }

    private void applyDefaultCrop() {
        // Resets the crop to the full frame once the crop view has had a second to lay out, then
        // updates the size label.
        cropper.setCropRectPercent(0, 0, 1, 1);
        refreshLabels();
    }

    private void setupCropLayout() {
        // Positions cropLayout first so the new crop view is created inside the fitted video area.
        initCropRect();

        cropLayout.removeAllViews();
        cropper = cropLayout.addCropView();
        restartPreview();
        // The one-second delay gives the newly added crop view time to measure before its
        // rectangle is set.
        cropLayout.postDelayed(() -> applyDefaultCrop(), 1000);
    }

    private void refreshLabels() {
        String ksmsStr = TimeFormatter.formatTime(ksms);
        String jsmsStr = TimeFormatter.formatTime(jsms);
        kssjText.setText(getString(R.string.ksgs, ksmsStr));
        jssjText.setText(getString(R.string.jsgs, jsmsStr));

        // Rounded to whole percent, so a scale of 0.755 shows as 76%.
        int scaleInt = (int) Math.round(100 * scale);
        scaleText.setText(getString(R.string.sfgs, StringUtils.format("%d%%", scaleInt)));

        fpsText.setText(getString(R.string.zlgs, StringUtils.format("%d", fps)));
        formatText.setText(getString(R.string.gsgs, format));

        // Time, scale, fps and format labels are set even without media info; only the output size
        // label needs it.
        if (mi == null || mi.getDurationSecond() <= 0 || mi.getVideos().size() <= 0) {
            return;
        }

        postionText.setText(getString(R.string.kdgdgs, computeCropWidth(), computeCropHeight()));
    }

    private void runConvert() {
        Analytics.getInstance().logEvent(getApp(), "point_0054");
        // The template takes ten arguments in this order: input path, fps, width, height, x, y,
        // scale, start, end, output path.
        String cmd = PathUtils.getScript("video_to_img_script_2");

        MediaInfo.VideoInfo vi = mi.getVideos().get(0);
        int dw = vi.getWidth();
        int dh = vi.getHeight();

        RectF crop = cropper.getCropRectPercent();
        // Width and height include the scale factor and are rounded up to even values, while the
        // offsets below use the unscaled source size.
        int ow = computeCropWidth();
        int oh = computeCropHeight();
        // Converts the crop offset from percent to source pixels; a left of 25 on a
        // 1920-pixel-wide video gives x 480.
        int ox = (int) (dw * crop.left / 100.0);
        int oy = (int) (dh * crop.top / 100.0);
        String kssjStr = TimeFormatter.formatTime(ksms);
        String jssjStr = TimeFormatter.formatTime(jsms);

        // Negative offsets are clamped to 0 so the crop never starts outside the frame.
        ox = (ox < 0) ? 0 : ox;
        oy = (oy < 0) ? 0 : oy;

        String postfix = getString(R.string.spzdt).replace(" ", "_").toLowerCase().trim();

        File tfile = new File(filePath);
        // Processing writes to a temp file first; only a successful copy produces the user-visible
        // output file.
        File nfile = PathUtils.getTempFile(getApp(), tfile, "_" + postfix, format);
        // Used as the progress denominator; for a 2 s to 8 s range it is 6.
        double duration = jsms - ksms;
        String cmdStr = StringUtils.format(cmd,
                filePath, fps, ow, oh, ox, oy,
                scale, kssjStr, jssjStr, nfile.getAbsolutePath());
        LOG.debug(cmdStr);
        // Blocks until processing finishes and returns whether it succeeded; the listener never
        // asks to stop.
        boolean success = MediaTools.processVideo(CBaseActivity.encryptCmd(cmdStr), new OnProcessingListener() {
            @Override
            public boolean wantToStop(String jobId) {
                return false;
            }

            @Override
            public void onProcessBegin(String jobId) {
            }

            @Override
            public void onProcessUpdated(String jobId, double current) {
                // Scales progress to the range length and clamps it to 0..100; current 3 with
                // duration 6 shows "50.00%".
                double percent = current * 100 / duration;
                if (percent > 100) {
                    percent = 100;
                }
                percent = percent < 0 ? 0 : percent;

                String value = StringUtils.format("%.2f%%", percent);
                showProgressDialog(CVideoToImageActivity.this.getString(R.string.ywc, value));
            }

            @Override
            public void onProcessEnd(String jobId, boolean success, String failReason) {
            }
        });
        // Stays null unless processing succeeded, and success is then replaced by the copy result.
        File dfile = null;
        if (success) {
            dfile = PathUtils.getOutputFile(getApp(), tfile.getName(), "_" + postfix, format);
            success = FileUtils.copyFile(nfile, dfile);
            // A failed copy deletes both the temp file and any partial output so neither is left
            // behind.
            if (!success) {
                if (nfile.exists()) {
                    nfile.delete();
                }
                if (dfile.exists()) {
                    dfile.delete();
                }
            }
        }
        if (success) {
            Analytics.getInstance().logEvent(getApp(), "point_0055");
            ExportRecord er = new ExportRecord();
            // Saves the export record with type 16, the copied file and the current time, then
            // deducts the feature score.
            er.setType(16);
            er.setFile(dfile);
            er.setCreateTime(System.currentTimeMillis());
            mModel.saveResult(er);
            asyncDeductFeatureScore("video_to_image_score", getString(R.string.spzdt));
            // The size in the message is read from the temp file here, before the cleanup below
            // deletes it.
            alert(getString(R.string.ts), getString(R.string.clwctpdx, FileUtils.formatSize(nfile.length())),
                    getString(R.string.zjqyd), (dialog, which) -> onContinueConfirmed(dialog, which),
                    getString(R.string.wc), (dialog, which) -> onExitConfirmed(dialog, which));
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0056");
            alert(R.string.ts, R.string.clsb, R.string.qd, (dialog, which) -> onRetryConfirmed(dialog, which));
        }
        // Runs on both paths, so the temp file does not outlive this method.
        if (nfile.exists()) {
            nfile.delete();
        }
    }

    /**
     * 计算最终的高
     */
    private int computeCropHeight() {
        if (cropper == null || mi == null || mi.getDurationSecond() <= 0 || mi.getVideos().size() <= 0) {
            return 0;
        }
        RectF crop = cropper.getCropRectPercent();
        MediaInfo.VideoInfo vi = mi.getVideos().get(0);
        // Output height is the source height times the crop height percent times scale; 1080 x 50
        // x 1.0 / 100 gives 540.
        int oh = (int) ((vi.getHeight() * crop.height() * scale) / 100);
        // Odd heights are rounded up to the next even number, then capped at the source height.
        if (oh % 2 != 0) {
            oh++;
        }
        if (oh > vi.getHeight()) {
            oh = vi.getHeight();
        }
        return oh;
    }

    /**
     * 计算最终的宽
     */
    private int computeCropWidth() {
        if (cropper == null || mi == null || mi.getDurationSecond() <= 0 || mi.getVideos().size() <= 0) {
            return 0;
        }
        RectF crop = cropper.getCropRectPercent();
        MediaInfo.VideoInfo vi = mi.getVideos().get(0);
        // Same as the height: 1920 x 33 x 1.0 / 100 = 633.6, truncated to 633, then bumped to 634
        // because it is odd.
        int ow = (int) ((vi.getWidth() * crop.width() * scale) / 100);
        if (ow % 2 != 0) {
            ow++;
        }
        if (ow > vi.getWidth()) {
            ow = vi.getWidth();
        }
        return ow;
    }

    private void onContinueConfirmed(DialogInterface dialog, int which) {
        // Does nothing if the player is already running; otherwise restarts the preview after a
        // successful export.
        if (isPreviewing()) {
            return;
        }

        restartPreview();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    private void onRetryConfirmed(DialogInterface dialog, int which) {
        restartPreview();
    }

    private void onOkClick(View v) {
        startExportOnVersionSafeUiThread();
    }

    @Override
    public void onSurfaceViewSizeChanged(int width, int height) {
        // Stores the new size before initCropRect reads it; initCropRect runs again from
        // setupCropLayout, so whichever of size and media info arrives last places the crop frame.
        super.onSurfaceViewSizeChanged(width, height);
        surfaceHeight = height;
        surfaceWidth = width;
        runOnSafeUiThread(() -> initCropRect());
    }

    @Override
    protected ViewGroup getPlayerViewGroup() {
        return getView(R.id.fl_players);
    }

    private void initCropRect() {
        if (mi == null || mi.getDurationSecond() <= 0 || mi.getVideos().size() <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }
        MediaInfo.VideoInfo vi = mi.getVideos().get(0);
        int videoWidth = vi.getWidth();
        int videoHeight = vi.getHeight();

        // Aspect-fit: the smaller ratio makes the whole video fit the surface.
        double changeW = surfaceWidth * 1.0 / videoWidth;
        double changeH = surfaceHeight * 1.0 / videoHeight;
        double min = Math.min(changeW, changeH);

        // For a 1080x1920 surface and a 1920x1080 video, min is 0.5625, giving a 1080x607 frame at
        // x 0, y 656.
        int w = (int) (videoWidth * min);
        int h = (int) (videoHeight * min);

        int x = (surfaceWidth - w) / 2;
        int y = (surfaceHeight - h) / 2;
        cropBounds.set(x, y, x + w, y + h);
        applyCropBounds();
    }

    @Override
    protected void executeScript() {
        LOG.debug("executeScript");
        // Preview needs loaded video, a sized surface, and a screen that is not finishing.
        if (mi == null || mi.getVideos().size() <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0 || isFinished) {
            return;
        }

        String kssjStr = TimeFormatter.formatTime(ksms);
        // The preview gets the start as formatted time and the length as seconds with three
        // decimals, so 2.0 to 8.5 gives "6.500".
        String jssjStr = StringUtils.format("%.3f", jsms - ksms);

        String cmd = PathUtils.getScript("video_to_img_script_1");

        StringBuilder sb = new StringBuilder(StringUtils.format(cmd,
                filePath, fps, kssjStr, jssjStr));

        LOG.debug("cmd = " + sb);
        // The command is encrypted before it is handed to the player.
        MediaTools.play(CryptoUtils.encryptString(sb.toString()), this);
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mi) {
        if (mi == null || mi.getDurationSecond() <= 0 || mi.getVideos().size() <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }
        this.mi = mi;
        // The int cast drops the fractional seconds of the duration.
        this.jsms = (int) mi.getDurationSecond();
        // Posted so the crop setup runs after cropLayout has been laid out.
        cropLayout.post(() -> setupCropLayout());
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> mis) {

    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing before posting keeps only one pending banner request after repeated resumes.
        adContainer.removeCallbacks(showAdBannerTask);
        adContainer.postDelayed(showAdBannerTask, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a banner still pending when the screen pauses.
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

    @Override
    public void onCropLayoutChanged(int type, CropView cropView, RectF fromRect, RectF toRect) {
        // refreshLabels runs second and, once media info is loaded, sets postionText again with
        // the output size.
        updateCropInfo();
        refreshLabels();
    }

    private void updateCropInfo() {
        if (cropper == null || mi == null || mi.getDurationSecond() <= 0 || mi.getVideos().size() <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }
        RectF r = cropper.getCropRectPercent();
        MediaInfo.VideoInfo vi = mi.getVideos().get(0);
        int dw = vi.getWidth();
        int dh = vi.getHeight();
        // Converts the percent rectangle to source pixels for display; with 1920x1080 and left 10,
        // top 20, the origin is 192, 216.
        int ox = (int) (r.left * dw / 100.0);
        int oy = (int) (r.top * dh / 100.0);
        int ow = (int) (dw * r.width() / 100.0);
        int oh = (int) (dh * r.height() / 100.0);
        postionText.setText(getString(R.string.wzxx, ox, oy, ow, dw, oh, dh));
    }
}
