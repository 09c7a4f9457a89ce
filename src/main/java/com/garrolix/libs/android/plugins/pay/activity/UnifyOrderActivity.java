/*
 * Shows the signed-in user's recent orders in a pull-to-refresh list, with an ad slot after every
 * fourth order and footer and interstitial ads timed from each resume. onActivityCreated builds
 * the list, a two-type adapter and the refresh hook, then calls loadOrders, which asks PayManager
 * for recent orders. onOrdersLoaded wraps each Order in an OrderItem, inserts the ad items and
 * swaps the adapter contents on the UI thread; bindOrderItem then fills each order row. A missing
 * sign-in or a failed load shows an error and closes the screen.
 */
package com.garrolix.libs.android.plugins.pay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrolix.libs.android.common.widgets.PinnedSectionListView;
import com.garrolix.libs.android.plugins.activity.BaseAppActivity;

import app.account.model.UserInfo;

import adapter.BaseListAdapter;

import helpers.ApkHelper;
import common.ClipboardHelper;

import holder.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import model.Order;
import models.OrderItem;

import app.pay.PayManager;

import app.core.ColorIds;
import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;

import utils.StringUtils;

public class UnifyOrderActivity extends BaseAppActivity {
    private PinnedSectionListView listView = null;
    private BaseListAdapter<OrderItem> adapter = null;
    private View emptyView = null;
    private LinearLayout footerLayout = null;
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * Both Runnables are kept in fields so onPause can remove the exact instances that onResume
     * posted; removeCallbacks matches by identity, so a fresh lambda there would leave the ads
     * pending.
     */
    private final Runnable footerAdTask = this::showFooterAd;
    private final Runnable interstitialAdTask = this::showInterstitialAd;

