/*
 * Opens a feedback web page by POSTing a form of user and device details into the inherited
 * WebView, and lets the page pick images from the album. When the page asks for a file,
 * onShowFileChooser stores its ValueCallback in fileCallback and starts fileHelper's picker. The
 * result comes back through onActivityResult, which fileHelper consumes, then through onPicked,
 * which hands the URIs or null to the stored callback. start and startWithParams put the launch
 * data in intent extras, and onCreate reads them back to build the form. WebViewClientImpl filters
 * link clicks, and the back key steps through WebView history before closing.
 */
package com.garrolix.libs.android.plugins.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;

import com.garrolix.libs.android.plugins.utils.AdAlbumPickerSource;

import app.picker.ImagePicker;

import java.util.List;

import helpers.ApkHelper;
import logging.Logger;

import utils.StringUtils;

public class AdFeedbackActivity extends AdWebViewActivity implements ImagePicker.ImageCallback {

    private static final Logger LOG2 = Logger.getLogger(AdFeedbackActivity.class);
    /**
     * Holds the page's pending file request. It is set only in onShowFileChooser and answered in
     * onPicked or deliverFileResult.
     */
    private ValueCallback<Uri[]> fileCallback = null;
    /**
     * Registered with this activity as its callback in onCreate, so picker results arrive in
     * onPicked.
     */
    private AdAlbumPickerSource fileHelper = new AdAlbumPickerSource();

    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.setWebViewClient(new WebViewClientImpl());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
                AdFeedbackActivity.this.fileCallback = callback;
                AdFeedbackActivity.this.openFileChooser();
                // Returning true tells WebView the request is handled here, so the page waits
                // until fileCallback receives a value.
                return true;
            }
        });
    }


    /**
     * Passes nulls for the user fields, so the form carries only device fields and customInfo.
     */
    public static void start(Context context, String url, String title, String channelId) {
        startWithParams(context, url, title, channelId, null, null, null, null);
    }

    /**
     * Any null argument leaves its extra null. onCreate then drops nickname, avatar and openid
     * from the form, while channelId and contact still go into the customInfo JSON.
     */
    public static void startWithParams(Context context, String url, String title, String channelId, String accountId, String nickName, String avatar, String contact) {
        Intent intent = new Intent(context, AdFeedbackActivity.class);
        intent.putExtra("KEY_URL", url);
        intent.putExtra("KEY_TITLE", title);
        intent.putExtra("KEY_ACCOUNT_ID", accountId);
        intent.putExtra("KEY_NICK_NAME", nickName);
        intent.putExtra("KEY_AVATAR", avatar);
        intent.putExtra("KEY_CHANNEL_ID", channelId);
        intent.putExtra("KEY_CONTACT", contact);
        context.startActivity(intent);
    }

    private class WebViewClientImpl extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null) return false;
            try {
                if (url.startsWith("weixin://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            // A URL without this host string is dropped. Returning true without loading keeps the
            // WebView on the current page, so a link to any other host does nothing.
            if (!url.contains("support.qq.com")) {
                return true;
            }
            // Matching URLs are loaded explicitly in this same WebView.
            view.loadUrl(url);
            return true;
        }
    }

    private void openFileChooser() {
        fileHelper.pickImages(this, 1);
    }

    @Override
    public void onPicked(boolean isGranted, boolean cancelled, List<Uri> uris) {
        // Without permission, the page's request is answered with null. With permission, the URI
        // list is passed on to deliverFileResult.
        if (isGranted) {
            deliverFileResult(uris);
        } else {
            fileCallback.onReceiveValue(null);
        }
    }

    public void deliverFileResult(List<Uri> fileUris) {
        try {
            // Converts the list to the Uri[] that WebView expects. Any exception here is printed
            // and swallowed, so a failed delivery does not end the activity.
            fileCallback.onReceiveValue(fileUris.toArray(new Uri[0]));
            LOG2.debug("onReceiveValue");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both progress overrides are empty, so calls to them have no visible effect on this screen.
     */
    @Override
    public void hideProgressDialog() {
    }

    @Override
    public void showProgressDialog(String message) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // fileHelper returns true when it consumed the result of its own picker request. Only
        // other results reach the base class.
        if (!fileHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key first walks the page history. Only when there is no earlier page does the
        // activity close as usual.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String urlString = intent.getStringExtra("KEY_URL");
        String title = intent.getStringExtra("KEY_TITLE");
        String accoutId = intent.getStringExtra("KEY_ACCOUNT_ID");
        String nickName = intent.getStringExtra("KEY_NICK_NAME");
        String avatar = intent.getStringExtra("KEY_AVATAR");
        String channelId = intent.getStringExtra("KEY_CHANNEL_ID");
        String contact = intent.getStringExtra("KEY_CONTACT");

        if (StringUtils.isNotEmpty(title)) {
            setTitle(title);
        }
        fileHelper.setCallback(this);
        initWebView();

        // The form body is a run of name=value pairs, each value URL-encoded and followed by &, so
        // the body ends with a trailing &. Example: nickName "Ann Lee" yields nickname=Ann%20Lee&
        // before the fixed fields.
        StringBuilder postData = new StringBuilder();
        if (StringUtils.isNotEmpty(nickName)) {
            postData.append("nickname=");
            postData.append(Uri.encode(nickName));
            postData.append("&");
        }
        if (StringUtils.isNotEmpty(avatar)) {
            postData.append("avatar=");
            postData.append(Uri.encode(avatar));
            postData.append("&");
        }
        if (StringUtils.isNotEmpty(accoutId)) {
            postData.append("openid=");
            postData.append(Uri.encode(accoutId));
            postData.append("&");
        }
        // The package name, channelId and contact are bundled into one JSON object, and its string
        // is URL-encoded as the single customInfo value.
        JSONObject jo = new JSONObject();
        jo.put("pkgName", getPackageName());
        jo.put("channelId", channelId);
        jo.put("contact", contact);
        String customInfo = Uri.encode(jo.toJSONString());
        // The fixed fields use the form clientVersion=<version name>, os=android,
        // osVersion=Android-<release> and clientInfo=<brand>-<model>.
        postData.append("clientVersion=" + ApkHelper.getVersionName(this)).append("&")
                .append("os=android").append("&")
                .append("osVersion=Android-").append(Build.VERSION.RELEASE).append("&")
                .append("clientInfo=").append(Build.BRAND).append("-").append(Build.MODEL).append("&")
                .append("customInfo=").append(customInfo).append("&");
        // The body is sent to KEY_URL as a POST, converted to bytes by StringUtils.toBytes as
        // postUrl requires.
        webView.postUrl(urlString, StringUtils.toBytes(postData.toString()));
    }

    @Override
    protected void onNavigationBackClick() {
        finish();
    }
}
