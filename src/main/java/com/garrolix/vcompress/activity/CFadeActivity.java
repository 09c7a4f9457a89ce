/*
 * Previews a video with chosen fade-in and fade-out lengths and exports a copy with those fades
 * applied. Lengths are whole seconds picked from lists in onFadeInClicked and onFadeOutClicked,
 * and the audio checkbox decides whether an audio fade is added. buildVideoScript and
 * buildAudioScript turn the settings into script fragments used both by the preview in
 * executeScript and by the export in processFade, so each setting change restarts the preview. OK
 * runs media, permission, score and fade-length checks, stops the preview and runs processFade on
 * a background thread, which writes a temp file, copies it to the output location and records the
 * export.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import app.dialogs.SelectionDialog;

import app.presenter.MediaPresenter;

import records.ExportRecord;

import contract.FlipController;

import callbacks.MediaCallback;

import analytics.Analytics;

import logging.Logger;

import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;

import com.garrolix.media.sdl.SDLActivity;

import storage.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频淡入淡出
 * <p>
 * - TextView：选择淡入 / 淡出秒数
 * - OK 按钮：执行处理
 */
public class CFadeActivity extends SDLActivity implements MediaCallback {

    private final static Logger LOG = Logger.getLogger(CFadeActivity.class);

    // ================= UI =================
    private ViewGroup adContainer = null;

    private View okButton = null;

    private TextView fadeInText = null;

    private TextView fadeOutText = null;

    private AppCompatCheckBox audioCheckBox = null;

    // ================= 业务字段 =================
    private String filePath = null;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    /**
     * Letterboxed video area in surface px, recomputed by computeFadeRect.
     */
    private RectF fadeRect = new RectF(0, 0, 0, 0);   // 视频显示区域（px）

    private FlipController presenter = null;
    private MediaInfo mediaInfo = null;
    /**
     * Size of the first video stream, set in onMediaInfoLoaded and required to be positive there.
     */
    private int mediaWidth = 0;
    private int mediaHeight = 0;

    /**
     * Whole seconds in practice, since the dialogs store a list position; zero means no fade on
     * that side.
     */
    private double fadeInSeconds = 0.0;
    private double fadeOutSeconds = 0.0;
    /**
     * When false, buildAudioScript returns an empty fragment.
     */
    private boolean audioEnabled = false;

    // ================= ActivityCallback =================

