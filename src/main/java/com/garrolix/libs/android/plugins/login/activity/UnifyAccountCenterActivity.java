/*
 * Runs the user account center: a header with avatar, name, id, VIP state and score, a sign-in or
 * reward-ad button, an optional scrolling ad text, a banner and a menu list whose entries depend
 * on login state and config flags. onActivityCreated calls initViews, which binds views and
 * listeners, builds the menu into the shared menuItems list, fills the header once, and sets up
 * the optional ad text. Each onResume asks AccountManager to refresh account info.
 * onUserInfoLoaded then rebuilds the menu and header on the UI thread, and most successful actions
 * here (check-in, reward, redemption) call fetchUserInfo again. Menu taps are dispatched by
 * MenuItem type in onMenuItemClick. Code redemption runs from showFeedbackDialog through
 * loginByToken to onLoginResult.
 */
package com.garrolix.libs.android.plugins.login.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.common.widgets.RoundImageView;
import com.garrolix.libs.android.plugins.activity.AdFeedbackActivity;
import com.garrolix.libs.android.plugins.activity.AdWebViewActivity;
import com.garrolix.libs.android.plugins.activity.BaseAppActivity;
import com.garrolix.libs.android.plugins.ad.activity.AppRecommendActivity;
import com.garrolix.libs.android.plugins.pay.activity.UnifyDonateActivity;
import com.garrolix.libs.android.plugins.pay.activity.UnifyOrderActivity;
import com.garrolix.libs.android.plugins.pay.activity.UnifyPayVipActivity;

import app.promo.PushAction;

import app.login.AccountManager;

import app.media.LayoutAdapter;
import app.media.LayoutViewHolder;

import app.account.model.MenuItem;
import app.account.model.RedeemRecord;
import app.account.model.UserInfo;

import logincallback.WxCccCallback;

import app.dialogs.InputDialog;

import image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import app.pay.PayManager;

import helpers.ApkHelper;
import utils.DisplayUtils;
import utils.ShareUtils;

import utils.StringUtils;

import app.core.ColorIds;
import app.core.DimenIds;
import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;

import ads.adapter.AdManager;
import ads.adapter.RewardListener;

/**
 * 用户个人中心界面
 */
public class UnifyAccountCenterActivity extends BaseAppActivity {
    private RoundImageView       avatarView   = null;
    private View                 vipEntry     = null;
    private View                 scoreEntry   = null;
    private TextView             nameText     = null;
    private TextView             idText       = null;
    private TextView             vipStatusText = null;
    private TextView             expireText   = null;
    private TextView             scoreMallText = null;
    private TextView             scoreText    = null;
    private TextView             rewardText   = null;
    private Button               loginButton  = null;
    private Button               rewardButton = null;
    private TextView             adText       = null;
    private ViewGroup            bannerContainer = null;
    private RecyclerView         menuList     = null;
    private LayoutAdapter<MenuItem> menuAdapter = null;
    /**
     * reloadMenu clears and refills this same list instance; onUserInfoLoaded follows that with
     * notifyDataSetChanged on the adapter that was given this list.
     */
    private List<MenuItem>       menuItems     = new ArrayList<>();
    /**
     * Assigned only when VIP is enabled and the config holds score_ad_item; onAdClick is
     * registered only in that case, so it never runs while this is null.
     */
    private PushAction            scoreAdItem   = null;

    /**
     * 使用卡密兑换
     * @param token 卡密令牌
     */
    private void loginByToken(String token) {
        // Redemption needs a logged-in user; the progress dialog shown next is hidden in
        // onLoginResult once the asynchronous redeem call reports back.
        if(app.isNotLoggedIn()) {
            openLoginPage();
            return;
        }
        
        showProgressDialog();
        AccountManager.getInstance().redeemCode(getApp(), token, (ok, redeemInfo, code) -> {
            onLoginResult(ok, redeemInfo, code);
        });
    }

