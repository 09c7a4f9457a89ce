/*
 * Two server calls for the Stt feature. loadSttConfig reads size and minute limits, a per-minute
 * score rate and the engine list into a TimelineSegment for the view. startStt submits a job for a
 * remote media URL with an engine id and save name. Both require an account, POST JSON built by a
 * RequestBuilder with no view, and route non-zero statuses into onError. In onError, codes 100003
 * and 100012 get dedicated prompts and anything else gets a generic alert with the server message.
 * Inheriting from DownloadPresenterImpl also gives this presenter saveFile's upload.
 */
package app.presenter;

import app.core.App;
import app.transcode.EngineInfo;
import app.transcode.TimelineSegment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.utils.HttpHelper;
import com.garrolix.vcompress.kit.R;

import app.contract.SttPresenter;

import app.view.SttView;

import java.util.HashMap;
import java.util.Map;

import app.net.JsonCallback;
import app.net.RequestBuilder;

import analytics.Analytics;

import utils.StringUtils;

public class SttPresenterImpl
        extends DownloadPresenterImpl
        implements SttPresenter {
    private SttView view6;

    public SttPresenterImpl(App app, SttView view) {
        super(app, view);
        this.view6 = view;
    }

    @Override
    public void loadSttConfig() {
        // Login is still required even though, unlike startStt, this request sends no accountId.
        if (app.isSplashAdAbsent()) {
            view6.alertNeedLogin();
            return;
        }
        String api = app.getApiUrl() + "/api/audioextractor/sttcfg";

        RequestBuilder builder = new RequestBuilder(app, null);

        Map<String, Object> params = new HashMap<>();
        params.put("deviceInfo", builder.buildDeviceInfo());

        Map<String, String> headers = builder.buildHeaders();

        view6.showProgressDialog();
        // The analytics event is logged before the request is sent, so it fires whatever the
        // outcome.
        Analytics.getInstance().logEvent(app, "point_265");
        HttpHelper.postJson(api, headers, params, new JsonCallback() {
            @Override
            public void onError(int httpCode, String msg, JSONObject resp) {
                view6.hideProgressDialog();
                // Codes 100003 and 100012 each get their own view prompt and skip the generic
                // alert. The dialog is hidden first on every branch.
                if (httpCode == 100003) {
                    view6.alertNeedScore();
                    return;
                } else if (httpCode == 100012) {
                    view6.alertNeedVip();
                    return;
                }
                String text = app.getString(R.string.sysjjzsb);
                if (StringUtils.isNotEmpty(msg)) {
                    text += ("(" + msg + ")");
                }
                view6.alert(app.getString(R.string.cw), text, app.getString(R.string.qd));
            }

            @Override
            public void onSuccess(JSONObject resp) {
                int status = resp.getIntValue("status");
                if (status == 0) {
                    JSONObject data = resp.getJSONObject("data");
                    TimelineSegment cs = new TimelineSegment();
                    // getInteger and getDouble return boxed values, so a missing key yields null
                    // rather than 0, unlike getIntValue used for status.
                    cs.setMaxMinutes(data.getInteger("maxMinute"));
                    cs.setMaxBytes(data.getInteger("maxBytes"));
                    cs.setScorePerMinute(data.getDouble("scorePerMinute"));

                    JSONArray sttEngines = data.getJSONArray("sttEngines");
                    // A missing or empty sttEngines array leaves the segment's engine list as it
                    // was when created. Otherwise engines are appended in server order, which
                    // requires getEngines to return a mutable list.
                    if (sttEngines != null && sttEngines.size() > 0) {
                        for (int i = 0; i < sttEngines.size(); i++) {
                            JSONObject item = sttEngines.getJSONObject(i);
                            EngineInfo is = new EngineInfo(item);
                            cs.getEngines().add(is);
                        }
                    }

                    view6.onSttConfigLoaded(cs);
                } else {
                    onError(status, resp.getString("msg"), null);
                }
                view6.hideProgressDialog();
            }
        });
    }

    @Override
    public void startStt(String remoteMediaUrl, Long engineId, boolean includeTimestamp, String saveFileName) {
        if (app.isSplashAdAbsent()) {
            view6.alertNeedLogin();
            return;
        }
        String api = app.getApiUrl() + "/api/audioextractor/stt";

        RequestBuilder builder = new RequestBuilder(app, null);

        Map<String, Object> params = new HashMap<>();
        params.put("deviceInfo", builder.buildDeviceInfo());
        params.put("accountId", app.getSplashAd().getAccountId());

        params.put("remotePath", remoteMediaUrl);
        params.put("engineId", engineId);
        // speakerCount is always sent as 1; callers cannot set it.
        params.put("speakerCount", 1);
        params.put("includeTimestamp", includeTimestamp);
        params.put("saveFileName", saveFileName);

        Map<String, String> headers = builder.buildHeaders();

        view6.showProgressDialog(R.string.zzcjrw);
        HttpHelper.postJson(api, headers, params, new JsonCallback() {
            @Override
            public void onError(int httpCode, String msg, JSONObject resp) {
                view6.hideProgressDialog();
                if (httpCode == 100003) {
                    view6.alertNeedScore();
                    return;
                } else if (httpCode == 100012) {
                    view6.alertNeedVip();
                    return;
                }
                String text = app.getString(R.string.cjyrwsb);
                if (StringUtils.isNotEmpty(msg)) {
                    text += ("(" + msg + ")");
                }
                view6.alert(app.getString(R.string.cw), text, app.getString(R.string.qd));
            }

            @Override
            public void onSuccess(JSONObject resp) {
                int status = resp.getIntValue("status");
                if (status == 0) {
                    // Success only confirms that the job was submitted; no data is read from resp.
                    view6.onTaskSubmitted();
                } else {
                    onError(status, resp.getString("msg"), null);
                }
                view6.hideProgressDialog();
            }
        });
    }
}
