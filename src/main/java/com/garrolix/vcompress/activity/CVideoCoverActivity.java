/*
 * Lets the user choose a cover image for a video, previews it over the playing video, and exports
 * a new video file that carries that cover. Creation checks the path passed in the intent and asks
 * the presenter for media info. onMediaInfoLoaded stores that info and starts the preview, and
 * executeScript builds the preview command from the video path and the optional enhance
 * parameters. A cover comes either from a frame grabbed at the current playback time or from a
 * picked image file, and coverPath is read by the preview, the frame grab and the export. The
 * export runs on a background thread after validation and the feature and score checks, then
 * copies the processed temp file to the output location and records it.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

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

import image.ImageLoader;

import java.io.File;
import java.util.List;

import analytics.Analytics;

import logging.Logger;

import common.ViewUtils2;

import utils.FileUtils;

import utils.StringUtils;

import utils.ThreadUtils;

import utils.TimeFormatter;

import com.garrolix.media.sdl.SDLActivity;

import storage.PathUtils;

/**
 * Runs inside the SDL player activity. Its MediaCallback methods push any view work through
 * runOnSafeUiThread instead of touching views directly.
 */
public class CVideoCoverActivity extends SDLActivity implements MediaCallback {
    private static final Logger logger = Logger.getLogger(CVideoCoverActivity.class);

    private ViewGroup adContainer = null;
    private View okButton = null;
    private View imageFrame = null;
    private View addIcon = null;
    private ImageView coverImage = null;
    private AppCompatCheckBox enhanceCheckBox = null;
    private View durationLabel = null;
    private EditText durationEdit = null;

    /**
     * Set from the intent extra. Creation finishes early unless it names an existing file, so
     * later code assumes it is non-empty.
     */
    private String videoPath = null;

    /**
     * Size of the player surface, which stays 0 until onSurfaceViewSizeChanged runs.
     * executeScript, startGeneration and updatePreviewRect all do nothing while either dimension
     * is 0 or less.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * The area the video covers inside the surface after aspect-fit scaling. It is recomputed by
     * updatePreviewRect.
     */
    private RectF previewRect = new RectF(0, 0, 0, 0);

    private FlipController presenter = null;
    private MediaInfo mediaInfo = null;
    /**
     * Path of the chosen cover image. It stays empty until the user picks a file or grabs a frame,
     * and the export refuses to start without it.
     */
    private String coverPath = null;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Latest playback position in seconds reported by the player. The frame grab uses it as its
     * timestamp.
     */
    private double currentTime = 0;
    /**
     * Enhance parameters captured on the UI thread when the export starts. This lets the
     * background export avoid reading the checkbox and edit text.
     */
    private String exportEnhanceParams = "";

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        // Keeps the screen awake while long previews and exports run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_video_cover);

        // The layout is set before this call so that getPlayerViewGroup can find its container in
        // it whenever the superclass asks for it.
        super.onActivityCreated(savedInstanceState);

        initToolbar();
        setTitle(R.string.spfm);

        adContainer = getView(R.id.ll_ad);
        imageFrame = getView(R.id.fl_image);
        addIcon = getView(R.id.itv_add);
        coverImage = getView(R.id.iv_img);
        enhanceCheckBox = getView(R.id.accb_enhance_mode);
        durationLabel = getView(R.id.tv_label);
        durationEdit = getView(R.id.et_duration);
        okButton = getView(R.id.btn_ok);

