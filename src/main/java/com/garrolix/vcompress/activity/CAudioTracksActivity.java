/*
 * Shows the audio tracks of a source video as a reorderable list, lets the user add tracks from
 * other audio or video files, previews the result and exports a new video with the chosen track
 * order. onActivityCreated reads the source path, builds the list adapter and asks the presenter
 * to load file info. Each loaded result arrives in onMediaInfoLoaded, which either fills the list
 * for the source or puts a picked file's tracks at the front. Moving or removing a track edits the
 * adapter's list and restarts the preview, and executeScript builds a playback command from the
 * first entry. The OK button goes through startExport's checks and then to exportTracks on a
 * background thread, which builds a processing command from script templates and copies the result
 * to an output file. The surface size fields and mediaInfo together decide whether preview,
 * display-rect updates and export may run.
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
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garrolix.libs.android.common.widgets.IconTextView;
import com.garrolix.libs.android.common.widgets.PinnedSectionListView;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import records.ExportRecord;
import adapter.BaseListAdapter;
import contract.FlipController;
import app.presenter.MediaPresenter;
import callbacks.MediaCallback;
import analytics.Analytics;
import logging.Logger;
import holder.ViewHolder;
import com.garrolix.media.sdl.SDLActivity;
import storage.PathUtils;
import app.transcode.MediaConfig;

import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements MediaCallback so the presenter created in onActivityCreated can deliver loaded file
 * info and formats here.
 */
public class CAudioTracksActivity extends SDLActivity implements MediaCallback
{
    private static final Logger LOG = Logger.getLogger(CAudioTracksActivity.class);

    private PinnedSectionListView listView = null;
    /**
     * Also serves as the handler that posts and cancels the delayed ad refresh in onResume and
     * onPause.
     */
    private ViewGroup bannerContainer = null;
    /**
     * Built in code and added as the list footer, so area ads scroll below the tracks.
     */
    private LinearLayout adContainer = null;
    private View okButton = null;

    /**
     * Source video path from the intent extra; loaded paths are compared against it
     * case-insensitively to tell the source from picked files.
     */
    private String inputPath = null;

    /**
     * The list order is the track order used by preview and export; entry 0 is previewed and
     * highlighted.
     */
    private BaseListAdapter<MediaConfig> adapter = null;

    /**
     * Zero until onSurfaceViewSizeChanged reports a size; preview, export and rect updates are
     * refused until both dimensions are positive.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * Letterboxed area of the video inside the surface, computed by updateDisplayRect.
     */
    private RectF displayRect = new RectF(0, 0, 0, 0);

