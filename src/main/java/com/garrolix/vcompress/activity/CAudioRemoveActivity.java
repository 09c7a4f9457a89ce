/*
 * Lets the user pick media files, lists each file's audio tracks, and queues one transcode task
 * per file that keeps only the streams left unselected. Picked paths go to the presenter through
 * onFilePickResult. It answers through onMediaInfosLoaded, which rebuilds audioEntries and the
 * list rows from scratch. Each FrameSet in audioEntries holds the stream indexes to write, seeded
 * with the video streams, and toggleSelect edits that list as track rows are ticked. Each row's id
 * is its file's position in audioEntries. startRemove checks permission and score, builds the
 * tasks in the background, then opens the task screen.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.garrolix.libs.android.common.widgets.PinnedSectionListView;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.MediaInfo;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import contract.ConcatPresenter;
import app.presenter.ToolPresenter;
import ui.FilePickCallback;
import analytics.Analytics;
import storage.PathUtils;
import app.remote.records.AudioRemoveAdapter;
import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;
import app.transcode.FrameSet;
import app.transcode.MediaConfig;
import app.transcode.TranscodeOptions;

public class CAudioRemoveActivity extends CBaseActivity implements FilePickCallback {

    private PinnedSectionListView listView = null;
    private ViewGroup adContainer = null;
    private LinearLayout adFooter = null;
    private View nextButton = null;

    private ConcatPresenter pickedAdapter = null;
    /**
     * Every path picked so far, in pick order; each new pick appends here and the whole list is
     * re-imported, so rows for earlier files are rebuilt too.
     */
    private List<String> pickedPaths = new ArrayList<>();

    /**
     * One entry per readable file, in load order; the entry's stream indexes are the streams
     * written to the output.
     */
    private List<FrameSet> audioEntries = new ArrayList<>();

    private AudioRemoveAdapter listAdapter = null;

    /**
     * Maximum number of loaded files; -1, set by pickFiles2 for VIP users, means no limit.
     */
    private int selectLimit = 2;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        // Keeps the display awake while this activity is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_audio_remove);
        initToolbar();
        setTitle(R.string.qcyp);

        adContainer = getView(R.id.ll_ad);
        listView = getView(R.id.lv_audios);
        nextButton = getView(R.id.btn_next);

        // Footer inside the list that showAds fills with an area ad, so the ad follows the last
        // row.
        adFooter = new LinearLayout(this);
        adFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        adFooter.setOrientation(LinearLayout.VERTICAL);
        listView.addFooterView(adFooter);
        listView.setEmptyView(getView(R.id.v_empty_tips));

        listAdapter = new AudioRemoveAdapter(this);
        // Row types match the MediaConfig types set in onMediaInfosLoaded: 0 for a track row, 2
        // for the pinned file header, 1 for an ad slot.
        listAdapter.addItemType(0, R.layout.activity_audio_remove_item, false);
        listAdapter.addItemType(2, R.layout.activity_audio_remove_pin, true);
        listAdapter.addItemType(1, R.layout.activity_list_ad_item, false);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this::onItemClick);

        nextButton.setOnClickListener(this::onNextClick);

        pickedAdapter = new ToolPresenter(getApp(), this);

        // Files passed in by the launching intent are imported directly; otherwise the picker
        // opens at once.
        String[] values = getIntent().getStringArrayExtra("KVFPS");
        if (values != null && values.length > 0) {
            onFilePickResult(true, values);
        } else {
            pickFiles2();
        }
    }

    /**
     * Runs on a background thread from deleteMedia. Drops each non-ad row whose id equals index
     * and shifts higher ids down by one so they still match positions in audioEntries once the
     * entry is removed; e.g. with files 0, 1, 2 and index 1, the rows of file 2 become id 1.
     */
    private void removeItems(List<MediaConfig> items, int index) {
        Iterator<MediaConfig> it = items.iterator();
        while (it.hasNext()) {
            MediaConfig audioInfo = it.next();
            if (audioInfo.getType() == 1) {
                continue;
            }
            if (audioInfo.getId() > index) {
                audioInfo.setId(audioInfo.getId() - 1);
            } else if (audioInfo.getId() == index) {
                it.remove();
            }
        }

        // The row ids index audioEntries; pickedPaths also keeps unreadable files, so its path is
        // removed by name.
        pickedPaths.remove(audioEntries.remove(index).getFilePath());

        // The rows are edited off the UI thread, so the refresh is posted back to it.
        runOnSafeUiThread(listAdapter::notifyDataSetChanged);

        hideProgressDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_audio_remove, menu);
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            View actionView = item.getActionView();
            if (actionView != null) {
                // Clicks on an item's action view don't reach onOptionsItemSelected on their own,
                // so they are forwarded.
                actionView.setOnClickListener(v -> onMenuActionClick(item, v));
            }
        }
        return true;
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The ad footer is also a list position, at index getCount(), and is ignored.
        if (position >= listAdapter.getCount()) return;
        toggleSelect(position);
    }

    private void onNextClick(View v) {
        runOnVersionSafeUiThread(this::startRemove);
    }

    private void onMenuActionClick(MenuItem item, View actionView) {
        onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            pickFiles2();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on a background thread. Per entry, formats the kept stream indexes into one option
     * string, fills the command template with the input path, those options and the temp output,
     * and adds the encrypted command to the app as a task; the task screen opens after all are
     * added.
     */
    private void createTranscodeTasks(List<FrameSet> items) {
        String optionsTemplate = PathUtils.getScript("audio_remove_script_2");
        String writeOptionTemplate = PathUtils.getScript("audio_remove_script_3");

        for (int ti = 0; ti < items.size(); ti++) {
            FrameSet audioEntry = items.get(ti);

            StringBuilder writeOption = new StringBuilder();
            // One formatted option per kept stream, each followed by a space; with indexes [0, 3]
            // the template is applied to 0, then to 3.
            for (Integer index2 : audioEntry.getStreamIndexes()) {
                writeOption.append(StringUtils.format(writeOptionTemplate, index2));
                writeOption.append(" ");
            }

            // Both output names carry the lowercased title with spaces turned to underscores plus
            // the 1-based entry number, so the first file gets "_" + suffix + "_1".
            String suffix = getString(R.string.qcyp).replace(" ", "_").toLowerCase().trim();

            File inputFile = new File(audioEntry.getFilePath());
            // The command writes to oFile; tempPath is stored on the task as its file.
            File oFile = PathUtils.getTempFile(getApp(), inputFile, "_" + suffix + "_" + (ti + 1), null);
            File tempPath = PathUtils.getOutputFile(getApp(), inputFile.getName(), "_" + suffix + "_" + (ti + 1), null);
            String ffmpegCmd = StringUtils.format(optionsTemplate,
                    inputFile.getAbsolutePath(), writeOption.toString(),
                    oFile.getAbsolutePath());

            TranscodeOptions deEntry = new TranscodeOptions();

            deEntry.setType(2);
            deEntry.setInputFile(inputFile.getAbsolutePath());
            deEntry.setStatus(1);
            // The entry's duration is the media duration in seconds, set in onMediaInfosLoaded.
            deEntry.setDuration(audioEntry.getDuration());
            deEntry.setScript(CryptoUtils.encryptString(ffmpegCmd));
            deEntry.setOutputPath(oFile.getAbsolutePath());
            deEntry.setFile(tempPath);
            deEntry.setRenameM4r(false);

            Analytics.getInstance().logEvent(getApp(), "point_0014");

            getApp().addTask(deEntry);
        }

        runOnVersionSafeUiThread(this::goToTasks);
    }

    /**
     * Kept in a field so the same instance can be removed in onResume and onPause.
     */
    private final Runnable showAdsTask = this::showAds;

    private void showAds() {
        showBanner(adContainer);
        showAreaAd(adFooter);
    }

    private void clearList() {
        listAdapter.setItems(new ArrayList<>());
        listAdapter.notifyDataSetChanged();
    }

    private void onAlertConfirm(DialogInterface dialog, int which) {
        finish();
    }

    private void updateList(List<MediaConfig> items) {
        listAdapter.setItems(items);
        listAdapter.notifyDataSetChanged();
    }

    private void goToTasks() {
        startActivity(new Intent(this, CTasksActivity.class));
        finish();
    }

    /**
     * Only track rows (type 0) toggle; headers and ad slots are ignored, and the id check skips
     * rows whose entry is out of range.
     */
    private void toggleSelect(int position) {
        MediaConfig mediaConfig = listAdapter.getItem(position);
        if (mediaConfig.getType() != 0) {
            return;
        }

        mediaConfig.setSelected(!mediaConfig.isSelected());

        if (mediaConfig.getId() < audioEntries.size()) {
            FrameSet audioEntry = audioEntries.get(mediaConfig.getId());
            if (audioEntry != null) {
                boolean selected = mediaConfig.isSelected();
                List<Integer> indexes = audioEntry.getStreamIndexes();
                Integer sequence = mediaConfig.getSequence();
                // Selected rows are the streams to drop, so selecting takes the row's sequence out
                // of the entry's stream indexes and deselecting puts it back.
                if (selected) {
                    // sequence is a boxed Integer, so remove(Object) drops that value rather than
                    // the element at that position.
                    indexes.remove(sequence);
                } else {
                    indexes.add(sequence);
                }
            }
        }

        listAdapter.notifyDataSetChanged();
    }

    private void pickFiles2() {
        // VIP users get no limit; others may hold two files in total, so the picker asks only for
        // the remaining count, e.g. one loaded file leaves room for one.
        if (isVip()) {
            this.selectLimit = -1;
        } else {
            this.selectLimit = 2;
        }
        if (this.selectLimit == -1) {
            pickFiles(FileUtils.MEDIA_TYPES, this.selectLimit);
        } else {
            if (audioEntries.size() < selectLimit) {
                pickFiles(FileUtils.MEDIA_TYPES, selectLimit - audioEntries.size());
            } else {
                // The message mentions the VIP option only when VIP is enabled and the user isn't
                // VIP.
                if (isVip() || !getApp().isVipEnabled()) {
                    toastError(getString(R.string.zdtsxzdsgwj, selectLimit));
                } else {
                    toastError(getString(R.string.fvipzdxzdsgwj, selectLimit, getString(R.string.wxz)));
                }
            }
        }
    }

    @Override
    public void onFilePickResult(boolean success, String[] paths) {
        // Each pick is appended to pickedPaths and the presenter re-imports the full list.
        if (success && paths.length > 0) {
            toastInfo(R.string.qgxxyqcdyg);
            pickedPaths.addAll(Arrays.asList(paths));
            pickedAdapter.importFiles(pickedPaths);
        }
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> mediaInfoS) {
        // Rebuilt on every load, so entries and ids follow the order of mediaInfoS with null
        // entries skipped.
        audioEntries.clear();
        if (mediaInfoS != null && mediaInfoS.size() > 0) {
            List<MediaConfig> items = new ArrayList<>();
            for (int i = 0; i < mediaInfoS.size(); ++i) {
                MediaInfo mediaInfo = mediaInfoS.get(i);
                if (mediaInfo == null) {
                    continue;
                }
                FrameSet audioEntry = new FrameSet(mediaInfo.getFilePath());
                audioEntry.setDuration(mediaInfo.getDurationSecond());
                int entryId = audioEntries.size();
                audioEntries.add(audioEntry);

                List<MediaInfo.VideoInfo> videos = mediaInfo.getVideos();
                // Video streams are kept from the start; audio track rows begin selected, meaning
                // removed, so by default the output has no audio.
                List<Integer> indexes = audioEntry.getStreamIndexes();
                for (MediaInfo.VideoInfo videoInfo : videos) {
                    indexes.add(videoInfo.getStreamIndex());
                }

                MediaConfig mediaConfig = new MediaConfig();
                mediaConfig.setType(2);
                // The id is the position in audioEntries, which toggleSelect and removeItems use to
                // index audioEntries.
                mediaConfig.setId(entryId);
                mediaConfig.setFileName(new File(mediaInfo.getFilePath()).getName());
                mediaConfig.setTrackCount(mediaInfo.getAudios().size());

                items.add(mediaConfig);

                String value = FileUtils.getExtension(mediaInfo.getFilePath());
                // Track rows carry the input's extension as format, falling back to mp4 when there
                // is none.
                String outputFormat = StringUtils.isNotBlank(value) ? value.trim() : "mp4";
                List<MediaInfo.AudioInfo> audios = mediaInfo.getAudios();
                for (int j = 0; j < audios.size(); j++) {
                    MediaInfo.AudioInfo mAudioInfo = audios.get(j);
                    MediaConfig trackConfig = new MediaConfig(entryId, mAudioInfo, 0);
                    trackConfig.setFormat(outputFormat);
                    trackConfig.setFilePath(mediaInfo.getFilePath());
                    trackConfig.setSelected(true);
                    items.add(trackConfig);
                }

                // 每4个文件后插入一个广告位
                if ((i + 1) % 4 == 0) {
                    // i also counts skipped null infos, so the slot follows every fourth position
                    // in mediaInfoS, e.g. after i = 3 and i = 7.
                    MediaConfig adItem = new MediaConfig();
                    adItem.setType(1);
                    items.add(adItem);
                }
            }
            runOnSafeUiThread(() -> updateList(items));
        } else {
            // With no readable media the list is emptied, and confirming the alert closes the
            // activity.
            runOnSafeUiThread(this::clearList);
            alert(R.string.lib_common_wc, R.string.dkwjcw, R.string.qd, this::onAlertConfirm);
        }
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {

    }

    @Override
    public void onFormatsLoaded(List<Format> formatSList) {

    }

    /**
     * Background work for startRemove; the progress dialog is hidden after the tasks are queued.
     */
    private void runRemoval() {
        createTranscodeTasks(audioEntries);
        hideProgressDialog();
    }

    public void startRemove() {
        if (audioEntries != null && audioEntries.size() > 0) {
            // 查功能权限
            if (!hasFeatureAuth("remove_audio_vip")) {
                alertNeedVip();
                return;
            }

            if (scoreNotEnough("transcode_score")) {
                // With too little score, isSplashAdAbsent decides between the login prompt and the
                // score prompt.
                if (app.isSplashAdAbsent()) {
                    alertNeedLogin();
                } else {
                    alertNeedScore("transcode_score");
                }
                return;
            }
            showProgressDialog();
            // Task creation runs off the UI thread behind the progress dialog.
            ThreadUtils.runInBackground(this::runRemoval);
        } else {
            toast(R.string.swxzspwj);
        }
    }

    /**
     * deleteIndex is a position in audioEntries; the adapter's own item list is passed to
     * removeItems and edited there.
     */
    public void deleteMedia(int deleteIndex) {
        showProgressDialog();
        List<MediaConfig> copy = listAdapter.getItems();
        ThreadUtils.runInBackground(() -> removeItems(copy, deleteIndex));
    }

    @Override
    protected void onResume() {
        super.onResume();

        adContainer.removeCallbacks(showAdsTask);
        // Ads load two seconds after each resume; removing first leaves a single pending post, and
        // onPause cancels it.
        adContainer.postDelayed(showAdsTask, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adContainer.removeCallbacks(showAdsTask);
    }
}
