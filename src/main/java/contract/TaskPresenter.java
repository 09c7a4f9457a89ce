package contract;

import app.transcode.PlaybackSettings;

import java.util.List;

/**
 * Presenter of the extract screen (implemented by app.presenter.TaskPresenterImpl): downloads or
 * records the chosen rows one after another.
 */
public interface TaskPresenter {

    void startTasks(List<PlaybackSettings> tasks);
}
