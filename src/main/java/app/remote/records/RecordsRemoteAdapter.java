/*
 * Shows transcode task records in a list and turns each row's buttons and menu choices into
 * actions on the task's first output file. bind fills one of four row layouts, picked by view
 * type, from the task's first input and output metadata. Every file action goes through
 * withLocalFile. It checks the task status with handleTaskStatus, takes the cached copy of the
 * output or downloads it, and then gives the local File to a FileCallback on the UI thread. Most
 * request methods check the file and show a progress dialog, then pass a start method to
 * ThreadUtils.runInBackground; that start method launches an editor screen with the file path and
 * finishes the host activity. The selectedFile field links onSourceChosen to onFilesPicked across
 * the folder picker round trip.
 */
package app.remote.records;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.media.CosStorageHelper;
import app.media.StorageUtils;
import app.transcode.MediaFileInfo;
import app.transcode.MediaMetadata;
import app.transcode.TranscodeTask;

import com.garrolix.libs.android.common.activity.BaseActivity;
import com.garrolix.media.activity.XgmPlayerActivity;
import com.garrolix.vcompress.activity.CAspectRatioActivity;
import com.garrolix.vcompress.activity.CAudioMixActivity;
import com.garrolix.vcompress.activity.CAudioTracksActivity;
import com.garrolix.vcompress.activity.CClipDurationActivity;
import com.garrolix.vcompress.activity.CCropViewActivity;
import com.garrolix.vcompress.activity.CFadeActivity;
import com.garrolix.vcompress.activity.CFlipActivity;
import com.garrolix.vcompress.activity.CMakeM3U8Activity;
import com.garrolix.vcompress.activity.CMd5ChangeActivity;
import com.garrolix.vcompress.activity.CMosaicActivity;
import com.garrolix.vcompress.activity.CRecordsRemoteActivity;
import com.garrolix.vcompress.activity.CReverseActivity;
import com.garrolix.vcompress.activity.CRotationActivity;
import com.garrolix.vcompress.activity.CSTTActivity;
import com.garrolix.vcompress.activity.CSplitActivity;
import com.garrolix.vcompress.activity.CSubtitleActivity;
import com.garrolix.vcompress.activity.CSyncActivity;
import com.garrolix.vcompress.activity.CTempoActivity;
import com.garrolix.vcompress.activity.CTranscodeActivity;
import com.garrolix.vcompress.activity.CVideoCoverActivity;
import com.garrolix.vcompress.activity.CVideoMergeActivity;
import com.garrolix.vcompress.activity.CVideoToImageActivity;
import com.garrolix.vcompress.activity.CWatermarkAddActivity;
import com.garrolix.vcompress.activity.CWatermarkRemoveActivity;
import com.garrolix.vcompress.entity.Format;
import com.garrolix.vcompress.kit.R;

import callback.FileCallback;

import adapter.BaseListAdapter;

import image.ImageLoader;

import java.io.File;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

import analytics.Analytics;

import utils.DisplayUtils;
import utils.ShareUtils;
import helpers.ApkHelper;
import utils.UriUtils;

import holder.ViewHolder;
import download.DownloadCallback;

import utils.FileUtils;
import utils.StringUtils;
import utils.ThreadUtils;
import utils.TimeFormatter;

import storage.PathUtils;

/**
 * Adapter over TranscodeTask items. Each row action reaches the hosting CRecordsRemoteActivity,
 * which shows the toasts and dialogs, starts other screens and is finished when an editor opens.
 */
public class RecordsRemoteAdapter extends BaseListAdapter<TranscodeTask> {

    /**
     * Host screen, kept as its concrete type because the adapter calls its ad, file picker, record
     * deletion and progress dialog methods, none of which BaseListAdapter offers.
     */
    private CRecordsRemoteActivity activity;
    /**
     * Square thumbnail dimensions, set once in the constructor from a density-converted size.
     */
    private ImageLoader.ThumbnailSize thumbSize = null;
    /**
     * File waiting for a destination folder. onSourceChosen sets it before the folder picker
     * opens, and applyMediaSelection reads it once the picker result arrives; until the first such
     * choice it is null.
     */
    private File selectedFile = null;

    public RecordsRemoteAdapter(CRecordsRemoteActivity activity) {
        super(activity);
        this.activity = activity;

        // Converts 46 dp to pixels for the current display, so the thumbnail keeps the same
        // physical size on any screen density; width and height both use this value.
        int thumbSizePx = DisplayUtils.dp2px(activity, 46);
        this.thumbSize = new ImageLoader.ThumbnailSize(thumbSizePx, thumbSizePx);
    }

