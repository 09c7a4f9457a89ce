/*
 * Lets the user pick one output format for a batch of files passed in by the launcher, then queues
 * one transcode task per file. Format definitions are reloaded through the presenter on every
 * resume. onFormatsLoaded sorts them, inserts ad rows, chooses a recommended entry and a
 * preselected entry, and hands the list to the adapter on the UI thread. The next button checks
 * the selection, feature access and score. It then builds each file's command and task on a
 * background thread, and finally opens the task list and closes this screen.
 */
package com.garrolix.vcompress.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;

import app.presenter.MediaPresenter;

import app.presenter.MediaPresenter;

import app.remote.records.MediaInfoAdapter;

import app.transcode.OutputFormat;
import app.transcode.TranscodeOptions;

import com.garrolix.libs.android.common.widgets.PinnedSectionListView;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaInfo.VideoInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import callbacks.MediaCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import analytics.Analytics;

import logging.Logger;

import utils.StringUtils;
import utils.ThreadUtils;

import storage.PathUtils;

public class CTranscodeActivity extends CBaseActivity implements MediaCallback {
    private static final Logger logger = Logger.getLogger(CTranscodeActivity.class);

    private ViewGroup adContainer = null;
    private PinnedSectionListView templateList = null;
    private View nextButton = null;
    /**
     * Holds format rows, section rows and ad rows, which are told apart by item type.
     */
    private MediaInfoAdapter templateAdapter = null;

    private MediaPresenter player = null;

    /**
     * Input paths from the intent; the activity finishes when the array is null or empty.
     */
    private String[] filePaths = null;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        // 应用运行时，保持屏幕高亮，不锁屏
        getWindow().setFlags( LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_transcode);

        initToolbar();
        setTitle(R.string.gszh);

        adContainer = getView(R.id.ll_ad);
        templateList = getView(R.id.lv_templates);
        nextButton = getView(R.id.btn_next);

        filePaths = getIntent().getStringArrayExtra("KSFPS");
        // A null or empty array closes the screen before the adapter and the presenter exist.
        if (filePaths == null || filePaths.length <= 0) {
            toast(R.string.swxzspwj);
            finish();
            return;
        }

        templateAdapter = new MediaInfoAdapter(this);
        // Types 1 and 2 get their own layouts; only type 0 rows are formats that the user can
        // select.
        templateAdapter.addItemType(1, R.layout.c_activity_record_pin, true);
        templateAdapter.addItemType(2, R.layout.activity_list_ad_item, false);
        templateAdapter.addItemType(0, R.layout.activity_transcode_item, false);

        templateList.setAdapter(templateAdapter);

        templateList.setOnItemClickListener(this::onTemplateItemClick);
        nextButton.setOnClickListener(this::onNextClicked);

