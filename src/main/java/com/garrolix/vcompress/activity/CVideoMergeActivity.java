/*
 * Screen for laying several video clips out on one output canvas, previewing the result live in
 * the inherited SDL player and then rendering it to an mp4 file. Clips arrive through the media
 * presenter's callbacks and are held as EncodeParams in the list adapter. Each edit (add, delete,
 * reorder, fill layout, canvas size, background) changes those items or fields and then restarts
 * the preview. Both the preview and the export build the same script: a header for background and
 * video placement, plus an audio section, each assembled from templates fetched by
 * PathUtils.getScript. The export runs on a background thread, and then copies, records and cleans
 * up the result.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.watermark.CustomResolutionDialog;
import app.watermark.VideoMergeItemDialog;

import com.garrolix.libs.android.common.dialog.color.ColorPickerDialog;
import com.garrolix.libs.android.common.widgets.PinnedSectionListView;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import adapter.BaseListAdapter;
import holder.ViewHolder;
import analytics.Analytics;
import com.garrolix.media.sdl.SDLActivity;
import callbacks.MediaCallback;
import records.ExportRecord;
import contract.FlipController;
import logging.Logger;
import app.presenter.MediaPresenter;
import app.transcode.EncodeParams;
import utils.ColorUtils;
import utils.FileUtils;
import storage.PathUtils;
import utils.StringUtils;
import utils.ThreadUtils;
import utils.TimeFormatter;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives the presenter's media-info callbacks; each loaded file becomes one list item.
 */
public class CVideoMergeActivity extends SDLActivity implements MediaCallback {
    private static final Logger logger = Logger.getLogger(CVideoMergeActivity.class);
    private ViewGroup topAdContainer = null;
    private ViewGroup bottomAdContainer = null;
    private LinearLayout footerView = null;
    private PinnedSectionListView itemListView = null;
    private RadioGroup bgRadioGroup = null;
    private RadioButton colorRadioButton = null;
    private RadioButton imageRadioButton = null;
    private TextView canvasSizeText = null;
    private TextView paramText = null;
    private View colorButton = null;
    private View colorPreviewView = null;
    private View imageButton = null;
    private View verticalFillButton = null;
    private View horizontalFillButton = null;
    private DrawerLayout drawerLayout = null;
    private View drawerToggleView = null;
    private View okButton = null;

    private VideoMergeItemDialog clipEditDialog = null;
    private String sourcePath = null;
    /**
     * Player surface size in pixels, set in onSurfaceViewSizeChanged; while either is zero both
     * the preview and the merge refuse to run.
     */
    private int canvasWidth = 0;
    private int canvasHeight = 0;
    /**
     * Output frame scaled to fit inside the surface and centred; stays all zero until
     * computeCanvasRect has both sizes.
     */
    private RectF canvasRect = new RectF(0, 0, 0, 0);
    /**
     * Created at the end of onActivityCreated; loads and imports files and saves the export
     * record, so it must not be used before then.
     */
    private FlipController mergePresenter = null;

    private BaseListAdapter<EncodeParams> itemAdapter = null;

    /**
     * Recomputed on every pick in pickVideoFiles: 8 for VIP users, 2 otherwise.
     */
    private int maxItemCount = 2;
    /**
     * Size of the rendered canvas; taken from the first clip's video stream while still zero, or
     * set later from the size dialog.
     */
    private int outputWidth = 0;
    private int outputHeight = 0;

    private int bgColor = Color.parseColor("#333333");
    private String bgImagePath = null;
    // 2 = solid colour background, 3 = image background
    private int bgType = 2;

    /**
     * Routes the next onFilePickResult to the background image instead of importing clips; cleared
     * on both success and cancel.
     */
    private boolean pickingBgImage = false;

