/*
 * Shows the user's score history as a paged list. Each page is fetched from AccountManager and
 * added to one growing record list. After every load the display list is rebuilt from that full
 * list, with ad rows placed among the records and a load-more row at the end while pages remain.
 * Tapping the load-more row asks for the next page. While the screen is in the foreground, an
 * interstitial ad is scheduled 30 seconds after each resume.
 */
package com.garrolix.libs.android.plugins.login.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import app.account.model.PageResult;
import app.account.model.ScoreRecord;
import app.core.ColorIds;
import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;
import app.login.AccountManager;

import com.garrolix.libs.android.common.widgets.PinnedSectionListView;
import com.garrolix.libs.android.plugins.activity.BaseAppActivity;

import adapter.BaseListAdapter;

import holder.ViewHolder;

import utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UnifyScoreListActivity extends BaseAppActivity {
    private PinnedSectionListView listView = null;
    private BaseListAdapter<ScoreRecord> adapter = null;
    private View emptyView = null;
    /**
     * Kept as one Runnable instance so that removeCallbacks in onResume and onPause can find and
     * cancel the exact task that was posted.
     */
    private final Runnable periodicInterstitial = this::showPeriodicInterstitial;

    /**
     * pageIndex is the next page to request; it starts at 0 and goes up by one after each
     * successful load. totalPages stays null until the first page arrives.
     */
    private Integer pageIndex = 0;
    private Integer totalPages = null;
    /**
     * Holds only real records, added across pages. Ad and load-more rows are never stored here,
     * only in the rebuilt display list.
     */
    private List<ScoreRecord> scores = new ArrayList<>();

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        setContentView(LayoutIds.activityScoreList);
        initToolbar();
        setTitle(StringIds.scoreListTitle);
        listView = getView(ViewIds.scoreList);
        emptyView = getView(ViewIds.emptyView);

        adapter = new BaseListAdapter<ScoreRecord>(this) {
            @Override
            public void bind(ViewHolder holder, ScoreRecord scoreRecord, int position, int itemViewType) {
                if (itemViewType == 0) {
                    holder.setText(ViewIds.scoreInfoText, scoreRecord.getInfo());
                    holder.setText(ViewIds.scoreTimeText, StringUtils.formatDate(new Date(scoreRecord.getCreatedTime())));

                    TextView tv = holder.getView(ViewIds.scoreText);
                    // A zero change counts as a gain and shows "+0". A negative value already
                    // carries its minus sign, so -5 shows as "-5" in the accent color.
                    if (scoreRecord.getChange() >= 0) {
                        tv.setText("+" + scoreRecord.getChange());
                        tv.setTextColor(getResources().getColor(ColorIds.increaseColor));
                    } else {
                        tv.setText("" + scoreRecord.getChange());
                        tv.setTextColor(getResources().getColor(ColorIds.accentColor));
                    }
                } else if (itemViewType == 1) {
                    ViewGroup flowAdLayout = (ViewGroup) holder.getItemView();
                    showFlowAd(flowAdLayout);
                }
            }
        };
        // Registers a layout for each of the three row kinds: record (0), ad (1) and load-more
        // (2).
        adapter.addItemType(0, LayoutIds.itemScoreRecord, false);
        adapter.addItemType(1, LayoutIds.itemFlowAd, false);
        adapter.addItemType(2, LayoutIds.itemLoadMore, false);
        adapter.setItems(scores);

        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener((adapterView, view, i, l) -> onItemClicked(adapterView, view, i, l));

        loadPage();
    }

    private void onItemClicked(AdapterView<?> adapterView, View view, int i, long l) {
        ScoreRecord scoreRecord = adapter.getItem(i);
        // Type 2 is the "load more" row
        if (scoreRecord.getType() == 2) {
            loadPage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first means that resuming again never queues a second copy of the ad task.
        emptyView.removeCallbacks(periodicInterstitial);
        emptyView.postDelayed(periodicInterstitial, 30000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        emptyView.removeCallbacks(periodicInterstitial);
    }

    /**
     * Every user gets the interstitial, and only non-VIP users also get the timed one.
     */
    private void showPeriodicInterstitial() {
        showInterstitial();
        if (!app.isVip()) {
            showTimerInterstitial(180000);
        }
    }

    private void updateList(List<ScoreRecord> scores) {
        adapter.setItems(scores);
        adapter.notifyDataSetChanged();
    }

    /**
     * With no signed-in user the screen shows an error and closes without making a request.
     */
    private void loadPage() {
        if (getApp().getUserInfo() == null) {
            toastError(StringIds.notLoggedIn);
            finish();
            return;
        }
        showProgressDialog(StringIds.loading);
        AccountManager.getInstance().loadScoreOrders(getApp(), pageIndex, this::onPageLoaded);
    }

    private void onPageLoaded(boolean success, PageResult<ScoreRecord> page) {
        hideProgressDialog();
        if (!success) {
            toastError(StringIds.loadFailed);
            finish();
            return;
        }
        // Increases only on success, so a failed load never skips a page. A failure closes the
        // screen anyway.
        pageIndex = pageIndex + 1;
        totalPages = page.getTotal();
        scores.addAll(page.getItems());

        // Insert an ad row after every sixth record
        List<ScoreRecord> scores = new ArrayList<>();
        // i is increased before the modulo test, so an ad follows each 6th record. With 13
        // records, ads come after records 6 and 12, making 15 rows. Because the list is rebuilt
        // from the full list every time, ads are never duplicated across loads.
        for (int i = 0; i < this.scores.size();) {
            scores.add(this.scores.get(i++));
            if (i % 6 == 0) {
                scores.add(new ScoreRecord(1));
            }
        }
        // With fewer than 6 records the loop adds no ad, so one is added at the end. With exactly
        // 6, the loop has already added one, so none is added here.
        if (this.scores.size() < 6) {
            scores.add(new ScoreRecord(1));
        }

        // Load more is offered while the next page index is below the total the server reported.
        // With a total of 3, the row appears after the first and second loads but not after the
        // third.
        if (pageIndex < totalPages) {
            scores.add(new ScoreRecord(2));
        }
        // The rebuilt list is handed over on the UI thread because updating the adapter refreshes
        // the ListView.
        runOnSafeUiThread(() -> {
            updateList(scores);
        });
    }
}
