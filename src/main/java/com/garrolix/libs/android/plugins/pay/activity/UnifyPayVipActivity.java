/*
 * Runs the membership purchase screen: user header and status, a list of VIP plans, contact links
 * and a pay button. Each resume loads the VIP goods into renderPlans, which builds the plan rows
 * and selects the first through selectPlan, and refreshes the account, which re-runs bindViews.
 * Paying goes onPayClick, createVipOrder, onOrderCreated, payOrder; a successful payment starts
 * polling the order detail through checkOrderStatus and onOrderChecked until it reads PAYED or
 * retries run out. selectedPlan and selectedOrder carry the chosen plan and paid order between
 * these steps.
 */
package com.garrolix.libs.android.plugins.pay.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrolix.libs.android.common.widgets.IconTextView;
import com.garrolix.libs.android.common.widgets.RoundImageView;
import com.garrolix.libs.android.plugins.activity.BaseAppActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyLoginActivity;
import com.garrolix.libs.android.plugins.pay.widgets.PaymentsLayout;

import app.account.model.UserInfo;

import helpers.ApkHelper;
import logging.Logger;

import image.ImageLoader;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.login.AccountManager;

import model.Goods;
import model.Order;

import app.pay.PayManager;

import payment.PayCallback;

import app.core.ColorIds;
import app.core.DimenIds;
import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;

import utils.StringUtils;

import logincallback.WxCccCallback;

/**
 * VIP开通页面 Activity
 */
public class UnifyPayVipActivity extends BaseAppActivity {
    private static final Logger log = Logger.getLogger(UnifyPayVipActivity.class);
    /**
     * Used only to pick which tip text bindViews shows.
     */
    private Random random = new Random();

    private RoundImageView avatarView = null;
    private TextView nameView = null;
    private TextView userIdView = null;
    private ImageView iconView = null;
    private TextView statusView = null;

    private TextView priceView = null;
    private TextView originalPriceView = null;
    private TextView serviceView = null;
    private TextView qqView = null;
    private TextView emailView = null;
    private TextView tipView = null;

    private ViewGroup planContainer = null;

    private PaymentsLayout paymentsLayout = null;

    private Button payButton = null;

    /**
     * selectedPlan is set by selectPlan and read by onPayClick; selectedOrder is set only after
     * payOrder reports success and is read when composing the support email.
     */
    private Goods selectedPlan = null;
    private Order selectedOrder = null;


    /**
     * One poll step: shows progress and asks PayManager for the order detail; the answer comes
     * back through onOrderChecked with the same retryCount, which decides whether to poll again.
     */
    private void checkOrderStatus(Long orderNo, Long authNo, int retryCount) {
        showProgressDialog(StringIds.checkingOrder);
        PayManager.getInstance().loadOrderDetail(app, orderNo, authNo,
                (success, order) -> onOrderChecked(retryCount, orderNo, authNo, success, order));
    }

    private void initPaymentSdk() {
        PayManager.getInstance();
    }

