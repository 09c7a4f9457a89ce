// Stand-in for the maker's QQ login plugin, which wraps the Tencent QQ SDK (not served here).
// QQ cannot be reached: every request reports an error.
package com.garrolix.libs.android.plugins.login;

import android.content.Context;
import android.content.Intent;

import com.garrolix.libs.android.common.activity.BaseActivity;

import java.util.Map;

import app.login.LoginProvider;
import logincallback.LoginCallback;
import logincallback.MiniAppCallback;
import logincallback.WxCccCallback;

public class QQLogin implements LoginProvider {
    private static final int LOGIN_TYPE = 2;
    private static final String NOT_AVAILABLE = "QQ is not available";

    private String appId = null;

    @Override
    public void initialize(Context context, Map<String, Object> loginParams) {
        appId = (String) loginParams.get("QQ_APP_ID");
    }

    @Override
    public void openApp(Context context, Map<String, Object> loginParams, MiniAppCallback listener) {
        if (listener != null) {
            listener.onError(LOGIN_TYPE, 1, "openApp method is not supported yet");
        }
    }

    @Override
    public void openCustomerServiceChat(Context context, Map<String, Object> loginParams, WxCccCallback listener) {
        if (listener != null) {
            listener.onResult(LOGIN_TYPE, 1, "method is not supported yet");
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
