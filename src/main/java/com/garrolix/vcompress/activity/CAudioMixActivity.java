/*
 * Lets the user mix extra audio into a video. The input file's own audio and picked audio or video
 * files become rows in a list, and each row has a delay and a volume; that list drives both a live
 * preview and the final export. The input path arrives in the intent, and MediaPresenter loads
 * file info asynchronously. onMediaInfoLoaded then either sets up the first row from the input
 * file or puts a picked file's first audio stream at the top of the list. Each reorder, delete,
 * delay or volume edit changes the adapter's item list and calls restartPreview, and executeScript
 * and exportMix both rebuild the filter text from that same list through buildMixScript. Export
 * runs on a background thread, writes a temporary file, copies it to the output location and
 * records the result.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.garrolix.libs.android.common.widgets.PinnedSectionListView;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import adapter.BaseListAdapter;
import analytics.Analytics;
import com.garrolix.media.sdl.SDLActivity;
import callbacks.MediaCallback;
import logging.Logger;
import common.ViewUtils2;
import contract.FlipController;
import app.dialogs.InputDialog;
import holder.ViewHolder;
import app.transcode.MediaConfig;
import app.presenter.MediaPresenter;
import records.ExportRecord;
import storage.PathUtils;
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
 * Gets the preview player from SDLActivity and receives the presenter's file-info results through
 * the MediaCallback methods below.
 */
public class CAudioMixActivity extends SDLActivity implements MediaCallback {
    private static final Logger logger = Logger.getLogger(CAudioMixActivity.class);

    private PinnedSectionListView trackList = null;
    private ViewGroup adContainer = null;
    private LinearLayout footerLayout = null;
    private ViewGroup playControls = null;
    private View okButton = null;
    private String inputPath = null;
    private BaseListAdapter<MediaConfig> trackAdapter = null;
    /**
     * Surface size stays zero until onSurfaceViewSizeChanged reports it, and preview and export
     * both refuse to run while either value is zero or less.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * Recomputed by updatePreviewRect as the letterboxed area where the video sits inside the
     * surface.
     */
    private RectF previewRect = new RectF(0, 0, 0, 0);
    private FlipController presenter = null;
    /**
     * Stays null until the input file's info passes the video checks in onMediaInfoLoaded, so a
     * null here means the main file is not accepted yet.
     */
    private MediaInfo mediaInfo = null;
    private int mediaWidth = 0;
    private int mediaHeight = 0;
    /**
     * Overwritten on each pickMoreFiles call with 8 or 2 depending on isVip, so the starting value
     * only matters before the first pick.
     */
    private int maxTrackCount = 2;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        // Keeps the screen on for the whole activity, covering both preview playback and the
        // export run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_audio_mix);
        super.onActivityCreated(savedInstanceState);

        initToolbar();
        setTitle(R.string.yphh);

        adContainer = getView(R.id.ll_ad);
        trackList = getView(R.id.pslv_tracks);
        playControls = getView(R.id.cl_play_controls);
        okButton = getView(R.id.btn_ok);