    @Override
    protected void executeScript() {
        LOG.debug("executeScript");
        if (mediaInfo != null && mediaInfo.getVideos().size() > 0 && this.surfaceWidth > 0 && this.surfaceHeight > 0 && !isFinished) {
            StringBuilder sb = new StringBuilder();
            String SCRIPT = PathUtils.getScript("fade_script_3");
            // The preview uses the same fragments as the export, so it plays with the current fade
            // settings.
            String ffmpegCommand = StringUtils.format(SCRIPT,
                    filePath,
                    buildVideoScript(),
                    buildAudioScript()
            );
            sb.append(ffmpegCommand);
            LOG.debug(sb.toString());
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
        setContentView(R.layout.activity_fade);
        // The layout is set before the superclass hook and before the getView lookups below.
        super.onActivityCreated(savedInstanceState);

        initToolbar();
        setTitle(R.string.drdc);

        adContainer = getView(R.id.ll_ad);
        fadeInText = getView(R.id.tv_fade_in);
        fadeOutText = getView(R.id.tv_fade_out);
        audioCheckBox = getView(R.id.acct_audio);
        okButton = getView(R.id.btn_ok);

        // The path comes from the launching intent; a missing file ends the screen before any
        // listener is set.
        filePath = getIntent().getStringExtra("KVFP");
        if (StringUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        // ===== 监听 =====
        fadeInText.setOnClickListener(this::onFadeInClicked);

        fadeOutText.setOnClickListener(this::onFadeOutClicked);

        audioCheckBox.setOnCheckedChangeListener(this::onAudioToggled);

        okButton.setOnClickListener(this::onOkClicked);
        presenter = new MediaPresenter(getApp(), this);
        presenter.loadFileInfo(filePath);
        // Labels read only the two fields, so they show 0 before media info arrives.
        updateFadeLabels();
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
        this.surfaceHeight = h;
        this.surfaceWidth = w;
        // refreshFadeUi handles the other order, when media info comes after the size.
        runOnSafeUiThread(this::computeFadeRect);
    }

    // ================= 事件处理 =================

    private void onAudioToggled(CompoundButton buttonView, boolean isChecked) {
        audioEnabled = isChecked;
        // The audio flag does not change the labels; the restart makes the preview pick up the new
        // audio fragment.
        updateFadeLabels();
        restartPreview();
    }

    private void onOkClicked(View v) {
        runOnVersionSafeUiThread(this::checkAndStartFade);
    }

    /**
     * 执行淡入淡出处理
     */
    private void processFade() {
        // Runs on the background thread started by checkAndStartFade.
        Analytics.getInstance().logEvent(getApp(), "point_0066");

        // Repeats the check in checkAndStartFade; with no fade on either side nothing is exported.
        if (fadeInSeconds <= 0.0 && fadeOutSeconds <= 0.0) {
            toastError(R.string.swxzsj);
            return;
        }

        String sb_postfix = getString(R.string.drdc).replace(" ", "_").toLowerCase().trim();

        File inputFile = new File(filePath);
        File tmpOutputFile = null;
        File outputFile = null;
        tmpOutputFile = PathUtils.getTempFile(getApp(), inputFile, "_" + sb_postfix, null);
        // 构建最终的处理命令

        String videoScript = buildVideoScript();
        String audioScript = buildAudioScript();
        String SCRIPT = PathUtils.getScript("fade_script_4");
        // Script arguments: input path, video fragment, audio fragment (empty when audio is off),
        // temp output path.
        String cmd = StringUtils.format(SCRIPT,
                inputFile.getAbsolutePath(),
                videoScript,
                audioScript,
                tmpOutputFile.getAbsolutePath()
        );
        double duration = mediaInfo.getDurationSecond();

        boolean result = MediaTools.processVideo(CBaseActivity.encryptCmd(cmd), new OnProcessingListener() {
            @Override
            public void onProcessBegin(String filePath) {
            }

            @Override
            public void onProcessUpdated(String filePath, double seconds) {
                // Elapsed seconds over duration, clamped to 0..100; 45 s of 90 s shows 50.00%.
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
                return false;
            }
        });

        if (result) {
            outputFile = PathUtils.getOutputFile(getApp(), inputFile.getName(), "_" + sb_postfix, null);
            // A failed copy makes the export a failure and removes the temp file and any partial
            // output.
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
            Analytics.getInstance().logEvent(getApp(), "point_0067");
            ExportRecord er = new ExportRecord();
            er.setType(20);
            er.setFile(outputFile);
            er.setCreateTime(System.currentTimeMillis());
            presenter.saveResult(er);
            // Score is deducted only on success, under the key checkAndStartFade tests.
            asyncDeductFeatureScore("video_fade_score", getString(R.string.drdc));
            // The snackbar action closes the screen.
            toastSnackAction(getContentRootView(), R.string.clwc, R.string.ckjl, this::onDoneOkClicked);
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0068");
            alert(R.string.ts, R.string.clsb, R.string.qd, this::onErrorConfirmed);
        }

        // 清除临时文件
        if (tmpOutputFile.exists()) {
            tmpOutputFile.delete();
        }
    }

    private void onDoneOkClicked(View v) {
        finish();
    }

    private void onErrorConfirmed(DialogInterface dialog, int which) {
        restartPreview();
    }

    private String buildAudioScript() {
        if (mediaInfo == null || !audioEnabled) {
            return "";
        }
        double duration = mediaInfo.getDurationSecond();
        String audioFadeInScript = PathUtils.getScript("fade_script_2");

        // Arguments: fade-in start 0, fade-in length, fade-out start, fade-out length; a 60 s
        // video with 3 s in and 5 s out gives 0, 3, 55, 5.
        String audioScript = StringUtils.format(audioFadeInScript,
                0.0,
                fadeInSeconds,
                duration - fadeOutSeconds,
                fadeOutSeconds
        );

        return audioScript;
    }


    private String buildVideoScript() {
        if (mediaInfo == null) {
            return "";
        }
        double duration = mediaInfo.getDurationSecond();
        String videoFadeInScript = PathUtils.getScript("fade_script_1");

        // Same argument order as the audio fragment, so both tracks fade over the same spans.
        String videoScript = StringUtils.format(videoFadeInScript,
                0.0,
                fadeInSeconds,
                duration - fadeOutSeconds,
                fadeOutSeconds
        );

        return videoScript;
    }

    private final Runnable showBannerAdTask = this::showBannerAd;

    private void showBannerAd() {
        showBanner(adContainer);
    }

    private void updateFadeLabels() {
        // The int cast shows whole seconds.
        fadeInText.setText(getString(R.string.drdsm, (int) fadeInSeconds));
        fadeOutText.setText(getString(R.string.dcdsm, (int) fadeOutSeconds));
    }

    private void onFadeInClicked(View v) {
        if (mediaInfo == null) return;

        List<String> strList = new ArrayList<>();
        // One entry per whole second below the duration: a 9.8 s video offers 0 to 8, so the
        // position equals the seconds.
        int dd = (int) (mediaInfo.getDurationSecond());
        for (int i = 0; i < dd; i++) {
            strList.add(getString(R.string.dsm, i));
        }

        // Preselects the current value; confirming stores the position as seconds, restarts the
        // preview and refreshes the labels.
        SelectionDialog.showSelection(this, strList, (int) fadeInSeconds, new SelectionDialog.SelectListener() {
            @Override
            public void onConfirm(int position, Object object) {
                fadeInSeconds = position;
                restartPreview();
                updateFadeLabels();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void onFadeOutClicked(View v) {
        if (mediaInfo == null) return;

        List<String> strList = new ArrayList<>();
        // Same list as fade-in; the chosen value is subtracted from the duration to find where the
        // fade-out starts.
        int dd = (int) (mediaInfo.getDurationSecond());
        for (int i = 0; i < dd; i++) {
            strList.add(getString(R.string.dsm, i));
        }

        SelectionDialog.showSelection(this, strList, (int) fadeOutSeconds, new SelectionDialog.SelectListener() {
            @Override
            public void onConfirm(int position, Object object) {
                fadeOutSeconds = position;
                restartPreview();
                updateFadeLabels();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void checkAndStartFade() {
        // Needs loaded media with a duration and video stream, and a sized surface.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0.0 || mediaInfo.getVideos().size() <= 0 || this.surfaceWidth <= 0 || this.surfaceHeight <= 0) {
            toastError(R.string.dkwjcw);
            return;
        }

        if (!hasFeatureAuth("video_fade_vip")) {
            alertNeedVip();
            return;
        }

        // When the score is short, app.isSplashAdAbsent() chooses between the login prompt and the
        // score prompt.
        if (scoreNotEnough("video_fade_score")) {
            if (app.isSplashAdAbsent()) {
                alertNeedLogin();
            } else {
                alertNeedScore("video_fade_score");
            }
            return;
        }

        // At least one of the two fades must be longer than zero.
        if (fadeInSeconds <= 0.0 && fadeOutSeconds <= 0.0) {
            toastError(R.string.swxzsj);
            return;
        }

        // Preview stops before the background export starts.
        showProgressDialog();
        stopPreview();
        ThreadUtils.runInBackground(this::runFadeTask);
    }

    private void runFadeTask() {
        processFade();
        // The progress dialog is hidden even when processFade returns early.
        stopPreview();
        hideProgressDialog();
    }

    private void computeFadeRect() {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0.0 || mediaInfo.getVideos().size() <= 0 || this.surfaceWidth <= 0 || this.surfaceHeight <= 0) {
            return;
        }

        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int w = videoInfo.getWidth();
        int h = videoInfo.getHeight();

        // A 1080x1920 surface and 1280x720 video give scale 0.84375, so 1080x607 centered at x 0,
        // y 656.
        double scale = Math.min(surfaceWidth * 1.0 / (w * 1.0), surfaceHeight * 1.0 / (h * 1.0));
        int w2 = (int) (w * scale);
        int h2 = (int) (h * scale);
        int x = (this.surfaceWidth - w2) / 2;
        int y = (this.surfaceHeight - h2) / 2;

        fadeRect.set(x, y, x + w2, y + h2);
    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {
        // NOOP
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0.0 || mediaInfo.getVideos().size() <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }
        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        mediaWidth = videoInfo.getWidth();
        mediaHeight = videoInfo.getHeight();
        // Zero or negative stream sizes close the screen like invalid media.
        if (mediaWidth <= 0 || mediaHeight <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }
        this.mediaInfo = mediaInfo;
        // Rect, labels and preview are refreshed on the UI thread once mediaInfo is set.
        runOnSafeUiThread(this::refreshFadeUi);
    }

    private void refreshFadeUi() {
        computeFadeRect();
        updateFadeLabels();
        restartPreview();
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> mediaInfos) {
    }
}
