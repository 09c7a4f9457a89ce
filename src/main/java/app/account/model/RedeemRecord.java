/*
 * Maps one redemption entry from a fastjson object into fields, with setters for each field and
 * getters only for VIP days and earned score.
 */
package app.account.model;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

public class RedeemRecord {
    private Long recordId;
    private Integer vipDays;
    private Integer earnScore;
    private Date expiredDate;
    private Long appId;
    private Long accountId;
    /**
     * Kept as the number the payload sends, with no conversion to a Date, unlike expiredDate.
     */
    private Long redeemDate;

    public RedeemRecord() {
    }

    /**
     * Uses fastjson's object getters, so each absent key leaves its field null rather than 0; the
     * record id comes from the key "id", and expiredDate is converted by getDate.
     */
    public RedeemRecord(JSONObject obj) {
        setRecordId(obj.getLong("id"));
        setVipDays(obj.getInteger("vipDays"));
        setEarnScore(obj.getInteger("earnScore"));
        setExpiredDate(obj.getDate("expiredDate"));
        setAppId(obj.getLong("appId"));
        setAccountId(obj.getLong("accountId"));
        setRedeemDate(obj.getLong("redeemDate"));
    }

    public Integer getEarnScore() {
        return earnScore;
    }

    public Integer getVipDays() {
        return vipDays;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public void setEarnScore(Integer earnScore) {
        this.earnScore = earnScore;
    }

    public void setExpiredDate(Date expiredDate) {
        this.expiredDate = expiredDate;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public void setRedeemDate(Long redeemDate) {
        this.redeemDate = redeemDate;
    }

    public void setVipDays(Integer vipDays) {
        this.vipDays = vipDays;
    }
}
