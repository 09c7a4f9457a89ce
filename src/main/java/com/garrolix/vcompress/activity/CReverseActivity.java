/*
 * Shows a video preview and exports a reversed copy of the input file. onActivityCreated validates
 * the intent path and asks MediaPresenter to load media info, and onMediaInfoLoaded stores it and
 * starts the preview. The OK button runs a series of checks, then moves the work to a background
 * thread. There, splitIntoSegments cuts the source into numbered 5-second temp files, and
 * executeReverse joins them in reverse order into one command whose output is copied to the output
 * folder and recorded. mediaInfo, the surface size and the no-audio checkbox are shared by
 * preview, layout and export, and all three return early until media info and surface size are
 * set.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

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
import records.ExportRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 视频反序
 */
public class CReverseActivity extends SDLActivity implements MediaCallback, SeekBar.OnSeekBarChangeListener {

    /**
     * Used to log each generated command at debug level.
     */
    private static final Logger LOG = Logger.getLogger(CReverseActivity.class);

    private ViewGroup adContainer = null;
    /**
     * Its checked state is read on each preview and each export run; when checked, audio streams
     * are left out of every command and the audio count is 0.
     */
    private AppCompatCheckBox noAudioCheckBox = null;
    private View okButton = null;

    /**
     * Read from the launching intent; onActivityCreated finishes the activity if it is empty or
     * names no existing file, so later code assumes the file exists.
     */
    private String inputPath = null;
    /**
     * Surface size in pixels, set by onSurfaceViewSizeChanged; both values must be positive before
     * the rect is computed, the preview plays or an export starts.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * A single instance, filled in place by computeVideoRect with the centred, aspect-fitted area
     * of the first video stream.
     */
    private RectF videoRect = new RectF(0, 0, 0, 0);

    private FlipController presenter = null;
    /**
     * Stays null until onMediaInfoLoaded accepts a result, which is why every entry point checks
     * it first.
     */
    private MediaInfo mediaInfo = null;

