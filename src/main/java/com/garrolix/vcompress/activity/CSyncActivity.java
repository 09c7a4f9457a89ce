/*
 * Lets the user choose a time position and a signed delay in seconds for one video file, previews
 * the result, and exports a processed copy. onActivityCreated checks the path from the intent and
 * asks the presenter to load media info. The presenter answers through onMediaInfoLoaded, which
 * stores mediaInfo and schedules the display-rect calculation and a preview restart. The two
 * dialogs write positionSeconds and delaySeconds, which buildFilterArgs shares between the preview
 * script in executeScript and the export script. The OK button checks the media, the feature and
 * the score, then runs exportSynced on a background thread, which processes to a temp file and
 * copies it to the final output.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import app.dialogs.InputDialog;
import app.dialogs.TimePickerDialog;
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
import java.util.List;

/**
 * Implements MediaCallback so the presenter created in onActivityCreated can report back; only
 * onMediaInfoLoaded does work, and the other two callbacks are empty.
 */
public class CSyncActivity extends SDLActivity implements MediaCallback {

    private final static Logger LOG = Logger.getLogger(CSyncActivity.class);

    private ViewGroup adContainer = null;
    private View okButton = null;
    private TextView positionText = null;
    private TextView delayText = null;

    /**
     * Read from the intent; it must be non-empty and name an existing file, or the activity
     * finishes before anything else uses it.
     */
    private String videoPath = null;
    /**
     * Surface size in pixels, set by onSurfaceViewSizeChanged; export and preview refuse to run
     * while either value is zero.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    private RectF displayRect = new RectF(0, 0, 0, 0);
    private FlipController syncProcessor = null;
    /**
     * Stays null until onMediaInfoLoaded accepts a file with a positive duration and a first video
     * stream of positive size; both dialogs, the export and the preview return early while it is
     * null.
     */
    private MediaInfo mediaInfo = null;

    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Chosen position in seconds, with milliseconds as the fraction, e.g. 3725.25.
     */
    private double positionSeconds = 0;
    /**
     * Signed delay in seconds whose absolute value the dialog keeps at or below the duration; a
     * positive value adds an extra part to the preview script.
     */
    private double delaySeconds = 0;
	