    /**
     * 初始化视图 - 布局加载 + 点击监听 + RecyclerView初始化 + 数据绑定
     */
    private void initViews() {
        // 1. 绑定基础视图
        vipEntry      = getView(ViewIds.vipEntry);
        scoreEntry    = getView(ViewIds.scoreEntry);
        avatarView    = getView(ViewIds.avatar);
        nameText      = getView(ViewIds.userName);
        idText        = getView(ViewIds.userId);
        vipStatusText  = getView(ViewIds.vipStatus);
        expireText    = getView(ViewIds.vipExpire);
        scoreMallText = getView(ViewIds.scoreMall);
        scoreText     = getView(ViewIds.score);
        rewardText    = getView(ViewIds.rewardTip);
        loginButton   = getView(ViewIds.loginButton);
        rewardButton  = getView(ViewIds.rewardButton);
        menuList      = getView(ViewIds.menuList);
        adText        = getView(ViewIds.adText);
        bannerContainer = getView(ViewIds.bannerContainer);

        // A TextView runs a marquee only while it is selected, so this lets a marquee-ellipsized
        // ad text scroll without focus.
        adText.setSelected(true);

        // 2. 绑定点击监听
        avatarView.setOnClickListener(this::onAvatarClick);
        // Avatar, name and id taps all lead to openProfile, which itself redirects to login when
        // no one is signed in.
        nameText.setOnClickListener(this::onNameClick);
        idText.setOnClickListener(this::onIdClick);
        loginButton.setOnClickListener(this::onLoginClick);
        rewardButton.setOnClickListener(this::onRewardClick);
        scoreEntry.setOnClickListener(this::onScoreClick);
        vipEntry.setOnClickListener(this::onVipClick);

        // 3. 初始化 RecyclerView + 适配器
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        menuList.setLayoutManager(layoutManager);

        // 添加分割线
        menuList.addItemDecoration(new DividerDecoration(getResources().getDrawable(ColorIds.menuDivider)));

        // 添加圆角装饰
        RoundCornerDecoration roundCornerItemDecoration = new RoundCornerDecoration();
        // The corner radius comes from a dimension resource in pixels and is applied to all four
        // corners of the list.
        roundCornerItemDecoration.setRadius(getResources().getDimensionPixelSize(DimenIds.menuCornerRadius));
        menuList.addItemDecoration(roundCornerItemDecoration);

        // 4. 声明适配器并实现抽象方法
        menuAdapter = new LayoutAdapter<MenuItem>() {
            // Menu rows forward to onMenuItemClick, which chooses an action from the item type.
            private void onMenuTap(MenuItem item, View view) {
                onMenuItemClick(item);
            }

            @Override
            public void bindItem(LayoutViewHolder holder, MenuItem item, int position, int viewType) {
                // View type 1 is a normal icon-and-text menu row and type 5 is an ad slot; any
                // other view type binds nothing.
                switch (viewType){
                    case 1: {
                        holder.setImage(ViewIds.menuIcon, item.getIconRes());
                        holder.setText(ViewIds.menuText, item.getSubtitle());
                        holder.itemView.setOnClickListener(v->onMenuTap(item, v));
                        break;
                    }

                    case 5: {
                        ViewGroup adContainer = (ViewGroup) holder.itemView;
                        // The container is emptied before showFlowAd so that a recycled holder
                        // does not keep an earlier ad beside the new one.
                        adContainer.removeAllViews();
                        showFlowAd(adContainer);
                        break;
                    }
                }
            }
        };
        menuAdapter.setLayoutId(1, LayoutIds.itemAccountMenu);
        menuAdapter.setLayoutId(5, LayoutIds.itemFlowAd);

        // 5. 加载菜单数据 + 绑定适配器
        reloadMenu();
        menuAdapter.setItems(menuItems);
        menuList.setAdapter(menuAdapter);

        // 6. 初始化用户界面数据
        updateUserView();

        // 7. 处理广告点击事件
        JSONObject appOptions = getApp().getConfig();
        // score_ad_item is optional; the scrolling ad text is shown only when it exists and VIP
        // features are enabled, and is hidden otherwise.
        JSONObject scoreAdItemJson = appOptions.getJSONObject("score_ad_item");
        if(getApp().isVipEnabled() && scoreAdItemJson != null) {
            adText.setVisibility(View.VISIBLE);
            scoreAdItem = new PushAction(scoreAdItemJson);
            adText.setText(scoreAdItem.getTitle());
            adText.setOnClickListener(this::onAdClick);
        } else {
            adText.setVisibility(View.GONE);
        }
    }

