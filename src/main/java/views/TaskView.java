package views;

import app.transcode.PlaybackSettings;

import ui.UrlView;

/**
 * View of TaskPresenterImpl: the queue starts, each row changes, the queue ends with the count
 * of finished rows.
 */
public interface TaskView extends UrlView {

    void onQueueStarted();

    void updateTask(PlaybackSettings task);

    void onQueueFinished(int finishedCount);
}
