package p5;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.utils.HttpHelper;
import com.garrolix.vcompress.CApp;
import com.garrolix.vcompress.activity.CWelcomeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.App;
import app.core.StringIds;
import app.login.AccountManager;
import app.net.JsonCallback;
import app.net.RequestBuilder;
import app.pay.PayManager;
import app.promo.AppPromo;
import logging.Logger;
import logincallback.LoginCallback;
import presenter.LaunchPresenter;
import utils.StringUtils;
import views.LaunchView;

/**
 * Launch steps of the welcome screen: start hands on to the view once launch may go on;
 * loadChannel loads the channel's settings from the server (VIP switch, login types, pay
 * channels, recommended apps, links, newest version) into the app; a newer version is offered
 * first, and cancel goes on without it; then the saved login is restored, the app is marked
 * initialized and the view checks VIP.
 */
public class WelcomePresenter implements LaunchPresenter {
    private static final Logger LOG = Logger.getLogger(WelcomePresenter.class);

    private final CApp app;
    private final LaunchView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WelcomePresenter(App app, CWelcomeActivity view) {
        this.app = (CApp) app;
        this.view = view;
    }

    /**
     * Posted, so the screen has finished creating its views before launch goes on.
     */
    @Override
    public void start() {
        mainHandler.post(view::onPermissionSuccess);
    }

    @Override
    public void cancel() {
        restoreLogin();
    }

    @Override
    public void loadChannel(int channelId) {
        // The settings are loaded once per process; a later launch goes straight on.
        if (app.isInitialized()) {
            view.onRefreshVip();
            return;
        }
        RequestBuilder builder = new RequestBuilder(app, view);
        Map<String, Object> body = new HashMap<>();
        body.put("deviceInfo", builder.buildDeviceInfo());
        body.put("channelId", channelId);
        String url = app.getApiUrl() + "/api/app/channel/config";
        HttpHelper.postJson(url, builder.buildHeaders(), body, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!builder.isSuccess(json) || json.getJSONObject("data") == null) {
                    view.getBaseActivity().runOnSafeUiThread(() -> view.showErrorDialogAndExit(StringIds.networkUnavailable));
                    return;
                }
                JSONObject data = json.getJSONObject("data");
                view.getBaseActivity().runOnSafeUiThread(() -> {
                    applyChannel(data);
                    checkVersion(data);
                });
            }

            @Override
            public void onError(int code, String message, JSONObject json) {
                LOG.debug("channel config failed " + code + " " + message);
                view.getBaseActivity().runOnSafeUiThread(() -> view.showErrorDialogAndExit(StringIds.networkUnavailable));
            }
        });
    }

    private void applyChannel(JSONObject data) {
        app.setVipEnabled(data.getBooleanValue("vipEnabled"));
        app.setReviewMode(data.getBooleanValue("reviewMode"));
        app.setOverseasVersion(data.getBooleanValue("overseas"));
        app.setAppName(data.getString("appName"));
        app.setSupportEmail(data.getString("supportEmail"));
        app.setContactUrl(data.getString("feedbackUrl"));
        app.setHelpUrl(data.getString("helpUrl"));
        app.setShareUrl(data.getString("shareUrl"));
        app.setUserAgreementUrl(data.getString("userAgreementUrl"));
        if (data.containsKey("pageSize")) {
            app.setPageSize(data.getIntValue("pageSize"));
        }

        JSONObject extras = data.getJSONObject("extras");
        if (extras == null) {
            extras = new JSONObject();
        }
        app.setExtras(extras);

        List<AppPromo> promos = new ArrayList<>();
        JSONArray apps = data.getJSONArray("apps");
        if (apps != null) {
            for (int i = 0; i < apps.size(); i++) {
                promos.add(new AppPromo(apps.getJSONObject(i)));
            }
        }
        app.setEntries(promos);

        JSONObject loginTypes = data.getJSONObject("loginTypes");
        AccountManager.getInstance().initLoginTypes(app, loginTypes == null ? new JSONObject() : loginTypes);
        PayManager.getInstance().initChannels(app, extras);

        // A newer version is one whose code is above the installed one.
        String downloadUrl = data.getString("downloadUrl");
        app.setDownloadUrl(downloadUrl);
        app.setNewVersion(StringUtils.isNotEmpty(downloadUrl) && data.getLongValue("versionCode") > installedVersionCode());
    }

    private long installedVersionCode() {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private void checkVersion(JSONObject data) {
        if (app.hasNewVersion()) {
            String info = data.getString("versionInfo");
            view.showDownloadPrompt(StringUtils.isEmpty(info) ? "" : info, app.getDownloadUrl());
        } else {
            restoreLogin();
        }
    }

    /**
     * Logs in again with the saved token, if there is one. Launch goes on either way; without the
     * login the user is simply not logged in.
     */
    private void restoreLogin() {
        String token = AccountManager.getInstance().getUserToken(app);
        if (StringUtils.isEmpty(token)) {
            finishLaunch();
            return;
        }
        AccountManager.getInstance().login(view.getBaseActivity(), 3, new HashMap<>(), new LoginCallback() {
            @Override
            public void onSuccess(int loginType, Map<String, Object> data) {
                finishLaunch();
            }

            @Override
            public void onError(int loginType, int errorCode, String message) {
                LOG.debug("saved login failed " + errorCode + " " + message);
                finishLaunch();
            }
        });
    }

    private void finishLaunch() {
        app.setInitialized(true);
        view.onRefreshVip();
    }
}