    /**
     * Fills one recycled order row. Each optional part is set both visible and gone, and a missing
     * time writes empty text, so nothing from the item the row showed before survives.
     */
    private void bindOrderItem(final ViewHolder holder, final OrderItem data, int pos, int viewType) {
        final TextView textViewRemark = holder.getView(ViewIds.textViewRemark);
        final TextView textViewOrderNo = holder.getView(ViewIds.textViewOrderNo);
        final TextView textViewNote = holder.getView(ViewIds.textViewNote);
        final View layoutExpress = holder.getView(ViewIds.layoutExpress);
        final View btnCopyExpressNo = holder.getView(ViewIds.btnCopyExpressNo);
        final View btnOpenExpressQuery = holder.getView(ViewIds.btnOpenExpressQuery);

        if (StringUtils.isNotBlank(data.getIconUrl())) {
            holder.setImageUrl(ViewIds.imageViewIcon, data.getIconUrl());
        } else {
            holder.setImageDrawable(ViewIds.imageViewIcon, null);
        }

        holder.setText(ViewIds.textViewTitle, data.getTitle());
        // Amounts are held in hundredths: 1999 becomes 19.99 after the /100f and "%.2f", then gets
        // the price-unit string in front.
        String amount = getString(StringIds.priceUnit) + StringUtils.format("%.2f", data.getAmount() / 100f);
        holder.setText(ViewIds.textViewAmount, amount);

        String remark = data.getRemark(app);
        if (StringUtils.isNotEmpty(remark)) {
            textViewRemark.setVisibility(View.VISIBLE);
            textViewRemark.setText(remark);
        } else {
            textViewRemark.setVisibility(View.GONE);
        }

        if (StringUtils.isNotEmpty(data.getOrderNo())) {
            textViewOrderNo.setText(getString(StringIds.orderNoLabel) + ": " + data.getOrderNo());
            textViewOrderNo.setVisibility(View.VISIBLE);
        } else {
            textViewOrderNo.setVisibility(View.GONE);
        }

        String note = data.getNote();
        if (StringUtils.isNotEmpty(note)) {
            textViewNote.setVisibility(View.VISIBLE);
            textViewNote.setText(note);
        } else {
            textViewNote.setVisibility(View.GONE);
        }

        // The section shows the express info text, while the copy button copies getExpressNo, not
        // the displayed text.
        if (StringUtils.isNotEmpty(data.getExpressInfo())) {
            layoutExpress.setVisibility(View.VISIBLE);
            holder.setText(ViewIds.textViewExpressNo, data.getExpressInfo());
            btnCopyExpressNo.setOnClickListener(v -> copyExpressNo(data, v));
            // A config flag hides the tracking button; when the flag is off, the button opens a
            // tracking web page whose query carries the express number.
            boolean queryDisabled = getApp().getConfig().getBooleanValue("wx_kd100_disabled");
            if (!queryDisabled) {
                String url = "https://m.kuaidi100.com/result.jsp?nu=" + data.getExpressNo();
                btnOpenExpressQuery.setVisibility(View.VISIBLE);
                btnOpenExpressQuery.setOnClickListener(v -> openExpressQuery(url, v));
            } else {
                btnOpenExpressQuery.setVisibility(View.GONE);
            }
        } else {
            layoutExpress.setVisibility(View.GONE);
        }

        if (data.getCreateTime() != null) {
            holder.setText(ViewIds.textViewOrderTime, StringUtils.formatDate(data.getCreateTime(), "yyyy-MM-dd HH:mm"));
        } else {
            holder.setText(ViewIds.textViewOrderTime, "");
        }

        TextView textViewPayResult = holder.getView(ViewIds.textViewPayResult);
        // The color is reset to normal before the status switch, so only PAYED rows get the paid
        // color and a recycled row does not keep it.
        textViewPayResult.setTextColor(getResources().getColor(ColorIds.textNormal));
        // The three codes in the second group share one icon.
        switch (data.getPayMethod()) {
            case "ALIPAY_APP":
                holder.setImageResource(ViewIds.imageViewPayMethodIcon, DrawableIds.iconAlipay);
                break;
            case "WX_MINI_APP":
            case "WX_OFFICIAL_ACCOUNT":
            case "WECHAT_APP":
                holder.setImageResource(ViewIds.imageViewPayMethodIcon, DrawableIds.iconWechat);
                break;
            case "GOOGLE_PLAY":
                holder.setImageResource(ViewIds.imageViewPayMethodIcon, DrawableIds.iconGooglePlay);
                break;
        }

        // The status code only picks the label string; PAYED is the one case that also changes the
        // color.
        switch (data.getStatus()) {
            case "WAITING_PAY":
                holder.setTextResource(ViewIds.textViewPayResult, StringIds.statusWaitingPay);
                break;
            case "PAYED":
                textViewPayResult.setTextColor(getResources().getColor(ColorIds.payed));
                holder.setTextResource(ViewIds.textViewPayResult, StringIds.statusPayed);
                break;
            case "NOT_PAY":
                holder.setTextResource(ViewIds.textViewPayResult, StringIds.statusNotPay);
                break;
            case "REFUNDED_ALL":
                holder.setTextResource(ViewIds.textViewPayResult, StringIds.statusRefundedAll);
                break;
            case "REFUNDING":
                holder.setTextResource(ViewIds.textViewPayResult, StringIds.statusRefunding);
                break;
            case "REFUNDED":
                holder.setTextResource(ViewIds.textViewPayResult, StringIds.statusRefunded);
                break;
            case "REVOKED":
                holder.setTextResource(ViewIds.textViewPayResult, StringIds.statusRevoked);
                break;
            case "CLOSED":
                holder.setTextResource(ViewIds.textViewPayResult, StringIds.statusClosed);
                break;
            case "PAY_FAILED":
                holder.setTextResource(ViewIds.textViewPayResult, StringIds.statusPayFailed);
                break;
        }
    }

    private void copyExpressNo(final OrderItem data, View v) {
        ClipboardHelper.copy(app, data.getExpressNo());
        toastSuccess(StringIds.copySuccess);
    }

    private void openExpressQuery(final String url, View v) {
        ApkHelper.openUrl(app, url);
    }

    private void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Replaces the whole adapter list rather than appending, so a pull-to-refresh shows only the
     * latest result.
     */
    private void updateList(List<OrderItem> datas) {
        adapter.setItems(datas);
        adapter.notifyDataSetChanged();
    }

