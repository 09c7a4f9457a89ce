package app.view;

import app.transcode.TranscodeTask;

import callbacks.MediaCallback;

import java.util.List;

/**
 * View of MediaTaskPresenterImpl: pages of the user's remote tasks.
 */
public interface MediaTaskView extends MediaCallback {

    void onRecordsPage(int page, boolean lastPage, List<TranscodeTask> records);

    void onRecordRemoved(Long taskId);

    void alertNeedLogin();

    void alertNeedScore();

    void alert(String title, String msg, String ok);

    void showProgressDialog(int stringId);
}
