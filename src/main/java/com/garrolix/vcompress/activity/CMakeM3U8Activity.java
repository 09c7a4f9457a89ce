/*
 * Converts a media file, passed in by path through the launching intent, into an M3U8 playlist
 * with segments of a length the user chooses, previews it, and exports the result as a zip.
 * onActivityCreated checks the path and asks the presenter for media info. onMediaInfoLoaded
 * validates that info and stores it, then onMediaReady fills in default values and starts the
 * preview. The OK button leads to startMake, which checks the inputs and entitlements and then
 * runs makeM3u8File on a background thread. The shared fields mediaInfo, viewWidth and viewHeight
 * gate the preview, the preview-rectangle math and processing; until all are set, those steps do
 * nothing.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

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
import common.ViewUtils2;
import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;
import utils.TimeFormatter;
import v5.ZipTask;
import com.garrolix.media.sdl.SDLActivity;
import storage.PathUtils;

import java.io.File;
import java.util.List;

/**
 * Implements MediaCallback so the presenter created in onActivityCreated can report loaded media
 * info back through onMediaInfoLoaded.
 */
public class CMakeM3U8Activity extends SDLActivity implements MediaCallback {
    private static final Logger LOG = Logger.getLogger(CMakeM3U8Activity.class);

    private ViewGroup adContainer = null;

    private View okButton = null;
    private TextView infoText = null;
    private EditText durationEdit = null;
    private EditText prefixEdit = null;
    private EditText nameEdit = null;

    private String filePath = null;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Centered area inside the player view where the video fits with its aspect ratio kept;
     * computePreviewRect refills it in place.
     */
    private RectF previewRect = new RectF(0, 0, 0, 0);
    private FlipController mediaPresenter = null;
    private MediaInfo mediaInfo = null;
    /**
     * Size of the first video stream, recorded in onMediaInfoLoaded so that streams with a zero or
     * negative size are rejected before mediaInfo is stored.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        // The screen stays on while the preview plays and processing runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout is inflated before super.onActivityCreated, so the views already exist when
        // the base class runs.
        setContentView(R.layout.activity_make_m3u8);

        super.onActivityCreated(savedInstanceState);

        initToolbar();
        setTitle(R.string.m3u8cj);

        adContainer = getView(R.id.ll_ad);
        infoText = getView(R.id.tv_info);
        durationEdit = getView(R.id.et_duration);
        prefixEdit = getView(R.id.et_prefix);
        nameEdit = getView(R.id.et_name);
        okButton = getView(R.id.btn_ok);

        // An empty path, or a path to a file that does not exist, ends the activity with an error
        // toast before any listener or presenter is set up.
        filePath = getIntent().getStringExtra("KVFP");
        if (StringUtils.isEmpty(filePath)) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }
        if (!new File(filePath).exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        // Each edit of the segment length refreshes the estimated segment count.
        durationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateInfoText();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        okButton.setOnClickListener(this::onOkClicked);

        // The loaded info comes back through onMediaInfoLoaded; no preview or processing can start
        // before then.
        mediaPresenter = new MediaPresenter(getApp(), this);
        mediaPresenter.loadFileInfo(filePath);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any pending banner task is removed before a new one is posted, so repeated resumes keep
        // only one banner scheduled, 2000 ms after the latest resume.
        adContainer.removeCallbacks(showAdBannerTask);
        adContainer.postDelayed(showAdBannerTask, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adContainer.removeCallbacks(showAdBannerTask);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Clamps the segment length to the total duration and computes count = ceil(total / length).
     * For example, 10.5 s with a length of 2 gives ceil(5.25) = 6, and a length of 30 is clamped
     * to 10.5 for a count of 1. Input that is non-positive or unparsable (read as 0) leaves the
     * text unchanged.
     */
    private void updateInfoText() {
        double value = ViewUtils2.getDouble(durationEdit, 0d);
        // 媒体信息加载完成前忽略输入
        if (value > 0 && mediaInfo != null) {
            if (value > mediaInfo.getDurationSecond()) {
                value = mediaInfo.getDurationSecond();
            }
            int count = (int) Math.ceil(mediaInfo.getDurationSecond() / value);
            infoText.setText(getString(R.string.yjfgwwgyp, count, TimeFormatter.formatTime(value)));
        }
    }

