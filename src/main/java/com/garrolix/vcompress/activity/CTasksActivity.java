/*
 * Shows the transcoding tasks held by the application object and lets the user start them, or move
 * on once they have run. onActivityCreated loads the tasks and calls refreshTasks, which recounts
 * task statuses, sets the button's text, handler and the title from the app state, and reposts
 * itself every second until onDestroy removes it. Back and the records action clear the task list
 * on a background thread, except that while the app state is 1 back goes to the home screen
 * instead.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.presenter.MediaPresenter;

import app.remote.records.TaskAdapter;

import app.transcode.TranscodeOptions;

import com.garrolix.media.MediaInfo;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import contract.FlipController;

import adapter.CommonAdapter;

import callbacks.MediaCallback;

import java.util.ArrayList;
import java.util.List;

import utils.ThreadUtils;

public class CTasksActivity extends CBaseActivity implements MediaCallback {

    private ViewGroup adLayout = null;
    private ListView taskList = null;
    private Button okButton = null;
    private TextView warnText = null;
    private LinearLayout footerLayout = null;

    private String[] pendingFiles = null;
    private List<TranscodeOptions> tasks = new ArrayList<>();
    private CommonAdapter<TranscodeOptions> adapter = null;
    private FlipController presenter = null;
    private Format format = null;
    private final Runnable refreshRunnable = this::refreshTasks;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_tasks);
        initToolbar();

        adLayout = getView(R.id.ll_ad);
        taskList = getView(R.id.lv_task);
        okButton = getView(R.id.btn_ok);

        warnText = getView(R.id.tv_warn);
        warnText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        warnText.setSingleLine(true);
        warnText.setSelected(true);
        warnText.setFocusable(true);
        warnText.setFocusableInTouchMode(true);

        // Files passed in by the caller; they are dropped with a toast when the application
        // already holds tasks.
        pendingFiles = getIntent().getStringArrayExtra("KSFPS");

        tasks = getApp().getTasks();

        if (pendingFiles != null && pendingFiles.length > 0 && tasks != null && tasks.size() > 0) {
            toast(R.string.rwjxz);
            pendingFiles = null;
        }

        // 添加广告占位符
        footerLayout = new LinearLayout(this);
        // ListView children take AbsListView.LayoutParams; this footer later receives the area ad
        // in showAds.
        footerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        footerLayout.setOrientation(LinearLayout.VERTICAL);
        taskList.addFooterView(footerLayout);

        presenter = new MediaPresenter(getApp(), this);

        adapter = new TaskAdapter(this, R.layout.activity_task_item);
        taskList.setAdapter(adapter);

        if (tasks != null && tasks.size() > 0) {
            getApp().clearPending();
        }

        adapter.setItems(tasks);

        refreshTasks();
    }

    /**
     * Reads the task list fresh from the application each time rather than using the field, so
     * status changes made elsewhere show up.
     */
    private void refreshTasks() {
        List<TranscodeOptions> tasks = getApp().getTasks();
        int inprogressCount = 0;
        int completeCount = 0;
        for (TranscodeOptions task : tasks) {
            task.getStatus();
            // Status values 1 and 2 count as in progress and 3 as complete; any other value counts
            // as neither.
            if (task.getStatus() == 2 || task.getStatus() == 1) {
                inprogressCount++;
            }
            if (task.getStatus() == 3) {
                completeCount++;
            }
        }

        int taskState = getApp().getState();

        // In state 0, if every task still counts as in progress the button starts them; otherwise
        // it shows completed over total, e.g. 1 of 3, and leads to records. State 1 shows the same
        // count with the button disabled, and any other state leaves the button as it was.
        if (taskState == 0) {
            if (inprogressCount == tasks.size()) {
                okButton.setText(R.string.kszh);
                okButton.setOnClickListener(this::onCreateTaskClicked);
                setTitle(R.string.zbzh);
            } else {
                okButton.setText(getString(R.string.zzzhz, completeCount, tasks.size()));
                okButton.setOnClickListener(this::onGotoRecords);
                setTitle(R.string.zmwc);
            }
            okButton.setEnabled(true);
        } else if (taskState == 1) {
            okButton.setText(getString(R.string.zzzhz, completeCount, tasks.size()));
            okButton.setEnabled(false);
            okButton.setOnClickListener(null);
            setTitle(R.string.zzzh);
        }

        adapter.setItems(tasks);
        adapter.notifyDataSetChanged();

        // Reposts itself every second; onDestroy removes the pending run, which ends the loop.
        taskList.postDelayed(refreshRunnable, 1000);
    }

    private final Runnable showAdsTask = this::showAds;

    private void showAds() {
        showBanner(adLayout);
        showAreaAd(footerLayout);
    }

    private void onCreateTaskClicked(View v) {
        runOnVersionSafeUiThread(this::startTasks);
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> imptFiles) {

    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {

    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {

    }


    public void startTasks() {
        getApp().startTasks();
    }

    @Override
    public void onBackPressed() {
        // While the state is 1 back does not close the screen: it opens the home screen and shows
        // a toast, leaving the tasks running.
        if (getApp().getState() == 1) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(home);
            toast(R.string.htzzzm);
            return;
        }

        // The tasks are cleared on a background thread while the activity closes without waiting
        // for it.
        ThreadUtils.runInBackground(this::cancelTasksOnBack);

        super.onBackPressed();
    }

    private void cancelTasksOnBack() {
        getApp().clearTasks();
    }

    public void onGotoRecords(View v) {
        ThreadUtils.runInBackground(this::cancelTasksOnRecords);

        // The tasks are cleared in the background while the alert shows; closing the alert
        // finishes the screen.
        alert(R.string.lib_plugins_wxts, R.string.clwc, R.string.lib_plugins_hd, this::onRecordsDialogClosed);
    }

    private void cancelTasksOnRecords() {
        getApp().clearTasks();
    }

    private void onRecordsDialogClosed(DialogInterface dlg, int which) {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adLayout.removeCallbacks(showAdsTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adLayout.removeCallbacks(showAdsTask);
        // Removing first leaves only one pending ad task; the ads are shown 2000 ms after each
        // resume.
        adLayout.postDelayed(showAdsTask, 2000);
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
    protected void onDestroy() {
        if (taskList != null) {
            taskList.removeCallbacks(refreshRunnable);
        }
        super.onDestroy();
    }

}
