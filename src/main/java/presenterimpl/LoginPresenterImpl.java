package presenterimpl;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.utils.HttpHelper;

import java.util.HashMap;
import java.util.Map;

import app.account.model.UserInfo;
import app.callback.ResultNotifier;
import app.core.App;
import app.login.AccountManager;
import app.net.JsonCallback;
import app.net.RequestBuilder;
import authcallback.ThirdPartyLoginCallback;

/**
 * Turns a provider's authorization into a server login (POST {apiUrl}/api/app/account/login/...).
 * On success the user's token and id are stored, the user becomes the app's current user and the
 * ping timer starts. It serves the login screen through ResultNotifier.
 */
public class LoginPresenterImpl extends RequestBuilder implements ResultNotifier {
    private final ThirdPartyLoginCallback view;

    public LoginPresenterImpl(App app, ThirdPartyLoginCallback view) {
        super(app, view);
        this.view = view;
    }

    /**
     * WeChat login with the code WeChat handed back.
     */
    @Override
    public void loginWithWeChat(String wxCode) {
        Map<String, Object> body = new HashMap<>();
        body.put("code", wxCode);
        login(1, "wx", body);
    }

    /**
     * QQ login with the code QQ handed back.
     */
    @Override
    public void loginWithQQ(String qqCode) {
        Map<String, Object> body = new HashMap<>();
        body.put("code", qqCode);
        login(2, "qq", body);
    }

    /**
     * Password login; the captcha is the text of the image last fetched from /api/captcha.
     */
    @Override
    public void loginWithPassword(String account, String password, String captcha) {
        Map<String, Object> body = new HashMap<>();
        body.put("account", account);
        body.put("password", password);
        body.put("captcha", captcha);
        login(6, "pwd", body);
    }

    /**
     * Google login: account id, display name, photo URL, ID token and server auth code.
     */
    @Override
    public void loginWithGoogle(String uid, String name, String avatar, String idToken, String authCode) {
        Map<String, Object> body = new HashMap<>();
        body.put("openId", uid);
        body.put("name", name);
        body.put("avatar", avatar);
        body.put("idToken", idToken);
        body.put("authCode", authCode);
        login(4, "google", body);
    }

    /**
     * Facebook login: user id, name, picture URL, gender and access token.
     */
    @Override
    public void loginWithFacebook(String uid, String name, String avatar, String gender, String token) {
        Map<String, Object> body = new HashMap<>();
        body.put("openId", uid);
        body.put("name", name);
        body.put("avatar", avatar);
        body.put("gender", gender);
        body.put("token", token);
        login(5, "facebook", body);
    }

    private void login(int loginType, String path, Map<String, Object> body) {
        body.put("deviceInfo", buildDeviceInfo());
        String url = app.getApiUrl() + "/api/app/account/login/" + path;
        HttpHelper.postJson(url, buildHeaders(), body, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (isSuccess(json)) {
                    UserInfo user = new UserInfo(json.getJSONObject("data"));
                    AccountManager accountManager = AccountManager.getInstance();
                    accountManager.saveUserToken(app, user.getToken());
                    accountManager.saveAccountId(app, user.getAccountId());
                    app.setSplashAd(user);
                    accountManager.startPingTimer(app);
                    view.onLoginSuccess(loginType, user);
                } else {
                    view.onAuthorizeFailed(loginType, json.getString("msg"));
                }
            }

            @Override
            public void onError(int code, String msg, JSONObject json) {
                view.onAuthorizeFailed(loginType, msg);
            }
        });
    }
}