    private int videoWidth = 0;
    private int videoHeight = 0;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_reverse);

        super.onActivityCreated(savedInstanceState);

        initToolbar();

        setTitle(R.string.spdf);

        adContainer = getView(R.id.ll_ad);
        noAudioCheckBox = getView(R.id.accb_no_audio);
        okButton = getView(R.id.btn_ok);

        // The file check below runs before any presenter or listener is set up, so a bad path ends
        // the activity with nothing else started.
        inputPath = getIntent().getStringExtra("KVFP");

        if (StringUtils.isEmpty(inputPath) || !new File(inputPath).exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        okButton.setOnClickListener(v -> onOkClick(v));

        // Loading is asynchronous; the result comes back through onMediaInfoLoaded, and until then
        // the OK button only shows an error.
        presenter = new MediaPresenter(getApp(), this);
        presenter.loadFileInfo(inputPath);

        // Toggling audio restarts the preview so that executeScript picks the template matching
        // the new checkbox state.
        noAudioCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onAudioCheckChanged(buttonView, isChecked));
    }

    @Override
    public void onSurfaceViewSizeChanged(int width, int height) {
        super.onSurfaceViewSizeChanged(width, height);
        viewHeight = height;
        viewWidth = width;

        runOnSafeUiThread(() -> computeVideoRect());
    }

    private void onSeekUpdated() {
    }

    private void onAudioCheckChanged(CompoundButton buttonView, boolean isChecked) {
        restartPreview();
    }

    /**
     * Runs on a background thread and blocks inside executeReverse; the preview stop and dialog
     * hide run afterwards whatever the outcome, including the early return for no segments.
     */
    private void runReverseTask() {
        executeReverse();
        stopPreview();
        hideProgressDialog();
    }

    private void onOkClick(View v) {
        runOnVersionSafeUiThread(() -> startReverseIfValid());
    }

    /**
     * Checks stop at the first failure: loaded media with a positive duration and a video stream,
     * a sized surface, the feature permission, then the score balance. Only after all of them pass
     * is the progress dialog shown and the preview stopped.
     */
    private void startReverseIfValid() {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0) {
            toastError(R.string.dkwjcw);
            return;
        }

        if (viewWidth <= 0 || viewHeight <= 0) {
            toastError(R.string.dkwjcw);
            return;
        }

        if (!hasFeatureAuth("reverse_vip")) {
            alertNeedVip();
            return;
        }

        if (scoreNotEnough("reverse_score")) {
            // When the score is short, a login prompt replaces the score prompt if
            // app.isSplashAdAbsent() returns true.
            if (app.isSplashAdAbsent()) {
                alertNeedLogin();
            } else {
                alertNeedScore("reverse_score");
            }
            return;
        }

        showProgressDialog();
        stopPreview();

        ThreadUtils.runInBackground(() -> {
            runReverseTask();
        });
    }

    private void executeReverse() {
        Analytics.getInstance().logEvent(getApp(),"point_0036");

        // Turns the localized title into a file-name suffix: spaces become underscores, then the
        // text is lowercased and trimmed, so "A B" becomes "a_b".
        String tag = getString(R.string.spdf).replace(" ", "_");
        tag = tag.toLowerCase().trim();

        File inputFile = new File(inputPath);
        List<String> segmentList = splitIntoSegments(inputFile, mediaInfo);
        // An empty list means some piece failed; splitIntoSegments has already cleared the temp
        // directory in that case.
        if (segmentList.size() <= 0) {
            Analytics.getInstance().logEvent(getApp(),"point_0038");
            alert(R.string.ts, R.string.clsb, R.string.qd, (DialogInterface.OnClickListener) (dialog, which) -> onNoSegmentsDialogOk(dialog, which));
            return;
        }

        // The joined command writes to this temp file, never straight to the output path.
        File tempFile = PathUtils.getTempFile(getApp(), inputFile, "_" + tag, null);

        // After reversal, input index 0 of the joined command is the last 5-second piece of the
        // source.
        Collections.reverse(segmentList);

        String script0001 = PathUtils.getScript("reverse_script_11");
        String script0002 = PathUtils.getScript("reverse_script_7");
        String script0003 = PathUtils.getScript("reverse_script_9");
        String script0004 = PathUtils.getScript("reverse_script_10");
        String script0005 = PathUtils.getScript("reverse_script_12");
        String script0006 = PathUtils.getScript("reverse_script_13");

        boolean attachAudio = !noAudioCheckBox.isChecked();

        List<MediaInfo.VideoInfo> vidList = mediaInfo.getVideos();
        List<MediaInfo.AudioInfo> audList = mediaInfo.getAudios();

        StringBuilder inputArgs = new StringBuilder();
        StringBuilder outputArgs = new StringBuilder();
        StringBuilder xx1 = new StringBuilder();
        StringBuilder xx2 = new StringBuilder();
        // Adds one input argument per segment, plus one script0005 entry per video stream and per
        // kept audio stream, keyed by segment position i and stream index. For example, 3 segments
        // with 1 video and 1 audio stream give 3 inputs and 6 entries.
        for (int i = 0; i < segmentList.size(); i++) {
            inputArgs.append(StringUtils.format(script0001, segmentList.get(i)));

            for (MediaInfo.VideoInfo videoInfo : vidList) {
                int streamIndex = videoInfo.getStreamIndex();
                String v0 = StringUtils.format(script0005, i, streamIndex);
                xx1.append(v0);
            }
            if (attachAudio) {
                for (MediaInfo.AudioInfo audioInfo : audList) {
                    int streamIndex = audioInfo.getStreamIndex();
                    String v0 = StringUtils.format(script0005, i, streamIndex);
                    xx1.append(v0);
                }
            }
        }

        // Output labels are built once per stream, not per segment; each script0003 label is also
        // passed through script0004 to form the matching xx2 entry.
        for (MediaInfo.VideoInfo videoInfo : vidList) {
            int streamIndex = videoInfo.getStreamIndex();
            String v0 = StringUtils.format(script0003, streamIndex);
            outputArgs.append(v0);

            String v1 = StringUtils.format(script0004, v0);
            xx2.append(v1);
        }
        if (attachAudio) {
            for (MediaInfo.AudioInfo audioInfo : audList) {
                int streamIndex = audioInfo.getStreamIndex();
                String v0 = StringUtils.format(script0003, streamIndex);
                outputArgs.append(v0);

                String v1 = StringUtils.format(script0004, v0);
                xx2.append(v1);
            }
        }

        // These counts must match the entries appended above; aSize stays 0 when audio is dropped
        // because no audio entries were added then.
        int vSize = vidList.size();
        int aSize = 0;
        if (attachAudio) {
            aSize = audList.size();
        }
        // script0002 combines the per-segment entries, the segment count, both stream counts and
        // the labels; script0006 then wraps the inputs, that part, the xx2 entries and the temp
        // path into the full command.
        String s5 = StringUtils.format(script0002, xx1.toString(), segmentList.size(), vSize, aSize, outputArgs.toString());
        String script = StringUtils.format(script0006, inputArgs.toString(), s5, xx2, tempFile.getAbsolutePath());

        double duration = mediaInfo.getDurationSecond();
        LOG.debug(script);
        // Only the plain text is logged; MediaTools receives the form produced by
        // CBaseActivity.encryptCmd.
        String encryptedScript = CBaseActivity.encryptCmd(script);

        boolean ffmpegDone = MediaTools.processVideo(encryptedScript, new OnProcessingListener() {

            @Override
            public void onProcessBegin(String command) {

            }

            @Override
            public void onProcessUpdated(String command, double processValue) {
                // processValue is scaled against the whole duration and clamped to 0..100, so 30
                // of 120 seconds shows 25.00%.
                double p = processValue * 100 / duration;
                p = p > 100 ? 100 : p;
                p = p < 0 ? 0 : p;
                String progressStr = StringUtils.format("%.2f%%", p);
                showProgressDialog(getString(R.string.ywc, progressStr));
            }

            @Override
            public void onProcessEnd(String command, boolean success, String message) {

            }

            @Override
            public boolean wantToStop(String command) {
                // Returning false means processing is never asked to stop early.
                return false;
            }
        });

        File newFile = null;
        // Success requires both the command and the copy; if the copy fails, the temp file and any
        // partial output are deleted, so no record is saved.
        if (ffmpegDone) {
            newFile = PathUtils.getOutputFile(getApp(), inputFile.getName(), "_" + tag, null);
            ffmpegDone = FileUtils.copyFile(tempFile, newFile);
            if (!ffmpegDone) {
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                if (newFile.exists()) {
                    newFile.delete();
                }
            }
        }

        boolean finalFfmpegDone = ffmpegDone;
        File finalNewFile = newFile;
        // On success the record is saved through the presenter, the feature score is deducted
        // asynchronously, and the snackbar action finishes the activity.
        if (finalFfmpegDone) {
            Analytics.getInstance().logEvent(getApp(),"point_0037");
            ExportRecord record = new ExportRecord();
            record.setType(10);
            record.setFile(finalNewFile);
            record.setCreateTime(System.currentTimeMillis());
            presenter.saveResult(record);
            asyncDeductFeatureScore("reverse_score", getString(R.string.spdf));
            toastSnackAction(getContentRootView(), R.string.clwc, R.string.ckjl, v -> finishOnClick(v));
        } else {
            Analytics.getInstance().logEvent(getApp(),"point_0038");
            alert(R.string.ts, R.string.clsb, R.string.qd, (DialogInterface.OnClickListener) (dialog, which) -> onReverseFailDialogOk(dialog, which));
        }

        // Runs on both paths; clearing the temp directory also removes the segment files made by
        // splitIntoSegments.
        if (tempFile.exists()) {
            tempFile.delete();
        }

        PathUtils.clearTempDir(getApp());
    }

    private void finishOnClick(View v) {
        finish();
    }

    /**
     * Dismissing either failure dialog brings the preview back, because the OK flow stopped it.
     */
    private void onReverseFailDialogOk(DialogInterface dialog, int which) {
        restartPreview();
    }

    private void onNoSegmentsDialogOk(DialogInterface dialog, int which) {
        restartPreview();
    }

    /**
     * Returns the piece paths in source order, one command per 5-second window; the first failed
     * piece clears the temp directory and returns an empty list.
     */
    private List<String> splitIntoSegments(File inputFile, MediaInfo mediaInfo) {
        List<String> outputPaths = new ArrayList<>();
        // Clearing first keeps the numbered names from meeting files left by an earlier run.
        PathUtils.clearTempDir(getApp());
        File tmpDir = new File(PathUtils.getTempDir(getApp()));
        String fileNameTemplate = "temp_file_%d" + FileUtils.getSuffix(inputFile.getName());
        String script0001 = PathUtils.getScript("reverse_script_3");

        String script0002 = PathUtils.getScript("reverse_script_5");

        String script0003 = PathUtils.getScript("reverse_script_6");

        String script0004 = PathUtils.getScript("reverse_script_9");
        String script0005 = PathUtils.getScript("reverse_script_10");

        List<MediaInfo.VideoInfo> videos = mediaInfo.getVideos();
        List<MediaInfo.AudioInfo> audios = mediaInfo.getAudios();
        boolean attachAudio = !noAudioCheckBox.isChecked();

        double duration = mediaInfo.getDurationSecond();
        // splitCount only feeds the progress text. For 12.3 s it is ceil(2.46) = 3, giving windows
        // 0–5, 5–10 and 10–12.3, with the last end clamped to the duration.
        int slcs = 5;
        int splitCount = (int) Math.ceil(duration / slcs);
        double splitStartTime = 0;
        double splitEndTime = slcs;
        // The loop ends on the start time, so a duration that is an exact multiple of 5 gives no
        // empty trailing piece.
        for (int i = 0; splitStartTime < duration; i++) {
            if (splitEndTime > duration) {
                splitEndTime = duration;
            }

            final int flag_i = i;
            int splits = splitCount;
            double start = splitStartTime;
            double end = splitEndTime;

            StringBuilder track = new StringBuilder();
            StringBuilder map = new StringBuilder();
            double duration1 = end - start;
            // Each stream gets a label from script0004, a trim entry with its start and end built
            // from that label, and a map entry; audio uses its own trim template.
            for (MediaInfo.VideoInfo videoInfo : videos) {
                int streamIndex = videoInfo.getStreamIndex();
                String v0 = StringUtils.format(script0004, streamIndex);
                String v1 = StringUtils.format(script0002, streamIndex, start, end, v0);
                track.append(v1);

                String v2 = StringUtils.format(script0005, v0);
                map.append(v2);
            }
            if (attachAudio) {
                for (MediaInfo.AudioInfo audioInfo : audios) {
                    int streamIndex = audioInfo.getStreamIndex();
                    String v0 = StringUtils.format(script0004, streamIndex);
                    String v1 = StringUtils.format(script0003, streamIndex, start, end, v0);
                    track.append(v1);

                    String v2 = StringUtils.format(script0005, v0);
                    map.append(v2);
                }
            }

            // A trailing ';' is dropped so separators sit only between entries; track is never
            // empty here because every caller requires at least one video stream.
            if (track.charAt(track.length() - 1) == ';') {
                track.deleteCharAt(track.length() - 1);
            }

            String outPath = tmpDir.getAbsolutePath() + "/" + StringUtils.format(fileNameTemplate, flag_i);

            String script = StringUtils.format(script0001, inputFile.getAbsolutePath(), track.toString(), map.toString(), outPath);

            String encryptedScript = CBaseActivity.encryptCmd(script);
            // The per-piece percentage divides by at least 1 second, so a short last piece such as
            // 0.3 s cannot inflate or divide by zero.
            double duration3 = Math.max(1.0d, duration1);
            boolean ffmpegDone = MediaTools.processVideo(encryptedScript, new OnProcessingListener() {

                @Override
                public void onProcessBegin(String command) {

                }

                @Override
                public void onProcessUpdated(String command, double processValue) {
                    double p = processValue * 100 / duration3;
                    p = p > 100 ? 100 : p;
                    p = p < 0 ? 0 : p;
                    // Shows the piece number, piece count and percent, such as "2/3(40.00%)".
                    String progressStr = StringUtils.format("%d/%d(%.2f%%)", flag_i + 1, splits, p);
                    showProgressDialog(progressStr);
                }

                @Override
                public void onProcessEnd(String command, boolean success, String message) {

                }

                @Override
                public boolean wantToStop(String command) {
                    return false;
                }
            });

            if (!ffmpegDone) {
                PathUtils.clearTempDir(getApp());
                outputPaths.clear();
                return outputPaths;
            }

            outputPaths.add(outPath);
            LOG.debug(script);

            // The next window starts where this one ended, and its end moves forward by the same 5
            // seconds as slcs.
            splitStartTime = splitEndTime;
            splitEndTime = splitEndTime + 5;
        }

        return outputPaths;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        onSeekUpdated();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing the seek bar restarts the preview.
        restartPreview();
    }


    /**
     * Fits the first video stream inside the surface while keeping its aspect ratio, and splits
     * the spare space evenly. For example, 1920x1080 in 1080x1920 uses scale min(0.5625, 1.78) =
     * 0.5625, which gives 1080x607 and dh = 656, so the rect is (0, 656, 1080, 1263). The video
     * size is nonzero because onMediaInfoLoaded rejects zero sizes.
     */
    private void computeVideoRect() {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0) {
            return;
        }

        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int vW = videoInfo.getWidth();
        int vH = videoInfo.getHeight();
        double scaleW = viewWidth * 1.0 / vW;
        double scaleH = viewHeight * 1.0 / vH;
        double scale = Math.min(scaleW, scaleH);
        int scaledVW = (int) (vW * scale);
        int scaledVH = (int) (vH * scale);

        int dw = viewWidth - scaledVW;
        dw = dw / 2;

        int dh = viewHeight - scaledVH;
        dh = dh / 2;

        RectF rectF = videoRect;
        rectF.set(dw, dh, scaledVW + dw, scaledVH + dh);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancelling first keeps repeated resumes from queuing two banners; the banner appears
        // 2000 ms after resume unless onPause cancels it.
        adContainer.removeCallbacks(showAdBannerTask);
        adContainer.postDelayed(showAdBannerTask, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adContainer.removeCallbacks(showAdBannerTask);
    }

    /**
     * Kept as one instance because removeCallbacks only matches the same Runnable that was posted.
     */
    private final Runnable showAdBannerTask = this::showAdBanner;

    private void showAdBanner() {
        showBanner(adContainer);
    }

    //---------------------------------------MediaCallback----------------------------------------//

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
        // Rejects a missing result, a non-positive duration, no video stream or a non-positive
        // first-stream size, and each rejection finishes the activity.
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

        toastInfo(R.string.cgnzsbccyl);
        // Assigned only after every check passes, so other methods see either null or validated
        // info.
        this.mediaInfo = mediaInfo;
        runOnSafeUiThread(() -> onVideoLoaded());
    }

    //---------------------------------------MediaCallback----------------------------------------//

    private void onVideoLoaded() {
        // The rect is computed before the preview restarts, so layout is ready when playback
        // begins.
        computeVideoRect();
        onSeekUpdated();
        restartPreview();
    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {

    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> list) {

    }

    @Override
    protected void executeScript() {
        LOG.debug("executeScript");
        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        if (isFinished) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        String script0011 = PathUtils.getScript(noAudioCheckBox.isChecked() ? "reverse_script_2" : "reverse_script_1");
        sb.append(StringUtils.format(script0011, inputPath));
        LOG.debug(sb.toString());
        MediaTools.play(CryptoUtils.encryptString(sb.toString()), this);
    }

    @Override
    protected ViewGroup getPlayerViewGroup() {
        return getView(R.id.fl_players);
    }

}
