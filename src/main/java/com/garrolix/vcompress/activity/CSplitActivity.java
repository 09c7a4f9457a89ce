/*
 * Splits a video into consecutive segments, either by a segment length in seconds or by a number
 * of equal parts, while playing a preview of the source. onActivityCreated checks the intent path
 * and asks the presenter for media info. onMediaInfoLoaded checks that a video stream exists and
 * then calls refreshLayout on the UI thread. On confirm, startSplit checks feature access and
 * score, stops the preview and hands off to a background thread. There runSplit works out the
 * segment length, splitMedia walks the timeline, and splitSegment cuts each range into a temp
 * file, copies it to the output folder and records it. The fields mediaFile, surfaceWidth and
 * surfaceHeight are shared by the preview and the split, and zero or null values block both.
 */
package com.garrolix.vcompress.activity;

import android.graphics.RectF;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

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
 * Extends SDLActivity for the preview player and implements MediaCallback to receive results from
 * the MediaPresenter.
 */
public class CSplitActivity extends SDLActivity implements MediaCallback {
    private final static Logger logger = Logger.getLogger(CSplitActivity.class);

    private ViewGroup adContainer = null;
    private View okButton = null;
    private RadioGroup typeGroup = null;
    private RadioButton byDurationButton = null;
    private RadioButton byCountButton = null;
    private TextView infoText = null;
    private TextView paramText = null;
    private EditText numberEdit = null;
    private AppCompatCheckBox preciseCheckBox = null;

    private String filePath = null;

