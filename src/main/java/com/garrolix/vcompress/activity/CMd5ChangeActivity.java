/*
 * Lets the user pick video or audio files and writes, for each one, an output copy cut short by a
 * fraction of a second, showing the hash of the source and of the output on each row. Picked paths
 * are hashed on a background thread and kept in audioList, while the adapter gets a copy with ad
 * rows mixed in. startTask checks feature access and score, then processFiles walks audioList on a
 * background thread: entries at status 1 move to 2 while running, then 3 on success, 4 on failure,
 * or 5 if the activity is finishing. Every status change is posted to the UI thread, and once the
 * pass ends the bottom button turns into a confirm-and-close action.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.activity.XgmPlayerActivity;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import records.ExportRecord;

import app.media.LayoutAdapter;
import app.media.LayoutViewHolder;
import app.media.SpacingItemDecoration;

import app.presenter.MediaPresenter;
import app.presenter.PreviewPresenter;

import views.MediaView;

import analytics.Analytics;

import logging.Logger;

import text.FileNameUtils;

import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;
import utils.TimeFormatter;

import storage.PathUtils;

import app.transcode.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CMd5ChangeActivity extends CBaseActivity implements MediaView {

    private static final Logger logger = Logger.getLogger(CMd5ChangeActivity.class);

    private RecyclerView recyclerView = null;
    private ViewGroup adContainer = null;
    private View emptyTips = null;
    private Button nextButton = null;
    private Menu menu = null;

    private MediaPresenter presenter = null;

    private LayoutAdapter<FileEntry> adapter = null;

    /**
     * Holds only real file entries; the adapter's list is a separate copy that also contains ad
     * rows, so indexes differ between the two.
     */
    private List<FileEntry> audioList = new ArrayList<>();
    /**
     * Reset by pickMoreFiles on each pick: -1 means no limit, otherwise the most entries the list
     * may hold.
     */
    private int maxCount = 4;
    /**
     * Both counters are rebuilt from scratch by processFiles; their sum is compared with the list
     * size to decide whether work is still pending.
     */
    private int doneCount = 0;
    private int failedCount = 0;
    /**
     * Captured before updateItemProgressUi replaces the button background, so it can be restored
     * once every entry is counted.
     */
    private Drawable defaultBackground = null;
    /**
     * Set when a pass starts and never cleared, which blocks row deletion from then on.
     */
    private boolean processingStarted = false;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.c_activity_md5_change);
        initToolbar();
        setTitle(R.string.md5xg);

        adContainer = getView(R.id.ll_ad);
        recyclerView = getView(R.id.rv_audios);

        emptyTips = getView(R.id.v_empty_tips);
        nextButton = getView(R.id.btn_next);
        defaultBackground = nextButton.getBackground();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        int dividerHeight = this.getResources().getDimensionPixelSize(R.dimen.subtitle_item_space);
        SpacingItemDecoration spaceItemDecoration = new SpacingItemDecoration(dividerHeight);
        recyclerView.addItemDecoration(spaceItemDecoration);
        adapter = new LayoutAdapter<FileEntry>()
        {
            @Override
            public void bindItem(LayoutViewHolder holder, FileEntry obj, int position, int type)
            {
                // Type 1 rows are file entries and type 5 rows are ad slots, matching the two
                // layouts registered after the adapter is built.
                if (type == 1)
                {
                    String originMd5 = obj.getOriginalMd5();
                    String newMd5 = obj.getNewMd5();
                    // A missing hash, such as the new one before processing, is shown as a dash
                    // placeholder instead of an empty field.
                    if (!StringUtils.isNotEmpty(originMd5))
                    {
                        originMd5 = " ---- ";
                    }

                    if (!StringUtils.isNotEmpty(newMd5))
                    {
                        newMd5 = " ---- ";
                    }

                    holder.setText(R.id.tv_name, obj.getFile().getName());
                    holder.setText(R.id.tv_md5_original, getString(R.string.ymdw, originMd5));
                    holder.setText(R.id.tv_md5_new, getString(R.string.xmdw, newMd5));
                    ProgressBar pb_task = holder.findView(R.id.pb_task);
                    TextView tv_format = holder.findView(R.id.tv_format);
                    TextView tv_status = holder.findView(R.id.tv_status);
                    View itv_play = holder.findView(R.id.itv_play);
                    View itv_delete = holder.findView(R.id.itv_delete);
                    pb_task.setProgress(obj.getProgress());
                    String ext = FileUtils.getExtension(obj.getFile().getName());
                    // Color lookup uses the upper-cased extension, then the map's entry for the
                    // empty key, then 0 if neither exists.
                    Integer color = PathUtils.FORMAT_COLORS.get(ext.toUpperCase().trim());
                    if (color == null)
                    {
                        color = PathUtils.FORMAT_COLORS.get("");
                    }
                    if (color == null)
                    {
                        color = 0;
                    }
                    tv_format.setText(ext);
                    tv_format.setBackgroundColor(color);
                    itv_play.setOnClickListener(v -> playItem(obj));
                    // Only status-1 entries can be deleted, so entries being processed or already
                    // finished stay in the list.
                    if (obj.getStatus() == 1)
                    {
                        itv_delete.setVisibility(View.VISIBLE);
                        itv_delete.setOnClickListener(v -> removeItem(obj));
                    }
                    else
                    {
                        itv_delete.setVisibility(View.GONE);
                    }

                    int defaultColor = getResources().getColor(R.color.lib_common_text_sub);
                    int textColor = defaultColor;

                    // Status 2 shows the live percentage from the entry's progress; status 3
                    // forces the bar visible and full regardless of the last reported progress.
                    switch (obj.getStatus())
                    {
                        case 1:
                            tv_status.setText(R.string.ddzh);
                            break;
                        case 2:
                            tv_status.setText(StringUtils.format("%d%%", obj.getProgress()));
                            textColor = getResources().getColor(R.color.text_converting);
                            break;
                        case 3:
                            tv_status.setText(R.string.zhcg);
                            textColor = getResources().getColor(R.color.lib_common_success);
                            pb_task.setVisibility(View.VISIBLE);
                            pb_task.setProgress(100);
                            break;
                        case 4:
                            tv_status.setText(getString(R.string.zhsb));
                            textColor = getResources().getColor(R.color.text_warn);
                            break;
                        case 5:
                            textColor = getResources().getColor(R.color.text_warn);
                            tv_status.setText(R.string.yqx);
                            break;
                    }
                    tv_status.setTextColor(textColor);
                }
                else if (type == 5)
                {
                    // Ad rows carry no file data; the row's own view is handed over as the ad
                    // container.
                    showFlowAd((ViewGroup) holder.itemView);
                }
            }
        };
        adapter.setLayoutId(1, R.layout.c_activity_md5_chage_item);
        adapter.setLayoutId(5, R.layout.lib_plugins_list_ad_item);
        recyclerView.setAdapter(adapter);

        nextButton.setOnClickListener(this::onStartClicked);

        presenter = new PreviewPresenter(getApp(),this);

        // A path passed in the launch intent is added exactly as if the user had picked that
        // single file.
        String uri = getIntent().getStringExtra("KSFP");
        if (StringUtils.isNotEmpty(uri)) {
            onFilePickResult(true, new String[]{uri});
        }
    }

    private void onStartClicked(View v) {
        // The click only schedules startTask on the UI thread through the base class.
        runOnVersionSafeUiThread(this::startTask);
    }

    public void startTask() {
        if (audioList != null && audioList.size() > 0) {
            // Feature access is checked before score; a score shortfall shows a login prompt for
            // guests and a score prompt for logged-in users, and either way nothing starts.
            if (!hasFeatureAuth("md5_update_vip")) {
                alertNeedVip();
                return;
            }

            if (scoreNotEnough("md5_update_score")) {
                if (app.isNotLoggedIn()) {
                    alertNeedLogin();
                } else {
                    alertNeedScore("md5_update_score");
                }
                return;
            }

            // Disabling the button and dropping the add item stop a second pass or new picks while
            // audioList is being walked in the background.
            nextButton.setEnabled(false);
            processingStarted = true;

            if (menu != null) {
                menu.removeItem(R.id.action_add);
            }

            ThreadUtils.runInBackground(() -> {
                runProcessing();
            });
        } else {
            toastInfo(R.string.nswxzyspwj);
        }
    }

    @Override
    public void onBackPressed() {
        // Before any pass both counters are 0, so any non-empty list asks for confirmation; after
        // a full pass the sum equals the size and back works directly.
        if (doneCount + failedCount < audioList.size()) {
            alert(R.string.lib_plugins_wxts, R.string.lkymqxrwts, R.string.lib_common_qd, this::confirmBack, R.string.lib_common_qx);
        } else {
            super.onBackPressed();
        }
    }

    private void confirmBack(DialogInterface dialogInterface, int i) {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        getMenuInflater().inflate(R.menu.c_menu_md5_update, optionsMenu);
        menu = optionsMenu;
        // Items with a custom action view do not route clicks to onOptionsItemSelected on their
        // own, so each action view is wired to it here.
        for (int i = 0; i < optionsMenu.size(); i++) {
            MenuItem item = optionsMenu.getItem(i);
            View actionView = item.getActionView();
            if (actionView != null) {
                actionView.setOnClickListener(view -> onMenuActionClicked(item, view));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add) {
            pickMoreFiles();
        }

        return super.onOptionsItemSelected(item);
    }

    private void onMenuActionClicked(MenuItem item, View view) {
        onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps repeated resumes from queuing more than one delayed banner request.
        adContainer.removeCallbacks(showBannerAdTask);
        adContainer.postDelayed(showBannerAdTask, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adContainer.removeCallbacks(showBannerAdTask);
    }

    @Override
    public void onFilePickResult(boolean resultCode, String[] selectPaths) {
        if (resultCode && selectPaths.length > 0) {
            showProgressDialog(R.string.zzzbsj);
            ThreadUtils.runInBackground(() -> addPickedFiles(selectPaths));
        }
    }

    /**
     * Runs on a background thread because each new file is hashed here. Duplicates are matched by
     * absolute path ignoring case; e.g. picking three paths where one is already listed adds two
     * entries and reports a count of 1.
     */
    private void addPickedFiles(String[] list) {
        FileEntry ae;
        int existCount = 0;
        for (String p : list) {
            boolean exist = false;
            for (FileEntry v : audioList) {
                if (v.getFile().getAbsolutePath().equalsIgnoreCase(p)) {
                    exist = true;
                    break;
                }
            }
            if (exist) {
                existCount++;
            } else {
                ae = new FileEntry();
                ae.setFile(new File(p));
                ae.setOriginalMd5(FileNameUtils.md5(ae.getFile()));
                ae.setType(1);
                audioList.add(ae);
            }
        }

        if (existCount > 0) {
            toastInfo(getString(R.string.ywnglddsgcfwj, existCount));
        }

        hideProgressDialog();
        // The adapter is rebuilt from audioList on the UI thread, with ad rows re-inserted each
        // time.
        runOnSafeUiThread(() -> {
            List<FileEntry> list2 = insertAdPlaceholders(audioList);
            emptyTips.setVisibility(list2.size() > 0 ? View.GONE : View.VISIBLE);
            adapter.setItems(list2);
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * An ad row goes before every entry whose 1-based position is a multiple of 4; e.g. five
     * entries e0..e4 become e0, e1, e2, ad, e3, e4.
     */
    private List<FileEntry> insertAdPlaceholders(List<FileEntry> list)
    {
        List<FileEntry> list2 = new ArrayList<>();

        for (int i = 0; i < list.size(); i++)
        {
            FileEntry ae = list.get(i);
            if ((i + 1) % 4 == 0)
            {
                FileEntry adItem = new FileEntry();
                adItem.setType(5);
                list2.add(adItem);
            }
            list2.add(ae);
        }
        return list2;
    }

    private void pickMoreFiles() {
        if (isVip()) {
            maxCount = -1;
        } else {
            maxCount = 4;
        }

        Set<String> includes = new LinkedHashSet<>();
        includes.addAll(FileUtils.VIDEO_EXTENSIONS);
        includes.addAll(FileUtils.AUDIO_EXTENSIONS);

        // 检查数量限制
        if (maxCount != -1 && audioList.size() >= maxCount) {
            // Message choice: the plain limit text when the user is VIP or VIP is not offered,
            // otherwise the text that also mentions the VIP route.
            toastError(isVip() || !getApp().isVipEnabled() ? getString(R.string.zdtsxzdsgwj, maxCount) : getString(R.string.fvipzdxzdsgwj, maxCount, getString(R.string.wxz)));
            return;
        }

        // 计算剩余可选数量
        int remainingCount = maxCount == -1 ? -1 : maxCount - audioList.size();
        pickFiles(includes, remainingCount);
    }

    @Override
    public void onFormatsLoaded(List<Format> formatArrayList) {

    }

    @Override
    public void onMediaInfoLoaded(com.garrolix.media.MediaInfo mediaInfo) {

    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> mediaInfos) {

    }

    private void playItem(FileEntry entry) {
        // A null entry or a file no longer on disk is ignored silently.
        if (entry != null && entry.getFile() != null && entry.getFile().exists()) {
            showProgressDialog();
            ThreadUtils.runInBackground(() -> openPlayer(entry));
        }
    }

    private void removeItem(FileEntry entry) {
        // Once a pass has started, deletion is ignored even if the row still shows its delete
        // icon.
        if (processingStarted) {
            return;
        }
        audioList.remove(entry);
        // The index is looked up in the adapter's list, which includes ad rows, so the removal
        // animation targets the right position.
        int index = adapter.getItems().indexOf(entry);
        if (index >= 0) {
            adapter.getItems().remove(entry);
            adapter.notifyItemRemoved(index);
        }

        emptyTips.setVisibility(adapter.getItems().size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Called on a background thread; the progress dialog shown by playItem is hidden only after
     * the player is launched.
     */
    private void openPlayer(FileEntry entry) {
        File file = entry.getFile();
        XgmPlayerActivity.startWithSourceAndTitle(this, file.getAbsolutePath(), file.getName());
        showInterstitialNextResume();

        hideProgressDialog();
    }

    /**
     * Kept as a single instance so removeCallbacks in onResume and onPause matches the Runnable
     * that was posted.
     */
    private final Runnable showBannerAdTask = this::showBannerAd;

    private void showBannerAd() {
        showBanner(adContainer);
    }

    private void postUpdateProgress(FileEntry rf, int doneCount2, int total) {
        // Processing runs off the UI thread, so every row and button change is posted back to it.
        runOnSafeUiThread(() -> updateItemProgressUi(rf, doneCount2, total));
    }

    private void updateItemProgressUi(FileEntry rf, int doneCount2, int total) {
        int index = adapter.getItems().indexOf(rf);
        if (index >= 0) {
            adapter.notifyItemChanged(index);
        }
        // While entries remain uncounted the button stays disabled with an info color; when done
        // equals total it is re-enabled with its original background.
        if (doneCount2 < total) {
            nextButton.setEnabled(false);
            nextButton.setBackgroundResource(R.color.lib_common_info);
        } else {
            nextButton.setEnabled(true);
            nextButton.setBackground(defaultBackground);
        }
        nextButton.setText(getString(R.string.ywc, doneCount2 + "/" + total));
    }

    private void runProcessing() {
        // Blocks the background thread until every entry has been handled; the list is refreshed
        // only afterwards.
        processFiles(audioList);

        runOnSafeUiThread(this::refreshList);
    }

    private void refreshList() {
        // From here on the bottom button no longer starts work but opens the closing dialog.
        nextButton.setOnClickListener(this::onGotoRecords);
        adapter.notifyDataSetChanged();
    }

    private void processFiles(List<FileEntry> list) {
        // Counters restart at 0 and are rebuilt from every entry, including ones already at 3 or
        // 4, so done/total covers the whole list.
        doneCount = 0;
        failedCount = 0;
        for (FileEntry rc : list) {
            // Only entries at status 1 are processed. Entries left at 3 or 4 by an earlier pass are
            // only counted, so the done/total figure covers the whole list.
            if (rc.getStatus() == 1) {
                // When the activity is finishing, remaining entries are marked 5 without any work,
                // but they are not added to either counter.
                if (isFinished) {
                    rc.setStatus(5);
                    postUpdateProgress(rc, doneCount + failedCount, list.size());
                } else {
                    Analytics.getInstance().logEvent(this.getApp(), "point_0087");
                    rc.setStatus(2);
                    postUpdateProgress(rc, doneCount + failedCount, list.size());
                    // The suffix is derived from the screen title with spaces turned into
                    // underscores and lower-cased; the same suffix names both the temp file and
                    // the output file.
                    String md5Sign = getString(R.string.md5xg).replace(" ", "_").toLowerCase().trim();
                    File sourceFile = rc.getFile();
                    File toFile = PathUtils.getTempFile(getApp(), sourceFile, "_" + md5Sign, null);
                    MediaInfo mediaInfo = MediaTools.probeMedia(sourceFile.getAbsolutePath());

                    // An unreadable file or a zero length counts as a failure without running any
                    // command.
                    if (mediaInfo == null || mediaInfo.getDurationSecond() <= 0) {
                        rc.setStatus(4);
                        failedCount++;
                        postUpdateProgress(rc, doneCount + failedCount, list.size());
                    } else {
                        // 时长大于0.5秒时末尾移除0.5秒数据，否则移除0.1秒数据
                        double duration = mediaInfo.getDurationSecond();
                        // e.g. a 10 s file is cut at 9.5 s, while a 0.5 s file, not above the
                        // limit, is cut at 0.4 s.
                        double cutDuration = 0.1;
                        if (duration > 0.5) {
                            cutDuration = 0.5;
                        }
                        double tailOffset = duration - cutDuration;
                        String startStr = TimeFormatter.formatTime(0.0);
                        String endStr = TimeFormatter.formatTime(tailOffset);
                        // This snapshot of the count is what the progress updates show while this
                        // entry is running.
                        int preTotal = doneCount + failedCount;
                        boolean success = MediaTools.processVideo(encryptCmd(StringUtils.format(PathUtils.getScript("md5_script_1"), sourceFile.getAbsolutePath(), startStr, endStr, toFile.getAbsolutePath())), new OnProcessingListener() {
                            @Override
                            public void onProcessBegin(String cmd) {
                            }

                            @Override
                            public void onProcessEnd(String cmd, boolean success, String message) {
                            }

                            @Override
                            public void onProcessUpdated(String cmd, double time) {
                                // Progress is command time over the probed length, clamped to
                                // 0..100; e.g. 4.5 s of a 9 s file gives 50.
                                double progress = time * 100 / duration;
                                progress = progress > 100 ? 100 : progress;
                                progress = progress < 0 ? 0 : progress;
                                rc.setProgress((int) progress);
                                postUpdateProgress(rc, preTotal, list.size());
                            }

                            @Override
                            public boolean wantToStop(String s) {
                                // The command is asked to stop as soon as the activity is
                                // finishing.
                                return isFinished;
                            }
                        });

                        // A command stopped because the activity is finishing counts as failed
                        // even if it reported success.
                        if (isFinished) {
                            success = false;
                        }

                        File targetFile = null;
                        if (success) {
                            // The temp result is copied to the output location; if the copy fails,
                            // both the temp and any partial output are deleted.
                            targetFile = PathUtils.getOutputFile(getApp(), sourceFile.getName(), "_" + md5Sign, null);
                            success = FileUtils.copyFile(toFile, targetFile);
                            if (!success) {
                                if (toFile.exists()) {
                                    toFile.delete();
                                }
                                if (targetFile.exists()) {
                                    targetFile.delete();
                                }
                            }
                        }

                        if (success) {
                            Analytics.getInstance().logEvent(this.getApp(), "point_0088");

                            // A type 27 record for the output is stored through the presenter.
                            ExportRecord tfr = new ExportRecord();
                            tfr.setType(27);
                            tfr.setFile(targetFile);
                            tfr.setCreateTime(System.currentTimeMillis());
                            presenter.saveResult(tfr);

                            // The feature score is deducted only when the command succeeds.
                            asyncDeductFeatureScore("md5_update_score", getString(R.string.md5xg));

                            rc.setStatus(3);
                            rc.setOutputFile(targetFile);
                            // The new hash is taken from the output copy, which is what the row
                            // shows next to the original hash.
                            rc.setNewMd5(FileNameUtils.md5(targetFile));
                            doneCount++;
                        } else {
                            Analytics.getInstance().logEvent(this.getApp(), "point_0089");

                            rc.setStatus(4);
                            failedCount++;
                        }
                        postUpdateProgress(rc, doneCount + failedCount, list.size());

                        // The temp file is removed after every run of the command, whether it
                        // succeeded or failed.
                        if (toFile.exists()) {
                            toFile.delete();
                        }
                    }
                }
            } else {
                // Entries not at status 1 are only counted, so any rows with status 2 or 5 are
                // left out of both counters.
                if (rc.getStatus() == 3) {
                    doneCount++;
                }
                if (rc.getStatus() == 4) {
                    failedCount++;
                }
                postUpdateProgress(rc, doneCount + failedCount, list.size());
            }
        }
    }

    public void onGotoRecords(View v) {
        // Shown after a pass; confirming finishes the activity.
        alert(R.string.lib_plugins_wxts, R.string.clwc, R.string.lib_plugins_hd, this::confirmExit);
    }

    private void confirmExit(DialogInterface dialogInterface, int id) {
        finish();
    }
}
