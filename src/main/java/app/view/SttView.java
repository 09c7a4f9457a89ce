package app.view;

import app.transcode.TimelineSegment;

/**
 * View of SttPresenterImpl: the speech-to-text settings and the submitted task.
 */
public interface SttView extends DownloadView {

    void onSttConfigLoaded(TimelineSegment config);

    void onTaskSubmitted();

    void alertNeedLogin();

    void alertNeedScore();

    void alertNeedVip();

    void alert(String title, String msg, String ok);

    void showProgressDialog(int stringId);
}
