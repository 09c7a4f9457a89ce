/*
 * Calls the server's media task endpoints: deleteTask removes one task and loadTasks fetches one
 * page of the account's task list. Each call first requires an account, builds the body from
 * device info and the account id using a RequestBuilder with no view, shows a progress dialog and
 * POSTs JSON through HttpHelper. Responses with status 0 go to the view. Any other status is
 * passed to the same onError path as transport errors, with the status used as the code.
 */
package app.presenter;

import app.transcode.TranscodeTask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.utils.HttpHelper;
import com.garrolix.vcompress.CApp;
import com.garrolix.vcompress.kit.R;

import app.contract.MediaTaskPresenter;

import app.view.MediaTaskView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.net.JsonCallback;
import app.net.RequestBuilder;

import utils.StringUtils;

public class MediaTaskPresenterImpl
        extends MediaPresenter
        implements MediaTaskPresenter {
    private MediaTaskView view5;

    public MediaTaskPresenterImpl(CApp app, MediaTaskView view) {
        super(app, view);
        this.view5 = view;
    }

    @Override
    public void deleteTask(Long taskId) {
        // When isSplashAdAbsent is true there is no getSplashAd to read an account id from, so the
        // view is asked to prompt for login and nothing is sent.
        if (app.isSplashAdAbsent()) {
            view5.alertNeedLogin();
            return;
        }
        String api = app.getApiUrl() + "/api/mediatask/delete";

        // This builder is used only to produce deviceInfo and headers, which is why it gets a null
        // view.
        RequestBuilder builder = new RequestBuilder(app, null);

        Map<String, Object> params = new HashMap<>();
        params.put("deviceInfo", builder.buildDeviceInfo());
        params.put("accountId", app.getSplashAd().getAccountId());
        params.put("taskId", taskId);

        Map<String, String> headers = builder.buildHeaders();

        view5.showProgressDialog(R.string.zzscsj);
        HttpHelper.postJson(api, headers, params, new JsonCallback() {
            @Override
            public void onError(int httpCode, String msg, JSONObject resp) {
                view5.hideProgressDialog();
                String text = app.getString(R.string.cjyrwsb);
                // The server message, if any, is appended in parentheses. For example, msg "busy"
                // gives the base text followed by "(busy)".
                if (StringUtils.isNotEmpty(msg)) {
                    text += ("(" + msg + ")");
                }
                view5.alert(app.getString(R.string.cw), text, app.getString(R.string.qd));
            }

            @Override
            public void onSuccess(JSONObject resp) {
                int status = resp.getIntValue("status");
                if (status == 0) {
                    // The taskId from the enclosing call identifies which row the view should
                    // remove.
                    view5.onRecordRemoved(taskId);
                } else {
                    // A non-zero status is passed as the code, so it gets the same alert as a
                    // failed request.
                    onError(status, resp.getString("msg"), null);
                }
                view5.hideProgressDialog();
            }
        });
    }

    @Override
    public void loadTasks(int pageIndex) {
        if (app.isSplashAdAbsent()) {
            view5.alertNeedLogin();
            return;
        }
        String api = app.getApiUrl() + "/api/mediatask/list";

        RequestBuilder builder = new RequestBuilder(app, null);

        Map<String, Object> params = new HashMap<>();
        params.put("deviceInfo", builder.buildDeviceInfo());
        params.put("accountId", app.getSplashAd().getAccountId());
        params.put("pageIndex", pageIndex);

        Map<String, String> headers = builder.buildHeaders();

        view5.showProgressDialog(R.string.lib_common_jzz);
        HttpHelper.postJson(api, headers, params, new JsonCallback() {
            @Override
            public void onError(int httpCode, String msg, JSONObject resp) {
                view5.hideProgressDialog();
                // Code 100003, whether from the transport or from a response status, shows the
                // alertNeedScore prompt instead of the generic error alert.
                if (httpCode == 100003) {
                    view5.alertNeedScore();
                    return;
                }
                String text = app.getString(R.string.yrwjzsb);
                if (StringUtils.isNotEmpty(msg)) {
                    text += ("(" + msg + ")");
                }
                view5.alert(app.getString(R.string.cw), text, app.getString(R.string.qd));
            }

            @Override
            public void onSuccess(JSONObject resp) {
                int status = resp.getIntValue("status");
                if (status == 0) {
                    JSONObject data = resp.getJSONObject("data");
                    // number is passed on as totalPage, last tells the view whether this is the
                    // final page, and content holds one JSON object per task. Each object becomes
                    // a TranscodeTask, in server order.
                    int totalPage = data.getIntValue("number");
                    boolean isLast = data.getBooleanValue("last");
                    JSONArray array = data.getJSONArray("content");
                    List<TranscodeTask> ckts = new ArrayList<>();
                    for (int i = 0; i < array.size(); i++) {
                        TranscodeTask ckt = new TranscodeTask(array.getJSONObject(i));
                        ckts.add(ckt);
                    }
                    view5.onRecordsPage(totalPage, isLast, ckts);
                    view5.hideProgressDialog();
                } else {
                    onError(status, resp.getString("msg"), null);
                }
                view5.hideProgressDialog();
            }
        });
    }
}
