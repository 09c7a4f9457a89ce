/*
 * Lets the user stack text and image watermarks on one video file, preview them live and export a
 * new file with them burned in. The file path comes from the launching intent, and the presenter
 * answers through onMediaInfoLoaded and onTemplatesLoaded. Items are added from the template
 * chooser or the edit dialog, and each one gets a row in itemsLayout and restarts the preview.
 * buildFilterScript chains every item's filter into one graph, which executeScript uses for the
 * preview and processWatermark uses for the background export. mediaInfo, items and the surface
 * size are shared by all of these, and preview, filter building and editing do nothing until media
 * info and surface size are both known.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import analytics.Analytics;

import com.garrolix.media.sdl.SDLActivity;

import app.watermark.FontPickerDialog;
import app.watermark.WatermarkDialog;

import app.media.RotatedSizeCalculator;

import storage.PathUtils;

import image.ImageLoader;

import app.presenter.ExtraPresenterImpl;

import app.transcode.ViewItem;

import records.ExportRecord;
import model.TemplateItem;

import com.garrolix.libs.android.common.widgets.IconTextView;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.FontInfo;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import app.contract.ExtraPresenter;

import logging.Logger;
import common.ViewUtils2;

import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;
import utils.TimeFormatter;

import views.ExtraView;
import callbacks.MediaCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CWatermarkAddActivity extends SDLActivity
    implements MediaCallback, ExtraView {
    private static final Logger logger = Logger.getLogger(CWatermarkAddActivity.class);

    private IconTextView addButton = null;
    private View okButton = null;
    private ViewGroup itemsLayout = null;
    private ViewGroup adLayout = null;

    private String filePath = null;
    /**
     * Ordered watermark list; its order sets the chaining order in the filter graph, and each
     * item's index names its filter label and, for text, its text file.
     */
    private List<ViewItem> items = new ArrayList<>();

    /**
     * Size of the player surface, set by onSurfaceViewSizeChanged; while either is zero, preview,
     * filter building and the edit dialog do nothing.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Letterboxed area of the video inside the surface, recomputed by updateDisplayRect.
     */
    private RectF imageRect = new RectF(0, 0, 0, 0);

    private ExtraPresenter presenter = null;
    private MediaInfo mediaInfo = null;

    /**
     * Item limit for this session, chosen once in onActivityCreated from one of the two static
     * limits below.
     */
    private int maxCount = 8;
    /**
     * Static, so each onActivityCreated overwrites these with config values for every instance of
     * the class.
     */
    public static int maxVipWatermarkCount = 8;
    public static int maxNoVipWatermarkCount = 2;

    private WatermarkDialog watermarkDialog = null;
    private List<TemplateItem> templates = new ArrayList<>();

    /**
     * Kept in a field so onPause and onResume remove the same Runnable instance that was posted.
     */
    private final Runnable refreshAdTask = this::refreshAd;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_watermark_add);
        super.onActivityCreated(savedInstanceState);

        initToolbar();
        setTitle(R.string.tjsy);

        itemsLayout = getView(R.id.ll_items);
        addButton = getView(R.id.itv_add);
        adLayout = getView(R.id.ll_ad);
        okButton = getView(R.id.btn_ok);

        // A missing or nonexistent path ends the activity before the presenter and listeners are
        // created, so later code can rely on filePath naming an existing file.
        filePath = getIntent().getStringExtra("KVFP");
        if (StringUtils.isEmpty(filePath)) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }
        File f = new File(filePath);
        if (!f.exists()) {
            toastError(R.string.wjbcz);
            finish();
            return;
        }

        // Config values override the limits; absent keys fall back to 8 for VIP and 1 otherwise,
        // so with no keys set a non-VIP user gets a maxCount of 1.
        Integer tempVipCount = getApp().getConfig().getInteger("max_vip_watermark_count");
        maxVipWatermarkCount = tempVipCount == null ? 8 : tempVipCount;
        Integer tempNoVipCount = getApp().getConfig().getInteger("max_no_vip_watermark_count");
        maxNoVipWatermarkCount = tempNoVipCount == null ? 1 : tempNoVipCount;
        maxCount = isVip () ? maxVipWatermarkCount : maxNoVipWatermarkCount;

        presenter = new ExtraPresenterImpl(getApp(), this);

        watermarkDialog = new WatermarkDialog(this);

        addButton.setOnClickListener(this::onAddClick);
        okButton.setOnClickListener(this::onOkClick);

        // Both loads answer through onMediaInfoLoaded and onTemplatesLoaded; until media info
        // arrives, onAddClick refuses to add items.
        presenter.loadFileInfo(filePath);
        presenter.loadTemplates();

        // Saving in the edit dialog goes through addTemplateItem, so an edited item is re-bound to
        // its row and the preview restarts.
        watermarkDialog.setSaveCallback(this::addTemplateItem);
    }

    private void onOkClick(View view) {
        runOnVersionSafeUiThread(this::startWatermark);
    }

    private void startWatermark() {
        // Passing maxCount + 1 lets export go ahead with exactly maxCount items and blocks only
        // longer lists; with maxCount 2, two items pass and three fail.
        if (!checkItemLimit(maxCount + 1)) {
            return;
        }

        if (items.size() <= 0) {
            toastError(R.string.hxmysmkycld);
            return;
        }

        // The checks run in order: item limit, non-empty list, feature permission, then score. The
        // first one that fails shows its message and stops the export.
        if (!hasFeatureAuth("add_watermark_vip")) {
            alertNeedVip();
            return;
        }

        if (scoreNotEnough("add_watermark_score")) {
            if (app.isSplashAdAbsent()) {
                alertNeedLogin();
            } else {
                alertNeedScore("add_watermark_score");
            }
            return;
        }

        showProgressDialog();

        stopPreview();

        ThreadUtils.runInBackground(this::runWatermarkOnBackground);
    }

    private void runWatermarkOnBackground() {
        processWatermark();
        // After the export the preview is stopped again and the progress dialog hidden, whatever
        // the result; the failure alert's OK button restarts the preview.
        stopPreview();
        hideProgressDialog();
    }

    private void processWatermark() {
        Analytics.getInstance().logEvent(getApp(), "point_0072");

        String cmd0 = PathUtils.getScript("add_watermark_script_13");
        // The suffix comes from the localized title string, with spaces turned into underscores
        // and lowercased, and is added to both the temporary and the final file names.
        String finishText = getString(R.string.tjsy).replace(" ", "_").toLowerCase().trim();
        File inputFile = new File(filePath);
        File outputFile = PathUtils.getTempFile(getApp(), inputFile, "_" + finishText, null);
        // onMediaInfoLoaded rejects durations of zero or less, so the progress division below
        // always has a positive divisor.
        double duration = mediaInfo.getDurationSecond();
        String sduration = TimeFormatter.formatTime(duration);

        String filters = buildFilterScript();

        // The template receives the input path, the filter graph, the formatted duration and the
        // temporary output path, in that order.
        String cmd = StringUtils.format(cmd0, filePath, filters, sduration, outputFile.getAbsolutePath());
        logger.debug(cmd);

        boolean rs = MediaTools.processVideo(CBaseActivity.encryptCmd(cmd), new OnProcessingListener() {
            @Override
            public void onProcessBegin(String cmd) {

            }

            @Override
            public void onProcessUpdated(String cmd, double progressTime) {
                // Processed time in seconds becomes a percentage clamped to 0–100; for example, 30
                // s of a 120 s video shows 25.00%.
                double progress = progressTime * 100 / duration;
                if (progress > 100) {
                    progress = 100;
                }
                if (progress < 0) {
                    progress = 0;
                }
                String progressStr = StringUtils.format("%.2f%%", progress);
                String showMsg = getString(R.string.ywc, progressStr);
                showProgressDialog(showMsg);
            }

            @Override
            public void onProcessEnd(String cmd, boolean success, String message) {

            }

            @Override
            public boolean wantToStop(String cmd) {
                // Returning false means the export is never asked to stop early.
                return false;
            }
        });

        File finishFile = null;
        // Encoding writes to a temporary file, which is copied to the output location only on
        // success; if the copy fails, both files are deleted so neither is left behind.
        if (rs) {
            finishFile = PathUtils.getOutputFile(getApp(), inputFile.getName(), "_" + finishText, null);
            rs = FileUtils.copyFile(outputFile, finishFile);
            if (!rs) {
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                if (finishFile.exists()) {
                    finishFile.delete();
                }
            }
        }

        if (rs) {
            Analytics.getInstance().logEvent(getApp(), "point_0073");

            // Only the success path records the result, as type 22 pointing at the final file, and
            // deducts the feature score.
            ExportRecord exportRecord = new ExportRecord();
            exportRecord.setType(22);
            exportRecord.setFile(finishFile);
            exportRecord.setCreateTime(System.currentTimeMillis());
            presenter.saveResult(exportRecord);

            asyncDeductFeatureScore("add_watermark_score", getString(R.string.tjsy));

            // The snackbar action finishes the activity.
            toastSnackAction(getContentRootView(), getString(R.string.clwc), getString(R.string.ckjl), this::onFinishClick);
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0074");
            alert(R.string.ts, R.string.clsb, R.string.qd, this::onAlertOk);
        }

        // the temporary output is removed whether or not it was copied
        if (outputFile.exists()) {
            outputFile.delete();
        }
    }

    private void onFinishClick(View view) {
       finish();
    }

    private void onAlertOk(DialogInterface dialog, int which) {
        restartPreview();
    }

    /**
     * Returns an empty string unless media info with a video stream, a surface size and at least
     * one item all exist. Each item's filter reads from the previous label, starting at "[in]",
     * and writes to a label built from scaleFilter and its index, so items stack in list order.
     * The chain is wrapped in the duplicateFilter template. The preview and the export both call
     * this.
     */
    private String buildFilterScript() {
        String filters = "";
        if (mediaInfo != null && mediaInfo.getVideos().size() > 0 && viewWidth > 0 && viewHeight > 0 && items.size() > 0) {
            String duplicateFilter = PathUtils.getScript("add_watermark_script_2");
            String scaleFilter = PathUtils.getScript("add_watermark_script_8");
            int iii = 0;
            String laststep = "[in]";
            StringBuilder sb1 = new StringBuilder();
            while (iii < items.size()) {
                String step = StringUtils.format(scaleFilter, iii);
                ViewItem item = items.get(iii);
                String filterrs = "";
                // Type 1 builds a text filter and type 2 an image filter; both return a chain that
                // ends in the step label.
                switch (item.getType()) {
                    case 1:
                        filterrs = buildTextFilter(item, iii, laststep, step);
                        sb1.append(filterrs);
                        break;
                    case 2:
                        filterrs = buildImageFilter(item, iii, laststep, step);
                        sb1.append(filterrs);
                        break;
                }
                laststep = step;
                iii++;
            }
            // drop the output label of the last filter chain
            sb1.delete(sb1.lastIndexOf("["), sb1.length());
            filters = StringUtils.format(duplicateFilter, sb1.toString());
        }
        return filters;
    }

    /**
     * Builds one image overlay: the image file is loaded through a template with optional rotation
     * and transparency, then overlaid on fromStep at pixel coordinates and enabled only within the
     * item's time window.
     */
    private String buildImageFilter(ViewItem item, int index, String fromStep, String toStep) {
        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        String eachTemplate = PathUtils.getScript("add_watermark_script_7");
        String eachTemplate2 = PathUtils.getScript("add_watermark_script_9");
        String eachTemplate4 = PathUtils.getScript("add_watermark_script_10");
        String eachTemplate6 = PathUtils.getScript("add_watermark_script_11");
        String eachTemplate7 = PathUtils.getScript("add_watermark_script_14");

        double startTime = item.getStartTime();
        double endTime = item.getEndTime();

        // Clamps the window: a start of -2 becomes 0, an end of 0 becomes the full duration, and a
        // start of 10 with an end of 5 moves the end to 10.
        if (startTime < 0) {
            startTime = 0;
        }

        if (endTime <= 0) {
            endTime = mediaInfo.getDurationSecond();
        }

        if (startTime > endTime) {
            endTime = startTime;
        }
        String timeline = StringUtils.format(eachTemplate7, startTime, endTime);

        int rotate = item.getRotation();

        double rotatePi = rotate * Math.PI / 180D;

        int w = 0;
        int h = 0;
        // Only the bounds are decoded, so no pixel memory is allocated; if decoding throws, w and
        // h stay 0.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(item.getImagePath(), options);
            w = options.outWidth;
            h = options.outHeight;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The rotated footprint is used so that edge and centre placements keep the rotated image
        // inside the frame.
        ImageLoader.ThumbnailSize olds = RotatedSizeCalculator.computeRotatedSize(w, h, rotate);
        int disW = olds.getWidth();
        int disH = olds.getHeight();

        int x = item.getX();
        int y = item.getY();

        // mmW and mmH are the free space around the image; with a 1920-wide frame and a 200-wide
        // footprint, mmW is 1720, centre x is 860 and right-aligned x is 1720.
        int mmW = videoInfo.getWidth() - disW;
        int mmH = videoInfo.getHeight() - disH;

        // Position types: 0 is random within the free space, 2 is centred, 3 and 5 are the left
        // and top edges, and 4 and 6 are the right and bottom edges. Any other value keeps the
        // item's stored X or Y.
        switch (item.getPosXType()) {
            case 0:
                x = (int) (mmW * Math.random());
                break;
            case 2:
                x = mmW / 2;
                break;
            case 3:
                x = 0;
                break;
            case 4:
                x = mmW;
                break;
        }
        switch (item.getPosYType()) {
            case 0:
                y = (int) (mmH * Math.random());
                break;
            case 2:
                y = mmH / 2;
                break;
            case 5:
                y = 0;
                break;
            case 6:
                y = mmH;
                break;
        }

        String subtransal = "";
        // The rotation filter is added only for angles above zero; 90 degrees gives about 1.5708
        // radians, passed to the template three times, and each added filter is followed by the
        // timeline.
        if (rotatePi > 0.0) {
            subtransal += StringUtils.format(eachTemplate2, rotatePi, rotatePi, rotatePi);
            subtransal += timeline;
        }

        // The template gets 1 - alpha, so an alpha of 0.3 passes 0.7; an alpha of 0 adds no
        // filter.
        if (item.getAlpha() > 0) {
            subtransal += StringUtils.format(eachTemplate4, 1 - item.getAlpha());
            subtransal += timeline;
        }

        String lastStep = fromStep;
        String mainText = StringUtils.format(eachTemplate, item.getImagePath(), subtransal, toStep);

        // The overlay receives the previous and new labels joined as its two inputs, the x and y
        // position, and the timeline with the output label appended.
        String overlayTemplate = StringUtils.format(eachTemplate6, lastStep + toStep, x, y, timeline + toStep);

        String filterrs = mainText + overlayTemplate;

        return filterrs;
    }

    /**
     * Draws the text on a canvas the size of the video frame, then overlays that canvas on
     * fromStep. The text position is therefore set in the drawing step, and the overlay offset is
     * non-zero only when rotation changes the canvas size.
     */
    private String buildTextFilter(ViewItem item, int index, String fromStep, String toStep) {
        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        String eachTemplate = PathUtils.getScript("add_watermark_script_3");
        String eachTemplate2 = PathUtils.getScript("add_watermark_script_4");
        String eachTemplate3 = PathUtils.getScript("add_watermark_script_5");
        String eachTemplate4 = PathUtils.getScript("add_watermark_script_6");
        String eachTemplate5 = PathUtils.getScript("add_watermark_script_9");
        String eachTemplate6 = PathUtils.getScript("add_watermark_script_11");
        String eachTemplate7 = PathUtils.getScript("add_watermark_script_12");
        String eachTemplate8 = PathUtils.getScript("add_watermark_script_14");
        String folder = getCacheDir().getAbsolutePath();
        // the watermark text is passed to the filter through a file
        File textFile = new File(folder + "/" + index + ".txt");
        // The text file name depends only on the index, so each rebuild rewrites the files in list
        // order and deleting an item shifts later items onto lower-numbered files.
        if (textFile.exists()) {
            textFile.delete();
        }
        if (!textFile.getParentFile().exists()) {
            textFile.getParentFile().mkdirs();
        }
        String text = new StringBuilder(item.getText()).toString();
        FileUtils.writeString(text, textFile);

        double startTime = item.getStartTime();
        double endTime = item.getEndTime();

        if (startTime < 0) {
            startTime = 0;
        }

        if (endTime <= 0) {
            endTime = mediaInfo.getDurationSecond();
        }

        if (startTime > endTime) {
            endTime = startTime;
        }
        String timeline = StringUtils.format(eachTemplate8, startTime, endTime);

        int w = videoInfo.getWidth();
        int h = videoInfo.getHeight();

        // Unlike the image path, coordinates are strings here, so centred, right and bottom
        // placements stay as expressions in tw and th that the filter resolves; a 1920-wide frame
        // centred gives "960-tw/2".
        String x = "" + item.getX();
        String y = "" + item.getY();

        switch (item.getPosXType()) {
            case 0:
                x = (int) (w * Math.random()) + "-tw/2";
                break;
            case 2:
                x = w / 2 + "-tw/2";
                break;
            case 3:
                x = "0";
                break;
            case 4:
                x = w + "-tw";
                break;
        }
        switch (item.getPosYType()) {
            case 0:
                y = (int) (h * Math.random()) + "-th/2";
                break;
            case 2:
                y = h / 2 + "-th/2";
                break;
            case 5:
                y = "0";
                break;
            case 6:
                y = h + "-th";
                break;
        }

        String fontFile = item.getFontPath();
        String lastStep = fromStep;
        // The font is always set; transparency, a border of width 1 in the given colour, and a
        // background colour are added only when present, and the timeline ends the options.
        String subtransal = StringUtils.format(eachTemplate2, fontFile);
        if (item.getAlpha() > 0) {
            subtransal += StringUtils.format(eachTemplate7, 1 - item.getAlpha());
        }
        if (StringUtils.isNotEmpty(item.getBorderColor())) {
            subtransal += StringUtils.format(eachTemplate3, 1, item.getBorderColor());
        }
        if (StringUtils.isNotEmpty(item.getBgColor())) {
            subtransal += StringUtils.format(eachTemplate4, item.getBgColor());
        }

        subtransal += timeline;

        int newx = 0;
        int newy = 0;
        // newx and newy are half the difference between the frame and the rotated canvas size,
        // which keeps the canvas centred; with no rotation both stay 0.
        if (item.getRotation() != 0) {
            int rotate = item.getRotation();
            ImageLoader.ThumbnailSize olds = RotatedSizeCalculator.computeRotatedSize(videoInfo.getWidth(), videoInfo.getHeight(), rotate);
            newx = (videoInfo.getWidth() - olds.getWidth()) / 2;
            newy = (videoInfo.getHeight() - olds.getHeight()) / 2;
            double rotatePi = rotate * Math.PI / 180D;
            subtransal += StringUtils.format(eachTemplate5, rotatePi, rotatePi, rotatePi);
            subtransal += timeline;
        }

        // Template order: canvas width and height, text file, x, y, text colour, font size, extra
        // options, output label.
        String mainText = StringUtils.format(eachTemplate, videoInfo.getWidth(), videoInfo.getHeight(), textFile.getAbsolutePath(), x, y, item.getTextColor(), item.getFontSize(), subtransal, toStep);

        String overlayTemplate = StringUtils.format(eachTemplate6, lastStep + toStep, newx, newy, timeline + toStep);

        String filterrs = mainText + overlayTemplate;

        return filterrs;
    }

    private void onAddClick(View view) {
        if (mediaInfo == null) {
            toastError(R.string.dkwjcw);
            return;
        }

        if (!checkItemLimit(maxCount)) return;

        // Names are listed in template order, so the dialog's click index maps straight back into
        // templates.
        String[] names = new String[templates.size()];
        for (int iii = 0; iii < templates.size(); iii++) {
            TemplateItem item = templates.get(iii);
            names[iii] = item.getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.symb);
        builder.setItems(names, this::onTemplateChosen);
        // The positive button creates a new text item with default text instead of copying a
        // template.
        builder.setPositiveButton(R.string.zjcj, this::onNewTemplateChosen);
        builder.setNegativeButton(R.string.qx, null);
        builder.create().show();
    }

    private void onTemplateChosen(DialogInterface dialog, int which) {
        TemplateItem item = templates.get(which);
        prepareItemAsync(new ViewItem(item));
    }

    private void onNewTemplateChosen(DialogInterface dialog, int which) {
        prepareItemAsync(new ViewItem(TemplateItem.createText(getString(R.string.synr))));
    }

    /**
     * Returns true while the list is shorter than requireCount; otherwise it shows a toast.
     * Non-VIP users who agreed to the privacy terms also see the VIP limit in the message.
     */
    private boolean checkItemLimit(int requireCount) {
        if (items.size() < requireCount) {
            return true;
        }

        String msg = "";
        if (!isVip() && getApp().isAgreedPrivacy()) {
            msg = getString(R.string.zdzcxqvip, maxCount, maxVipWatermarkCount);
        } else {
            msg = getString(R.string.zdzcxq, maxCount);
        }
        toastError(msg);

        return false;
    }

    private void prepareItemAsync(final ViewItem item) {
        showProgressDialog();
        // Font lookup runs in the background; the list update is posted back to the UI thread from
        // there.
        ThreadUtils.runInBackground(() -> resolveItemFile(item));
    }

    private void resolveItemFile(ViewItem item) {
        String fontFile = item.getFontPath();
        // Items without a font get the one from FontPickerDialog.loadFontInfo; if that returns
        // null, the path stays empty and the item is still added.
        if (StringUtils.isEmpty(fontFile)) {
            FontInfo fontInfo = FontPickerDialog.loadFontInfo(getApp());
            if (fontInfo != null) {
                item.setFontPath(fontInfo.getFilePath());
            }
        }
        runOnSafeUiThread(() -> addItemToList(item));
        // The progress dialog is hidden right after the UI update is posted, not after it runs.
        hideProgressDialog();
    }

    private void addItemToList(ViewItem item) {
        addTemplateItem(item);
    }

    private void addTemplateItem(TemplateItem addItem) {
        // The contains check keeps a re-saved item from being listed twice; bindItemView then
        // reuses the item's stored row, so an edit updates the row rather than adding a new one.
        if (!items.contains(addItem)) {
            items.add((ViewItem) addItem);
        }
        bindItemView((ViewItem) addItem);
        restartPreview();
    }

    /**
     * Inflates a row only when the item has none yet, then fills it by type: text items show their
     * text and image items a thumbnail.
     */
    private void bindItemView(ViewItem itemToAdd) {
        View itemView = itemToAdd.getView();
        if (itemView == null) {
            itemView = getLayoutInflater().inflate(R.layout.activity_watermark_add_item, itemsLayout, false);
            itemsLayout.addView(itemView);
        }

        TextView tvName = ViewUtils2.findView(itemView, R.id.tv_name);
        ImageView cpImg = ViewUtils2.findView(itemView, R.id.iv_img);
        View deleteButton = ViewUtils2.findView(itemView, R.id.itv_delete);
        switch (itemToAdd.getType()) {
            case 1:
                tvName.setText(itemToAdd.getText());
                tvName.setVisibility(View.VISIBLE);
                cpImg.setVisibility(View.GONE);
                break;
            case 2:
                // Image thumbnails load as a square of watermark_item_size pixels.
                int px = getResources().getDimensionPixelSize(R.dimen.watermark_item_size);
                tvName.setVisibility(View.GONE);
                cpImg.setVisibility(View.VISIBLE);
                ImageLoader.load(itemToAdd.getImagePath(), cpImg, new ImageLoader.ThumbnailSize(px, px));
                break;
        }

        // Listeners are replaced on every bind and capture this item, so a reused row keeps acting
        // on the right item.
        deleteButton.setOnClickListener(v -> onDeleteClick(itemToAdd, v));
        itemView.setOnClickListener(v -> onItemClick(itemToAdd, v));

        // Storing the row on the item lets removeItem and later binds find it.
        itemToAdd.setView(itemView);
    }

    private void onDeleteClick(ViewItem item, View v) {
        confirmDelete(item);
    }

    private void onItemClick(ViewItem item, View v) {
        showWatermarkDialog(item);
    }

    public void confirmDelete(ViewItem deleteItem) {
        alert(R.string.ts, R.string.qdscm, R.string.qd, (d, w) -> removeItem(deleteItem, d, w), R.string.qx);
    }

    /**
     * Removes the row and the list entry, then restarts the preview so the rebuilt filter graph
     * drops the item; later items move down one index.
     */
    private void removeItem(ViewItem toDelete, DialogInterface dialog, int which) {
        View v = toDelete.getView();
        if (v != null) {
            itemsLayout.removeView(v);
        }
        items.remove(toDelete);
        restartPreview();
    }

    private void showWatermarkDialog(TemplateItem item) {
        // The dialog needs media info and a surface size; otherwise the click is silently ignored.
        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        watermarkDialog.setWatermarkInfo(item);
        watermarkDialog.show();
    }

    // fits the video frame into the surface view, keeping its aspect ratio
    private void updateDisplayRect() {
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
        int videoWidth = videoInfo.getWidth();
        int videoHeight = videoInfo.getHeight();

        // Scales by the tighter ratio; a 1080x1920 view and a 1920x1080 video give r = 0.5625, a
        // 1080x607 rect, top 656 and bottom 1263.
        double r = Math.min(viewWidth * 1.0 / videoWidth, viewHeight * 1.0 / videoHeight);
        int rectwidth = (int) (videoWidth * r);
        int rectheight = (int) (videoHeight * r);

        int left = (viewWidth - rectwidth) / 2;
        int top = (viewHeight - rectheight) / 2;
        int right = left + rectwidth;
        int bottom = top + rectheight;

        imageRect.set(left, top, right, bottom);
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {
        // Null info, a duration of zero or less, or no video stream closes the activity, so later
        // code can rely on a video stream and a positive duration.
        if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0 || mediaInfo.getVideos().size() <= 0) {
            toastError(R.string.dkwjcw);
            finish();
            return;
        }
        this.mediaInfo = mediaInfo;
        runOnSafeUiThread(this::updateDisplayRect);
        // The preview restarts here only if the surface size is already known.
        if (viewWidth > 0 && viewHeight > 0) {
            runOnSafeUiThread(this::restartPreview);
        }
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> mediaInfos) {

    }

    @Override
    protected void executeScript() {
        logger.debug("executeScript");

        if (mediaInfo == null || mediaInfo.getVideos().size() <= 0 || viewWidth <= 0 || viewHeight <= 0 || isFinished) {
            return;
        }

        // With three or more watermarks the preview quality is lowered.
        if (items.size() >= 3) {
            reducePreviewQuality();
        }

        String cmd0 = PathUtils.getScript("add_watermark_script_1");
        StringBuilder cmd = new StringBuilder(StringUtils.format(cmd0, filePath, buildFilterScript()));

        logger.debug("cmd = " + cmd);

        MediaTools.play(CryptoUtils.encryptString(cmd.toString()), this);
    }

    @Override
    protected ViewGroup getPlayerViewGroup() {
        return getView(R.id.fl_players);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending ad refresh while paused.
        adLayout.removeCallbacks(refreshAdTask);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Removing first keeps at most one refresh pending across repeated resumes; the banner
        // shows 2 seconds after each resume.
        adLayout.removeCallbacks(refreshAdTask);
        adLayout.postDelayed(refreshAdTask, 2000);
    }

    private void refreshAd() {
        showBanner(adLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_watermark_add, menu);
        // Clicks on custom action views do not reach onOptionsItemSelected by themselves, so each
        // one is routed there by hand.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            final View actionView = item.getActionView();
            if (actionView != null) {
                actionView.setOnClickListener(v -> onOptionsActionClick(item, v));
            }
        }
        return true;
    }

    private void onOptionsActionClick(MenuItem item, View v) {
        onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens the template management screen; the super call's result is returned either way.
        if (id == R.id.action_watermark) {
            Intent intent = new Intent(this, CWatermarkTemplatesActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSurfaceViewSizeChanged(int width, int height) {
        super.onSurfaceViewSizeChanged(width, height);
        // Stores the new surface size, which the preview and filter building need before they do
        // anything.
        viewHeight = height;
        viewWidth = width;
        runOnSafeUiThread(this::updateDisplayRect);
    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {

    }

    @Override
    public void onTemplatesLoaded(List<TemplateItem> items) {
        // Replaces the list that the template chooser in onAddClick reads.
        this.templates = items;
    }

    @Override
    public void onFilePickResult(boolean success, String[] files) {
        // Forwards picked files to the edit dialog; the null check covers results that arrive
        // before onActivityCreated creates it.
        if (watermarkDialog != null) {
            watermarkDialog.onFilesPicked(success, files);
        }
    }
}
