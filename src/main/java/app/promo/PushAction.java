/*
 * Models a push payload parsed from a fastjson object and acts on it according to its action type.
 * handleAction sends types 1 and 3 to opening a URL, type 2 to an in-app web page, type 4 to a
 * mini-program request through AccountManager, and type 5 to copying text and showing a confirm
 * dialog. The JSON constructor fills the fields once, and the static handlers read the private
 * fields directly. Type 0, and any type not listed, does nothing.
 */
package app.promo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.activity.AdWebViewActivity;

import app.login.AccountManager;

import java.util.ArrayList;
import java.util.List;

import helpers.ApkHelper;
import common.ClipboardHelper;
import common.Delayer;

import utils.StringUtils;

import app.core.StringIds;

public class PushAction
{
    private String title = null;
    private String content = null;
    private String iconUrl = null;
    private boolean outAppAlert = false;
    /**
     * Starts as an empty list and is replaced only when the JSON array has at least one element,
     * so an absent or empty array leaves it empty.
     */
    private List<String> imageUrls = new ArrayList<>();
    private int actionType = 0;

    private String pkgName = null;
    private String actionUrl = null;
    private String copyText = null;
    private String alertMessage = null;

    public PushAction()
    {

    }

    public PushAction(JSONObject jsonObject)
    {
        title = jsonObject.getString("title");
        content = jsonObject.getString("content");
        iconUrl = jsonObject.getString("iconUrl");
        actionType = jsonObject.getIntValue("actionType");
        pkgName = jsonObject.getString("pkgName");
        outAppAlert = jsonObject.getBooleanValue("outAppAlert");
        copyText = jsonObject.getString("copyText");
        alertMessage = jsonObject.getString("alertMessage");

        // When "actionUrl" is null or empty, the value under the key "acionUrl" is used instead,
        // so a payload with either key fills this field.
        actionUrl = jsonObject.getString("actionUrl");
        if (StringUtils.isEmpty(actionUrl))
        {
            actionUrl = jsonObject.getString("acionUrl");
        }

        JSONArray imageUrlsJA = jsonObject.getJSONArray("imageUrls");
        if (imageUrlsJA != null && imageUrlsJA.size() > 0)
        {
            imageUrls = imageUrlsJA.toJavaList(String.class);
        }
    }

    public static void handleAction(Context context, PushAction action)
    {
        if (action == null)
        {
            return;
        }

        // Type 0 is also what getIntValue returns when actionType is absent, so payloads without
        // that key are ignored here.
        if (action.getActionType() == 0)
        {
            return;
        }

        switch (action.getActionType())
        {
            case 1:
            case 3:
                openLink(context, action);
                break;

            case 2:
                openWebPage(context, action);
                break;

            case 4:
                launchApp(context, action);
                break;

            case 5:
                copyAndAlert(context, action);
                break;
            default:
                break;
        }
    }

    private static void openLink(Context context, PushAction action)
    {
        ApkHelper.openUrl(context, action.getActionUrl());
    }

    private static void copyAndAlert(Context context, PushAction action)
    {
        String copyText = action.copyText;
        String alertMessage = action.alertMessage;
        String actionUrl = action.actionUrl;
        // Nothing is copied and no dialog is shown unless the check on both copyText and
        // alertMessage passes.
        if (StringUtils.isNotEmpty(copyText, alertMessage))
        {
            ClipboardHelper.copy(context, copyText);
            // The dialog needs an Activity. With any other Context the text is still copied, but
            // no alert appears.
            if (context instanceof Activity)
            {
                Delayer.showDialog((Activity) context, context.getString(StringIds.alertTitle), alertMessage,
                        context.getString(StringIds.alertConfirm), (dialog, which) -> {
                            // Confirm opens the action URL. Cancel calls onAlertCancel, which has
                            // an empty body.
                            onAlertConfirm(actionUrl, context, action, dialog, which);
                        }, context.getString(StringIds.alertCancel), (dialog, which) -> {
                            onAlertCancel(dialog, which);
                        });
            }
        }
    }

    private static void openWebPage(Context context, PushAction action)
    {
        try
        {
            // An empty actionUrl opens nothing. When a URL is present, the titled start is used
            // only if a title exists; otherwise the URL-only start is used.
            if (StringUtils.isNotEmpty(action.actionUrl))
            {
                if (StringUtils.isNotEmpty(action.title))
                {
                    AdWebViewActivity.start(context, action.actionUrl, action.title);
                }
                else
                {
                    AdWebViewActivity.startWebViewWithUrl(context, action.actionUrl);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception from starting the page is printed and swallowed, so handleAction still
            // returns normally.
            e.printStackTrace();
        }
    }

    private static void launchApp(Context context, PushAction action)
    {
        String pkgName = action.pkgName;
        String actionUrl = action.actionUrl;
        // Both the package name and the URL must pass the emptiness check before the request is
        // made. The last argument is passed as null.
        if (StringUtils.isNotEmpty(pkgName, actionUrl))
        {
            AccountManager.getInstance().requestWxMiniApp(context, pkgName, actionUrl, null);
        }
    }

    private static void onAlertConfirm(String actionUrl, Context context, PushAction action, DialogInterface dialog, int which)
    {
        // Reads the URL again through the getter. This is the same actionUrl field that was
        // captured when the dialog was built.
        if (StringUtils.isNotEmpty(actionUrl))
        {
            ApkHelper.openUrl(context, action.getActionUrl());
        }
    }

    private static void onAlertCancel(DialogInterface dialog, int which)
    {

    }

    public int getActionType()
    {
        return actionType;
    }

    public String getActionUrl()
    {
        return actionUrl;
    }

    public List<String> getImageUrls()
    {
        return imageUrls;
    }

    public String getTitle()
    {
        return title;
    }
}