    private void onOkClicked(View v) {
        // startMake shows toasts and dialogs, so it is routed through the base class's UI-thread
        // helper.
        runOnVersionSafeUiThread(this::startMake);
    }

    /**
     * Runs on the background thread started by startMake. Once makeM3u8File returns, it stops the
     * preview and closes the progress dialog, whether or not processing succeeded.
     */
    private void runMakeTask(String outputName, String urlPrefix, double duration) {
        makeM3u8File(outputName, urlPrefix, duration);

        stopPreview();

        hideProgressDialog();
    }

    /**
     * A single stored Runnable, so the same instance that is posted can later be removed in
     * onResume and onPause.
     */
    private final Runnable showAdBannerTask = this::showAdBanner;

    private void showAdBanner() {
        showBanner(adContainer);
    }

    /**
     * The default output name is the file name without its last extension, so "clip.final.mp4"
     * becomes "clip.final". Setting the default length of 2 fires the text watcher; the explicit
     * updateInfoText call covers the case where the field already held "2".
     */
    private void onMediaReady() {
        File inputFile = new File(filePath);

        String outputName = inputFile.getName();
        if (outputName.contains(".")) {
            outputName = outputName.substring(0, outputName.lastIndexOf("."));
        }
        nameEdit.setText(outputName);
        durationEdit.setText("2");
        computePreviewRect();
        updateInfoText();
        restartPreview();
    }

    /**
     * The one-element array lets the zip callback lambda hand back its result. Only a successful
     * callback sets it to true; the target file is ignored.
     */
    private static void markCallbackDone(boolean[] callbackDone, boolean success, File target) {
        if (!success) {
            return;
        }
        callbackDone[0] = true;
    }

    private void onFinishClicked(View v) {
        finish();
    }

    private void onFailDialogOk(DialogInterface dialog, int i) {
        restartPreview();
    }

    /**
     * Checks run in this order: media and view sizes, positive segment length, a non-empty name,
     * the VIP feature, then the score. Only when all pass are the progress dialog and background
     * work started.
     */
    private void startMake() {
        if (mediaInfo == null
                || mediaInfo.getDurationSecond() <= 0
                || mediaInfo.getVideos().size() <= 0
                || viewWidth <= 0
                || viewHeight <= 0) {
            toastError(R.string.dkwjcw);
            return;
        }

        double duration = ViewUtils2.getDouble(durationEdit, 0d);
        String outputName = nameEdit.getText().toString().trim();
        String urlPrefix = prefixEdit.getText().toString().trim();

        if (duration <= 0) {
            toastError(R.string.fdscbxdy0);
            return;
        }

        if (StringUtils.isEmpty(outputName)) {
            toastError(R.string.qsrwjm);
            return;
        }

        if (!hasFeatureAuth("make_m3u8_vip")) {
            alertNeedVip();
            return;
        }

        if (scoreNotEnough("make_m3u8_score")) {
            // When the score is too low, the login prompt is shown if the splash ad is absent;
            // otherwise the score prompt is shown.
            if (app.isSplashAdAbsent()) {
                alertNeedLogin();
            } else {
                alertNeedScore("make_m3u8_score");
            }
            return;
        }

        showProgressDialog();
        stopPreview();

        ThreadUtils.runInBackground(() -> {
            runMakeTask(outputName, urlPrefix, duration);
        });
    }

