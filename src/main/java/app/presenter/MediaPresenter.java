/*
 * Base presenter for media screens: probes files with MediaTools, loads stored formats and records
 * finished exports. Loading calls show a progress dialog and run the work through
 * ThreadUtils.runInBackground, and the private step hides the dialog and passes the result to the
 * MediaCallback view; saveResult runs on the caller's thread. Subclasses reuse these steps with
 * their own views.
 */
package app.presenter;

import app.core.App;
import app.store.FormatDao;
import app.store.RecordDao;

import records.ExportRecord;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;
import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.vcompress.CApp;
import com.garrolix.vcompress.entity.Format;

import contract.FlipController;

import callbacks.MediaCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.net.RequestBuilder;

import helpers.ApkHelper;

import utils.FileUtils;
import utils.ThreadUtils;

public class MediaPresenter extends RequestBuilder implements FlipController {

    private MediaCallback view;

    public MediaPresenter(App app, MediaCallback view) {
        super(app, view);
        this.view = view;
    }

    /**
     * Probes the paths one at a time in list order, so the result list lines up index by index
     * with the input.
     */
    private void buildFileList(List<String> filePaths) {
        List<MediaInfo> lst = new ArrayList<MediaInfo>();
        for (String path : filePaths) {
            MediaInfo mediaInfo = MediaTools.probeMedia(path);
            lst.add(mediaInfo);
        }
        view.onMediaInfosLoaded(lst);
        view.hideProgressDialog();
    }

    /**
     * Assumes the application object is a CApp, since the database comes from it; the dialog is
     * hidden before the formats are delivered.
     */
    private void queryFormats() {
        FormatDao formatDao = new FormatDao(((CApp) app).getDatabase());
        List<Format> lst = formatDao.queryAll();
        view.hideProgressDialog();
        view.onFormatsLoaded(lst);
    }

    private void queryFileInfo(String src) {
        MediaInfo info = MediaTools.probeMedia(src);
        view.hideProgressDialog();
        view.onMediaInfoLoaded(info);
    }

    @Override
    public void importFiles(List<String> filePaths) {
        // A null or empty list is answered at once with an empty result and no dialog, so nothing
        // needs hiding.
        if (filePaths == null || filePaths.size() <= 0) {
            view.onMediaInfosLoaded(new ArrayList<>());
        } else {
            view.showProgressDialog();
            ThreadUtils.runInBackground(() -> {
                buildFileList(filePaths);
            });
        }
    }

    /**
     * Only existing files whose names FileUtils recognises as audio, video or image reach the
     * gallery; others are ignored without notice.
     */
    public void saveToAlbum(File f) {
        if (FileUtils.exists(f)) {
            String name = f.getName();
            if (FileUtils.isAudio(name)
                    || FileUtils.isVideo(name)
                    || FileUtils.isImage(name)) {
                ApkHelper.saveToGallery(app, f);
            }
        }
    }

    @Override
    public void loadFormats() {
        view.showProgressDialog();
        ThreadUtils.runInBackground(this::queryFormats);
    }

    @Override
    public void loadFileInfo(String src) {
        view.showProgressDialog();
        ThreadUtils.runInBackground(() -> queryFileInfo(src));
    }

    @Override
    public void saveResult(ExportRecord exportRecord) {
        RecordDao templateDao = new RecordDao(app, ((CApp) app).getDatabase());
        templateDao.insert(exportRecord);
        EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(app);
        // The export is stored first; copying to the album happens only when the preference is on,
        // and an unset preference counts as on.
        boolean autoSaveToAlbum = encryptedPrefs.getBoolean("PREF_KEY_AUTO_SAVE_TO_ALBUM", Boolean.TRUE);
        if (autoSaveToAlbum) {
            saveToAlbum(exportRecord.getFile());
        }
    }
}