    /**
     * Also re-run by onUserRefreshed after every account refresh, so each run re-sets texts, paint
     * flags and listeners and rolls the tip again.
     */
    private void bindViews() {
        this.avatarView = getView(ViewIds.imageViewAvatar);
        this.nameView = getView(ViewIds.textViewName);
        this.userIdView = getView(ViewIds.textViewUserId);
        this.iconView = getView(ViewIds.imageViewVipIcon);

        this.statusView = getView(ViewIds.textViewStatus);

        this.planContainer = getView(ViewIds.layoutPlans);

        this.priceView = getView(ViewIds.textViewPrice);
        this.originalPriceView = getView(ViewIds.textViewOriginalPrice);

        this.paymentsLayout = getView(ViewIds.paymentsLayout);

        this.payButton = getView(ViewIds.buttonPay);

        this.serviceView = getView(ViewIds.textViewService);
        this.qqView = getView(ViewIds.textViewQq);
        this.emailView = getView(ViewIds.textViewEmail);

        this.tipView = getView(ViewIds.textViewTip);
        // nextInt(3) returns 0, 1 or 2, so the rare tip shows about one time in three.
        if (random.nextInt(3) == 0) {
            this.tipView.setText(StringIds.vipTipRare);
        } else {
            this.tipView.setText(StringIds.vipTipDefault);
        }

        this.serviceView.setVisibility(View.GONE);
        this.qqView.setVisibility(View.GONE);
        // The service link needs both config values to be non-blank; the qqView link needs only
        // the non-overseas check, and the email link is always wired.
        if (!app.isOverseasVersion()) {
            if (StringUtils.isNotBlank(
                    getApp().getConfig().getString("wx_corp_id"),
                    getApp().getConfig().getString("wx_corp_kefu_url")
            )) {
                this.serviceView.setVisibility(View.VISIBLE);
                this.serviceView.setOnClickListener(this::onServiceClick);
            }
            this.qqView.setOnClickListener(this::onQqClick);
            this.qqView.setVisibility(View.VISIBLE);
        }
        this.emailView.setOnClickListener(this::onEmailClick);

        final UserInfo userInfo = getApp().getUserInfo();
        Date vipExpireAt = null;
        final boolean isVip;
        // Signed out, the header shows placeholders and the button invites login; onPayClick then
        // opens the login screen instead of ordering.
        if (userInfo == null) {
            this.nameView.setText("----");
            this.userIdView.setText(getString(StringIds.userIdFormat, "----"));
            this.payButton.setText(StringIds.loginToPay);
            isVip = false;
        } else {
            if (StringUtils.isNotBlank(userInfo.getAvatar())) {
                int thumbSize = getResources().getDimensionPixelSize(DimenIds.avatarSize);
                ImageLoader.load(userInfo.getAvatar(), avatarView, new ImageLoader.ThumbnailSize(thumbSize, thumbSize), true, null);
            }
            this.nameView.setText(userInfo.getName());
            this.userIdView.setText(getString(StringIds.userIdFormat, userInfo.getAccountId().toString()));
            this.payButton.setText(StringIds.payNow);
            vipExpireAt = userInfo.getVipExpireDate();
            isVip = userInfo.isVip();
        }

        // Three forms: no expiry date gives the none text in angle brackets; a past date gives the
        // date plus the expired suffix; a future date uses the expires-at format. Dates are
        // written as yyyy-MM-dd.
        String vipEdStr = "<" + getString(StringIds.vipStatusNone) + ">";
        if (vipExpireAt != null) {
            if (vipExpireAt.getTime() < System.currentTimeMillis()) {
                vipEdStr = "<" + StringUtils.formatDate(vipExpireAt, "yyyy-MM-dd") + getString(StringIds.vipExpiredSuffix) + ">";
            } else {
                vipEdStr = "<" + getString(StringIds.vipExpiresAtFormat, StringUtils.formatDate(vipExpireAt, "yyyy-MM-dd")) + ">";
            }
        }

        // setFlags replaces every paint flag: a member gets all flags cleared, removing a
        // strike-through left by an earlier bind; a non-member ends with strike-through plus
        // anti-alias from the second call.
        Paint textPaint = statusView.getPaint();
        if (isVip) {
            textPaint.setFlags(0);
        } else {
            textPaint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            statusView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        }

        // The same color tints the VIP icon, so icon and status text change together.
        int color = getResources().getColor(isVip ? ColorIds.vipActive : ColorIds.textNormal);
        statusView.setTextColor(color);
        statusView.setText(getString(StringIds.vipStatusFormat, vipEdStr));
        iconView.setColorFilter(color);

        qqView.setText(getString(StringIds.qqContactFormat, getString(StringIds.serviceQq)));
        emailView.setText(getString(StringIds.emailContactFormat, getString(StringIds.serviceEmail)));

        // These calls also replace all flags, leaving the three contact texts with underline only.
        serviceView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        qqView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        emailView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        payButton.setOnClickListener(this::onPayClick);

        initPaymentSdk();
    }

    /**
     * Takes one off retryCount before polling again, so a poll started at 10 runs down to 0.
     */
    private void retryCheckOrder(Long orderNo, Long authNo, int retryCount) {
        checkOrderStatus(orderNo, authNo, retryCount - 1);
    }