        videoPath = getIntent().getStringExtra("KVFP");
        // A missing or nonexistent path ends the activity before any listener or presenter is set
        // up.
        if (StringUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        // The thumbnail stays hidden until refreshCoverView has a cover to show.
        coverImage.setVisibility(View.GONE);
        enhanceCheckBox.setOnCheckedChangeListener(this::onEnhanceToggled);
        durationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit to the duration restarts the preview so it shows the new value. If the
                // text does not parse to a positive number, buildEnhanceParams returns an empty
                // string.
                CVideoCoverActivity.this.restartPreview();
            }
        });
        imageFrame.setOnClickListener(this::onPickImageClicked);
        okButton.setOnClickListener(this::onOkClicked);

        presenter = new MediaPresenter(getApp(), this);
        // The answer arrives in onMediaInfoLoaded, which closes the activity if the file has no
        // usable video.
        presenter.loadFileInfo(videoPath);
        refreshCoverView();
    }

    @Override
    public void onSurfaceViewSizeChanged(int width, int height) {
        super.onSurfaceViewSizeChanged(width, height);
        viewHeight = height;
        viewWidth = width;
        // Recomputes the fit rectangle for the new surface size on the UI thread.
        runOnSafeUiThread(()->updatePreviewRect());
    }

    @Override
    public void onCurrentTime(double tm) {
        super.onCurrentTime(tm);
        currentTime = tm;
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
    protected void onResume() {
        super.onResume();
        // Removing the task before posting it means repeated resumes leave only one pending banner
        // task, which shows after 2000 ms. onPause cancels it.
        adContainer.removeCallbacks(showBannerAdTask);
        adContainer.postDelayed(showBannerAdTask, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adContainer.removeCallbacks(showBannerAdTask);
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
    public void onFilePickResult(boolean ok, String[] filePaths) {
        if (ok) {
            // Only the first path is used; pickFiles was asked for a single file.
            coverPath = filePaths[0];
            restartPreview();
            runOnSafeUiThread(this::refreshCoverView);
        }
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
        // Rejects files with no positive duration or no video stream.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }

        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        videoWidth = videoInfo.getWidth();
        videoHeight = videoInfo.getHeight();
        // Zero dimensions are rejected here because updatePreviewRect divides by them.
        if (videoWidth <= 0 || videoHeight <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }
        this.mediaInfo = mediaInfo;
        // mediaInfo is assigned only after every check passes, so the other methods can treat a
        // non-null mediaInfo as valid.
        runOnSafeUiThread(this::refreshPreview);
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> list) {

    }

    @Override
    public void onFormatsLoaded(List<Format> list) {

    }

    @Override
    protected void executeScript() {
        logger.debug("executeScript");
        // The preview starts only once media info and the surface size are both known, and never
        // after the activity has finished.
        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0 || isFinished) {
            return;
        }

        // Without enhance mode this is an empty string, so the template gets only the video path
        // and an empty fragment.
        String enhanceParams = buildEnhanceParams();
        String script = PathUtils.getScript("cover_script_2");
        String cmd = StringUtils.format(script, videoPath, enhanceParams);
        logger.debug(cmd);
        // The formatted command is passed through CryptoUtils.encryptString before MediaTools.play
        // receives it.
        MediaTools.play(CryptoUtils.encryptString(cmd.toString()), this);
    }

    private void refreshCoverView() {
        // When a cover exists, it is loaded as a square thumbnail of photo_icon_size and replaces
        // the add icon.
        if (StringUtils.isNotEmpty(coverPath)) {
            // 有封面图
            int w = getResources().getDimensionPixelSize(R.dimen.photo_icon_size);
            ImageLoader.load(coverPath, coverImage, new ImageLoader.ThumbnailSize(w, w));
            addIcon.setVisibility(View.GONE);
            coverImage.setVisibility(View.VISIBLE);
        }
        // The duration label and field appear only in enhance mode, matching buildEnhanceParams,
        // which ignores the duration otherwise.
        if (enhanceCheckBox.isChecked()) {
            durationLabel.setVisibility(View.VISIBLE);
            durationEdit.setVisibility(View.VISIBLE);
        } else {
            durationLabel.setVisibility(View.GONE);
            durationEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on a background thread and blocks in MediaTools.processVideo until processing ends.
     * Output goes first to a temp file, which is copied to the final path only when processing
     * succeeds. The temp file is deleted at the end whatever the outcome.
     */
    private void generateCover(boolean bEnhance) {
        Analytics.getInstance().logEvent(getApp(), "point_0081");
        // Turns the title into a file-name suffix by replacing spaces with underscores and
        // lowercasing. For example, "Ab Cd" becomes "ab_cd", which is appended as "_ab_cd".
        String dType = getString(R.string.spfm).replace(" ", "_").toLowerCase().trim();

        File videoFile = new File(videoPath);
        File outFile_temp = PathUtils.getTempFile(getApp(), videoFile, "_" + dType, null);

        String script = PathUtils.getScript("cover_script_3");
        String script_enhance = PathUtils.getScript("cover_script_4");

        String cmd;
        // The enhanced template takes four arguments (video, cover, enhance fragment, output),
        // while the plain template takes three.
        if (bEnhance) {
            String enhanceParams = exportEnhanceParams;
            cmd = StringUtils.format(script_enhance, videoFile.getAbsolutePath(),
                    coverPath, enhanceParams, outFile_temp.getAbsolutePath());
        } else {
            cmd = StringUtils.format(script, videoFile.getAbsolutePath(), coverPath, outFile_temp.getAbsolutePath());
        }

        double duration = mediaInfo.getDurationSecond();
        boolean ok = MediaTools.processVideo(CBaseActivity.encryptCmd(cmd), new OnProcessingListener() {
            @Override
            public void onProcessBegin(String pid) {
            }

            @Override
            public void onProcessEnd(String pid, boolean ok, String errorMessage) {
            }

            @Override
            public void onProcessUpdated(String pid, double tm) {
                // The percent is the progress time over the total duration. For example, tm 15 of
                // 60 seconds gives 25.00%, and any value outside 0 to 100 is clamped.
                double percent = tm * 100 / duration;
                if (percent > 100) {
                    percent = 100;
                }
                if (percent < 0) {
                    percent = 0;
                }
                String result = StringUtils.format("%.2f%%", percent);
                showProgressDialog(getString(R.string.ywc, result));
            }

            @Override
            public boolean wantToStop(String pid) {
                return false;
            }
        });
        File outFile_final = null;

        if (ok) {
            // If the copy fails, both files are deleted so no partial output stays in the output
            // folder.
            outFile_final = PathUtils.getOutputFile(getApp(), videoFile.getName(), "_" + dType, null);
            ok = FileUtils.copyFile(outFile_temp, outFile_final);
            if (!ok) {
                if (outFile_temp.exists()) {
                    outFile_temp.delete();
                }
                if (outFile_final.exists()) {
                    outFile_final.delete();
                }
            }
        }

        // On success the result is saved, the feature score is deducted, and a snackbar is shown
        // whose action finishes the activity.
        if (ok) {
            Analytics.getInstance().logEvent(getApp(), "point_0082");
            ExportRecord item = new ExportRecord();
            item.setType(25);
            item.setFile(outFile_final);
            item.setCreateTime(System.currentTimeMillis());
            presenter.saveResult(item);
            asyncDeductFeatureScore("video_cover_score", getString(R.string.spfm));
            toastSnackAction(getContentRootView(), R.string.clwc, R.string.ckjl, v -> onResultConfirmed(v));
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0083");
            // Confirming the failure alert restarts the preview through onErrorConfirmed.
            alert(R.string.ts, R.string.clsb, R.string.qd, this::onErrorConfirmed);
        }

        if (outFile_temp != null && outFile_temp.exists()) {
            outFile_temp.delete();
        }
    }

    /**
     * Returns the formatted cover_script_1 fragment only when enhance mode is on, a cover is
     * chosen and the duration parses to a positive number; otherwise it returns an empty string.
     * Callers can therefore splice the result into a command without checking it. Both callers
     * check mediaInfo for null first.
     */
    private String buildEnhanceParams() {
        Double valDuration = ViewUtils2.getDouble(durationEdit, null);
        boolean bEnhance = enhanceCheckBox.isChecked();
        if (bEnhance && !StringUtils.isEmpty(coverPath) && valDuration != null
                && !(valDuration <= 0) && this.mediaInfo.getVideos().size() > 0) {
            MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
            int w = videoInfo.getWidth();
            int h = videoInfo.getHeight();

            String enhanceTemplate = PathUtils.getScript("cover_script_1");
            String enhanceParams = StringUtils.format(enhanceTemplate, coverPath, w, h, valDuration);
            return enhanceParams;
        }
        return "";
    }

    private void onResultConfirmed(View v) {
        finish();
    }

    private void onErrorConfirmed(DialogInterface dialog, int which) {
        restartPreview();
    }

    private void onEnhanceToggled(CompoundButton buttonView, boolean isChecked) {
        refreshCoverView();
        restartPreview();
    }

    private void onPickImageClicked(View view) {
        showCoverTypeDialog();
    }

    private void onOkClicked(View view) {
        // Generation is started on the UI thread because startGeneration reads widgets and shows
        // dialogs.
        runOnVersionSafeUiThread(this::startGeneration);
    }

    private void runCoverExport(boolean enhanceEnabled) {
        generateCover(enhanceEnabled);
        // Runs after generateCover returns: the preview is stopped again and the progress dialog
        // that startGeneration opened is closed.
        stopPreview();
        hideProgressDialog();
    }

    private void onCoverTypeSelected(DialogInterface dialog, int which) {
        // Item 0 grabs the frame at the current time on a background thread, and item 1 opens a
        // file picker for one image. Any other index is ignored.
        if (which == 0) {
            showProgressDialog();
            ThreadUtils.runInBackground(this::extractFrameAtCurrentTime);
        } else if (which == 1) {
            pickFiles(FileUtils.IMAGE_EXTENSIONS, 1);
        }
    }

    /**
     * A single Runnable instance is kept so that removeCallbacks matches the one that was posted.
     */
    private final Runnable showBannerAdTask = this::showBannerAd;

    private void showBannerAd() {
        showBanner(adContainer);
    }

    private void refreshPreview() {
        updatePreviewRect();
        restartPreview();
    }

    private void startGeneration() {
        // The same checks as executeScript, repeated here because the button can be pressed before
        // media info or the surface size arrives.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            toastError(R.string.dkwjcw);
            return;
        }
        boolean enhanceEnabled = enhanceCheckBox.isChecked();
        Double enhanceDuration = ViewUtils2.getDouble(durationEdit, null);
        if (StringUtils.isEmpty(coverPath)) {
            toastError(R.string.swxzfmtp);
            return;
        }
        // Enhance mode needs a positive duration; an empty or unparsable field gives null and is
        // rejected.
        if (enhanceEnabled && (enhanceDuration == null || enhanceDuration <= 0)) {
            toastError(R.string.qsrfmcxms);
            return;
        }
        // The checks run in order: feature authorization first, then score. If the score is too
        // low, the user is asked to log in when app.isSplashAdAbsent is true and to get score
        // otherwise. The export starts only when both checks pass.
        if (!hasFeatureAuth("video_cover_vip")) {
            alertNeedVip();
        } else if (scoreNotEnough("video_cover_score")) {
            if (app.isSplashAdAbsent()) {
                alertNeedLogin();
            } else {
                alertNeedScore("video_cover_score");
            }
        } else {
            // Captured here on the UI thread before the work moves to the background.
            exportEnhanceParams = buildEnhanceParams();
            showProgressDialog();
            // The preview is stopped before the export starts on its background thread.
            stopPreview();
            ThreadUtils.runInBackground(() -> runCoverExport(enhanceEnabled));
        }
    }

    private void showCoverTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.qxz);
        builder.setItems(R.array.cover_types, this::onCoverTypeSelected);
        builder.create().show();
    }

    private void extractFrameAtCurrentTime() {
        // Requires 0 < currentTime ≤ duration. At position 0 nothing is grabbed and the dialog
        // just closes.
        if (currentTime <= 0 || mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || currentTime > mediaInfo.getDurationSecond()) {
            hideProgressDialog();
            return;
        }
        // The timestamp makes each grabbed frame a new file in the cache directory.
        String tempOutFilePath = getCacheDir().getAbsolutePath() + "/cover_tmp_" + System.currentTimeMillis() + ".png";
        String script = PathUtils.getScript("cover_script_5");
        String cmd = StringUtils.format(script, videoPath, TimeFormatter.formatTime(currentTime), tempOutFilePath);

        boolean ok = MediaTools.processVideo(CBaseActivity.encryptCmd(cmd), new OnProcessingListener() {
            @Override
            public void onProcessBegin(String pid) {
            }

            @Override
            public void onProcessEnd(String pid, boolean ok, String errorMessage) {
            }

            @Override
            public void onProcessUpdated(String pid, double tm) {
            }

            @Override
            public boolean wantToStop(String pid) {
                return false;
            }
        });

        // The cover changes only on success, but the cover view is refreshed and the dialog hidden
        // either way.
        if (ok) {
            this.coverPath = tempOutFilePath;
            restartPreview();
        }
        runOnSafeUiThread(this::refreshCoverView);
        hideProgressDialog();
    }

    private void updatePreviewRect() {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int videoWidth = videoInfo.getWidth();
        int videoHeight = videoInfo.getHeight();

        // Fits the video inside the surface and centers it. For example, a 1080x1920 view with a
        // 1920x1080 video gives scale min(0.5625, 1.78) = 0.5625 and a rendered size of 1080x607.
        // That puts the top at (1920-607)/2 = 656, so the rectangle is (0, 656, 1080, 1263).
        double scale = Math.min(viewWidth * 1.0 / videoWidth, viewHeight * 1.0 / videoHeight);

        int renderedWidth = (int) (scale * videoWidth);
        int renderedHeight = (int) (scale * videoHeight);
        int left = (viewWidth - renderedWidth) / 2;
        int top = (viewHeight - renderedHeight) / 2;
        previewRect.set(left, top, left + renderedWidth, top + renderedHeight);
    }
}
