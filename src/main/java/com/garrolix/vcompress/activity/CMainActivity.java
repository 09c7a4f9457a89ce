/*
 * Builds the home screen: a collapsing app bar, a carousel of promotions read from the app config,
 * a grid of feature entries, and toolbar buttons for account and VIP. A grid tap goes from
 * onMenuItemClicked to onMenuItemAction and then to a start method. The start method checks login,
 * then either opens a screen at once or records pendingAction and asks for files. onFilePickResult
 * reads pendingAction to choose the screen and passes the chosen paths in intent extras. A link
 * from the launch intent or the clipboard leads to a confirm dialog that opens online detection,
 * and the banner pages itself every five seconds unless a finger is down.
 */
package com.garrolix.vcompress.activity;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.garrolix.libs.android.plugins.activity.AdWebViewActivity;
import com.garrolix.libs.android.plugins.ad.activity.AppRecommendActivity;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;
import com.garrolix.vcompress.kit.R;

import app.login.AccountManager;
import app.media.StorageUtils;
import app.pay.PayManager;
import app.promo.PushAction;
import app.remote.records.BannerPagerAdapter;
import app.transcode.FrameInfo;

import adapter.CommonAdapter;
import image.ImageLoader;
import analytics.Analytics;
import common.ClipboardHelper;
import logging.Logger;
import holder.ViewHolder;
import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the app bar offset callback, registered in onActivityCreated, to hide the collapsed
 * title until the bar is mostly scrolled away.
 */
public class CMainActivity extends CBaseActivity implements AppBarLayout.OnOffsetChangedListener, ClipboardManager.OnPrimaryClipChangedListener {

    private static final Logger logger = Logger.getLogger(CMainActivity.class);

    /**
     * Item backgrounds are dealt out by menuIndex modulo this array's length. With one entry,
     * every grid item gets the same selector whatever its position.
     */
    private static final int[] menuBackgrounds = {
            R.drawable.c_btn_main_menu_dark_selector
    };

    /**
     * Icon backdrops are dealt out by backgroundIndex modulo 7 in buildMainMenu. The eighth entry
     * (index 7) wraps to 7 % 7 = 0, so c_icon_bg_1 repeats. Reordering this array recolors every
     * entry in the grid.
     */
    private static final int[] iconBackgrounds = {
            R.drawable.c_icon_bg_1,
            R.drawable.c_icon_bg_7,
            R.drawable.c_icon_bg_2,
            R.drawable.c_icon_bg_6,
            R.drawable.c_icon_bg_5,
            R.drawable.c_icon_bg_4,
            R.drawable.c_icon_bg_3

    };

    /**
     * Action codes are stored in each FrameInfo and in pendingAction. onMenuItemAction and
     * onFilePickResult switch on them, and 0 means no pick is pending, so every code must stay
     * non-zero and distinct.
     */
    private static final int ACTION_TRANSCODE = 1;
    private static final int ACTION_REMOVE_AUDIO = 2;
    private static final int ACTION_REMOVE_WATERMARK = 3;
    private static final int ACTION_CLIP_DURATION = 4;
    private static final int ACTION_CROP_VIEW = 5;
    private static final int ACTION_ASPECT_RATIO = 6;
    private static final int ACTION_FLIP = 7;
    private static final int ACTION_ROTATION = 8;
    private static final int ACTION_TEMPO = 9;
    private static final int ACTION_REVERSE = 10;
    private static final int ACTION_SPLIT = 11;
    private static final int ACTION_CONCATENATION = 12;
    private static final int ACTION_MAKE_M3U8 = 13;
    private static final int ACTION_ONLINE_DETECT = 14;
    private static final int ACTION_AUDIO_TRACKS = 15;
    private static final int ACTION_VIDEO_TO_IMAGE = 16;
    private static final int ACTION_VIDEO_MOSAIC = 17;
    private static final int ACTION_AUDIO_MIX = 18;
    private static final int ACTION_VIDEO_MERGE = 19;
    private static final int ACTION_FADE = 20;
    private static final int ACTION_SYNC = 21;
    private static final int ACTION_WATERMARK_ADD = 22;
    private static final int ACTION_VIDEO_ALBUM = 23;
    private static final int ACTION_SUBTITLE = 24;
    private static final int ACTION_COVER = 25;
    private static final int ACTION_VIDEO_COMPRESS = 26;
    private static final int ACTION_MD5_CHANGE = 27;
    private static final int ACTION_TTS = 28;
    private static final int ACTION_STT = 29;

    /**
     * These two entries open a page directly and never go through a file pick, so they have no
     * case in onFilePickResult.
     */
    private static final int ACTION_TUTORIAL = 9998;
    private static final int ACTION_RECOMMEND_APPS = 9999;

    /**
     * These views are looked up once in onActivityCreated, and later methods use them without null
     * checks. Nothing may touch them before setContentView and those lookups have run.
     */
    private AppBarLayout appBarLayout = null;
    private CollapsingToolbarLayout collapsingToolbar = null;
    private Toolbar toolbar = null;
    private ViewPager bannerPager = null;
    /**
     * Created in setupBanner from the carousel_ads config, so it stays null until the posted setup
     * has run.
     */
    private BannerPagerAdapter bannerAdapter = null;
    private GridView menuGrid = null;

    /**
     * Action views of the toolbar's VIP and account items, taken in onCreateOptionsMenu.
     * refreshAccountViews checks each for null because onResume can run before the menu exists,
     * and the VIP item may have been removed.
     */
    private View vipActionView = null;
    private View accountActionView = null;
    // 账号中心
    private View accountCenterView = null;
    /**
     * Avatar inside the account center card. onResume sets it from the login state each time the
     * screen returns.
     */
    private android.widget.ImageView accountAvatarView = null;
    // 公告
    private android.widget.TextView announcementView = null;

    /**
     * onBannerTouch clears this on ACTION_DOWN and sets it again on ACTION_UP or ACTION_CANCEL.
     * scrollBanner advances only while it is true, so a page the user is holding does not move
     * under the finger.
     */
    private boolean bannerAutoScroll = true;

