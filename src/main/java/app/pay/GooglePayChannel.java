/*
 * Runs Google Play in-app purchases as a payment channel. init connects a BillingClient and, once
 * it is connected, checks for purchases already owned; pay stores a per-trade server callback URL,
 * looks up the SKU and launches the billing flow with the account id and trade number attached.
 * onPurchasesUpdated receives purchase updates and sends each completed purchase to reportPurchase
 * on a background thread, which posts it to the stored URL. On a status-0 reply consumePurchase
 * consumes it, then onConsumed reports success and clears the stored URL. The single callback
 * field holds the one payment in progress; finishPayment and notifySuccess clear it, except for a
 * pending result.
 */
package app.pay;

import com.android.billingclient.api.PurchasesUpdatedListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.resources.AppBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.garrolix.libs.android.common.activity.BaseActivity;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import payment.PayCallback;

import helpers.ApkHelper;
import common.Delayer;
import logging.Logger;

import app.net.JsonCallback;
import app.http.HttpClients;

import strings.PayResourceIds;

import utils.StringUtils;
import utils.ThreadUtils;

public class GooglePayChannel implements PaymentChannel, PurchasesUpdatedListener {
    private static final Logger log = Logger.getLogger(GooglePayChannel.class);

    /**
     * Set in init to the application context; used for preference lookups and, in notifySuccess,
     * checked for being an AppBase.
     */
    private Context context = null;
    /**
     * Reassigned by every connectBilling call, including the reconnect after a disconnect, so it
     * refers to the newest client.
     */
    private BillingClient billingClient = null;
    /**
     * True only after the latest setup finished with response code 0; while false, pay fails with
     * "not init" and queryPurchases does nothing.
     */
    private boolean ready = false;
    /**
     * Callback of the payment in progress; while non-null, pay rejects a new payment, and
     * finishPayment (except status 5) or notifySuccess clears it.
     */
    private PayCallback callback = null;

    /**
     * Reads the trade number from the profile-id field that onSkuDetails filled in, and uses it to
     * find the URL that pay saved under TRADE_GOOGLE_CALLBACK_URL_ plus that number. With no
     * account identifiers or no stored URL, the payment fails with status 2 and nothing is posted.
     */
    private void reportPurchase(Purchase purchase, int retryCount) {
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        String callback = null;
        String tradeNo = null;
        if (accountIdentifiers != null) {
            String accountId = accountIdentifiers.getObfuscatedAccountId();
            tradeNo = accountIdentifiers.getObfuscatedProfileId();
            callback = EncryptedPrefs.getInstance(context).getString("TRADE_GOOGLE_CALLBACK_URL_" + tradeNo, null);
        }

        if (StringUtils.isEmpty(callback)) {
            finishPayment(2, "callback or trade id empty");
            return;
        }

        HttpClients httpClients = new HttpClients();
        Map<String, String> headers = new HashMap<>();
        Map<String, Object> postData = new HashMap<>();
        // deviceInfo and purchaseJson both carry the purchase's original JSON, and
        // purchaseSignature carries its signature; the map is sent as a JSON string with no extra
        // headers.
        postData.put("deviceInfo", purchase.getOriginalJson());
        postData.put("purchaseJson", purchase.getOriginalJson());
        postData.put("purchaseSignature", purchase.getSignature());
        // tradeNo is assigned twice, so this final copy is what lets the anonymous callback hand
        // the trade number to consumePurchase.
        final String tradeNoFinal = tradeNo;
        httpClients.post(callback, headers, JSON.toJSONString(postData), new JsonCallback() {
            // Sleeps one second on the background thread, then repeats the whole report with the
            // count raised by one, so each attempt looks up the stored URL again.
            private void retry(Purchase purchase, int retryCount) {
                ApkHelper.sleep(1000L);
                reportPurchase(purchase, retryCount + 1);
            }

            @Override
            public void onSuccess(JSONObject json) {
                // Only status 0 goes on to consuming. fastjson's getIntValue gives 0 for a missing
                // key, so a reply without a status is also treated as accepted.
                int status = json.getIntValue("status");
                String msg = json.getString("msg");
                if (status == 0) {
                    // Consumption keeps its own retry count, starting at 0, separate from the
                    // report's count.
                    consumePurchase(purchase, tradeNoFinal, 0);
                } else {
                    finishPayment(2, "server error");
                }
            }

            @Override
            public void onError(int httpCode, String msg, JSONObject json) {
                // 失败重试 retryCount ++
                if (retryCount >= 10) {
                    // 10次后不重试了
                    finishPayment(2, "notify server error");
                    return;
                }
                // The retry runs in the background so its sleep does not hold this callback's
                // thread. Counts 0 through 10 allow up to 11 posts before the payment fails.
                ThreadUtils.runInBackground(() -> retry(purchase, retryCount));
            }
        });
    }