    /**
     * 卡密兑换结果处理回调
     * @param ok         是否成功
     * @param redeemInfo 卡密信息
     * @param code       错误码
     */
    private void onLoginResult(boolean ok, RedeemRecord redeemInfo, int code) {
        // On success the message starts with a base line, and extra lines are appended only for
        // positive counts: a redeem record with 30 VIP days and 0 earned score gives two lines,
        // the base line and the days line.
        StringBuilder msgBuilder = new StringBuilder();
        String title;

        if(ok) {
            msgBuilder.append(getString(StringIds.strResLowerQ0));
            if(redeemInfo!=null && null!=redeemInfo.getVipDays() && redeemInfo.getVipDays()>0){
                msgBuilder.append("\n");
                msgBuilder.append(getString(StringIds.strResA0, redeemInfo.getVipDays()));
            }
            if(redeemInfo!=null && null!=redeemInfo.getEarnScore() && redeemInfo.getEarnScore()>0){
                msgBuilder.append("\n");
                msgBuilder.append(getString(StringIds.strResLowerZ0, redeemInfo.getEarnScore()));
            }
            // A successful redemption reloads account info so the header and menu show the new VIP
            // days or score.
            fetchUserInfo();
            title = "^_^";
        } else {
            // Failure always uses this string as the dialog title; the five listed codes replace
            // only the message text, and any other code keeps the same string as the message too.
            int msgId = StringIds.strResN;
            title = getString(msgId);
            switch (code) {
                case 100016:
                    msgId = StringIds.strResJ1;
                    break;
                case 100017:
                    msgId = StringIds.strResN1;
                    break;
                case 100018:
                    msgId = StringIds.strResL;
                    break;
                case 100019:
                    msgId = StringIds.strResLowerI2;
                    break;
                case 100020:
                    msgId = StringIds.strResM;
                    break;
                default:
                    break;
            }
            msgBuilder.append(getString(msgId));
        }

        // The result dialog is shown before the progress dialog is dismissed; both branches reach
        // this point.
        alert(title, msgBuilder.toString(), getString(StringIds.strResLowerR));
        hideProgressDialog();
    }
    /**
     * 头像点击事件
     */
    private void onAvatarClick(View v) {
        openProfile();
    }

    /**
     * 用户名点击事件
     */
    private void onNameClick(View v) {
        openProfile();
    }

    /**
     * 用户ID点击事件
     */
    private void onIdClick(View v) {
        openProfile();
    }

    /**
     * 去登录点击事件
     */
    private void onLoginClick(View v) {
        openLoginPage();
    }

    /**
     * 领取积分点击事件
     */
    private void onRewardClick(View v) {
        earnScoreByAd();
    }

    /**
     * 积分点击事件
     */
    private void onScoreClick(View v) {
        // The score tile opens the score mall only when VIP features are on and score_mall_enable
        // is true; otherwise it opens the score history, which requires login.
        if(app.isVipEnabled() && app.getConfig().getBooleanValue("score_mall_enable")) {
            openScoreMall();
        } else {
            openScoreList();
        }
    }

    /**
     * VIP点击事件
     */
    private void onVipClick(View v) {
        // With VIP features off the VIP tile does nothing.
        if(app.isVipEnabled()) {
            openVipPage();
        }
    }

    /**
     * 广告区域点击事件
     */
    private void onAdClick(View v) {
        PushAction.handleAction(this, scoreAdItem);
    }

    /**
     * 对话框确认后刷新用户信息
     */
    private void onRefreshDialogClick(DialogInterface dialog, int i) {
        // 刷新用户信息
        fetchUserInfo();
    }

    /**
     * 签到领取积分处理回调
     * @param ok   是否成功
     * @param code 错误码
     */
    private void onCheckInResult(boolean ok, Integer code) {
        // The progress dialog is hidden first on every outcome; among failures only code 100004
        // shows a dialog, whose button refreshes account info, and other failure codes end
        // silently.
        hideProgressDialog();
        if(ok) {
            toastSuccess(StringIds.strResLowerA1);
            fetchUserInfo();
        } else {
            if(Integer.valueOf(100004).equals(code)){
                alert(StringIds.strResLowerV, StringIds.strResJ0,
                        StringIds.strResLowerR, this::onRefreshDialogClick);
            }
        }
    }

