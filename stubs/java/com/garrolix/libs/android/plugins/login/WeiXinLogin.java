// Stand-in for the maker's WeChat login plugin, which wraps the WeChat Open SDK (not served here).
// WeChat cannot be reached: login, mini-program and customer-service requests all report an error.
package com.garrolix.libs.android.plugins.login;

import android.content.Context;
import android.content.Intent;

import com.garrolix.libs.android.common.activity.BaseActivity;

import java.util.Map;

import app.login.LoginProvider;
import logincallback.LoginCallback;
import logincallback.MiniAppCallback;
import logincallback.WxCccCallback;

public class WeiXinLogin implements LoginProvider {
    private static final int LOGIN_TYPE = 1;
    private static final String NOT_AVAILABLE = "WeChat is not available";

    private String appId = null;

    @Override
    public void initialize(Context context, Map<String, Object> loginParams) {
        appId = (String) loginParams.get("WEIXIN_APP_ID");
    }

    @Override
    public void openApp(Context context, Map<String, Object> loginParams, MiniAppCallback listener) {
        if (listener != null) {
            listener.onError(LOGIN_TYPE, 2, NOT_AVAILABLE);
        }
    }

    @Override
    public void openCustomerServiceChat(Context context, Map<String, Object> loginParams, WxCccCallback listener) {
        if (listener != null) {
            listener.onResult(LOGIN_TYPE, 2, NOT_AVAILABLE);
        }
    }

    @Override
    public void login(BaseActivity activity, Map<String, Object> loginParams, LoginCallback listener) {
        if (listener != null) {
            listener.onError(LOGIN_TYPE, 2, NOT_AVAILABLE);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
