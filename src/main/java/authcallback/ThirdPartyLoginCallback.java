package authcallback;

import app.account.model.UserInfo;

/**
 * Outcome of the server login that follows a provider's authorization.
 */
public interface ThirdPartyLoginCallback {
    void onLoginSuccess(int loginType, UserInfo user);

    void onAuthorizeFailed(int loginType, String message);
}