    private void makeM3u8File(String outputName, String urlPrefix, double duration) {
        // A trailing ".m3u8" in any case is stripped so the extension is not doubled; "Movie.M3U8"
        // becomes "Movie".
        if (outputName.toLowerCase().endsWith(".m3u8")) {
            outputName = outputName.substring(0, outputName.lastIndexOf("."));
        }

        String cmdTemplate = null;

        Analytics.getInstance().logEvent(getApp(), "point_0045");

        boolean makeResult = false;

        File inputFile = new File(filePath);
        File outputFile = PathUtils.getOutputFile(getApp(), inputFile.getName(), null, null);
        String outputFilePath = outputFile.getAbsolutePath();

        // 输出目录
        {
            // The output directory is the generated output path minus its extension; a path ending
            // in /abc.mp4 gives the directory /abc. The playlist and its segments are written
            // there.
            String outputDirPath = outputFilePath.substring(0, outputFilePath.lastIndexOf("."));
            File outputDirFile = new File(outputDirPath);
            if (!outputDirFile.exists()) {
                outputDirFile.mkdirs();
            }
            File finalOutputFile = new File(outputDirFile.getAbsolutePath() + "/" + outputName + ".m3u8");
            outputFilePath = finalOutputFile.getAbsolutePath();
        }

        cmdTemplate = PathUtils.getScript("make_m3u8_script_1");

        // The template is filled in this order: input path, URL prefix, segment length, playlist
        // path. The result is encrypted by the base-class helper before it goes to MediaTools.
        String cmd = CBaseActivity.encryptCmd(StringUtils.format(cmdTemplate,
                inputFile.getAbsolutePath(),
                urlPrefix, duration,
                outputFilePath));

        double durationSecond = mediaInfo.getDurationSecond();
        makeResult = MediaTools.processVideo(cmd, new OnProcessingListener() {
            @Override
            public void onProcessBegin(String key) {
            }

            @Override
            public void onProcessUpdated(String key, double timeMs) {
                // Progress is clamped to the range 0–100 and formatted to two decimals; an update
                // value of 5 against a duration of 10 shows "50.00%".
                double percent = timeMs * 100.0 / durationSecond;
                percent = percent > 100 ? 100d : percent;
                String percentText = StringUtils.format("%.2f%%", percent < 0 ? 0 : percent);
                showProgressDialog(getString(R.string.ywc, percentText));
            }

            @Override
            public void onProcessEnd(String key, boolean b, String error) {

            }

            @Override
            public boolean wantToStop(String key) {
                // Always returns false, so processing runs to the end once started.
                return false;
            }
        });

        boolean[] callbackDone = new boolean[]{false};

        if (makeResult) { // 打包为zip
            File m3u8File = new File(outputFilePath);
            File zipFile = PathUtils.getOutputFile(getApp(), m3u8File.getName(), ".m3u8", "zip");

            // Zips the whole directory holding the playlist. callbackDone is read right after
            // execute, so success counts only if the callback has already fired by then.
            ZipTask zipTask = new ZipTask();
            zipTask.setSource(m3u8File.getParentFile());
            zipTask.setTarget(zipFile);
            zipTask.setCallback((success, lastCreated) -> markCallbackDone(callbackDone, success, lastCreated));
            zipTask.execute();
            makeResult = callbackDone[0];
            // After a successful zip, the playlist file is deleted and outputFilePath now points
            // to the zip.
            if (makeResult) {
                if (m3u8File.exists()) {
                    m3u8File.delete();
                }
                outputFilePath = zipFile.getAbsolutePath();
            }
        }

        File zipFile = null;
        // Copies the zip to a second output path derived from the input name. If the copy fails,
        // both the source and the target are deleted.
        if (makeResult) {
            zipFile = PathUtils.getOutputFile(getApp(), inputFile.getName(), ".m3u8", "zip");
            File src = new File(outputFilePath);
            makeResult = FileUtils.copyFile(src, zipFile);
            if (!makeResult) {
                if (src.exists()) {
                    src.delete();
                }
                if (zipFile.exists()) {
                    zipFile.delete();
                }
            }
        }

        // On success, the copied zip is saved as an export record through the presenter, the
        // feature score is charged, and a snackbar offers an action that finishes the activity. On
        // failure, an alert is shown whose OK button restarts the preview.
        if (makeResult) {
            Analytics.getInstance().logEvent(getApp(), "point_0046");

            ExportRecord record = new ExportRecord();
            record.setType(13);
            record.setFile(zipFile);
            record.setCreateTime(System.currentTimeMillis());

            mediaPresenter.saveResult(record);

            asyncDeductFeatureScore("make_m3u8_score", getString(R.string.m3u8cj));

            toastSnackAction(getContentRootView(), R.string.clwc, R.string.ckjl, this::onFinishClicked);
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0047");

            alert(R.string.ts, R.string.clsb, R.string.qd, this::onFailDialogOk);
        }

        // Deletes whatever outputFilePath last points to: the intermediate zip after a successful
        // copy, otherwise the playlist.
        File m3u8File = new File(outputFilePath);
        if (m3u8File != null && m3u8File.exists()) {
            m3u8File.delete();
        }
    }