    private void onDrawerToggleClick(View v) {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Only the label and preview change; each clip keeps its own position and display size.
     */
    private void setCanvasSize(int w, int h) {
        outputWidth = w;
        outputHeight = h;
        refreshBgUi();
        restartPreview();
    }

    /**
     * A cancelled picker (ok false) leaves the colour and the preview untouched.
     */
    private void onColorPicked(boolean ok, int color, String name, ColorPickerDialog dialog) {
        if (ok) {
            bgColor = color;
            restartPreview();
            refreshBgUi();
        }
    }

    private void onMenuActionClick(MenuItem item, View v) {
        onOptionsItemSelected(item);
    }

    /**
     * Removes by adapter position; the single-item case is already refused in confirmDeleteItem.
     */
    private void onDeleteConfirmed(int itemIndex, DialogInterface dialog, int which) {
        itemAdapter.getItems().remove(itemIndex);
        itemAdapter.notifyDataSetChanged();

        restartPreview();
    }

    private void restoreColorRadio() {
        colorRadioButton.setChecked(true);
    }

    /**
     * Runs on the background thread started by startMerge; runMergeTask uses processVideo's return
     * value directly, so the dialog is hidden only after the export and copy have finished.
     */
    private void doMerge() {
        runMergeTask();
        stopPreview();
        hideProgressDialog();
    }

    /**
     * Held in one field so onPause and onResume remove exactly the same Runnable instance they
     * posted.
     */
    private final Runnable showAdsTask = this::showAds;

    private void showAds() {
        showBanner(topAdContainer);
        showBanner(bottomAdContainer);
        showAreaAd(footerView);
    }

    /**
     * computeCanvasRect is needed here because the first clip may just have set outputWidth and
     * outputHeight.
     */
    private void addItem(EncodeParams ep) {
        itemAdapter.getItems().add(ep);
        itemAdapter.notifyDataSetChanged();
        computeCanvasRect();
        refreshBgUi();
        restartPreview();
    }

    /**
     * Builds the audio part of the script: one template-9 fragment per video item with audio
     * enabled, then one template-10 fragment that joins all their tags. Returns an empty string
     * when no item contributes audio.
     */
    private String buildClipsScript() {
        String FORMAT_SCRIPT_6 = PathUtils.getScript("video_merge_script_6");
        String FORMAT_SCRIPT_9 = PathUtils.getScript("video_merge_script_9");
        String FORMAT_SCRIPT_10 = PathUtils.getScript("video_merge_script_10");

        List<EncodeParams> items = itemAdapter.getItems();

        // Latest end among audio-enabled videos; for clips (delay 0, duration 10) and (delay 2,
        // duration 5) it is max(10, 7) = 10.
        double maxEndTime = 0;
        for (int i = 0; i < items.size(); i++) {
            EncodeParams item = items.get(i);
            if (item.getType() == 0 && item.isAudioEnabled()) {
                if (maxEndTime < item.getDelay() + item.getDuration()) {
                    maxEndTime = item.getDelay() + item.getDuration();
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        StringBuilder clips_inputs = new StringBuilder();
        int clipIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            EncodeParams item = items.get(i);
            if (item.getType() == 0 && item.isAudioEnabled()) {
                // Delay in seconds to whole milliseconds, truncated: 1.2345 s gives 1234.
                int p = (int) (item.getDelay() * 1000);
                // The tag uses the list index i, not clipIndex, so tag numbers skip items without
                // audio while clipIndex counts only those used.
                String tag = StringUtils.format(FORMAT_SCRIPT_6, i);
                String scripts = StringUtils.format(FORMAT_SCRIPT_9,
                        item.getFilePath(),
                        p, p, p,
                        p, p, p,
                        p, p, item.getVolume(), maxEndTime, tag);
                sb.append(scripts);
                clipIndex++;
                clips_inputs.append(tag);
            }
        }

        // With no audio fragments, template 10 is not appended either, leaving the script with
        // video only.
        if (sb.length() > 0) {
            String scripts = StringUtils.format(FORMAT_SCRIPT_10,
                    clips_inputs.toString(),
                    clipIndex,
                    clipIndex);
            sb.append(scripts);
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Joins header and audio section and then drops the last character of the combined text, so
     * the script does not end with the trailing character left by the last fragment.
     */
    private String buildFullScript() {
        StringBuilder sb = new StringBuilder();
        sb.append(buildHeaderScript());
        sb.append(buildClipsScript());
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Builds the video part: a background source (colour or image), then for each video item a
     * template-2 fragment that loads and sizes it under a template-5 tag, followed by a template-3
     * fragment placing that tag at the item's X and Y.
     */
    private String buildHeaderScript() {
        String FORMAT_SCRIPT_1 = PathUtils.getScript("video_merge_script_1");
        String FORMAT_SCRIPT_2 = PathUtils.getScript("video_merge_script_2");
        String FORMAT_SCRIPT_3 = PathUtils.getScript("video_merge_script_3");
        String FORMAT_SCRIPT_5 = PathUtils.getScript("video_merge_script_5");
        String FORMAT_SCRIPT_7 = PathUtils.getScript("video_merge_script_7");

        List<EncodeParams> items = itemAdapter.getItems();

        // Same audio-only end time as buildClipsScript; here it is used only as the image
        // background's duration.
        double maxEndTime = 0;
        for (int i = 0; i < items.size(); i++) {
            EncodeParams item = items.get(i);
            if (item.getType() == 0 && item.isAudioEnabled()) {
                if (maxEndTime < item.getDelay() + item.getDuration()) {
                    maxEndTime = item.getDelay() + item.getDuration();
                }
            }
        }

        StringBuilder sb = new StringBuilder();

        // Without a chosen image the colour background is used even when the image radio is
        // checked, so the image template never receives an empty path.
        if (StringUtils.isEmpty(bgImagePath)) {
            bgType = 2;
        }

        String scripts = null;
        switch (bgType) {
            case 2:
                scripts = StringUtils.format(
                        FORMAT_SCRIPT_1,
                        ColorUtils.toHex(bgColor),
                        outputWidth,
                        outputHeight);
                sb.append(scripts);
                break;
            // Image background: path, output size and end time go into template 8, and the result
            // is tagged "[vbg]".
            case 3:
                scripts = StringUtils.format(
                        PathUtils.getScript("video_merge_script_8"),
                        bgImagePath,
                        0.0,
                        outputWidth,
                        outputHeight,
                        0.0F, 0.0F,
                        maxEndTime,
                        0.0F,
                        "[vbg]");
                sb.append(scripts);
                break;
        }

        // Items are appended in list order, so reordering the list changes the order of placement
        // in the script.
        for (int i = 0; i < items.size(); i++) {
            EncodeParams item = items.get(i);
            if (item.getType() == 0) {
                String tag = StringUtils.format(FORMAT_SCRIPT_5, i);
                scripts = StringUtils.format(
                        FORMAT_SCRIPT_2,
                        item.getFilePath(),
                        item.getDelay(),
                        item.getDisplayWidth(),
                        item.getDisplayHeight(),
                        tag);
                sb.append(scripts);

                scripts = StringUtils.format(
                        FORMAT_SCRIPT_3,
                        tag,
                        item.getX(),
                        item.getY());
                sb.append(scripts);
            }
        }

        // Replaces the five characters just before the last one with template 7; with a
        // 100-character builder, indices 94 to 98 are replaced and index 99 is kept.
        sb.replace(sb.length() - 6, sb.length() - 1, FORMAT_SCRIPT_7);

        return sb.toString();
    }

    /**
     * Syncs the size label, colour swatch and option button with the radio group, which also sets
     * bgType; if neither radio is checked, bgType keeps its old value and both buttons stay
     * hidden.
     */
    private void refreshBgUi() {
        canvasSizeText.setText(outputWidth + " x " + outputHeight);

        colorPreviewView.setBackgroundColor(bgColor);

        colorButton.setVisibility(View.GONE);
        imageButton.setVisibility(View.GONE);
        int checkedId = bgRadioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.rb_color) {
            bgType = 2;
            paramText.setText(R.string.ys);
            colorButton.setVisibility(View.VISIBLE);
        } else if (checkedId == R.id.rb_image) {
            bgType = 3;
            paramText.setText(R.string.tp);
            imageButton.setVisibility(View.VISIBLE);
        }
    }

    private void showSizeDialog() {
        // The callback applies the chosen width and height through setCanvasSize.
        new CustomResolutionDialog(CVideoMergeActivity.this, outputWidth, outputHeight, outputWidth, outputHeight, (w, h) -> {
            setCanvasSize(w, h);
        }).show();
    }

    private void showColorDialog() {
        ColorPickerDialog.showPicker(this, bgColor, false, (ok, color, name, dialog) -> {
            onColorPicked(ok, color, name, dialog);
        });
    }

    /**
     * Sets the flag before opening the picker, so the result is handled as a background image
     * limited to one file.
     */
    private void pickBgImage() {
        pickingBgImage = true;
        pickFiles(FileUtils.IMAGE_EXTENSIONS, 1);
    }

    /**
     * At least one item must remain: with a single item a warning is shown and nothing is deleted.
     */
    private void confirmDeleteItem(int itemIndex) {
        if (itemAdapter.getCount() == 1) {
            toastWarning(R.string.zsxyblyx);
            return;
        }

        this.alert(R.string.ts, R.string.qdscm, R.string.qd, (dialog, which) -> {
            onDeleteConfirmed(itemIndex, dialog, which);
        }, R.string.qx);
    }

    /**
     * Splits the canvas into side-by-side columns. With width 1280 and 3 videos, each column is
     * ceil(426.67) = 427 wide at x = 0, 427 and 854; rounding up lets the last column end at 1281.
     * Non-video items are skipped and keep their values.
     */
    private void averageWidths() {
        int vcount = countVideoItems();
        if (vcount <= 0) {
            return;
        }
        int videoItemHeight = outputHeight;
        int videoItemWidth = (int) (Math.ceil(outputWidth * 1.0 / vcount));
        int x = 0;

        List<EncodeParams> items = itemAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            EncodeParams item = items.get(i);
            if (item.getType() == 0) {
                item.setDisplayWidth(videoItemWidth);
                item.setDisplayHeight(videoItemHeight);
                item.setX(x);
                item.setY(0);
                x += videoItemWidth;
            }
        }
        restartPreview();
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Stacks videos in full-width rows. With height 720 and 3 videos, each row is 240 high at y =
     * 0, 240 and 480; a height that does not divide evenly is rounded up the same way as in
     * averageWidths.
     */
    private void averageHeights() {
        int vcount = countVideoItems();
        if (vcount <= 0) {
            return;
        }
        int videoItemHeight = (int) (Math.ceil(outputHeight * 1.0 / vcount));
        int videoItemWidth = outputWidth;
        int y = 0;

        List<EncodeParams> items = itemAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            EncodeParams item = items.get(i);
            if (item.getType() == 0) {
                item.setDisplayWidth(videoItemWidth);
                item.setDisplayHeight(videoItemHeight);
                item.setX(0);
                item.setY(y);
                y += videoItemHeight;
            }
        }
        restartPreview();
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Public hook to refresh the preview and the list after an item's fields were changed outside
     * this class.
     */
    public void onItemUpdated() {
        restartPreview();
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * The dialog is created once and reused; it receives the adapter's own item object, so its
     * edits affect the list and the script directly.
     */
    private void editItem(int itemIndex) {
        EncodeParams item = itemAdapter.getItem(itemIndex);
        if (item.getType() != 0) {
            return;
        }
        if (clipEditDialog == null) {
            clipEditDialog = new VideoMergeItemDialog(this);
        }
        clipEditDialog.setItem(item);
        clipEditDialog.show();
    }

    /**
     * Checks run in order: items and a known surface size, then the feature permission, then the
     * score, where logged-out users are asked to log in instead. The preview is stopped before the
     * background export starts.
     */
    private void startMerge() {
        if (itemAdapter.getCount() <= 0 || canvasWidth <= 0 || canvasHeight <= 0) {
            toastError(R.string.dkwjcw);
            return;
        }

        if (!hasFeatureAuth("video_mix_vip")) {
            alertNeedVip();
            return;
        }

        if (scoreNotEnough("video_mix_score")) {
            if (app.isNotLoggedIn()) {
                alertNeedLogin();
            } else {
                alertNeedScore("video_mix_score");
            }
            return;
        }

        showProgressDialog();
        stopPreview();
        ThreadUtils.runInBackground(() -> {
            doMerge();
        });
    }

    /**
     * Offers only the remaining slots: a VIP user with 3 items may pick up to 5 more.
     */
    private void pickVideoFiles() {
        if (isVip()) {
            maxItemCount = 8;
        } else {
            maxItemCount = 2;
        }
        if (itemAdapter.getCount() < maxItemCount) {
            pickFiles(FileUtils.VIDEO_EXTENSIONS, maxItemCount - itemAdapter.getCount());
        } else {
            String msg = null;
            // Non-VIP users see a message with both limits when VIP is available; everyone else
            // sees only their own limit.
            if (!isVip() && getApp().isVipEnabled()) {
                msg = getString(R.string.fvipzdxzdsgwj, maxItemCount, "8");
            } else {
                msg = getString(R.string.zdtsxzdsgwj, maxItemCount);
            }
            toastError(msg);
        }
    }

    /**
     * Fits the output inside the surface while keeping its aspect ratio, then centres it. Surface
     * 1000x800 with output 2000x1000 gives rate min(0.5, 0.8) = 0.5, frame 1000x500, offset (0,
     * 150).
     */
    private void computeCanvasRect() {
        if (canvasWidth > 0 && canvasHeight > 0 &&
                outputWidth > 0 && outputHeight > 0) {
            double rate = Math.min(canvasWidth * 1.0 / outputWidth, canvasHeight * 1.0 / outputHeight);
            int tempOW = (int) (outputWidth * rate);
            int tempOH = (int) (outputHeight * rate);
            int ox = (canvasWidth - tempOW) / 2;
            int oy = (canvasHeight - tempOH) / 2;
            canvasRect.set(ox, oy, ox + tempOW, oy + tempOH);
        }
    }

    /**
     * Blocking export: fills template 11 with the full script, the formatted end time and a temp
     * path, encrypts it, and runs it through MediaTools. On success it copies the file to the
     * output location and records it.
     */
    private void runMergeTask() {
        Analytics.getInstance().logEvent(getApp(), "point_0063");

        List<EncodeParams> items = itemAdapter.getItems();
        double maxEndTime = 0;
        for (int i = 0; i < items.size(); i++) {
            EncodeParams item = items.get(i);
            if (item.getType() == 0 && item.isAudioEnabled()) {
                if (maxEndTime < item.getDelay() + item.getDuration()) {
                    maxEndTime = item.getDelay() + item.getDuration();
                }
            }
        }

        // Output suffix from the title string: spaces become underscores and the text is
        // lower-cased.
        String desSuffix = getString(R.string.hmhc).replace(" ", "_").toLowerCase().trim();
        File src = new File(sourcePath);
        File tmpOutputFile = PathUtils.getTempFile(getApp(), src, "_" + desSuffix, "mp4");
        String format_script = PathUtils.getScript("video_merge_script_11");
        String endTime = TimeFormatter.formatTime(maxEndTime);
        String script = StringUtils.format(
                format_script,
                buildFullScript(),
                endTime,
                tmpOutputFile.getAbsolutePath()).toString();
        String cmd = CBaseActivity.encryptCmd(script);

        AtomicBoolean succ = new AtomicBoolean(false);
        // The progress total is the audio-only end time, the same value formatted into the
        // script's end time.
        double totalMS = maxEndTime;
        boolean result = MediaTools.processVideo(cmd, new OnProcessingListener() {
            @Override
            public void onProcessBegin(String workId) {

            }

            @Override
            public void onProcessUpdated(String workId, double progressTimeMS) {
                // Percent is clamped to 0 to 100 and shown with two decimals: progress 5 against a
                // total of 10 shows "50.00%".
                double percent = progressTimeMS * 100.0 / totalMS;
                if (percent > 100.0) {
                    percent = 100.0;
                }
                if (percent < 0) {
                    percent = 0;
                }
                String text = StringUtils.format("%.2f%%", percent);
                showProgressDialog(getString(R.string.ywc, text));
            }

            @Override
            public void onProcessEnd(String workId, boolean processResult, String errMsg) {

            }

            @Override
            public boolean wantToStop(String workId) {
                return false;
            }
        });

        File outputFile = null;
        // The final file is written only when processing reports success; a failed copy deletes
        // both the temp and the partial output file.
        if (result) {
            outputFile = PathUtils.getOutputFile(getApp(), src.getName(), "_" + desSuffix, null);
            succ.set(FileUtils.copyFile(tmpOutputFile, outputFile));
            if (!succ.get()) {
                if (tmpOutputFile.exists()) {
                    tmpOutputFile.delete();
                }
                if (outputFile.exists()) {
                    outputFile.delete();
                }
            }
        }

        // On success the export record is saved with type 19, the feature score is deducted, and
        // the snackbar action closes the screen. On failure the alert's confirm restarts the
        // preview.
        if (succ.get()) {
            Analytics.getInstance().logEvent(getApp(), "point_0064");

            ExportRecord record = new ExportRecord();
            record.setType(19);
            record.setFile(outputFile);
            record.setCreateTime(System.currentTimeMillis());
            mergePresenter.saveResult(record);

            asyncDeductFeatureScore("video_mix_score", getString(R.string.hmhc));

            toastSnackAction(getContentRootView(),
                    R.string.clwc, R.string.ckjl, (l) -> {
                        onSnackViewClick(l);
                    });
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0065");

            alert(R.string.ts, R.string.clsb, R.string.qd, (dialog, which) -> {
                onMergeFailedConfirm(dialog, which);
            });
        }
        // The temp file is deleted whether the export succeeded or not; the copy is the only kept
        // output.
        if (tmpOutputFile.exists()) {
            tmpOutputFile.delete();
        }
    }

    /**
     * Animates only rows that are on screen, then swaps the data 200 ms later so the list redraw
     * follows the animation start.
     */
    private void swapItemsAnimated(final int from, final int to) {
        View v1 = getChildViewAt(from);
        View v2 = getChildViewAt(to);
        if (v1 != null) {
            Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.c_list_item_exchange_down);
            v1.startAnimation(anim1);
        }
        if (v2 != null) {
            Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.c_list_item_exchange_up);
            v2.startAnimation(anim2);
        }
        itemListView.postDelayed(() -> {
            swapItems(from, to);
        }, 200);
    }

    /**
     * Converts an adapter position to a child index relative to the first visible row; returns
     * null for rows scrolled off screen.
     */
    private View getChildViewAt(int index) {
        int first = itemListView.getFirstVisiblePosition();
        int last = itemListView.getLastVisiblePosition();
        if (index < 0 || index < first || index > last) return null;
        return itemListView.getChildAt(index - first);
    }

    private int countVideoItems() {
        List<EncodeParams> items = itemAdapter.getItems();
        int n = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == 0) n++;
        }
        return n;
    }

    private void onSnackViewClick(View v) {
        finish();
    }

    private void onMergeFailedConfirm(DialogInterface dialog, int which) {
        restartPreview();
    }

    private void swapItems(final int from, final int to) {
        // Collections.swap is symmetric, so the order of the two indices makes no difference.
        Collections.swap(itemAdapter.getItems(), to, from);
        itemAdapter.notifyDataSetChanged();
        restartPreview();
    }


    private void onOkClick(View v) {
        runOnVersionSafeUiThread(() -> {
            startMerge();
        });
    }

    /**
     * Positions at or past the item count belong to the footer view and are ignored.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= itemAdapter.getCount()) return;
        editItem(position);
    }

    /**
     * Choosing the image option without an image opens the picker right away; until an image is
     * chosen, the header script still falls back to the colour.
     */
    private void onBgChecked(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb_image && StringUtils.isEmpty(bgImagePath)) {
            pickBgImage();
        }
        refreshBgUi();
    }

    private void onColorBtnClick(View v) {
        showColorDialog();
    }

    private void onImageBtnClick(View v) {
        pickBgImage();
    }

    private void onSizeBtnClick(View v) {
        showSizeDialog();
    }

    private void onVerticalFillClick(View v) {
        averageHeights();
    }

    private void onHorizontalFillClick(View v) {
        averageWidths();
    }

    /**
     * Any file that is missing or has no positive duration closes the whole screen, including
     * later imports. Only the first video stream is used, and the item is added on the UI thread
     * through runOnSafeUiThread. A file without video only shows an error.
     */
    @Override
    public void onMediaInfoLoaded(MediaInfo mi) {
        if (mi == null || mi.getDurationSecond() <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }

        if (mi.getVideos().size() > 0) {
            MediaInfo.VideoInfo videoInfo = mi.getVideos().get(0);
            if (outputWidth <= 0 || outputHeight <= 0) {
                outputWidth = videoInfo.getWidth();
                outputHeight = videoInfo.getHeight();
            }
            EncodeParams ep = new EncodeParams(videoInfo);
            ep.setFilePath(mi.getFilePath());
            ep.setDuration(mi.getDurationSecond());
            ep.setType(0);

            runOnSafeUiThread(() -> {
                addItem(ep);
            });
        } else {
            toastError(R.string.cwjmyspnr);
        }
    }

    /**
     * Files are handled one by one, so earlier valid files are added before a bad one closes the
     * screen.
     */
    @Override
    public void onMediaInfosLoaded(List<MediaInfo> mis) {
        for (MediaInfo mi : mis) {
            onMediaInfoLoaded(mi);
        }
    }

    /**
     * The sizes are stored first, so computeCanvasRect sees the new values when it runs on the UI
     * thread.
     */
    @Override
    public void onSurfaceViewSizeChanged(int width, int height) {
        super.onSurfaceViewSizeChanged(width, height);

        canvasHeight = height;
        canvasWidth = width;
        runOnSafeUiThread(() -> {
            computeCanvasRect();
        });
    }

    /**
     * The first row cannot move up; any other row swaps with the one above it.
     */
    public void moveItemUp(int itemIndex) {
        if (itemIndex == 0) {
            toastError(R.string.yjzzdbwfzsy);
            return;
        }

        swapItemsAnimated(itemIndex - 1, itemIndex);
    }

    /**
     * Builds the preview command from template 4 with the full script and an end time, encrypts it
     * and plays it with this activity as listener. Nothing runs before the surface has a size or
     * after the screen has finished.
     */
    @Override
    protected void executeScript() {
        logger.debug("executeScript");
        if (canvasWidth <= 0 || canvasHeight <= 0 || isFinished) {
            return;
        }

        List<EncodeParams> items = itemAdapter.getItems();
        // Unlike the export, the preview end time covers every video item, with or without audio.
        double maxEndTime = 0;
        int clipsize = 0;
        for (int i = 0; i < items.size(); i++) {
            EncodeParams item = items.get(i);
            if (item.getType() == 0) {
                if (maxEndTime < item.getDelay() + item.getDuration()) {
                    maxEndTime = item.getDelay() + item.getDuration();
                }
                clipsize++;
            }
        }

        // Preview quality is lowered once three or more video clips are present.
        if (clipsize >= 3) {
            reducePreviewQuality();
        }

        StringBuilder cmd = new StringBuilder();
        String patten = PathUtils.getScript("video_merge_script_4");
        cmd.append(StringUtils.format(patten, buildFullScript(), maxEndTime));
        logger.debug(cmd.toString());
        String encryptcmd = CryptoUtils.encryptString(cmd.toString());
        MediaTools.play(encryptcmd, this);
    }

    @Override
    protected ViewGroup getPlayerViewGroup() {
        return (ViewGroup) getView(R.id.fl_players);
    }

    @Override
    public void onFormatsLoaded(List<Format> allSupportFormats) {

    }

    /**
     * Binds the views and listeners, then reads the source file path from the "KVFP" extra; a
     * missing path or file closes the screen before any listener is set.
     */
    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_merge);
        super.onActivityCreated(savedInstanceState);
        initToolbar();
        setTitle(R.string.hmhc);
        topAdContainer = getView(R.id.ll_ad);
        bottomAdContainer = getView(R.id.ll_ad2);
        itemListView = getView(R.id.lv_items);
        paramText = getView(R.id.tv_param);
        bgRadioGroup = getView(R.id.rg_bg);
        colorButton = getView(R.id.btn_color);
        colorPreviewView = getView(R.id.v_color);
        imageButton = getView(R.id.btn_image);
        colorRadioButton = getView(R.id.rb_color);
        imageRadioButton = getView(R.id.rb_image);
        canvasSizeText = getView(R.id.tv_canvas);
        drawerToggleView = getView(R.id.itv_drawer);
        verticalFillButton = getView(R.id.fl_v_3);
        horizontalFillButton = getView(R.id.fl_h_3);
        drawerLayout = getView(R.id.dl_main);
        okButton = getView(R.id.btn_ok);