    private void closeOnConfirm(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * A PAYED order hides the progress dialog, refreshes the account, which rebinds the header,
     * and shows a summary whose OK button closes the screen. Anything else waits 2 s via
     * payButton.postDelayed and polls again while retryCount is above 0; at 0 it shows the
     * unknown-result alert. Starting from 10, that is at most 11 queries with ten 2 s waits.
     */
    private void onOrderChecked(int retryCount, Long orderId, Long accountId, boolean success, Order order) {
        if (success && order != null && "PAYED".equalsIgnoreCase(order.getStatus())) {
            if ("PAYED".equalsIgnoreCase(order.getStatus())) {
                hideProgressDialog();

                //重新加载用户信息
                AccountManager.getInstance().refreshAccountInfo(app, (refreshed, user) -> onUserRefreshed(refreshed, user));

                String t = getString(StringIds.paySuccessTitle);
                String c = getString(StringIds.paySuccessMessage);

                // The VIP-days and points lines are added only for positive values, so the summary
                // can be the base message alone.
                if (order.getVipDays() != null && order.getVipDays() > 0) {
                    c = c + "\n" + getString(StringIds.vipDaysFormat, order.getVipDays());
                }

                if (order.getPoints() != null && order.getPoints() > 0) {
                    c = c + "\n" + getString(StringIds.pointsFormat, order.getPoints());
                }
                alert(t, c, getString(StringIds.ok), (dialog, which) -> closeOnConfirm(dialog, which));
            }
        } else {
            if (retryCount > 0) {
                payButton.postDelayed(() -> retryCheckOrder(orderId, accountId, retryCount), 2000);
            } else {
                hideProgressDialog();
                alert(StringIds.payResultUnknownTitle, StringIds.payResultUnknownMessage, StringIds.ok);
            }
        }
    }

    private void onServiceClick(View v) {
        openWorkWechatService();
    }

    private void onQqClick(View v) {
        chatWithQq2();
    }

    private void onEmailClick(View v) {
        sendEmailToService();
    }

    private void onPlanClick(ViewGroup rootView, Goods plan, View v) {
        selectPlan(rootView, plan);
    }

    /**
     * Rebuilds the plan list from scratch on every goods load, that is every resume, then selects
     * the first plan, so an earlier choice is reset. Each plan row is followed by a divider View
     * of planSpacing height, so the container alternates row, divider.
     */
    private void renderPlans(List<Goods> plans) {
        planContainer.removeAllViews();

        int selectedColor = getResources().getColor(ColorIds.vipActive);
        int textColor = getResources().getColor(ColorIds.textNormal);
        int paddings = getResources().getDimensionPixelOffset(DimenIds.planSpacing);
        int thumbSize = getResources().getDimensionPixelSize(DimenIds.planIconSize);

        //第一个元素
        View firstRoot = null;
        Goods firstData = null;

        for (int i = 0; i < plans.size(); i++) {
            Goods plan = plans.get(i);

            //创建每一个元素的显示控件
            ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(LayoutIds.itemVipPlan, planContainer, false);
            ImageView imageViewIcon = rootView.findViewById(ViewIds.imageViewIcon);
            IconTextView textViewSelected = rootView.findViewById(ViewIds.textViewSelected);
            TextView textViewTitle = rootView.findViewById(ViewIds.textViewGoodsName);
            TextView textViewDiscountTip = rootView.findViewById(ViewIds.textViewDiscountTip);

            textViewSelected.setTextColor(Color.WHITE);
            textViewTitle.setTextColor(textColor);

            textViewTitle.setText(plan.getName());

            if (StringUtils.isNotBlank(plan.getImage())) {
                ImageLoader.load(plan.getImage(), imageViewIcon, new ImageLoader.ThumbnailSize(thumbSize, thumbSize), true, null);
            }

            // The discount is a percentage: below 100 shows the tip, while null or 100 and above
            // hides it.
            if (plan.getDiscount() != null && plan.getDiscount() < 100) {
                textViewDiscountTip.setText(getString(StringIds.discountFormat, plan.getDiscount()));
            } else {
                textViewDiscountTip.setVisibility(View.GONE);
            }

            rootView.setOnClickListener(v -> onPlanClick(rootView, plan, v));
            planContainer.addView(rootView);

            View paddingView = new View(this);
            paddingView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, paddings));
            paddingView.setBackgroundResource(ColorIds.divider);

            planContainer.addView(paddingView);

            // onPlansLoaded only calls this with a non-empty list, so firstRoot and firstData are
            // set before the selectPlan below.
            if (firstRoot == null) {
                firstData = plan;
                firstRoot = rootView;
            }
        }

