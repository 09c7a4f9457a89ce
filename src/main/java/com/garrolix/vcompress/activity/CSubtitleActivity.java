/*
 * Lets the user build timed ASS subtitle events for one video, preview them over playback, and
 * export the video with them either as a soft track or burned into the picture. The presenter
 * loads media info for the path passed under KVFP. Its callback checks the first video stream,
 * loads or creates the subtitle document from the KAFP path, sizes its play resolution to the
 * video and starts the preview. Each edit to text, times, style or the event list writes the
 * document to the shared subtitle file on a background thread and restarts the preview, whose
 * script includes subtitles only once that file exists. Export rechecks state, feature access and
 * score, then runs an encrypted processing script in the background, copies the temporary output
 * into the output folder and records the result.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;
import com.garrolix.media.sdl.SDLActivity;
import callbacks.MediaCallback;
import contract.FlipController;
import app.dialogs.InputDialog;
import app.dialogs.TimePickerDialog;
import records.ExportRecord;
import storage.PathUtils;
import logging.Logger;
import app.media.LayoutAdapter;
import app.media.LayoutViewHolder;
import app.media.SpacingItemDecoration;
import app.presenter.MediaPresenter;
import app.transcode.EventEntry;
import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;
import utils.TimeFormatter;
import app.watermark.AssStyleDialog;
import app.watermark.FontPickerDialog;

import com.alibaba.fastjson.JSON;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.FontInfo;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.ass.Ass;
import com.garrolix.vcompress.ass.Event;
import com.garrolix.vcompress.ass.ScriptInfo;
import com.garrolix.vcompress.ass.V4Style;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the media callback for its own presenter, so loaded media info arrives in
 * onMediaInfoLoaded; assDocument feeds both the list rows and the file that preview and export
 * read.
 */