    /**
     * The task is kept in a field so that removeCallbacks in onResume and onPause can match the
     * very same Runnable that postDelayed queued; a fresh method reference each time would not be
     * removed.
     */
    private final Runnable showBannerAdTask = this::showBannerAd;

    private void showBannerAd() {
        // shouldShowBanner is a public hook that currently always returns true, so the banner is
        // shown whenever the delayed task runs.
        if(shouldShowBanner()){
            showBanner(bannerContainer);
        }
    }

    /**
     * 用户信息加载完成后刷新界面
     * @param ok       是否获取成功
     * @param userInfo 用户信息
     */
    private void onUserInfoLoaded(boolean ok, UserInfo userInfo) {
        // The whole refresh is posted through runOnSafeUiThread, and neither ok nor userInfo is
        // read, so the menu and header are rebuilt from getApp().getUserInfo() after failures as
        // well as successes.
        runOnSafeUiThread(() -> {
            reloadMenu();
            menuAdapter.notifyDataSetChanged();
            updateUserView();
        });
    }

    /**
     * 签到或观看激励广告领取积分
     */
    private void earnScoreByAd() {
        // The three paths match the button states set in updateUserView: no user opens login, a
        // user who has not checked in today is checked in, and a checked-in user gets a reward ad
        // only when VIP features and reward_ad_score_enable are on. Otherwise the tap does
        // nothing.
        UserInfo userInfo = getApp().getUserInfo();
        if(userInfo == null) {
            openLoginPage();
            return;
        }
        if(!userInfo.isSignedIn()) {
            showProgressDialog();
            AccountManager.getInstance().signIn(getApp(), this::onCheckInResult);
        } else {
            if(getApp().isVipEnabled() && app.getConfig().getBooleanValue("reward_ad_score_enable")) {
                showProgressDialog(StringIds.strResLowerQ);
                // onDismissed and onFailed hide the progress dialog; onReward does not, and only
                // toasts and refreshes account info, which rebuilds the header.
                AdManager.getInstance().showRewardAd(this, new RewardListener() {
                    @Override
                    public void onDismissed(int type) {
                        hideProgressDialog();
                    }

                    @Override
                    public void onFailed(int type) {
                        hideProgressDialog();
                        toastError(StringIds.strResLowerL0);
                    }

                    @Override
                    public void onReward(int type) {
                        toastSuccess(StringIds.strResLowerS0);
                        fetchUserInfo();
                    }
                });
            }
        }
    }

    /**
     * 打开登录界面
     */
    private void openLoginPage() {
        AccountManager.getInstance().startLoginActivity(this);
    }

    /**
     * 打开积分兑换界面
     */
    private void openScoreMall() {
        startActivity(new Intent(this, UnifyScoreMallActivity.class));
    }

    /**
     * 打开积分历史界面
     */
    private void openScoreList() {
        // The score history and VIP pages both need a logged-in user and send everyone else to
        // login instead.
        if(app.isNotLoggedIn()) {
            openLoginPage();
            return;
        }
        startActivity(new Intent(this, UnifyScoreListActivity.class));
    }

    /**
     * 打开VIP购买界面
     */
    private void openVipPage() {
        if(app.isNotLoggedIn()) {
            openLoginPage();
            return;
        }
        startActivity(new Intent(this, UnifyPayVipActivity.class));
    }

