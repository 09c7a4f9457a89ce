/*
 * Builds a screen that collects several video files, lets the user reorder them, and joins them
 * into one output video. Files come either from a string array in the launching intent or from the
 * picker, and both paths go through onFilePickResult into the presenter. The presenter's results
 * arrive in onMediaInfosLoaded, which appends MediaItem rows to the adapter on the UI thread. The
 * adapter's list is the single shared order: moveUp and moveDown swap entries in it, and
 * startConcat copies it before concatenate builds a command from script templates on a background
 * thread. concatenate then runs the command, copies the result to an output file and records it.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.garrolix.libs.android.common.widgets.PinnedSectionListView;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import records.ExportRecord;
import contract.ConcatPresenter;
import app.presenter.ToolPresenter;
import ui.FilePickCallback;
import analytics.Analytics;
import logging.Logger;
import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;
import storage.PathUtils;
import app.remote.records.ConcatListAdapter;
import app.transcode.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 视频拼接
 *
 * @ClassName: CConcatenationActivity
 */
public class CConcatenationActivity extends CBaseActivity implements FilePickCallback {
    /**
     * Used only to write the final command string at debug level.
     */
    private static final Logger LOG = Logger.getLogger(CConcatenationActivity.class);

    private PinnedSectionListView listView = null;
    private ViewGroup adContainer = null;
    private LinearLayout footerContainer = null;

    private AppCompatCheckBox scaleCheckBox = null;
    private View nextButton = null;

    /**
     * Created in onActivityCreated before any file import, so onFilePickResult relies on it being
     * non-null.
     */
    private ConcatPresenter presenter = null;

    private ConcatListAdapter adapter = null;

    /**
     * Upper bound on list size for the picker: 8 for non-VIP users, and -1 (passed as-is to
     * pickFiles) for VIP users; recomputed on every pickFiles3 call.
     */
    private int maxCount = 8;

    @Override
    protected void onActivityCreated(final Bundle savedInstanceState) {
        // The flag keeps the display awake while this activity is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_concatenation);
        initToolbar();
        setTitle(R.string.sppj);

        adContainer = getView(R.id.ll_ad);
        listView = getView(R.id.lv_audios);

        scaleCheckBox = getView(R.id.accb_scale);
        nextButton = getView(R.id.btn_next);

        // The footer is added to the list as a footer view, not through the adapter, so
        // adapter.getCount() never includes it; refreshAds fills it later.
        footerContainer = new LinearLayout(this);
        footerContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        footerContainer.setOrientation(LinearLayout.VERTICAL);
        listView.addFooterView(footerContainer);

        listView.setEmptyView(getView(R.id.v_empty_tips));

        adapter = new ConcatListAdapter(this);
        adapter.addItemType(0, R.layout.activity_concatenation_item, false);
        adapter.addItemType(2, R.layout.activity_audio_remove_pin, true);
        adapter.addItemType(1, R.layout.activity_list_ad_item, false);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> CConcatenationActivity.this.onItemClick(parent, view, position, id));
        nextButton.setOnClickListener(CConcatenationActivity.this::onNextClick);

        // The activity is passed to the presenter, which matches its role as the receiver of
        // onMediaInfosLoaded and related callbacks.
        presenter = new ToolPresenter(getApp(), this);

