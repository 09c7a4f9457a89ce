/*
 * Keeps one shared PayManager that talks to the app server's goods and order endpoints and hands
 * orders to the payment channels registered on this device. Each load or create method posts a
 * JSON body with deviceInfo and the builder's headers, treats a reply whose status is 0 as
 * success, and reports through an optional callback. initChannels fills the channel list from the
 * flags in extras, so it must run before payOrder; otherwise payOrder reports the pay method as
 * unsupported. payOrder then picks a channel by the order's pay method and passes it that
 * channel's fields from the Order, and onActivityResult forwards activity results to every
 * registered channel.
 */
package app.pay;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.activity.BaseAppActivity;
import com.garrolix.libs.android.plugins.pay.AliPay;
import com.garrolix.libs.android.plugins.pay.WeiXinPay;
import com.garrolix.libs.android.plugins.utils.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.App;
import app.core.StringIds;

import callback.ResultCallback;
import callback.ResultListCallback;
import callback.ResultWithCodeCallback;

import model.Goods;
import model.Order;

import payment.PayCallback;

import app.net.JsonCallback;
import app.net.RequestBuilder;

import logging.Logger;

import utils.StringUtils;

public class PayManager
{
    private static final Logger logger = Logger.getLogger(PayManager.class);
    /**
     * Created lazily on the first getInstance call and then returned to every later caller, so the
     * channel list below is shared app-wide.
     */
    private static PayManager instance = null;
    /**
     * Entries are only appended by the init methods, so calling initChannels twice registers
     * duplicates; findChannel then returns the earlier one.
     */
    private List<PaymentChannel> channels = new ArrayList<>();

    private PayManager()
    {
    }

    public static PayManager getInstance()
    {
        if (instance == null)
        {
            instance = new PayManager();
        }
        return instance;
    }

    /**
     * Maps a pay-method string to a channel implementation, returning null for any string not in
     * the switch.
     */
    private static PaymentChannel createPayChannel(String type)
    {
        PaymentChannel pc = null;
        try
        {
            // The switch has no default, so an unknown type leaves pc null. A null type makes the
            // String switch throw NullPointerException, which the catch below also turns into a
            // null result.
            switch (type)
            {
                case "WECHAT_APP":
                    pc = new WeiXinPay();
                    break;
                case "ALIPAY_APP":
                    pc = new AliPay();
                    break;
                case "GOOGLE_PLAY":
                    pc = new GooglePayChannel();
                    break;
            }
        } catch (Throwable e)
        {
            // Any Throwable thrown while constructing a channel is only logged, so every caller
            // has to null-check the result.
            logger.debug("login type " + type + " not found");
        }
        return pc;
    }

    public List<String> getChannelNames()
    {
        // A set removes repeated names: if the same channel type was registered twice, its name
        // appears once. The list order follows the HashSet, not registration order.
        Set<String> names = new HashSet<String>();
        for (PaymentChannel pc : channels)
        {
            if (pc != null)
            {
                names.add(pc.getChannelName());
            }
        }
        return new ArrayList<String>(names);
    }

    /**
     * Resolves the currency symbol shown with prices, falling back to the built-in default.
     */
    public static String getCurrencyMark(App app)
    {
        JSONObject extras = app.getExtras();
        String currencyMark = "￥";
        if (extras != null)
        {
            if (extras.containsKey("currency_mark"))
            {
                String tempCurrencyMark = extras.getString("currency_mark");
                // An empty value counts as absent: {"currency_mark":"$"} yields "$", while
                // {"currency_mark":""} or no key keeps the default.
                if (!StringUtils.isEmpty(tempCurrencyMark))
                {
                    currencyMark = tempCurrencyMark;
                }
            }
        }
        return currencyMark;
    }