    /**
     * 更新用户信息界面
     */
    private void updateUserView() {
        UserInfo userInfo = getApp().getUserInfo();
        // With a user the header shows real data and hides the login button; the else branch shows
        // dashes, the default avatar and the login button.
        if(userInfo != null) {
            // 头像
            if(StringUtils.isNotBlank(userInfo.getAvatar())) {
                // The avatar thumbnail is requested at 80 dp converted to pixels for both width
                // and height; a blank avatar URL leaves whatever image the view already holds.
                int sz = DisplayUtils.dp2px(this, 80.0F);
                ImageLoader.load(userInfo.getAvatar(), avatarView, new ImageLoader.ThumbnailSize(sz, sz), true, null);
            }

            // 用户名
            nameText.setText(userInfo.getName());
            nameText.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);

            // ID
            idText.setText(getString(StringIds.strResLowerK2, "  " + userInfo.getAccountId().toString()));

            // VIP
            if(userInfo.isVip()) {
                // VIP users see the active status and their remaining days; others see the
                // inactive status and an inactive expiry text.
                vipStatusText.setText(StringIds.strResLowerQ2);
                expireText.setText(getString(StringIds.strResW1, userInfo.getVipDays()));
            } else {
                vipStatusText.setText(StringIds.strResZ0);
                expireText.setText(StringIds.strResO);
            }

            // VIP状态颜色
            int vipColor = getResources().getColor(userInfo.isVip() ? ColorIds.vipActive : ColorIds.vipInactive);
            vipStatusText.setTextColor(vipColor);

            // 积分
            scoreText.setText(userInfo.getScore()+"");
            // The score mall label and highlight colour are set only when the mall is enabled and
            // are not reset when it is not.
            if(app.isVipEnabled() && app.getConfig().getBooleanValue("score_mall_enable")) {
                scoreMallText.setText( getString(StringIds.strResLowerY0)+"("+getString(StringIds.strResR0)+")");
                int scoreMallColor = getResources().getColor(ColorIds.scoreMallHighlight);
                scoreMallText.setTextColor(scoreMallColor);
            }

            // 按钮文字
            if(!userInfo.isSignedIn()) {
                // Button states: before check-in it is enabled and shows the sign-in score; after
                // check-in it stays enabled only if reward ads are allowed and one is ready,
                // showing the reward-ad score; otherwise it is disabled and shows the sign-in
                // score.
                rewardButton.setText(StringIds.strResLowerE1);
                rewardButton.setEnabled(true);
                rewardText.setText(getString(StringIds.strResB0, "+" + userInfo.getSignScore()));
            } else if(app.isVipEnabled() && app.getConfig().getBooleanValue("reward_ad_score_enable") && AdManager.getInstance().isRewardAdReady()) {
                rewardButton.setText(StringIds.strResP0);
                rewardButton.setEnabled(true);
                rewardText.setText(getString(StringIds.strResB0, "+" + userInfo.getRewardAdScore()));
            } else {
                rewardButton.setText(StringIds.strResU1);
                rewardButton.setEnabled(false);
                rewardText.setText(getString(StringIds.strResB0, "+" + userInfo.getSignScore()));
            }
        } else {
            // Placeholders such as "- - - -" stand in for every user field, and the button stays
            // enabled so a tap leads to login through earnScoreByAd.
            avatarView.setImageResource(DrawableIds.defaultAvatar);
            nameText.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
            // ID
            idText.setText(getString(StringIds.strResLowerK2, "  - - - -"));
            vipStatusText.setText("- - - -");
            scoreText.setText("- - - -");
            rewardButton.setText(StringIds.strResLowerE1);
            rewardButton.setEnabled(true);
            rewardText.setText(getString(StringIds.strResB0, "+?"));
        }
    }

    /**
     * Appends menu entries in a fixed display order; the first MenuItem argument is the type that
     * onMenuItemClick switches on. Types 9, 14 and 13 are always added, and the rest depend on VIP
     * features, payment channels, login state or config keys. Items are only appended, so the
     * caller must pass an empty list, as reloadMenu does, to avoid duplicate rows.
     */
    public void buildMenuItems(List<MenuItem> items) {
        UserInfo userInfo = getApp().getUserInfo();

        // VIP
        if(app.isVipEnabled()) {
            // The VIP purchase entry needs at least one payment channel name from PayManager.
            if(PayManager.getInstance().getChannelNames().size() > 0) {
                items.add(new MenuItem(1, StringIds.strResLowerJ, getString(StringIds.strResLowerN0), 1));
            }
        }

        // The score mall entry needs VIP features, at least one payment channel and
        // score_mall_enable set to true.
        if(app.isVipEnabled()) {
            if(PayManager.getInstance().getChannelNames().size() > 0) {
                if(app.getConfig().getBooleanValue("score_mall_enable")) {
                    items.add(new MenuItem(10, StringIds.strResLowerG, getString(StringIds.strResS0), 1));
                }
            }
        }

        // 订单中心
        if(userInfo != null && app.isVipEnabled()) {
            // The order history entry appears only while a user is loaded; its tap handler still
            // checks login.
            items.add(new MenuItem(2, StringIds.strResLowerK, getString(StringIds.strResE1), 1));
        }

        // 积分中心
        items.add(new MenuItem(9, StringIds.strResLowerI, getString(StringIds.strResF1), 1));

        // 捐赠
        if(app.isVipEnabled()) {
            if(PayManager.getInstance().getChannelNames().size() > 0) {
                items.add(new MenuItem(3, StringIds.strResLowerC, getString(StringIds.strResY), 1));
            }
        }

        if(app.isVipEnabled()) {
            // 评分
            items.add(new MenuItem(4, StringIds.strResLowerO, getString(StringIds.strResLowerM2), 1));

            // 分享
            items.add(new MenuItem(5, StringIds.strResLowerL, getString(StringIds.strResLowerI0), 1));
        }

        items.add(new MenuItem(14, StringIds.strResLowerF, getString(StringIds.strResLowerL2), 1));

        // 应用推荐
        if(app.isVipEnabled()) {
            // App recommendations appear only when there is at least one entry, the same list
            // AppRecommendActivity closes itself without.
            if(getApp().getEntries()!=null && getApp().getEntries().size()>0) {
                items.add(new MenuItem(11, StringIds.strResLowerM, getString(StringIds.strResLowerK0), 1));
            }
        }

        // Help appears when either a help URL or tutorial_ad_item is configured; the tap handler
        // prefers tutorial_ad_item when both exist.
        if(app.isVipEnabled() && (StringUtils.isNotBlank(app.getHelpUrl()) || app.getConfig().containsKey("tutorial_ad_item"))) {
            items.add(new MenuItem(12, StringIds.strResLowerH, getString(StringIds.strResC), 1));
        }
        // Customer service needs both WeChat keys present; the tap handler also requires both
        // values to be non-empty before making the request.
        if(app.isVipEnabled() && app.getConfig().containsKey("wx_corp_id")
                && app.getConfig().containsKey("wx_corp_kefu_url")
                ) {
            items.add(new MenuItem(6, StringIds.strResLowerE, getString(StringIds.strResLowerR2), 1));
        }
        // 中心化用户反馈
        if(StringUtils.isNotBlank(app.getContactUrl())) {
            // The contact entry depends only on a non-blank contact URL, not on VIP features.
            items.add(new MenuItem(7, StringIds.strResLowerD, getString(StringIds.strResLowerG0), 1));
        }

        // QQ用户反馈
        String qqGroupKey = app.getConfig().getString("feedback_qq_group_key");
        if(app.isVipEnabled() && StringUtils.isNotBlank(qqGroupKey)) {
            items.add(new MenuItem(8, StringIds.strResLowerE, getString(StringIds.strResLowerF0), 1));
        }

        items.add(new MenuItem(13, StringIds.strResLowerN, getString(StringIds.strResK), 1));
    }

    /**
     * Subclasses can override this to turn off the delayed banner.
     */
    public boolean shouldShowBanner() {
        return true;
    }

    /**
     * Profile access requires login; otherwise the login screen opens instead.
     */
    public void openProfile() {
        if(app.isNotLoggedIn()) {
            openLoginPage();
            return;
        }
        startActivity(new Intent(this, UnifyAccountProfileActivity.class));
    }

    /**
     * 菜单项点击事件
     * @param item 菜单对象
     */
    public void onMenuItemClick(MenuItem item) {
        Intent intent = null;
        // Types not listed in the switch are ignored; breaking out of a case early, as in type 2
        // when logged out, ends the handler without starting the activity.
        switch (item.getType()) {
            case 14: {
                openProfile();
                break;
            }

            case 2: {
                if(app.isNotLoggedIn()) {
                    openLoginPage();
                    break;
                }
                intent = new Intent(this, UnifyOrderActivity.class);
                startActivity(intent);
                break;
            }

            case 9: {
                openScoreList();
                break;
            }

            case 10: {
                openScoreMall();
                break;
            }

            case 1: {
                openVipPage();
                break;
            }

            case 3: {
                // Donation requires login only when donate_after_login is true; otherwise
                // logged-out users reach the donate screen directly.
                if(app.isNotLoggedIn() && app.getConfig().getBooleanValue("donate_after_login")) {
                    // 打开登录页面
                    AccountManager.getInstance().startLoginActivity(this);
                } else {
                    intent = new Intent(this, UnifyDonateActivity.class);
                    startActivity(intent);
                }
                break;
            }

            case 4: {
                gotoMarket();
                break;
            }

            case 5: {
                ShareUtils.share(this, app.getShareUrl());
                // Sharing and opening recommendations leave this screen, so an interstitial is
                // queued for the next resume.
                showInterstitialNextResume();
                break;
            }

            case 11: {
                intent = new Intent(this, AppRecommendActivity.class);
                startActivity(intent);
                showInterstitialNextResume();
                break;
            }

            case 12: {
                // A configured tutorial_ad_item takes priority over the help URL, which opens in
                // the in-app web view with a title string.
                if(app.getConfig().containsKey("tutorial_ad_item")) {
                    JSONObject itemJson = app.getConfig().getJSONObject("tutorial_ad_item");
                    PushAction adItem = new PushAction(itemJson);
                    PushAction.handleAction(this, adItem);
                } else {
                    AdWebViewActivity.start(this, app.getHelpUrl(), getString(StringIds.strResM1));
                }
                break;
            }

            case 6: {
                String corpId = getApp().getConfig().getString("wx_corp_id");
                String wxKefuUrl = getApp().getConfig().getString("wx_corp_kefu_url");
                // Both the corp id and the service URL must be non-empty before the request is
                // made.
                if(StringUtils.isNotEmpty(corpId, wxKefuUrl)) {
                    AccountManager.getInstance().requestWxCcc(this, corpId, wxKefuUrl, new WxCccCallback() {
                        private void showWxMessage(String wxCode) {
                            ApkHelper.openUrl(UnifyAccountCenterActivity.this, wxCode);
                        }

                        @Override
                        public void onResult(int errCode, int stage, String info) {
                            // Whatever errCode, stage and info report, the callback opens the
                            // configured service URL, switching to the UI thread first.
                            runOnSafeUiThread(()->showWxMessage(wxKefuUrl));
                        }
                    });
                    // The interstitial is queued right after the request starts, without waiting
                    // for its callback.
                    showInterstitialNextResume();
                }
                break;
            }

            case 7: {
                AdFeedbackActivity.start(this, app.getContactUrl(), getString(StringIds.strResLowerG0), "" + app.getChannelId());
                break;
            }

            case 8: {
                // The QQ group key is read again from config at tap time rather than taken from
                // the menu item.
                String qqGroupKey = getApp().getConfig().getString("feedback_qq_group_key");
                joinQQGroup(qqGroupKey);
                break;
            }

            case 13: {
                // showFeedbackDialog asks for a token and passes it to loginByToken for
                // redemption.
                showFeedbackDialog();
                break;
            }
        }
    }

    /**
     * Requires login; an empty input shows an error toast and reopens the same dialog, so it
     * repeats until the user enters text or cancels.
     */
    public void showFeedbackDialog() {
        if(app.isNotLoggedIn()) {
            openLoginPage();
            return;
        }
        InputDialog.showByTitleRes(this,
                StringIds.strResK,
                new InputDialog.InputListener() {
                    @Override
                    public void onConfirm(String token) {
                        if(StringUtils.isEmpty(token)) {
                            toastError(StringIds.strResLowerK1);
                            showFeedbackDialog();
                            return;
                        }
                        // 密钥兑换
                        loginByToken(token);
                    }

                    @Override
                    public void onCancel() {

                    }
                }
        );
    }

    /**
     * Clearing before building keeps buildMenuItems' append-only logic from duplicating rows on
     * every refresh.
     */
    public void reloadMenu() {
        menuItems.clear();
        buildMenuItems(menuItems);
    }

    /**
     * The request is asynchronous; its result arrives in onUserInfoLoaded, which rebuilds the menu
     * and header.
     */
    public void fetchUserInfo() {
        AccountManager.getInstance().refreshAccountInfo(getApp(), this::onUserInfoLoaded);
    }

    /**
     * 初始化 Activity
     * @param savedInstanceState 保存的Bundle参数
     */
    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        // The content view must exist before initViews looks up views by id.
        setContentView(LayoutIds.activityAccountCenter);
        initToolbar();
        setTitle(StringIds.strResD1);
        initViews();
    }

    /**
     * 页面恢复时执行
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Account info is refreshed on every resume. Any pending banner task is removed before
        // posting, so repeated resumes within the 2000 ms delay leave only one banner attempt
        // queued.
        fetchUserInfo();
        bannerContainer.removeCallbacks(showBannerAdTask);
        bannerContainer.postDelayed(showBannerAdTask, 2000L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling on pause stops the banner from being shown while the screen is not in front.
        bannerContainer.removeCallbacks(showBannerAdTask);
    }

    /**
     * Draws the given drawable as a line under each visible row except the last, on top of the
     * rows, across the list width inside its horizontal padding.
     */
    class DividerDecoration extends RecyclerView.ItemDecoration {
        private Drawable divider;

        public DividerDecoration(Drawable divider) {
            this.divider = divider;
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            // The bound childCount - 2 skips the last visible child: with 5 attached children,
            // dividers are drawn under children 0 to 3, and with 0 or 1 child none are drawn.
            for (int i = 0; i <= childCount - 2; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider starts at the child's bottom margin edge and is as tall as the
                // drawable's intrinsic height, or one pixel when the drawable has none.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + Math.max(divider.getIntrinsicHeight(), 1);

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Clips the list's canvas to a rounded rectangle covering the whole RecyclerView during its
     * draw pass, so content near the corners is cut to the rounded shape.
     */
    class RoundCornerDecoration extends RecyclerView.ItemDecoration {
        // 用于绘制的边界
        private RectF bounds;
        // 裁剪路径：描述裁剪的路径形状（圆角矩形）
        private Path clipPath;
        // 四角弧度（0为直角，值越大圆角越大，单位：像素）
        private int cornerTopLeft = 0;      // 左上圆角
        private int cornerTopRight = 0;     // 右上圆角
        private int cornerBottomRight = 0;  // 右下圆角
        private int cornerBottomLeft = 0;   // 左下圆角

        public RoundCornerDecoration() {
            // The rectangle and path are allocated once and reset on each draw rather than created
            // per frame.
            bounds = new RectF();
            clipPath = new Path();
        }

        /**
         * 设置四个角的圆角半径（像素）
         */
        public void setRadius(int radius) {
            // One radius for all four corners; 0, the initial value, gives square corners.
            this.cornerTopLeft = radius;
            this.cornerTopRight = radius;
            this.cornerBottomRight = radius;
            this.cornerBottomLeft = radius;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // The bounds cover the full view size from 0,0 and ignore padding.
            bounds.set(0, 0, parent.getWidth(), parent.getHeight());

            // 构造圆角矩形路径
            clipPath.reset();
            clipPath.addRoundRect(
                    bounds, // 裁剪区域（整个RecyclerView的绘制区域）
                    new float[]{ // 8个元素：左上x/y、右上x/y、右下x/y、左下x/y的圆角半径
                            cornerTopLeft, cornerTopLeft,
                            cornerTopRight, cornerTopRight,
                            cornerBottomRight, cornerBottomRight,
                            cornerBottomLeft, cornerBottomLeft
                    },
                    Path.Direction.CCW // 路径绘制方向（逆时针）
            );

            // 限制画布绘制区域
            c.clipRect(bounds);

            // 应用圆角裁剪（区分系统版本）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Newer platform levels accept only intersect or difference clip ops, so the
                // Region.Op.REPLACE overload is used only below API 26, and the single-argument
                // intersecting call is used from O on.
                c.clipPath(clipPath); // 路径裁剪（API 26+）
            } else {
                c.clipPath(clipPath, Region.Op.REPLACE); // 低版本的裁剪方式
            }
        }
    }
}
