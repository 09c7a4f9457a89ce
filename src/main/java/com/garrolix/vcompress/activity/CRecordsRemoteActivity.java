/*
 * Shows transcode tasks fetched page by page, grouped by day, with ad rows and a load-more footer.
 * loadRecords starts the refresh spinner and asks the presenter for the current page.
 * onRecordsPage stores isLast, replaces or extends the records, advances page and rebuilds the
 * grouped list for the adapter on the UI thread. Pull-to-refresh resets page to 0, so the next
 * result replaces the list. Deletions go through the presenter and return in onRecordRemoved,
 * which drops the task by ID and regroups. On each resume a logged-out user is offered login, and
 * confirming opens it and closes this screen.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.garrolix.media.MediaInfo;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import app.login.AccountManager;

import app.remote.records.RecordsRemoteAdapter;

import analytics.Analytics;

import app.transcode.TranscodeTask;

import app.picker.FilePicker;

import app.contract.MediaTaskPresenter;

import app.presenter.MediaTaskPresenterImpl;

import app.promo.PushAction;

import utils.StringUtils;

import app.view.MediaTaskView;

import java.util.ArrayList;
import java.util.List;

public class CRecordsRemoteActivity extends CBaseActivity
        implements MediaTaskView, SwipeRefreshLayout.OnRefreshListener, FilePicker.FileCallback
{
    private ViewGroup adContainer = null;
    private TextView tipsView = null;
    private SwipeRefreshLayout refreshLayout = null;
    private ListView listView = null;
    /**
     * Next page to request. Page 0 is the first one, and its result replaces the whole list.
     */
    private int page = 0;
    /**
     * Set from each page result; while false, buildGroupedList adds the load-more footer row.
     */
    private boolean isLast = false;
    /**
     * All loaded tasks in page order, without header, ad or footer rows; the grouped list is
     * always rebuilt from this.
     */
    private List<TranscodeTask> records = new ArrayList<>();
    private RecordsRemoteAdapter adapter = null;
    private MediaTaskPresenter presenter = null;
    private FilePicker resultHelper = null;
    private int pickMode = 0;
    /**
     * Non-null only when VIP is enabled and the config holds the promotion object; null hides the
     * tips text.
     */
    private PushAction promoAd = null;

    /**
     * Same day-header and every-4th-record ad layout as the local list, keyed by itemType. It
     * reads the isLast field, so callers must update isLast first.
     */
    private List<TranscodeTask> buildGroupedList(List<TranscodeTask> records)
    {
        List<TranscodeTask> groupedList = new ArrayList<>();

        String lastDay = "";
        for (int i = 0; i < records.size(); i++)
        {
            TranscodeTask task = records.get(i);
            // Records are grouped by formatted date, so a new header appears only when the day
            // string changes.
            String day = StringUtils.formatDate(task.getCreated(), "yyyy-MM-dd");
            if (!day.equalsIgnoreCase(lastDay))
            {
                TranscodeTask record = new TranscodeTask();
                record.setItemType(1);
                // On header rows the day label is carried in the output field.
                record.setOutput(day);
                groupedList.add(record);
                lastDay = day;
            }

            // Example: with 9 tasks, ad rows go before the 4th and 8th tasks (i = 3 and 7).
            if ((i + 1) % 4 == 0)
            {
                TranscodeTask record = new TranscodeTask();
                record.setItemType(2);
                groupedList.add(record);
            }

            groupedList.add(task);
        }

        // A type 3 footer row ends the list when isLast is false, that is while more pages
        // remain. Tapping that row calls loadRecords.
        if (!isLast)
        {
            TranscodeTask record = new TranscodeTask();
            record.setItemType(3);
            groupedList.add(record);
        }

        return groupedList;
    }

    private void setRefreshing()
    {
        refreshLayout.setRefreshing(true);
    }

    /**
     * A record row (type 0) flips its cancelled flag and redraws. The footer row (type 3) loads
     * the next page. Header and ad rows do nothing.
     */
    private void onRecordItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        TranscodeTask item = adapter.getItem(position);
        if (item.getItemType() == 0)
        {
            item.setCancelled(!item.isCancelled());
            adapter.notifyDataSetChanged();
        } else if (item.getItemType() == 3)
        {
            loadRecords();
        }
    }

    public void loadRecords()
    {
        // The spinner is set on the UI thread. The presenter answers through onRecordsPage, which
        // stops it again.
        runOnSafeUiThread(this::setRefreshing);
        presenter.loadTasks(page);
    }

    public void deleteRecord(final TranscodeTask record)
    {
        // The list changes only when the presenter calls back onRecordRemoved.
        presenter.deleteTask(record.getTaskId());
    }

    @Override
    public void onRefresh()
    {
        // Resetting page means the next result is treated as a first page and replaces the list
        // rather than extending it.
        page = 0;
        loadRecords();
    }

    public void startFilePicker(int type)
    {
        this.pickMode = type;
        // The picker reports back through onActivityResult and then onPicked.
        resultHelper.pickFolder(this);
    }

    @Override
    public void onPicked(boolean isFiles, boolean useDocument, List<Uri> uriList)
    {
        if (adapter != null)
        {
            adapter.onFilesPicked(pickMode, isFiles, useDocument, uriList);
        }
    }

    private void onPromoClick(View v)
    {
        PushAction.handleAction(this, promoAd);
    }

    private final Runnable showAdTask = this::showAd;

    private void showAd()
    {
        showBanner(adContainer);
    }

    private void onLoginConfirm(DialogInterface d, int which)
    {
        AccountManager.getInstance().startLoginActivity(this);
        // Closes this screen right after login is started.
        finish();
    }

    private void updateList(List<TranscodeTask> groupedList)
    {
        adapter.setItems(groupedList);
        adapter.notifyDataSetChanged();
    }

    private void stopRefreshing()
    {
        refreshLayout.setRefreshing(false);
    }

    private void showFileTooLargeTips()
    {
        // The tip is shown each time a first page arrives, including after every pull-to-refresh.
        Snackbar.make(getContentRootView(), getString(R.string.ywjgqts), Snackbar.LENGTH_LONG)
                .setDuration(5000).show();
    }

    private void updateListAfterLoad(List<TranscodeTask> groupedList)
    {
        adapter.setItems(groupedList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRecordsPage(int page, boolean isLast, List<TranscodeTask> records)
    {
        // Stored before buildGroupedList below runs, because that method reads the field to decide
        // on the footer.
        this.isLast = isLast;

        runOnSafeUiThread(this::stopRefreshing);
        // On an empty page, page is not advanced and the list is untouched, but isLast is still
        // updated.
        if (records == null || records.size() <= 0)
        {
            toast(R.string.zwzhjl);
        } else
        {
            // Example: a result for page 0 with 10 tasks clears the old list, shows the tip and
            // sets page to 1. A later result for page 1 appends its tasks and sets page to 2.
            if (page <= 0)
            {
                this.records.clear();
                runOnSafeUiThread(this::showFileTooLargeTips);
            }
            // The next page is computed from the reported page number, not from the field's
            // current value.
            this.page = page + 1;
            this.records.addAll(records);
            // The whole accumulated list is regrouped each time, so headers and ad positions are
            // recomputed from the start.
            List<TranscodeTask> groupedList = buildGroupedList(this.records);

            runOnSafeUiThread(() -> updateListAfterLoad(groupedList));
        }
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo info)
    {
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> infos)
    {
    }

    @Override
    public void onFormatsLoaded(List<Format> formats)
    {
    }

    @Override
    public void onRecordRemoved(Long ID)
    {
        // Removes only the first task whose ID matches, then regroups even when nothing matched.
        for (int i = 0; i < records.size(); i++)
        {
            TranscodeTask record = records.get(i);
            if (record.getTaskId().equals(ID))
            {
                records.remove(record);
                break;
            }
        }

        List<TranscodeTask> groupedList = buildGroupedList(records);
        runOnSafeUiThread(() -> updateList(groupedList));
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState)
    {
        setContentView(R.layout.c_activity_record_remote);

        initToolbar();

        setTitle(R.string.yrw);

        adContainer = getView(R.id.ll_ad);
        refreshLayout = getView(R.id.srl_task);
        listView = getView(R.id.lv_task);
        tipsView = getView(R.id.tv_tips);
        listView.setEmptyView(getView(R.id.v_empty_tips));

        adapter = new RecordsRemoteAdapter(this);
        adapter.addItemType(1, R.layout.c_activity_record_pin, true);
        adapter.addItemType(2, R.layout.activity_list_ad_item, false);
        adapter.addItemType(0, R.layout.c_activity_record_remote_item, false);
        // Type 3 is the load-more footer that buildGroupedList appends while isLast is false.
        adapter.addItemType(3, R.layout.c_activity_record_remote_more, false);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this::onRecordItemClick);

        Analytics.getInstance().logEvent(getApp(), "point_103");

        refreshLayout.setOnRefreshListener(this);

        presenter = new MediaTaskPresenterImpl(getApp(), this);

        resultHelper = new FilePicker();
        resultHelper.setCallback(this);

        // promoAd stays null when VIP is off or the config lacks the promotion object.
        if (getApp().isVipEnabled() && null != getApp().getConfig().getJSONObject("wx_oa_notify_ad"))
        {
            promoAd = new PushAction(getApp().getConfig().getJSONObject("wx_oa_notify_ad"));
        }

        if (promoAd != null)
        {
            tipsView.setText(promoAd.getTitle());
            tipsView.setOnClickListener(this::onPromoClick);
            tipsView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            tipsView.setVisibility(View.VISIBLE);
        } else
        {
            tipsView.setVisibility(View.GONE);
        }

        // The first load uses page 0, so its result fills the list from scratch.
        loadRecords();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        resultHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        adContainer.removeCallbacks(showAdTask);
        // Removing the task first leaves only one pending banner task; the banner shows about one
        // second after resume.
        adContainer.postDelayed(showAdTask, 1000);

        // Checked on every resume, so the login prompt appears again each time the screen returns
        // while the user is still logged out.
        if (app.isNotLoggedIn())
        {
            alert(R.string.lib_common_ts, R.string.lib_plugins_qxdlzh, R.string.lib_plugins_qdl,
                    this::onLoginConfirm);
        }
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
