package app.contract;

/**
 * Presenter of the text-to-speech screen (implemented by app.presenter.TtsPresenterImpl).
 */
public interface TtsPresenter {

    void loadTtsConfig();

    void startTts(String text, double speed, double volume, Long voiceId, String saveFileName);
}
