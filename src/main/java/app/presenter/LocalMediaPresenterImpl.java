/*
 * Builds the list of past export records for the local-media view. loadRecords shows a progress
 * dialog and runs loadMediaFiles through ThreadUtils.runInBackground. loadMediaFiles copies each
 * ExportRecord from RecordDao into a TranscodeOptions, tries to resolve a missing file through its
 * MediaEntry, and probes any file it finds with MediaTools for stream counts, duration and
 * first-stream details. It then delivers the whole list and hides the dialog.
 */
package app.presenter;

import app.media.item.MediaEntry;
import app.store.RecordDao;
import app.transcode.TranscodeOptions;

import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.vcompress.CApp;

import records.ExportRecord;

import app.contract.LocalMediaPresenter;

import app.view.LocalMediaView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.net.RequestBuilder;

import utils.FileUtils;
import utils.ThreadUtils;

import storage.PathUtils;

public class LocalMediaPresenterImpl extends RequestBuilder implements LocalMediaPresenter {
    private LocalMediaView view;

    public LocalMediaPresenterImpl(CApp app, LocalMediaView view) {
        super(app, view);
        this.view = view;
    }

    private void loadMediaFiles() {
        RecordDao recordDao = new RecordDao(app, ((CApp) app).getDatabase());
        List<ExportRecord> records = recordDao.queryAll();
        List<TranscodeOptions> options = new ArrayList<>();
        for (ExportRecord rd : records) {
            TranscodeOptions oi = new TranscodeOptions();
            oi.setFile(rd.getFile());
            oi.setEntry(rd.getEntry());
            oi.setCreateTime(rd.getCreateTime());
            oi.setId(rd.getId());
            oi.setType(rd.getType());
            File inputFile = oi.getFile();

            MediaEntry me = oi.getEntry();
            // When the recorded file is gone, the entry is reloaded, and a local path from
            // PathUtils is used only if the reload succeeds and the entry is not accessible. If
            // the entry is accessible, inputFile stays the missing file and probing is skipped.
            // The resolved path is used only for probing, and oi keeps the recorded file.
            if (FileUtils.notExists(inputFile)) {
                if (me != null && me.reload(app)) {
                    if (!me.isAccessible(app)) {
                        inputFile = PathUtils.toLocalFile(app, me);
                    }
                }
            }

            // Missing files and directories are still added to the list, just without media
            // fields. A null probe result likewise leaves those fields unset.
            if (FileUtils.exists(inputFile) && !inputFile.isDirectory()) {
                MediaInfo mediaInfo = MediaTools.probeMedia(inputFile.getAbsolutePath());
                if (mediaInfo != null) {
                    oi.setVideoCount(mediaInfo.getVideos().size());
                    oi.setAudioCount(mediaInfo.getAudios().size());
                    oi.setDuration(mediaInfo.getDurationSecond());
                    // Only the first video and first audio stream fill the per-stream fields,
                    // while the counts cover all streams. For example, a file with two audio
                    // tracks gets audioCount 2 and the first track's bitrate and codec.
                    if (mediaInfo.getVideos().size() > 0) {
                        MediaInfo.VideoInfo videoInfo = mediaInfo.getVideos().get(0);
                        oi.setVideoBitrate(videoInfo.getVideoBitrate());
                        oi.setFrameRate(videoInfo.getVideoFramerate());
                        oi.setWidth(videoInfo.getWidth());
                        oi.setHeight(videoInfo.getHeight());
                        oi.setVideoCodec(videoInfo.getVideoCodec());
                    }
                    if (mediaInfo.getAudios().size() > 0) {
                        MediaInfo.AudioInfo audioInfo = mediaInfo.getAudios().get(0);
                        oi.setAudioBitrate(audioInfo.getAudioBitrate());
                        oi.setAudioCodec(audioInfo.getAudioCodec());
                        oi.setSampleRate(audioInfo.getAudioSamplerate());
                        oi.setChannelLayout(audioInfo.getChannelLayout());
                    }
                }
            }
            options.add(oi);
        }
        // Both calls come only after every record has been probed, so the dialog stays up for the
        // whole scan.
        view.onRecordsLoaded(options);
        view.hideProgressDialog();
    }

    @Override
    public void loadRecords() {
        view.showProgressDialog();
        ThreadUtils.runInBackground(() -> {
            loadMediaFiles();
        });
    }
}