        player = new MediaPresenter(getApp(), this);
        toast(R.string.qxztqdypgs);
    }

    private void onTemplateItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on section or ad rows are ignored; selecting a format row redraws the list.
        if (templateAdapter.getItem(position).getType() == 0) {
            templateAdapter.selectItem(position);
            templateAdapter.notifyDataSetChanged();
        }
    }

    private void onNextClicked(View v) {
        runOnVersionSafeUiThread(this::onStartClicked);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_transcode, menu);
        // Menu items with a custom action view do not reach onOptionsItemSelected by themselves,
        // so each such view forwards its click there.
        for (int j = 0; j < menu.size(); j++) {
            MenuItem item = menu.getItem(j);
            View actionView = item.getActionView();
            if (actionView != null) {
                actionView.setOnClickListener(v -> onActionViewClicked(item, v));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_template) {
            Intent intent = new Intent(this, CFormatFormatTemplateActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    private void onActionViewClicked(MenuItem item, View v) {
        onOptionsItemSelected(item);
    }

    /**
     * Runs on the background thread started from onStartClicked; the progress dialog is hidden
     * only after every file has been handled.
     */
    private void onTranscodeReady(OutputFormat templateInfo) {
        transcodeFiles(templateInfo);

        hideProgressDialog();
    }

    /**
     * One stored instance, so that removeCallbacks can match what postDelayed queued.
     */
    private final Runnable showBannerAdTask = this::showBannerAd;

    private void showBannerAd() {
        showBanner(adContainer);
    }

    /**
     * Orders non-preset formats first by descending id, then presets by ascending id. For example,
     * custom 3 and 7 with presets 1 and 2 sort as 7, 3, 1, 2.
     */
    private static int compareFormats(Format f1, Format f2) {
        int r;
        if (f1.isPreset() || f2.isPreset()) {
            if (f1.isPreset()) {
                if (f2.isPreset()) {
                    r = f1.getId() - f2.getId();
                } else {
                    r = 1;
                }
            } else {
                r = -1;
            }
        } else {
            return f2.getId() - f1.getId();
        }
        return r;
    }

    private void updateTemplateList(List<OutputFormat> list) {
        templateAdapter.setItems(list);
        templateAdapter.notifyDataSetChanged();
    }

    private void openTasksActivity() {
        startActivity(new Intent(this, CTasksActivity.class));
        finish();
    }

    private void transcodeFiles(OutputFormat outputFormat) {
        // Each file is handled on its own: a file that cannot be probed shows an error and is
        // skipped, and the remaining files are still queued.
        for (int k = 0; k < filePaths.length; k++) {
            String fpn = filePaths[k];
            boolean is_m4r_file = outputFormat.getExtension().equalsIgnoreCase("m4r");
            File file = new File(fpn);
            MediaInfo mediaInfo = MediaTools.probeMedia(fpn);
            // The suffix combines the lowercased, underscored title with the 1-based file index,
            // which keeps the names of files in one batch apart.
            String t = getString(R.string.gszh).replace(" ", "_").toLowerCase().trim();
            if (mediaInfo != null) {
                VideoInfo videoInfo = null;
                if (mediaInfo.getVideos().size() > 0) {
                    videoInfo = mediaInfo.getVideos().get(0);
                }
                File tempFile = PathUtils.getTempFile(getApp(), file, "_" + t + "_" + (k + 1), outputFormat.getExtension());
                File outputFile = PathUtils.getOutputFile(getApp(), file.getName(), "_" + t + "_" + (k + 1), outputFormat.getExtension());

                // The temp directory is created before the command writes into it.
                if (!tempFile.getParentFile().exists()) {
                    tempFile.getParentFile().mkdirs();
                }

                // Each option fragment below is added only when its value is set, and each is
                // followed by a space.
                StringBuilder sb = new StringBuilder(" ");

                // Scaling is added only for files with a video stream and a template with at least
                // one dimension set; a missing dimension is derived from the source aspect ratio.
                if (videoInfo != null && (outputFormat.getWidth() > 0 || outputFormat.getHeight() > 0)) {
                    int w = videoInfo.getWidth();
                    int h = videoInfo.getHeight();
                    int vw = outputFormat.getWidth();
                    int vh = outputFormat.getHeight();
                    if (vw <= 0) {
                        double r1 = vh * 1.0;
                        double r2 = h * 1.0;
                        double r3 = w * 1.0;
                        // For example, a 1280x720 source scaled to height 480 gives 480 / 720 *
                        // 1280 = 853.3, which is cut to 853 and raised to the even 854.
                        vw = (int) (r1 / r2 * r3 * 1.0);
                        if (vw % 2 != 0) {
                            ++vw;
                        }
                    } else if (vh <= 0) {
                        double r2 = vw * 1.0;
                        double r3 = w * 1.0;
                        double r1 = h * 1.0;
                        // The same rule applies to a missing height: a 1920x1080 source at width
                        // 1280 gives 720, which is already even.
                        vh = (int) (r2 / r3 * r1 * 1.0);
                        if (vh % 2 != 0) {
                            ++vh;
                        }
                    }
                    sb.append(StringUtils.format(PathUtils.getScript("transcode_script_2"), vw + "", vh + ""));
                    sb.append(" ");
                }

                // Codec names are mapped through the app object; an empty mapping leaves the
                // option out.
                String n1 = getApp().getCodecByFormat(outputFormat.getVideoCodec());
                if (StringUtils.isNotEmpty(n1)) {
                    sb.append(StringUtils.format(PathUtils.getScript("transcode_script_3"), n1));
                    sb.append(" ");
                }

                if (outputFormat.getVideoBitrate() > 0) {
                    // Bitrates are multiplied by 1000 before use, so a stored 2000 becomes
                    // 2000000.
                    sb.append(StringUtils.format(PathUtils.getScript("transcode_script_4"), (outputFormat.getVideoBitrate() * 1000) + ""));
                    sb.append(" ");
                }

                if (outputFormat.getVideoFramerate() > 0) {
                    sb.append(StringUtils.format(PathUtils.getScript("transcode_script_5"), outputFormat.getVideoFramerate() + ""));
                    sb.append(" ");
                }

                String n2 = getApp().getCodecByFormat(outputFormat.getAudioCodec());
                if (StringUtils.isNotEmpty(n2)) {
                    sb.append(StringUtils.format(PathUtils.getScript("transcode_script_6"), n2));
                    sb.append(" ");
                }

                if (outputFormat.getAudioBitrate() > 0) {
                    sb.append(StringUtils.format(PathUtils.getScript("transcode_script_7"), (outputFormat.getAudioBitrate() * 1000) + ""));
                    sb.append(" ");
                }

                if (outputFormat.getAudioSamplerate() > 0) {
                    sb.append(StringUtils.format(PathUtils.getScript("transcode_script_8"), outputFormat.getAudioSamplerate() + ""));
                    sb.append(" ");
                }

                if (outputFormat.getAudioChannels() > 0) {
                    String t2 = PathUtils.getScript("transcode_script_9");
                    // 6 and 8 stand for the 5.1 and 7.1 layouts. Any other count adds only the
                    // separating space.
                    switch (outputFormat.getAudioChannels()) {
                        case 1:
                            sb.append(StringUtils.format(t2, "1"));
                            break;
                        case 2:
                            sb.append(StringUtils.format(t2, "2"));
                            break;
                        case 4:
                            sb.append(StringUtils.format(t2, "4"));
                            break;
                        case 6:
                            sb.append(StringUtils.format(t2, "6"));
                            break;
                        case 8:
                            sb.append(StringUtils.format(t2, "8"));
                            break;
                    }
                    sb.append(" ");
                }

                // The command writes to the temp path with .m4r swapped for .m4a. The task keeps
                // the unswapped path, plus the m4r flag computed at the top of the loop.
                String videoScript = StringUtils.format(PathUtils.getScript("transcode_script_1"), file.getAbsolutePath(), sb.toString(), tempFile.getAbsolutePath().replace(".m4r", ".m4a"));
                logger.debug("cmd = " + videoScript);

                // The task stores the raw format settings alongside the encrypted command; type 1
                // and status 1 are the same for every task built here.
                TranscodeOptions transcodeOptions = new TranscodeOptions();
                transcodeOptions.setType(1);
                transcodeOptions.setInputFile(fpn);
                transcodeOptions.setStatus(1);
                transcodeOptions.setDuration(mediaInfo.getDurationSecond());
                transcodeOptions.setVideoCodec(outputFormat.getVideoCodec());
                transcodeOptions.setWidth(outputFormat.getWidth());
                transcodeOptions.setHeight(outputFormat.getHeight());
                transcodeOptions.setVideoBitrate(outputFormat.getVideoBitrate());
                transcodeOptions.setFrameRate(outputFormat.getVideoFramerate());
                transcodeOptions.setAudioCodec(outputFormat.getAudioCodec());
                transcodeOptions.setSampleRate(outputFormat.getAudioSamplerate());
                transcodeOptions.setAudioBitrate(outputFormat.getAudioBitrate());
                transcodeOptions.setChannelLayout(outputFormat.getAudioChannels());
                String sign = CryptoUtils.encryptString(videoScript);
                transcodeOptions.setScript(sign);
                transcodeOptions.setOutputPath(tempFile.getAbsolutePath());
                transcodeOptions.setFile(outputFile);
                transcodeOptions.setRenameM4r(is_m4r_file);
                // Queues the task with the app object; this method does not wait for it to run.
                getApp().addTask(transcodeOptions);

                Analytics.getInstance().logEvent(getApp(), "point_to_" + outputFormat.getExtension());
            } else {
                toastError(R.string.jzyxxsb);
            }
        }

        // Runs once after the loop, even if no file could be probed.
        runOnVersionSafeUiThread(this::openTasksActivity);
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediaInfo) {

    }

    @Override
    public void onMediaInfosLoaded(List<MediaInfo> list) {

    }

    public void onStartClicked() {
        OutputFormat selected = this.templateAdapter.getSelected();
        // A missing selection or a non-format row stops here and shows the same prompt as at
        // start-up.
        if (selected == null || selected.getType() != 0 ) {
            toast(R.string.qxztqdypgs);
            return ;
        }

        if (!hasFeatureAuth("transcode_vip")) {
            alertNeedVip();
            return ;
        }

        if (scoreNotEnough("transcode_score")) {
            // When the score is too low, a true isSplashAdAbsent leads to the login prompt, and
            // otherwise the score prompt is shown.
            if (app.isSplashAdAbsent()) {
                alertNeedLogin();
            } else {
                alertNeedScore("transcode_score");
            }
            return;
        }

        showProgressDialog();
        // The selected format is captured for the background work, so a later list reload does not
        // change what is transcoded.
        ThreadUtils.runInBackground(() -> onTranscodeReady(selected));
    }

    @Override
    protected void onPause() {
        super.onPause();
        adContainer.removeCallbacks(showBannerAdTask);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Formats are reloaded on every resume, so the list is rebuilt each time the screen comes
        // back to the front.
        player.loadFormats();

        // Any pending banner post is removed first, so only one is scheduled, 2 s later.
        adContainer.removeCallbacks(showBannerAdTask);
        adContainer.postDelayed(showBannerAdTask, 2000);
    }

    @Override
    public void onFormatsLoaded(List<Format> formatList) {
        List<OutputFormat> ffList = new ArrayList<>();
        // Sorting puts all non-preset formats before the presets, and the position counting below
        // relies on that.
        Collections.sort(formatList, (f1, f2) -> compareFormats(f1, f2));

        OutputFormat selectedFormat = null;
        OutputFormat recommendedFormat = null;

        int itemCount = 0;
        for (int j = 0; j < formatList.size(); ++j) {
            Format j2 = formatList.get(j);
            OutputFormat rf = new OutputFormat(j2);
            // The recommended entry is the last format, in sorted order, that is an mp4 with no
            // video codec set.
            if (StringUtils.isEmpty(rf.getVideoCodec()) && rf.getExtension().equalsIgnoreCase("mp4")) {
                recommendedFormat = rf;
            }

            // An ad row is inserted before every fifth format (j = 4, 9, ...), so the list gains
            // one extra row for each.
            boolean ad_item_flag = (j + 1) % 5 == 0;

            // itemCount counts non-preset rows plus the ad rows placed before them, and these come
            // first, so it ends as the list position just after them. selectedFormat ends as the
            // last non-preset format.
            if (!rf.isPreset()) {
                itemCount++;
                if (ad_item_flag) itemCount++;
                selectedFormat = rf;
            }

            if (ad_item_flag) {
                OutputFormat adItem = new OutputFormat();
                adItem.setType(2);
                ffList.add(adItem);
            }
            ffList.add(rf);
        }

        // With no custom formats, the recommended one is preselected.
        if (selectedFormat == null) selectedFormat = recommendedFormat;

        if (recommendedFormat != null) {
            int idx1 = ffList.indexOf(recommendedFormat);
            // Moves the recommended format into the slot after the custom rows, trading places
            // with whatever was there. For example, with c1, c2, p1, p2, ad, p3 and p3
            // recommended, swapping indexes 2 and 5 gives c1, c2, p3, p2, ad, p1.
            Collections.swap(ffList, itemCount, idx1);
            recommendedFormat.setRecommended(true);
        }

        if (selectedFormat != null) {
            selectedFormat.setSelected(true);
        }

        runOnSafeUiThread(() -> updateTemplateList(ffList));
    }
}
