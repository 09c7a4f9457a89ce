package app.view;

import app.transcode.VoiceSettings;

import callbacks.MediaCallback;

/**
 * View of TtsPresenterImpl: the voices and prices, and the submitted task.
 */
public interface TtsView extends MediaCallback {

    void onVoiceSettingsLoaded(VoiceSettings voiceSettings);

    void onSynthesisSubmitted();

    void alertNeedLogin();

    void alertNeedScore();

    void alertNeedVip();

    void alert(String title, String msg, String ok);
}