    /**
     * Code of the feature whose file pick is in flight. The pick methods set it, and
     * onFilePickResult reads it once and normally resets it to 0.
     */
    private int pendingAction = 0;
    /**
     * onResume tests this together with pendingIntentValue to decide whether to read the
     * clipboard. In the shown code it is only ever cleared, at the end of onMenuItemAction.
     */
    private String pendingExtra = null;
    /**
     * Holds the KEU extra of the last intent handled. While it is non-empty, onResume skips the
     * clipboard check, so the intent's link is the only one prompted.
     */
    private String pendingIntentValue = null;
    /**
     * Holds the grid entries in the order buildMainMenu added them. onMenuItemClicked reads the
     * tapped FrameInfo from it by position.
     */
    private CommonAdapter<FrameInfo> menuAdapter = null;
    /**
     * Kept in a field and set on the pager in onActivityCreated; it toggles bannerAutoScroll as
     * the user touches the carousel.
     */
    private View.OnTouchListener bannerTouchListener = this::onBannerTouch;

    /**
     * When a menu item has an action view, taps land on that view and the normal options callback
     * is not called. This bridge forwards the tap to onOptionsItemSelected with the item it
     * belongs to.
     */
    private void onMenuActionClick(MenuItem item, View view) {
        onOptionsItemSelected(item);
    }

    /**
     * A new intent delivered to the running activity goes through the same link handling as the
     * launch intent. pendingIntentValue is overwritten, and becomes null if the new intent lacks
     * the extra.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntentExtra(intent);
    }

    /**
     * Reads the KEU string extra and shows the online-detect prompt at once when it is non-empty.
     * The value is stored even when null or empty, because onResume tests it to decide on the
     * clipboard check.
     */
    protected void handleIntentExtra(Intent intent) {
        pendingIntentValue = intent.getStringExtra("KEU");
        if (StringUtils.isNotEmpty(pendingIntentValue)) {
            promptOnlineDetect(pendingIntentValue);
        }
    }

    /**
     * Setup order matters here. Views are looked up before any listener or adapter uses them, and
     * the toolbar becomes the action bar before the options menu is built. The intent link is
     * handled near the end, after the screen and the optional task list have been started.
     */
    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        toolbar = getView(R.id.toolbar);
        appBarLayout = getView(R.id.app_bar);
        collapsingToolbar = getView(R.id.toolbar_layout);
        bannerPager = getView(R.id.vp_banner);
        menuGrid = getView(R.id.gv_menus);
        announcementView = getView(R.id.tv_announcement);
        accountCenterView = getView(R.id.cl_account_center);
        accountAvatarView = getView(R.id.iv_account_avatar);

        // Makes the toolbar the action bar, so onCreateOptionsMenu inflates menu_main into it.
        setSupportActionBar(toolbar);

        // Attached before the banner is filled, so touches during setup already pause auto-scroll.
        bannerPager.setOnTouchListener(bannerTouchListener);

        // 公告
        showAnnouncement();

        buildMainMenu();

        // Deferred with post because setupBanner sizes the pager from getWidth(), which is 0
        // before the first layout pass.
        bannerPager.post(this::setupBanner);

        // From here on onOffsetChanged is called as the app bar collapses or expands.
        appBarLayout.addOnOffsetChangedListener(this);

        // 点击账号中心
        accountCenterView.setOnClickListener(this::onAccountClick);

        // When getApp().hasRunningTask() is true, the task list opens on top of this screen at start.
        if (getApp().hasRunningTask()) {
            startActivity(new Intent(this, CTasksActivity.class));
        }

        // Logs the point_0002 event on every creation of this activity, including recreation after
        // a configuration change.
        Analytics.getInstance().logEvent(getApp(), "point_0002");

        // Turns on nested scrolling for the grid through the compat helper, so its scroll events
        // are dispatched to nested-scrolling parents.
        ViewCompat.setNestedScrollingEnabled(this.menuGrid, true);

        // Runs after the screen is built, so the link prompt opens over a complete layout.
        handleIntentExtra(getIntent());