    /**
     * Only state 1, the Play Billing purchased state, is consumed; a null purchase or any other
     * state fails with status 2 without calling the library.
     */
    private void consumePurchase(Purchase purchase, String tradeNo, int retryCount) {
        if (purchase == null) {
            finishPayment(2, "purchase is null");
            return;
        }

        if (purchase.getPurchaseState() != 1) {
            finishPayment(2, "purchase unfinish");
            return;
        }

        ConsumeParams.Builder builder = ConsumeParams.newBuilder();
        builder.setPurchaseToken(purchase.getPurchaseToken());
        // The library's result goes to onConsumed with the same trade number and retry count, so
        // retries keep counting.
        billingClient.consumeAsync(builder.build(), (e, token) -> {
            onConsumed(tradeNo, retryCount, purchase, e, token);
        });
    }

    /**
     * Sends every non-success outcome through the stored callback, if one is set, under this
     * channel's name.
     */
    private void finishPayment(int status, String msg) {
        if (callback != null) {
            callback.onFailure(getChannelName(), status, msg);
        }

        // status 5 means the payment is pending, so the callback is kept
        if (status != 5) {
            this.callback = null;
        }
    }

    /**
     * Calls onSuccess, then shows a success toast on the current activity when the context is an
     * AppBase that has one. It uses BaseActivity's own toast when it can and Delayer otherwise,
     * and it clears the callback in every case.
     */
    private void notifySuccess(Map<String, Object> extraData) {
        if (callback != null) {
            callback.onSuccess(getChannelName(), extraData);
        }

        if (context != null && context instanceof AppBase) {
            AppBase appBase = (AppBase) context;
            Activity activity = appBase.getCurrentActivity();
            if (activity != null) {
                if (activity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) activity;
                    baseActivity.toastSuccess(PayResourceIds.paySuccessStringId);
                } else {
                    Delayer.showToast(activity, activity.getString(PayResourceIds.paySuccessStringId), Toast.LENGTH_LONG);
                }
            }
        }
        callback = null;
    }

    /**
     * Response code 0 means consumed: success is reported and the trade's stored URL is
     * overwritten with null. Otherwise it retries at once with no delay; counts 0 through 10 allow
     * up to 11 consume calls before it fails with the library's debug message.
     */
    private void onConsumed(String tradeNo, int retryCount, Purchase purchase, BillingResult e, String token) {
        if (e.getResponseCode() == 0) {
            notifySuccess(new HashMap<>());
            EncryptedPrefs.getInstance(context).putString("TRADE_GOOGLE_CALLBACK_URL_" + tradeNo, null);
        } else {
            if (retryCount >= 10) {
                finishPayment(2, e.getDebugMessage());
                return;
            }
            consumePurchase(purchase, tradeNo, retryCount + 1);
        }
    }

    /**
     * Uses only the first SkuDetails returned. The account id goes into the account-id field as
     * text, so a null Long becomes "null", and the trade number goes into the profile-id field,
     * where reportPurchase reads it back.
     */
    private void onSkuDetails(Long accountId, String tradeNo, BaseActivity activity, BillingResult e, List skuDetailsList) {
        if (e.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
            SkuDetails skuDetails = (SkuDetails) skuDetailsList.get(0);
            // 拉起支付
            BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
            billingFlowParamsBuilder.setSkuDetails(skuDetails);

            // 携带自定义数据 回调给谷歌响应
            String accountid = accountId + "";
            billingFlowParamsBuilder.setObfuscatedAccountId(accountid);
            billingFlowParamsBuilder.setObfuscatedProfileId(tradeNo);

            BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
            BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
            if (billingResult.getResponseCode() == 0) {
                // all is ok
                return;
            }
        }
        // Reached after a failed query, an empty list, or a launch that did not return 0; all
        // three report "sku not found" with status 2.
        finishPayment(2, "sku not found");
    }

    private void handlePurchase(Purchase purchase) {
        reportPurchase(purchase, 0);
    }

    /**
     * Passes the owned-purchase query result to the same handler as live updates, so purchases
     * still unconsumed from an earlier flow are reported and consumed the same way.
     */
    private void onInappDetails(BillingResult billingResult, List list) {
        onPurchasesUpdated(billingResult, list);
    }

    private void querySkuDetails(BaseActivity activity, String sku, String skuType, Long accountId, String tradeNo) {
        // 构造查询SkuDetails 参数
        SkuDetailsParams.Builder queryParamBuilder = SkuDetailsParams.newBuilder();
        queryParamBuilder.setSkusList(Arrays.asList(sku));
        // 指定skuType : inapp（消耗性商品）, subs（订阅）
        switch (skuType) {
            case "INAPP":
                queryParamBuilder.setType("inapp");
                break;
            case "SUBSCRIPTION":
                queryParamBuilder.setType("subs");
                break;
            default:
                break;
        }

        // 查询SkuDetails
        billingClient.querySkuDetailsAsync(queryParamBuilder.build(), (e, list) -> {
            onSkuDetails(accountId, tradeNo, activity, e, list);
        });
    }

    /**
     * Queries owned in-app purchases only while connected; it runs after a successful setup and on
     * every onActivityResult.
     */
    private void queryPurchases() {
        if (ready && billingClient != null) {
            // 获取未消耗的消耗商品
            billingClient.queryPurchasesAsync("inapp", (e, list) -> {
                onInappDetails(e, list);
            });
        }
    }

    private void connectBilling() {
        BillingClient.Builder newBuilder = BillingClient.newBuilder(context);
        // Pending purchases are enabled, and this object becomes the purchase listener, so
        // onPurchasesUpdated receives every flow's outcome.
        newBuilder.enablePendingPurchases();
        newBuilder.setListener(this);
        billingClient = newBuilder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    log.info("init google pay success");
                    ready = true;
                    queryPurchases();
                } else {
                    log.info("init google pay error " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    ready = false;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                log.info("google pay disconnected");
                ready = false;
                // Builds and connects a new client at once; ready stays false until that setup
                // reports code 0.
                connectBilling();
            }
        });
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rechecks owned purchases after any activity result and returns false, so the result is
        // never claimed as handled here.
        queryPurchases();
        return false;
    }

    @Override
    public void init(Context context, Map<String, Object> extras) {
        // Keeps the application context, not the caller's; the extras map is not read.
        this.context = context.getApplicationContext();
        connectBilling();
    }

    @Override
    public void pay(BaseActivity context, Map<String, Object> requestParams, PayCallback callback) {
        // Both early exits report straight to the new callback and leave the stored callback
        // unchanged.
        if (!ready) {
            if (callback != null) {
                callback.onFailure(getChannelName(), 2, "not init");
            }
            return;
        }

        if (this.callback != null) {
            if (callback != null) {
                callback.onFailure(getChannelName(), 2, "last payment unfinish");
            }
            return;
        }
        // Stored before the async query, so failures from every later step reach this caller.
        this.callback = callback;

        String googleSku = (String) requestParams.get("GOOGLE_SKU");
        String googleSkuType = (String) requestParams.get("GOOGLE_SKU_TYPE");
        String tradeNo = (String) requestParams.get("TRADE_NO");
        // ACCOUNT_ID must hold a Long and the other keys Strings (or be absent); any other type
        // throws ClassCastException here.
        Long accountId = (Long) requestParams.get("ACCOUNT_ID");
        String callBackUrl = (String) requestParams.get("GOOGLE_CALL_BACK_URL");
        // The URL is saved per trade, so reportPurchase can find it from the trade number on the
        // purchase, including purchases found later by queryPurchases.
        EncryptedPrefs.getInstance(context).putString("TRADE_GOOGLE_CALLBACK_URL_" + tradeNo, callBackUrl);
        querySkuDetails(context, googleSku, googleSkuType, accountId, tradeNo);
    }

    @Override
    public String getChannelName() {
        return "GOOGLE_PLAY";
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == 1) {
            finishPayment(3, "cancel");
        } else if (billingResult.getResponseCode() != 0) {
            finishPayment(2, "faild");
        } else if (list != null && list.size() > 0) {
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == 1) {
                    // 已经支付
                    ThreadUtils.runInBackground(() -> handlePurchase(purchase));
                } else if (purchase.getPurchaseState() == 2) {// 挂起
                    finishPayment(5, context.getString(PayResourceIds.payPendingStringId));
                }
            }
        }
    }
}
