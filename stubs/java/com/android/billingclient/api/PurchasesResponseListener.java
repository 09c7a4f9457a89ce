// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing), which is not
// served from Maven Central. Only the members the app calls. No store is reachable: purchases are
// never made here; only a test may put one in place (BillingClient.setTestPurchase).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
