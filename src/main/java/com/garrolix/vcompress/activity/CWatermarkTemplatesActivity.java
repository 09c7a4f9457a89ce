/*
 * Lists the user's saved watermark templates, inserts ad rows among them, and lets the user add,
 * edit or delete templates. TaskPresenter loads, creates, saves and deletes the templates and
 * reports back through onTemplatesLoaded. A WatermarkDialog edits one template; its save callback
 * hands the edited item back to the presenter. The number of user templates is capped by VIP
 * status, and only template rows (view type 0) can be edited or deleted.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog.Builder;

import app.watermark.WatermarkDialog;

import model.TemplateItem;

import com.garrolix.libs.android.common.widgets.PinnedSectionListView;
import com.garrolix.media.MediaInfo;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import adapter.BaseListAdapter;

import contract.TaskController;

import app.presenter.TaskPresenter;

import app.dialogs.InputDialog;

import ui.TaskView;

import image.ImageLoader;

import logging.Logger;

import holder.ViewHolder;

import utils.StringUtils;
import utils.TimeFormatter;

import app.transcode.ViewItem;

import java.util.ArrayList;
import java.util.List;

public class CWatermarkTemplatesActivity extends CBaseActivity implements TaskView {

    private static final Logger logger = Logger.getLogger(CWatermarkTemplatesActivity.class);

    /**
     * Static limits, rewritten from config on every create; unlike the region screen, the non-VIP
     * default is 1.
     */
    public static int maxVipWatermarkCount = 8;
    public static int maxNoVipWatermarkCount = 2;

    private ViewGroup adLayout = null;
    private LinearLayout areaAdLayout = null;
    private PinnedSectionListView listView = null;
    private BaseListAdapter<ViewItem> adapter = null;
    private WatermarkDialog listPresenter = null;
    private TaskController editPresenter = null;

    private int maxCount = 8;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_watermark_template);

        initToolbar();
        setTitle(R.string.symb);

        adLayout = getView(R.id.ll_ad);
        listView = getView(R.id.lv_templates);
        // A vertical container added as a list footer; refreshAds fills it with an area ad.
        areaAdLayout = new LinearLayout(this);
        areaAdLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        areaAdLayout.setOrientation(LinearLayout.VERTICAL);
        listView.addFooterView(areaAdLayout);
        listView.setEmptyView(getView(R.id.v_empty_tips));

        adapter = new BaseListAdapter<ViewItem>(this) {
            @Override
            public void bind(ViewHolder holder, ViewItem item, int position, int viewType) {
                // View type 0 is a template row and view type 1 is an in-list ad row; rows of
                // other types are left unbound.
                if (viewType == 0) {
                    ImageView icon = holder.getView(R.id.iv_icon);
                    TextView tvText = holder.getView(R.id.tv_icon);
                    View deleteBt = holder.getView(R.id.itv_delete);

                    String startTime = TimeFormatter.formatTime(item.getStartTime());
                    String endTime = "<" + getString(R.string.spjw) + ">";
                    // An end time of 0 or less is shown as a placeholder string rather than a
                    // formatted time.
                    if (item.getEndTime() > 0) {
                        endTime = TimeFormatter.formatTime(item.getEndTime());
                    }

                    holder.setText(R.id.tv_time, startTime + " ~ " + endTime);
                    holder.setText(R.id.tv_name, item.getName());

                    switch (item.getType()) {
                        // Type 1 is a text template: the icon is hidden and the first character of
                        // the text stands in for it.
                        case 1: {
                            icon.setImageBitmap(null);
                            icon.setVisibility(View.GONE);
                            tvText.setVisibility(View.VISIBLE);
                            if (StringUtils.isNotEmpty(item.getText())) {
                                tvText.setText(item.getText().substring(0, 1));
                            }
                            holder.setText(R.id.tv_info, item.getText());
                        }
                        break;
                        // Type 2 is an image template: a square thumbnail is loaded from the image
                        // path at the template icon size.
                        case 2: {
                            icon.setVisibility(View.VISIBLE);
                            tvText.setVisibility(View.GONE);
                            if (StringUtils.isNotEmpty(item.getImagePath())) {
                                int thumbnailSize = getResources().getDimensionPixelSize(R.dimen.watermark_template_icon_size);
                                ImageLoader.ThumbnailSize thumbnailSizeObj = new ImageLoader.ThumbnailSize(thumbnailSize, thumbnailSize);
                                ImageLoader.load(item.getImagePath(), icon, thumbnailSizeObj);
                            }
                            holder.setTextResource(R.id.tv_info, R.string.tpsy);
                        }
                        break;
                    }

                    // The row's delete button is bound to this binding's position, and
                    // confirmDelete checks that position again.
                    deleteBt.setOnClickListener(v -> onDeleteAt(position, v));
                } else if (viewType == 1) {
                    ViewGroup vg_areaAdLayout = (ViewGroup) holder.getItemView();
                    // The ad container may be a recycled row, so its old ad views are cleared
                    // before a new flow ad is shown.
                    vg_areaAdLayout.removeAllViews();
                    showFlowAd(vg_areaAdLayout);
                }
            }

            private void onDeleteAt(int position, View v) {
                confirmDelete(position);
            }
        };
        // Types 1 and 2 share the ad row layout, but bind only fills type 1.
        adapter.addItemType(0, R.layout.activity_watermark_template_item, false);
        adapter.addItemType(1, R.layout.activity_list_ad_item, false);
        adapter.addItemType(2, R.layout.activity_list_ad_item, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

        listPresenter = new WatermarkDialog(this);
        // An edited template comes back through onTemplateSelected and is saved by the presenter.
        listPresenter.setSaveCallback(wa -> onTemplateSelected(wa));

        editPresenter = new TaskPresenter(getApp(), this);
        // The loaded list arrives in onTemplatesLoaded.
        editPresenter.loadTemplates();

        Integer maxWatermarkCount = getApp().getConfig().getInteger("max_vip_watermark_count");
        maxVipWatermarkCount = maxWatermarkCount == null ? 8 : maxWatermarkCount;

        maxWatermarkCount = getApp().getConfig().getInteger("max_no_vip_watermark_count");
        maxNoVipWatermarkCount = maxWatermarkCount == null ? 1 : maxWatermarkCount;

        maxCount = isVip() ? maxVipWatermarkCount : maxNoVipWatermarkCount;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_watermark_template, menu);
        // Menu items with a custom action view do not report their own clicks, so each action view
        // forwards its click to onOptionsItemSelected.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            View actionViewOjb = menuItem.getActionView();
            if (actionViewOjb != null) {
                actionViewOjb.setOnClickListener(v -> onActionViewClick(menuItem, v));
            }
        }
        return true;
    }

    @Override
    public void onFilePickResult(boolean success, String[] paths) {
        // The file picker result goes to the watermark dialog, if it exists.
        if (listPresenter != null) {
            listPresenter.onFilesPicked(success, paths);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int resId = item.getItemId();
        if (resId == R.id.action_add) {
            showAddDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any pending ad refresh is removed before the new one is posted, so repeated resumes
        // never leave two queued.
        adLayout.removeCallbacks(adsTask);
        adLayout.postDelayed(adsTask, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adLayout.removeCallbacks(adsTask);
    }

    private final Runnable adsTask = this::refreshAds;

    private void refreshAds() {
        showBanner(adLayout);
        showAreaAd(areaAdLayout);
    }

    private void showAddDialog() {
        int numOfMy = 0;
        // Only template rows are counted, so ad rows and the footer do not use up the limit.
        for (int i = 0; i < adapter.getCount(); i++) {
            ViewItem viewItem = adapter.getItem(i);
            if (viewItem.getViewType() == 0) {
                numOfMy++;
            }
        }

        // At the limit, a non-VIP user with VIP available is also told the VIP limit.
        if (numOfMy >= maxCount) {
            String message;
            if (!isVip() && getApp().isVipEnabled()) {
                message = getString(R.string.fvipzdbcdsgmb, maxCount, "" + maxVipWatermarkCount);
            } else {
                message = getString(R.string.zdbcdsgmb, maxCount);
            }
            toastError(message);
            return;
        }

        Builder builder = new Builder(this);
        builder.setTitle(R.string.sylx);
        builder.setItems(R.array.watermark_typs, (dialog, which) -> onTypeSelected(dialog, which));
        builder.create().show();
    }

    private void onTypeSelected(DialogInterface dialog, int which) {
        // List choice 0 maps to text type 1 and choice 1 to image type 2; any other choice closes
        // without doing anything.
        int type = 1;
        switch (which) {
            case 0:
                type = 1;
                break;
            case 1:
                type = 2;
                break;
            default:
                return;
        }

        showNameInput(type);
    }

    private void showNameInput(int type) {
        InputDialog.showWithInitialText(this, R.string.mbmc, "", new InputDialog.InputListener() {
            @Override
            public void onConfirm(String str) {
                // An empty name shows an error and reopens the same input for the same type.
                if (StringUtils.isEmpty(str)) {
                    toastError(R.string.qsrsymc);
                    showNameInput(type);
                    return;
                }

                // The presenter creates the template from the name and type; the updated list
                // comes back through onTemplatesLoaded.
                editPresenter.runTask(str, type);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void confirmDelete(final int position) {
        final ViewItem item = adapter.getItem(position);
        // Ad rows cannot be deleted.
        if (item.getViewType() != 0) {
            return;
        }

        alert(R.string.ts, R.string.qdscm, R.string.qd, (dialog, which) -> onDeleteConfirmed(item, dialog, which), R.string.qx);
    }

    private void onDeleteConfirmed(ViewItem item, DialogInterface dialog, int which) {
        editPresenter.deleteTask(item);
    }

    private void onTemplateSelected(TemplateItem value) {
        useTemplate((ViewItem) value);
    }

    private void onItemClick(AdapterView headerViewListAdapter, View view, int position, long id) {
        // The footer row that holds the area ad lies past the adapter's items.
        if (position >= adapter.getCount()) {
            return;
        }
        editItemAt(position);
    }

    private void onActionViewClick(MenuItem menuItem, View v) {
        onOptionsItemSelected(menuItem);
    }

    private void editItemAt(int position) {
        final ViewItem item = adapter.getItem(position);
        // Ad rows are not editable; a template row loads into the shared dialog before it is
        // shown.
        if (item.getViewType() != 0) {
            return;
        }

        listPresenter.setWatermarkInfo(item);
        listPresenter.show();
    }

    private void useTemplate(ViewItem item) {
        editPresenter.saveTask(item);
    }

    private void updateList(List<ViewItem> list) {
        // The whole row list is replaced and the list view refreshed at once.
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTemplatesLoaded(List<TemplateItem> list) {
        // An empty or null result shows a hint and continues with an empty list, so the empty view
        // appears.
        if (list == null || list.size() <= 0) {
            toastInfo(R.string.zwmbqtjygb);
            list = new ArrayList<>();
        }
        List<ViewItem> viewList = new ArrayList<>();
        // An ad row follows every fourth template. Example: 9 templates give 11 rows, with ads at
        // positions 4 and 9 (counting from 0).
        for (int i = 0; i < list.size(); i++) {
            ViewItem viewItem = new ViewItem(list.get(i));
            viewList.add(viewItem);
            // an ad row after every fourth template
            if ((i + 1) % 4 == 0) {
                ViewItem adItem = new ViewItem();
                adItem.setViewType(1);
                viewList.add(adItem);
            }
        }

        // The list is built on the calling thread and only the adapter update is posted to the UI
        // thread.
        runOnSafeUiThread(() -> updateList(viewList));
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> list) {
    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {
    }
}