        // Measures storage off the main thread; the warning itself comes from warnLowStorage.
        checkStorageAsync();
    }

    /**
     * Takes the action views of the VIP and account items and routes every action view's click
     * back to onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The VIP item is removed when no pay channel is configured or getApp().isVipEnabled() is false.
        // findItem then returns null, vipActionView stays null, and refreshAccountViews skips the
        // VIP part.
        if (PayManager.getInstance().getChannelNames().size() <= 0 || !getApp().isVipEnabled()) {
            menu.removeItem(R.id.action_vip);
        }

        // refreshAccountViews returns at once while accountActionView is still null, so this first
        // call sets nothing. The VIP label is drawn by the call made after the account view is
        // found below.
        MenuItem menuVip = menu.findItem(R.id.action_vip);
        if (menuVip != null) {
            vipActionView = menuVip.getActionView();
            refreshAccountViews();
        }

        MenuItem menuAccount = menu.findItem(R.id.action_account);
        if (menuAccount != null) {
            accountActionView = menuAccount.getActionView();
            refreshAccountViews();
        }

        // Covers every item, not only VIP and account: each item that has an action view forwards
        // its taps through onMenuActionClick.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            View actionView = item.getActionView();
            if (actionView != null) {
                // The lambda captures item from this iteration, so each listener reports its own
                // MenuItem.
                actionView.setOnClickListener(v -> onMenuActionClick(item, v));
            }
        }

        // Returning true tells the framework to show the inflated menu.
        return true;
    }

    // 可用存储空间不足 2GB 时提示
    private void warnLowStorage() {
        // Any exception in this block, from the storage query or from the toast, is printed and
        // ends the check without a warning.
        try {
            long freeSpace = StorageUtils.getAvailableStorage();
            // 2147483648 is 2^31 bytes. With 1610612736 bytes free (1.5 × 2^30) the warning shows;
            // with exactly 2^31 free it does not, because the test is strictly less-than.
            if (freeSpace < 2147483648L) {
                toastWarning(getString(R.string.sjcckjbzts, FileUtils.formatSize(2147483648L)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands warnLowStorage to ThreadUtils' background runner, so the storage query does not block
     * onActivityCreated.
     */
    private void checkStorageAsync() {
        ThreadUtils.runInBackground(this::warnLowStorage);
    }

    /**
     * The position indexes menuAdapter's list, whose order is the order buildMainMenu added
     * entries in; id is not used for lookup.
     */
    private void onMenuItemClicked(AdapterView<?> parent, View view, int position, long id) {
        FrameInfo frameInfo = menuAdapter.getItem(position);
        int action = frameInfo.getAction();
        onMenuItemAction(action);
    }

    /**
     * Called from onCreateOptionsMenu and on every onResume. The avatar is set whenever the
     * account view exists, and the VIP badge only when the VIP item also exists. A VIP user sees
     * R.string.zxhy on c_btn_bg_round_vip_selector; any other user sees R.string.cwhy on the
     * accent selector.
     */
    private void refreshAccountViews() {
        if (accountActionView == null) return;

        android.widget.ImageView iv_avatar = accountActionView.findViewById(R.id.riv_avatar);
        // Falls back to the bundled avatar when getApp().getUserInfo() is null or its a() is empty.
        if (getApp().getUserInfo() == null || StringUtils.isEmpty(getApp().getUserInfo().getAvatar())) {
            iv_avatar.setImageResource(R.mipmap.c_icon_avatar);
        } else {
            // ImageLoader loads the avatar string from the user info into the toolbar avatar view.
            ImageLoader.load(getApp().getUserInfo().getAvatar(), iv_avatar);
        }

        if (vipActionView == null) return;
        android.widget.TextView tv_vip = vipActionView.findViewById(R.id.tv_text);
        if (isVip()) {
            tv_vip.setText(R.string.zxhy);
            vipActionView.setBackgroundResource(R.drawable.c_btn_bg_round_vip_selector);
        } else {
            tv_vip.setText(R.string.cwhy);
            vipActionView.setBackgroundResource(R.drawable.c_btn_bg_round_accent_selector);
        }
    }

    /**
     * verticalOffset is 0 when the bar is fully expanded and grows more negative as it collapses.
     * The multiplication comes before the integer division. With a scroll range of 300 the
     * threshold is 600 / 3 = 200, so offset -150 clears the title and -250 shows getTitle(). With
     * a range of 100 the threshold is 200 / 3 = 66.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (Math.abs(verticalOffset) <= appBarLayout.getTotalScrollRange() * 2 / 3) {
            collapsingToolbar.setTitle("");
        } else {
            collapsingToolbar.setTitle(getTitle());
        }
    }

    /**
     * Runs after onActivityCreated and on every return to this screen, so account views and the
     * clipboard check are refreshed each time, for example after a login screen closes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (isVip()) {
            // The evaluation prompt is tried only for VIP users, and only when getApp().hasRunningTask() is
            // false.
            if (!getApp().hasRunningTask()) {
                tryToShowEvaluateApp();
            }
        }

        refreshAccountViews();

        // Both values empty means no link arrived by intent. The clipboard is then read after a
        // one-second delay, posted on the banner pager.
        if (StringUtils.isEmpty(pendingIntentValue) && StringUtils.isEmpty(pendingExtra)) {
            bannerPager.postDelayed(this::checkClipboardLink, 1000);
        }

        // 刷新账号中心头像
        if (app.isNotLoggedIn() || StringUtils.isEmpty(app.getUserInfo().getAvatar())) {
            // The login test comes first, so getUserInfo() is read only when the user is logged
            // in. A logged-out user, or one with an empty avatar, gets the bundled c_icon_avatar.
            accountAvatarView.setImageResource(R.mipmap.c_icon_avatar);
        } else {
            ImageLoader.load(app.getUserInfo().getAvatar(), accountAvatarView);
        }
    }

    // 点击账号中心
    private void onAccountClick(View v) {
        onAccountCenter();
    }

    // 展示公告
    private void showAnnouncement() {
        // Reads the announcement string from the app config once, at creation. A missing or empty
        // value hides the view with GONE, so it takes no space in the layout.
        String announcement = app.getConfig().getString("announcement");
        if (StringUtils.isNotEmpty(announcement)) {
            announcementView.setText(announcement);
            announcementView.setVisibility(View.VISIBLE);
            // The lambda captures this announcement string, so the dialog shows the text read here
            // even if the config changes later.
            announcementView.setOnClickListener(v -> showAnnouncementDetail(announcement, v));
        } else {
            announcementView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the content in an alert titled R.string.ts with a single R.string.qd button.
     */
    private void showAnnouncementDetail(String content, View anchor) {
        alert(getString(R.string.ts), content, getString(R.string.qd));
    }

    // 剪贴板中有新链接时提示打开在线检测
    private void checkClipboardLink() {
        // KLDU in EncryptedPrefs holds the last clipboard text that was prompted. With nothing
        // stored yet, any non-empty clipboard text leads to the prompt. Any text counts; no link
        // format is checked here.
        String lastLink = EncryptedPrefs.getInstance(getApp()).getString("KLDU", "");
        String clipboardLink = ClipboardHelper.getText(getApp());
        // The comparison ignores case, so "ABC" after "abc" raises no new prompt.
        if (StringUtils.isNotEmpty(clipboardLink) && !clipboardLink.equalsIgnoreCase(lastLink)) {
            promptOnlineDetect(clipboardLink);
            // Saved right after prompting, whether or not the user confirms. Each distinct text is
            // prompted only once across resumes and restarts.
            EncryptedPrefs.getInstance(this).putString("KLDU", clipboardLink);
        }
    }

    /**
     * Builds one PushAction per carousel_ads entry. A missing or empty array gives an adapter with
     * an empty list, and the pager is still sized and the scroll loop still started.
     */
    private void setupBanner() {
        JSONArray banners = getApp().getConfig().getJSONArray("carousel_ads");
        List<PushAction> actions = new ArrayList<>();
        // The null check comes first, because getJSONArray yields null when the key is absent.
        if (banners != null && banners.size() > 0) {
            for (int i = 0; i < banners.size(); i++) {
                actions.add(new PushAction(banners.getJSONObject(i)));
            }
        }
        bannerAdapter = new BannerPagerAdapter(this, actions);

        // The pager keeps its laid-out width and gets a height of width / 1.777…, truncated by the
        // int cast. A 1080 px width gives 1080 / 1.777… = 607.5, stored as 607 px.
        int containerWidth = bannerPager.getWidth();
        ViewGroup.LayoutParams lp = bannerPager.getLayoutParams();
        lp.width = containerWidth;
        lp.height = (int) (containerWidth / 1.777777777777778D);
        bannerPager.setLayoutParams(lp);

        bannerPager.setAdapter(bannerAdapter);
        // Starts the pager on item 2 before the auto-scroll loop begins.
        bannerPager.setCurrentItem(2);

        // scrollBanner advances before it reschedules, so the first page change happens right
        // away: item 2 becomes 3 when bannerAutoScroll is true.
        scrollBanner();
    }

    /**
     * Builds the grid entries in display order. Each entry gets an action code, a VIP flag from
     * featureNeedVip with its config key, an icon, a title and two backgrounds. The order of the
     * add calls is the order on screen and the order in which backgrounds are dealt out.
     */
    private void buildMainMenu() {
        JSONObject info = getApp().getConfig();

        List<FrameInfo> menuList = new ArrayList<>();

        // Both counters rise by one for each entry actually added. When the optional tutorial or
        // online-detect entries are left out, every later entry takes an earlier icon color. For
        // example, compression gets c_icon_bg_1 instead of c_icon_bg_2 when only online detection
        // is missing.
        int backgroundIndex = 0;
        int menuIndex = 0;

        // Added only when getApp().isVipEnabled() is true and the config holds tutorial_ad_item.
        if (getApp().isVipEnabled() && getApp().getConfig().containsKey("tutorial_ad_item")) {
            menuList.add(new FrameInfo(ACTION_TUTORIAL,
                    false,
                    R.mipmap.c_icon_tutorial,
                    R.string.cjwt,
                            iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                            menuBackgrounds[menuIndex++ % menuBackgrounds.length]));
        }

        // Online detection appears only when isVipEnabled() is true; its VIP flag comes from
        // live_recording_vip.
        if (getApp().isVipEnabled()) {
            menuList.add(new FrameInfo(ACTION_ONLINE_DETECT,
                    featureNeedVip("live_recording_vip"),
                    R.mipmap.c_icon_online,
                    R.string.zxtq,
                            iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                            menuBackgrounds[menuIndex++ % menuBackgrounds.length]));
        }

        // Compression and the entries after it are added unconditionally. Each flag decides only
        // the VIP mark, not whether the entry is shown.
        menuList.add(new FrameInfo(ACTION_VIDEO_COMPRESS,
                featureNeedVip("compression_vip"),
                R.mipmap.c_icon_compress,
                R.string.wjys,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_TRANSCODE,
                featureNeedVip("transcode_vip"),
                R.mipmap.c_icon_conversion,
                R.string.gszh,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_REMOVE_AUDIO, featureNeedVip("remove_audio_vip"), R.mipmap.c_icon_audio_remove, R.string.qcyp, iconBackgrounds[backgroundIndex++ % iconBackgrounds.length], menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_REMOVE_WATERMARK,
                featureNeedVip("remove_watermark_vip"),
                R.mipmap.c_icon_no_watermark,
                R.string.qcsy,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_WATERMARK_ADD,
                featureNeedVip("add_watermark_vip"),
                R.mipmap.c_icon_watermark,
                R.string.tjsy,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_CONCATENATION,
                featureNeedVip("concat_vip"),
                R.mipmap.c_icon_concat,
                R.string.sppj,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_AUDIO_TRACKS,
                featureNeedVip("audio_tracks_vip"),
                R.mipmap.c_icon_track,
                R.string.spyg,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_CLIP_DURATION,
                featureNeedVip("clip_duration_vip"),
                R.mipmap.c_icon_clock,
                R.string.cjsj,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_CROP_VIEW,
                featureNeedVip("crop_view_vip"),
                R.mipmap.c_icon_crop,
                R.string.cjhm,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_ASPECT_RATIO,
                featureNeedVip("aspect_ratio_vip"),
                R.mipmap.c_icon_aspect_ratio,
                R.string.hmbl,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_VIDEO_MERGE,
                featureNeedVip("video_mix_vip"),
                R.mipmap.c_icon_grid,
                R.string.hmhc,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_SYNC,
                featureNeedVip("sync_vip"),
                R.mipmap.c_icon_sync,
                R.string.ysptb,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_VIDEO_ALBUM,
                featureNeedVip("video_album_vip"),
                R.mipmap.c_icon_album,
                R.string.spxc,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_SUBTITLE,
                featureNeedVip("subtitle_vip"),
                R.mipmap.c_icon_text,
                R.string.spzm,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        // 文字转语音
        menuList.add(new FrameInfo(ACTION_TTS,
                false,
                R.mipmap.c_icon_tts,
                R.string.wzzyy,
                iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        // 语音转文字
        menuList.add(new FrameInfo(ACTION_STT,
                false,
                R.mipmap.c_icon_stt,
                R.string.yyzwz,
                iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_COVER,
                featureNeedVip("video_cover_vip"),
                R.mipmap.c_icon_cover,
                R.string.spfm,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_FLIP,
                featureNeedVip("flip_vip"),
                R.mipmap.c_icon_flip,
                R.string.jxfz,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_ROTATION,
                featureNeedVip("rotation_vip"),
                R.mipmap.c_icon_rotation,
                R.string.spxz,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_TEMPO,
                featureNeedVip("tempo_vip"),
                R.mipmap.c_icon_speed,
                R.string.spbs,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        // Reverse is shown only when isVipEnabled() is true, like online detection; leaving it out
        // shifts the icon colors of the entries after it.
        if (getApp().isVipEnabled()) {
            menuList.add(new FrameInfo(ACTION_REVERSE,
                    featureNeedVip("reverse_vip"),
                    R.mipmap.c_icon_reverse,
                    R.string.spdf,
                            iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                            menuBackgrounds[menuIndex++ % menuBackgrounds.length]));
        }

        menuList.add(new FrameInfo(ACTION_SPLIT,
                featureNeedVip("split_vip"),
                R.mipmap.c_icon_split,
                R.string.spfd,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_MAKE_M3U8,
                featureNeedVip("make_m3u8_vip"),
                R.mipmap.c_icon_m3u8,
                R.string.m3u8cj,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_VIDEO_TO_IMAGE,
                featureNeedVip("video_to_image_vip"),
                R.mipmap.c_icon_gif,
                R.string.spzdt,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_VIDEO_MOSAIC,
                featureNeedVip("video_mosaic_vip"),
                R.mipmap.c_icon_mosaic,
                R.string.spdm,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_AUDIO_MIX,
                featureNeedVip("audio_mix_vip"),
                R.mipmap.c_icon_audio_mix,
                R.string.yphh,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_FADE,
                featureNeedVip("video_fade_vip"),
                R.mipmap.c_icon_fade,
                R.string.drdc,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        menuList.add(new FrameInfo(ACTION_MD5_CHANGE,
                featureNeedVip("md5_update_vip"),
                R.mipmap.c_icon_md5,
                R.string.md5xg,
                        iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                        menuBackgrounds[menuIndex++ % menuBackgrounds.length]));

        // Added only when getApp().isVipEnabled() is true and getApp().getEntries() is non-null and non-empty.
        if ((getApp().isVipEnabled() && getApp().getEntries() != null && getApp().getEntries().size() > 0)) {
            menuList.add(new FrameInfo(ACTION_RECOMMEND_APPS,
                    false,
                    R.mipmap.c_icon_more,
                    R.string.gdgn,
                            iconBackgrounds[backgroundIndex++ % iconBackgrounds.length],
                            menuBackgrounds[menuIndex++ % menuBackgrounds.length]));
        }

        // Read once here. The adapter below captures it, so the marks do not follow a later config
        // change until the menu is rebuilt.
        boolean showVipMark = info.getBooleanValue("show_vip_mark");

        // CommonAdapter inflates layout_main_menu_item for each row and calls bind with that row's
        // FrameInfo.
        menuAdapter = new CommonAdapter<FrameInfo>(this, R.layout.layout_main_menu_item, menuList) {
            @Override
            public void bind(ViewHolder viewHolder, FrameInfo frameInfo, int position) {
                View itemView = viewHolder.getItemView();
                ImageView iv_icon = viewHolder.getView(R.id.iv_icon);
                ImageView iv_vip = viewHolder.getView(R.id.iv_vip);
                TextView tv_text = viewHolder.getView(R.id.tv_text);
                // The icon backdrop and the item background are the values dealt out when the
                // entry was built; bind does no cycling of its own.
                iv_icon.setBackgroundResource(frameInfo.getIconBackground());
                itemView.setBackgroundResource(frameInfo.getBackground());

                tv_text.setText(frameInfo.getTitle());
                iv_icon.setImageResource(frameInfo.getIcon());

                // The ACTION_RECOMMEND_APPS entry always shows its mark. Other entries need their
                // flag, and show_vip_mark must be true.
                if ((frameInfo.isVip() && showVipMark) || frameInfo.getAction() == ACTION_RECOMMEND_APPS) {
                    iv_vip.setVisibility(View.VISIBLE);
                    // The recommend entry gets its own mark image; every other entry that shows a
                    // mark gets the VIP mark.
                    iv_vip.setImageResource(frameInfo.getAction() == ACTION_RECOMMEND_APPS ? R.mipmap.c_icon_recommend_mark : R.mipmap.c_icon_vip_mark);
                } else {
                    iv_vip.setVisibility(View.GONE);
                }
            }
        };

        menuGrid.setAdapter(menuAdapter);
        // Taps go to onMenuItemClicked, which starts the flow for the tapped entry's action.
        menuGrid.setOnItemClickListener(this::onMenuItemClicked);
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Result of pickFiles. It acts only when permission was granted and at least one path came
     * back, which guarantees that filepaths[0] exists in the single-file open methods.
     * pendingAction chooses the screen and is set back to 0 afterwards on both branches.
     */
    @Override
    public void onFilePickResult(boolean granted, String[] filepaths) {
        if (granted && filepaths != null && filepaths.length > 0) {
            switch (pendingAction) {
                case ACTION_TRANSCODE:
                    // Transcode checks login again before opening. On this path the method returns
                    // before the reset, so pendingAction keeps ACTION_TRANSCODE.
                    if (getApp().isNotLoggedIn()) {
                        AccountManager.getInstance().startLoginActivity(this);
                        return;
                    } else {
                        // Each open step is posted through runOnVersionSafeUiThread, as the start
                        // steps are.
                        runOnVersionSafeUiThread(() -> openTranscode(filepaths));
                    }
                    break;
                case ACTION_REMOVE_AUDIO:
                    runOnVersionSafeUiThread(() -> openAudioRemoveFiles(filepaths));
                    break;
                case ACTION_REMOVE_WATERMARK:
                    runOnVersionSafeUiThread(() -> openWatermarkRemove(filepaths));
                    break;
                case ACTION_CLIP_DURATION:
                    runOnVersionSafeUiThread(() -> openClipDuration(filepaths));
                    break;
                case ACTION_CROP_VIEW:
                    runOnVersionSafeUiThread(() -> openCrop(filepaths));
                    break;
                case ACTION_ASPECT_RATIO:
                    runOnVersionSafeUiThread(() -> openAspectRatio(filepaths));
                    break;
                case ACTION_FLIP:
                    runOnVersionSafeUiThread(() -> openFlip(filepaths));
                    break;
                case ACTION_ROTATION:
                    runOnVersionSafeUiThread(() -> openRotation(filepaths));
                    break;
                case ACTION_TEMPO:
                    runOnVersionSafeUiThread(() -> openTempo(filepaths));
                    break;
                case ACTION_REVERSE:
                    runOnVersionSafeUiThread(() -> openReverse(filepaths));
                    break;
                case ACTION_SPLIT:
                    runOnVersionSafeUiThread(() -> openSplit(filepaths));
                    break;
                case ACTION_CONCATENATION:
                    runOnVersionSafeUiThread(() -> openConcatenationFiles(filepaths));
                    break;
                case ACTION_MAKE_M3U8:
                    runOnVersionSafeUiThread(() -> openM3u8(filepaths));
                    break;
                // Online detection and the video album open their screens straight from their
                // start methods, so a pick result with these codes opens nothing.
                case ACTION_ONLINE_DETECT:
                    break;
                case ACTION_AUDIO_TRACKS:
                    runOnVersionSafeUiThread(() -> openAudioTracks(filepaths));
                    break;
                case ACTION_VIDEO_TO_IMAGE:
                    runOnVersionSafeUiThread(() -> openVideoToImage(filepaths));
                    break;
                case ACTION_VIDEO_MOSAIC:
                    runOnVersionSafeUiThread(() -> openMosaic(filepaths));
                    break;
                case ACTION_AUDIO_MIX:
                    runOnVersionSafeUiThread(() -> openAudioMix(filepaths));
                    break;
                case ACTION_VIDEO_MERGE:
                    runOnVersionSafeUiThread(() -> openVideoMerge(filepaths));
                    break;
                case ACTION_FADE:
                    runOnVersionSafeUiThread(() -> openFade(filepaths));
                    break;
                case ACTION_SYNC:
                    runOnVersionSafeUiThread(() -> openSync(filepaths));
                    break;
                case ACTION_WATERMARK_ADD:
                    runOnVersionSafeUiThread(() -> openWatermarkAdd(filepaths));
                    break;
                case ACTION_VIDEO_ALBUM:
                    break;
                case ACTION_SUBTITLE:
                    runOnVersionSafeUiThread(() -> openSubtitle(filepaths));
                    break;
                case ACTION_COVER:
                    runOnVersionSafeUiThread(() -> openCover(filepaths));
                    break;
                case ACTION_VIDEO_COMPRESS:
                    runOnVersionSafeUiThread(() -> openCompress(filepaths));
                    break;
            }
            pendingAction = 0;
        } else {
            pendingAction = 0;
        }
    }

    @Override
    public void onPrimaryClipChanged() {
        toast("onPrimaryClipChanged");
    }

    /**
     * Maps an entry's action code to its start method; a code with no case does nothing. Every
     * call ends by clearing pendingExtra, except the tutorial config path, which returns early.
     */
    private void onMenuItemAction(int action) {
        switch (action) {
            case ACTION_TRANSCODE:
                startTranscode();
                break;
            case ACTION_REMOVE_AUDIO:
                startAudioRemove();
                break;
            case ACTION_REMOVE_WATERMARK:
                startWatermarkRemove();
                break;
            case ACTION_CLIP_DURATION:
                startClipDuration();
                break;
            case ACTION_CROP_VIEW:
                startCrop();
                break;
            case ACTION_ASPECT_RATIO:
                startAspectRatio();
                break;
            case ACTION_FLIP:
                startFlip();
                break;
            case ACTION_ROTATION:
                startRotation();
                break;
            case ACTION_TEMPO:
                startTempo();
                break;
            case ACTION_REVERSE:
                startReverse();
                break;
            case ACTION_SPLIT:
                startSplit();
                break;
            case ACTION_CONCATENATION:
                startConcatenation();
                break;
            case ACTION_MAKE_M3U8:
                startM3u8();
                break;
            case ACTION_ONLINE_DETECT:
                startOnlineDetect();
                break;
            case ACTION_AUDIO_TRACKS:
                startAudioTracks();
                break;
            case ACTION_VIDEO_TO_IMAGE:
                startVideoToImage();
                break;
            case ACTION_VIDEO_MOSAIC:
                startMosaic();
                break;
            case ACTION_AUDIO_MIX:
                startAudioMix();
                break;
            case ACTION_VIDEO_MERGE:
                startMerge();
                break;
            case ACTION_FADE:
                startFade();
                break;
            case ACTION_SYNC:
                startSync();
                break;
            case ACTION_MD5_CHANGE:
                startMd5Change();
                break;
            case ACTION_WATERMARK_ADD:
                startWatermarkAdd();
                break;
            case ACTION_VIDEO_ALBUM:
                startAlbum();
                break;
            case ACTION_SUBTITLE:
                startSubtitle();
                break;
            case ACTION_COVER:
                startCover();
                break;
            case ACTION_VIDEO_COMPRESS:
                startCompress();
                break;
            case ACTION_TUTORIAL:
                // When the config holds tutorial_ad_item, the entry runs it as a PushAction.
                // Otherwise it opens getHelpUrl() in AdWebViewActivity, titled R.string.xsjc.
                if (getApp().getConfig().containsKey("tutorial_ad_item")) {
                    JSONObject data = getApp().getConfig().getJSONObject("tutorial_ad_item");
                    PushAction pushAction = new PushAction(data);
                    PushAction.handleAction(this, pushAction);
                    return;
                } else {
                    AdWebViewActivity.start(this, getApp().getHelpUrl(), getString(R.string.xsjc));
                }
                break;
            case ACTION_RECOMMEND_APPS:
                // Recommended apps open AppRecommendActivity without the login check the feature
                // entries use.
                startActivity(new Intent(this, AppRecommendActivity.class));
                break;
            // TTS and STT call their open methods directly; those methods do their own login check
            // and skip runOnVersionSafeUiThread.
            case ACTION_TTS:
                openTts();
                break;
            case ACTION_STT:
                openStt();
                break;
        }

        // Runs for every code, including unknown ones.
        pendingExtra = null;
    }

    /**
     * Passes every picked path under KSFPS. The transcode pick is the one that passes -1 instead
     * of 1 to pickFiles.
     */
    private void openTranscode(String[] filepaths) {
        Intent it = new Intent(this, CTranscodeActivity.class);
        it.putExtra("KSFPS", filepaths);
        startActivity(it);
    }

    /**
     * Opens audio removal without a pick. pendingAction is set and cleared around startActivity,
     * so it is 0 again when this returns, and a later pick result is not routed here.
     * openAudioRemoveFiles, the KVFPS variant, is reached only through a pick result.
     */
    private void openAudioRemove() {
        pendingAction = ACTION_REMOVE_AUDIO;
        Intent it = new Intent(this, CAudioRemoveActivity.class);
        startActivity(it);
        pendingAction = 0;
    }

    /**
     * Single-file screens receive only filepaths[0], under KVFP. onFilePickResult ensures that at
     * least one path exists before calling any of them.
     */
    private void openWatermarkRemove(String[] filepaths) {
        Intent it = new Intent(this, CWatermarkRemoveActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void openClipDuration(String[] filepaths) {
        Intent it = new Intent(this, CClipDurationActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void openCrop(String[] filepaths) {
        Intent it = new Intent(this, CCropViewActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    // 手指按下时暂停自动轮播，抬起或取消后恢复
    private boolean onBannerTouch(View v, MotionEvent event) {
        // Returns false so the pager still receives and handles the swipe.
        int action = event.getAction();
        // ACTION_MASK removes the pointer-index bits. A second finger's ACTION_POINTER_DOWN or
        // ACTION_POINTER_UP matches no case and leaves the flag alone; only the first finger down
        // and the last finger up or a cancel toggle it.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                bannerAutoScroll = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                bannerAutoScroll = true;
                break;
        }
        return false;
    }

    // 每 5 秒翻到下一页
    private void scrollBanner() {
        // The flag is read on each tick, so pausing never cancels the loop; it only skips the page
        // change.
        if (bannerAutoScroll) {
            bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1, true);
        }
        // Reposted on every call, including while paused, so paging resumes on the first 5 s tick
        // after the finger lifts. Each call posts exactly one follow-up, so a second external call
        // would start a second loop running beside the first.
        bannerPager.postDelayed(this::scrollBanner, 5 * 1000);
    }

    /**
     * The message formats R.string.jcdlj with the link. Only the R.string.qd button has a listener
     * here, and it opens online detection; R.string.qx is given no listener.
     */
    private void promptOnlineDetect(String link) {
        alert(getString(R.string.ts), getString(R.string.jcdlj, link), getString(R.string.qd), (dialog, id) -> {
            openOnlineDetectFromPrompt(link, dialog, id);
        }, getString(R.string.qx));
    }

    /**
     * Forwards only the link, under KVUL, to COnlineDetectActivity.
     */
    private void openOnlineDetectFromPrompt(String link, DialogInterface dialog, int which) {
        Intent it = new Intent(this, COnlineDetectActivity.class);
        it.putExtra("KVUL", link);
        startActivity(it);
    }

    /**
     * Each pick method records pendingAction before pickFiles, because the result arrives later in
     * onFilePickResult and is routed by that value. These single-video picks pass the shared video
     * extension set and 1.
     */
    private void pickClipDurationFiles() {
        pendingAction = ACTION_CLIP_DURATION;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    private void pickCropFiles() {
        pendingAction = ACTION_CROP_VIEW;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    private void pickAspectRatioFiles() {
        pendingAction = ACTION_ASPECT_RATIO;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    private void openAspectRatio(String[] filepaths) {
        Intent it = new Intent(this, CAspectRatioActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void openFlip(String[] filepaths) {
        Intent it = new Intent(this, CFlipActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void pickFlipFiles() {
        pendingAction = ACTION_FLIP;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    private void openRotation(String[] filepaths) {
        Intent it = new Intent(this, CRotationActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void pickRotationFiles() {
        pendingAction = ACTION_ROTATION;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    private void openTempo(String[] filepaths) {
        Intent it = new Intent(this, CTempoActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void pickTempoFiles() {
        pendingAction = ACTION_TEMPO;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    private void openReverse(String[] filepaths) {
        Intent it = new Intent(this, CReverseActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void pickReverseFiles() {
        pendingAction = ACTION_REVERSE;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    private void openSplit(String[] filepaths) {
        Intent it = new Intent(this, CSplitActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void pickSplitFiles() {
        pendingAction = ACTION_SPLIT;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    /**
     * Opens concatenation without a pick and clears pendingAction right after, as openAudioRemove
     * does.
     */
    private void openConcatenation() {
        pendingAction = ACTION_CONCATENATION;
        Intent it = new Intent(this, CConcatenationActivity.class);
        startActivity(it);
        pendingAction = 0;
    }

    /**
     * Passes the whole path array under KVFPS, unlike the single-file screens.
     */
    private void openConcatenationFiles(String[] filepaths) {
        Intent it = new Intent(this, CConcatenationActivity.class);
        it.putExtra("KVFPS", filepaths);
        startActivity(it);
    }

    private void openM3u8(String[] filepaths) {
        Intent it = new Intent(this, CMakeM3U8Activity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void pickM3u8Files() {
        pendingAction = ACTION_MAKE_M3U8;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    /**
     * Opens online detection with no link extra, unlike the prompt path, which adds KVUL.
     */
    private void openOnlineDetect() {
        pendingAction = ACTION_ONLINE_DETECT;
        Intent it = new Intent(this, COnlineDetectActivity.class);
        startActivity(it);
        pendingAction = 0;
    }

    private void pickAudioTracksFiles() {
        pendingAction = ACTION_AUDIO_TRACKS;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    private void openAudioTracks(String[] filepaths) {
        Intent it = new Intent(this, CAudioTracksActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void openVideoToImage(String[] filepaths) {
        Intent it = new Intent(this, CVideoToImageActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void pickVideoToImageFiles() {
        pendingAction = ACTION_VIDEO_TO_IMAGE;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    private void openMosaic(String[] filepaths) {
        Intent it = new Intent(this, CMosaicActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void pickMosaicFiles() {
        pendingAction = ACTION_VIDEO_MOSAIC;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    private void openAudioMix(String[] filepaths) {
        Intent it = new Intent(this, CAudioMixActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void pickAudioMixFiles() {
        pendingAction = ACTION_AUDIO_MIX;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    /**
     * Opens the MD5 screen with no file step; ACTION_MD5_CHANGE has no case in onFilePickResult.
     */
    private void openMd5Change() {
        startActivity(new Intent(this, CMd5ChangeActivity.class));
    }

    private void openVideoMerge(String[] filepaths) {
        Intent it = new Intent(this, CVideoMergeActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void pickMergeFiles() {
        pendingAction = ACTION_VIDEO_MERGE;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    private void openFade(String[] filepaths) {
        Intent it = new Intent(this, CFadeActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void pickFadeFiles() {
        pendingAction = ACTION_FADE;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    private void openSync(String[] filepaths) {
        Intent it = new Intent(this, CSyncActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void pickSyncFiles() {
        pendingAction = ACTION_SYNC;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    private void openWatermarkAdd(String[] filepaths) {
        Intent it = new Intent(this, CWatermarkAddActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void pickWatermarkAddFiles() {
        pendingAction = ACTION_WATERMARK_ADD;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    private void openVideoAlbum() {
        Intent it = new Intent(this, CVideoAlbumActivity.class);
        startActivity(it);
    }

    private void openAudioRemoveFiles(String[] filepaths) {
        Intent it = new Intent(this, CAudioRemoveActivity.class);
        it.putExtra("KVFPS", filepaths);
        startActivity(it);
    }

    /**
     * The only pick that adds image formats and passes -1 instead of 1 to pickFiles. The paths it
     * returns reach openTranscode in full.
     */
    private void pickTranscodeFiles() {
        pendingAction = ACTION_TRANSCODE;
        // Copies VIDEO_EXTENSIONS into a new set, so the three additions leave the shared set
        // unchanged. LinkedHashSet keeps insertion order and does not add an extension that is
        // already present.
        Set<String> exts = new LinkedHashSet<>(FileUtils.VIDEO_EXTENSIONS);
        exts.add(".gif");
        exts.add(".apng");
        exts.add(".webp");
        // The transcode result passes a second login check in onFilePickResult before
        // openTranscode runs.
        pickFiles(exts, -1);
    }

    private void pickWatermarkRemoveFiles() {
        pendingAction = ACTION_REMOVE_WATERMARK;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    private void openSubtitle(String[] filepaths) {
        Intent it = new Intent(this, CSubtitleActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void pickSubtitleFiles() {
        pendingAction = ACTION_SUBTITLE;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    private void openCover(String[] filepaths) {
        Intent it = new Intent(this, CVideoCoverActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void openCompress(String[] filepaths) {
        Intent it = new Intent(this, CCompressActivity.class);
        it.putExtra("KVFP", filepaths[0]);
        startActivity(it);
    }

    private void pickCoverFiles() {
        pendingAction = ACTION_COVER;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    private void pickCompressFiles() {
        pendingAction = ACTION_VIDEO_COMPRESS;
        pickFiles(FileUtils.VIDEO_EXTENSIONS, 1);
    }

    /**
     * Each start method sends the user to login when getApp().isNotLoggedIn() is true. Otherwise it posts its
     * pick or open step through runOnVersionSafeUiThread. Picks finish in onFilePickResult, which
     * opens the matching screen.
     */
    private void startAudioRemove() {
        // Logged-out users go to login instead, and nothing is recorded to resume the feature
        // afterwards.
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::openAudioRemove);
        }
    }

    private void startWatermarkRemove() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickWatermarkRemoveFiles);
        }
    }

    private void startClipDuration() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickClipDurationFiles);
        }
    }

    private void startCrop() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickCropFiles);
        }
    }

    private void startAspectRatio() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickAspectRatioFiles);
        }
    }

    private void startFlip() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickFlipFiles);
        }
    }

    private void startRotation() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickRotationFiles);
        }
    }

    private void startTempo() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickTempoFiles);
        }
    }

    private void startReverse() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickReverseFiles);
        }
    }

    private void startSplit() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickSplitFiles);
        }
    }

    /**
     * One of the start methods that opens a screen directly rather than asking for files.
     */
    private void startConcatenation() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::openConcatenation);
        }
    }

    private void startM3u8() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickM3u8Files);
        }
    }

    /**
     * Opens online detection directly. A pick result with ACTION_ONLINE_DETECT is ignored in
     * onFilePickResult.
     */
    private void startOnlineDetect() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::openOnlineDetect);
        }
    }

    private void startAudioTracks() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickAudioTracksFiles);
        }
    }

    private void startVideoToImage() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickVideoToImageFiles);
        }
    }

    private void startMosaic() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickMosaicFiles);
        }
    }

    private void startAudioMix() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickAudioMixFiles);
        }
    }

    private void startMerge() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickMergeFiles);
        }
    }

    private void startFade() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickFadeFiles);
        }
    }

    private void startSync() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickSyncFiles);
        }
    }

    /**
     * The MD5 flow has no pick step, so the login check here is its only gate.
     */
    private void startMd5Change() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::openMd5Change);
        }
    }

    private void startWatermarkAdd() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickWatermarkAddFiles);
        }
    }

    /**
     * Opens the album screen directly; ACTION_VIDEO_ALBUM results are ignored in onFilePickResult.
     */
    private void startAlbum() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::openVideoAlbum);
        }
    }

    private void startSubtitle() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickSubtitleFiles);
        }
    }

    private void startCover() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickCoverFiles);
        }
    }

    private void startCompress() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickCompressFiles);
        }
    }

    /**
     * Transcode is checked for login here and again when its pick result arrives.
     */
    private void startTranscode() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            runOnVersionSafeUiThread(this::pickTranscodeFiles);
        }
    }

    /**
     * Checks login itself and starts CTTSActivity directly, without runOnVersionSafeUiThread or a
     * file pick.
     */
    private void openTts() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            startActivity(new Intent(this, CTTSActivity.class));
        }
    }

    /**
     * Same pattern as openTts: a login check, then CSTTActivity started directly with no pick
     * step.
     */
    private void openStt() {
        if (getApp().isNotLoggedIn()) {
            AccountManager.getInstance().startLoginActivity(this);
        } else {
            startActivity(new Intent(this, CSTTActivity.class));
        }
    }
}
