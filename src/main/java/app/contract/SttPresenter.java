package app.contract;

/**
 * Presenter of the speech-to-text screen (implemented by app.presenter.SttPresenterImpl).
 */
public interface SttPresenter extends DownloadPresenter {

    void loadSttConfig();

    void startStt(String remoteMediaUrl, Long engineId, boolean includeTimestamp, String saveFileName);
}