        Intent intent = getIntent();
        sourcePath = intent.getStringExtra("KVFP");
        if (StringUtils.isEmpty(sourcePath) || !new File(sourcePath).exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }


        okButton.setOnClickListener(v -> {
            onOkClick(v);
        });

        // Footer with full width (-1) and content height (-2), filled with the area ad by showAds.
        footerView = new LinearLayout(this);
        footerView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
        footerView.setOrientation(LinearLayout.VERTICAL);
        itemListView.addFooterView(footerView);


        View emptyView = getView(R.id.v_empty_tips);
        itemListView.setEmptyView(emptyView);

        itemListView.setOnItemClickListener((parent, view, position, id) -> {
            onItemClick(parent, view, position, id);
        });


        // Rows of view type 0 get the name, delay and placement text plus up, edit and delete
        // buttons bound to the row's current position.
        itemAdapter = new BaseListAdapter<EncodeParams>(this) {
            private void onUpClick(int position, View v) {
                moveItemUp(position);

            }

            private void onDeleteClick(int position, View v) {
                confirmDeleteItem(position);
            }

            private void onEditClick(int position, View v) {
                editItem(position);
            }

            @Override
            public void bind(ViewHolder vh, EncodeParams item, int position, int viewType) {
                if (viewType == 0) {
                    View upBtn = vh.getView(R.id.ll_up);
                    View editBtn = vh.getView(R.id.ll_edit);
                    View deleteBtn = vh.getView(R.id.ll_delete);
                    vh.setText(R.id.tv_name, new File(item.getFilePath()).getName());
                    vh.setText(R.id.tv_delay, getString(R.string.dsm, (int) item.getDelay()));
                    vh.setText(R.id.tv_postion, getString(R.string.hcwzxx,
                            item.getX(), item.getY(),
                            item.getDisplayWidth(), item.getDisplayHeight()));

                    upBtn.setOnClickListener((v) -> {
                        onUpClick(position, v);
                    });

                    deleteBtn.setOnClickListener((v) -> {
                        onDeleteClick(position, v);
                    });

                    editBtn.setOnClickListener((v) -> {
                        onEditClick(position, v);
                    });
                }
            }
        };
        // Registers the row layout for view type 0, the only type bind handles.
        itemAdapter.addItemType(0, R.layout.activity_video_merge_item, false);

