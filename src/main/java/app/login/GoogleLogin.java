/*
 * Signs a user in with Google Sign-In and reports the account to a LoginCallback as a key/value
 * map. initialize reads the server client id from socialParams under "GA01" and builds a sign-in
 * client that requests an ID token and a server auth code. login stores the listener and starts
 * the sign-in activity with request code 41245. The host must pass activity results to
 * onActivityResult, which claims only that code and reads the account from the returned intent.
 * handleSignInResult reports one success or error and clears the stored listener.
 */
package app.login;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.garrolix.libs.android.common.activity.BaseActivity;

import logincallback.LoginCallback;

import logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class GoogleLogin implements LoginProvider {
    private static final Logger LOG = Logger.getLogger(GoogleLogin.class);

    /**
     * Null until initialize runs, so login throws NullPointerException if it is called first.
     */
    private GoogleSignInClient signInClient = null;
    private LoginCallback listener = null;

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; the outcome is read only from the task built from data. Any
        // other request code returns false so the host can offer the result elsewhere.
        if (requestCode == 41245) {
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
            return true;
        }
        return false;
    }

    @Override
    public void initialize(Context context, Map<String, Object> socialParams) {
        // A missing key gives null. A non-String value throws ClassCastException at this cast.
        String serverClientId = (String) socialParams.get("GA01");
        LOG.debug("serverClientId = " + serverClientId);
        // Request the ID token and server auth code; ID and basic profile
        // are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId) // idToken
                .requestServerAuthCode(serverClientId)
                .build();
        signInClient = GoogleSignIn.getClient(context, gso);
    }

    @Override
    public void openApp(Context context, Map<String, Object> socialParams, logincallback.MiniAppCallback listener) {
        if (listener != null) {
            // Uses errno 2 here, while FacebookLogin's openApp uses 1.
            listener.onError(getLoginType(), 2, "openApp method is not supported yet");
        }
    }

    @Override
    public void openCustomerServiceChat(Context context, Map<String, Object> socialParams, logincallback.WxCccCallback listener) {
        if (listener != null) {
            listener.onResult(getLoginType(), 1, "method is not supported yet");
        }
    }

    @Override
    public void login(BaseActivity activity, Map<String, Object> socialParams, LoginCallback listener) {
        this.listener = listener;
        // 41245 must match the code checked in onActivityResult, or the result is never handled.
        activity.startActivityForResult(signInClient.getSignInIntent(), 41245);
    }

    public int getLoginType() {
        // Type code 4 is sent with every callback from this provider.
        return 4;
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        // Works from a local copy. this.listener is cleared after the callback in both branches.
        LoginCallback listener = this.listener;
        try {
            // getResult throws ApiException when sign-in failed, which sends control to the catch
            // block.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Map<String, Object> loginResults = new HashMap<>();
            loginResults.put("GA02", account.getId());
            loginResults.put("GA05", account.getIdToken());
            loginResults.put("GA06", account.getServerAuthCode());
            // GA07 is added only when there is a photo URL, so that key can be absent. The other
            // keys are always present, though their values may be null.
            if (account.getPhotoUrl() != null) {
                loginResults.put("GA07", account.getPhotoUrl().toString());
            }
            loginResults.put("GA04", account.getDisplayName());

            LOG.debug("display name " + account.getDisplayName());
            LOG.debug("email " + account.getEmail());
            LOG.debug("id " + account.getId());
            LOG.debug("id token present " + (account.getIdToken() != null));
            LOG.debug("server auth code present " + (account.getServerAuthCode() != null));
            LOG.debug("photo url " + account.getPhotoUrl());

            if (listener != null) {
                listener.onSuccess(getLoginType(), loginResults);
            }
            this.listener = null;
        } catch (ApiException e) {
            e.printStackTrace();
            // The status code is only logged. The listener gets errno 2 and a fixed message.
            LOG.debug("signInResult:failed code=" + e.getStatusCode() + " " + e.getStatusMessage());
            if (listener != null) {
                listener.onError(getLoginType(), 2, "login faild");
            }
            this.listener = null;
        }
    }
}
