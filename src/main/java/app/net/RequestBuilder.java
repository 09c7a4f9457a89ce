package app.net;

import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.account.model.UserInfo;
import app.core.App;
import helpers.ApkHelper;
import utils.StringUtils;

/**
 * Base of the presenters and helper for server requests: the device description every request body
 * carries, the request headers, and the reading of the server's {status, msg, data} answer.
 */
public class RequestBuilder {
    protected App app;

    /**
     * view is the screen a presenter reports to; helpers that only send requests pass null.
     * Presenters keep their own typed reference to it.
     */
    public RequestBuilder(App app, Object view) {
        this.app = app;
    }

    /**
     * The "deviceInfo" object of every request body. deviceId is made once per installation and
     * kept in the encrypted prefs.
     */
    public JSONObject buildDeviceInfo() {
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(app);
        String deviceId = prefs.getString("PLG_DEVICE_ID", null);
        if (StringUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            prefs.putString("PLG_DEVICE_ID", deviceId);
        }
        JSONObject info = new JSONObject();
        info.put("deviceId", deviceId);
        info.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
        info.put("os", "android");
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("packageName", app.getPackageName());
        info.put("versionName", ApkHelper.getVersionName(app));
        info.put("channelId", app.getChannelId());
        info.put("lang", Locale.getDefault().toString());
        return info;
    }

    /**
     * Request headers: channelId and lang always; accountId and token while a user is logged in.
     */
    public Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("channelId", String.valueOf(app.getChannelId()));
        headers.put("lang", Locale.getDefault().toString());
        UserInfo user = app.getSplashAd();
        if (user != null) {
            headers.put("accountId", String.valueOf(user.getAccountId()));
            if (StringUtils.isNotEmpty(user.getToken())) {
                headers.put("token", user.getToken());
            }
        }
        return headers;
    }

    /**
     * The server reports success with status 0.
     */
    public boolean isSuccess(JSONObject json) {
        return json != null && json.getIntValue("status") == 0;
    }
}
