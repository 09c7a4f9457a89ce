/*
 * Holds one order read from JSON by the constructor, which reads each key exactly once. There are
 * no setters, so the values stay as received. Every field has an object type, so an absent key
 * stays null instead of becoming 0. The WeChat, Alipay and Google fields are kept as the exact
 * strings the server sent.
 */
package model;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

/**
 * One order from the server, with the fields its payment channel needs. fee is in cents; status is
 * one of WAITING_PAY, PAYED, NOT_PAY, PAY_FAILED, CLOSED, REVOKED, REFUNDING, REFUNDED,
 * REFUNDED_ALL.
 */
public class Order {
    /**
     * Read from the key "id", not "orderId".
     */
    private Long orderId;
    private Long accountId;
    private String tradeNo;
    private String title;
    private String icon;
    /**
     * In cents: 1990 is 19.90.
     */
    private Integer fee;
    private String payMethod;
    private String status;
    private Integer vipDays;
    private Integer points;
    private String comments;
    private String expressInfo;
    private String expressNo;
    /**
     * Null when the JSON had no "created".
     */
    private Date createTime;

    /**
     * Stored exactly as received, because they are handed on as strings.
     */
    private String weixinAppId;
    private String weixinMchId;
    private String weixinPrepayId;
    private String weixinNonceStr;
    private String weixinPackageValue;
    private String weixinTimestamp;
    private String weixinSign;
    private String alipayPaymentParams;
    private String googleSku;
    private String googleSkuType;
    private String googleCallbackUrl;

    /**
     * Keys: id, accountId, tradeNo, title, icon, fee, payMethod, status,
     * vipDays, points, comments, expressInfo, expressNo, created (ms since the epoch), and the
     * channel fields weixinAppId, weixinMchId, weixinPrepayId, weixinNonceStr, weixinPackageValue,
     * weixinTimestamp, weixinSign, alipayPaymentParams, googleSku, googleSkuType,
     * googleCallbackUrl. Absent keys read as null.
     */
    public Order(JSONObject json) {
        orderId = json.getLong("id");
        accountId = json.getLong("accountId");
        tradeNo = json.getString("tradeNo");
        title = json.getString("title");
        icon = json.getString("icon");
        fee = json.getInteger("fee");
        payMethod = json.getString("payMethod");
        status = json.getString("status");
        vipDays = json.getInteger("vipDays");
        points = json.getInteger("points");
        comments = json.getString("comments");
        expressInfo = json.getString("expressInfo");
        expressNo = json.getString("expressNo");
        // Read as a Long so an absent key stays null and does not become a Date at the epoch.
        Long created = json.getLong("created");
        // For example, created 0 gives the epoch instant.
        createTime = created == null ? null : new Date(created);

        weixinAppId = json.getString("weixinAppId");
        weixinMchId = json.getString("weixinMchId");
        weixinPrepayId = json.getString("weixinPrepayId");
        weixinNonceStr = json.getString("weixinNonceStr");
        weixinPackageValue = json.getString("weixinPackageValue");
        weixinTimestamp = json.getString("weixinTimestamp");
        weixinSign = json.getString("weixinSign");
        alipayPaymentParams = json.getString("alipayPaymentParams");
        googleSku = json.getString("googleSku");
        googleSkuType = json.getString("googleSkuType");
        googleCallbackUrl = json.getString("googleCallbackUrl");
    }

    public Long getOrderId() {
        return orderId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Null when "fee" was absent, so unboxing it without a check throws.
     */
    public Integer getFee() {
        return fee;
    }

    public String getPayMethod() {
        return payMethod;
    }

    /**
     * One of the status names listed on the class, or null.
     */
    public String getStatus() {
        return status;
    }

    public Integer getVipDays() {
        return vipDays;
    }

    public Integer getPoints() {
        return points;
    }

    public String getComments() {
        return comments;
    }

    public String getExpressInfo() {
        return expressInfo;
    }

    public String getExpressNo() {
        return expressNo;
    }

    /**
     * Returns the order's own Date object, which is mutable, so changing it changes this order.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public String getWeixinAppId() {
        return weixinAppId;
    }

    public String getWeixinMchId() {
        return weixinMchId;
    }

    public String getWeixinPrepayId() {
        return weixinPrepayId;
    }

    public String getWeixinNonceStr() {
        return weixinNonceStr;
    }

    public String getWeixinPackageValue() {
        return weixinPackageValue;
    }

    public String getWeixinTimestamp() {
        return weixinTimestamp;
    }

    public String getWeixinSign() {
        return weixinSign;
    }

    /**
     * Passed through as the single string received.
     */
    public String getAlipayPaymentParams() {
        return alipayPaymentParams;
    }

    public String getGoogleSku() {
        return googleSku;
    }

    public String getGoogleSkuType() {
        return googleSkuType;
    }

    /**
     * Null when the server sent no Google data.
     */
    public String getGoogleCallbackUrl() {
        return googleCallbackUrl;
    }
}
