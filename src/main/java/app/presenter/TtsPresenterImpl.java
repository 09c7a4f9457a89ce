/*
 * Two server calls for the Tts feature. loadTtsConfig reads the character limit, two per-character
 * score rates and the voice list into a VoiceSettings for the view. startTts submits a text job
 * with a voice id, speed, the pitch value and a save name. Both require an account, POST JSON
 * built by a RequestBuilder with no view, and route non-zero statuses into onError. In onError,
 * codes 100003 and 100012 get dedicated prompts and anything else gets a generic alert with the
 * server message.
 */
package app.presenter;

import app.core.App;
import app.transcode.VoiceInfo;
import app.transcode.VoiceSettings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.utils.HttpHelper;
import com.garrolix.vcompress.kit.R;

import app.contract.TtsPresenter;

import app.view.TtsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.net.JsonCallback;
import app.net.RequestBuilder;

import analytics.Analytics;

import utils.StringUtils;

public class TtsPresenterImpl
        extends MediaPresenter
        implements TtsPresenter {
    private TtsView view7;

    public TtsPresenterImpl(App app, TtsView view) {
        super(app, view);
        this.view7 = view;
    }

    @Override
    public void loadTtsConfig() {
        if (app.isSplashAdAbsent()) {
            view7.alertNeedLogin();
            return;
        }
        String api = app.getApiUrl() + "/api/audioextractor/ttscfg";

        RequestBuilder builder = new RequestBuilder(app, null);

        Map<String, Object> params = new HashMap<>();
        // The config request carries only device info; no accountId is sent even though login is
        // checked.
        params.put("deviceInfo", builder.buildDeviceInfo());

        Map<String, String> headers = builder.buildHeaders();

        view7.showProgressDialog();
        // This logs the same analytics event name as the Stt config request.
        Analytics.getInstance().logEvent(app, "point_265");
        HttpHelper.postJson(api, headers, params, new JsonCallback() {
            @Override
            public void onError(int httpCode, String msg, JSONObject resp) {
                view7.hideProgressDialog();
                if (httpCode == 100003) {
                    view7.alertNeedScore();
                    return;
                } else if (httpCode == 100012) {
                    view7.alertNeedVip();
                    return;
                }
                String text = app.getString(R.string.sysjjzsb);
                if (StringUtils.isNotEmpty(msg)) {
                    text += ("(" + msg + ")");
                }
                view7.alert(app.getString(R.string.cw), text, app.getString(R.string.qd));
            }

            @Override
            public void onSuccess(JSONObject resp) {
                int status = resp.getIntValue("status");
                if (status == 0) {
                    JSONObject data = resp.getJSONObject("data");
                    VoiceSettings vs = new VoiceSettings();
                    vs.setMaxCharCount(data.getInteger("maxCharCount"));
                    vs.setScorePerChar(data.getDouble("scorePerChar"));
                    // The score rates are read as boxed doubles, so a missing key gives null
                    // instead of 0.
                    vs.setScorePerCharAdvanced(data.getDouble("scorePerCharAdvanced"));

                    JSONArray array = data.getJSONArray("voices");

                    List<VoiceInfo> vd = new ArrayList<>();
                    for (int i = 0; i < array.size(); i++) {
                        // Each entry of voices becomes one VoiceInfo in server order, and the
                        // finished list is set on the settings in one call.
                        vd.add(new VoiceInfo(array.getJSONObject(i)));
                    }

                    vs.setVoices(vd);

                    view7.onVoiceSettingsLoaded(vs);
                } else {
                    onError(status, resp.getString("msg"), null);
                }
                view7.hideProgressDialog();
            }
        });
    }

    @Override
    public void startTts(String text, double speed, double pitch, Long vonvertVoice, String saveFileName) {
        if (app.isSplashAdAbsent()) {
            view7.alertNeedLogin();
            return;
        }
        String api = app.getApiUrl() + "/api/audioextractor/tts";

        RequestBuilder builder = new RequestBuilder(app, null);

        Map<String, Object> params = new HashMap<>();
        params.put("deviceInfo", builder.buildDeviceInfo());
        params.put("accountId", app.getSplashAd().getAccountId());

        // The text is sent unchanged; the maxCharCount from the config is not applied in this
        // method, and vonvertVoice goes out as voiceId.
        params.put("text", text);
        params.put("voiceId", vonvertVoice);
        params.put("volume", pitch);
        params.put("speed", speed);
        params.put("saveFileName", saveFileName);

        Map<String, String> headers = builder.buildHeaders();

        // Unlike startStt, the dialog is shown here without a message resource.
        view7.showProgressDialog();
        HttpHelper.postJson(api, headers, params, new JsonCallback() {
            @Override
            public void onError(int httpCode, String msg, JSONObject resp) {
                view7.hideProgressDialog();
                if (httpCode == 100003) {
                    view7.alertNeedScore();
                    return;
                } else if (httpCode == 100012) {
                    view7.alertNeedVip();
                    return;
                }
                // This uses the same base resource as a failed Stt or delete submission, with the
                // server message appended in parentheses when present.
                String text = app.getString(R.string.cjyrwsb);
                if (StringUtils.isNotEmpty(msg)) {
                    text += ("(" + msg + ")");
                }
                view7.alert(app.getString(R.string.cw), text, app.getString(R.string.qd));
            }

            @Override
            public void onSuccess(JSONObject resp) {
                int status = resp.getIntValue("status");
                if (status == 0) {
                    // Success only confirms that the job was submitted; no result data is read
                    // from resp.
                    view7.onSynthesisSubmitted();
                } else {
                    onError(status, resp.getString("msg"), null);
                }
                view7.hideProgressDialog();
            }
        });
    }
}