    /**
     * Set by onSurfaceViewSizeChanged; while either is zero, executeScript, computePreviewRect and
     * startSplit all return early.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    private RectF previewRect = new RectF(0, 0, 0, 0);

    private FlipController presenter = null;

    private MediaInfo mediaFile = null;
    private int mediaWidth = 0;
    private int mediaHeight = 0;

    /**
     * Defaults shown in the number field when a mode is selected; runSplit overwrites them with
     * the last value entered, so switching modes later shows that value.
     */
    private double segmentDuration = 300;
    private int segmentCount = 2;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_split);

        super.onActivityCreated(savedInstanceState);

        initToolbar();
        setTitle(R.string.spfd);

        adContainer = getView(R.id.ll_ad);
        typeGroup = getView(R.id.rg_type);
        byDurationButton = getView(R.id.rb_by_duration);
        byCountButton = getView(R.id.rb_by_count);
        infoText = getView(R.id.tv_info);
        paramText = getView(R.id.tv_param);
        numberEdit = getView(R.id.et_number);
        preciseCheckBox = getView(R.id.accb_precise);
        okButton = getView(R.id.btn_ok);

        // A missing path or missing file ends the activity before any listener or presenter is set
        // up.
        filePath = getIntent().getStringExtra("KVFP");
        if(StringUtils.isEmpty(filePath)) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        File file = new File(filePath);
        if(!file.exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        typeGroup.setOnCheckedChangeListener(this::onSplitTypeChanged);

        numberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes the segment summary on every edit, including the programmatic setText
                // in onSplitTypeChanged.
                refreshSplitInfo();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        okButton.setOnClickListener(this::onConfirmClick);

        presenter = new MediaPresenter(getApp(), this);
        presenter.loadFileInfo(filePath);
    }

    private void onConfirmClick(View view) {
        runOnVersionSafeUiThread(this::startSplit);
    }

    @Override
    protected void executeScript() {
        logger.debug("executeScript");
        // Playback starts only when media with a video stream is loaded, the surface has a size
        // and the activity is not finished; otherwise it returns without doing anything.
        if(mediaFile == null) {
            return;
        }
        if(mediaFile.getVideos().size() <= 0) {
            return;
        }
        if(surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }

        if(isFinished) {
            return;
        }

        String cmdTemplate = PathUtils.getScript("play_script_1");
        String cmd = StringUtils.format(cmdTemplate, filePath);

        // The script filled with the file path is passed through CryptoUtils.encryptString before
        // MediaTools.play receives it.
        MediaTools.play(CryptoUtils.encryptString(cmd), this);
    }

    @Override
    protected ViewGroup getPlayerViewGroup() {
        return (ViewGroup) getView(R.id.fl_players);
    }

    @Override
    protected void onResume() {
        super.onResume();

        adContainer.removeCallbacks(showAdTask);
        adContainer.postDelayed(showAdTask, 2000L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adContainer.removeCallbacks(showAdTask);
    }

    @Override
    public void onSurfaceViewSizeChanged(int width, int height) {
        super.onSurfaceViewSizeChanged(width, height);
        surfaceHeight = height;
        surfaceWidth = width;
        runOnSafeUiThread(this::computePreviewRect);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private final Runnable showAdTask = this::showAd;

    private void showAd() {
        showBanner(adContainer);
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> mediaInfos) {
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
        // Rejects null info, a zero duration or a file with no video stream, since both preview
        // and split depend on the first video track.
        if(mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }

        MediaInfo.VideoInfo vInfo = mediaInfo.getVideos().get(0);
        mediaWidth = vInfo.getWidth();
        mediaHeight = vInfo.getHeight();

        // The first video track must report a positive size, because computePreviewRect divides by
        // these dimensions.
        if(mediaWidth <= 0 || mediaHeight <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }

        this.mediaFile = mediaInfo;

        runOnSafeUiThread(this::refreshLayout);
    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {
    }

    /**
     * Order matters: the rectangle is sized first, then onSplitTypeChanged fills the number field
     * for the checked mode, which refreshes the summary, and only then does the preview restart.
     */
    private void refreshLayout() {
        computePreviewRect();
        refreshSplitInfo();
        onSplitTypeChanged(typeGroup, typeGroup.getCheckedRadioButtonId());
        restartPreview();
    }

    private void computePreviewRect() {
        if(mediaFile == null || mediaFile.getDurationSecond() <= 0 || mediaFile.getVideos().size() <= 0) {
            return;
        }

        if(surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }

        MediaInfo.VideoInfo vInfo = mediaFile.getVideos().get(0);
        int vw = vInfo.getWidth();
        int vh = vInfo.getHeight();

        // Fits the video inside the surface with its aspect ratio kept and centres it. For
        // example, a 1080x1920 surface and a 1920x1080 video give sr=min(0.5625,1.78)=0.5625 and a
        // display size of 1080x607, so y offset=(1920-607)/2=656.
        double r1 = surfaceWidth * 1.0 / vw;
        double r2 = surfaceHeight * 1.0 / vh;
        double sr = Math.min(r1, r2);

        int dw = (int) (vw * sr);
        int dh = (int) (vh * sr);

        int offsetx = (surfaceWidth - dw) / 2;
        int offsety = (surfaceHeight - dh) / 2;

        previewRect.set(offsetx, offsety, offsetx + dw, offsety + dh);
    }

    /**
     * spm is seconds per segment, either typed directly or duration/count. It is clamped to the
     * full duration and the segment count is rounded up; for example 650 s split by 300 s gives
     * ceil(2.17)=3 segments, and by count 4 gives 162.5 s each.
     */
    private void refreshSplitInfo() {
        if(mediaFile == null) {
            return;
        }
        int splitType = typeGroup.getCheckedRadioButtonId();
        double spm = 0.0;
        switch (splitType) {
            case R.id.rb_by_duration:
                spm = ViewUtils2.getDouble(numberEdit, 0.0);
                break;
            case R.id.rb_by_count:
                int count = ViewUtils2.getInteger(numberEdit, 0);
                if(count > 0) {
                    spm = mediaFile.getDurationSecond() / count;
                }
                break;
        }

        if(spm > 0) {
            if(spm > mediaFile.getDurationSecond()) {
                spm = mediaFile.getDurationSecond();
            }
            int ocount = (int) Math.ceil(mediaFile.getDurationSecond() / spm);
            infoText.setText(getString(R.string.yjfgwwgyp, ocount, TimeFormatter.formatTime(spm)));
        }
    }

    private void onFinishClick(View view) {
        finish();
    }

    /**
     * Checks media and surface first, then VIP access for the split feature, then score. A user
     * without enough score who is logged out is sent to login instead of the score prompt.
     */
    private void startSplit() {
        if(mediaFile == null || mediaFile.getDurationSecond() <= 0 || mediaFile.getVideos().size() <= 0) {
            toastError(R.string.dkwjcw);
            return;
        }

        if(surfaceWidth <= 0 || surfaceHeight <= 0) {
            toastError(R.string.dkwjcw);
            return;
        }

        if(!hasFeatureAuth("split_vip")) {
            alertNeedVip();
            return;
        }

        if(scoreNotEnough("split_score")) {
            if(app.isNotLoggedIn()){
                alertNeedLogin();
            } else {
                alertNeedScore("split_score");
            }
            return;
        }

        // UI values are read here on the UI thread, because the background task must not touch
        // these widgets.
        boolean precise = preciseCheckBox.isChecked();
        int splitType = typeGroup.getCheckedRadioButtonId();

        showProgressDialog();

        stopPreview();

        ThreadUtils.runInBackground(()-> runSplit(splitType, precise));
    }

    /**
     * Runs on a background thread. Duration mode needs a value above 0 and count mode needs more
     * than 1; otherwise a message is shown and nothing is split. Either way the preview is stopped
     * and the dialog is hidden.
     */
    private void runSplit(int splitType, boolean precise) {
        double spm = 0.0;
        switch (splitType) {
            case R.id.rb_by_duration:
                segmentDuration = ViewUtils2.getDouble(numberEdit, 0.0);
                if(segmentDuration > 0) {
                    spm = segmentDuration;
                } else {
                    toastError(R.string.fdscbxdy0);
                }
                break;
            case R.id.rb_by_count:
                segmentCount = ViewUtils2.getInteger(numberEdit, 0);
                if(segmentCount > 1) {
                    spm = mediaFile.getDurationSecond() / segmentCount;
                } else {
                    toastError(R.string.fdgsbxdy1);
                }
                break;
        }

        if(spm > 0) {
            splitMedia(spm, precise);
        }

        stopPreview();
        hideProgressDialog();
    }

    /**
     * The filename suffix comes from the title string with spaces turned into underscores and
     * lowercased; segments are numbered from 1.
     */
    private void splitMedia(double spm, boolean precise) {
        String fsuffix = getString(R.string.spfd).replace(" ", "_").toLowerCase().trim();
        File srcFile = new File(filePath);

        double dur = mediaFile.getDurationSecond();
        double soffset = 0.0;

        int ssuffix = 0;
        int successCount = 0;
        int unSuccessCount = 0;

        // Each pass cuts [soffset, soffset+spm] and clamps the last cut to the duration; for
        // example 650 s with spm 300 gives 0–300, 300–600 and 600–650.
        while (soffset < dur) {
            double totime = soffset + spm;
            if(totime > dur) {
                totime = dur;
            }

            ssuffix ++;
            showProgressDialog(getString(R.string.zzfgdjgyp, ssuffix));
            File tmpFile = PathUtils.getTempFile(getApp(), srcFile, "_" + fsuffix + "_" + ssuffix, null);
            boolean ret = splitSegment(srcFile, tmpFile, soffset, totime, precise);
            if(ret) {
                successCount ++;
            } else {
                unSuccessCount ++;
            }
            // Temp files are removed after each segment because splitSegment has already copied
            // any success into the output folder.
            if(tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
            soffset = totime;
        }

        // Score is deducted once for the whole run, and only if at least one segment succeeded.
        if(successCount > 0) {
            asyncDeductFeatureScore("split_score", getString(R.string.spfd));
        }
        toastSnackAction(getContentRootView(), getString(R.string.fgwcts, successCount, unSuccessCount), getString(R.string.wc), this::onFinishClick);
    }

    /**
     * The command is built from the source path, start and end times, an extra script part used
     * only when precise is off, and the temp destination. The listener ignores progress and never
     * asks processing to stop.
     */
    private boolean splitSegment(File srcFile, File destTmpFile, double fromtime, double totime, boolean precise) {
        Analytics.getInstance().logEvent(getApp(), "point_0039");

        String cmdTemplate = PathUtils.getScript("split_script_1");
        String cmdTemplate2 = PathUtils.getScript("split_script_2");

        String st = TimeFormatter.formatTime(fromtime);
        String et = TimeFormatter.formatTime(totime);
        String cmd = StringUtils.format(cmdTemplate, srcFile.getAbsolutePath(), st, et, (precise?"":cmdTemplate2), destTmpFile.getAbsolutePath());

        boolean ret = MediaTools.processVideo(CBaseActivity.encryptCmd(cmd), new OnProcessingListener() {
            @Override
            public void onProcessBegin(String script) {

            }

            @Override
            public void onProcessEnd(String script, boolean b, String s) {

            }

            @Override
            public void onProcessUpdated(String script, double v) {

            }

            @Override
            public boolean wantToStop(String script) {
                return false;
            }
        });
        File destFile = null;
        // On success the temp result is copied to a same-named output file; if the copy fails,
        // both files are deleted so no partial output remains.
        if(ret && destTmpFile.exists()) {
            destFile = PathUtils.getOutputFile(getApp(), destTmpFile.getName(), null, null);
            ret = FileUtils.copyFile(destTmpFile, destFile);
            if(!ret) {
                if(destTmpFile.exists()) {
                    destTmpFile.delete();
                }
                if(destFile.exists()) {
                    destFile.delete();
                }
            }

            Analytics.getInstance().logEvent(getApp(), "point_0040");

            if(ret) {
                // Each saved segment is recorded as an export of type 11 through the presenter.
                ExportRecord ef = new ExportRecord();
                ef.setType(11);
                ef.setFile(destFile);
                ef.setCreateTime(System.currentTimeMillis());
                presenter.saveResult(ef);
            }
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0041");
        }
        // Success requires the command, the copy and an existing output file.
        return ret && destFile != null && destFile.exists();
    }

    /**
     * Sets the label, the prefilled value and the keyboard for the mode: decimal input for
     * duration, integers for count. Any other id leaves the fields unchanged but still refreshes
     * the summary.
     */
    private void onSplitTypeChanged(RadioGroup group, int checkedId) {
        if(checkedId == R.id.rb_by_duration) {
            paramText.setText(R.string.mdsc);
            numberEdit.setText("" + segmentDuration);
            numberEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }else if(checkedId == R.id.rb_by_count) {
            paramText.setText(R.string.wjzs);
            numberEdit.setText("" + segmentCount);
            numberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        refreshSplitInfo();
    }

}