        selectPlan(firstRoot, firstData);
    }

    /**
     * Before any successful payment, the order and account placeholders in the template are
     * replaced with empty strings.
     */
    private void sendEmailToService() {
        String oid = "";
        String cid = "";
        if (selectedOrder != null) {
            oid = selectedOrder.getOrderId().toString();
            cid = selectedOrder.getAccountId().toString();
        }

        sendEmail(getString(StringIds.serviceEmail),
                getString(StringIds.emailSubjectFormat, oid),
                getString(StringIds.emailBodyTemplate).replace("[accountId]", cid).replace("[orderId]", oid));
    }

    private void onPlansLoaded(boolean success, List<Goods> plans) {
        // A failed load or an empty plan list closes the screen rather than showing an empty list.
        if (success && plans != null && plans.size() > 0) {
            runOnSafeUiThread(() -> renderPlans(plans));
        } else {
            toastError(StringIds.loadGoodsFailed);
            finish();
        }
    }

    /**
     * Highlights the chosen row by walking the container: dividers are plain Views and fail the
     * ViewGroup check, and rows missing either text view are skipped. Then it shows the prices and
     * stores the plan for onPayClick.
     */
    private void selectPlan(View rootView, Goods plan) {
        int selectedColor = getResources().getColor(ColorIds.selected);
        int textColor = getResources().getColor(ColorIds.textNormal);

        for (int i = 0; i < planContainer.getChildCount(); i++) {
            View child = planContainer.getChildAt(i);
            if (child instanceof ViewGroup) {
                TextView textViewSelected = child.findViewById(ViewIds.textViewSelected);
                TextView textViewTitle = child.findViewById(ViewIds.textViewGoodsName);
                ImageView imageViewIcon = child.findViewById(ViewIds.imageViewIcon);

                if (textViewSelected == null || textViewTitle == null) {
                    continue;
                }

                if (child == rootView) {
                    //选中
                    textViewSelected.setTextColor(selectedColor);
                    textViewTitle.setTextColor(selectedColor);
                } else {
                    textViewSelected.setTextColor(Color.WHITE);
                    textViewTitle.setTextColor(textColor);
                }
            }
        }

        Integer originPrice, currentPrice;
        originPrice = plan.getCashPrice();
        // Integer math on hundredths: 3000 at discount 80 gives 3000 * 80 / 100 = 2400; the
        // division truncates, so 999 at 85 gives 84915 / 100 = 849.
        currentPrice = plan.getDiscount() == null ? originPrice : originPrice * plan.getDiscount() / 100;

        // 获取价格显示符号
        final String priceMarkT = PayManager.getCurrencyMark(getApp());

        // 2400 shows as 24.00 after the currency mark; the struck-through original shows only when
        // a discount is set and is not 100.
        priceView.setText(StringUtils.format(priceMarkT + "%.2f", currentPrice * 1.0f / 100));
        originalPriceView.setText(StringUtils.format(priceMarkT + "%.2f", originPrice * 1.0f / 100));
        if (plan.getDiscount() == null || plan.getDiscount().equals(100)) {
            originalPriceView.setVisibility(View.GONE);
        } else {
            originalPriceView.setVisibility(View.VISIBLE);
        }

        selectedPlan = plan;
    }

    /**
     * On success the progress dialog stays up while payOrder runs; onFailure hides it, and on
     * success the order polling takes it over.
     */
    private void onOrderCreated(boolean success, Order order) {
        if (success) {
            showProgressDialog(StringIds.waitingPayResult);
            PayManager.getInstance().payOrder(this, order, new PayCallback() {
                @Override
                public void onFailure(String orderNo, int resultCode, String errorMessage) {
                    // Codes 1, 2 and 4 show a toast and 5 shows an alert with the returned
                    // message; any other code shows nothing, but the dialog is hidden in every
                    // case.
                    switch (resultCode) {
                        case 1:
                            toastError(StringIds.payFailed);
                            break;
                        case 2:
                            toastError(StringIds.payFailed);
                            break;
                        case 5:
                            alert(
                                    getString(StringIds.payFailedTitle),
                                    errorMessage,
                                    getString(StringIds.ok)
                            );
                            break;
                        case 4:
                            toastError(StringIds.payFailed);
                            break;
                    }
                    hideProgressDialog();
                }

                @Override
                public void onSuccess(String orderNo, Map<String, Object> callData) {
                    // Kept so a later support email carries this order's ids; polling starts with
                    // 10 retries.
                    selectedOrder = order;
                    checkOrderStatus(order.getOrderId(), order.getAccountId(), 10);
                }
            });
        } else {
            hideProgressDialog();
            toastError(StringIds.payFailed);
        }
    }

    /**
     * Checks in order: a plan, a pay method, then sign-in; a signed-out user is sent to the login
     * screen and no order is created.
     */
    private void onPayClick(View v) {
        String payMethod = paymentsLayout.getPayMethod();

        if (selectedPlan == null) {
            toastError(StringIds.selectGoodsFirst);
            return;
        }

        if (payMethod == null) {
            toastError(StringIds.selectPayMethodFirst);
            return;
        }

        final UserInfo userInfo = getApp().getUserInfo();
        if (userInfo == null) {
            startActivity(new Intent(this, UnifyLoginActivity.class));
            return;
        }

        Long authNo = userInfo.getAccountId();
        showProgressDialog(StringIds.creatingOrder);

        PayManager.getInstance().createVipOrder(
                this,
                authNo,
                selectedPlan.getId(),
                payMethod,
                (success, order) -> onOrderCreated(success, order)
        );
    }

    private void chatWithQq2() {
        chatWithQq(getString(StringIds.serviceQq));
    }

    /**
     * Ignores the success flag and the user passed in; bindViews reads the account again from
     * getApp() and runs on the UI thread.
     */
    private void onUserRefreshed(boolean success, UserInfo userInfo) {
        runOnSafeUiThread(() -> bindViews());
    }

    /**
     * Needs both config values; the callback ignores its result values and opens the service URL
     * on the UI thread, and an interstitial is requested for the next resume right after the
     * request.
     */
    private void openWorkWechatService() {
        String corpId = getApp().getConfig().getString("wx_corp_id");
        String kefuUrl = getApp().getConfig().getString("wx_corp_kefu_url");

        if (StringUtils.isNotBlank(corpId, kefuUrl)) {
            AccountManager.getInstance().requestWxCcc(this, corpId, kefuUrl, new WxCccCallback() {
                private void openUrl(String url) {
                    ApkHelper.openUrl(UnifyPayVipActivity.this, url);
                }

                @Override
                public void onResult(int i, int i1, String s) {
                    runOnSafeUiThread(() -> openUrl(kefuUrl));
                }
            });
            showInterstitialNextResume();
        }
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        setContentView(LayoutIds.activityPayVip);

        initToolbar();
        setTitle(StringIds.titleVip);

        bindViews();
    }

    /**
     * Every resume reloads the goods and refreshes the account, so coming back from the login
     * screen shows the signed-in header and a rebuilt plan list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PayManager.getInstance().loadGoods(getApp(), (long) getApp().getChannelId(), "VIP",
                (success, plans) -> onPlansLoaded(success, plans));

        //加载用户信息
        AccountManager.getInstance().refreshAccountInfo(getApp(), (success, userInfo) -> onUserRefreshed(success, userInfo));
    }
}
