/*
 * Declares a payment channel: set-up with a context, a name used in callbacks, a pay call that
 * reports through PayCallback, and an activity-result hook.
 */
package app.pay;

import android.content.Context;
import android.content.Intent;

import com.garrolix.libs.android.common.activity.BaseActivity;

import java.util.Map;

import payment.PayCallback;

public interface PaymentChannel {

    /** 初始化 */
    void init(Context context, Map<String, Object> params);

    /** 获取通道名 */
    String getChannelName();

    /** 支付 */
    void pay(BaseActivity context, Map<String, Object> params, PayCallback callback);

    /** 拦截返回值 */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