        // Files handed over by the caller are imported directly; with none, the picker opens at
        // once so the screen never starts with nothing to load.
        String[] uris = getIntent().getStringArrayExtra("KVFPS");
        if (uris != null && uris.length > 0) {
            onFilePickResult(true, uris);
        } else {
            pickFiles3();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_audio_remove, menu);
        // Menu items with a custom action view would consume their own clicks, so each such view
        // is wired back to onOptionsItemSelected to reach the same handling as a normal item.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            View v = mi.getActionView();
            if (v != null) {
                v.setOnClickListener(view -> CConcatenationActivity.this.onMenuActionClick(mi, view));
            }
        }
        return true;
    }

    @Override
    public void onFilePickResult(boolean ok, String[] filepaths) {
        // A cancelled pick or an empty selection is ignored, leaving the current list untouched.
        if (ok && filepaths.length > 0) {
            presenter.importFiles(Arrays.asList(filepaths));
        }
    }

    // =========================== Tool methods ============================

    private void animateSwap(final int first, final int second) {
        View v1 = getVisibleItemView(first);
        View v2 = getVisibleItemView(second);

        if (v1 != null) {
            v1.startAnimation(AnimationUtils.loadAnimation(CConcatenationActivity.this, R.anim.c_list_item_exchange_down));
        }
        if (v2 != null) {
            v2.startAnimation(AnimationUtils.loadAnimation(CConcatenationActivity.this, R.anim.c_list_item_exchange_up));
        }

        listView.postDelayed(() -> swapItems(first, second), 200L);
    }

    /**
     * Maps an adapter position to a ListView child index by subtracting the first visible
     * position, e.g. position 7 with first visible 5 gives child 2; returns null outside the
     * visible range.
     */
    private View getVisibleItemView(int position) {
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();

        if (position >= 0 && position >= firstVisible && position <= lastVisible) {
            return listView.getChildAt(position - firstVisible);
        }
        return null;
    }

    private void finishActivity(View view) {
        finish();
    }

    private static void ignoreDialog(android.content.DialogInterface dialog, int which) {
    }

    /**
     * Swaps in the adapter's live list, so this must run on the UI thread, as it does through
     * postDelayed.
     */
    private void swapItems(int firstIndex, int secondIndex) {
        List<MediaItem> dataList = adapter.getItems();
        Collections.swap(dataList, firstIndex, secondIndex);
        adapter.notifyDataSetChanged();
    }

    private void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
        onItemSelected(position);
    }

    private void onNextClick(final View view) {
        // Starting is routed through the UI thread because startConcat reads adapter items and
        // shows dialogs before handing work to a background thread.
        runOnVersionSafeUiThread(this::startConcat);
    }

    private void onMenuActionClick(final MenuItem mi, final View v) {
        onOptionsItemSelected(mi);
    }

    /**
     * Works on a further copy of the snapshot and hides the progress dialog after concatenate
     * returns, whether it succeeded, failed or stopped early at the stream check.
     */
    private void concatenateAndHide(List<MediaItem> dataList, boolean scale) {
        concatenate(new ArrayList<>(dataList), scale);
        hideProgressDialog();
    }

    /**
     * Kept as one Runnable instance so onResume and onPause can remove exactly the callback they
     * posted.
     */
    private final Runnable refreshAdsTask = this::refreshAds;

    private void refreshAds() {
        showBanner(adContainer);
        showAreaAd(footerContainer);
    }

    private void clearItems() {
        adapter.setItems(new ArrayList<>());
        adapter.notifyDataSetChanged();
    }

    private void finishOnDialog(android.content.DialogInterface dialog, int which) {
        finish();
    }

    private void appendItems(List<MediaItem> dataList) {
        adapter.getItems().addAll(dataList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {

    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {

    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> dataList) {
        // Null entries are skipped; a null or empty result clears the list and shows an alert
        // whose confirm button finishes the activity.
        if (dataList != null && dataList.size() > 0) {
            List<MediaItem> newDataList = new ArrayList<>();
            for (int i = 0; i < dataList.size(); i++) {
                MediaInfo dataItem = dataList.get(i);
                if (dataItem != null) {
                    newDataList.add(new MediaItem(dataItem));
                }
            }
            // New rows are added after existing ones, so repeated picks extend the list in pick
            // order.
            runOnSafeUiThread(() -> appendItems(newDataList));
        } else {
            runOnSafeUiThread(this::clearItems);
            alert(R.string.lib_common_wc, R.string.dkwjcw, R.string.qd, (dialog, which) -> finishOnDialog(dialog, which));
        }
    }

    public void moveDown(int position) {
        // The last row cannot move down; otherwise it swaps with the row below, e.g. position 2
        // swaps with 3.
        if (position == (adapter.getCount() - 1)) {
            toastError(R.string.yjzzdbwfzxy);
            return;
        }
        animateSwap(position, position + 1);
    }

    public void moveUp(int position) {
        // The first row cannot move up; otherwise it swaps with the row above, e.g. position 2
        // swaps with 1.
        if (position == 0) {
            toastError(R.string.yjzzdbwfzsy);
            return;
        }
        animateSwap(position - 1, position);
    }

    public void startConcat() {
        List<MediaItem> dataItems = adapter.getItems();
        // At least two files are required; the message is formatted with 2 as its argument.
        if (dataItems == null || dataItems.size() <= 1) {
            toastError(getString(R.string.zsxysdgwj, 2));
            return;
        }

        // Checks run in order: the concat_vip feature right, then the concat_score balance, where
        // a logged-out user is asked to log in instead of being asked for score.
        boolean su = hasFeatureAuth("concat_vip");
        if (!su) {
            alertNeedVip();
            return;
        }

        String featureCode = "concat_score";
        boolean suf = scoreNotEnough(featureCode);
        if (suf) {
            if (app.isNotLoggedIn()) {
                alertNeedLogin();
            } else {
                alertNeedScore(featureCode);
            }
            return;
        }

        boolean scale = scaleCheckBox.isChecked();

        showProgressDialog();
        // The snapshot decouples the background job from later UI changes to the adapter list,
        // such as swaps or appended items.
        List<MediaItem> snapshot = new ArrayList<>(dataItems);
        ThreadUtils.runInBackground(() -> concatenateAndHide(snapshot, scale));
    }

    private void onItemSelected(int index) {

    }

    private void pickFiles3() {
        // VIP users get no limit; others may hold 8 files, so with 3 already listed the picker
        // allows 5 more, and with 8 or more it shows an error instead of opening.
        if (isVip()) {
            maxCount = -1;
        } else {
            maxCount = 8;
        }
        if (maxCount == -1) {
            pickFiles(FileUtils.VIDEO_EXTENSIONS, maxCount);
        } else {
            if (adapter.getCount() < maxCount) {
                pickFiles(FileUtils.VIDEO_EXTENSIONS, maxCount - adapter.getCount());
            } else {
                // The non-VIP message is used only when VIP is enabled in the app and the user is
                // not VIP; otherwise the plain limit message is shown.
                if (!isVip() && getApp().isVipEnabled()) {
                    toastError(getString(R.string.fvipzdxzdsgwj, maxCount, getString(R.string.wxz)));
                } else {
                    toastError(getString(R.string.zdtsxzdsgwj, maxCount));
                }
            }
        }
    }

    private void concatenate(List<MediaItem> dataList, boolean scale) {
        Analytics.getInstance().logEvent(getApp(), "point_0042");

        // The output name comes from the localized title with spaces turned into underscores and
        // lowercased, and it is used both for the temporary file and for the final output name.
        String sppj = getString(R.string.sppj).replace(" ", "_").toLowerCase().trim();

        String outFilePath = getFilesDir().getAbsolutePath() + "/" + sppj + ".mp4";
        File outFile = PathUtils.getTempFile(getApp(), new File(outFilePath), null, null);

        // Nine templates from PathUtils.getScript are filled through StringUtils.format; template
        // 5 forms each input, 2 and 7 form per-stream labels, 8 and 9 form per-video-stream parts,
        // 6 and 4 form output labels, 3 joins the filter and 1 joins the full command.
        String cmd_template_1 = PathUtils.getScript("concat_script_1");
        String cmd_template_2 = PathUtils.getScript("concat_script_2");
        String cmd_template_3 = PathUtils.getScript("concat_script_3");
        String cmd_template_4 = PathUtils.getScript("concat_script_4");
        String cmd_template_5 = PathUtils.getScript("concat_script_5");

        String cmd_template_6 = PathUtils.getScript("concat_script_6");
        String cmd_template_7 = PathUtils.getScript("concat_script_7");
        String cmd_template_8 = PathUtils.getScript("concat_script_8");
        String cmd_template_9 = PathUtils.getScript("concat_script_9");

        int maxVideoCount = 0;
        int maxAudioCount = 0;
        int maxVideoWidth = 0;
        int maxVideoHeight = 0;

        // Finds the largest video and audio stream counts among all files and the largest width
        // and height over every video stream, e.g. 1280x720 and 1920x1080 give a canvas of
        // 1920x1080.
        for (int i = 0; i < dataList.size(); i++) {
            MediaItem mediaItem = dataList.get(i);
            int videoCount = mediaItem.getVideos().size();
            int audioCount = mediaItem.getAudios().size();
            if (maxVideoCount < videoCount) {
                maxVideoCount = videoCount;
            }
            for (int j = 0; j < videoCount; j++) {
                MediaInfo.VideoInfo videoInfo = mediaItem.getVideos().get(j);
                if (maxVideoWidth < videoInfo.getWidth()) {
                    maxVideoWidth = videoInfo.getWidth();
                }
                if (maxVideoHeight < videoInfo.getHeight()) {
                    maxVideoHeight = videoInfo.getHeight();
                }
            }
            if (maxAudioCount < audioCount) {
                maxAudioCount = audioCount;
            }
        }

        // Every file must have at least one stream of each kind that another file has, since
        // missing slots are filled by repeating the file's own last stream.
        for (MediaItem mediaItem : dataList) {
            if ((maxVideoCount > 0 && mediaItem.getVideos().isEmpty())
                    || (maxAudioCount > 0 && mediaItem.getAudios().isEmpty())) {
                alert(R.string.ts, R.string.clsb, R.string.qd, (dia, which) -> ignoreDialog(dia, which));
                return;
            }
        }

        StringBuilder i = new StringBuilder();
        StringBuilder r = new StringBuilder();
        StringBuilder v = new StringBuilder();
        StringBuilder oo = new StringBuilder();
        StringBuilder u = new StringBuilder();
        double totalDuration = 0;
        // Each MediaItem is used as a MediaInfo here; every file contributes one input, its
        // duration to the total, and exactly maxVideoCount video plus maxAudioCount audio labels,
        // so the label count per file is uniform.
        for (int j = 0; j < dataList.size(); j++) {
            MediaInfo mediaInfo = dataList.get(j);
            String path = mediaInfo.getFilePath();
            String ii = StringUtils.format(cmd_template_5, path);
            totalDuration += mediaInfo.getDurationSecond();
            i.append(ii);

            List<MediaInfo.VideoInfo> vs = mediaInfo.getVideos();
            List<MediaInfo.AudioInfo> as = mediaInfo.getAudios();
            for (int j2 = 0; j2 < maxVideoCount; j2++) {
                // A file with fewer streams repeats its last one, e.g. with maxVideoCount 2 a
                // single-stream file uses stream 0 twice; the earlier check ensures the list is
                // not empty, so the index never drops to -1.
                MediaInfo.VideoInfo videoInfo = vs.get(j2 < vs.size() ? j2 : vs.size() - 1);
                String rr = StringUtils.format(cmd_template_2, j, videoInfo.getStreamIndex());
                String vv = StringUtils.format(cmd_template_7, j, videoInfo.getStreamIndex());
                if (scale) {
                    v.append(StringUtils.format(cmd_template_8, rr, maxVideoWidth, maxVideoHeight, vv));
                } else {
                    // Without scaling, half the size difference is passed as offsets, e.g.
                    // 1280x720 on a 1920x1080 canvas gives 320 and 180; integer division drops the
                    // odd pixel.
                    int half_diff_x = (maxVideoWidth - videoInfo.getWidth()) / 2;
                    int half_diff_y = (maxVideoHeight - videoInfo.getHeight()) / 2;
                    v.append(StringUtils.format(cmd_template_9, rr, maxVideoWidth, maxVideoHeight, half_diff_x, half_diff_y, vv));
                }
                // Video labels go into r before the file's audio labels, so r lists files in list
                // order with videos first within each file.
                r.append(vv);
            }

            for (int j2 = 0; j2 < maxAudioCount; j2++) {
                MediaInfo.AudioInfo audioInfo = as.get(j2 < as.size() ? j2 : as.size() - 1);
                String rr = StringUtils.format(cmd_template_2, j, audioInfo.getStreamIndex());
                r.append(rr);
            }
        }

        // Output labels are numbered 0 to maxVideoCount+maxAudioCount-1, e.g. 2 videos and 1 audio
        // give labels 0, 1 and 2, each also wrapped by template 4.
        for (int j2 = 0; j2 < maxVideoCount + maxAudioCount; j2++) {
            String vv = StringUtils.format(cmd_template_6, j2);
            oo.append(vv);
            u.append(StringUtils.format(cmd_template_4, vv));
        }

        String filter = StringUtils.format(cmd_template_3, v.toString(), r, dataList.size(), maxVideoCount, maxAudioCount, oo.toString() );
        String cmd = StringUtils.format(cmd_template_1, i.toString(), filter, u.toString(), outFile.getAbsolutePath());
        // The command is passed through encryptCmd before processVideo, and the later debug log
        // records this returned form.
        cmd = encryptCmd(cmd);

        double ttt = totalDuration;
        boolean ok = MediaTools.processVideo(cmd, new OnProcessingListener() {
            @Override
            public void onProcessBegin(String cmd) {

            }

            @Override
            public void onProcessUpdated(String cmd, double progressTimeInSeconds) {
                // Progress is elapsed seconds over the summed input durations, clamped to 0..100,
                // e.g. 30 s of a 120 s total shows 25.00%.
                double percent = progressTimeInSeconds * 100 / ttt;
                if (percent > 100) {
                    percent = 100;
                }
                String ts = StringUtils.format("%.2f%%", percent < 0 ? 0 : percent);
                showProgressDialog(getString(R.string.ywc, ts));
            }

            @Override
            public void onProcessEnd(String cmd, boolean success, String errorInfo) {

            }

            @Override
            public boolean wantToStop(String cmd) {
                return false;
            }
        });

        File destAudioFile = null;
        if (ok) {
            // processVideo writes to the temporary file; only a successful run is copied to the
            // output location, and a failed copy removes both files and turns the result into
            // failure.
            destAudioFile = PathUtils.getOutputFile(getApp(), sppj + ".mp4", "_" + sppj, null);
            ok = FileUtils.copyFile(outFile, destAudioFile);
            if (!ok) {
                if (outFile.exists()) {
                    outFile.delete();
                }
                if (destAudioFile.exists()) {
                    destAudioFile.delete();
                }
            }
        }

        // On success the export is recorded, the concat_score charge is deducted, and the snackbar
        // action finishes this screen.
        if (ok) {
            Analytics.getInstance().logEvent(getApp(), "point_0043");
            ExportRecord exportRecord = new ExportRecord();
            exportRecord.setType(12);
            exportRecord.setFile(destAudioFile);
            exportRecord.setCreateTime(System.currentTimeMillis());
            presenter.saveResult(exportRecord);

            asyncDeductFeatureScore("concat_score", getString(R.string.sppj));
            toastSnackAction(getContentRootView(), R.string.clwc, R.string.ckjl, view -> CConcatenationActivity.this.finishActivity(view));
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0044");
            alert(R.string.ts, R.string.clsb, R.string.qd, (dia, which) -> ignoreDialog(dia, which));
        }
        // The temporary file is removed on every path that reaches here, successful or not.
        if (outFile.exists()) {
            outFile.delete();
        }
        LOG.debug(cmd);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The add action reuses pickFiles3, so the count limit applies to additions as well as the
        // first pick.
        if (itemId == R.id.action_add) {
            pickFiles3();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Removing before posting keeps at most one pending ad refresh when onResume runs
        // repeatedly; the 2 s delay runs after the screen resumes.
        adContainer.removeCallbacks(refreshAdsTask);
        adContainer.postDelayed(refreshAdsTask, 2000L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending refresh so ads are not loaded while the activity is paused.
        adContainer.removeCallbacks(refreshAdsTask);
    }
}