        itemListView.setAdapter(itemAdapter);

        bgRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            onBgChecked(group, checkedId);
        });

        colorButton.setOnClickListener((v) -> {
            onColorBtnClick(v);
        });

        imageButton.setOnClickListener((v) -> {
            onImageBtnClick(v);
        });

        canvasSizeText.setOnClickListener((v) -> {
            onSizeBtnClick(v);
        });


        verticalFillButton.setOnClickListener((v) -> {
            onVerticalFillClick(v);
        });

        horizontalFillButton.setOnClickListener((v) -> {
            onHorizontalFillClick(v);
        });

        drawerToggleView.setOnClickListener(v -> {
            onDrawerToggleClick(v);
        });

        // The background UI is synced before the presenter loads the source file; that load is
        // what later adds the first item through onMediaInfoLoaded.
        refreshBgUi();
        mergePresenter = new MediaPresenter(getApp(), this);
        mergePresenter.loadFileInfo(sourcePath);


        //shi得按钮不变色
        okButton.setStateListAnimator(null);
    }

    /**
     * Menu items with a custom action view do not trigger onOptionsItemSelected by themselves, so
     * their clicks are forwarded to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_audio_remove, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            View v = item.getActionView();
            if (v != null) {
                v.setOnClickListener(l -> {
                    onMenuActionClick(item, l);
                });
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * For a background pick only the first file is used; otherwise every file is passed to the
     * presenter for import. Cancelling a background pick rechecks the colour radio, which runs
     * onBgChecked and refreshBgUi again.
     */
    @Override
    public void onFilePickResult(boolean ok, String[] files) {
        if (ok) {
            if (pickingBgImage) {
                bgImagePath = files[0];
                pickingBgImage = false;
                restartPreview();
            } else {
                mergePresenter.importFiles(Arrays.asList(files));
            }
        } else {
            if (pickingBgImage) {
                runOnSafeUiThread(() -> {
                    restoreColorRadio();
                });
                pickingBgImage = false;
            }
        }
    }

    /**
     * Only the add action is handled here; every item still reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_add) {
            pickVideoFiles();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels the pending ad task so it does not fire while the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        topAdContainer.removeCallbacks(showAdsTask);
    }

    /**
     * Removes any earlier post before scheduling, so ads appear once, 2 seconds after each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        topAdContainer.removeCallbacks(showAdsTask);
        topAdContainer.postDelayed(showAdsTask, 2000L);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
