/*
 * Shows the local export history as a list grouped by day, with ad rows mixed in, and lets the
 * user clear it. On creation a presenter is asked for records. onRecordsLoaded groups them and
 * hands the result to the adapter on the UI thread. The clear menu item opens a two-choice dialog,
 * and the choice runs deleteRecords on a background thread. That removes database rows, and
 * optionally output files, then empties the list on the UI thread. A folder picker result arrives
 * through onActivityResult and is passed to the adapter together with the stored pickMode.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.garrolix.libs.android.plugins.activity.AdWebFileServerActivity;
import com.garrolix.vcompress.kit.R;

import app.remote.records.VideoListAdapter;

import analytics.Analytics;

import app.store.RecordDao;

import app.media.item.MediaEntry;

import app.transcode.TranscodeOptions;

import app.picker.FilePicker;

import app.contract.LocalMediaPresenter;

import app.presenter.LocalMediaPresenterImpl;

import records.ExportRecord;

import storage.PathUtils;

import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;

import app.view.LocalMediaView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class CRecordActivity extends CBaseActivity implements LocalMediaView, FilePicker.FileCallback
{
    /**
     * Holds the banner and also serves as the handler that posts and cancels the delayed
     * showAdTask.
     */
    private ViewGroup adContainer = null;
    private ListView listView = null;
    private List<TranscodeOptions> records = new ArrayList<>();
    private VideoListAdapter adapter = null;
    private LocalMediaPresenter presenter = null;
    private FilePicker resultHelper = null;
    /**
     * Type given to startFilePicker, kept until the picker answers so onPicked can forward it to
     * the adapter.
     */
    private int pickMode = 0;

    /**
     * Runs on a background thread, started from onDeleteChoice. Each record's database row is
     * deleted in both modes. When deleteFiles is true, its output file is also deleted if it
     * exists, and its media entry is cleared when reload succeeds.
     */
    private void deleteRecords(boolean deleteFiles)
    {
        showProgressDialog(R.string.zzscsj);

        RecordDao recordDao = new RecordDao(getApp(), getApp().getDatabase());

        // Works on a copy of the adapter items, so the loop does not depend on the same list that
        // clearRecordsUi later empties on the UI thread.
        List<ExportRecord> records = new ArrayList<>(adapter.getItems());
        HashSet<String> fnames = new HashSet<String>();
        for (int i = 0; i < records.size(); i++)
        {
            ExportRecord record = records.get(i);
            recordDao.delete(record);
            if (deleteFiles)
            {
                File file = record.getFile();
                if (FileUtils.exists(file))
                {
                    file.delete();
                }

                MediaEntry mediaEntry = record.getEntry();
                if (mediaEntry != null && mediaEntry.reload(app))
                {
                    mediaEntry.clear(app);
                }
            }
        }

        // The list change is posted to the UI thread because this method runs in the background.
        runOnSafeUiThread(this::clearRecordsUi);

        hideProgressDialog();
    }

    /**
     * Assumes records are ordered by creation time; same-day records must be adjacent or a day
     * header repeats. A header is a bare TranscodeOptions with itemType 1 and the day in title;
     * an ad row has itemType 2.
     */
    private List<TranscodeOptions> buildGroupedList(List<TranscodeOptions> records)
    {
        List<TranscodeOptions> groupedList = new ArrayList<>();

        String lastDay = "";
        for (int i = 0; i < records.size(); i++)
        {
            TranscodeOptions task = records.get(i);
            // The comparison uses the formatted day string, so records from the same date share
            // one header whatever their time of day.
            String day = StringUtils.formatDate(new Date(task.getCreateTime()), "yyyy-MM-dd");
            if (!day.equalsIgnoreCase(lastDay))
            {
                TranscodeOptions record = new TranscodeOptions();
                record.setItemType(1);
                record.setTitle(day);
                groupedList.add(record);
                lastDay = day;
            }

            // Example: with 9 records, ad rows go just before the 4th and 8th records (i = 3 and
            // 7), after any header added for that record's day.
            if ((i + 1) % 4 == 0)
            {
                TranscodeOptions record = new TranscodeOptions();
                record.setItemType(2);
                groupedList.add(record);
            }

            groupedList.add(task);
        }

        return groupedList;
    }

    /**
     * Clears the adapter list in place, so the list view falls back to its empty view.
     */
    private void clearRecordsUi()
    {
        adapter.getItems().clear();
        toastSuccess(R.string.ysc);
        adapter.notifyDataSetChanged();
    }

    /**
     * Toggles the expanded flag of whichever row was tapped and redraws the list.
     */
    private void onRecordItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Header and ad rows are plain TranscodeOptions too, so tapping them flips their flag as
        // well.
        TranscodeOptions options = adapter.getItem(position);
        options.setExpanded(!options.isExpanded());
        adapter.notifyDataSetChanged();
    }

    private void deleteRecordsWithFiles()
    {
        deleteRecords(true);
    }

    private void deleteRecordsOnly()
    {
        deleteRecords(false);
    }

    /**
     * which is the tapped index in R.array.delete_items. Index 0 deletes records and files, index
     * 1 deletes records only, and any other index does nothing. The chosen work goes to a
     * background thread because it touches the database and files.
     */
    private void onDeleteChoice(DialogInterface dialog, int which)
    {
        Runnable job;
        if (which == 0)
        {
            Analytics.getInstance().logEvent(getApp(), "point_102");
            job = this::deleteRecordsWithFiles;
        } else if (which == 1)
        {
            Analytics.getInstance().logEvent(getApp(), "point_101");
            job = this::deleteRecordsOnly;
        } else
        {
            return;
        }

        ThreadUtils.runInBackground(job);
    }

    /**
     * Sends clicks on custom action views to the same handler as ordinary menu selections.
     */
    private void onMenuActionClick(MenuItem item, View actionView)
    {
        onOptionsItemSelected(item);
    }

    /**
     * Kept in a field so the same Runnable instance can be removed again in onResume and onPause.
     */
    private final Runnable showAdTask = this::showAd;

    private void showAd()
    {
        showBanner(adContainer);
    }

    /**
     * Touches the adapter, so it must run on the UI thread.
     */
    private void updateList(List<TranscodeOptions> groupedList)
    {
        adapter.setItems(groupedList);
        adapter.notifyDataSetChanged();
    }

    private void showDeleteDialog()
    {
        new AlertDialog.Builder(this).setItems(R.array.delete_items, this::onDeleteChoice)
                .show();
    }

    /**
     * Opens a folder picker that reports back through onActivityResult and then onPicked.
     */
    public void startFilePicker(int type)
    {
        this.pickMode = type;
        resultHelper.pickFolder(this);
    }

    @Override
    public void onPicked(boolean isFiles, boolean useDocument, List<Uri> uriList)
    {
        if (adapter != null)
        {
            adapter.onPickedFiles(pickMode, isFiles, useDocument, uriList);
        }
    }

    @Override
    public void onRecordsLoaded(List<TranscodeOptions> records)
    {
        // A null or empty result only shows a toast and leaves the current list as it is.
        if (records == null || records.size() <= 0)
        {
            toast(R.string.zwzhjl);
        } else
        {
            // Grouping runs on the calling thread; only the adapter update is posted to the UI
            // thread.
            List<TranscodeOptions> groupedList = buildGroupedList(records);

            runOnSafeUiThread(() -> updateList(groupedList));
        }
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState)
    {
        setContentView(R.layout.c_activity_record);

        initToolbar();

        setTitle(R.string.zhjl);

        adContainer = getView(R.id.ll_ad);
        listView = getView(R.id.lv_task);
        listView.setEmptyView(getView(R.id.v_empty_tips));

        // Registers a row layout per itemType: 1 for day headers, 2 for ads, 0 for records. The
        // third argument is true only for the header type.
        adapter = new VideoListAdapter(this);
        adapter.addItemType(1, R.layout.c_activity_record_pin, true);
        adapter.addItemType(2, R.layout.activity_list_ad_item, false);
        adapter.addItemType(0, R.layout.c_activity_record_item, false);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this::onRecordItemClick);

        Analytics.getInstance().logEvent(getApp(), "point_103");

        // The presenter answers through onRecordsLoaded.
        presenter = new LocalMediaPresenterImpl(getApp(), this);
        presenter.loadRecords();

        // startFilePicker and onActivityResult both dereference resultHelper, so it must be set
        // here.
        resultHelper = new FilePicker();
        resultHelper.setCallback(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on so the picker can act on its own request codes.
        resultHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_record, menu);

        // Menu items with a custom action view need their own click handling
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            View actionView = item.getActionView();
            if (actionView != null)
            {
                actionView.setOnClickListener(v -> onMenuActionClick(item, v));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // super is called for every item, including the two handled here, and its return value is
        // returned.
        if (item.getItemId() == R.id.action_clear)
        {
            showDeleteDialog();
        } else if (item.getItemId() == R.id.action_ftp)
        {
            // Serves the app's output directory through a web file server screen.
            AdWebFileServerActivity.startWebFileServer(this, PathUtils.getOutputDir(getApp()));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Removing the task first leaves only one pending banner task when onResume runs
        // repeatedly. The banner shows about one second after resume.
        adContainer.removeCallbacks(showAdTask);
        adContainer.postDelayed(showAdTask, 1000);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cancels a pending banner so it does not appear while the screen is paused.
        adContainer.removeCallbacks(showAdTask);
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
}
