/*
 * Shows entries parsed from a JSON array passed in the intent, lets the user select them, and
 * hands the list to the presenter as a task queue. Parsing runs on a background thread and inserts
 * ad rows before the list reaches the adapter on the UI thread. The presenter reports back through
 * the TaskView callbacks. Queue start disables the action button, each task update redraws only
 * its visible row, and queue end re-enables the button with a count and turns it into an exit
 * prompt. Back navigation is refused while any item has status 2.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.common.widgets.PinnedSectionListView;
import com.garrolix.media.MediaInfo;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import contract.TaskPresenter;

import app.presenter.TaskPresenterImpl;

import views.TaskView;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

import utils.StringUtils;
import utils.ThreadUtils;

import app.remote.records.VideoExtractAdapter;

import app.transcode.MediaSource;
import app.transcode.PlaybackSettings;

public class CVideoExtractActivity extends CBaseActivity implements TaskView {
    private static final Logger logger = Logger.getLogger(CVideoExtractActivity.class);
    private PinnedSectionListView audioListView = null;
    private ViewGroup adContainer = null;
    private LinearLayout footerAdContainer = null;
    private Button actionButton = null;
    private TaskPresenter presenter = null;
    private VideoExtractAdapter adapter = null;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        // Keeps the screen awake while tasks run.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_extract);

        initToolbar();
        setTitle(R.string.zxtq);

        // Must hold a JSON array; an empty extra closes the activity before any view is set up.
        String audiosJson = getIntent().getStringExtra("KEIJ");
        if (StringUtils.isEmpty(audiosJson)) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        adContainer = getView(R.id.ll_ad);
        audioListView = getView(R.id.lv_audios);
        actionButton = getView(R.id.btn_ok);

        // The footer holds the area ad, with -1 and -2 meaning match-parent width and wrap-content
        // height.
        footerAdContainer = new LinearLayout(this);
        footerAdContainer.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
        footerAdContainer.setOrientation(LinearLayout.VERTICAL);
        audioListView.addFooterView(footerAdContainer);

        audioListView.setEmptyView(getView(R.id.v_empty_tips));
        adapter = new VideoExtractAdapter(this);
        // Registers three row types: 0 for entries, 2 for pinned section rows and 1 for ad rows.
        // Only type 0 rows toggle on click or count as available.
        adapter.addItemType(0, R.layout.activity_video_extract_item, false);
        adapter.addItemType(2, R.layout.activity_audio_remove_pin, true);
        adapter.addItemType(1, R.layout.activity_list_ad_item, false);
        audioListView.setAdapter(adapter);

        audioListView.setOnItemClickListener(this::onItemClicked);
        actionButton.setOnClickListener(this::onExtractClicked);

        this.presenter = new TaskPresenterImpl(getApp(), this);

        loadAudioList(audiosJson);
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo info) {

    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> info) {

    }

    @Override
    public void onFormatsLoaded(List<Format> list) {

    }

    @Override
    public void onBackPressed() {
        // super is never called here, so finishIfIdle alone decides whether back closes the
        // activity.
        ThreadUtils.runInBackground(this::finishIfIdle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ads refresh 2000 ms after resume. Removing the task first prevents duplicate posts,
        // and onPause cancels it.
        adContainer.removeCallbacks(refreshAdsTask);
        adContainer.postDelayed(refreshAdsTask, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adContainer.removeCallbacks(refreshAdsTask);
    }

    @Override
    public void onQueueStarted() {
        runOnSafeUiThread(this::showExtractingState);
    }

    @Override
    public void onMediaSourceFound(MediaSource ms) {

    }

    @Override
    public void onQueueFinished(int size) {
        // The score is deducted only when the finished queue reports at least one item.
        if (size > 0) {
            asyncDeductFeatureScore("live_recording_score", getString(R.string.zxtq));
        }
        runOnSafeUiThread(() -> updateActionButton(size));
    }

    @Override
    public void updateTask(PlaybackSettings as) {
        runOnSafeUiThread(() -> refreshItem(as));
    }

    private void parseAudioList(String audiosJson) {
        // Each element is parsed again into a JSONObject and turned into a PlaybackSettings. A
        // null or empty array hides the dialog, shows an error and closes the activity.
        JSONArray audiosJsonArray = JSON.parseArray(audiosJson);
        if (audiosJsonArray != null && audiosJsonArray.size() > 0) {
            List<PlaybackSettings> audios = new ArrayList<>();
            for (int i = 0; i < audiosJsonArray.size(); i++) {
                JSONObject json = JSON.parseObject(audiosJsonArray.getString(i));
                logger.debug("length = " + json);
                PlaybackSettings as = new PlaybackSettings(json);
                // Every parsed entry starts selected.
                as.setSelected(true);
                audios.add(as);
                // 每3行添加第一行广告
                if (i % 3 == 0) {
                    as = new PlaybackSettings();
                    as.setType(1);
                    audios.add(as);
                }
            }

            hideProgressDialog();
            // The list is built on the background thread and handed to the adapter only on the UI
            // thread.
            runOnSafeUiThread(() -> setItems(audios));

        } else {
            hideProgressDialog();
            toastError(R.string.wjbcz);
            finish();
        }
    }

    /**
     * Scans every adapter row, ad rows included, and blocks the exit if any has status 2.
     * Otherwise the activity finishes on the UI thread; if not, a warning is shown.
     */
    private void finishIfIdle() {
        boolean canExit = true;

        List<PlaybackSettings> audios = adapter.getItems();
        for (PlaybackSettings as : audios) {
            if (as.getStatus() == 2) {
                canExit = false;
                break;
            }
        }

        if (canExit) {
            runOnSafeUiThread(this::finish);
        } else {
            toastWarning(R.string.rwclzqxtzrwztc);
        }
    }

    private void refreshItem(PlaybackSettings as) {
        // indexOf matches by equals, so an update for an object not in the list redraws nothing.
        int p = adapter.getItems().indexOf(as);
        if (p >= 0) {
            refreshItemView(p);
        }
    }

    private final Runnable refreshAdsTask = this::refreshAds;

    private void refreshAds() {
        showBanner(adContainer);
        showAreaAd(footerAdContainer);
    }

    private void onItemClicked(AdapterView parent, View v, int position, long id) {
        // Clicking the footer gives a position equal to the item count, so it is ignored here.
        if (position >= adapter.getCount()) return;
        toggleItemSelection(position);
    }

    private void onExtractClicked(View v) {
        runOnVersionSafeUiThread(this::startExtraction);
    }

    public void startExtraction(){
        List<PlaybackSettings> audios = adapter.getItems();
        // At least one selected row is required. The full adapter list is then passed to the
        // presenter.
        if(audios == null || audios.size() <= 0){
            toast(R.string.swxzspwj);
            return;
        }
        boolean selected = false;
        for (PlaybackSettings as : audios){
            if(as.isSelected()){
                selected = true;
                break;
            }
        }
        if(!selected){
            toast(R.string.swxzspwj);
            return;
        }

        // Follows the same order as the cover export: feature authorization first, then score,
        // with a login prompt when app.isSplashAdAbsent is true.
        if(!hasFeatureAuth("live_recording_vip")){
            alertNeedVip();
        }
        else if(scoreNotEnough("live_recording_score")){
            if(app.isSplashAdAbsent()){
                alertNeedLogin();
            }
            else{
                alertNeedScore("live_recording_score");
            }
        }
        else{
            presenter.startTasks(audios);
        }
    }

    private void showExtractingState() {
        actionButton.setEnabled(false);
        actionButton.setText(R.string.zzclrw);
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    private void onCancelClicked(View v) {
        alert(R.string.lib_plugins_wxts, R.string.clwc, R.string.lib_plugins_hd, this::onExitConfirmed);
    }

    /**
     * Counts type 0 rows as available. For example, 5 entries plus 2 ad rows give an
     * availableCount of 5, shown next to the size reported by the queue.
     */
    private void updateActionButton(final int selectedCount) {
        actionButton.setEnabled(true);
        int availableCount = 0;

        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getType() == 0) {
                availableCount++;
            }
        }

        actionButton.setText(getString(R.string.zzzhz, selectedCount, availableCount));
        // From now on the button asks for confirmation and then closes the activity instead of
        // starting tasks again.
        actionButton.setOnClickListener(this::onCancelClicked);
    }

    private void loadAudioList(String audiosJson) {
        showProgressDialog();
        ThreadUtils.runInBackground(() -> parseAudioList(audiosJson));
    }

    private void setItems(List<PlaybackSettings> items) {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    private void toggleItemSelection(int position) {
        PlaybackSettings as = adapter.getItem(position);
        if (as.getType() == 0) {
            as.setSelected(!as.isSelected());
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshItemView(int position) {
        // Rebinds only the row that is on screen, in place, instead of calling
        // notifyDataSetChanged. Rows off screen pick up the change when they are next bound.
        View v = getVisibleItemView(position);
        if (v != null) {
            adapter.getView(position, v, audioListView);
        }
    }

    private View getVisibleItemView(int position) {
        int firstVisible = audioListView.getFirstVisiblePosition();
        int lastVisible = audioListView.getLastVisiblePosition();

        // Maps an adapter position to a child index. For example, with the first visible position
        // at 4, position 6 is child 2.
        if (position >= 0 && position >= firstVisible && position <= lastVisible) {
            return audioListView.getChildAt(position - firstVisible);
        }
        return null;
    }
}