    private FlipController presenter = null;
    /**
     * Stays null until the source file passes validation; picked files never replace it.
     */
    private MediaInfo mediaInfo = null;

    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Recomputed in pickAudioFiles and compared with the total list count, which includes the
     * source's own tracks.
     */
    private int maxFiles = 2;

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo)
    {
        // This runs for the source file and for every picked file; only a source file with no
        // duration closes the whole screen.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0)
        {
            toastError(R.string.dkwjcw);
            if (this.mediaInfo == null)
            {
                finish();
            }
            return;
        }
        // inputPath is set before the first loadFileInfo call, so it is non-null here; any other
        // path is treated as a picked file.
        if (!this.inputPath.equalsIgnoreCase(mediaInfo.getFilePath()))
        {
            // a picked file: its audio tracks go in front of the current ones
            List<MediaConfig> cs = new ArrayList<>();
            List<MediaInfo.AudioInfo> as = mediaInfo.getAudios();
            for (int i = 0; i < as.size(); i++)
            {
                MediaInfo.AudioInfo a = as.get(i);
                MediaConfig cfg = new MediaConfig(-1, a, 0);
                // The duration field holds the file's duration in seconds; exportTracks reads it
                // back to find the longest input for the progress percentage.
                cfg.setDuration(mediaInfo.getDurationSecond());
                // A non-empty file path marks a track as coming from another file; source tracks
                // leave it empty and are addressed by sequence.
                cfg.setFilePath(mediaInfo.getFilePath());
                cs.add(cfg);
            }
            // The merge runs on the UI thread, where the adapter is read; new tracks come first,
            // so source tracks A, B plus a picked file's C become C, A, B.
            this.runOnSafeUiThread(() -> {
                cs.addAll(adapter.getItems());
                replaceTracks(cs);
            });
            return;
        }
        // A source without any video stream cannot be previewed, so the screen closes.
        if (mediaInfo.getVideos().size() <= 0)
        {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }
        // Only the first video stream's size is checked and used for the display rect.
        MediaInfo.VideoInfo v = mediaInfo.getVideos().get(0);
        videoWidth = v.getWidth();
        videoHeight = v.getHeight();
        if (videoWidth <= 0 || videoHeight <= 0)
        {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }
        // Assigned only after every check passes, so a non-null mediaInfo always has a positive
        // duration and a video stream.
        this.mediaInfo = mediaInfo;

        List<MediaConfig> cs = new ArrayList<>();
        List<MediaInfo.AudioInfo> as = mediaInfo.getAudios();
        for (int i = 0; i < as.size(); i++)
        {
            MediaInfo.AudioInfo a = as.get(i);
            MediaConfig cfg = new MediaConfig(-1, a, 0);
            cfg.setDuration(mediaInfo.getDurationSecond());
            cs.add(cfg);
        }
        // setupTracks also refreshes the display rect now that mediaInfo is set.
        this.runOnSafeUiThread(() -> setupTracks(cs));
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> allFileInfos)
    {

    }

    @Override
    public void seekTo(double position)
    {
        // While any picked-file track is in the list, seeking is refused with an info toast.
        if (!hasFileTrack())
        {
            super.seekTo(position);
        }
        else
        {
            toastInfo(R.string.wzypkjts);
        }
    }

    @Override
    public void onFormatsLoaded(List<Format> array)
    {

    }

    /**
     * Called from a row's up button; row 0 cannot move, any other row swaps with the one above
     * after the animation.
     */
    public void moveTrackUp(int position)
    {
        if (position == 0)
        {
            toastError(R.string.yjzzdbwfzsy);
            return;
        }
        animateSwap(position - 1, position);
    }

    /**
     * Runs on a background thread via exportInBackground. processVideo's boolean result is taken
     * as success before the copy, so the call is expected to finish processing before it returns.
     */
    private void exportTracks()
    {
        Analytics.getInstance().logEvent(this.getApp(), "point_0051");

        String filterTemplate = PathUtils.getScript("audio_track_script_5");
        String amixEntryTemplate = PathUtils.getScript("audio_track_script_6");
        String mapEntryTemplate = PathUtils.getScript("audio_track_script_7");
        StringBuilder maps = new StringBuilder();
        StringBuilder amixes = new StringBuilder();
        // Starts at the source duration and is raised by any longer track, giving the denominator
        // for the progress percentage.
        double max = mediaInfo.getDurationSecond();

        // The source is always input 0, so picked files get input indices from 1 upward.
        amixes.append(StringUtils.format(amixEntryTemplate, this.inputPath)).append(" ");
        List<MediaInfo.VideoInfo> vs = mediaInfo.getVideos();
        for (MediaInfo.VideoInfo v : vs)
        {
            // Every video stream of the source is mapped from input 0, ahead of the audio maps.
            maps.append(StringUtils.format(mapEntryTemplate, 0, v.getStreamIndex())).append(" ");
        }
        // tracks of the source map by sequence, picked files become extra inputs
        List<MediaConfig> cs = adapter.getItems();
        // Each picked-file track adds its own input even if two tracks share a file: list [file X
        // seq 1, source seq 0, file X seq 2] gives inputs source, X, X and maps 1:1, 0:0, 2:2.
        int inputIndex = 0;
        for (int i = 0; i < cs.size(); i++)
        {
            MediaConfig cfg = cs.get(i);
            if (StringUtils.isEmpty(cfg.getFilePath()))
            {
                maps.append(StringUtils.format(mapEntryTemplate, 0, cfg.getSequence())).append(" ");
            }
            else
            {
                amixes.append(StringUtils.format(amixEntryTemplate, cfg.getFilePath())).append(" ");
                maps.append(StringUtils.format(mapEntryTemplate, ++inputIndex, cfg.getSequence())).append(" ");
            }
            if (max < cfg.getDuration())
            {
                max = cfg.getDuration();
            }
        }
        // Output suffix comes from the localized screen title, with spaces turned to underscores
        // and the text lowercased.
        String suffix = this.getString(R.string.spyg).replace(" ", "_").toLowerCase().trim();
        File inOutputFile = new File(inputPath);
        // The command writes to this temporary file first; it is copied to the final output only
        // on success.
        File inInputFile = PathUtils.getTempFile(this.getApp(), inOutputFile, "_" + suffix, "mp4");
        String cmd = StringUtils.format(filterTemplate, amixes.toString(), maps.toString(), inInputFile.getAbsolutePath());

        LOG.debug(cmd);

        double finalMax = max;
        boolean r = MediaTools.processVideo(CBaseActivity.encryptCmd(cmd), new OnProcessingListener()
        {
            @Override
            public void onProcessBegin(String cmd)
            {

            }

            @Override
            public void onProcessEnd(String cmd, boolean success, String message)
            {

            }

            @Override
            public void onProcessUpdated(String cmd, double second)
            {
                // Progress is processed seconds over the longest input, clamped to 0..100: 30 s of
                // a 120 s maximum shows 25.00%. startExport requires a positive source duration
                // and max only grows, so the divisor is positive.
                double rt = second * 100 / finalMax;
                if (rt > 100)
                {
                    rt = 100;
                }
                String rs = StringUtils.format("%.2f%%", rt < 0 ? 0 : rt);
                showProgressDialog(getString(R.string.ywc, rs));
            }

            @Override
            public boolean wantToStop(String cmd)
            {
                // Export cannot be cancelled through this listener.
                return false;
            }
        });
        File outputFile = null;
        if (r)
        {
            // If the copy fails, both the temporary and the partial output file are removed and
            // the export counts as failed.
            outputFile = PathUtils.getOutputFile(this.getApp(), inOutputFile.getName(), "_" + suffix, null);
            r = FileUtils.copyFile(inInputFile, outputFile);
            if (!r)
            {
                if (inInputFile.exists())
                {
                    inInputFile.delete();
                }
                if (outputFile.exists())
                {
                    outputFile.delete();
                }
            }
        }

        if (r)
        {
            // On success a type 15 record is saved, the feature score is deducted, and the
            // snackbar action closes the screen.
            Analytics.getInstance().logEvent(this.getApp(), "point_0052");

            ExportRecord record = new ExportRecord();
            record.setType(15);
            record.setFile(outputFile);
            record.setCreateTime(System.currentTimeMillis());
            presenter.saveResult(record);

            this.asyncDeductFeatureScore("audio_tracks_score", getString(R.string.spyg));
            this.toastSnackAction(this.getContentRootView(), R.string.clwc, R.string.ckjl, this::onFinishClick);
        }
        else
        {
            Analytics.getInstance().logEvent(this.getApp(), "point_0053");

            // On failure the alert's confirm button restarts the preview, which startExport had
            // stopped.
            this.alert(R.string.ts, R.string.clsb, R.string.qd, this::onAlertConfirm);
        }

        // The temporary file is removed whatever the outcome, since a successful result already
        // lives in outputFile.
        if (inInputFile.exists())
        {
            inInputFile.delete();
        }
    }

    private void onFinishClick(View v)
    {
        this.finish();
    }


    private void onAlertConfirm(DialogInterface dialogInterface, int i)
    {
        this.restartPreview();
    }

    /**
     * Animates both rows if they are visible, then swaps the data 200 ms later so the animation
     * plays before the list redraws; rows off screen just skip the animation.
     */
    private void animateSwap(int src, int dst)
    {
        View from = getChildViewAt(src);
        View to = getChildViewAt(dst);
        if (from != null)
        {
            from.startAnimation(AnimationUtils.loadAnimation(this, R.anim.c_list_item_exchange_down));
        }
        if (to != null)
        {
            to.startAnimation(AnimationUtils.loadAnimation(this, R.anim.c_list_item_exchange_up));
        }
        listView.postDelayed(() -> swapTracks(src, dst), 200);
    }

    /**
     * Maps an adapter position to a child index relative to the first visible row: with first
     * visible 3, position 5 is child 2. Positions outside the visible range give null.
     */
    private View getChildViewAt(int index)
    {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        if (index >= 0 && index >= first && index <= last)
        {
            return listView.getChildAt(index - first);
        }
        return null;
    }

    /**
     * True when any entry came from a picked file; used to block seeking.
     */
    private boolean hasFileTrack()
    {
        List<MediaConfig> cs = adapter.getItems();
        for (int i = 0; i < cs.size(); i++)
        {
            MediaConfig cfg = cs.get(i);
            if (StringUtils.isNotEmpty(cfg.getFilePath()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected ViewGroup getPlayerViewGroup()
    {
        return (ViewGroup) this.getView(R.id.fl_players);
    }

    /**
     * Swaps entries in the adapter's own list, so the new order is what preview and export read;
     * the preview restarts because entry 0 may have changed.
     */
    private void swapTracks(int src, int dst)
    {
        Collections.swap(adapter.getItems(), src, dst);
        adapter.notifyDataSetChanged();
        this.restartPreview();
    }

    private void onOkClick(View v)
    {
        // Export starts from the UI-thread runner, and startExport then moves the heavy work to a
        // background thread.
        this.runOnVersionSafeUiThread(this::startExport);
    }

    private void onMenuItemClick(MenuItem menuItem, View v)
    {
        // Action views take their own clicks, so this forwards them to the regular menu handler.
        onOptionsItemSelected(menuItem);
    }

    private void removeTrack(MediaConfig config, DialogInterface dialogInterface, int i)
    {
        // Removes the entry by object equality from the adapter's list, then restarts the preview.
        adapter.getItems().remove(config);
        adapter.notifyDataSetChanged();
        this.restartPreview();
    }

    private void exportInBackground()
    {
        // exportTracks finishes before the preview is stopped and the progress dialog hidden.
        exportTracks();
        this.stopPreview();
        this.hideProgressDialog();
    }

    /**
     * A single Runnable instance lets removeCallbacks find the same object that onResume posted.
     */
    private final Runnable refreshAdsTask = this::refreshAds;

    private void refreshAds()
    {
        showBanner(bannerContainer);
        showAreaAd(adContainer);
    }

    private void setupTracks(List<MediaConfig> cs)
    {
        // The display rect is refreshed first because this runs just after mediaInfo has been set.
        updateDisplayRect();
        adapter.setItems(cs);
        adapter.notifyDataSetChanged();
        this.restartPreview();
    }

    private void replaceTracks(List<MediaConfig> cs)
    {
        // Used for picked files; the caller has already put the new tracks before the existing
        // ones.
        updateDisplayRect();
        adapter.setItems(cs);
        adapter.notifyDataSetChanged();
        this.restartPreview();
    }

    private void confirmRemoveTrack(MediaConfig config)
    {
        // Removal happens only when the user confirms; the cancel button just closes the dialog.
        this.alert(R.string.ts, R.string.qdscm, R.string.qd, (dialog, which) -> {
            removeTrack(config, dialog, which);
        }, R.string.qx);
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState)
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_audio_tracks);
        super.onActivityCreated(savedInstanceState);

        initToolbar();
        setTitle(R.string.spyg);

        bannerContainer = this.getView(R.id.ll_ad);
        listView = this.getView(R.id.pslv_tracks);
        okButton = this.getView(R.id.btn_ok);

        inputPath = getIntent().getStringExtra("KVFP");
        // A missing or non-existent source closes the screen before anything is loaded.
        if (StringUtils.isEmpty(inputPath) || !new File(inputPath).exists())
        {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        adContainer = new LinearLayout(this);
        adContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        adContainer.setOrientation(LinearLayout.VERTICAL);
        listView.addFooterView(adContainer);
        // Shown in place of the list while it has no tracks.
        listView.setEmptyView(this.getView(R.id.v_empty_tips));
        (adapter = new BaseListAdapter<MediaConfig>(this)
        {
            private void onDeleteClick(MediaConfig config, View v)
            {
                confirmRemoveTrack(config);
            }

            private void onUpClick(int pos, View v)
            {
                moveTrackUp(pos);
            }

            @Override
            public void bind(ViewHolder h, MediaConfig config, int pos, int type)
            {
                // Only item type 0 is registered with the adapter, so this branch handles every
                // row.
                if (type == 0)
                {
                    View deleteBtn = h.getView(R.id.itv_delete);
                    View upBtn = h.getView(R.id.itv_up);
                    IconTextView musicIcon = h.getView(R.id.itv_music);
                    TextView trackTv = h.getView(R.id.tv_track);
                    // Source tracks are labelled with their sequence number, picked tracks with
                    // their file name.
                    String trackName = StringUtils.isEmpty(config.getFilePath()) ? getString(R.string.zdygxh, "#" + config.getSequence()) : new File(config.getFilePath()).getName();
                    trackTv.setText(trackName);
                    deleteBtn.setOnClickListener((v) -> onDeleteClick(config, v));
                    // The position is captured at bind time; every list change calls
                    // notifyDataSetChanged, so rows are rebound with fresh positions.
                    upBtn.setOnClickListener((v) -> onUpClick(pos, v));
                    int bgColor = ContextCompat.getColor(getApplicationContext(), android.R.color.white);
                    // Row 0 gets the warning color, marking the track that executeScript previews.
                    if (pos == 0)
                    {
                        bgColor = ContextCompat.getColor(getApplicationContext(), R.color.lib_common_warning);
                    }
                    musicIcon.setTextColor(bgColor);
                    trackTv.setTextColor(bgColor);
                }
            }
        }).addItemType(0, R.layout.activity_audio_tracks_item, false);
        listView.setAdapter(adapter);

        okButton.setOnClickListener(this::onOkClick);

        // The presenter is given this activity as its MediaCallback; loading the source path
        // starts the flow that fills the list.
        presenter = new MediaPresenter(getApp(), this);
        presenter.loadFileInfo(inputPath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_audio_remove, menu);
        // Items with an action view need their own click listener to reach onOptionsItemSelected.
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem menuItem = menu.getItem(i);
            View v = menuItem.getActionView();
            if (v == null) continue;
            v.setOnClickListener((nv) -> {
                onMenuItemClick(menuItem, nv);
            });
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onFilePickResult(boolean success, String[] paths)
    {
        if (success)
        {
            // Each path is loaded separately, and each result is put at the front of the list on
            // its own.
            for (String path : paths)
            {
                presenter.loadFileInfo(path);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_add)
        {
            pickAudioFiles();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cancels the pending ad refresh so it cannot run while the screen is paused.
        bannerContainer.removeCallbacks(refreshAdsTask);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Removing before posting keeps at most one pending refresh, which runs 2 s after each
        // resume.
        bannerContainer.removeCallbacks(refreshAdsTask);
        bannerContainer.postDelayed(refreshAdsTask, 2000);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    private void startExport()
    {
        // Checks run in order: valid source and laid-out surface, then feature access, then score;
        // only then are the dialog shown and the preview stopped.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0 || this.surfaceWidth <= 0 || this.surfaceHeight <= 0)
        {
            toastError(R.string.dkwjcw);
            return;
        }

        if (!hasFeatureAuth("audio_tracks_vip"))
        {
            alertNeedVip();
            return;
        }

        if (scoreNotEnough("audio_tracks_score"))
        {
            // A shortfall in score asks for login first when no user is signed in.
            if (app.isNotLoggedIn())
            {
                alertNeedLogin();
            }
            else
            {
                alertNeedScore("audio_tracks_score");
            }
            return;
        }

        showProgressDialog();
        stopPreview();
        ThreadUtils.runInBackground(this::exportInBackground);
    }

    @Override
    protected void executeScript()
    {
        LOG.debug("executeScript");

        // Skips the preview until the source and surface are ready, and once the screen is
        // finished.
        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || this.surfaceWidth <= 0 || this.surfaceHeight <= 0 || isFinished)
        {
            return;
        }

        String cmd;
        // An empty list previews with only the source path; otherwise the first entry picks the
        // template, a source track by sequence or a picked file by path.
        if (adapter.getCount() <= 0)
        {
            cmd = StringUtils.format(PathUtils.getScript("audio_track_script_1"), inputPath);
        }
        else
        {
            MediaConfig mediaConfig = adapter.getItem(0);

            if (StringUtils.isEmpty(mediaConfig.getFilePath()))
            {
                cmd = StringUtils.format(PathUtils.getScript("audio_track_script_2"), inputPath, mediaConfig.getSequence());
            }
            else
            {
                cmd = StringUtils.format(PathUtils.getScript("audio_track_script_3"), inputPath, mediaConfig.getFilePath());
            }
        }

        LOG.debug(cmd);

        MediaTools.play(CryptoUtils.encryptString(cmd), this);
    }

    private void pickAudioFiles()
    {
        // VIP users may reach 8 entries, others 2.
        if (isVip())
        {
            maxFiles = 8;
        }
        else
        {
            maxFiles = 2;
        }

        // The count includes the source's own tracks, and pickFiles gets the remaining slots: a
        // non-VIP list holding one source track allows one more file.
        if (adapter.getCount() < maxFiles)
        {
            Set<String> fs = new LinkedHashSet<>(FileUtils.AUDIO_EXTENSIONS);
            fs.addAll(FileUtils.VIDEO_EXTENSIONS);
            pickFiles(fs, maxFiles - adapter.getCount());
        }
        else
        {
            String msg;
            if (isVip())
            {
                msg = getString(R.string.zdtsxzdsgwj, maxFiles);
            }
            else
            {
                // When VIP is enabled, non-VIP users also see the VIP limit of 8 in the message.
                if (this.getApp().isVipEnabled())
                {
                    msg = getString(R.string.fvipzdxzdsgwj, maxFiles, "8");
                }
                else
                {
                    msg = getString(R.string.zdtsxzdsgwj, maxFiles);
                }
            }
            toastError(msg);
        }
    }

    @Override
    public void onSurfaceViewSizeChanged(int width, int height)
    {
        super.onSurfaceViewSizeChanged(width, height);
        this.surfaceHeight = height;
        this.surfaceWidth = width;
        // The sizes are stored first, and the rect is recomputed on the UI thread.
        runOnSafeUiThread(this::updateDisplayRect);
    }

    private void updateDisplayRect()
    {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0 || this.surfaceWidth <= 0 || this.surfaceHeight <= 0)
        {
            return;
        }

        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);

        int videoWidth = videoInfo.getWidth();
        int videoHeight = videoInfo.getHeight();

        // Fits the video inside the surface without cropping: a 1920x1080 video on a 1080x720
        // surface gives scale 0.5625, size 1080x607, left 0, top 56.
        double scale = Math.min(surfaceWidth * 1.0 / videoWidth, surfaceHeight * 1.0 / videoHeight);
        int destWidth = (int) (videoWidth * scale);
        int destHeight = (int) (videoHeight * scale);

        int left = (surfaceWidth - destWidth) / 2;
        int top = (surfaceHeight - destHeight) / 2;

        displayRect.set(left, top, left + destWidth, top + destHeight);
    }
}