    /**
     * Fills a row by view type: 0 is a full record, 1 a title header, 2 an ad container and 3 a
     * fixed title. Any other type leaves the holder as it is.
     */
    @Override
    public void bind(ViewHolder viewHolder, TranscodeTask item, int position, int viewType) {
        switch (viewType) {
            // Full record row. It reads metadata from the task's first output when there is one,
            // otherwise from its first input.
            case 0: {
                TextView tvDuration = viewHolder.getView(R.id.tv_duration);
                TextView tvStatus = viewHolder.getView(R.id.tv_status);
                TextView tvCreated = viewHolder.getView(R.id.tv_created);
                TextView tvVInfo = viewHolder.getView(R.id.tv_vinfo);
                TextView tvAInfo = viewHolder.getView(R.id.tv_ainfo);

                View btnCut = viewHolder.getView(R.id.btn_cut);
                View btnCrop = viewHolder.getView(R.id.btn_crop);
                View btnWatermark = viewHolder.getView(R.id.btn_watermark);
                View btnCover = viewHolder.getView(R.id.btn_covert);
                View btnSend = viewHolder.getView(R.id.btn_send);
                View btnPlay = viewHolder.getView(R.id.btn_play);
                View btnMore = viewHolder.getView(R.id.btn_more);
                View vDivider = viewHolder.getView(R.id.v_divider);
                View llBtns = viewHolder.getView(R.id.ll_btns);

                TextView tvFormat = viewHolder.getView(R.id.tv_format);
                TextView tvName = viewHolder.getView(R.id.tv_name);
                TextView tvSize = viewHolder.getView(R.id.tv_size);
                TextView itvArrow = viewHolder.getView(R.id.itv_arrow);
                ImageView ivIcon = viewHolder.getView(R.id.iv_icon);

                // Listeners are set again on every bind so that each lambda captures this item,
                // not one bound earlier to the same holder.
                btnCut.setOnClickListener(v -> onCutClick(item, v));
                btnCrop.setOnClickListener(v -> onCropClick(item, v));
                btnWatermark.setOnClickListener(v -> onWatermarkClick(item, v));
                btnCover.setOnClickListener(v -> onConvertClick(item, v));
                btnSend.setOnClickListener(v -> onShareClick(item, v));
                btnPlay.setOnClickListener(v -> onPlayClick(item, v));
                btnMore.setOnClickListener(v -> onMoreClick(item, v));

                // The divider, the button row and the arrow icon set further down all follow
                // item.isCancelled(), so they always change together.
                vDivider.setVisibility(item.isCancelled() ? View.VISIBLE : View.GONE);
                llBtns.setVisibility(item.isCancelled() ? View.VISIBLE : View.GONE);

                // Fallbacks for a task with no usable metadata: the bracketed resource text as the
                // name, "--" as the extension, "<nil>" for every text field and gray for the
                // format badge.
                String output = "[" + context.getString(R.string.ysc) + "]";
                String extName = "--";
                String sizeStr = "<nil>";
                String durationStr = "<nil>";
                String vinfo = "<nil>";
                String ainfo = "<nil>";
                String createdAt = "<nil>";
                Integer colorIcon = Color.GRAY;

                MediaFileInfo ii = null;
                MediaMetadata oi = null;

                // Only the first entry of each list is shown. A null or empty list leaves the
                // matching local null, and the if/else chain below handles that case.
                if (item.getMediaInputs() != null && item.getMediaInputs().size() > 0) {
                    ii = item.getMediaInputs().get(0);
                }

                if (item.getMediaOutputs() != null && item.getMediaOutputs().size() > 0) {
                    oi = item.getMediaOutputs().get(0);
                }

                // Output metadata wins over input metadata, because the output is the file that
                // every button action works on.
                if (oi != null) {
                    output = oi.getPath();

                    // Keeps only the last path segment, so "records/out/clip.mp4" becomes
                    // "clip.mp4". The extension is then "mp4"; a name without a dot keeps "--".
                    if (output.contains("/")) {
                        output = output.substring(output.lastIndexOf("/") + 1);
                    }

                    if (output.contains(".")) {
                        extName = output.substring(output.lastIndexOf(".") + 1);
                    }

                    extName.trim().toLowerCase().endsWith("txt");

                    // The color table is keyed by the upper-cased extension, for example "MP4". An
                    // extension missing from the table gives null, which is replaced by 0.
                    colorIcon = PathUtils.FORMAT_COLORS.get(extName.toUpperCase().trim());
                    if (colorIcon == null) {
                        colorIcon = 0;
                    }

                    // Size and duration replace their "<nil>" defaults only when the metadata
                    // holds them.
                    if (oi.getFileSize() != null) {
                        sizeStr = FileUtils.formatSize(oi.getFileSize());
                    }
                    if (oi.getDuration() != null) {
                        durationStr = TimeFormatter.formatTime(oi.getDuration());
                    }

                    // Each video and audio field has its own default, so metadata with only some
                    // fields filled still builds complete info lines.
                    String vcodec = "<nil>";
                    String width = "<nil>";
                    String height = "<nil>";
                    String vframe = "<nil>";
                    String vbitrate = "<nil>";

                    String acodec = "<nil>";
                    String asrate = "<nil>";   // sample rate
                    String asbitrate = "<nil>";   // audio bitrate in kbps
                    String asseat = "<nil>";   // channel layout

                    if (StringUtils.isNotEmpty(oi.getVideoCodec())) {
                        vcodec = oi.getVideoCodec();
                    }

                    if (oi.getWidth() != null) {
                        width = oi.getWidth() + "";
                    }

                    if (oi.getHeight() != null) {
                        height = oi.getHeight() + "";
                    }

                    if (oi.getVideoFrameRate() != null) {
                        // Two decimals are always shown, so 29.97 prints as "29.97" and 30 as
                        // "30.00".
                        vframe = StringUtils.format("%.2f", oi.getVideoFrameRate());
                    }
                    if (oi.getVideoBitrate() != null) {
                        // Integer division by 1000 turns bits per second into kbps and drops the
                        // remainder: 4,567,890 becomes "4567".
                        vbitrate = (oi.getVideoBitrate().intValue() / 1000) + "";
                    }

                    if (StringUtils.isNotEmpty(oi.getAudioCodec())) {
                        acodec = oi.getAudioCodec();
                    }

                    if (oi.getAudioSampleRate() != null) {
                        asrate = oi.getAudioSampleRate() + "";
                    }

                    if (oi.getAudioBitrate() != null) {
                        asbitrate = (oi.getAudioBitrate().intValue() / 1000) + "";
                    }

                    if (oi.getAudioChannels() != null) {
                        // The channel count is turned into a readable layout name by Format, which
                        // needs the activity to look up localized strings.
                        asseat = Format.getChannelLayoutString(activity, oi.getAudioChannels().intValue());
                    }

                    // Example result: "h264, 1920x1080, 30.00fps, 4000 kbps"; any missing piece
                    // shows as "<nil>" in its place.
                    vinfo = vcodec + ", " + width + "x" + height + ", " + vframe + "fps, " + vbitrate + " kbps";

                    // Example result: "aac, 44100 HZ, 128kbps, " followed by the layout text from
                    // Format.
                    ainfo = acodec + ", " + asrate + " HZ, " + asbitrate + "kbps, " + asseat;

                    tvDuration.setText(durationStr);

                    // The time comes from the output's own created value, formatted as hours,
                    // minutes and seconds. The input-only branch uses the task's created value.
                    createdAt = StringUtils.formatDate(oi.getCreated(), "HH:mm:ss");
                } else if (ii != null) {
                    output = ii.getPath();
                    if (output.contains("/")) {
                        output = output.substring(output.lastIndexOf("/") + 1);
                    }
                    if (output.contains(".")) {
                        extName = output.substring(output.lastIndexOf(".") + 1);
                    }
                    colorIcon = PathUtils.FORMAT_COLORS.get(extName.toUpperCase().trim());
                    if (colorIcon == null) colorIcon = 0;

                    createdAt = StringUtils.formatDate(item.getCreated(), "HH:mm:ss");
                } else {
                    // Neither list has an entry, so the badge reads "<nil>" and the name keeps the
                    // bracketed fallback text.
                    extName = "<nil>";
                }

                tvFormat.setText(extName);
                tvFormat.setBackgroundColor(colorIcon);
                tvName.setText(output);
                tvSize.setText(sizeStr);
                tvVInfo.setText(vinfo);
                tvAInfo.setText(ainfo);
                tvCreated.setText(createdAt);

                // The arrow icon follows the same flag as the divider and button row set above.
                itvArrow.setText(item.isCancelled() ? R.string.ion_ios_arrow_dropup : R.string.ion_ios_arrow_dropdown);

                // Send and play are made visible on every full-row bind, whatever state the
                // recycled holder was left in.
                btnSend.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.VISIBLE);
                break;
            }
            case 1: {
                // Header row: shows the task's output string as a title.
                viewHolder.setText(R.id.tv_title, item.getOutput());
                break;
            }
            case 2: {
                // The container is emptied before it goes to activity.showFlowAd, so a reused
                // holder does not keep views added during an earlier bind.
                ViewGroup viewGroup = (ViewGroup) viewHolder.getItemView();
                viewGroup.removeAllViews();
                activity.showFlowAd(viewGroup);
                break;
            }
            case 3: {
                // Fixed title row; it shows only a string resource and no task data.
                viewHolder.setTextResource(R.id.tv_title, R.string.lib_plugins_jzgd);
                break;
            }
        }
    }

    /// 可用于在记录列表添加水印
    private void onWatermarkClick(TranscodeTask item, View sender) {
        // Like every row button, this waits for withLocalFile: nothing runs unless the task has
        // succeeded and its output is available locally.
        withLocalFile(item, this::requestWatermarkAdd);
    }

    /// 可用于在记录列表裁切
    private void onCutClick(TranscodeTask item, View sender) {
        // Gives the local output to requestClipDuration, which accepts video files only.
        withLocalFile(item, this::requestClipDuration);
    }

    /// 可用于在记录列表打开裁方画面
    private void onCropClick(TranscodeTask item, View sender) {
        // Gives the local output to requestCrop, which accepts video files only.
        withLocalFile(item, this::requestCrop);
    }

    /// 可用于在记录列表转码
    private void onConvertClick(TranscodeTask item, View sender) {
        // Gives the local output to requestTranscode, which accepts video files only.
        withLocalFile(item, this::requestTranscode);
    }

    /// 可用于在记录列表分享文件
    private void onShareClick(TranscodeTask item, View sender) {
        // Sharing has no file type check; shareFile only needs the file to exist.
        withLocalFile(item, this::shareFile);
    }

    /// 可用于在记录列表播放文件
    private void onPlayClick(TranscodeTask item, View sender) {
        // onOpenFile decides on the local file whether to use the in-app player or an external
        // app.
        withLocalFile(item, this::onOpenFile);
    }

    private void onMoreClick(TranscodeTask item, View sender) {
        // The more button's only action is to open the options list built from a string array.
        showMoreDialog(item);
    }

    private void showMoreDialog(TranscodeTask item) {
        // The list entries come from R.array.record_more. The index passed to the listener is
        // decoded by onMoreOptionChosen, so the array order and that switch must stay in step.
        // Cancel has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setItems(R.array.record_more, (dialog, which) -> onMoreOptionChosen(item, dialog, which))
                .setNegativeButton(R.string.qx, null)
                .show();
    }

    /**
     * Maps an options list index to a file handler. Indexes 2 and 5 act at once without a file,
     * and any index above 24 does nothing. Every other index ends in the single withLocalFile call
     * after the switch.
     */
    private void onMoreOptionChosen(TranscodeTask item, DialogInterface dialog, int which) {
        FileCallback handler;
        switch (which) {
            case 0:
                handler = this::requestSaveToGallery;
                break;
            case 1:
                handler = this::openWithExternalApp;
                break;
            case 2:
                // Index 2 only shows an informational toast; it does not check the task or
                // download anything.
                activity.toastInfo(R.string.ywjzsbzcgm);
                return;
            case 3:
                handler = this::showMoreOptions;
                break;
            case 4:
                handler = this::showFileInfo;
                break;
            case 5:
                // Deleting needs no local file, so it skips withLocalFile and its task status
                // check and asks for confirmation first.
                confirmDelete(item);
                return;
            case 6:
                handler = this::requestWatermarkRemove;
                break;
            case 7:
                handler = this::requestAudioTracks;
                break;
            case 8:
                handler = this::requestAspectRatio;
                break;
            case 9:
                handler = this::requestFlip;
                break;
            case 10:
                handler = this::requestRotation;
                break;
            case 11:
                handler = this::requestTempo;
                break;
            case 12:
                handler = this::requestReverse;
                break;
            case 13:
                handler = this::requestSplit;
                break;
            case 14:
                handler = this::requestMakeM3U8;
                break;
            case 15:
                handler = this::requestVideoToImage;
                break;
            case 16:
                handler = this::requestMosaic;
                break;
            case 17:
                handler = this::requestAudioMix;
                break;
            case 18:
                handler = this::requestVideoMerge;
                break;
            case 19:
                handler = this::requestFade;
                break;
            case 20:
                handler = this::requestSync;
                break;
            case 21:
                handler = this::requestSubtitle;
                break;
            case 22:
                handler = this::requestVideoCover;
                break;
            case 23:
                handler = this::requestMd5Change;
                break;
            case 24:
                handler = this::requestSpeechToText;
                break;
            default:
                return;
        }
        // One shared call, so every file-based option goes through the same status check, cache
        // lookup and download.
        withLocalFile(item, handler);
    }

    /**
     * Saves the file to the device's media collection. Audio is accepted; anything else must be
     * video. "a.mp3" passes the audio test and skips the video check, while "a.jpg" fails both and
     * gets the warning toast.
     */
    private void requestSaveToGallery(File file) {
        if (rejectIfInvalid(file)) return;
        if (!FileUtils.isAudio(file.getName()) && rejectNotVideo(file)) return;

        // The dialog is shown here and closed by saveToGallery, after the work on the background
        // thread ends.
        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> saveToGallery(file));
    }

    /**
     * Logs an analytics event, then shows a confirm/cancel alert. The record is deleted only from
     * the confirm button's callback.
     */
    private void confirmDelete(TranscodeTask item) {
        Analytics.getInstance().logEvent(activity.getApp(), "point_169");
        activity.alert(R.string.lib_plugins_wxts, R.string.qdysczxm, R.string.qd, (dlg, w) -> deleteRecord(item, dlg, w), R.string.qx);
    }

    /**
     * Offers where to put a copy of the file. The number of entries depends on whether the app
     * already has a save directory, so the same index can mean different things; onSourceChosen
     * decodes it with the same condition.
     */
    private void showMoreOptions(File file) {
        if (rejectIfInvalid(file)) return;

        String[] items;

        // No remembered folder: entry 0 leads to the folder picker and entry 1 cancels. With a
        // folder, entry 0 saves into it, entry 1 opens the picker and entry 2 cancels.
        if (activity.getApp().getSaveDirectory() == null) {
            items = new String[]{context.getString(R.string.xygwjj), context.getString(R.string.qx)};
        } else {
            items = new String[]{context.getString(R.string.syggdwjj), context.getString(R.string.xygwjj), context.getString(R.string.qx)};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.fzdnl);
        builder.setItems(items, (dialog, which) -> onSourceChosen(file, dialog, which));
        builder.create().show();
    }

    private void showFileInfo(File file) {
        // The event is logged before the existence check, so it is recorded even when the file
        // turns out to be missing.
        Analytics.getInstance().logEvent(activity, "point_173");
        if (rejectIfInvalid(file)) return;

        String filePath = file.getAbsolutePath();
        // The absolute path is turned into a display form by StorageUtils before it is shown in an
        // alert with a single OK button.
        String fileInfo = StorageUtils.toDisplayPath(activity, filePath);
        activity.alert(activity.getString(R.string.bclj), fileInfo, activity.getString(R.string.qd));
    }

    /**
     * Runs on a background thread. The success toast appears only when saveToGallery returns
     * non-null. The progress dialog is hidden after the try, so a thrown exception does not leave
     * it open.
     */
    private void saveToGallery(File file) {
        try {
            if (ApkHelper.saveToGallery(activity.getApp(), file) != null) {
                activity.toastSuccess(FileUtils.isAudio(file.getName()) ? R.string.ybcddmtk : R.string.ybcdxc);
                activity.showInterstitialNextResume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.hideProgressDialog();
    }

    /**
     * Reads selectedFile, not a parameter, so it depends on onSourceChosen having stored the file
     * before the folder picker returned.
     */
    private void applyMediaSelection(DocumentFile dfc) {
        VideoListAdapter.saveFileWithDialog(activity, selectedFile, dfc);
    }

    /**
     * Decodes the index using the same save-directory test that built the list. Example with a
     * saved folder: 0 saves at once, 1 picks a new folder, and 2 (cancel) returns without doing
     * anything.
     */
    private void onSourceChosen(File file, DialogInterface dialog, int which) {
        if (activity.getApp().getSaveDirectory() == null) {
            if (which != 0) return;
        } else {
            if (which == 0) {
                // Saves straight into the remembered folder, with no picker and without touching
                // selectedFile.
                VideoListAdapter.saveFileWithDialog(activity, file, activity.getApp().getSaveDirectory());
                return;
            }

            if (which != 1) return;
        }

        // The file is stored before the picker opens because the picker's result arrives later,
        // through onFilesPicked. Request code 1 is the only code that method acts on.
        RecordsRemoteAdapter.this.selectedFile = file;
        activity.startFilePicker(1);
    }

    /**
     * Returns false only for status SUCCESS (any letter case) with at least one output. Every
     * other case, including a null task, shows an error toast and returns true, which tells
     * callers to stop.
     */
    public boolean handleTaskStatus(TranscodeTask task) {
        BaseActivity ctx = activity;
        if (task == null) {
            ctx.toastError(R.string.yrwjzsb);
        } else if ("SUCCESS".equalsIgnoreCase(task.getStatus()) && task.getMediaOutputs() != null && task.getMediaOutputs().size() > 0) {
            return false;
        } else if ("CANCEL".equalsIgnoreCase(task.getStatus())) {
            ctx.toastError(R.string.rwyqxwfzxccz);
        } else if ("DELETED".equalsIgnoreCase(task.getStatus())) {
            ctx.toastError(R.string.rwyscwfzxccz);
        } else if ("CREATING".equalsIgnoreCase(task.getStatus()) ||
                "READY".equalsIgnoreCase(task.getStatus()) ||
                "PROCESSING".equalsIgnoreCase(task.getStatus()) ||
                "DONE".equalsIgnoreCase(task.getStatus())) {
            // All four in-progress or not-yet-final statuses share one message.
            ctx.toastError(R.string.rwclzwfzxccz);
        } else if ("FAILD".equalsIgnoreCase(task.getStatus())) {
            ctx.toastError(R.string.rwclsbwfzxccz);
        } else {
            // An unrecognized status gets the same message as the failure branch just above.
            ctx.toastError(R.string.rwclsbwfzxccz);
        }
        return true;
    }

    /**
     * Video and audio go to the in-app player through a background task; any other file type goes
     * straight to openWithExternalApp.
     */
    private void onOpenFile(File file) {
        Analytics.getInstance().logEvent(activity, "point_171");
        if (rejectIfInvalid(file)) return;

        String fileName = file.getName();

        if (FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName)) {
            activity.showProgressDialog();
            ThreadUtils.runInBackground(() -> playVideo(file));
        } else {
            openWithExternalApp(file);
        }
    }

    /**
     * Called from the background task. The player is started first and the progress dialog from
     * onOpenFile is hidden after that.
     */
    private void playVideo(File file) {
        XgmPlayerActivity.startWithSourceAndTitle(activity, file.getAbsolutePath(), file.getName());
        activity.hideProgressDialog();
    }

    /**
     * Opens the file in another app through a content URI. getUriForFile throws
     * IllegalArgumentException when the file lies outside the paths configured for that provider
     * authority.
     */
    private void openWithExternalApp(File file) {
        Analytics.getInstance().logEvent(activity, "point_171");
        if (rejectIfInvalid(file)) return;

        Uri uri = FileProvider.getUriForFile(context, activity.getString(R.string.file_provider_authorities), file);
        try {
            String ext = FileUtils.getSuffix(file.getName());
            String mimeType;
            if (FileUtils.VIDEO_EXTENSIONS.contains(ext)) {
                mimeType = "video/*";
            } else if (FileUtils.AUDIO_EXTENSIONS.contains(ext)) {
                mimeType = "audio/*";
            } else if (FileUtils.IMAGE_EXTENSIONS.contains(ext)) {
                mimeType = "image/*";
            } else if (StringUtils.isNotBlank(ext) && ext.trim().toLowerCase().endsWith(".zip")) {
                mimeType = "application/zip";
            } else if (StringUtils.isNotBlank(ext) && ext.trim().toLowerCase().endsWith(".txt")) {
                mimeType = "text/plain";
            } else {
                mimeType = "*/*";
            }
            // An exception from openWith is only printed. The interstitial after the try is
            // scheduled whether or not the open succeeded.
            ApkHelper.openWith(activity, uri, mimeType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.showInterstitialNextResume();
    }

    /**
     * Shares through the same FileProvider authority as openWithExternalApp, with a generic type,
     * so the receiving app decides what it can handle.
     */
    private void shareFile(File file) {
        Analytics.getInstance().logEvent(activity, "point_170");
        if (rejectIfInvalid(file)) return;

        Uri uri = FileProvider.getUriForFile(context, activity.getString(R.string.file_provider_authorities), file);

        ShareUtils.share(activity, uri, "*/*");
        activity.showInterstitialNextResume();
    }

    private void deleteRecord(TranscodeTask task, DialogInterface dialog, int which) {
        // The dialog and button arguments are ignored; removing the record is left to the
        // activity.
        activity.deleteRecord(task);
    }

    /**
     * Returns true, after a warning toast, when the file is null or its name is not a video;
     * callers return at once when it does.
     */
    public boolean rejectNotVideo(File file) {
        if (file == null || !FileUtils.isVideo(file.getName())) {
            activity.toastWarning(R.string.bzcdwjgs);
            return true;
        }
        return false;
    }

    /**
     * Same contract as rejectNotVideo, but tests for audio. Callers use it only after their own
     * video test fails, so that either kind is accepted.
     */
    public boolean rejectNotAudio(File file) {
        if (file == null || !FileUtils.isAudio(file.getName())) {
            activity.toastWarning(R.string.bzcdwjgs);
            return true;
        }
        return false;
    }

    /// 可用于在记录列表转码
    private void requestTranscode(File file) {
        // The pattern shared by the request methods: check that the file exists, check its type,
        // show the progress dialog, then pass the matching start method to
        // ThreadUtils.runInBackground.
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startTranscode(file));
    }


    private void startTranscode(File file) {
        // The dialog is hidden first so that it closes even when the existence check below fails
        // and nothing is launched.
        activity.hideProgressDialog();
        // Existence is checked again because the file may have been removed after the request
        // method checked it.
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CTranscodeActivity.class);
            // The transcode screen takes the path as a one-element String array under "KSFP"; most
            // other editors take a plain String under "KVFP".
            intent.putExtra("KSFPS", new String[]{file.getAbsolutePath()});
            activity.startActivity(intent);
            // The records screen is finished once the editor is launched, so it is not left on the
            // back stack beneath it.
            activity.finish();
        }
    }

    private void requestCrop(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startCropView(file));
    }

    private void startCropView(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CCropViewActivity.class);
            // The crop editor reads the path as a plain String under "KVFP", like most of the
            // editors below.
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Clip duration accepts video only; audio files are rejected by rejectNotVideo.
     */
    private void requestClipDuration(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startClipDuration(file));
    }

    private void startClipDuration(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CClipDurationActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Launches the frame extraction editor; it follows the same hide, recheck, launch and finish
     * order as startTranscode.
     */
    private void startVideoToImage(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CVideoToImageActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Video only, since frames can only be taken from a video track.
     */
    private void requestVideoToImage(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startVideoToImage(file));
    }

    private void startWatermarkAdd(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CWatermarkAddActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Same steps as requestTranscode, with the watermark editor as the target.
     */
    private void requestWatermarkAdd(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startWatermarkAdd(file));
    }

    private void startVideoCover(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CVideoCoverActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Video only; the background step opens the cover editor with the file path.
     */
    private void requestVideoCover(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startVideoCover(file));
    }

    private void startFade(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CFadeActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Video only. A file that is gone by the time startFade runs launches nothing.
     */
    private void requestFade(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startFade(file));
    }

    private void startAudioTracks(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CAudioTracksActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Only video containers are accepted here, even though the target edits audio tracks.
     */
    private void requestAudioTracks(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startAudioTracks(file));
    }

    private void startSpeechToText(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            // The speech-to-text screen reads a plain String under "KSFP", unlike the array that
            // startTranscode puts under the same key.
            Intent intent = new Intent(activity, CSTTActivity.class);
            intent.putExtra("KSFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    private void requestSpeechToText(File file) {
        if (rejectIfInvalid(file)) return;
        // Accepts video or audio. "a.mp4" passes isVideo and skips the audio check, "a.wav" passes
        // rejectNotAudio, and "a.txt" fails both and gets the warning.
        if (!FileUtils.isVideo(file.getName()) && rejectNotAudio(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startSpeechToText(file));
    }

    private void startSplit(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CSplitActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Video only; the split editor receives the single path under "KVFP".
     */
    private void requestSplit(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startSplit(file));
    }

    private void startVideoMerge(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CVideoMergeActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Starts the merge editor with this one file as its path extra.
     */
    private void requestVideoMerge(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startVideoMerge(file));
    }

    private void startWatermarkRemove(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CWatermarkRemoveActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Video only; the background step launches the watermark removal editor.
     */
    private void requestWatermarkRemove(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startWatermarkRemove(file));
    }

    private void startSubtitle(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CSubtitleActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Same flow as the other video editors, with the subtitle screen as the target.
     */
    private void requestSubtitle(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startSubtitle(file));
    }

    private void startSync(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CSyncActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Video only; startSync hides the dialog, checks again and launches the sync editor.
     */
    private void requestSync(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startSync(file));
    }

    private void requestMd5Change(File file) {
        if (rejectIfInvalid(file)) return;
        // Accepts video or audio, using the same two-step type test as requestSpeechToText.
        if (!FileUtils.isVideo(file.getName()) && rejectNotAudio(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startMd5Change(file));
    }

    private void startMd5Change(File file) {
        // A BaseActivity view of the same activity field, used only to hide the dialog.
        BaseActivity ctx = activity;
        ctx.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CMd5ChangeActivity.class);
            // This editor also reads a plain String under "KSFP".
            intent.putExtra("KSFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    private void startAspectRatio(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CAspectRatioActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Video only; the background step opens the aspect ratio editor.
     */
    private void requestAspectRatio(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startAspectRatio(file));
    }

    private void startFlip(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CFlipActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Video only; startFlip launches the flip editor and finishes the records screen.
     */
    private void requestFlip(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startFlip(file));
    }

    private void startRotation(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CRotationActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Video only; startRotation follows the same hide, check and launch order.
     */
    private void requestRotation(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startRotation(file));
    }

    private void startTempo(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CTempoActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Video only; the tempo editor receives the path under "KVFP".
     */
    private void requestTempo(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startTempo(file));
    }

    private void startReverse(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CReverseActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Video only; startReverse launches the reverse editor.
     */
    private void requestReverse(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startReverse(file));
    }

    /**
     * Launched by requestMakeM3U8, which accepts both video and audio files.
     */
    private void startMake3u8(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CMakeM3U8Activity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    private void startAudioMix(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CAudioMixActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Only video is accepted for audio mixing; audio files alone are rejected.
     */
    private void requestAudioMix(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startAudioMix(file));
    }

    private void startMosaic(File file) {
        activity.hideProgressDialog();
        if (FileUtils.exists(file)) {
            Intent intent = new Intent(activity, CMosaicActivity.class);
            intent.putExtra("KVFP", file.getAbsolutePath());
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Video only; startMosaic launches the mosaic editor.
     */
    private void requestMosaic(File file) {
        if (rejectIfInvalid(file)) return;
        if (rejectNotVideo(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startMosaic(file));
    }

    private void requestMakeM3U8(File file) {
        if (rejectIfInvalid(file)) return;
        // Accepts video or audio, with the same two-step type test as requestMd5Change.
        if (!FileUtils.isVideo(file.getName()) && rejectNotAudio(file)) return;

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> startMake3u8(file));
    }

    /**
     * Handles the folder picker result started by onSourceChosen. It acts only when the result
     * came from the document picker, succeeded, is not empty and has request code 1, and it uses
     * only the first URI.
     */
    public void onFilesPicked(int requestCode, boolean fromDocument, boolean success, List<Uri> uriList) {
        if (fromDocument && success && uriList.size() > 0) {
            Uri uri = uriList.get(0);
            if (requestCode == 1) {
                DocumentFile dfc;
                if (UriUtils.isFileUri(uri)) {
                    dfc = DocumentFile.fromFile(new File(uri.getPath()));
                } else {
                    dfc = DocumentFile.fromTreeUri(context, uri);
                }
                if (dfc != null) {
                    // The folder is stored as the app's save directory, so the next
                    // showMoreOptions lists three entries and entry 0 saves there without a
                    // picker.
                    activity.getApp().setSaveDirectory(dfc);
                    // dfc is assigned in two branches, so the lambda cannot capture it; this
                    // single-assignment copy is captured instead.
                    DocumentFile folder = dfc;
                    activity.runOnSafeUiThread(() -> applyMediaSelection(folder));
                }
            }
        }
    }

    /**
     * Gets a local copy of the task's first output and gives it to callback on the UI thread. A
     * cached copy is used at once. An expired output with no cached copy gets an error toast.
     * Otherwise the file is downloaded into a new cache file, and the callback runs only if the
     * download succeeds.
     */
    public void withLocalFile(TranscodeTask task, FileCallback callback) {
        if (handleTaskStatus(task)) {
            return;
        }

        // get(0) cannot fail here, because handleTaskStatus returned false only when this list has
        // at least one entry.
        MediaMetadata oi = task.getMediaOutputs().get(0);

        // The cache is checked before the expiry flag, so an expired output can still be used if a
        // copy was kept locally.
        File cachedFile = CosStorageHelper.getCachedFile(activity.getApp(), oi.getPath());

        if (cachedFile != null) {
            // The cached file is also posted to the UI thread, so handlers behave the same whether
            // the file was cached or downloaded.
            activity.runOnSafeUiThread(() -> deliverFile(callback, cachedFile));
        } else if (oi.isExpired()) {
            activity.toastError(R.string.ywjygq);
        } else {
            // The remote path's last segment names the cache file and sets its MIME type:
            // "records/out.mp4" becomes "out.mp4".
            String output = oi.getPath();
            if (output.contains("/")) {
                output = output.substring(output.lastIndexOf("/") + 1);
            }
            String outputMimeType = FileUtils.getMimeType(output);

            activity.showProgressDialog(R.string.zzxz);
            File targetFile = PathUtils.createCacheFile(activity.getApp(), output, outputMimeType, null);
            CosStorageHelper.downloadFile(activity.getApp(), oi.getPath(), targetFile, new DownloadCallback() {
                @Override
                public void onStart(long total) {
                    activity.showProgressDialog(R.string.zzxz);
                }

                @Override
                public void onProgress(long current, long total) {
                    // Multiplying before dividing keeps integer precision: 5,000,000 of 20,000,000
                    // bytes gives 500,000,000 / 20,000,000 = 25, shown as "25%".
                    long pv = current * 100 / total;
                    activity.showProgressDialog(activity.getString(R.string.yxz, pv + "%"));
                }

                @Override
                public void onFailure(int code, String msg, File file) {
                    // The dialog is closed and one generic error toast is shown; the failure code
                    // and message are not displayed.
                    activity.hideProgressDialog();
                    activity.toastError(R.string.xzsb);
                }

                @Override
                public void onSuccess(File file) {
                    activity.hideProgressDialog();
                    // The download callback's own thread is not relied on: the handler is always
                    // posted through runOnSafeUiThread.
                    activity.runOnSafeUiThread(() -> deliverFile(callback, file));
                }
            });
        }
    }

    /**
     * The one place where each resolved file is handed to its action, for both cached and
     * downloaded files.
     */
    private static void deliverFile(FileCallback callback, File file) {
        callback.onFileReady(file);
    }

    /**
     * Returns true, after logging and a toast, only when FileUtils.notExists reports the file. No
     * other check is done here.
     */
    public boolean rejectIfInvalid(File file) {
        boolean rejected = FileUtils.notExists(file);
        if (rejected) {
            // Analytics is given the application object as its context.
            Analytics.getInstance().logEvent(activity.getApp(), "point_168");
            activity.toast(R.string.wjybqlhsc);
        }
        return rejected;
    }
}