    private void showFooterAd() {
        showAreaAd(footerLayout);
    }

    /**
     * Shows an interstitial now, then asks the base class for a timed one at 3 * 60 * 1000 =
     * 180000 ms.
     */
    private void showInterstitialAd() {
        showInterstitial();
        showTimerInterstitial(3 * 60 * 1000);
    }

    /**
     * Serves both the first load and pull-to-refresh. Without a signed-in user it shows an error
     * and closes the screen instead of querying.
     */
    private void loadOrders() {
        final UserInfo userInfo = getApp().getUserInfo();
        if (userInfo == null) {
            toastError(StringIds.loginRequired);
            finish();
        } else {
            // Integer division drops the last three digits: a channel id of 12345 gives 12.
            Integer ds = getApp().getChannelId() / 1000;
            PayManager.getInstance().loadRecentOrders(getApp(), ds, userInfo.getAccountId(),
                    (success, orders) -> onOrdersLoaded(success, orders));
        }
    }

    /**
     * The refresh spinner and progress dialog are cleared whatever the outcome; view changes go
     * through runOnSafeUiThread so they run on the UI thread whichever thread delivers the
     * callback.
     */
    private void onOrdersLoaded(boolean success, List<Order> orders) {
        runOnSafeUiThread(this::stopRefreshing);
        hideProgressDialog();

        if (success) {
            final List<OrderItem> allDataList = new ArrayList<>();
            // Worked case: 9 orders give an ad after the 4th and the 8th, 11 items in all; a
            // trailing group of fewer than four orders gets no ad.
            for (int i = 0; i < orders.size(); i++) {
                final Order order = orders.get(i);
                allDataList.add(new OrderItem(order));
                // 每4条订单后插入一个广告项
                if ((i + 1) % 4 == 0) {
                    allDataList.add(new OrderItem(1));
                }
            }
            runOnSafeUiThread(() -> updateList(allDataList));
        } else {
            toastError(StringIds.loadOrdersFailed);
            // A failure closes the screen, including a failure from a pull-to-refresh.
            finish();
        }
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        setContentView(LayoutIds.activityMyOrder);

        initToolbar();
        setTitle(StringIds.titleMyOrders);

        refreshLayout = getView(ViewIds.swipeRefreshLayout);
        listView = getView(ViewIds.listView);
        emptyView = getView(ViewIds.emptyView);

        // 底部广告布局
        footerLayout = new LinearLayout(this);
        // List views expect AbsListView.LayoutParams on their footer children, so plain
        // LinearLayout params are not used here.
        footerLayout.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        footerLayout.setOrientation(LinearLayout.VERTICAL);
        // The footer is added before setAdapter, and the ad code later fills this layout.
        listView.addFooterView(footerLayout);

        adapter = new BaseListAdapter<OrderItem>(this) {
            @Override
            public void bind(ViewHolder holder, OrderItem data, int position, int viewType) {
                // Only type 0 is bound; type-1 ad rows get their layout from addItemType and no
                // data binding here.
                switch (viewType) {
                    case 0:
                        bindOrderItem(holder, data, position, viewType);
                        break;
                }
            }
        };

        // 类型0: 订单, 类型1: 广告
        adapter.addItemType(0, LayoutIds.itemOrder, false);
        adapter.addItemType(1, LayoutIds.itemAd, false);

        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);

        refreshLayout.setOnRefreshListener(this::loadOrders);
        // setRefreshing(true) only shows the spinner and does not fire the refresh listener, so
        // loadOrders is called directly below.
        refreshLayout.setRefreshing(true);

        loadOrders();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The 2 s and 30 s delays count from each resume; a pause before then cancels both, and
        // the next resume starts counting again.
        footerLayout.postDelayed(footerAdTask, 2000);
        footerLayout.postDelayed(interstitialAdTask, 30000);
    }

    @Override
    protected void onPause() {
        footerLayout.removeCallbacks(footerAdTask);
        footerLayout.removeCallbacks(interstitialAdTask);
        super.onPause();
    }
}
