package app.contract;

/**
 * Presenter of the local records screen (implemented by app.presenter.LocalMediaPresenterImpl).
 */
public interface LocalMediaPresenter {

    void loadRecords();
}