	@Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_sync);
        super.onActivityCreated(savedInstanceState);
        initToolbar();

		setTitle(R.string.ysptb);
        adContainer = getView(R.id.ll_ad);
        positionText = getView(R.id.tv_position);
        delayText = getView(R.id.tv_delay);
        okButton = getView(R.id.btn_ok);

        videoPath = getIntent().getStringExtra("KVFP");
        // adContainer is assigned above this check, so onPause and onResume can still use it after
        // this early finish.
        if (StringUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        positionText.setOnClickListener(this::showPositionDialog);
        delayText.setOnClickListener(this::showDelayDialog);
        okButton.setOnClickListener(this::onOkClicked);

        // Until the presenter calls onMediaInfoLoaded, mediaInfo is null and the labels show the
        // initial zero position and delay.
        syncProcessor = new MediaPresenter(getApp(), this);
        syncProcessor.loadFileInfo(videoPath);
        updateLabels();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops a pending banner task so it cannot fire while the activity is paused.
        adContainer.removeCallbacks(showAdTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing before posting leaves only one pending task after repeated resumes; the banner
        // shows 2000 ms after each resume.
        adContainer.removeCallbacks(showAdTask);
        adContainer.postDelayed(showAdTask, 2000);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void showPositionDialog(View v) {
        if (mediaInfo == null) {
            return;
        }

        // The bound and the check in onConfirm use whole seconds, and the milliseconds are added
        // after the check.
        int maxSeconds = (int) mediaInfo.getDurationSecond();
        int currentSeconds = (int) positionSeconds;
        // Splits the position for the picker, e.g. 3725.25 gives hour 1, minute 2, second 5 and
        // mill 250.
        int hour = currentSeconds / 3600;
        int minute = currentSeconds % 3600 / 60;
        int second = currentSeconds % 60;
        int mill = (int) (positionSeconds * 1000 % 1000);
        TimePickerDialog.showTimePicker(this, hour, minute, second, mill, new TimePickerDialog.TimeListener() {
            @Override
            public void onConfirm(int h, int m, int s, int ms) {
                int resultSeconds = h * 3600 + m * 60 + s;
                if (resultSeconds < 0 || resultSeconds > maxSeconds) {
                    toastSnack(getContentRootView(), R.string.sjccfw);
                    return;
                }

                // Recombines the picker values, e.g. 1, 2, 5, 250 gives 3725.25, then refreshes
                // the preview and the labels.
                positionSeconds = resultSeconds + (double) ms / 1000;
                restartPreview();
                updateLabels();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void showDelayDialog(View v) {
        if (mediaInfo == null) {
            return;
        }

        // Prefills the input with the current delay to three decimals.
        InputDialog.showDialog(this, getString(R.string.ycms), StringUtils.format("%.3f", delaySeconds), new InputDialog.InputListener() {
            @Override
            public void onConfirm(String text) {
                try {
                    double value = Double.parseDouble(text);
                    double durationSeconds = mediaInfo.getDurationSecond();
                    // With a 60 s duration, -75 is rejected and the dialog reopens for another
                    // try, while -30 is accepted.
                    if (Math.abs(value) > durationSeconds) {
                        toastError(R.string.sjccfw);
                        showDelayDialog(v);
                        return;
                    }
                    delaySeconds = value;
                    restartPreview();
                    updateLabels();
                } catch (Exception e) {
                    e.printStackTrace();
                    showDelayDialog(v);
                    toastError(R.string.ycsjcw);
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void updateLabels() {
        positionText.setText(TimeFormatter.formatTime(positionSeconds));
        delayText.setText(getString(R.string.dsmxs, delaySeconds));
    }

    /**
     * One Runnable instance is held, so removeCallbacks cancels the same object that postDelayed
     * queued.
     */
    private final Runnable showAdTask = this::showAd;

    private void showAd() {
        showBanner(adContainer);
    }

    private void onOkClicked(View view) {
        runOnVersionSafeUiThread(this::startExport);
    }

    private void startExport() {
        // Uses the same gate as the preview: loaded info with a positive duration, a video stream,
        // and a measured surface.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            toastError(R.string.dkwjcw);
            return;
        }
        // The feature check runs before the score check; a short score shows either the login or
        // the score alert, depending on app.isSplashAdAbsent, and the export stops in both cases.
        if (!hasFeatureAuth("sync_vip")) {
            alertNeedVip();
            return;
        }

        if (scoreNotEnough("sync_score")) {
            if (app.isSplashAdAbsent()) {
                alertNeedLogin();
            } else {
                alertNeedScore("sync_score");
            }
            return;
        }

        // The preview is stopped before the background work starts; runExportTask stops it again
        // and hides the progress once exportSynced returns.
        showProgressDialog();
        stopPreview();
        ThreadUtils.runInBackground(this::runExportTask);
    }

    /**
     * Runs on the background thread; exportSynced uses the boolean from MediaTools.processVideo
     * right away, so the progress stays up until processing and copying are done.
     */
    private void runExportTask() {
        exportSynced();
        stopPreview();
        hideProgressDialog();
    }

    private void exportSynced() {
        Analytics.getInstance().logEvent(getApp(), "point_0069");

        // Suffix taken from the title string, with spaces turned into underscores and letters
        // lowercased; "Ab Cd" becomes "_ab_cd" on both the temp and the output name.
        String flag = getString(R.string.ysptb).replace(" ", "_").toLowerCase().trim();

        File videoFile = new File(videoPath);
        File tempOutputFile = PathUtils.getTempFile(getApp(), videoFile, "_" + flag, null);

        String script = PathUtils.getScript("sync_script_3");
        String filterArgs = buildFilterArgs();
        // The template takes the input path, the filter arguments and the temp output path, in
        // that order.
        script = StringUtils.format(script, videoFile.getAbsolutePath(), filterArgs, tempOutputFile.getAbsolutePath());

        double totalDuration = mediaInfo.getDurationSecond();
        // The command is encrypted through CBaseActivity.encryptCmd, and the returned boolean
        // alone decides success.
        boolean ok = MediaTools.processVideo(CBaseActivity.encryptCmd(script), new OnProcessingListener() {
            @Override
            public void onProcessEnd(String inputFile, boolean success, String errMsg) {
            }

            @Override
            public void onProcessUpdated(String inputFile, double currentSeconds) {
                // Progress is clamped to 0 to 100; 45 s of a 60 s video gives "75.00%".
                // startExport has already ensured that totalDuration is positive.
                double percent = currentSeconds * 100 / totalDuration;
                if (percent > 100) percent = 100;
                String percentStr = StringUtils.format("%.2f%%", percent < 0 ? 0 : percent);
                showProgressDialog(getString(R.string.ywc, percentStr));
            }

            @Override
            public void onProcessBegin(String inputFile) {
            }

            @Override
            public boolean wantToStop(String inputFile) {
                // Always returns false, so processing is never asked to stop part way.
                return false;
            }
        });
        File outputFile = null;
        if (ok) {
            outputFile = PathUtils.getOutputFile(getApp(), videoFile.getName(), "_" + flag, null);
            // If the copy fails, both the temp file and any partial output are deleted, so a
            // failed export leaves no output file.
            ok = FileUtils.copyFile(tempOutputFile, outputFile);
            if (!ok) {
                if (tempOutputFile.exists()) {
                    tempOutputFile.delete();
                }
                if (outputFile.exists()) {
                    outputFile.delete();
                }
            }
        }

        if (ok) {
            Analytics.getInstance().logEvent(getApp(), "point_0070");
			
			// Records type 21 with the output file and the current time, saves it through the
			// presenter, deducts the score asynchronously, and shows a snackbar whose action
			// finishes the activity.
			ExportRecord record = new ExportRecord();
            record.setType(21);
            record.setFile(outputFile);
            record.setCreateTime(System.currentTimeMillis());
            syncProcessor.saveResult(record);
			
            asyncDeductFeatureScore("sync_score", getString(R.string.ysptb));
            toastSnackAction(getContentRootView(), R.string.clwc, R.string.ckjl, this::onResultConfirmed);
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0071");
            // Dismissing the failure alert restarts the preview.
            alert(R.string.ts, R.string.clsb, R.string.qd, this::onErrorDismissed);
        }
        // The temp file is removed whatever the outcome.
        if (tempOutputFile.exists()) {
            tempOutputFile.delete();
        }
    }

    /**
     * Shared by the export and the preview, so both use the same position and delay; returns an
     * empty string while no media info is loaded.
     */
    private String buildFilterArgs() {
        if (mediaInfo == null) {
            return "";
        }
        String script = PathUtils.getScript("sync_script_1");
        // The template receives the position first and the delay second.
        return StringUtils.format(script, positionSeconds, delaySeconds);
    }

    private void onResultConfirmed(View view) {
        finish();
    }

    private void onErrorDismissed(DialogInterface dialog, int which) {
        restartPreview();
    }

    private void computeDisplayRect() {
        // Called from both onSurfaceViewSizeChanged and onMediaReady, so the rect is produced by
        // whichever of the media info or the surface size arrives last.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        // Fit the video into the surface, keeping its aspect ratio, centered
        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int width = videoInfo.getWidth();
        int height = videoInfo.getHeight();
        // A 1920x1080 video on a 1080x1920 surface gives a scale of min(0.5625, 1.78) = 0.5625, w
        // 1080, h 607, left 0, top 656, so the rect is 0, 656, 1080, 1263.
        double scale = Math.min(viewWidth * 1.0 / width, viewHeight * 1.0 / height);
        int w = (int) (width * scale);
        int h = (int) (height * scale);
        int left = (viewWidth - w) / 2;
        int top = (viewHeight - h) / 2;
        int right = left + w;
        int bottom = top + h;
        displayRect.set(left, top, right, bottom);
    }

    @Override
    public void onSurfaceViewSizeChanged(int width, int height) {
        super.onSurfaceViewSizeChanged(width, height);
        // The size is stored before the calculation is posted, so computeDisplayRect sees the new
        // values.
        viewHeight = height;
        viewWidth = width;
        runOnSafeUiThread(this::computeDisplayRect);
    }

    @Override
    protected ViewGroup getPlayerViewGroup() {
        return getView(R.id.fl_players);
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
        // A rejected file finishes the activity, and the mediaInfo field stays null.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0) {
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
        // Stored only after every check has passed.
        this.mediaInfo = mediaInfo;
        // Both tasks are posted to the UI thread in this order: rect and labels first, then the
        // preview restart.
        runOnSafeUiThread(this::onMediaReady);
        runOnSafeUiThread(this::restartPreview);
    }

    private void onMediaReady() {
        computeDisplayRect();
        updateLabels();
    }

    @Override
    protected void executeScript() {
        LOG.debug("executeScript");
        // Also returns once the inherited isFinished flag is set, so no playback starts on a
        // closing activity.
        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0 || isFinished) {
            return;
        }
        StringBuilder scriptBuilder = new StringBuilder();
        String backgroundPart = PathUtils.getScript("sync_script_2");
        String positiveScript = PathUtils.getScript("sync_script_4");
        // The extra part only applies to a positive delay
        String positivePart = delaySeconds > 0 ? positiveScript : "";
        String filterArgs = buildFilterArgs();
        // The template takes the optional positive-delay part, the video path and the filter
        // arguments, in that order.
        scriptBuilder.append(StringUtils.format(backgroundPart, positivePart, videoPath, filterArgs));
        LOG.debug(scriptBuilder.toString());
        // The preview script is encrypted with CryptoUtils and handed to MediaTools.play along
        // with this activity.
        MediaTools.play(CryptoUtils.encryptString(scriptBuilder.toString()), this);
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> mediaInfoListList) {
    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {
    }
}
