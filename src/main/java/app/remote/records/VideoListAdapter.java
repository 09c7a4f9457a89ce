/*
 * Binds a list of media records to rows (record details, section headers and ad slots) and turns
 * row buttons and menu picks into actions on each record's media. A record may be backed by a
 * local File, a MediaEntry, or both, and most actions prefer an existing File and fall back to the
 * entry. Editing actions follow one path: a run method checks availability and media type and
 * shows progress, then a background open method resolves a local File, hides progress and starts
 * an editor activity with the path as an extra. Saving to a folder goes through chooseRecordSource
 * and onRecordSourceChosen, which either saves into the remembered directory or stores pendingFile
 * and starts a folder picker. onPickedFiles then remembers the picked folder and saves
 * pendingFile, with saveFileWithDialog, writeFileTo and copyFileToUri doing the checks, conflict
 * prompt and background copy.
 */
package app.remote.records;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.garrolix.media.activity.XgmPlayerActivity;
import com.garrolix.vcompress.activity.CAspectRatioActivity;
import com.garrolix.vcompress.activity.CAudioMixActivity;
import com.garrolix.vcompress.activity.CAudioTracksActivity;
import com.garrolix.vcompress.activity.CBaseActivity;
import com.garrolix.vcompress.activity.CClipDurationActivity;
import com.garrolix.vcompress.activity.CCropViewActivity;
import com.garrolix.vcompress.activity.CFadeActivity;
import com.garrolix.vcompress.activity.CFlipActivity;
import com.garrolix.vcompress.activity.CMakeM3U8Activity;
import com.garrolix.vcompress.activity.CMd5ChangeActivity;
import com.garrolix.vcompress.activity.CMosaicActivity;
import com.garrolix.vcompress.activity.CRecordActivity;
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

import adapter.BaseListAdapter;
import analytics.Analytics;
import records.ExportRecord;
import storage.PathUtils;
import app.media.item.MediaEntry;
import app.media.StorageUtils;
import app.dialogs.InputDialog;
import app.store.RecordDao;
import app.transcode.TranscodeOptions;
import holder.ViewHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import helpers.ApkHelper;
import utils.ShareUtils;
import app.helper.StreamCopier;
import utils.UriUtils;

import utils.FileUtils;
import app.utils.IoUtils;
import utils.StringUtils;
import utils.ThreadUtils;
import utils.TimeFormatter;

/**
 * Adapter over TranscodeOptions records. It relies on the base adapter for context, items and the
 * view type passed to bind, and on the host activity for toasts, progress dialogs, ads and
 * app-wide state such as the save directory.
 */
public class VideoListAdapter extends BaseListAdapter<TranscodeOptions> {
    /**
     * File waiting to be saved while the folder picker is open. onRecordSourceChosen sets it and
     * saveCurrentFile reads it after onPickedFiles gets a folder. It keeps its last value after a
     * save, and stays null before the first pick.
     */
    private File pendingFile = null;
    /**
     * Kept as CBaseActivity, not only as a context, because the adapter calls its toast, alert,
     * progress, ad and getApp helpers; chooseRecordSource also checks whether it is a
     * CRecordActivity.
     */
    private CBaseActivity activity;

    public VideoListAdapter(CBaseActivity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * The list entries come from R.array.record_more, and the clicked position goes straight to
     * onMoreItemClick, so the array order must match that switch.
     */
    private void showRecordMenu(TranscodeOptions item) {
        new AlertDialog.Builder(activity).setItems(R.array.record_more, (dialog, which) -> onMoreItemClick(item, dialog, which))
                .setNegativeButton(R.string.qx, null).show();
    }

    /**
     * Maps the menu position to an action, from 0 to 24; any other index does nothing. For
     * example, position 3 goes to chooseRecordSource, which shows a dialog only when the host is a
     * CRecordActivity.
     */
    private void onMoreItemClick(TranscodeOptions item, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                runSaveToMedia(item);
                break;
            case 1:
                shareToApp(item);
                break;
            case 2:
                renameFile(item);
                break;
            case 3:
                chooseRecordSource(item);
                break;
            case 4:
                showFileInfo(item);
                break;
            case 5:
                showDeleteMenu(item);
                break;
            case 6:
                runWatermarkRemoveTask(item);
                break;
            case 7:
                runAudioTracks(item);
                break;
            case 8:
                runAspectRatio(item);
                break;
            case 9:
                runFlip(item);
                break;
            case 10:
                runRotation(item);
                break;
            case 11:
                runTempoTask(item);
                break;
            case 12:
                runReverse(item);
                break;
            case 13:
                runSplitTask(item);
                break;
            case 14:
                runMakeM3U8(item);
                break;
            case 15:
                runVideoToImage(item);
                break;
            case 16:
                runMosaic(item);
                break;
            case 17:
                runAudioMix(item);
                break;
            case 18:
                runVideoMergeTask(item);
                break;
            case 19:
                runFade(item);
                break;
            case 20:
                runSyncTask(item);
                break;
            case 21:
                runSubtitleTask(item);
                break;
            case 22:
                runVideoCoverTask(item);
                break;
            case 23:
                runMd5ChangeTask(item);
                break;
            case 24:
                runSttTask(item);
                break;
        }
    }

    /**
     * Handler for the row's watermark button; it goes through the same availability and media-type
     * checks as the menu actions before the add-watermark screen opens.
     */
    private void onWatermarkClick(TranscodeOptions item, View v) {
        runWatermarkAddTask(item);
    }

