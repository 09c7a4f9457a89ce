/*
 * A screen that picks a start and end time within one video, loops a preview of that range, and
 * exports either the range itself or the file with that range taken out. The file path comes from
 * the intent, the presenter loads media info, and onMediaInfoLoaded sets the range to the full
 * length and starts the preview. The time pickers change startTime and endTime, which are shared
 * by the preview loop in onCurrentTime, the play command in executeScript and both export paths.
 * Each export checks the range and access on the UI thread, pauses the preview, then runs the
 * media command on a background thread and copies a temp file to the output.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.dialogs.TimePickerDialog;
import app.presenter.MediaPresenter;
import records.ExportRecord;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import analytics.Analytics;
import logging.Logger;
import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;
import utils.TimeFormatter;
import com.garrolix.media.sdl.SDLActivity;
import storage.PathUtils;
import contract.FlipController;
import callbacks.MediaCallback;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The media player comes from SDLActivity, and this class adds the range editing and the export on
 * top of it. The presenter reports back to it through MediaCallback.
 */
public class CClipDurationActivity extends SDLActivity implements MediaCallback {
    private final static Logger log = Logger.getLogger(CClipDurationActivity.class);

    private View okButton = null;
    private View removeButton = null;
    private View startTimeLayout = null;
    private View endTimeLayout = null;
    private TextView startTimeText = null;
    private TextView endTimeText = null;
    private AppCompatCheckBox preciseCheckBox = null;
    private ViewGroup adLayout = null;

    /**
     * Path from the "KVFP" intent extra. It is checked to exist before anything else uses it.
     */
    private String filePath = null;
    private Map<Integer, String> stringMap = new HashMap<>();

    private FlipController presenter = null;
    private MediaInfo mediaInfo = null;
    /**
     * Range bounds in seconds. The pickers keep 0 <= startTime < endTime <= the truncated
     * duration, and onMediaInfoLoaded resets them to 0 and the full length.
     */
    private double startTime = 0;
    private double endTime = 0;
    /**
     * Set while a seek back to startTime is in flight. It is cleared 2000 ms later, so the loop
     * check does not issue repeated seeks before playback reaches the new position.
     */
    private boolean stopPending;

