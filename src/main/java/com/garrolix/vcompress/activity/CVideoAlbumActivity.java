/*
 * Builds a slideshow video from images the user picks, with optional background audio and random
 * transition effects. Picked images are decoded for their largest size, which fills empty width
 * and height fields, and they appear in a drag-sortable three-column grid backed by photoItems. A
 * picked audio file goes to the presenter's loadFileInfo, and its onMediaInfoLoaded callback
 * stores audioPath and audioDuration. generateVideo checks the form and runs processVideo on a
 * background thread; buildScript fills stored templates into a filter script, which a preview
 * hands to the player and an export renders through MediaTools and records. pickMode links each
 * pick request to its result, and randomSeed lets an export reuse the effects of the last preview.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.DragSortCallback;
import app.media.LayoutAdapter;
import app.media.LayoutViewHolder;
import app.presenter.MediaPresenter;
import app.transcode.LabelEntry;

import records.ExportRecord;
import model.TemplateItem;

import com.garrolix.libs.android.common.widgets.IconTextView;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.activity.XgmPlayerActivity;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import contract.FlipController;

import image.ImageLoader;

import views.ExtraView;
import callbacks.MediaCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import logging.Logger;
import common.ViewUtils2;

import analytics.Analytics;

import storage.PathUtils;

import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;
import utils.TimeFormatter;

public class CVideoAlbumActivity extends CBaseActivity implements MediaCallback, ExtraView {

    private static final Logger LOG = Logger.getLogger(CVideoAlbumActivity.class);

    private ViewGroup adContainer;
    private EditText widthEdit;
    private EditText heightEdit;
    private TextView audioNameView;
    private IconTextView deleteAudioView;
    private AppCompatCheckBox animCheckBox;
    private TextView animLabel;
    private EditText animDurationEdit;
    private EditText imageDurationEdit;
    private View previewButton;
    private View okButton;
    private RecyclerView photosView;
    private LayoutAdapter<LabelEntry> photoAdapter;
    /**
     * Given to the adapter in onActivityCreated; new images are appended here and the adapter is
     * then notified.
     */
    private final List<LabelEntry> photoItems = new ArrayList<>();
    private FlipController photoPresenter;

    /**
     * 15 for non-VIP users, -1 for VIP users meaning no limit; pickPhotos recomputes it before
     * every pick.
     */
    private int maxPhotos = 15;
    /**
     * 0 when no picker is open, 1 while picking images, 2 while picking audio; onFilePickResult
     * reads it and then resets it to 0.
     */
    private int pickMode = 0;
    private String audioPath = null;
    private double audioDuration = 0;
    /**
     * Set by buildScript, then read by the preview player, the formatted total time and the export
     * progress percentage.
     */
    private double totalDuration = 0;
    /**
     * Seeds the Random in buildScript, so one seed always yields the same effect for each slot.
     */
    private long randomSeed;

    public CVideoAlbumActivity(){
        widthEdit = null;
        heightEdit = null;
        adContainer = null;
        audioNameView = null;
        deleteAudioView = null;
        animCheckBox = null;
        animLabel = null;
        animDurationEdit = null;
        imageDurationEdit = null;
        previewButton = null;
        okButton = null;
        photosView = null;
        photoAdapter = null;
        photoPresenter = null;

        pickMode = 0;
        maxPhotos = 15;
        randomSeed = new Random().nextLong();
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        // Keeps the display on while this screen is shown, which covers long renders.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_album);

        // 初始化组件
        initToolbar();
        setTitle(R.string.spxc);

        adContainer = this.getView(R.id.ll_ad);
        photosView = this.getView(R.id.rv_photos);
        widthEdit = this.getView(R.id.et_width);
        heightEdit = this.getView(R.id.et_height);
        audioNameView = this.getView(R.id.tv_audio);
        deleteAudioView = this.getView(R.id.itv_delete_audio);
        animCheckBox = this.getView(R.id.accb_anim);
        animLabel = this.getView(R.id.tv_anim_label);
        animDurationEdit = this.getView(R.id.et_anim_duration);
        imageDurationEdit = this.getView(R.id.et_image_duration);
        previewButton = this.getView(R.id.btn_preview);
        okButton = this.getView(R.id.btn_ok);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Thumbnails are laid out three per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        photosView.setLayoutManager(gridLayoutManager);
        photoAdapter = new LayoutAdapter<LabelEntry>(R.layout.activity_video_album_item) {

            @Override
            public void bindItem(LayoutViewHolder holder, LabelEntry item, int position, int layout) {
                // Only rows of layout 1 get a thumbnail and a delete button bound.
                if (layout == 1) {
                    Resources resources = CVideoAlbumActivity.this.getResources();
                    int iconSize = resources.getDimensionPixelSize(R.dimen.photo_icon_size);

                    LabelEntry labelEntry = photoItems.get(position);
                    View deleteButton = holder.findView(R.id.itv_delete);
                    ImageView iconView = holder.findView(R.id.iv_icon);

                    // The entry label holds the image file path; the thumbnail is decoded as a
                    // square of the icon dimension.
                    ImageLoader.load(labelEntry.getLabel(), iconView, new ImageLoader.ThumbnailSize(iconSize, iconSize));

                    // The position is read when the click happens, not at bind time, so it stays
                    // right after drags or removals.
                    deleteButton.setOnClickListener(v -> onDeleteClick(holder.getAdapterPosition(), v));
                }
            }

            private void onDeleteClick(int position, View v) {
                showDeletePhotoDialog(position);
            }
        };
        photosView.setAdapter(photoAdapter);
        photoAdapter.setItems(photoItems);

        // Dragging reorders the adapter items, and buildScript walks them in that order, so the
        // grid order is the order in the video.
        ItemTouchHelper.Callback dragCallback = new DragSortCallback(photoAdapter);

        ItemTouchHelper touchHelper = new ItemTouchHelper(dragCallback);
        touchHelper.attachToRecyclerView(photosView);

        // The presenter reports back through this activity's MediaCallback methods; it loads audio
        // info and saves export records.
        photoPresenter = new MediaPresenter(this.getApp(), this);

        this.deleteAudioView.setOnClickListener(this::onDeleteAudioClick);
        this.audioNameView.setOnClickListener(this::onPickAudioClick);
        this.previewButton.setOnClickListener(this::onPreviewClick);
        this.okButton.setOnClickListener(this::onOkClick);
        this.animCheckBox.setOnCheckedChangeListener(this::onAnimCheckedChanged);

        // The image picker opens as soon as the screen is created.
        pickPhotos();
        updateAudioViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_video_album, menu);

        // Menu items with a custom action view do not reach onOptionsItemSelected on their own, so
        // their clicks are forwarded by hand.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            View actionView = menuItem.getActionView();
            if (actionView != null) {
                actionView.setOnClickListener(v -> onMenuActionClick(menuItem, v));
            }
        }

        return true;
    }

    @Override
    public void onFilePickResult(boolean successful, String[] files) {
        if (successful) {
            if (pickMode == 1) {
                // Reading image sizes touches every file, so it runs off the UI thread.
                ThreadUtils.runInBackground(() -> addPhotos(files));
            } else if (pickMode == 2) {
                // Only the first picked file is used; its result arrives later in
                // onMediaInfoLoaded.
                photoPresenter.loadFileInfo(files[0]);
            }
        }
        // Reset even when the pick failed, so a later result is not mistaken for this one.
        pickMode = 0;
    }

    private void onAnimCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateAudioViews();
    }

    /**
     * This path exports: startPreview calls generateVideo(false), which applies the VIP and score
     * checks.
     */
    private void onOkClick(View view) {
        runOnVersionSafeUiThread(() -> startPreview());
    }

    private void onPreviewClick(View view) {
        generateVideo(true);
    }

    /**
     * Shared by preview and export; it stops at the first invalid field with an error toast.
     */
    private void generateVideo(boolean forPreview) {
        if (photoItems.size() <= 0) {
            toastError(R.string.hxmysmkycld);
            return;
        }

        // Read with 0 as the fallback, so a field that gives no number fails the checks below.
        int width = ViewUtils2.getInteger(widthEdit, 0);
        int height = ViewUtils2.getInteger(heightEdit, 0);
        double imageDuration = ViewUtils2.getDouble(imageDurationEdit, 0.0);
        double animDuration = ViewUtils2.getDouble(animDurationEdit, 0.0);
        boolean enableAnim = animCheckBox.isChecked();

        if (width <= 0 || height <= 0) {
            toastError(R.string.fblsrcw);
            return;
        }

        if (imageDuration <= 0) {
            toastError(R.string.dztpscsrcw);
            return;
        }

        if (enableAnim && animDuration <= 0) {
            toastError(R.string.dhscsrcw);
            return;
        }

        // The transition can't outlast its image: an image time of 3 with an animation time of 5
        // becomes 3.
        if (animDuration > imageDuration) {
            animDuration = imageDuration;
        }

        // Only export is gated by the feature right and the score balance; preview skips both.
        if (!forPreview) {
            if (!hasFeatureAuth("video_album_vip")) {
                alertNeedVip();
                return;
            }

            if (scoreNotEnough("video_album_score")) {
                if (app.isSplashAdAbsent()) {
                    alertNeedLogin();
                } else {
                    alertNeedScore("video_album_score");
                }
                return;
            }
        }

        // Each preview draws a new seed so effects reshuffle; export keeps the last seed, so its
        // effects match the last preview.
        if (forPreview) {
            randomSeed = new Random().nextLong();
        }

        showProgressDialog();

        // Copied into an effectively final local so the lambda can capture it.
        double finalAnimDuration = animDuration;
        ThreadUtils.runInBackground(() -> processVideo(width, height, imageDuration, enableAnim, finalAnimDuration, forPreview));
    }

    private void processVideo(int width, int height, double imageDuration, boolean enableAnim, double animDuration, boolean preview) {
        String script = buildScript(width, height, imageDuration, enableAnim, animDuration, audioPath);

        if (preview) {
            String str = PathUtils.getScript("album_script_7");
            // totalDuration was just set by buildScript, so the template gets this script's
            // length.
            str = StringUtils.format(str, script, totalDuration);
            FileUtils.writeString(str, new File("/sdcard/script.txt"));
            str = CBaseActivity.encryptCmd(str);
            // Timestamped names keep each preview script in its own file under cache/scripts.
            String filename = StringUtils.formatDate(new Date(), "yyyyMMddHHmmss") + ".stxt";
            File file = new File(getCacheDir().getAbsolutePath() + "/scripts/" + filename);
            FileUtils.writeString(str, file);
            XgmPlayerActivity.startWithFile(this, file, getString(R.string.ylsp), totalDuration);
        } else {
            renderVideo(script);
        }

        // Runs after both branches; for export that is after renderVideo has finished.
        hideProgressDialog();
    }

    private void startPreview() {
        generateVideo(false);
    }

    private String buildScript(int width, int height, double imageDuration, boolean enableAnim, double animDuration, String audioPath) {
        if (!enableAnim) {
            animDuration = 0;
        }

        // A fresh Random from the stored seed makes effect choice repeatable between calls.
        Random random = new Random(randomSeed);

        String inScript = PathUtils.getScript("album_script_1");
        String outScript = PathUtils.getScript("album_script_2");
        String bgScript = PathUtils.getScript("album_script_6");
        String imgScript = PathUtils.getScript("album_script_3");
        String imgES = PathUtils.getScript("album_script_10");
        String imgEM = PathUtils.getScript("album_script_8");
        String efs = PathUtils.getScript("album_script_efs");
        // The effects template is a comma-separated list; each slot picks one entry at random.
        String[] arrEF = efs.split(",");

        List<LabelEntry> items = photoAdapter.getItems();

        // The script starts with the background template sized to the output width and height.
        StringBuilder builder = new StringBuilder(StringUtils.format(bgScript, width, height));
        totalDuration = 0;

        // With audio set, images repeat in a cycle until the video is longer than the audio.
        boolean isContinue = StringUtils.isNotEmpty(audioPath);
        for (int i = 0; ; ) {
            // Wraps the slot counter so the list repeats: with 3 images, slot 4 uses item 1.
            int index = i % items.size();
            LabelEntry entry = items.get(index);
            if (entry.getType() != 1) // 不是图片
            {
                continue;
            }

            String entryLabel = StringUtils.format(inScript, i);

            // Each image input lasts imageDuration + 2 * animDuration + 1 seconds, e.g. 3 and 0.5
            // give 5.
            String imgE1 = StringUtils.format(imgScript, entry.getLabel(), width, height, imageDuration + 2 * animDuration + 1, entryLabel);
            builder.append(imgE1);

            // The start offset is imageDuration times the slot number, so slot 4 at 3 seconds each
            // starts at 12.
            String imgE2 = StringUtils.format(imgES, entryLabel, arrEF[random.nextInt(arrEF.length)], animDuration, imageDuration * i);
            builder.append(imgE2);

            totalDuration += imageDuration;
            i++;
            // Example: 3 images of 2 s with 7.5 s of audio; at i = 3 the total is 6, not over 7.5,
            // so it goes on, and at i = 4 it is 8 and stops. Without audio it stops at i = 3.
            if (i >= items.size()) // 每张图片至少出现一次
            {
                if (!isContinue || (totalDuration > audioDuration)) {
                    break;
                }
            }
        }

        if (StringUtils.isNotEmpty(audioPath)) {
            if (totalDuration < audioDuration) {
                totalDuration = audioDuration;
            }
        }

        int start1 = builder.lastIndexOf("[bg]");
        // Overwrites the two characters 4 and 3 places before the end with out0, so it relies on
        // the exact tail of the last appended template.
        builder.replace(builder.length() - 4, builder.length() - 2, "out0");

        if (StringUtils.isNotEmpty(audioPath)) {
            String embScript = StringUtils.format(imgEM, audioPath);
            builder.append(embScript);
        }

        // Drops the final character left by the last appended template.
        return builder.deleteCharAt(builder.length() - 1).toString();
    }

    /**
     * Runs on the background thread started by generateVideo and returns only after processing,
     * copying and cleanup.
     */
    private void renderVideo(String script) {
        Analytics.getInstance().logEvent(getApp(), "point_0075");

        String commonScript = PathUtils.getScript("album_script_9");
        // The temp file name comes from the title text, with spaces turned into underscores and
        // lowercased.
        String tempName = getString(R.string.spxc).replace(" ", "_").toLowerCase().trim();
        StringBuilder comment = new StringBuilder(PathUtils.getScript("album_script_11"));
        if (StringUtils.isNotEmpty(audioPath) && (audioDuration > 0)) {
            comment.append(" ");
            comment.append(PathUtils.getScript("album_script_12"));
        }
        File tempFile = new File(getCacheDir().getAbsolutePath() + "/" + tempName + ".mp4");
        File tempFile2 = PathUtils.getTempFile(getApp(), tempFile, null, null);
        // Captured as a local so the progress listener divides by this render's length.
        double total = totalDuration;
        String totalTime = TimeFormatter.formatTime(total);
        String commonScriptNew = StringUtils.format(commonScript, script, comment.toString(), totalTime, tempFile2.getAbsolutePath());
        LOG.debug(commonScriptNew);

        String commonScriptNew2 = CBaseActivity.encryptCmd(commonScriptNew);
        // Its returned flag decides below whether the result is copied to the output location.
        boolean success = MediaTools.processVideo(commonScriptNew2, new OnProcessingListener() {
            @Override
            public void onProcessBegin(String script) {
            }

            @Override
            public void onProcessUpdated(String script, double processedDuration) {
                // Example: 4 of 8 seconds processed gives 50.00%; values are clamped to 0 to 100.
                double percent = processedDuration * 100 / total;
                if (percent > 100) {
                    percent = 100;
                }
                if (percent < 0) {
                    percent = 0;
                }
                String scaleStr = StringUtils.format("%.2f%%", percent);
                showProgressDialog(getString(R.string.ywc, scaleStr));
            }

            @Override
            public boolean wantToStop(String script) {
                return false;
            }

            @Override
            public void onProcessEnd(String script, boolean success, String msg) {

            }
        });
        File outputFile = null;
        if (success) {
            outputFile = PathUtils.getOutputFile(getApp(), tempFile.getName(), "_" + tempName, null);

            // If the copy fails, both the temp result and the partial output are deleted.
            success = FileUtils.copyFile(tempFile2, outputFile);
            if (!success) {
                if (tempFile2.exists()) {
                    tempFile2.delete();
                }

                if (outputFile.exists()) {
                    outputFile.delete();
                }
            }
        }

        if (success) {
            Analytics.getInstance().logEvent(getApp(), "point_0076");

            ExportRecord exportRecord = new ExportRecord();
            // Type 23 marks this record as coming from this screen.
            exportRecord.setType(23);
            exportRecord.setFile(outputFile);
            exportRecord.setCreateTime(System.currentTimeMillis());
            photoPresenter.saveResult(exportRecord);

            // Score is deducted only after an export has been copied out.
            asyncDeductFeatureScore("video_album_score", getString(R.string.spxc));

            // The snackbar action closes this screen.
            toastSnackAction(getContentRootView(), getString(R.string.clwc), getString(R.string.ckjl), this::closeActivity);
        } else {
            Analytics.getInstance().logEvent(getApp(), "point_0077");

            alert(R.string.ts, R.string.clsb, R.string.qd, CVideoAlbumActivity::ignoreDialog);
        }

        // The temp render is removed after every export attempt, whether it worked or failed.
        if (tempFile2.exists()) {
            tempFile2.delete();
        }
    }

    private static void ignoreDialog(DialogInterface dialog, int which) {
    }

    private void closeActivity(View v) {
        finish();
    }

    private void onPickAudioClick(View view) {
        // Marks the pending pick as audio and allows one file.
        this.pickMode = 2;
        this.pickFiles(FileUtils.AUDIO_EXTENSIONS, 1);
    }

    private void onDeleteAudioClick(View view) {
        alert(R.string.ts, R.string.qdscm, R.string.qd, this::onClearAudioConfirmed, R.string.qx);
    }

    /**
     * audioDuration is kept, but buildScript and renderVideo test audioPath first, so it has no
     * effect once the path is null.
     */
    private void onClearAudioConfirmed(DialogInterface dialog, int which) {
        audioPath = null;
        updateAudioViews();
    }

    private void onMenuActionClick(MenuItem menuItem, View actionView) {
        onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_add) {
            pickPhotos();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * VIP users pass -1 as the count; others may pick only the remaining slots, e.g. 10 images
     * already means up to 5 more.
     */
    private void pickPhotos() {
        if (this.isVip()) {
            this.maxPhotos = -1;
        } else {
            this.maxPhotos = 15;
        }

        if (this.maxPhotos == -1) {
            this.pickMode = 1;
            this.pickFiles(FileUtils.IMAGE_EXTENSIONS, this.maxPhotos);
        } else {
            if (this.photoAdapter.getItemCount() < this.maxPhotos) {
                this.pickMode = 1;
                this.pickFiles(FileUtils.IMAGE_EXTENSIONS, this.maxPhotos -
                        this.photoAdapter.getItemCount());
            } else {
                // The message that names a VIP option is shown only to non-VIP users when VIP is
                // enabled in the app.
                this.toastError(this.isVip() || !this.getApp().isVipEnabled() ?
                        this.getString(R.string.zdtjdsgtp,
                                this.maxPhotos) :
                        this.getString(R.string.fvipzdtjdsgtp,
                                this.maxPhotos,
                                this.getString(R.string.wxz)));
            }
        }
    }

    /**
     * Hides first and then shows, so each call sets both rows from the current state alone.
     */
    private void updateAudioViews() {
        this.deleteAudioView.setVisibility(View.GONE);
        if (StringUtils.isNotEmpty(this.audioPath)) {
            this.deleteAudioView.setVisibility(View.VISIBLE);

            this.audioNameView.setText(new File(this.audioPath).getName());
        } else {
            this.audioNameView.setText(R.string.xzygypwj);
        }

        this.animLabel.setVisibility(View.GONE);
        this.animDurationEdit.setVisibility(View.GONE);

        if (this.animCheckBox.isChecked()) {
            this.animLabel.setVisibility(View.VISIBLE);
            this.animDurationEdit.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mi) {
        // Rejects a null result, a zero length or a file with no audio stream, and clears any
        // earlier audio.
        if ((mi == null) || (mi.getDurationSecond() <= 0) || (mi.getAudios().size() <= 0)) {
            this.toastError(R.string.ypwjcw);
            this.audioPath = null;
            this.audioDuration = 0;

            // UI updates are posted with runOnSafeUiThread, which covers results that arrive on
            // another thread.
            this.runOnSafeUiThread(this::updateAudioViews);
            return;
        }

        this.audioPath = mi.getFilePath();
        this.audioDuration = mi.getDurationSecond();

        this.runOnSafeUiThread(this::updateAudioViews);
    }

    private void addPhotos(String[] files) {
        loadPhotoSizes(files);
    }

    /**
     * inJustDecodeBounds reads only image sizes; width and height maxima are taken separately, so
     * 1920×1080 and 1080×1920 give 1920×1920.
     */
    private void loadPhotoSizes(String[] files) {
        int maxWidth = 0;
        int maxHeight = 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        for (int i = 0; i < files.length; i++) {
            try {
                BitmapFactory.decodeFile(files[i], options);

                if (maxWidth < options.outWidth) {
                    maxWidth = options.outWidth;
                }

                if (maxHeight < options.outHeight) {
                    maxHeight = options.outHeight;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int mw = maxWidth;
        int mh = maxHeight;

        // Grid and field updates are handed back to the UI thread.
        this.runOnSafeUiThread(() -> addPhotoItems(mw, mh, files));
    }

    private void addPhotoItems(int mw, int mh, String[] files) {
        int width = ViewUtils2.getInteger(widthEdit, 0);
        int height = ViewUtils2.getInteger(heightEdit, 0);

        // Only empty or zero fields are filled, so sizes the user typed are kept.
        if (width <= 0) {
            widthEdit.setText(mw + "");
        }

        if (height <= 0) {
            heightEdit.setText(mh + "");
        }

        for (int i = 0; i < files.length; i++) {
            LabelEntry labelEntry = new LabelEntry();
            // The path stored as label is read back by the thumbnail binding and by buildScript.
            labelEntry.setLabel(files[i]);
            photoItems.add(labelEntry);
        }

        photoAdapter.notifyDataSetChanged();
    }

    private void showDeletePhotoDialog(int position) {
        alert(R.string.ts, R.string.qdscm, R.string.qd, (dialog, which) -> removePhotoConfirmed(position, dialog, which), R.string.qx);
    }

    /**
     * Removes by the position captured when delete was clicked, after the user confirms.
     */
    private void removePhotoConfirmed(int postion, DialogInterface dialog, int which) {
        photoAdapter.getItems().remove(postion);
        photoAdapter.notifyItemRemoved(postion);
    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> dts) {

    }

    @Override
    public void onFormatsLoaded(List<Format> formats) {

    }

    @Override
    public void onTemplatesLoaded(List<TemplateItem> tasks) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cancels any pending post first so repeated resumes queue only one banner, shown 2
        // seconds later; onPause cancels it again.
        adContainer.removeCallbacks(showBannerAdTask);
        adContainer.postDelayed(showBannerAdTask, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adContainer.removeCallbacks(showBannerAdTask);
    }

    private final Runnable showBannerAdTask = this::showBannerAd;

    private void showBannerAd() {
        this.showBanner(adContainer);
    }


}