    /**
     * Opens the record in another app through ApkHelper.openWith. The analytics event is logged
     * before the availability check, so taps on missing records are counted too.
     */
    private void shareToApp(TranscodeOptions item) {
        Analytics.getInstance().logEvent(activity, "point_0011");

        // isUnavailable shows its own toast, so this method just returns.
        if (isUnavailable(item)) {
            return;
        }

        File file = item.getFile();
        MediaEntry entry = item.getEntry();

        // An existing local file wins. Otherwise the entry's uri is used; isUnavailable has
        // already confirmed that the entry is non-null and reloads when the file is missing.
        Uri uri;
        if (FileUtils.exists(file)) {
            uri = Uri.fromFile(file);
        } else {
            uri = entry.getUri();
        }

        if (UriUtils.isFileUri(uri)) {
            uri = FileProvider.getUriForFile(context, activity.getString(R.string.file_provider_authorities), new File(uri.getPath()));
        }

        try {
            // getFileName uses the File's name whenever a File object is set, even if it is gone
            // from disk, so the MIME type may come from that name while the uri came from the
            // entry.
            String fileName = getFileName(item);
            String extension = FileUtils.getSuffix(fileName);

            String mimeType = "*/*";
            if (FileUtils.VIDEO_EXTENSIONS.contains(extension)) {
                mimeType = "video/*";
                ApkHelper.openWith(activity, uri, mimeType);
            } else if (FileUtils.AUDIO_EXTENSIONS.contains(extension)) {
                mimeType = "audio/*";
                ApkHelper.openWith(activity, uri, mimeType);
            } else if (FileUtils.IMAGE_EXTENSIONS.contains(extension)) {
                mimeType = "image/*";
                ApkHelper.openWith(activity, uri, mimeType);
            } else if (StringUtils.isNotEmpty(extension) && extension.trim().toLowerCase().endsWith(".zip")) {
                mimeType = "application/zip";
                ApkHelper.openWith(activity, uri, mimeType);
            } else {
                ApkHelper.openWith(activity, uri, mimeType);
            }
            // The interstitial is queued for the next resume of the activity, that is, after the
            // user comes back from the other app. An exception from openWith is printed and
            // skipped, so no ad is queued in that case.
            activity.showInterstitialNextResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler for the row's convert button; it starts the transcode flow for this record.
     */
    private void onConvertClick(TranscodeOptions item, View v) {
        runTranscodeTask(item);
    }

    /**
     * Renames the record's media while keeping its extension, then saves the record and refreshes
     * the list.
     */
    private void renameFile(final TranscodeOptions item) {
        Analytics.getInstance().logEvent(activity, "point_0012");

        if (isUnavailable(item)) {
            return;
        }

        final File file = item.getFile();
        final MediaEntry entry = item.getEntry();

        // The name shown in the dialog comes from the local file if it exists, otherwise from the
        // entry's display name.
        final String fileName;
        if (FileUtils.exists(file)) {
            fileName = file.getName();
        } else {
            fileName = entry.getDisplayName();
        }

        final String extension = FileUtils.getSuffix(fileName);
        // The text before the last dot fills the dialog, for example "a.b.mp4" gives "a.b". A name
        // without a dot is shown whole.
        int dotIndex = fileName.lastIndexOf(".");
        String nameWithoutExtension = dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName;

        // The typed text is joined to the suffix from getSuffix as is, so the user edits only the
        // base name.
        InputDialog.showWithInitialText(activity, R.string.gm, nameWithoutExtension, new InputDialog.InputListener() {
            @Override
            public void onConfirm(String newText) {
                boolean isRenameSuccess = false;
                // When an entry exists it is the one renamed, even if a local file also exists;
                // the File branch runs only for records without an entry.
                if (entry != null) {
                    isRenameSuccess = entry.rename(activity, newText + extension);
                    if (isRenameSuccess) {
                        item.setEntry(entry);
                    }
                } else if (FileUtils.exists(file)) {
                    // The new file stays in the same parent directory. renameTo reports failure by
                    // returning false rather than throwing, and that leads to the failure toast.
                    File newFile = new File(file.getParentFile().getAbsolutePath() + File.separator + newText + extension);
                    isRenameSuccess = file.renameTo(newFile);
                    if (isRenameSuccess) {
                        item.setFile(newFile);
                    }
                }

                if (isRenameSuccess) {
                    // The database row is updated only after a successful rename, so the stored
                    // record matches the new name or path.
                    RecordDao recordDao = new RecordDao(activity.getApp(), activity.getApp().getDatabase());
                    recordDao.update(item);

                    activity.toast(R.string.czcg);
                } else {
                    activity.toast(R.string.czsb);
                }

                // The list is refreshed on both outcomes so the row shows the current name.
                notifyDataSetChanged();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Handler for the row's "more" button, which opens the long action menu.
     */
    private void onMoreClick(TranscodeOptions item, View v) {
        showRecordMenu(item);
    }

    /**
     * Handler for the row's send button, which shares through the system share sheet rather than
     * an open-with chooser.
     */
    private void onSendClick(TranscodeOptions item, View v) {
        shareFile(item);
    }

    /**
     * Handler for the row's play button.
     */
    private void onPlayClick(TranscodeOptions item, View v) {
        playVideo(item);
    }

    /**
     * Shows where the record is stored in an alert, after the same analytics and availability
     * steps as the other menu actions.
     */
    private void showFileInfo(TranscodeOptions item) {
        Analytics.getInstance().logEvent(activity, "point_0013");

        if (isUnavailable(item)) {
            return;
        }

        // For a local file this is its absolute path; otherwise it is the entry's uri string,
        // which may contain percent escapes.
        String path;
        File file = item.getFile();
        if (FileUtils.exists(file)) {
            path = file.getAbsolutePath();
        } else {
            path = item.getEntry().getUri().toString();
        }
        // Decoding comes first, so an escape such as "%20" becomes a space, then StorageUtils
        // turns the path into its display form for the alert.
        path = StringUtils.urlDecode(path, "UTF-8");
        path = StorageUtils.toDisplayPath(activity, path);
        activity.alert(activity.getString(R.string.bclj), path, activity.getString(R.string.qd));
    }

    /**
     * Copies a local file into a writable folder. The checks run in order, and each failure shows
     * its own toast and returns; the derived name and MIME type are then used to create the target
     * or to ask about an existing one. It is static so it can be called with any CBaseActivity.
     */
    public static void saveFileWithDialog(CBaseActivity activity, File file, DocumentFile directory) {
        if (file == null) {
            activity.toastError(R.string.fzwjbnwk);
            return;
        } else if (!FileUtils.exists(file)) {
            activity.toastError(R.string.wjbcz);
            return;
        } else if (directory == null) {
            activity.toastError(R.string.fzwjbnwk);
            return;
        } else if (!directory.exists()) {
            activity.toast(R.string.wjjybqlhsc);
            return;
        } else if (!directory.isDirectory()) {
            activity.toastError(R.string.nxzdbswjjwffz);
            return;
        } else if (!directory.canWrite()) {
            activity.toastError(R.string.wjjmyxrqxwffz);
            return;
        }

        String fileName = file.getName();
        String fileMime = FileUtils.getMimeType(file);

        // A name with a dot keeps the text from the last dot, for example "clip.mp4" gives ".mp4".
        // A name without one gets an extension from its MIME type, which is appended after a dot;
        // if both are empty the save stops with an error toast.
        String extension = null;
        if (fileName.contains(".")) {
            extension = fileName.substring(fileName.lastIndexOf("."));
        } else {
            if (StringUtils.isNotEmpty(fileMime)) {
                extension = FileUtils.getExtensionFromMimeType(fileMime);
            }
            if (StringUtils.isNotEmpty(extension)) {
                fileName = fileName + "." + extension;
            }
        }

        if (StringUtils.isEmpty(extension)) {
            activity.toastError(R.string.wfsbwjlx);
            return;
        }

        // Without a MIME type from the file, it is looked up from the name, which may now include
        // the appended extension.
        if (StringUtils.isEmpty(fileMime)) {
            fileMime = FileUtils.getMimeType(fileName);
        }

        final String finalName = fileName;
        final String finalMime = fileMime;
        // findFile looks for a child with exactly this display name; a match turns the save into a
        // choice between keeping both files and overwriting.
        final DocumentFile fileCurrent = directory.findFile(finalName);
        if (fileCurrent != null && fileCurrent.exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.lib_plugins_wxts);
            builder.setMessage(R.string.wjfgts);
            // This button asks the folder for a new file with the same name and MIME type, leaving
            // the name clash to the document provider. A null result ends the save with no
            // message.
            builder.setPositiveButton(R.string.bllz, (dialogInterface, i) -> {
                DocumentFile fileSaveTo = directory.createFile(finalMime, finalName);
                if (fileSaveTo != null) {
                    writeFileTo(activity, file, fileSaveTo);
                }
            });
            // This button writes over the existing document in place; the neutral button only
            // closes the dialog.
            builder.setNegativeButton(R.string.zjth, (dialogInterface, i) -> writeFileTo(activity, file, fileCurrent));
            builder.setNeutralButton(R.string.qx, null);
            builder.create().show();
        } else {
            // createFile can return null; then a file that already has this name is looked up and
            // reused as the target.
            DocumentFile fileSaveTo = directory.createFile(finalMime, finalName);
            if (fileSaveTo == null) {
                fileSaveTo = directory.findFile(finalName);
            }
            if (fileSaveTo != null) {
                writeFileTo(activity, file, fileSaveTo);
            }
        }
    }

    /**
     * Checks the source file and the target document, then shows progress and copies in the
     * background. The target must already exist, must not be a directory and must be writable, so
     * callers create or find it first.
     */
    public static void writeFileTo(CBaseActivity activity, File file, final DocumentFile fileUri) {
        if (file == null) {
            activity.toastError(R.string.fzwjbnwk);
            return;
        } else if (!FileUtils.exists(file)) {
            activity.toastError(R.string.wjbcz);
            return;
        } else if (fileUri == null) {
            activity.toastError(R.string.fzwjbnwk);
            return;
        } else if (!fileUri.exists()) {
            activity.toast(R.string.wjbcz);
            return;
        } else if (fileUri.isDirectory()) {
            activity.toastError(R.string.wjcjsb);
            return;
        } else if (!fileUri.canWrite()) {
            activity.toastError(R.string.qxbzwfxrwj);
            return;
        }

        // Progress is shown on the calling thread before the copy starts; copyFileToUri updates
        // its text and hides it when the copy ends.
        activity.showProgressDialog(R.string.zzfz);

        ThreadUtils.runInBackground(() -> copyFileToUri(file, activity, fileUri));
    }

    /**
     * Shares the record through ShareUtils. An existing local file is always wrapped in a
     * FileProvider uri; otherwise the entry's uri is passed on unchanged.
     */
    private void shareFile(TranscodeOptions item) {
        Analytics.getInstance().logEvent(activity, "point_0009");

        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        File file = item.getFile();
        MediaEntry entry = item.getEntry();

        Uri uri;
        if (FileUtils.exists(file)) {
            uri = FileProvider.getUriForFile(context, activity.getString(R.string.file_provider_authorities), file);
        } else {
            uri = entry.getUri();
        }

        // Only the video, audio, image and zip checks lead to a share; another extension shares
        // nothing, but the interstitial is still queued.
        String extension = FileUtils.getSuffix(fileName);
        if (FileUtils.VIDEO_EXTENSIONS.contains(extension)) {
            ShareUtils.share(activity, uri, "video/*");
        } else if (FileUtils.AUDIO_EXTENSIONS.contains(extension)) {
            ShareUtils.share(activity, uri, "audio/*");
        } else if (FileUtils.IMAGE_EXTENSIONS.contains(extension)) {
            ShareUtils.share(activity, uri, "image/*");
        } else if (StringUtils.isNotEmpty(extension) && extension.trim().toLowerCase().endsWith(".zip")) {
            ShareUtils.share(activity, uri, "application/zip");
        }
        activity.showInterstitialNextResume();
    }

    /**
     * Saves the record to the device's media store. Progress is shown here, and saveToMedia hides
     * it on the background thread.
     */
    private void runSaveToMedia(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> saveToMedia(item));
    }

    /**
     * The run methods below all follow these steps: return if the record is unavailable, reject
     * names that are neither video nor audio with an error toast, show progress, then run the
     * matching open method in the background. This one leads to the video-to-image screen.
     */
    private void runVideoToImage(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openVideoToImage(item));
    }

    /**
     * The open methods below all resolve the input the same way. The local file is used if it
     * exists, otherwise the entry is turned into a local File by PathUtils.toLocalFile, which is
     * why this runs off the UI thread.
     */
    private void openVideoToImage(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        // Progress is hidden before the result is checked, so a failed resolve just closes the
        // dialog without a message.
        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }
        String inFilePath = file.getAbsolutePath();
        Intent intent = new Intent(activity, CVideoToImageActivity.class);
        // The editor screen reads the input path from the "KVFP" extra, which most of the screens
        // started here share.
        intent.putExtra("KVFP", inFilePath);
        activity.startActivity(intent);
    }

    /**
     * Leads to the aspect-ratio screen after the usual checks.
     */
    private void runAspectRatio(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openAspectRatio(item));
    }

    /**
     * Resolves a local file and starts the aspect-ratio screen with its path under "KVFP".
     */
    private void openAspectRatio(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }
        String inFilePath = file.getAbsolutePath();
        Intent intent = new Intent(activity, CAspectRatioActivity.class);
        intent.putExtra("KVFP", inFilePath);
        activity.startActivity(intent);
    }

