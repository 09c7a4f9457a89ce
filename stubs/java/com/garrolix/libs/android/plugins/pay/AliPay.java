// Stand-in for the maker's Alipay plugin, which wraps the Alipay SDK (not served here).
// Alipay cannot be reached: every payment fails, so orders stay unpaid.
package com.garrolix.libs.android.plugins.pay;

import android.content.Context;
import android.content.Intent;

import com.garrolix.libs.android.common.activity.BaseActivity;

import java.util.Map;

import app.pay.PaymentChannel;
import payment.PayCallback;

public class AliPay implements PaymentChannel {
    private String appId = null;

    @Override
    public void init(Context context, Map<String, Object> params) {
        appId = (String) params.get("ALIPAY_APP_ID");
    }

    @Override
    public String getChannelName() {
        return "ALIPAY_APP";
    }

    @Override
    public void pay(BaseActivity context, Map<String, Object> params, PayCallback callback) {
        if (callback != null) {
            callback.onFailure(getChannelName(), 2, "Alipay is not available");
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