    public void loadGoodsDetail(App app, Long goodsId, ResultCallback<Goods> callback)
    {
        // Every request method builds its URL from app.getApiUrl() plus a fixed path and always
        // sends deviceInfo from a fresh RequestBuilder.
        String url = app.getApiUrl() + "/api/app/goods/detail";
        RequestBuilder builder = new RequestBuilder(app, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", builder.buildDeviceInfo());
        paramMap.put("id", goodsId);
        HttpHelper.postJson(url, builder.buildHeaders(), paramMap, new JsonCallback()
        {
            @Override
            public void onSuccess(JSONObject jo)
            {
                logger.debug("load goods detail = " + jo.toJSONString());
                // Only status 0 is success; any other status, like a transport error in onError,
                // reaches the callback as (false, null). The callback is optional in every method
                // here.
                int status = jo.getIntValue("status");
                if (status == 0)
                {
                    JSONObject data = jo.getJSONObject("data");
                    // The Goods is built from the reply's data object, and the full reply is
                    // logged above before parsing.
                    Goods goods = new Goods(data);
                    if (callback != null) callback.onResult(true, goods);
                } else
                {
                    if (callback != null) callback.onResult(false, null);
                }
            }

            @Override
            public void onError(int code, String msg, JSONObject jo)
            {
                logger.debug("load goods detail orders error " + code + " " + msg);
                if (callback != null) callback.onResult(false, null);
            }
        });
    }

    public void loadGoods(App app, Long channelId, String goodsType, ResultListCallback<Goods> callback)
    {
        String url = app.getApiUrl() + "/api/app/goods";
        RequestBuilder builder = new RequestBuilder(app, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", builder.buildDeviceInfo());
        paramMap.put("channelId", channelId);
        paramMap.put("type", goodsType);
        HttpHelper.postJson(url, builder.buildHeaders(), paramMap, new JsonCallback()
        {
            @Override
            public void onSuccess(JSONObject jo)
            {
                int status = jo.getIntValue("status");
                String msg = jo.getString("msg");
                if (status == 0)
                {
                    List<Goods> goodses = new ArrayList<>();
                    JSONArray data = jo.getJSONArray("data");
                    // An empty data array still counts as success and delivers an empty list.
                    for (int i = 0; i < data.size(); ++i)
                    {
                        JSONObject row = data.getJSONObject(i);
                        goodses.add(new Goods(row));
                    }
                    if (callback != null) callback.onResult(true, goodses);
                } else
                {
                    if (callback != null) callback.onResult(false, null);
                }
            }

            @Override
            public void onError(int code, String msg, JSONObject jo)
            {
                logger.debug("load goods error " + code + " " + msg);
                if (callback != null) callback.onResult(false, null);
            }
        });
    }

    public void loadOrderDetail(App app, Long orderId, Long accountId, ResultCallback<Order> callback)
    {
        // Fetches one order for the given account; the Order is built from the reply's data
        // object.
        String url = app.getApiUrl() + "/api/app/order/detail";
        RequestBuilder builder = new RequestBuilder(app, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", builder.buildDeviceInfo());
        paramMap.put("orderId", orderId);
        paramMap.put("accountId", accountId);
        HttpHelper.postJson(url, builder.buildHeaders(), paramMap, new JsonCallback()
        {
            @Override
            public void onSuccess(JSONObject jo)
            {
                int status = jo.getIntValue("status");
                String msg = jo.getString("msg");
                if (status == 0)
                {
                    JSONObject row = jo.getJSONObject("data");
                    Order order = new Order(row);
                    if (callback != null) callback.onResult(true, order);
                } else
                {
                    if (callback != null) callback.onResult(false, null);
                }
            }

            @Override
            public void onError(int code, String msg, JSONObject jo)
            {
                logger.debug("load orders error " + code + " " + msg);
                if (callback != null) callback.onResult(false, null);
            }
        });
    }

    public void loadRecentOrders(App app, Integer appId, Long accountId, ResultListCallback<Order> callback)
    {
        String url = app.getApiUrl() + "/api/app/order/recent";
        RequestBuilder builder = new RequestBuilder(app, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", builder.buildDeviceInfo());
        // Requests recent orders for the given app and account, logs the raw reply, and parses
        // data into Orders in reply order.
        paramMap.put("appId", appId);
        paramMap.put("accountId", accountId);
        HttpHelper.postJson(url, builder.buildHeaders(), paramMap, new JsonCallback()
        {
            @Override
            public void onSuccess(JSONObject jo)
            {
                logger.debug(jo.toJSONString());
                int status = jo.getIntValue("status");
                String msg = jo.getString("msg");
                if (status == 0)
                {
                    List<Order> orders = new ArrayList<>();
                    JSONArray data = jo.getJSONArray("data");
                    for (int i = 0; i < data.size(); ++i)
                    {
                        JSONObject row = data.getJSONObject(i);
                        Order order = new Order(row);
                        orders.add(order);
                    }
                    if (callback != null) callback.onResult(true, orders);
                } else
                {
                    if (callback != null) callback.onResult(false, null);
                }
            }

            @Override
            public void onError(int code, String msg, JSONObject jo)
            {
                logger.debug("load orders error " + code + " " + msg);
                if (callback != null) callback.onResult(false, null);
            }
        });
    }

    public void cancelOrder(App app, Long orderId, Long accountId, ResultCallback<Order> callback)
    {
        String url = app.getApiUrl() + "/api/app/order/cancel";
        RequestBuilder builder = new RequestBuilder(app, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", builder.buildDeviceInfo());
        paramMap.put("orderId", orderId);
        paramMap.put("accountId", accountId);
        HttpHelper.postJson(url, builder.buildHeaders(), paramMap, new JsonCallback()
        {
            @Override
            public void onSuccess(JSONObject jo)
            {
                int status = jo.getIntValue("status");
                String msg = jo.getString("msg");
                // Only the outcome is reported: the Order argument is null even when the server
                // confirms the cancel with status 0.
                if (callback != null) callback.onResult(status == 0, null);
            }

            @Override
            public void onError(int code, String msg, JSONObject jo)
            {
                logger.debug("cancel orders error " + code + " " + msg);
                if (callback != null) callback.onResult(false, null);
            }
        });
    }

    /**
     * Creates a server-side order that payOrder can then pay; goodsType is fixed to "VIP".
     */
    public void createVipOrder(BaseAppActivity aContext, Long accountId, Long goodsId,
                               String payMethod, ResultCallback<Order> callback)
    {
        App app = aContext.getApp();
        String url = app.getApiUrl() + "/api/app/vip/order/create";
        RequestBuilder builder = new RequestBuilder(app, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", builder.buildDeviceInfo());
        // goodsId must be non-null because toString is called on it, whereas accountId is put into
        // the map as it is.
        paramMap.put("goodsId", goodsId.toString());
        paramMap.put("payMethod", payMethod);
        paramMap.put("goodsType", "VIP");
        paramMap.put("accountId", accountId);

        HttpHelper.postJson(url, builder.buildHeaders(), paramMap, new JsonCallback()
        {
            @Override
            public void onSuccess(JSONObject jo)
            {
                logger.debug(jo.toJSONString());
                int status = jo.getIntValue("status");
                String msg = jo.getString("msg");
                if (status == 0)
                {
                    // The returned Order carries the pay-method fields that the payWith methods
                    // later read, such as the prepay data or the Google SKU.
                    JSONObject row = jo.getJSONObject("data");
                    Order order = new Order(row);
                    if (callback != null) callback.onResult(true, order);
                } else
                {
                    if (callback != null) callback.onResult(false, null);
                }
            }

            @Override
            public void onError(int code, String msg, JSONObject jo)
            {
                logger.debug("pay error " + code + " " + msg);
                if (callback != null) callback.onResult(false, null);
            }
        });
    }

    /**
     * Like createVipOrder but with delivery details and a score flag, and with a callback that
     * also receives a numeric code.
     */
    public void createMallOrder(BaseAppActivity aContext, Long accountId, Long goodsId, boolean useScore,
                                String cell, String name, String address, String comments,
                                String payMethod, ResultWithCodeCallback<Order> callback)
    {
        App app = aContext.getApp();
        String url = app.getApiUrl() + "/api/app/mall/order/create";
        RequestBuilder builder = new RequestBuilder(app, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", builder.buildDeviceInfo());
        // String concatenation sends accountId as text, so a null id becomes the string "null"
        // instead of throwing.
        paramMap.put("accountId", "" + accountId);
        paramMap.put("goodsId", goodsId.toString());
        paramMap.put("useScore", useScore);
        paramMap.put("cell", cell);
        paramMap.put("name", name);
        paramMap.put("address", address);
        paramMap.put("comments", comments);
        paramMap.put("payMethod", payMethod);

        HttpHelper.postJson(url, builder.buildHeaders(), paramMap, new JsonCallback()
        {
            @Override
            public void onSuccess(JSONObject jo)
            {
                logger.debug(jo.toJSONString());
                int status = jo.getIntValue("status");
                String msg = jo.getString("msg");
                if (status == 0)
                {
                    JSONObject row = jo.getJSONObject("data");
                    Order order = new Order(row);
                    // The third argument is the server's status, so on success it is always 0 and
                    // a failure reply passes the server's non-zero status.
                    if (callback != null) callback.onResult(true, order, status);
                } else
                {
                    if (callback != null) callback.onResult(false, null,status);
                }
            }

            @Override
            public void onError(int code, String msg, JSONObject jo)
            {
                logger.debug("pay error " + code + " " + msg);
                // On a transport error the code from HttpHelper is passed instead, so the callback
                // cannot tell the two sources apart by the argument alone.
                if (callback != null) callback.onResult(false, null,code);
            }
        });
    }

    /**
     * Creates a donation order whose amount is the caller-supplied fee; goodsType is fixed to
     * "DONATE".
     */
    public void createDonateOrder(BaseAppActivity aContext, Long channelId, Long accountId, Integer fee,
                                  String title, String icon, String payMethod, ResultCallback<Order> callback)
    {
        App app = aContext.getApp();
        String url = app.getApiUrl() + "/api/app/donate/order/create";
        RequestBuilder builder = new RequestBuilder(app, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", builder.buildDeviceInfo());
        paramMap.put("title", title);
        paramMap.put("icon", icon);
        // fee must be non-null since toString is called on it.
        paramMap.put("fee", fee.toString());
        paramMap.put("payMethod", payMethod);
        paramMap.put("goodsType", "DONATE");
        paramMap.put("accountId", "" + accountId);
        // The channelId is sent in the goodsId field, concatenated to text like accountId.
        paramMap.put("goodsId", "" + channelId);

        HttpHelper.postJson(url, builder.buildHeaders(), paramMap, new JsonCallback()
        {
            @Override
            public void onSuccess(JSONObject jo)
            {
                logger.debug(jo.toJSONString());
                int status = jo.getIntValue("status");
                String msg = jo.getString("msg");
                if (status == 0)
                {
                    JSONObject row = jo.getJSONObject("data");
                    Order order = new Order(row);
                    if (callback != null) callback.onResult(true, order);
                } else
                {
                    if (callback != null) callback.onResult(false, null);
                }
            }

            @Override
            public void onError(int code, String msg, JSONObject jo)
            {
                logger.debug("pay error " + code + " " + msg);
                if (callback != null) callback.onResult(false, null);
            }
        });
    }

    /**
     * Registers channels in a fixed order (Alipay, WeChat, Google Play), which is also the order
     * findChannel searches. extras must be non-null, and a missing flag reads as false with
     * fastjson's getBooleanValue.
     */
    public void initChannels(Context aContext, JSONObject extras)
    {
        initAliPay(aContext, extras);
        initWeixinPay(aContext, extras);
        initGooglePay(aContext, extras);
    }

    public void initAliPay(Context aContext, JSONObject extras)
    {
        boolean canAliPay = extras.getBooleanValue("can_ali_pay");
        // The app id is read from string resources even when the flag is off; it is only used when
        // a channel is created.
        String aliPayAppId = aContext.getString(StringIds.alipayAppId);
        if (canAliPay)
        {
            PaymentChannel pc = createPayChannel("ALIPAY_APP");
            if (pc != null)
            {
                Map<String, Object> paramsMap = new HashMap<String, Object>();
                paramsMap.put("ALIPAY_APP_ID", aliPayAppId);
                // The channel is added to the list only after init has been called on it with the
                // app id.
                pc.init(aContext, paramsMap);
                channels.add(pc);
            }
        }
    }

    public void initWeixinPay(Context aContext, JSONObject extras)
    {
        boolean canWxPay = extras.getBooleanValue("can_wx_pay");
        String wxAppId = aContext.getString(StringIds.weixinAppId);
        if (canWxPay)
        {
            // WeChat needs both the server flag and a non-empty app id resource; either one
            // missing leaves the channel unregistered.
            if (StringUtils.isNotEmpty(wxAppId))
            {
                PaymentChannel pc = createPayChannel("WECHAT_APP");
                if (pc != null)
                {
                    Map<String, Object> paramsMap = new HashMap<String, Object>();
                    paramsMap.put("WEIXIN_APP_ID", wxAppId);
                    pc.init(aContext, paramsMap);
                    channels.add(pc);
                }
            }
        }
    }

    public void initGooglePay(Context aContext, JSONObject extras)
    {
        boolean canGooglePay = extras.getBooleanValue("can_google_pay");
        if (canGooglePay)
        {
            PaymentChannel pc = createPayChannel("GOOGLE_PLAY");
            if (pc != null)
            {
                Map<String, Object> paramsMap = new HashMap<String, Object>();
                // Google Play gets an empty parameter map; all of its order-specific data arrives
                // later through pay.
                pc.init(aContext, paramsMap);
                channels.add(pc);
            }
        }
    }

    /**
     * Returns the first registered channel whose getChannelName equals name ignoring case, or
     * null. name must be non-null since equalsIgnoreCase is called on it.
     */
    public PaymentChannel findChannel(String name)
    {
        for (PaymentChannel pc : channels)
        {
            if (pc != null)
            {
                // The payWith methods look up the same strings that createPayChannel switches on,
                // so a channel is found only if its reported name matches one of them.
                if (name.equalsIgnoreCase(pc.getChannelName()))
                {
                    return pc;
                }
            }
        }
        return null;
    }

    /**
     * Same search as findChannel, answering only whether a match exists.
     */
    public boolean hasChannel(String name)
    {
        for (PaymentChannel pc : channels)
        {
            if (pc != null)
            {
                if (name.equalsIgnoreCase(pc.getChannelName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 在activity中回调
     *
     * @return 如果返回true表示所有的activity回调都不需要继续下传, 否则继续下传
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every registered channel sees every result whatever the requestCode, so each channel has
        // to ignore results that are not its own.
        for (PaymentChannel pc : channels)
        {
            if (pc != null)
            {
                pc.onActivityResult(requestCode, resultCode, data);
            }
        }
        // Returns false regardless of what the channels did, so the calling activity keeps passing
        // the result on.
        return false;
    }

    public void payOrder(BaseAppActivity aContext, Order order, PayCallback callback)
    {
        // order.getPayMethod() must be non-null, because a switch on a null String throws
        // NullPointerException here and nothing catches it.
        switch (order.getPayMethod())
        {
            case "WECHAT_APP":
                payWithWeixin(aContext, order, callback);
                break;
            case "ALIPAY_APP":
                payWithAlipay(aContext, order, callback);
                break;
            case "GOOGLE_PLAY":
                payWithGooglePlay(aContext, order, callback);
                break;
            default:
                // An unknown method fails with code 1 and the method string as the channel name,
                // without looking up any channel.
                if (callback != null) callback.onFailure(order.getPayMethod(), 1, "不支持的支付方式");
                break;
        }
    }

    /**
     * Fails with code 1 when no WECHAT_APP channel was registered; otherwise it passes the order's
     * server-issued prepay fields to the channel under WEIXIN_ keys.
     */
    private void payWithWeixin(BaseAppActivity aContext, Order order, PayCallback callback)
    {
        PaymentChannel pc = findChannel("WECHAT_APP");
        if (pc == null)
        {
            if (callback != null) callback.onFailure("WECHAT_APP", 1, "不支持微信支付");
            return;
        }
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("WEIXIN_MCH_ID", order.getWeixinMchId());
        paramsMap.put("WEIXIN_PREPAY_ID", order.getWeixinPrepayId());
        paramsMap.put("WEIXIN_APP_ID", order.getWeixinAppId());
        paramsMap.put("WEIXIN_NONCE_STR", order.getWeixinNonceStr());
        paramsMap.put("WEIXIN_PACKAGE_VALUE", order.getWeixinPackageValue());
        paramsMap.put("WEIXIN_TIMESTAMP", order.getWeixinTimestamp());
        paramsMap.put("WEIXIN_SIGN", order.getWeixinSign());
        // The same callback is passed to the channel, which reports the payment result on it.
        pc.pay(aContext, paramsMap, callback);
    }

    /**
     * Alipay needs only the order's payment-parameter string, which is passed to the channel as it
     * is.
     */
    private void payWithAlipay(BaseAppActivity aContext, Order order, PayCallback callback)
    {
        PaymentChannel pc = findChannel("ALIPAY_APP");
        if (pc == null)
        {
            if (callback != null) callback.onFailure("ALIPAY_APP", 1, "不支持支付宝支付");
            return;
        }
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("ALIPAY_PAYMENT_PARAMS", order.getAlipayPaymentParams());
        pc.pay(aContext, paramsMap, callback);
    }

    /**
     * Passes the SKU, its type, a callback URL, the trade number and the account id that the order
     * carries. A missing channel fails with code 1 like the other methods.
     */
    private void payWithGooglePlay(BaseAppActivity aContext, Order order, PayCallback callback)
    {
        PaymentChannel pc = findChannel("GOOGLE_PLAY");
        if (pc == null)
        {
            if (callback != null) callback.onFailure("GOOGLE_PLAY", 1, "不支持谷歌支付");
            return;
        }
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("GOOGLE_SKU", order.getGoogleSku());
        paramsMap.put("GOOGLE_SKU_TYPE", order.getGoogleSkuType());
        paramsMap.put("GOOGLE_CALL_BACK_URL", order.getGoogleCallbackUrl());
        paramsMap.put("TRADE_NO", order.getTradeNo());
        paramsMap.put("ACCOUNT_ID", order.getAccountId());
        pc.pay(aContext, paramsMap, callback);
    }
}
