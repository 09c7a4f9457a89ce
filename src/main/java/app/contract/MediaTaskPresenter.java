package app.contract;

/**
 * Presenter of the remote records screen (implemented by app.presenter.MediaTaskPresenterImpl).
 */
public interface MediaTaskPresenter {

    void loadTasks(int pageIndex);

    void deleteTask(Long taskId);
}
