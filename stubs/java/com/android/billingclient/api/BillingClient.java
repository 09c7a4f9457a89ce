// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing), which is not
// served from Maven Central. Only the members the app calls. No store is reachable: purchases are
// never made here; only a test may put one in place (BillingClient.setTestPurchase).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once. Product details are given for any requested product id. A purchase flow ends
 * as cancelled by the user, unless a test has put a purchase in place with setTestPurchase: the
 * flow then delivers it (carrying the flow's obfuscated account and profile ids), and it stays owned
 * until consumed.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static String testPurchaseJson = null;
    private static String testPurchaseSignature = null;
    private static final List<Purchase> owned = new ArrayList<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: the purchase the next flows deliver (JSON with at least purchaseToken;
     * purchaseState 4 makes it pending), or null to make flows end unpaid again. Also forgets owned
     * purchases.
     */
    public static synchronized void setTestPurchase(String jsonPurchaseInfo, String signature) {
        testPurchaseJson = jsonPurchaseInfo;
        testPurchaseSignature = signature;
        owned.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                JSONObject json = new JSONObject();
                json.put("productId", sku);
                json.put("type", params.getSkuType());
                details.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (testPurchaseJson != null) {
                try {
                    JSONObject json = new JSONObject(testPurchaseJson);
                    json.put("productId", params.getSkuDetails().getSku());
                    json.put("obfuscatedAccountId", params.getObfuscatedAccountId());
                    json.put("obfuscatedProfileId", params.getObfuscatedProfileId());
                    purchase = new Purchase(json.toString(), testPurchaseSignature);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                owned.add(purchase);
            }
        }
        if (purchase == null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "user canceled"), null);
        } else {
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(owned);
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean removed = false;
        synchronized (BillingClient.class) {
            for (Purchase p : new ArrayList<>(owned)) {
                if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                    owned.remove(p);
                    removed = true;
                }
            }
        }
        int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        responseListener.onConsumeResponse(new BillingResult(code, removed ? "" : "item not owned"), params.getPurchaseToken());
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