    /**
     * Fits the video inside the view and centers it. For example, a 1080x1920 view (ratio 0.5625)
     * with a 1920x1080 video (ratio 1.78) scales by width, 1080/1920 = 0.5625, giving 1080x607 at
     * top (1920-607)/2 = 656.
     */
    private void computePreviewRect() {
        if (mediaInfo == null
                || mediaInfo.getDurationSecond() <= 0
                || mediaInfo.getVideos().size() <= 0
                || viewWidth <= 0
                || viewHeight <= 0) {
            return;
        }

        // 源宽高
        int videoWidth = mediaInfo.getVideos().get(0).getWidth();
        int videoHeight = mediaInfo.getVideos().get(0).getHeight();
        double p = videoWidth * 1.0 / videoHeight;

        // 预览宽高
        int pWidth = viewWidth;
        int pHeight = viewHeight;

        double p1 = pWidth * 1.0 / pHeight;
        int realViewWidth;
        int realViewHeight;
        if (p1 > p) { // 设备宽高比大，说明单按高计算缩放比例
            double scale = pHeight * 1.0 / videoHeight;
            realViewWidth = (int) (videoWidth * scale);
            realViewHeight = (int) (videoHeight * scale);
        } else { // 源宽高比大，说明按宽计算缩放比例
            double scale = pWidth * 1.0 / videoWidth;
            realViewWidth = (int) (videoWidth * scale);
            realViewHeight = (int) (videoHeight * scale);
        }

        int realViewLeft = (viewWidth - realViewWidth) / 2;
        int realViewTop = (viewHeight - realViewHeight) / 2;

        previewRect.set(realViewLeft, realViewTop, realViewLeft + realViewWidth, realViewTop + realViewHeight);
    }

    @Override
    public void onSurfaceViewSizeChanged(int viewWidth, int viewHeight) {
        super.onSurfaceViewSizeChanged(viewWidth, viewHeight);
        this.viewHeight = viewHeight;
        this.viewWidth = viewWidth;
        // The sizes are stored before the rectangle is recomputed on the UI thread, because
        // computePreviewRect reads these fields.
        runOnSafeUiThread(this::computePreviewRect);
    }

    @Override
    protected ViewGroup getPlayerViewGroup() {
        return getView(R.id.fl_players);
    }

    /**
     * Playback starts only once media info and a non-zero view size are known and the activity is
     * not finished. The play template takes only the file path and is encrypted with CryptoUtils.
     */
    @Override
    protected void executeScript() {
        LOG.debug("executeScript");
        if (mediaInfo != null
                && mediaInfo.getVideos().size() > 0
                && viewWidth > 0
                && viewHeight > 0) {
            if (!isFinished) {
                String cmdTemplate = PathUtils.getScript("play_script_1");
                String cmd = CryptoUtils.encryptString(StringUtils.format(cmdTemplate, filePath));
                MediaTools.play(cmd, CMakeM3U8Activity.this);
            }
        }
    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {

    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
        // mediaInfo is assigned only after the duration, the presence of a video stream and that
        // stream's size all pass, so code that sees a non-null mediaInfo can rely on them.
        // onMediaReady then runs on the UI thread.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0.0D || mediaInfo.getVideos().size() <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }
        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        videoWidth = videoInfo.getWidth();
        videoHeight = videoInfo.getHeight();
        if (videoWidth <= 0 || videoHeight <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }
        this.mediaInfo = mediaInfo;
        runOnSafeUiThread(this::onMediaReady);
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> mediaInfos) {

    }
}