    /**
     * Leads to the split screen through openSplit.
     */
    private void runSplitTask(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openSplit(item));
    }

    /**
     * Leads to the audio-mix screen through openAudioMix.
     */
    private void runAudioMix(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openAudioMix(item));
    }

    /**
     * Resolves a local file and starts the audio-mix screen with its path under "KVFP".
     */
    private void openAudioMix(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }
        String inFilePath = file.getAbsolutePath();
        Intent intent = new Intent(activity, CAudioMixActivity.class);
        intent.putExtra("KVFP", inFilePath);
        activity.startActivity(intent);
    }

    /**
     * Leads to the speech-to-text screen through openStt, which uses a different extra key from
     * most screens.
     */
    private void runSttTask(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openStt(item));
    }

    /**
     * Leads to the audio-tracks screen through openAudioTracks.
     */
    private void runAudioTracks(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openAudioTracks(item));
    }

    /**
     * Resolves a local file and starts the audio-tracks screen with its path under "KVFP".
     */
    private void openAudioTracks(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }
        String inFilePath = file.getAbsolutePath();
        Intent intent = new Intent(activity, CAudioTracksActivity.class);

        intent.putExtra("KVFP", inFilePath);
        activity.startActivity(intent);
    }

    /**
     * Leads to the subtitle screen through openSubtitle.
     */
    private void runSubtitleTask(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openSubtitle(item));
    }

    /**
     * Offers save destinations, but only when the host is a CRecordActivity, because the picker
     * flow calls its startFilePicker.
     */
    private void chooseRecordSource(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        if (activity instanceof CRecordActivity) {
            String[] items;

            // Without a remembered folder the list is [pick a folder, cancel]; with one it is [use
            // the remembered folder, pick a folder, cancel]. onRecordSourceChosen reads
            // getSaveDirectory again to read the index the same way, so the two must agree.
            if (activity.getApp().getSaveDirectory() == null) {
                items = new String[2];
                items[0] = context.getString(R.string.xygwjj);
                items[1] = context.getString(R.string.qx);
            } else {
                items = new String[3];
                items[0] = context.getString(R.string.syggdwjj);
                items[1] = context.getString(R.string.xygwjj);
                items[2] = context.getString(R.string.qx);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.fzdnl);
            builder.setItems(items, (dialog, which) -> onRecordSourceChosen(item, dialog, which));
            builder.create().show();
        }
    }

    /**
     * Leads to the crop screen; it is reached from the row's crop button, not from the menu.
     */
    private void runCrop(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openCropView(item));
    }

    /**
     * Resolves a local file and starts the crop screen with its path under "KVFP".
     */
    private void openCropView(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        Intent intent = new Intent(activity, CCropViewActivity.class);
        intent.putExtra("KVFP", file.getAbsolutePath());
        activity.startActivity(intent);
    }

    /**
     * Leads to the sync screen through openSync.
     */
    private void runSyncTask(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openSync(item));
    }

    /**
     * Resolves a local file and starts the sync screen with its path under "KVFP".
     */
    private void openSync(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        String inFilePath = file.getAbsolutePath();
        Intent intent = new Intent(activity, CSyncActivity.class);
        intent.putExtra("KVFP", inFilePath);
        activity.startActivity(intent);
    }

    /**
     * Resolves a local file and starts the clip-duration screen with its path under "KVFP";
     * runClipDuration calls it in the background.
     */
    private void openClipDuration(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }
        Intent intent = new Intent(activity, CClipDurationActivity.class);
        intent.putExtra("KVFP", file.getAbsolutePath());
        activity.startActivity(intent);
    }

    /**
     * Leads to the tempo screen through openTempo.
     */
    private void runTempoTask(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openTempo(item));
    }

    /**
     * Handler for the row's cut button, which starts the clip-duration flow.
     */
    private void onCutClick(TranscodeOptions item, View view) {
        runClipDuration(item);
    }

    /**
     * Leads to the mosaic screen through openMosaic.
     */
    private void runMosaic(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openMosaic(item));
    }

    /**
     * Plays the record in the built-in player after the analytics event, the availability check
     * and the media-type check.
     */
    private void playVideo(TranscodeOptions item) {
        Analytics.getInstance().logEvent(activity, "point_0010");

        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> playInPlayer(item));
    }

    /**
     * Opens the built-in player. When a player is started, the progress dialog is hidden only after
     * it has been started and the interstitial scheduled.
     */
    private void playInPlayer(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        // This failure path has to hide progress itself, because on success the dialog is hidden
        // only at the end.
        if (file == null || !file.exists()) {
            activity.hideProgressDialog();
            return;
        }

        String name = file.getName();
        String path = file.getAbsolutePath();

        XgmPlayerActivity.startWithSourceAndTitle(activity, path, name);
        activity.showInterstitialNextResume();
        activity.hideProgressDialog();
    }

    /**
     * View types: 0 is a record row, 1 is a header showing getTitle, 2 is an ad slot. The types
     * come from the base adapter.
     */
    @Override
    public void bind(ViewHolder holder, final TranscodeOptions item, int position, int type) {
        // The cases read the item differently: type 0 uses the media fields, type 1 only getTitle,
        // and type 2 ignores the item and fills the row's root view with an ad.
        switch (type) {
            case 0:
                TextView tvDuration = holder.getView(R.id.tv_duration);
                TextView tvCreated = holder.getView(R.id.tv_created);
                TextView tvVideoInfo = holder.getView(R.id.tv_vinfo);
                TextView tvAudioInfo = holder.getView(R.id.tv_ainfo);
                View btnCut = holder.getView(R.id.btn_cut);
                View btnCrop = holder.getView(R.id.btn_crop);
                View btnWatermark = holder.getView(R.id.btn_watermark);
                View btnSend = holder.getView(R.id.btn_send);
                View btnPlay = holder.getView(R.id.btn_play);
                View btnMore = holder.getView(R.id.btn_more);
                View divider = holder.getView(R.id.v_divider);
                View llBtns = holder.getView(R.id.ll_btns);
                TextView tvFormat = holder.getView(R.id.tv_format);
                TextView tvName = holder.getView(R.id.tv_name);
                TextView tvSize = holder.getView(R.id.tv_size);
                TextView tvArrow = holder.getView(R.id.itv_arrow);
                View btnCovert = holder.getView(R.id.btn_covert);

                // Listeners are set again on every bind because row views are reused, and each
                // lambda must capture the item now bound.
                btnCut.setOnClickListener(v -> onCutClick(item, v));
                btnCrop.setOnClickListener(v -> onCropClick(item, v));
                btnWatermark.setOnClickListener(v -> onWatermarkClick(item, v));
                btnCovert.setOnClickListener(v -> onConvertClick(item, v));
                btnMore.setOnClickListener(v -> onMoreClick(item, v));
                btnSend.setOnClickListener(v -> onSendClick(item, v));
                btnPlay.setOnClickListener(v -> onPlayClick(item, v));

                // isExpanded controls the divider, the button row and the arrow glyph together.
                divider.setVisibility(item.isExpanded() ? View.VISIBLE : View.GONE);
                // The same flag also chooses the arrow glyph further down, so the three views
                // change together.
                llBtns.setVisibility(item.isExpanded() ? View.VISIBLE : View.GONE);

                File file = item.getFile();
                MediaEntry entry = item.getEntry();

                // A record with neither an existing file nor an entry that reloads shows this
                // bracketed placeholder with size 0.
                String name = "[" + context.getString(R.string.ysc) + "]";
                long fileSize = 0;
                if (FileUtils.exists(file)) {
                    name = file.getName();
                    fileSize = file.length();
                } else if (entry != null && entry.reload(activity)) {
                    name = entry.getDisplayName();
                    fileSize = entry.getSize();
                }

                // The color is looked up by the upper-cased, trimmed extension, then under the ""
                // key as a default, and finally set to 0, which is a transparent background.
                String format = FileUtils.getExtension(name);
                Integer color = PathUtils.FORMAT_COLORS.get(format.toUpperCase().trim());
                if (color == null) {
                    color = PathUtils.FORMAT_COLORS.get("");
                }
                if (color == null) {
                    color = 0;
                }

                tvFormat.setText(format);
                tvFormat.setBackgroundColor(color);
                tvName.setText(name);
                tvSize.setText(FileUtils.formatSize(fileSize));
                tvArrow.setText(item.isExpanded() ? R.string.ion_ios_arrow_dropup : R.string.ion_ios_arrow_dropdown);

                // Each unknown video field shows the bracketed placeholder. Bitrates are divided
                // by 1000 as integers, so 1500000 shows "1500 kbps" and 999 shows "0 kbps"; a
                // 29.97003 frame rate shows "29.97".
                String vcodec = "<" + activity.getString(R.string.xttj) + ">";
                String vwidth = "<" + activity.getString(R.string.xttj) + ">";
                String vheight = "<" + activity.getString(R.string.xttj) + ">";
                String vframerate = "<" + activity.getString(R.string.xttj) + ">";
                String vbitrate = "<" + activity.getString(R.string.xttj) + ">";
                tvVideoInfo.setText((StringUtils.isNotBlank(item.getVideoCodec()) ? item.getVideoCodec() : vcodec)
                        + ", " + (item.getWidth() > 0 ? (item.getWidth() + "") : vwidth)
                        + "x" + (item.getHeight() > 0 ? (item.getHeight() + "") : vheight)
                        + ", " + (item.getFrameRate() > 0 ? (StringUtils.format("%.2f", item.getFrameRate())) : vframerate)
                        + "fps, " + (item.getVideoBitrate() > 0 ? ((item.getVideoBitrate() / 1000) + "") : vbitrate)
                        + " kbps");

                // The audio line works the same way; a sample rate of 44100 shows "44100 HZ",
                // while the channel layout text comes from Format with no placeholder.
                String acodec = "<" + activity.getString(R.string.xttj) + ">";
                String asamplerate = "<" + activity.getString(R.string.xttj) + ">";
                String abitrate = "<" + activity.getString(R.string.xttj) + ">";
                tvAudioInfo.setText((StringUtils.isNotBlank(item.getAudioCodec()) ? item.getAudioCodec() : acodec)
                        + ", " + (item.getSampleRate() > 0 ? (item.getSampleRate() + "") : asamplerate)
                        + " HZ, " + (item.getAudioBitrate() > 0 ? ((item.getAudioBitrate() / 1000) + "") : abitrate)
                        + "kbps, " + Format.getChannelLayoutString(activity, item.getChannelLayout()));

                tvDuration.setText(TimeFormatter.formatTime(item.getDuration()));
                // Only the time of day is shown from the create timestamp, and the date is
                // dropped.
                tvCreated.setText(StringUtils.formatDate(new Date(item.getCreateTime()), "HH:mm:ss"));
                // The send and play buttons are set visible each time, so a reused row never keeps
                // a hidden state for them.
                btnSend.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.VISIBLE);
                break;
            case 1:
                holder.setText(R.id.tv_title, item.getTitle());
                break;
            case 2:
                // The container is emptied first, so a reused ad row does not stack a new ad on
                // top of the old one.
                ViewGroup adContainer = (ViewGroup) holder.getItemView();
                adContainer.removeAllViews();
                activity.showFlowAd(adContainer);
                break;
        }
    }

    /**
     * Handler for the row's crop button.
     */
    private void onCropClick(TranscodeOptions item, View view) {
        runCrop(item);
    }

    /**
     * Position 0 deletes the record, the local file and, if it still reloads, the media entry.
     * Position 1 removes only the record and leaves the media alone. Any other position changes
     * nothing but still refreshes the list.
     */
    private void onDeleteChoice(TranscodeOptions item, DialogInterface dialog, int which) {
        RecordDao recordDao = new RecordDao(activity.getApp(), activity.getApp().getDatabase());
        if (which == 0) {
            recordDao.delete(item);
            File file = item.getFile();
            if (file != null && file.exists()) {
                file.delete();
            }
            MediaEntry entry = item.getEntry();
            if (entry != null) {
                if (entry.reload(activity)) {
                    entry.clear(activity);
                }
            }
            // The item is removed from the adapter's list too, since the database delete alone
            // would not update the rows shown.
            items.remove(item);
            activity.toast(R.string.ysc);
        } else if (which == 1) {
            recordDao.delete(item);
            items.remove(item);
            activity.toast(R.string.ysc);
        }
        notifyDataSetChanged();
    }

    /**
     * The delete_items order must match the indices handled in onDeleteChoice.
     */
    private void showDeleteMenu(TranscodeOptions item) {
        new AlertDialog.Builder(activity).setItems(R.array.delete_items, (dialog, which) -> onDeleteChoice(item, dialog, which)).show();
    }

    // With a remembered save directory the list has an extra first entry for it
    private void onRecordSourceChosen(TranscodeOptions item, DialogInterface dialog, int which) {
        // Unlike the open methods, this resolves the local file on the dialog's thread; the result
        // is used only by the two save paths below.
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        if (activity.getApp().getSaveDirectory() == null) {
            if (which == 0) {
                // The file is stored before the picker opens, because the result comes back later
                // in onPickedFiles; request code 1 is the one that method handles.
                pendingFile = file;
                ((CRecordActivity) activity).startFilePicker(1);
            }
        } else {
            // Index 0 saves straight into the remembered folder, index 1 picks a new one, and the
            // last index, cancel, does nothing.
            if (which == 0) {
                saveFileWithDialog(activity, file, activity.getApp().getSaveDirectory());
            } else if (which == 1) {
                pendingFile = file;
                ((CRecordActivity) activity).startFilePicker(1);
            }
        }
    }

    /**
     * Leads to the reverse screen through openReverse.
     */
    private void runReverse(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openReverse(item));
    }

    /**
     * Leads to the add-watermark screen through openWatermarkAdd.
     */
    private void runWatermarkAddTask(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openWatermarkAdd(item));
    }

    /**
     * Leads to the MD5-change screen through openMd5Change, which passes its path under "KSFP".
     */
    private void runMd5ChangeTask(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openMd5Change(item));
    }

    /**
     * Leads to the flip screen through openFlip.
     */
    private void runFlip(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openFlip(item));
    }

    /**
     * Resolves a local file and starts the flip screen with its path under "KVFP".
     */
    private void openFlip(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        String inFilePath = file.getAbsolutePath();

        Intent intent = new Intent(activity, CFlipActivity.class);
        intent.putExtra("KVFP", inFilePath);
        activity.startActivity(intent);
    }

    /**
     * Saves the file stored by onRecordSourceChosen; if pendingFile is still null,
     * saveFileWithDialog shows its error toast.
     */
    private void saveCurrentFile(DocumentFile directory) {
        saveFileWithDialog(activity, pendingFile, directory);
    }

    /**
     * Leads to the M3U8 screen through openMakeM3U8.
     */
    private void runMakeM3U8(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openMakeM3U8(item));
    }

    /**
     * Resolves a local file and starts the M3U8 screen with its path under "KVFP".
     */
    private void openMakeM3U8(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        String inFilePath = file.getAbsolutePath();

        Intent intent = new Intent(activity, CMakeM3U8Activity.class);
        intent.putExtra("KVFP", inFilePath);
        activity.startActivity(intent);
    }

    private void openMd5Change(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        String inFilePath = file.getAbsolutePath();

        Intent intent = new Intent(activity, CMd5ChangeActivity.class);

        // This screen reads its input path from "KSFP", not "KVFP".
        intent.putExtra("KSFP", inFilePath);
        activity.startActivity(intent);
    }

    /**
     * Leads to the merge screen through openVideoMerge.
     */
    private void runVideoMergeTask(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openVideoMerge(item));
    }

    /**
     * Resolves a local file and starts the add-watermark screen with its path under "KVFP".
     */
    private void openWatermarkAdd(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        Intent intent = new Intent(activity, CWatermarkAddActivity.class);
        intent.putExtra("KVFP", file.getAbsolutePath());
        activity.startActivity(intent);
    }

    /**
     * Resolves a local file and starts the cover screen with its path under "KVFP".
     */
    private void openVideoCover(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        String inFilePath = file.getAbsolutePath();

        Intent intent = new Intent(activity, CVideoCoverActivity.class);
        intent.putExtra("KVFP", inFilePath);
        activity.startActivity(intent);
    }

    /**
     * Resolves a local file and starts the reverse screen with its path under "KVFP".
     */
    private void openReverse(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        String inFilePath = file.getAbsolutePath();

        Intent intent = new Intent(activity, CReverseActivity.class);
        intent.putExtra("KVFP", inFilePath);
        activity.startActivity(intent);
    }

    /**
     * Resolves a local file and starts the subtitle screen with its path under "KVFP".
     */
    private void openSubtitle(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        String inFilePath = file.getAbsolutePath();
        Intent intent = new Intent(activity, CSubtitleActivity.class);
        intent.putExtra("KVFP", inFilePath);
        activity.startActivity(intent);
    }

    private void openTranscode(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        String inFilePath = file.getAbsolutePath();

        Intent intent = new Intent(activity, CTranscodeActivity.class);
        // The transcode screen takes an array of paths under "KSFPS", so the single input is
        // wrapped in a one-element array.
        intent.putExtra("KSFPS", new String[]{inFilePath});
        activity.startActivity(intent);
    }

    /**
     * Resolves a local file and starts the split screen with its path under "KVFP".
     */
    private void openSplit(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        String inFilePath = file.getAbsolutePath();

        Intent intent = new Intent(activity, CSplitActivity.class);
        intent.putExtra("KVFP", inFilePath);
        activity.startActivity(intent);
    }

    private void openStt(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        String inFilePath = file.getAbsolutePath();

        Intent intent = new Intent(activity, CSTTActivity.class);
        // Like the MD5 screen, speech-to-text reads its single path from "KSFP".
        intent.putExtra("KSFP", inFilePath);
        activity.startActivity(intent);
    }

    /**
     * Leads to the fade screen through openFade.
     */
    private void runFade(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openFade(item));
    }

    /**
     * Resolves a local file and starts the fade screen with its path under "KVFP".
     */
    private void openFade(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        String inFilePath = file.getAbsolutePath();

        Intent intent = new Intent(activity, CFadeActivity.class);
        intent.putExtra("KVFP", inFilePath);
        activity.startActivity(intent);
    }

    /**
     * Runs on a background thread. It resolves a local file, asks ApkHelper to save it to the
     * gallery, and shows a success toast and queues an ad only when a uri comes back.
     */
    private void saveToMedia(TranscodeOptions item) {
        try {
            File file = item.getFile();
            if (FileUtils.notExists(file)) {
                file = PathUtils.toLocalFile(context, item.getEntry());
            }

            Uri uri = ApkHelper.saveToGallery(activity.getApp(), file);
            if (uri != null) {
                // Audio names get one success message and every other file gets the other, chosen
                // by the file name.
                if (FileUtils.isAudio(file.getName())) {
                    activity.toastSuccess(R.string.ybcddmtk);
                } else {
                    activity.toastSuccess(R.string.ybcdxc);
                }
                activity.showInterstitialNextResume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This sits outside the try, so the progress shown by runSaveToMedia is hidden after
        // success, a null uri or an exception alike.
        activity.hideProgressDialog();
    }

    /**
     * Leads to the rotation screen through openRotation.
     */
    private void runRotation(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openRotation(item));
    }

    /**
     * Resolves a local file and starts the rotation screen with its path under "KVFP".
     */
    private void openRotation(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        String inFilePath = file.getAbsolutePath();
        Intent intent = new Intent(activity, CRotationActivity.class);
        intent.putExtra("KVFP", inFilePath);
        activity.startActivity(intent);
    }

    /**
     * Resolves a local file and starts the mosaic screen with its path under "KVFP".
     */
    private void openMosaic(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        String inFilePath = file.getAbsolutePath();
        Intent intent = new Intent(activity, CMosaicActivity.class);
        intent.putExtra("KVFP", inFilePath);
        activity.startActivity(intent);
    }

    /**
     * Resolves a local file and starts the merge screen with its path under "KVFP".
     */
    private void openVideoMerge(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        String inFilePath = file.getAbsolutePath();
        Intent intent = new Intent(activity, CVideoMergeActivity.class);
        intent.putExtra("KVFP", inFilePath);
        activity.startActivity(intent);
    }

    /**
     * Leads to the clip-duration screen through openClipDuration; the row's cut button calls it.
     */
    private void runClipDuration(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openClipDuration(item));
    }

    /**
     * Leads to the transcode screen through openTranscode; the row's convert button calls it.
     */
    private void runTranscodeTask(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openTranscode(item));
    }

    /**
     * Leads to the cover screen through openVideoCover.
     */
    private void runVideoCoverTask(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openVideoCover(item));
    }

    /**
     * Resolves a local file and starts the tempo screen with its path under "KVFP".
     */
    private void openTempo(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        String inFilePath = file.getAbsolutePath();
        Intent intent = new Intent(activity, CTempoActivity.class);
        intent.putExtra("KVFP", inFilePath);
        activity.startActivity(intent);
    }

    /**
     * Leads to the watermark-removal screen through openWatermarkRemove.
     */
    private void runWatermarkRemoveTask(TranscodeOptions item) {
        if (isUnavailable(item)) {
            return;
        }

        String fileName = getFileName(item);
        if (!(FileUtils.isVideo(fileName) || FileUtils.isAudio(fileName))) {
            activity.toastError(R.string.bzcdwjgs);
            return;
        }

        activity.showProgressDialog();
        ThreadUtils.runInBackground(() -> openWatermarkRemove(item));
    }

    /**
     * Resolves a local file and starts the watermark-removal screen with its path under "KVFP".
     */
    private void openWatermarkRemove(TranscodeOptions item) {
        File file = item.getFile();
        if (FileUtils.notExists(file)) {
            file = PathUtils.toLocalFile(context, item.getEntry());
        }

        activity.hideProgressDialog();

        if (file == null || !file.exists()) {
            return;
        }

        String inFilePath = file.getAbsolutePath();
        Intent intent = new Intent(activity, CWatermarkRemoveActivity.class);
        intent.putExtra("KVFP", inFilePath);
        activity.startActivity(intent);
    }

    /**
     * Handles a picker result. It ignores failures, missing permission and empty lists, and only
     * the first uri is used; uris must be non-null, since its size is read first.
     */
    public void onPickedFiles(int requestCode, boolean success, boolean haspermission, final List<Uri> uris) {
        if (!success || !haspermission || uris.size() <= 0) {
            return;
        }

        Uri uri = uris.get(0);
        // Request code 1 matches the startFilePicker(1) calls in onRecordSourceChosen; other codes
        // are ignored.
        if (requestCode == 1) {
            DocumentFile directoryAction = null;
            if (UriUtils.isFileUri(uri)) {
                File directoryFile = new File(uri.getPath());
                directoryAction = DocumentFile.fromFile(directoryFile);
            } else {
                directoryAction = DocumentFile.fromTreeUri(context, uri);
            }

            if (directoryAction != null) {
                // The folder is remembered in the app before saving, so the next
                // chooseRecordSource offers it as the first entry.
                activity.getApp().setSaveDirectory(directoryAction);
                final DocumentFile directory = directoryAction;
                // The save runs on the UI thread because saveFileWithDialog may show a conflict
                // dialog.
                activity.runOnSafeUiThread(() -> saveCurrentFile(directory));
            }
        }
    }

    /**
     * Runs on a background thread started by writeFileTo. It copies the bytes into the document's
     * output stream, closes both streams, then reports the result and hides progress.
     */
    private static void copyFileToUri(File file, CBaseActivity activity, final DocumentFile fileUri) {
        boolean success = false;
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(file);
            out = activity.getContentResolver().openOutputStream(fileUri.getUri());
            success = StreamCopier.copy(in, out, new StreamCopier.CopyListener<InputStream, OutputStream>() {
                @Override
                public void onStart(InputStream in, OutputStream out) {

                }

                @Override
                public void onFinish(boolean success, InputStream in, OutputStream out) {

                }

                @Override
                public void onProgress(InputStream in, OutputStream out, long len, long size) {
                    // len times 100 is computed in long before dividing, so large files do not
                    // overflow; for example 5,000,000 of 20,000,000 bytes gives 25 and the tip
                    // ends with "25%".
                    int progress = (int) (len * 100 / size);
                    String progressTip = StringUtils.format("%s %d%%", activity.getString(R.string.zzfz), progress);
                    activity.showProgressDialog(progressTip);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed before the result is reported; closeQuietly is also given a
            // null stream if opening failed.
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }

        // The failure title and message are the defaults and are replaced only when StreamCopier
        // reports success; an exception leaves success false.
        int titleResId = R.string.cw;
        int messageResId = R.string.wjfzsb;

        if (success) {
            titleResId = R.string.czcg;
            messageResId = R.string.wjfzcg;
        } else {
            // drop the partially written target
            if (fileUri.exists()) {
                fileUri.delete();
            }
        }

        // The alert comes first, then the queued ad, then progress is hidden, on both success and
        // failure.
        activity.alert(titleResId, messageResId, R.string.qd);
        activity.showInterstitialNextResume();
        activity.hideProgressDialog();
    }

    /**
     * Accepts any ExportRecord and returns "" for a null record or one with neither a file nor an
     * entry, so callers can pass the result to the FileUtils checks without null checks. The
     * File's name wins whenever the File is set, even if it is gone from disk.
     */
    public static String getFileName(ExportRecord file) {
        if (file == null) {
            return "";
        }

        if (file.getFile() != null) {
            return file.getFile().getName();
        } else if (file.getEntry() != null) {
            return file.getEntry().getDisplayName();
        } else {
            return "";
        }
    }

    // Unavailable when the local file is gone and no readable media entry backs it
    public boolean isUnavailable(TranscodeOptions item) {
        // A null item counts as unavailable without a toast.
        if (item == null) {
            return true;
        }

        File file = item.getFile();
        MediaEntry entry = item.getEntry();
        boolean unavailable = false;
        if (FileUtils.notExists(file)) {
            // A missing file counts as available if the entry reloads; reload also refreshes the
            // entry's metadata for the caller.
            if (entry == null || !entry.reload(activity)) {
                unavailable = true;
            }
        }

        if (unavailable) {
            // The toast is shown here so every caller can simply return when this is true.
            activity.toast(R.string.wjybqlhsc);
        }

        return unavailable;
    }
}