public class CSubtitleActivity extends SDLActivity
        implements MediaCallback {
    private static final Logger LOG = Logger.getLogger(CSubtitleActivity.class);

    private ViewGroup adContainer = null;
    private RecyclerView subtitleList = null;
    private LayoutAdapter<EventEntry> adapter = null;
    /**
     * Row models in the same order as assDocument's events; additions and removals touch both
     * lists at the same index so row positions and event indexes stay paired.
     */
    private List<EventEntry> items = new ArrayList<>();
    private AssStyleDialog styleDialog = null;
    private View fabAss = null;
    private RadioGroup modeGroup = null;
    private View okButton = null;

    //传递过来的地址
    private String videoPath = null;
    private String audioPath = null;

    //视频信息
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * Letterboxed area of the video inside the player surface, in surface pixels, recomputed by
     * updateVideoRect when the surface size or media info changes.
     */
    private RectF videoRect = new RectF(0, 0, 0, 0);
    /**
     * Created as a MediaPresenter in onActivityCreated; it loads the file info and later saves the
     * export record.
     */
    private FlipController presenter = null;
    private MediaInfo mediaInfo = null;
    private int videoWidth = 0;
    private int videoHeight = 0;

    private double progress = -1;

    //字幕对象
    private Ass assDocument = null;

    @Override
    protected ViewGroup getPlayerViewGroup() {
        return getView(R.id.fl_players);
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        // Keeps the screen on while this activity is visible, since preview and export can run for
        // a long time.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_subtitle);
        super.onActivityCreated(savedInstanceState);
        initToolbar();
        setTitle(R.string.spzm);

        adContainer = getView(R.id.ll_ad);
        subtitleList = getView(R.id.rv_subtitles);
        modeGroup = getView(R.id.rg_mode);
        fabAss = getView(R.id.fab_ass);
        okButton = getView(R.id.btn_ok);
        styleDialog = new AssStyleDialog(this);
        // KVFP carries the video to edit, and KAFP carries a path that loadAssFile reads as an
        // encrypted JSON subtitle document; either extra may be missing.
        videoPath = getIntent().getStringExtra("KVFP");
        audioPath = getIntent().getStringExtra("KAFP");

        // Without an existing video there is nothing to preview, so the activity closes before any
        // list or presenter setup.
        if (StringUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        subtitleList.setLayoutManager(layoutManager);
        int space = getResources().getDimensionPixelSize(R.dimen.subtitle_item_space);
        SpacingItemDecoration decoration = new SpacingItemDecoration(space);
        subtitleList.addItemDecoration(decoration);
        adapter = new LayoutAdapter<EventEntry>() {
            @Override
            public void bindItem(LayoutViewHolder vh, EventEntry item, int position, int viewType) {
                // View type 1 is the only layout registered below, so only those rows get text and
                // click handlers.
                if (viewType == 1) {
                    Event event = item.getEvent();
                    View ll_begin = vh.findView(R.id.ll_begin);
                    View ll_end = vh.findView(R.id.ll_end);
                    View ll_delete = vh.findView(R.id.ll_delete);
                    View itv_play = vh.findView(R.id.itv_play);
                    TextView tv_kssj = vh.findView(R.id.tv_kssj);
                    TextView tv_jssj = vh.findView(R.id.tv_jssj);
                    tv_kssj.setText(TimeFormatter.formatTime(event.getStart()));
                    tv_jssj.setText(TimeFormatter.formatTime(event.getEnd()));
                    String placeholder = "<" + getString(R.string.zmnr) + ">";
                    // Rows are numbered from 1, so the first event shows "1." followed by its
                    // text, or by the bracketed placeholder when the text is empty.
                    vh.setText(R.id.tv_text, (position + 1) + "." + (StringUtils.isNotEmpty(event.getText()) ? event.getText() : placeholder));
                    // The position captured here is the one from bind time; removeSubtitle rebinds
                    // every row so later clicks receive the shifted positions.
                    ll_begin.setOnClickListener(v -> editStartTime(position, item));
                    ll_end.setOnClickListener(v -> editEndTime(position, item));
                    ll_delete.setOnClickListener(v -> confirmDelete(position, item));
                    itv_play.setOnClickListener(v -> seekTo(event.getStart()));
                    vh.itemView.setOnClickListener(v -> editSubtitleText(position, item));
                }
            }
        };
        adapter.setLayoutId(1, R.layout.activity_subtitle_item);
        adapter.setItems(items);
        subtitleList.setAdapter(adapter);

        fabAss.setOnClickListener(this::onStyleClick);
        // A subtitle file left from an earlier session is deleted, so the first preview plays
        // without subtitles until saveAss writes the current document.
        File file_subtitle2 = PathUtils.getSubtitleFile(this);
        if (file_subtitle2.exists()) {
            file_subtitle2.delete();
        }
        okButton.setOnClickListener(this::onOkClick);

        presenter = new MediaPresenter(getApp(), this);
        // The result arrives through onMediaInfoLoaded, which finishes setup; until then mediaInfo
        // stays null, executeScript returns early and startExport shows an error.
        presenter.loadFileInfo(videoPath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_video_album, menu);
        // Menu items with a custom action view do not reach onOptionsItemSelected by themselves,
        // so their clicks are forwarded to it here.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            View actionView = item.getActionView();
            if (actionView != null) {
                actionView.setOnClickListener(v -> onMenuItemClick(item, v));
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFilePickResult(boolean success, String[] files) {
        if (styleDialog != null) {
            // File picks started from the style dialog come back to the activity and are handed on
            // to that dialog.
            styleDialog.onFilesPicked(success, files);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the add action is handled; every item still falls through to the base class
        // afterwards.
        if (itemId == R.id.action_add) {
            addSubtitle();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a banner that is still waiting, so it is not shown while the activity is paused.
        adContainer.removeCallbacks(showAdTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps at most one pending banner task when resume repeats; the banner
        // appears 2000 ms after each resume.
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

    @Override
    public void onSurfaceViewSizeChanged(int width, int height) {
        super.onSurfaceViewSizeChanged(width, height);
        surfaceHeight = height;
        surfaceWidth = width;
        // The rect depends on both surface and video sizes, so it is recomputed on the UI thread
        // each time the surface changes.
        runOnSafeUiThread(this::updateVideoRect);
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo_) {
        // A missing info object, a zero duration or no video stream all end the activity with the
        // same error, because neither preview nor export can run.
        if (mediaInfo_ == null
                || mediaInfo_.getDurationSecond() <= 0
                || mediaInfo_.getVideos().size() <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }

        MediaInfo.VideoInfo videoInfo = mediaInfo_.getVideos().get(0);
        videoWidth = videoInfo.getWidth();
        videoHeight = videoInfo.getHeight();
        if (videoWidth <= 0 || videoHeight <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }

        mediaInfo = mediaInfo_;
        // loadAssFile always leaves assDocument non-null, which the next lines rely on.
        loadAssFile(audioPath);
        ScriptInfo scriptInfo = assDocument.getScriptInfo();
        // Play resolution matches the video's pixel size, so ASS positions and font sizes are
        // given in video pixels, for example 1920 by 1080 for a full HD stream.
        scriptInfo.setPlayResX(videoWidth);
        scriptInfo.setPlayResY(videoHeight);

        // Both steps touch views or the player, so they are posted to the UI thread; the list is
        // filled before the preview restarts.
        runOnSafeUiThread(this::onMediaReady);
        runOnSafeUiThread(this::restartPreview);
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> mediaInfoS) {

    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {
    }

    @Override
    protected void executeScript() {
        LOG.debug("executeScript");
        // Preview needs loaded media and a sized surface, and it is skipped once the activity is
        // finishing.
        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0 || isFinished) {
            return;
        }

        String cmd_subtitle1 = PathUtils.getScript("subtitle_script_1");
        String cmd_subtitle2 = PathUtils.getScript("subtitle_script_2");

        File file_subtitle2 = PathUtils.getSubtitleFile(this);
        String cmds = "";
        // The subtitle part is built only once a subtitle file exists; otherwise script 1 gets an
        // empty string and plays the video alone.
        if (file_subtitle2.exists()) {
            String file_subtitle2_dir = PathUtils.getFontDir(this).getAbsolutePath();
            // When the document names a font file, the font directory passed to the script becomes
            // that file's parent folder instead of the app font dir.
            if (StringUtils.isNotEmpty(assDocument.getFontFile())) {
                File file_subtitle1_font = new File(assDocument.getFontFile());
                file_subtitle2_dir = file_subtitle1_font.getParentFile().getAbsolutePath();
            }
            cmds = StringUtils.format(cmd_subtitle2, file_subtitle2.getAbsolutePath(), file_subtitle2_dir);
        }
        cmds = StringUtils.format(cmd_subtitle1, videoPath, cmds);
        LOG.debug(cmds);
        // The command string is encrypted before MediaTools.play receives it.
        MediaTools.play(CryptoUtils.encryptString(cmds), this);
    }

    private void startExport() {
        // Checks run in order: media state, at least one event, feature access, then score, and
        // only the first failing check shows a message.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0
                || mediaInfo.getVideos().size() <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            toastError(R.string.dkwjcw);
        } else if (assDocument == null || assDocument.getEvents().size() <= 0) {
            toastInfo(R.string.hxmysmkycld);
        } else if (!hasFeatureAuth("subtitle_vip")) {
            alertNeedVip();
        } else if (scoreNotEnough("subtitle_score")) {
            // A score shortfall asks logged-out users to log in first, because the score prompt
            // applies to an account.
            if (app.isNotLoggedIn()) {
                alertNeedLogin();
            } else {
                alertNeedScore("subtitle_score");
            }
        } else {
            // The mode is read on the UI thread before the work moves to a background thread, and
            // the preview is stopped before processing starts.
            boolean soft = modeGroup.getCheckedRadioButtonId() == R.id.rb_soft;
            showProgressDialog();
            stopPreview();
            ThreadUtils.runInBackground(() -> exportAndFinish(soft));
        }
    }

    private void editSubtitleText(int position, EventEntry item) {
        InputDialog dialog = new InputDialog(this);
        dialog.setTitle(R.string.zmnr);
        dialog.setInputText(item.getEvent().getText());
        // Subtitle text may span several lines, so the input field is switched out of single-line
        // mode.
        dialog.getInputField().setSingleLine(false);
        dialog.setListener(new InputDialog.InputListener() {
            @Override
            public void onConfirm(String text) {
                item.getEvent().setText(text);
                adapter.notifyItemChanged(position);
                // The row is refreshed at once, and the file write and preview restart follow in
                // the background.
                saveAssInBackground();
            }

            @Override
            public void onCancel() {
                // Do nothing
            }
        });
        dialog.show();
    }

    private void editStartTime(int position, EventEntry item) {
        Event event = item.getEvent();
        // The stored seconds are split for the picker; 3725.5 gives hour 1, then 125 left, minute
        // 2, second 5 and millisecond 500.
        int start = (int) event.getStart();
        int hour = start / 3600;
        start = start % 3600;
        int minute = start / 60;
        int second = start % 60;
        int millisecond = (int) (event.getStart() * 1000 % 1000);
        TimePickerDialog.showTimePicker(this, hour, minute, second, millisecond, new TimePickerDialog.TimeListener() {
            @Override
            public void onConfirm(int hour, int minute, int second, int millisecond) {
                // The picked milliseconds are included when comparing with the other end of the
                // event. For example, 1 h 2 min 5 s 500 ms is checked and stored as 3725.5.
                int _second = hour * 3600 + minute * 60 + second;
                // Negative totals are rejected before any comparison with the end time.
                if (_second < 0) {
                    toastError(R.string.sjccfw);
                } else if (_second + millisecond / 1000.0 > event.getEnd()) {
                    toastError(R.string.kssjbxxyjssj);
                } else {
                    event.setStart(_second + millisecond / 1000.0);
                    adapter.notifyItemChanged(position);
                    saveAssInBackground();
                    onAssChanged();
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void editEndTime(int position, EventEntry item) {
        Event event = item.getEvent();
        // Same split as the start time; an end of 62.25 gives 0 h, 1 min, 2 s and 250 ms.
        int end = (int) event.getEnd();
        int hour = end / 3600;
        end = end % 3600;
        int minute = end / 60;
        int second = end % 60;
        int millisecond = (int) (event.getEnd() * 1000 % 1000);
        TimePickerDialog.showTimePicker(this, hour, minute, second, millisecond, new TimePickerDialog.TimeListener() {
            @Override
            public void onConfirm(int hour, int minute, int second, int millisecond) {
                // Only whole seconds are checked against the start, and milliseconds are added
                // afterwards.
                int _second = hour * 3600 + minute * 60 + second;
                if (_second < 0) {
                    toastError(R.string.sjccfw);
                } else if (_second < event.getStart()) {
                    toastError(R.string.jssjbxdykssj);
                } else {
                    // Setting the end refreshes the row, saves the document and restarts the
                    // preview, as a start edit does.
                    event.setEnd(_second + millisecond / 1000.0);
                    adapter.notifyItemChanged(position);
                    saveAssInBackground();
                    onAssChanged();
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    //------------------------------------------------------------------------------------------------------
    //private
    //------------------------------------------------------------------------------------------------------

    private void onExitClick(View v) {
        // Used as the action of the success snackbar, so choosing it closes the activity.
        finish();
    }

    private void onRetryClick(DialogInterface dialogInterface, int which) {
        // The failure dialog's button only saves the document again and restarts the preview; it
        // does not run the export again.
        saveAssInBackground();
    }

    private void onStyleClick(View v) {
        showStyleDialog();
    }

    private void saveAssInBackground() {
        // The progress dialog stays up until saveAss hides it after writing the file and
        // restarting the preview.
        showProgressDialog();
        ThreadUtils.runInBackground(this::saveAss);
    }

    private void onOkClick(View v) {
        // Export checks read views and show dialogs, so they run on the UI thread.
        runOnVersionSafeUiThread(this::startExport);
    }

    private void onMenuItemClick(MenuItem item, View v) {
        // Lets action-view clicks follow the same path as normal menu selections.
        onOptionsItemSelected(item);
    }

    private void removeSubtitle(int position, DialogInterface dialogInterface, int which) {
        // The row and the event at the same index are removed together, so the two lists stay
        // aligned.
        items.remove(position);
        assDocument.getEvents().remove(position);
        adapter.notifyItemRemoved(position);

        // A full rebind refreshes the positions captured by every row's click handlers after the
        // removal shifts them.
        adapter.notifyDataSetChanged();
        saveAssInBackground();
    }

    private void onStyleApplied(Ass docs) {
        saveAssInBackground();
    }

    private void onStyleChanged(Ass docs) {
        saveAssInBackground();
    }

    private void onAssChanged() {
    }

    private void exportAndFinish(boolean soft) {
        // stopPreview and hideProgressDialog run after burnSubtitles returns on every path,
        // including its early return when the subtitle file cannot be written.
        burnSubtitles(soft);
        stopPreview();
        hideProgressDialog();
    }

    private void updateVideoRect() {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0
                || mediaInfo.getVideos().size() <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }
        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        double inputWidth = videoInfo.getWidth() * 1.0;
        double inputHeight = videoInfo.getHeight() * 1.0;
        // Fits the video inside the surface; a 1920 by 1080 video on a 1080 by 1920 surface gives
        // scale 0.5625, size 1080 by 607, left 0 and top 656.
        double scale = Math.min(surfaceWidth * 1.0 / inputWidth, surfaceHeight * 1.0 / inputHeight);
        int videoRealWidth = (int) (inputWidth * scale);
        int videoRealHeight = (int) (inputHeight * scale);
        int left = (surfaceWidth - videoRealWidth) / 2;
        int top = (surfaceHeight - videoRealHeight) / 2;
        videoRect.set(left, top, left + videoRealWidth, top + videoRealHeight);
    }

    private void onMediaReady() {
        refreshEventList();
        updateVideoRect();
    }

    private void burnSubtitles(boolean soft) {
        Analytics.getInstance().logEvent(getApp(), "point_0078");
        File file_subtitle2 = PathUtils.getSubtitleFile(this);
        String assStr = assDocument.toAssString();
        // Export reads the subtitle file, so a failed write stops here with an error before any
        // processing.
        if (!FileUtils.writeString(assStr, PathUtils.getSubtitleFile(this))) {
            toastError(R.string.bczmwjsb);
            return;
        }
        String subtitleText = getString(R.string.spzm);
        // Builds a file-name suffix from the title; a title such as "Ab Cd" becomes "ab_cd".
        subtitleText = subtitleText.replace(" ", "_").toLowerCase().trim();
        File inputVideo = new File(videoPath);
        // Processing writes to a temporary mkv first; only a successful run is copied to the
        // output folder.
        File outputVideo = PathUtils.getTempFile(getApp(), inputVideo, "_" + subtitleText, "mkv");
        String cmd_subtitle3 = PathUtils.getScript("subtitle_script_3");
        String cmd_subtitle4 = PathUtils.getScript("subtitle_script_4");
        String cmds;
        double duration = mediaInfo.getDurationSecond();
        String durationFormat = TimeFormatter.formatTime(duration);
        // Soft mode gives script 3 the input, subtitle file, duration and output; hard mode gives
        // script 4 the font directory as well, placed before the duration.
        if (soft) {
            cmds = StringUtils.format(cmd_subtitle3, inputVideo.getAbsolutePath(), file_subtitle2.getAbsolutePath(), durationFormat, outputVideo.getAbsolutePath());
        } else {
            // Hard mode passes the directory that holds the document's font file to script 4, or
            // the app font dir when no font file is set.
            String fontDir = PathUtils.getFontDir(this).getAbsolutePath();
            if (StringUtils.isNotEmpty(assDocument.getFontFile())) {
                File file_subtitle1 = new File(assDocument.getFontFile());
                fontDir = file_subtitle1.getParentFile().getAbsolutePath();
            }
            cmds = StringUtils.format(cmd_subtitle4, inputVideo.getAbsolutePath(), file_subtitle2.getAbsolutePath(), fontDir, durationFormat, outputVideo.getAbsolutePath());
        }
        // The returned flag decides whether the temporary output is copied and recorded, or the
        // failure dialog is shown.
        boolean result = MediaTools.processVideo(CBaseActivity.encryptCmd(cmds), new OnProcessingListener() {
            @Override
            public void onProcessBegin(String s) {
            }

            @Override
            public void onProcessUpdated(String s, double v) {
                // Progress is the processed time over the total duration; 30 s of a 120 s video
                // shows 25.00%, and values are clamped to between 0 and 100.
                double percent = v * 100.0F / duration;
                if (percent > 100) {
                    percent = 100;
                }
                String percent_text = StringUtils.format("%.2f%%", percent < 0 ? 0 : percent);
                showProgressDialog(getString(R.string.ywc, percent_text));
            }

            @Override
            public void onProcessEnd(String s, boolean b, String s1) {
            }

            @Override
            public boolean wantToStop(String s) {
                return false;
            }
        });

        File exportFile = null;
        if (result) {
            // If the copy fails, both the temporary file and any partial export are deleted, so no
            // half-written result is left behind.
            exportFile = PathUtils.getOutputFile(getApp(), inputVideo.getName(), "_" + subtitleText, null);
            result = FileUtils.copyFile(outputVideo, exportFile);
            if (!result) {
                if (outputVideo.exists()) {
                    outputVideo.delete();
                }
                if (exportFile.exists()) {
                    exportFile.delete();
                }
            }
        }
        if (result) {
            Analytics.getInstance().logEvent(getApp(), "point_0079");
            ExportRecord record = new ExportRecord();
            // Type 24 marks the record saved for this export; a score is deducted only after the
            // export file exists.
            record.setType(24);
            record.setFile(exportFile);
            record.setCreateTime(System.currentTimeMillis());
            presenter.saveResult(record);
            asyncDeductFeatureScore("subtitle_score", getString(R.string.spzm));

            // The snackbar action closes the activity through onExitClick.
            toastSnackAction(getContentRootView(), R.string.clwc, R.string.ckjl, this::onExitClick);
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0080");
            alert(R.string.ts, R.string.clsb, R.string.qd, this::onRetryClick);
        }
        // The temporary output is deleted whatever the result, since the copy in the output folder
        // is the one that is kept.
        if (outputVideo != null && outputVideo.exists()) {
            outputVideo.delete();
        }
    }

    private void saveAss() {
        // A null document writes nothing, and write errors are only logged, yet the preview still
        // restarts and the dialog is hidden.
        if (assDocument != null) {
            try {
                String assStr = assDocument.toAssString();
                LOG.debug(assStr);
                FileUtils.writeString(assStr, PathUtils.getSubtitleFile(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The preview script reads the subtitle file, so restarting after the write shows the
        // latest edits.
        restartPreview();
        hideProgressDialog();
    }

    /**
     * Kept as one instance so removeCallbacks can cancel the same task that postDelayed queued.
     */
    private final Runnable showAdTask = this::showAd;

    private void showAd() {
        showBanner(adContainer);
    }

    private void refreshEventList() {
        // Rebuilds every row from the document's events in order, so row index and event index
        // match.
        List<Event> events = assDocument.getEvents();
        List<EventEntry> items_ = adapter.getItems();
        items_.clear();
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            EventEntry item = new EventEntry();
            item.setEvent(event);
            items_.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    private void loadAssFile(String file_subtitle_path) {
        // The file is read, decrypted and parsed as JSON into an Ass; any failure leaves
        // assDocument null and falls through to a new document.
        if (StringUtils.isNotEmpty(file_subtitle_path)) {
            File file = new File(file_subtitle_path);
            if (file.exists()) {
                String content;
                try {
                    content = FileUtils.readString(file);
                    content = CryptoUtils.decryptString(content);
                    assDocument = JSON.parseObject(content, Ass.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    assDocument = null;
                }
            }
        }

        // A new document gets one default V4Style, so the style dialog and font lookup below
        // always have a style to work on.
        if (assDocument == null) {
            assDocument = new Ass();
            V4Style v4Style = new V4Style();
            assDocument.getV4Styles().add(v4Style);
        }

        V4Style style = assDocument.getDefaultStyle();
        // An empty font name is filled from the saved font choice, and its file path is stored so
        // preview and hard export can pass its folder to the script.
        if (style != null && StringUtils.isEmpty(style.getFontname())) {
            FontInfo fontInfo = FontPickerDialog.loadFontInfo(getApp());
            if (fontInfo != null) {
                style.setFontname(fontInfo.getFontName());
                assDocument.setFontFile(fontInfo.getFilePath());
            }
        }
    }

    private void addSubtitle() {
        if (assDocument == null) {
            return;
        }
        // A first event spans 0 to 2 s; later ones start at the last event's end and last 2 s, so
        // an end of 7.5 gives 7.5 to 9.5.
        double start = 0;
        double end = 2.0f;
        if (assDocument.getEvents().size() > 0) {
            Event event = assDocument.getEvents().get(assDocument.getEvents().size() - 1);
            start = event.getEnd();
            end = start + 2.0f;
        }
        Event event = new Event();
        event.setText("<" + getString(R.string.zmnr) + ">");
        event.setStart(start);
        event.setEnd(end);
        assDocument.getEvents().add(event);

        EventEntry item = new EventEntry();
        item.setEvent(event);
        items.add(item);
        adapter.notifyItemInserted(items.size() - 1);
        saveAssInBackground();
    }

    private void confirmDelete(int position, EventEntry item) {
        // Deletion happens only after the user confirms in the dialog.
        alert(R.string.ts, R.string.qdscm, R.string.qd, (dialogInterface, which) -> removeSubtitle(position, dialogInterface, which), R.string.qx);
    }

    private void showStyleDialog() {
        // Only the first style is edited, and without any style the dialog is not opened.
        if (assDocument == null || assDocument.getV4Styles().size() <= 0) {
            return;
        }
        styleDialog.setStyle(assDocument, assDocument.getV4Styles().get(0));
        // Both applying and changing a style save the document and restart the preview.
        styleDialog.setSaveListener(CSubtitleActivity.this::onStyleApplied);
        styleDialog.setChangeListener(CSubtitleActivity.this::onStyleChanged);
        styleDialog.show();
    }
}
