package logincallback;

import java.util.Map;

/**
 * Outcome of a login provider (or of AccountManager.login): the provider's results under its own
 * keys, or an error code with a message. loginType is the provider's type (1 WeChat, 2 QQ, 3 saved
 * token, 4 Google, 5 Facebook, 6 password).
 */
public interface LoginCallback {
    void onSuccess(int loginType, Map<String, Object> data);

    void onError(int loginType, int errorCode, String message);
}