    /**
     * The SDL player view is placed in this container from the layout.
     */
    @Override
    protected ViewGroup getPlayerViewGroup() {
        return getView(R.id.fl_players);
    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {
    }

    /**
     * Keeps playback inside the chosen range by seeking back to startTime. With start 10 and end
     * 20: at 8.7 s, (int)8 < 9 seeks; at 9.5 s, 9 < 9 does not; at 20.0 s, the end is reached and
     * it seeks. The one-second slack avoids looping on a seek that lands slightly early.
     */
    @Override
    public void onCurrentTime(double currentTimeSecond) {
        super.onCurrentTime(currentTimeSecond);

        if (stopPending) return;
        if ((int) currentTimeSecond < startTime - 1 || (endTime > startTime && currentTimeSecond >= endTime)) {
            stopPending = true;
            // removeButton is only used here as a view whose handler runs the delayed reset.
            removeButton.postDelayed(() -> resetStopPending(), 2000L);
            seekTo(startTime);
        }
    }

    /**
     * A file with no duration or no video stream cannot be clipped, so the screen shows an error
     * and closes. Otherwise the range starts as the whole file.
     */
    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0) {
            toastError(R.string.dkwjcw);
            finish();
        } else {
            this.mediaInfo = mediaInfo;
            startTime = 0;
            endTime = mediaInfo.getDurationSecond();
            // This callback may arrive off the UI thread, so the label update is posted to it.
            runOnSafeUiThread(() -> updateTimeLabels());
            restartPreview();
        }
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> mediaInfos) {
    }

    /**
     * Builds the preview command: the file, the start as formatted time, and the span length with
     * three decimals (start 2, end 14.5 gives "12.500"). The command is encrypted before
     * MediaTools.play receives it. Nothing plays if the info is not loaded or the activity is
     * finishing.
     */
    @Override
    protected void executeScript() {
        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || isFinished) {
            return;
        }

        log.debug("executeScript");

        String playScript = PathUtils.getScript("clip_duration_script_1");
        String kssj = TimeFormatter.formatTime(startTime);
        String sp = StringUtils.format("%.3f", (endTime - startTime));
        String cmd = new StringBuilder(StringUtils.format(playScript, filePath, kssj, sp)).toString();
        MediaTools.play(CryptoUtils.encryptString(cmd), this);
    }

    /**
     * The content view is set before the superclass setup, so this layout's views exist while that
     * setup runs. The screen stays on during playback.
     */
    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_clip_duration);
        super.onActivityCreated(savedInstanceState);
        initToolbar();

        // 标题
        setTitle(R.string.cjsj);

        removeButton = getView(R.id.btn_remove);
        adLayout = getView(R.id.ll_ad);
        startTimeLayout = getView(R.id.ll_kssj);
        endTimeLayout = getView(R.id.ll_jssj);
        startTimeText = getView(R.id.tv_kssj);
        endTimeText = getView(R.id.tv_jssj);
        preciseCheckBox = getView(R.id.accb_precise);

        removeButton = getView(R.id.btn_remove);
        okButton = getView(R.id.btn_ok);

        // A missing or nonexistent file ends the screen before the presenter exists and before any
        // listener is attached.
        filePath = getIntent().getStringExtra("KVFP");
        if (StringUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        presenter = new MediaPresenter(getApp(), this);

        // btn_ok runs the plain cut and btn_remove runs the cut that removes the range.
        okButton.setOnClickListener(v -> onCutClicked(v));
        removeButton.setOnClickListener(v -> onPreciseCutClicked(v));
        startTimeLayout.setOnClickListener(v -> pickStartTime(v));
        endTimeLayout.setOnClickListener(v -> pickEndTime(v));

        // Loading is asynchronous. The result arrives in onMediaInfoLoaded.
        presenter.loadFileInfo(filePath);
    }

    /**
     * Removing any pending banner post first means repeated resumes leave only one post queued.
     * The banner appears 2 s after the screen resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        adLayout.removeCallbacks(showAdBannerTask);
        adLayout.postDelayed(showAdBannerTask, 2000L);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The pending banner post is dropped so it cannot fire while the screen is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        adLayout.removeCallbacks(showAdBannerTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Splits startTime into the picker's fields. For 3725.5 s: time 3725, hour 1, minute 2, second
     * 5, ms 500. Does nothing until media info has loaded.
     */
    private void pickStartTime(View v) {
        if (mediaInfo == null) {
            return;
        }
        // The duration is truncated, so with a 60.8 s file any value above 60 is rejected.
        int durationSeconds = (int) mediaInfo.getDurationSecond();
        double startTime = CClipDurationActivity.this.startTime;
        int time = (int) startTime;
        int hour = time / 3600;
        int minute = time % 3600 / 60;
        int second = time % 3600 % 60;
        int ms = (int) (startTime * 1000 % 1000);
        TimePickerDialog.showTimePicker(this, hour, minute, second, ms, new TimePickerDialog.TimeListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(int hour, int minute, int second, int millisecond) {
                // Integer parts are summed in whole seconds and then the milliseconds are added as
                // a fraction. For 0:01:05.250 the result is 65.25.
                double targetTime = hour * 3600 + minute * 60 + second + millisecond / 1000.0;
                if (targetTime < 0 || targetTime > durationSeconds) {
                    toastError(R.string.sjccfw);
                    return;
                }
                // The start must stay strictly before the current end, so the range never becomes
                // empty.
                if (targetTime >= endTime) {
                    toastError(R.string.kssjbxxyjssj);
                    return;
                }
                CClipDurationActivity.this.startTime = targetTime;// seconds
                // The preview restarts so executeScript plays the new range.
                restartPreview();

                updateTimeLabels();
            }
        });
    }

    /**
     * Mirrors pickStartTime for the end bound. The dialog opens at the current endTime.
     */
    private void pickEndTime(View v) {
        if (mediaInfo == null) {
            return;
        }
        int durationSeconds = (int) mediaInfo.getDurationSecond();
        double endTime = CClipDurationActivity.this.endTime;
        int time = (int) endTime;
        int hour = time / 3600;
        int minute = time % 3600 / 60;
        int second = time % 3600 % 60;
        int ms = (int) (endTime * 1000 % 1000);
        TimePickerDialog.showTimePicker(this, hour, minute, second, ms, new TimePickerDialog.TimeListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(int hour, int minute, int second, int millisecond) {
                double targetTime = hour * 3600 + minute * 60 + second + millisecond / 1000.0;
                if (targetTime < 0 || targetTime > durationSeconds) {
                    toastError(R.string.sjccfw);
                    return;
                }
                // The end must stay strictly after the current start.
                if (targetTime <= startTime) {
                    toastError(R.string.jssjbxdykssj);
                    return;
                }
                CClipDurationActivity.this.endTime = targetTime;// seconds
                restartPreview();

                updateTimeLabels();
            }
        });
    }

    private void updateTimeLabels() {
        startTimeText.setText(getString(R.string.kssjgs, TimeFormatter.formatTime(startTime)));
        endTimeText.setText(getString(R.string.jssjgs, TimeFormatter.formatTime(endTime)));
    }

    /**
     * Both buttons defer their checks to the UI thread through runOnVersionSafeUiThread.
     */
    private void onPreciseCutClicked(View view) {
        runOnVersionSafeUiThread(() -> validateAndPreciseCut());
    }

    private void onCutClicked(View view) {
        runOnVersionSafeUiThread(() -> validateAndCut());
    }

    /**
     * Checks the range against the real (untruncated) duration. It then checks feature access,
     * then checks score. Whether a short score leads to the login prompt or the score prompt
     * depends on app.isSplashAdAbsent(). Any failed check shows a message and starts no work.
     */
    private void validateAndCut() {
        if (mediaInfo == null) {
            return;
        }
        if (startTime < 0 || startTime > mediaInfo.getDurationSecond()
                || endTime < 0 || endTime > mediaInfo.getDurationSecond()) {
            toastError(R.string.sjccfw);
            return;
        }
        if (startTime >= endTime) {
            toastError(R.string.kssjbxxyjssj);
            return;
        }

        if (!hasFeatureAuth("clip_duration_vip")) {
            alertNeedVip();
            return;
        }

        if (scoreNotEnough("clip_duration_score")) {
            if (app.isSplashAdAbsent()) {
                alertNeedLogin();
            } else {
                alertNeedScore("clip_duration_score");
            }
            return;
        }

        // The checkbox state is read here on the UI thread and passed to the worker by value.
        boolean isCutAudio = preciseCheckBox.isChecked();
        showProgressDialog();
        // Playback is paused before the export so the preview and the export do not run together.
        if (!isPreviewPaused()) {
            togglePreviewPause();
        }
        ThreadUtils.runInBackground(() -> runCutInBackground(isCutAudio));
    }

    /**
     * Runs off the UI thread. The progress dialog is hidden only after cutSegment returns, whether
     * it succeeded or failed.
     */
    private void runCutInBackground(boolean isCutAudio) {
        cutSegment(isCutAudio);
        hideProgressDialog();
    }

    /**
     * Same checks as validateAndCut, with two differences. A range covering the whole file is
     * rejected, because the kept length startTime + duration - endTime would then be zero. It also
     * has no score check.
     */
    private void validateAndPreciseCut() {
        if (mediaInfo == null) {
            return;
        }
        if (startTime < 0 || startTime > mediaInfo.getDurationSecond()
                || endTime < 0 || endTime > mediaInfo.getDurationSecond()) {
            toastError(R.string.sjccfw);
            return;
        }
        if ((endTime - startTime) >= mediaInfo.getDurationSecond()) {
            toastError(R.string.sjccfw);
            return;
        }
        if (startTime >= endTime) {
            toastError(R.string.kssjbxxyjssj);
            return;
        }

        if (!hasFeatureAuth("clip_duration_vip")) {
            alertNeedVip();
            return;
        }

        boolean isCutAudio = preciseCheckBox.isChecked();
        showProgressDialog();
        if (!isPreviewPaused()) {
            togglePreviewPause();
        }
        ThreadUtils.runInBackground(() -> runPreciseCutInBackground(isCutAudio));
    }

    /**
     * Background counterpart of runCutInBackground for the path that removes the range.
     */
    private void runPreciseCutInBackground(boolean isCutAudio) {
        cutSegmentsPrecise(isCutAudio);
        hideProgressDialog();
    }

    /**
     * Runs the command that writes the chosen range into a temp file, then copies the temp file to
     * the output location. The result is recorded only after both steps succeed.
     */
    private void cutSegment(boolean isCutAudio) {
        Analytics.getInstance().logEvent(getApp(), "point_0018");

        String videoArgs = PathUtils.getScript("clip_duration_script_2");
        String audioArgs = PathUtils.getScript("clip_duration_script_10");
        String kssj = TimeFormatter.formatTime(startTime);
        String jssj = TimeFormatter.formatTime(endTime);
        // The suffix comes from the title string with spaces turned into underscores and
        // lowercased. It names both the temp file and the output file.
        String suffix = getString(R.string.cjsj).replace(" ", "_").toLowerCase().trim();
        File file = new File(filePath);
        File tempFile = PathUtils.getTempFile(getApp(), file, "_" + suffix, null);

        File outputFile = null;

        double duration = (endTime - startTime);
        // When the checkbox is checked, audioArgs is left out and an empty string fills its slot.
        String script = StringUtils.format(videoArgs, filePath, isCutAudio ? "" : audioArgs, kssj, jssj, tempFile.getAbsolutePath());
        log.debug(script);
        boolean ok = MediaTools.processVideo(CBaseActivity.encryptCmd(script), new OnProcessingListener() {
            @Override
            public void onProcessBegin(String processId) {
            }

            // The reported value is scaled against the range length and clamped to 0..100. With
            // duration 20 and a value of 5 the dialog shows "25.00%".
            @Override
            public void onProcessUpdated(String processId, double speed) {
                double progress = speed * 100 / duration;
                if (progress > 100) progress = 100;
                String pstr = StringUtils.format("%.2f%%", progress < 0 ? 0 : progress);
                showProgressDialog(getString(R.string.ywc, pstr));
            }

            @Override
            public void onProcessEnd(String processId, boolean cancel, String errorMessage) {
            }

            // Returning false means the export is never asked to stop early.
            @Override
            public boolean wantToStop(String processId) {
                return false;
            }
        });
        if (ok) {
            // The output is only created after processing succeeds. A failed copy deletes both
            // files, so no partial output is left behind.
            outputFile = PathUtils.getOutputFile(getApp(), file.getName(), "_" + suffix, null);
            ok = FileUtils.copyFile(tempFile, outputFile);
            if (!ok) {
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                if (outputFile.exists()) {
                    outputFile.delete();
                }
            }
        }
        if (ok) {
            Analytics.getInstance().logEvent(getApp(), "point_0019");

            // Type 4 is the record type used by both export paths.
            ExportRecord exportRecord = new ExportRecord();
            exportRecord.setType(4);
            exportRecord.setFile(outputFile);
            exportRecord.setCreateTime(System.currentTimeMillis());
            presenter.saveResult(exportRecord);

            // The score is deducted only after a successful export.
            asyncDeductFeatureScore("clip_duration_score", getString(R.string.cjsj));

            // 弹出保存成功窗口
            alert(R.string.ts, R.string.clwc, R.string.zjqyd, (dialog, which) -> onDoneContinue(dialog, which), R.string.wc, (dialog, which) -> onDoneFinish(dialog, which));
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0020");

            alert(R.string.ts, R.string.clsb, R.string.qd, (dialog, which) -> onFailReload(dialog, which));
        }
        // The temp file is deleted in every outcome once the copy attempt is done.
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }

    /**
     * Builds one command that cuts two pieces from every video and audio stream, 0..startTime and
     * endTime..duration, and joins them. The chosen range is left out.
     */
    private void cutSegmentsPrecise(boolean isCutAudio) {
        Analytics.getInstance().logEvent(getApp(), "point_0018");

        String head = PathUtils.getScript("clip_duration_script_3");
        String videoSegment = PathUtils.getScript("clip_duration_script_4");
        String audioSegment = PathUtils.getScript("clip_duration_script_5");
        String concatArgs = PathUtils.getScript("clip_duration_script_6");
        String labelTemp = PathUtils.getScript("clip_duration_script_7");
        String labelName = PathUtils.getScript("clip_duration_script_8");
        String labelArgs = PathUtils.getScript("clip_duration_script_9");
        StringBuilder args = new StringBuilder();

        StringBuilder labelNames = new StringBuilder();
        StringBuilder labelMaps = new StringBuilder();
        StringBuilder mapLabels = new StringBuilder();

        List<MediaInfo.VideoInfo> videoInfos = mediaInfo.getVideos();
        List<MediaInfo.AudioInfo> audioInfos = mediaInfo.getAudios();
        // Segment number 0 marks the first piece. The second-piece loops use the literal 1.
        Integer s = 0;

        // The first-piece loops come before the second-piece loops. So labelNames lists every
        // stream's piece 0, then every stream's piece 1. With video index 0 and audio index 1 the
        // order is (0,0),(1,0),(0,1),(1,1).
        for (int i = 0; i < videoInfos.size(); i++) {
            MediaInfo.VideoInfo info = videoInfos.get(i);
            int videoId = info.getStreamIndex();
            String labelKey = StringUtils.format(labelName, videoId, s);
            labelNames.append(labelKey);
            String script = StringUtils.format(videoSegment, videoId, 0.0, startTime, labelKey);
            args.append(script);
        }
        for (int i = 0; i < audioInfos.size(); i++) {
            MediaInfo.AudioInfo info = audioInfos.get(i);
            int audioId = info.getStreamIndex();
            String labelKey = StringUtils.format(labelName, audioId, s);
            labelNames.append(labelKey);
            String script = StringUtils.format(audioSegment, audioId, 0.0, startTime, labelKey);
            args.append(script);
        }

        for (int i = 0; i < videoInfos.size(); i++) {
            MediaInfo.VideoInfo info = videoInfos.get(i);
            int videoId = info.getStreamIndex();
            String labelK = StringUtils.format(labelName, videoId, 1);
            labelNames.append(labelK);
            String script2 = StringUtils.format(videoSegment, videoId, endTime, mediaInfo.getDurationSecond(), labelK);
            args.append(script2);
        }
        for (int i = 0; i < audioInfos.size(); i++) {
            MediaInfo.AudioInfo info = audioInfos.get(i);
            int audioId = info.getStreamIndex();
            String labelKey = StringUtils.format(labelName, audioId, 1);
            labelNames.append(labelKey);
            String script = StringUtils.format(audioSegment, audioId, endTime, mediaInfo.getDurationSecond(), labelKey);
            args.append(script);
        }

        // One output label is made per stream from labelArgs. labelMaps collects them for the join
        // step, and mapLabels wraps each with labelTemp for the head command.
        for (int i = 0; i < videoInfos.size(); i++) {
            MediaInfo.VideoInfo info = videoInfos.get(i);
            int videoId = info.getStreamIndex();
            String id = StringUtils.format(labelArgs, videoId);
            labelMaps.append(id);
            String script = StringUtils.format(labelTemp, id);
            mapLabels.append(script);
        }

        for (int i = 0; i < audioInfos.size(); i++) {
            MediaInfo.AudioInfo info = audioInfos.get(i);
            int audioId = info.getStreamIndex();
            String id = StringUtils.format(labelArgs, audioId);
            labelMaps.append(id);
            String script = StringUtils.format(labelTemp, id);
            mapLabels.append(script);
        }

        // The join step gets all piece labels, the piece count 2, the video and audio stream
        // counts, and the output labels.
        String concat = StringUtils.format(concatArgs, labelNames.toString(), 2, videoInfos.size(), audioInfos.size(), labelMaps.toString());
        args.append(concat);

        String suffix = getString(R.string.cjsj).replace(" ", "_").toLowerCase().trim();
        File file = new File(filePath);
        File tempFile = PathUtils.getTempFile(getApp(), file, "_" + suffix, null);

        File outputFile = null;

        // Length of the kept output, used for progress. For a 60 s file with range 10..25 it is 10
        // + 60 - 25 = 45 s.
        double duration = startTime + mediaInfo.getDurationSecond() - endTime;
        // The head template gets the input path, the per-stream cut and join steps, the output
        // mappings, and the temp file.
        String script = StringUtils.format(head, file.getAbsolutePath(), args.toString(), mapLabels.toString(), tempFile);
        log.debug(script);
        boolean ok = MediaTools.processVideo(CBaseActivity.encryptCmd(script), new OnProcessingListener() {
            @Override
            public void onProcessBegin(String processId) {
            }

            @Override
            public void onProcessUpdated(String processId, double speed) {
                double progress = speed * 100 / duration;
                if (progress > 100) progress = 100;
                String pstr = StringUtils.format("%.2f%%", progress < 0 ? 0 : progress);
                showProgressDialog(getString(R.string.ywc, pstr));
            }

            @Override
            public void onProcessEnd(String processId, boolean cancel, String errorMessage) {
            }

            @Override
            public boolean wantToStop(String processId) {
                return false;
            }
        });
        // Same copy-then-clean-up rule as cutSegment: on a failed copy both files are removed.
        if (ok) {
            outputFile = PathUtils.getOutputFile(getApp(), file.getName(), "_" + suffix, null);
            ok = FileUtils.copyFile(tempFile, outputFile);
            if (!ok) {
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                if (outputFile.exists()) {
                    outputFile.delete();
                }
            }
        }
        if (ok) {
            Analytics.getInstance().logEvent(getApp(), "point_0019");

            ExportRecord exportRecord = new ExportRecord();
            exportRecord.setType(4);
            exportRecord.setFile(outputFile);
            exportRecord.setCreateTime(System.currentTimeMillis());
            presenter.saveResult(exportRecord);

            // This path records the export but deducts no score.
            alert(R.string.ts, R.string.clwc, R.string.zjqyd, (dialog, which) -> onPreciseDoneContinue(dialog, which), R.string.wc, (dialog, which) -> onPreciseDoneFinish(dialog, which));
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0020");

            alert(R.string.ts, R.string.clsb, R.string.qd, (dialog, which) -> onPreciseFailReload(dialog, which));
        }
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
    }

    /**
     * Runs 2 s after a loop seek and allows the next range check in onCurrentTime.
     */
    private void resetStopPending() {
        stopPending = false;
    }

    /**
     * One Runnable instance is kept so removeCallbacks can match the one posted earlier.
     */
    private final Runnable showAdBannerTask = this::showAdBanner;

    private void showAdBanner() {
        showBanner(adLayout);
    }

    /**
     * "Continue" resumes the preview paused before the export. The user stays on the screen.
     */
    private void onDoneContinue(DialogInterface dialog, int which) {
        if (isPreviewPaused()) {
            togglePreviewPause();
        }
    }

    private void onDoneFinish(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * After a failure the preview is restarted so the user can adjust the range and try again.
     */
    private void onFailReload(DialogInterface dialog, int which) {
        restartPreview();
    }

    private void onPreciseDoneFinish(DialogInterface dialog, int which) {
        finish();
    }

    private void onPreciseFailReload(DialogInterface dialog, int which) {
        restartPreview();
    }

    /**
     * Same as onDoneContinue, for the path that removes the range.
     */
    private void onPreciseDoneContinue(DialogInterface dialog, int which) {
        if (isPreviewPaused()) {
            togglePreviewPause();
        }
    }

}
