/*
 * Shows a vertical list of promoted apps taken from getApp().getEntries(), and routes a tap on a
 * row to a launch, store, link or mini-program action chosen by the entry's type.
 * onActivityCreated checks that both the app config and the entry list exist and are non-empty. If
 * either check fails, it shows an error toast and closes the screen before building any UI.
 * Otherwise it sets up the RecyclerView and an anonymous LayoutAdapter whose bindItem fills each
 * row. Every row's click listener calls openRecommendApp with that row's AppPromo.
 */
package com.garrolix.libs.android.plugins.ad.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.activity.BaseAppActivity;

import app.promo.AppPromo;

import app.login.AccountManager;

import app.media.LayoutAdapter;
import app.media.LayoutViewHolder;

import image.ImageLoader;

import java.util.List;

import logging.Logger;

import utils.StringUtils;

import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;

public class AppRecommendActivity extends BaseAppActivity {
    private static final Logger logger = Logger.getLogger(AppRecommendActivity.class);

    /**
     * Both view fields are assigned only in onActivityCreated, after setContentView, and stay null
     * if the screen closes early for missing data.
     */
    private RecyclerView recyclerView = null;
    private LayoutAdapter<AppPromo> adapter = null;

    // 按推荐类型打开：1 启动应用或跳转应用市场，2 打开链接，3 打开微信小程序
    private void openRecommendApp(AppPromo appPromo) {
        // A null promo or a type of 0 does nothing; any type other than 1, 2 or 3 also falls
        // through to the final else and returns.
        if(appPromo == null) {
            return;
        }
        if(appPromo.getType() == 0) {
            return;
        }
        // Type 1 first tries to launch the installed app by package name;
        // getLaunchIntentForPackage returns null when no such launchable package exists, and only
        // then does control reach the store fallback below.
        if(appPromo.getType() == 1) {
            if(StringUtils.isNotEmpty(appPromo.getPkgName())) {
                try {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(appPromo.getPkgName());
                    if (null != intent) {
                        // NEW_TASK lets the target app open in its own task rather than being
                        // stacked on this activity's task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // Returning here is what keeps the store chooser from also opening after a
                        // successful launch; an exception from the launch attempt skips this
                        // return and falls through to the store fallback as well.
                        return;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    String url = "market://details?id=" + appPromo.getPkgName();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A chooser is used so the user picks which store handles the URI; any
                    // exception from starting it, such as no matching activity, is caught and the
                    // tap simply has no effect.
                    startActivity(Intent.createChooser(intent, getString(StringIds.strResLowerT)));
                } catch (Exception e){
                }
            }
        } else if(appPromo.getType() == 2) {
            // Type 2 opens linkUrl with ACTION_VIEW through the same chooser; an empty URL means
            // nothing happens.
            if(StringUtils.isNotEmpty(appPromo.getLinkUrl())){
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(appPromo.getLinkUrl()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(intent, getString(StringIds.strResLowerT)));
                } catch (Exception e){
                }
            }
        } else if(appPromo.getType() == 3) {
            // Type 3 reuses pkgName as the mini-program app id and linkUrl as the page path; only
            // the app id is required, and the path may be empty.
            String appId = appPromo.getPkgName();
            String path = appPromo.getLinkUrl();
            if(StringUtils.isNotEmpty(appId)) {
                AccountManager.getInstance().requestWxMiniApp(app, appId, path, null);
            }
        } else {
            return;
        }
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        // The layout must be set before getView can find the list view.
        setContentView(LayoutIds.activityAppRecommend);
        initToolbar();
        setTitle(StringIds.strResX1);

        recyclerView = getView(ViewIds.appList);

        JSONObject options = getApp().getConfig();

        // finish() does not stop this method, so each early exit also returns before the adapter
        // is built.
        if(options == null) {
            toastError(StringIds.strResLowerN2);
            finish();
            return;
        }

        List<AppPromo> list = getApp().getEntries();

        // An empty entry list is treated the same as a missing config: error toast, then close.
        if(list == null || list.size() <= 0) {
            toastError(StringIds.strResLowerN2);
            finish();
            return;
        }

        // Rows are stacked vertically, with the platform divider drawn between them.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // 声明适配器并实现适配器的抽象方法
        adapter = new LayoutAdapter<AppPromo>() {
            // Every row tap goes straight to openRecommendApp with the row's own item.
            private void onItemClick(AppPromo appPromo, View v) {
                openRecommendApp(appPromo);
            }

            // Because row views are recycled, each optional field is set in both branches (colour
            // or transparent, image or null, icon shown or hidden), so no value leaks from a
            // previously bound item.
            @Override
            public void bindItem(LayoutViewHolder holder, AppPromo item, int position, int viewType) {
                ImageView imageViewBg = holder.findView(ViewIds.appBackground);
                ImageView imageViewIcon = holder.findView(ViewIds.appIcon);
                holder.setText(ViewIds.appTitle, item.getTitle());
                holder.setText(ViewIds.appInfo, item.getInfo());

                // Color.parseColor accepts strings such as #FF8800; a string it cannot parse
                // throws, and the exception is caught and printed so binding continues.
                if(StringUtils.isNotEmpty(item.getBgColor())){
                    try {
                        int bgColor = Color.parseColor(item.getBgColor());
                        holder.itemView.setBackgroundColor(bgColor);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                }
                if(StringUtils.isNotEmpty(item.getBgUrl())) {
                    ImageLoader.load(item.getBgUrl(), imageViewBg);
                } else {
                    imageViewBg.setImageBitmap(null);
                }
                // With no icon URL the icon is both cleared and set to GONE, so it takes no space
                // in the row.
                if(StringUtils.isEmpty(item.getIconUrl())) {
                    imageViewIcon.setImageBitmap(null);
                    imageViewIcon.setVisibility(View.GONE);
                } else {
                    imageViewIcon.setVisibility(View.VISIBLE);
                    ImageLoader.load(item.getIconUrl(), imageViewIcon);
                }
                // The listener is replaced on every bind so that it captures the item now shown in
                // this holder.
                holder.itemView.setOnClickListener(v->onItemClick(item, v));
            }
        };

        // Registers the promo row layout under view type 1 of the adapter.
        adapter.setLayoutId(1, LayoutIds.itemAppRecommend);

        // The items are handed to the adapter before it is attached to the list.
        adapter.setItems(list);
        recyclerView.setAdapter(adapter);
    }
}