        // A missing or nonexistent input path finishes the activity at once, before the footer,
        // adapter and presenter are created, so those fields stay null on that path.
        inputPath = getIntent().getStringExtra("KVFP");
        if (StringUtils.isEmpty(inputPath) || !new File(inputPath).exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        // Built in code and added as a list footer so it scrolls with the rows; showAds later
        // fills it with an area ad.
        footerLayout = new LinearLayout(this);
        footerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        footerLayout.setOrientation(LinearLayout.VERTICAL);

        trackList.addFooterView(footerLayout);

        // Shown in place of the list whenever the adapter holds no rows, for example when the
        // input file has no audio stream.
        trackList.setEmptyView(getView(R.id.v_empty_tips));

        // Registers a single row type, 0, so bind only fills views for that type.
        trackAdapter = new BaseListAdapter<MediaConfig>(this) {
            @Override
            public void bind(ViewHolder holder, MediaConfig audioTrack, int position, int viewType) {
                if (viewType == 0) {
                    View up = holder.getView(R.id.ll_up);
                    View delete = holder.getView(R.id.ll_delete);
                    View delay = holder.getView(R.id.ll_delay);
                    View volume = holder.getView(R.id.ll_volume);
                    TextView name = holder.getView(R.id.tv_name);

                    // A row without a file path is the input file's own audio and is labelled with
                    // its sequence number, while a picked file shows its file name.
                    name.setText(StringUtils.isEmpty(audioTrack.getFilePath()) ? getString(R.string.zdygxh, "#" + audioTrack.getSequence()) : new File(audioTrack.getFilePath()).getName());
                    // Volume is the gain as a fraction, so 0.75 displays as 75%.
                    holder.setText(R.id.tv_volume, StringUtils.format("%d%%", (int) Math.round(audioTrack.getVolume() * 100)));
                    // The delay is cast to int for display, so any fraction is dropped.
                    holder.setText(R.id.tv_delay, getString(R.string.dsm, (int) audioTrack.getDelay()));

                    // Listeners are set again on every bind because row views are reused. Delete
                    // passes the track object, while the other actions pass the position captured
                    // at bind time.
                    delete.setOnClickListener(v -> {
                        onDeleteClick(audioTrack, v);
                    });
                    delay.setOnClickListener(v -> {
                        onDelayClick(position, v);
                    });
                    volume.setOnClickListener(v -> {
                        onVolumeClick(position, v);
                    });
                    up.setOnClickListener(v -> {
                        onMoveUpClick(position, v);
                    });
                }
            }

            private void onDeleteClick(MediaConfig audioTrack, View v) {
                CAudioMixActivity.this.confirmRemoveTrack(audioTrack);
            }

            private void onDelayClick(int position, View v) {
                CAudioMixActivity.this.editDelay(position);
            }

            private void onVolumeClick(int position, View v) {
                CAudioMixActivity.this.showVolumeDialog(position);
            }

            private void onMoveUpClick(int position, View v) {
                CAudioMixActivity.this.moveTrackUp(position);
            }
        }.addItemType(0, R.layout.activity_audio_mix_item, false);

        trackList.setAdapter(trackAdapter);

        okButton.setOnClickListener((v) -> {
            onOkClicked(v);
        });

        // The presenter reports back asynchronously through onMediaInfoLoaded, which performs all
        // track and preview setup for the input file.
        presenter = new MediaPresenter(getApp(), this);
        presenter.loadFileInfo(inputPath);
    }

    private void onOkClicked(View view) {
        // Export checks and dialogs start from the UI thread, and only the heavy work moves to a
        // background thread inside startMixing.
        runOnVersionSafeUiThread(() -> {
            startMixing();
        });
    }

    public void moveTrackUp(int position) {
        // The top row has nothing above it, so the move is refused with an error toast. Any other
        // row swaps with the row above it.
        if (position == 0) {
            toastError(R.string.yjzzdbwfzsy);
            return;
        }
        animateSwap(position - 1, position);
    }

