/*
 * Signs a user in through the Facebook SDK's LoginManager and reports the profile to a
 * LoginCallback as a key/value map. initialize must run first: it creates the CallbackManager and
 * registers this object as the login callback. The host activity must then pass its results to
 * onActivityResult, which hands them to that manager. login stores the listener and starts the
 * login. On success, a Graph "me" request fetches id, name, gender and picture, and
 * handleGraphResponse builds the map. Results go out through notifySuccess or notifyError, which
 * clear the stored listener, so it hears at most one result per login.
 */
package app.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.CallbackManager;
import com.facebook.GraphResponse;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import com.garrolix.libs.android.common.activity.BaseActivity;

import logincallback.LoginCallback;
import logincallback.MiniAppCallback;
import logincallback.WxCccCallback;

import logging.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements FacebookCallback<LoginResult> and registers itself with LoginManager.getInstance().registerCallback together with callbackManager in
 * initialize.
 */
public class FacebookLogin implements LoginProvider, FacebookCallback<LoginResult> {
    private static final Logger LOG = Logger.getLogger(FacebookLogin.class);

    /**
     * Null until initialize runs, so onActivityResult throws NullPointerException if it is called
     * before initialize.
     */
    private CallbackManager callbackManager = null;
    /**
     * The listener for the login in progress. A second login before the first finishes replaces
     * it, so only the latest caller is told.
     */
    private LoginCallback listener = null;

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns the manager's own answer, so the host can tell whether this provider handled the
        // result.
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void initialize(Context context, Map<String, Object> socialParams) {
        callbackManager = CallbackManager.Factory.create();
        // Links LoginManager's results to this object's onSuccess, onCancel and onError. Calling
        // initialize again creates a new manager and registers again.
        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    @Override
    public void openApp(Context context, Map<String, Object> socialParams, MiniAppCallback listener) {
        if (listener != null) {
            // Reports errno 1 through the MiniAppCallback passed in, not the stored login
            // listener.
            listener.onError(getLoginType(), 1, "openApp method is not supported yet");
        }
    }

    @Override
    public void openCustomerServiceChat(Context context, Map<String, Object> socialParams, WxCccCallback listener) {
        if (listener != null) {
            // Reports through onResult rather than onError, still with code 1.
            listener.onResult(getLoginType(), 1, "openCustomerServiceChat method is not supported yet");
        }
    }

    @Override
    public void login(BaseActivity activity, Map<String, Object> socialParams, LoginCallback listener) {
        this.listener = listener;
        // The result does not come back from this call. It arrives later through callbackManager
        // as onSuccess, onCancel or onError.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    public int getLoginType() {
        // Type code 5 is sent with every callback so receivers can tell this provider apart;
        // GoogleLogin uses 4.
        return 5;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        final AccessToken accessToken = loginResult.getAccessToken();
        LOG.debug("登录成功");
        LOG.debug("user id = " + accessToken.getUserId());
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,gender,picture");
        // The lambda captures accessToken so the token string can go into the result map. Because
        // executeAsync is used, the listener is told only when the response arrives.
        GraphRequest request = GraphRequest.newMeRequest(accessToken, (object, response) -> handleGraphResponse(accessToken, object, response));
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onCancel() {
        LOG.debug("登录取消");
        // Errno 3 marks cancellation. Errors from onError use 2, and a null exception gives an empty
        // message.
        notifyError(3, "login cancel");
    }

    @Override
    public void onError(FacebookException exception) {
        LOG.debug("登录错误 ");
        String message = "";
        if (exception != null) {
            exception.printStackTrace();
            message = exception.getMessage();
        }
        // If exception is null, the message stays "".
        notifyError(2, message);
    }

    private void handleGraphResponse(AccessToken accessToken, JSONObject object, GraphResponse response) {
        if (response.getError() != null) {
            // A response error reports errno 2 with the error's message, and object is not read.
            notifyError(2, response.getError().getErrorMessage());
        }

        else {
            LOG.debug(object.toString());
            // optString returns "" for a missing key, so a missing id, name or gender becomes ""
            // rather than null.
            String id = object.optString("id");
            String name = object.optString("name");
            String gender = object.optString("gender");
            JSONObject dataO = object.optJSONObject("picture");

            // Stays null unless both "picture" and its "data" are JSON objects. For example,
            // {"picture":{"data":{"url":"u"}}} gives "u", no picture gives null, and data without
            // a url gives "".
            String imageUrl = null;
            if (dataO != null) {
                JSONObject dataO2 = dataO.optJSONObject("data");
                if (dataO2 != null) {
                    imageUrl = dataO2.optString("url");
                }
            }

            // FB03 is the only value here that can be null. FB05 carries the access token string
            // for the caller.
            Map<String, Object> loginResults = new HashMap<>();
            loginResults.put("FB01", id);
            loginResults.put("FB02", name);
            loginResults.put("FB04", gender);
            loginResults.put("FB03", imageUrl);
            loginResults.put("FB05", accessToken.getToken());
            notifySuccess(loginResults);
        }
    }

    private void notifySuccess(Map<String, Object> loginResults) {
        if (listener != null) {
            listener.onSuccess(getLoginType(), loginResults);
        }
        listener = null;
    }

    /**
     * The listener is cleared even when it was already null, so any further callbacks are dropped
     * until login stores a new one.
     */
    private void notifyError(int errno, String message) {
        if (listener != null) {
            listener.onError(getLoginType(), errno, message);
        }
        listener = null;
    }
}
