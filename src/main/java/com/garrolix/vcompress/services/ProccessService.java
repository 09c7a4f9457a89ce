package com.garrolix.vcompress.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.garrolix.media.MediaTools;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.CApp;
import com.garrolix.vcompress.kit.R;

import java.io.File;

import app.login.AccountManager;
import app.media.item.MediaEntry;
import app.presenter.MediaPresenter;
import app.transcode.TranscodeOptions;
import utils.FileUtils;

/**
 * Runs CApp's transcode task queue. Each task (getStatus: 1 waiting, 2 running, 3 done,
 * 4 failed, 5 cancelled) runs its encrypted script (getScript) into its temp path (getOutputPath),
 * reports progress through setProgress (0..1 of getDuration, the source duration), and on success is
 * copied to its output file (getFile, also given as a file entry) and saved as an export record;
 * a non-VIP account then pays the transcode_score points the transcode screen checked for.
 * The app state is 1 while the queue runs and 0 afterwards.
 */
public class ProccessService extends Service {

    private Thread worker = null;
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (worker == null || !worker.isAlive()) {
            CApp.getInstance().setState(1);
            worker = new Thread(this::runQueue);
            worker.start();
        }
        return START_NOT_STICKY;
    }

    private TranscodeOptions nextTask() {
        for (TranscodeOptions task : CApp.getInstance().getTasks()) {
            if (task.getStatus() == 1) {
                return task;
            }
        }
        return null;
    }

    private void runQueue() {
        while (true) {
            TranscodeOptions task;
            synchronized (this) {
                task = nextTask();
                if (task == null) {
                    worker = null;
                    CApp.getInstance().setState(0);
                    stopSelf(lastStartId);
                    return;
                }
            }
            runTask(task);
        }
    }

    private void runTask(TranscodeOptions task) {
        CApp app = CApp.getInstance();
        // The script writes .m4a in place of .m4r (see CTranscodeActivity), renameM4r marks those.
        String tempPath = task.getOutputPath();
        if (task.isRenameM4r()) {
            tempPath = tempPath.replace(".m4r", ".m4a");
        }
        File tempFile = new File(tempPath);
        task.setProgress(0);
        task.setStatus(2);

        final String[] error = new String[]{null};
        boolean ok = MediaTools.processVideo(task.getScript(), new OnProcessingListener() {
            @Override
            public void onProcessBegin(String id) {
            }

            @Override
            public void onProcessUpdated(String id, double seconds) {
                if (task.getDuration() > 0) {
                    task.setProgress(seconds / task.getDuration());
                }
            }

            @Override
            public void onProcessEnd(String id, boolean success, String message) {
                error[0] = message;
            }

            @Override
            public boolean wantToStop(String id) {
                return task.getStatus() == 5;
            }
        });

        if (task.getStatus() == 5) {
            tempFile.delete();
            return;
        }
        if (ok && tempFile.exists() && FileUtils.copyFile(tempFile, task.getFile())) {
            // The finished task plays its output through this entry (TaskAdapter).
            MediaEntry entry = new MediaEntry();
            entry.setUri(Uri.fromFile(task.getFile()));
            entry.setDisplayName(task.getFile().getName());
            task.setEntry(entry);
            task.setProgress(1);
            task.setCreateTime(System.currentTimeMillis());
            task.setStatus(3);
            new MediaPresenter(app, null).saveResult(task);
            Integer score = app.getConfig().getInteger("transcode_score");
            if (!app.isVip() && score != null && score > 0) {
                AccountManager.getInstance().deductScore(app, score, getString(R.string.gszh), null);
            }
        } else {
            task.setLog(error[0]);
            task.setStatus(4);
        }
        tempFile.delete();
    }
}