    /**
     * Plays the exchange animations on whichever of the two rows is on screen, then swaps the data
     * 200 ms later so the animation shows before the list redraws.
     */
    private void animateSwap(int pos1, int pos2) {
        View v1 = findVisibleChild(pos1);
        View v2 = findVisibleChild(pos2);

        if (v1 != null) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.c_list_item_exchange_down);
            v1.startAnimation(anim);
        }

        if (v2 != null) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.c_list_item_exchange_up);
            v2.startAnimation(anim);
        }

        trackList.postDelayed(() -> {
            swapTracks(pos1, pos2);
        }, 200);
    }

    /**
     * Turns an adapter position into a child index by subtracting the first visible position; for
     * example, with first position 3, index 5 maps to child 2. Off-screen positions return null.
     */
    private View findVisibleChild(int index) {
        int firstPos = trackList.getFirstVisiblePosition();
        int lastPos = trackList.getLastVisiblePosition();

        if (index >= 0 && index >= firstPos && index <= lastPos) {
            return trackList.getChildAt(index - firstPos);
        }
        return null;
    }

    @Override
    protected ViewGroup getPlayerViewGroup() {
        return getView(R.id.fl_players);
    }

    @Override
    protected void executeScript() {
        logger.debug("executeScript");
        // The preview starts only once the main media info with a video, a surface size and a live
        // activity are all present; until then the call quietly does nothing.
        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0 || this.isFinished) {
            return;
        }

        String template = PathUtils.getScript("audio_mix_script_6");
        // The template takes the input path first and the generated mix filter second, and the
        // whole script is encrypted before it goes to the player.
        String script = StringUtils.format(template, inputPath, buildMixScript());
        logger.debug(script);

        MediaTools.play(CryptoUtils.encryptString(script), this);
    }

    // Builds the filter part of the script that mixes every track into one audio stream
    private String buildMixScript() {
        List<MediaConfig> tracks = trackAdapter.getItems();
        String audioInputTemplate = PathUtils.getScript("audio_mix_script_1");
        String audioFilePathTemplate = PathUtils.getScript("audio_mix_script_2");
        String audioDelayTemplate = PathUtils.getScript("audio_mix_script_3");
        String mixTemplate = PathUtils.getScript("audio_mix_script_4");
        String audioMixBodyTemplate = PathUtils.getScript("audio_mix_script_5");
        String original1String = PathUtils.getScript("audio_mix_script_8");
        String original2String = PathUtils.getScript("audio_mix_script_9");

        StringBuilder audioStream = new StringBuilder();
        StringBuilder audioInputStream = new StringBuilder();
        StringBuilder audioMixBody = new StringBuilder();
        int inputIndex = 0;
        boolean haveOriginalAudio = true;
        double duration = 0.0;
        // First pass over the type-0 rows. It finds the latest end time and clears
        // haveOriginalAudio if any row lacks a file path, which is the case whenever the input's
        // own audio is among the rows.
        for (int i = 0; i < tracks.size(); i++) {
            MediaConfig track = tracks.get(i);
            if (track.getType() == 0) {
                if (StringUtils.isEmpty(track.getFilePath())) {
                    haveOriginalAudio = false;
                }

                // A track's end time is its delay plus its length (duration). For example, a
                // delay of 3 and a length of 10 end at 13, so the mix runs to the latest end time
                // of any track.
                double length = track.getDelay() + track.getDuration();
                if (duration < length) {
                    duration = length;
                }
            }
        }
        // Second pass. Input labels come from the list index i, while inputIndex counts only the
        // type-0 rows actually mixed, and that count goes to the mix template.
        for (int i = 0; i < tracks.size(); i++) {
            MediaConfig track = tracks.get(i);
            if (track.getType() == 0) {
                String audioInput = StringUtils.format(audioInputTemplate, i);
                audioStream.append(audioInput);
                // The delay is scaled by 1000 for the filter, so a delay of 2 gives an offset of
                // 2000.
                int offset = (int) (track.getDelay() * 1000);
                double volume = track.getVolume();
                String audioMixString;
                String audioString;

                // A row without a file path feeds its delay and volume chain from the main input
                // label "[in]". A file row first declares its own input in audioInputStream and
                // then chains from that label.
                if (StringUtils.isEmpty(track.getFilePath())) {
                    audioMixString = StringUtils.format(audioDelayTemplate, "[in]", offset, offset, offset, offset, offset, offset, offset, offset, volume, duration, audioInput);
                } else {
                    audioString = StringUtils.format(audioFilePathTemplate, track.getFilePath(), audioInput);
                    audioMixString = StringUtils.format(audioDelayTemplate, audioInput, offset, offset, offset, offset, offset, offset, offset, offset, volume, duration, audioInput);
                    audioInputStream.append(audioString);
                    // Only when row 0 is a file row and every type-0 row has a file path are the
                    // two extra fragments appended, both built from row 0's label.
                    if (i == 0 && haveOriginalAudio) {
                        audioInputStream.append(original1String);
                        audioInputStream.append(StringUtils.format(original2String, audioInput, audioInput));
                    }
                }
                audioMixBody.append(audioMixString);
                inputIndex++;
            }
        }
        // With two mixed rows, for example, audioStream holds both labels and the count 2 fills
        // both count slots of the mix template. With no rows, the fixed fallback script 10 is
        // returned instead.
        if (inputIndex > 0) {
            String mixAudioFilter = StringUtils.format(mixTemplate, audioStream.toString(), inputIndex, inputIndex);
            // The order matters: file inputs come first, then each row's delay and volume chain,
            // and then the final mix filter that consumes their labels.
            String audioMixScript = StringUtils.format(audioMixBodyTemplate, audioInputStream.toString() + audioMixBody.toString() + mixAudioFilter);
            return audioMixScript;
        } else {
            String script = PathUtils.getScript("audio_mix_script_10");
            return script;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_audio_remove, menu);

        // menu in action bar
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            View actionView = item.getActionView();
            if (actionView != null) {
                // Clicks on a custom action view do not reach onOptionsItemSelected by themselves,
                // so each one is forwarded there by hand.
                actionView.setOnClickListener((v) -> {
                    onMenuActionClicked(item, v);
                });
            }
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each picked path is loaded separately, and each result comes back through onMediaInfoLoaded
     * with a path different from inputPath, so it is treated as an added track.
     */
    @Override
    public void onFilePickResult(boolean pickFile, String[] uriPaths) {
        if (pickFile) {
            for (String path : uriPaths) {
                presenter.loadFileInfo(path);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result still goes to the superclass, so other menu items keep their default
        // handling.
        if (item.getItemId() == R.id.action_add) {
            pickMoreFiles();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pending ad task is cancelled so it cannot run while the activity is paused.
        adContainer.removeCallbacks(showAdsTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing the task before posting it leaves at most one pending ad task across repeated
        // resumes.
        adContainer.removeCallbacks(showAdsTask);
        adContainer.postDelayed(showAdsTask, 2000L);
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
        // The preview rectangle depends on the surface size, so it is recomputed on the UI thread
        // each time the size changes.
        super.onSurfaceViewSizeChanged(width, height);
        surfaceHeight = height;
        surfaceWidth = width;
        runOnSafeUiThread(this::updatePreviewRect);
    }

    @Override
    public void onFormatsLoaded(List<Format> formatList) {

    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mi) {
        // A failed load shows an error. The activity finishes only if the main file is not yet
        // accepted and the result is null or belongs to the input file, so a broken added file
        // just shows the error.
        if (mi == null || mi.getDurationSecond() <= 0) {
            toastError(R.string.dkwjcw);
            if (mediaInfo == null && (mi == null || inputPath.equalsIgnoreCase(mi.getFilePath()))) {
                finish();
            }
            return;
        }
        Runnable runnable = null;

        // A result for any other path is an added file. Its first audio stream becomes a row with
        // a file path and duration, placed ahead of the current rows; a file with no audio adds
        // nothing but still refreshes the preview.
        if (!inputPath.equalsIgnoreCase(mi.getFilePath())) {
            List<MediaConfig> _tracks = new ArrayList<>();
            List<MediaInfo.AudioInfo> audios = mi.getAudios();
            if (audios.size() > 0) {
                MediaInfo.AudioInfo audio = audios.get(0);
                MediaConfig track = new MediaConfig(-1, audio, 0);
                track.setDuration(mi.getDurationSecond());
                track.setFilePath(mi.getFilePath());
                _tracks.add(track);
            }
            runnable = () -> {
                // The current items are read inside the UI-thread runnable, so the merge sees the
                // list as it stands when the runnable runs.
                _tracks.addAll(trackAdapter.getItems());
                prependTracks(_tracks);
            };
            runOnSafeUiThread(runnable);
            return;
        }

        // The input file must have a video stream with a positive size, otherwise the activity
        // closes.
        List<MediaInfo.VideoInfo> videos = mi.getVideos();
        if (videos.size() <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }
        MediaInfo.VideoInfo videoInfo = videos.get(0);
        mediaWidth = videoInfo.getWidth();
        mediaHeight = videoInfo.getHeight();
        if (mediaWidth <= 0 || mediaHeight <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }
        mediaInfo = mi;

        // The main row gets no file path, and bind and buildMixScript both use that to recognise
        // the input's own audio. An input without audio starts with an empty list.
        List<MediaConfig> tracks = new ArrayList<>();
        List<MediaInfo.AudioInfo> audios = mi.getAudios();
        if (audios.size() > 0) {
            MediaInfo.AudioInfo audio = audios.get(0);
            MediaConfig track = new MediaConfig(-1, audio, 0);
            track.setDuration(mi.getDurationSecond());
            tracks.add(track);
        }
        runnable = () -> {
            loadInitialTracks(tracks);
        };

        runOnSafeUiThread(runnable);
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> miList) {

    }

    /**
     * Seeking is not supported here, and a request only shows an info toast.
     */
    @Override
    public void seekTo(double progress) {
        toastInfo(R.string.wzypkjts);
    }

    /**
     * Fits the video inside the surface while keeping its aspect ratio, then centres it. For a
     * 1080x1920 surface and a 1920x1080 video, scale = min(0.5625, 1.78) = 0.5625, giving 1080x607
     * at top 656, so the rect is (0, 656, 1080, 1263).
     */
    private void updatePreviewRect() {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }

        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int videoWidth = videoInfo.getWidth();
        int videoHeight = videoInfo.getHeight();
        double scale = Math.min(surfaceWidth * 1.0 / videoWidth, surfaceHeight * 1.0 / videoHeight);
        int w = (int) (videoWidth * scale);
        int h = (int) (videoHeight * scale);

        int p = (surfaceWidth - w) / 2;
        int p2 = (surfaceHeight - h) / 2;

        previewRect.set(p, p2, p + w, p2 + h);
    }

    /**
     * A single Runnable instance is kept so removeCallbacks can cancel the exact task that
     * postDelayed queued.
     */
    private final Runnable showAdsTask = this::showAds;

    private void showAds() {
        showBanner(adContainer);
        showAreaAd(footerLayout);
    }

    /**
     * Replaces the list with the input file's row. The same steps are used as for an added file,
     * because prependTracks receives a list that is already merged.
     */
    private void loadInitialTracks(List<MediaConfig> tracks) {
        updatePreviewRect();
        trackAdapter.setItems(tracks);
        trackAdapter.notifyDataSetChanged();
        restartPreview();
    }

    private void prependTracks(List<MediaConfig> tracks) {
        updatePreviewRect();
        trackAdapter.setItems(tracks);
        trackAdapter.notifyDataSetChanged();
        restartPreview();
    }

    /**
     * The track limit counts every row, including the input's own audio, and the picker is asked
     * only for the room left. With a limit of 2 and one row, one file can be picked.
     */
    private void pickMoreFiles() {
        if (isVip()) {
            maxTrackCount = 8;
        } else {
            maxTrackCount = 2;
        }

        if (trackAdapter.getCount() < maxTrackCount) {
            Set<String> suffixs = new LinkedHashSet<>(FileUtils.AUDIO_EXTENSIONS);
            suffixs.addAll(FileUtils.VIDEO_EXTENSIONS);
            pickFiles(suffixs, maxTrackCount - trackAdapter.getCount());
        } else {
            String msg;
            // The message that mentions the higher limit of 8 is shown only to non-VIP users who
            // have agreed to the privacy terms; everyone else gets the plain limit message.
            if (!isVip() && getApp().isAgreedPrivacy()) {
                msg = getString(R.string.fvipzdxzdsgwj, maxTrackCount, "8");
            } else {
                msg = getString(R.string.zdtsxzdsgwj, maxTrackCount);
            }
            toastError(msg);
        }
    }

    private void showVolumeDialog(int position) {
        final MediaConfig audioTrack = trackAdapter.getItem(position);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_voulme, null);
        AppCompatSeekBar acsb_volume = ViewUtils2.findView(dialogView, R.id.acsb_volume);
        TextView tv_volume = ViewUtils2.findView(dialogView, R.id.tv_volume);
        // Seek bar progress is percent of the gain, so a volume of 1.5 shows as 150. The new value
        // is applied only when the dialog is confirmed.
        acsb_volume.setProgress((int) Math.round(audioTrack.getVolume() * 100));
        tv_volume.setText(StringUtils.format("%d", (int) Math.round(audioTrack.getVolume() * 100)));
        // The listener only updates the label while the bar is dragged, and the track keeps its
        // old volume until the positive button is pressed.
        acsb_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_volume.setText(StringUtils.format("%d%%", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setTitle(R.string.yl2);
        builder.setPositiveButton(R.string.qd, (dialog, which) -> {
            // Progress 80 becomes a volume of 0.8.
            audioTrack.setVolume(acsb_volume.getProgress() / 100d);
            // Only the edited row is rebound, and the preview restarts so the new gain is heard.
            refreshItemView(position);
            restartPreview();
        });
        builder.create().show();
    }

    /**
     * Rebinds a visible row in place by passing its existing view back to getView, without a full
     * notifyDataSetChanged. Off-screen rows are skipped because they are bound again when they
     * scroll into view.
     */
    private void refreshItemView(int position2) {
        View view = findVisibleChild(position2);
        if (view != null) {
            trackAdapter.getView(position2, view, trackList);
        }
    }


    /**
     * The dialog is prefilled with the current delay truncated to an integer, and only whole
     * numbers are accepted.
     */
    private void editDelay(int position) {
        final MediaConfig audioTrack = trackAdapter.getItem(position);
        int delay = (int) audioTrack.getDelay();

        InputDialog.showDialog(this, getString(R.string.qsrycms), delay + "", new InputDialog.InputListener() {
            @Override
            public void onConfirm(String inputString) {
                try {
                    // Input such as "abc" or "1.5" throws NumberFormatException here. That leaves
                    // the delay unchanged, shows an error and opens the dialog again with the old
                    // value.
                    int delayMs = Integer.parseInt(inputString);
                    audioTrack.setDelay(delayMs);
                    refreshItemView(position);
                    restartPreview();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    toastError(R.string.srnrcw);
                    editDelay(position);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Removal waits for confirmation and goes by the track object, so it removes the intended row
     * even if positions have shifted since the row was bound.
     */
    private void confirmRemoveTrack(MediaConfig track) {
        alert(R.string.ts, R.string.qdscm, R.string.qd, (dialog, which) -> {
            removeTrack(track, dialog, which);
        }, R.string.qx);
    }

    private void removeTrack(MediaConfig track, DialogInterface dialog, int which) {
        // List.remove(Object) drops only the first element equal to the track.
        trackAdapter.getItems().remove(track);
        trackAdapter.notifyDataSetChanged();
        restartPreview();
    }

    /**
     * Moving row 2 up swaps indices 1 and 2, and the full list refresh then also refreshes the
     * positions captured by each row's listeners.
     */
    private void swapTracks(int pos1, int pos2) {
        Collections.swap(trackAdapter.getItems(), pos1, pos2);
        trackAdapter.notifyDataSetChanged();
        restartPreview();
    }

    /**
     * The gates run in order: main media and surface ready, then feature permission, then score,
     * and each failing gate returns after showing its own prompt.
     */
    private void startMixing() {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            toastError(R.string.dkwjcw);
            return;
        }

        if (!hasFeatureAuth("audio_mix_vip")) {
            alertNeedVip();
            return;
        }

        if (scoreNotEnough("audio_mix_score")) {
            // When the app reports isSplashAdAbsent, a login prompt is shown instead of the score
            // prompt.
            if (app.isSplashAdAbsent()) {
                alertNeedLogin();
            } else {
                alertNeedScore("audio_mix_score");
            }
            return;
        }

        showProgressDialog();
        stopPreview();
        // The preview is stopped before the export starts and stopped again after it, and the
        // progress dialog closes whether the export succeeded or failed.
        ThreadUtils.runInBackground(() -> {
            exportMix();
            stopPreview();
            hideProgressDialog();
        });
    }

    /**
     * Runs on the background thread started by startMixing and reads the adapter's list directly
     * from there.
     */
    private void exportMix() {
        Analytics.getInstance().logEvent(getApp(), "point_0060");
        String script_temp = PathUtils.getScript("audio_mix_script_7");
        // The progress total starts from the input's length and grows to the latest row end. For
        // example, an input of 60 plus a row with delay 10 and length 55 gives 65, so progress
        // 32.5 shows 50.00%.
        double max_duration = mediaInfo.getDurationSecond();
        List<MediaConfig> _tracks = trackAdapter.getItems();
        for (int i = 0; i < _tracks.size(); i++) {
            MediaConfig track = _tracks.get(i);
            double duration = track.getDelay() + track.getDuration();
            if (max_duration < duration) {
                max_duration = duration;
            }
        }
        final double duration = max_duration;

        // The file-name suffix is the lowercased screen title with spaces turned into underscores,
        // and the same suffix names both the temp file and the output file.
        String suffix_tag = getString(R.string.yphh).replace(" ", "_").toLowerCase().trim();
        File file2 = new File(inputPath);
        File sfile = null;
        // Processing writes to a temp file first, and the result reaches the output path only
        // through the copy that follows.
        File file3 = PathUtils.getTempFile(getApp(), file2, "_" + suffix_tag, null);

        String script = StringUtils.format(script_temp, inputPath, buildMixScript(), file3.getAbsolutePath());
        logger.debug(script);

        boolean b = MediaTools.processVideo(CBaseActivity.encryptCmd(script), new OnProcessingListener() {
            @Override
            public void onProcessBegin(String cmdString) {

            }

            @Override
            public void onProcessUpdated(String cmdString, double current) {
                // The percentage is clamped to the range 0 to 100, since the reported time can run
                // past the computed total.
                double time = current * 100.0 / duration;
                if (time > 100) {
                    time = 100;
                }
                if (time < 0) {
                    time = 0;
                }
                String s = StringUtils.format("%.2f%%", time);
                showProgressDialog(getString(R.string.ywc, s));
            }

            @Override
            public void onProcessEnd(String cmdString, boolean success, String errorString) {

            }

            @Override
            public boolean wantToStop(String cmdString) {
                // Returning false means this listener never asks the processing to stop.
                return false;
            }
        });

        // If the copy fails, both the temp file and any partial output are deleted and the export
        // counts as failed.
        if (b) {
            sfile = PathUtils.getOutputFile(getApp(), file2.getName(), "_" + suffix_tag, null);
            if (FileUtils.copyFile(file3, sfile)) {
                b = true;
            } else {
                b = false;
                if (file3.exists()) {
                    file3.delete();
                }
                if (sfile.exists()) {
                    sfile.delete();
                }
            }
        }
        // On success a record of type 18 is saved, the feature score is deducted, and a snackbar
        // offers an action that closes the activity.
        if (b) {
            Analytics.getInstance().logEvent(getApp(), "point_0061");
            ExportRecord rc = new ExportRecord();
            rc.setType(18);
            rc.setFile(sfile);
            rc.setCreateTime(System.currentTimeMillis());
            presenter.saveResult(rc);
            asyncDeductFeatureScore("audio_mix_score", getString(R.string.yphh));
            toastSnackAction(getContentRootView(), R.string.clwc, R.string.ckjl, this::onExportFailedClosed);
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0062");
            // On failure an alert is shown, and dismissing it restarts the preview that was
            // stopped before export.
            alert(R.string.ts, R.string.clsb, R.string.qd, this::onAlertDismissed);
        }

        // The temp file is removed at the end whether the export succeeded or failed.
        if (file3.exists()) {
            file3.delete();
        }
    }

    /**
     * Handles the snackbar action after a finished export and simply closes the activity.
     */
    private void onExportFailedClosed(View v) {
        finish();
    }

    private void onMenuActionClicked(MenuItem item, View v) {
        onOptionsItemSelected(item);
    }

    private void onAlertDismissed(DialogInterface dialog, int which) {
        restartPreview();
    }
}
