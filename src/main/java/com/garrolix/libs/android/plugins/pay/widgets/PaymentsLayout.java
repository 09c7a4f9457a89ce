/*
 * Shows a payment-method picker with three rows for WeChat, Alipay and Google Play, and makes
 * visible only the rows whose channel PayManager reports. At most one row is highlighted at a
 * time. Construction inflates the layout, wires each row's click to selectPayMethod with that
 * row's channel id, and then preselects a default. The chosen id is kept in payMethod and read
 * back through getPayMethod.
 */
package com.garrolix.libs.android.plugins.pay.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrolix.libs.android.common.widgets.IconTextView;

import app.core.ColorIds;
import app.core.LayoutIds;
import app.core.ViewIds;

import app.pay.PayManager;

import utils.StringUtils;

public class PaymentsLayout extends LinearLayout {

    /**
     * Each row container starts hidden and is restyled by updateItemState on every selection.
     */
    private ViewGroup wechatGroup = null;
    private ViewGroup alipayGroup = null;
    private ViewGroup googleGroup = null;
    /**
     * Holds the last id passed to selectPayMethod, or null when no channel was available at
     * construction.
     */
    private String payMethod = null;

    public PaymentsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * The title and the check icon both take the selected or normal color, and the check icon is
     * GONE unless the row is selected.
     */
    private void updateItemState(ViewGroup item, boolean state) {
        int color1 = getResources().getColor(ColorIds.pay_item_selected);
        int color0 = getResources().getColor(ColorIds.pay_item_normal);

        ImageView iv_icon = item.findViewById(ViewIds.iv_icon);
        TextView tv_title = item.findViewById(ViewIds.tv_title);
        IconTextView icon_ftv_icon = item.findViewById(ViewIds.icon_ftv_icon);

        if (state) {
            tv_title.setTextColor(color1);
            icon_ftv_icon.setTextColor(color1);
            icon_ftv_icon.setVisibility(View.VISIBLE);
        } else {
            tv_title.setTextColor(color0);
            icon_ftv_icon.setTextColor(color0);
            icon_ftv_icon.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        View.inflate(getContext(), LayoutIds.payments_layout, this);

        wechatGroup = findViewById(ViewIds.layout_wechat);
        alipayGroup = findViewById(ViewIds.layout_alipay);
        googleGroup = findViewById(ViewIds.layout_google_play);

        wechatGroup.setVisibility(View.GONE);
        alipayGroup.setVisibility(View.GONE);
        googleGroup.setVisibility(View.GONE);

        wechatGroup.setOnClickListener(this::onWechatClick);

        alipayGroup.setOnClickListener(this::onAlipayClick);

        googleGroup.setOnClickListener(this::onGoogleClick);

        // Channels are checked in the order Alipay, WeChat, Google Play, and a later channel
        // becomes the default only if none is set yet. For example, with only GOOGLE_PLAY offered,
        // the first two blocks are skipped, def_pay_channel stays null and Google Play is
        // preselected.
        String def_pay_channel = null;
        if (PayManager.getInstance().hasChannel("ALIPAY_APP")) {
            alipayGroup.setVisibility(View.VISIBLE);
            if (StringUtils.isBlank(null)) {
                def_pay_channel = "ALIPAY_APP";
            }
        }

        if (PayManager.getInstance().hasChannel("WECHAT_APP")) {
            wechatGroup.setVisibility(View.VISIBLE);
            if (StringUtils.isBlank(def_pay_channel)) {
                def_pay_channel = "WECHAT_APP";
            }
        }

        if (PayManager.getInstance().hasChannel("GOOGLE_PLAY")) {
            googleGroup.setVisibility(View.VISIBLE);
            if (def_pay_channel == null) {
                def_pay_channel = "GOOGLE_PLAY";
            }
        }

        // With no channel available this passes null, so no row is highlighted.
        selectPayMethod(def_pay_channel);
    }

    private void onWechatClick(View v) {
        selectPayMethod("WECHAT_APP");
    }

    private void onAlipayClick(View v) {
        selectPayMethod("ALIPAY_APP");
    }

    private void onGoogleClick(View v) {
        selectPayMethod("GOOGLE_PLAY");
    }

    /**
     * All rows are cleared first so an earlier choice never stays lit; an id matching no case
     * highlights nothing but is still stored.
     */
    private void selectPayMethod(String payMethod) {
        updateItemState(alipayGroup, false);
        updateItemState(wechatGroup, false);
        updateItemState(googleGroup, false);
        if (payMethod != null) {
            switch (payMethod) {
                case "ALIPAY_APP" -> updateItemState(alipayGroup, true);
                case "WECHAT_APP" -> updateItemState(wechatGroup, true);
                case "GOOGLE_PLAY" -> updateItemState(googleGroup, true);
            }
        }
        this.payMethod = payMethod;
    }

    public String getPayMethod() {
        return payMethod;
    }
}
