/*
 * Holds the signed-in account's state: VIP status and expiry, score counters, sign-in streak,
 * device and the nested user profile with its token. The JSON constructor fills everything from
 * one server payload, reading account-level keys from the outer object and profile keys from its
 * "user" object. The setters and getters let callers read or adjust single values afterwards.
 */
package app.account.model;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import utils.StringUtils;

public class UserInfo {
    private Long accountId = null;
    private boolean vip = false;
    /**
     * Stays null unless the payload holds a non-empty vipExpireDate string.
     */
    private Date vipExpireDate = null;
    private String deviceId = null;
    private String deviceName = null;
    private Long userId = null;
    private String avatar = null;
    private String gender = null;
    private String name = null;
    private String username = null;
    private String status = null;
    /**
     * Only read from the nested user object; getToken returns it, while tokenExpire has a setter
     * but no getter in this class.
     */
    private String token = null;
    /**
     * Converted by fastjson's getDate, unlike vipExpireDate, which is parsed from a fixed text
     * pattern.
     */
    private Date tokenExpire = null;
    private boolean signedIn = false;
    /**
     * The Integer counters start at 0, matching what the JSON constructor's value getters give for
     * absent keys, so a default instance and a sparse payload read the same.
     */
    private Integer continueSignInCount = 0;
    private Integer score = 0;
    private Integer signScore = 0;
    private Integer rewardAdScore = 0;
    private Integer vipDays = 0;

    public UserInfo() {

    }

    /**
     * Value getters give 0 or false for absent keys. signedIn comes from the key "signIned".
     * accountId is the outer "id"; userId comes from the nested user object.
     */
    public UserInfo(JSONObject obj) {
        // Object getters such as getLong and getString return null for absent keys, so these
        // fields hold null instead of 0.
        setAccountId(obj.getLong("id"));
        setDeviceId(obj.getString("deviceId"));
        setDeviceName(obj.getString("deviceName"));
        setVip(obj.getBooleanValue("vip"));
        setScore(obj.getIntValue("score"));

        setSignedIn(obj.getBooleanValue("signIned"));
        setContinueSignInCount(obj.getIntValue("continueSignInCount"));
        setSignScore(obj.getIntValue("signScore"));

        setRewardAdScore(obj.getIntValue("rewardAdScore"));
        setVipDays(obj.getIntValue("vipDays"));
        // Parsed only when non-empty, with the pattern yyyy-MM-dd HH:mm:ss; an empty or missing
        // string leaves the field at its null default.
        String vipExpireDateStr = obj.getString("vipExpireDate");
        if (StringUtils.isNotEmpty(vipExpireDateStr)) {
            setVipExpireDate(StringUtils.parseDate(vipExpireDateStr, "yyyy-MM-dd HH:mm:ss"));
        }

        {
            // The payload must contain a "user" object, since it is dereferenced without a null
            // check; it supplies the profile fields and the session token with its expiry.
            JSONObject obj2 = obj.getJSONObject("user");
            setAvatar(obj2.getString("avatar"));
            setGender(obj2.getString("gender"));
            setUserId(obj2.getLong("id"));
            setName(obj2.getString("name"));
            setStatus(obj2.getString("status"));
            setToken(obj2.getString("token"));
            setTokenExpire(obj2.getDate("tokenExpire"));
            setUsername(obj2.getString("username"));
        }
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public void setVipDays(Integer vipDays) {
        this.vipDays = vipDays;
    }

    public void setVipExpireDate(Date vipExpireDate) {
        this.vipExpireDate = vipExpireDate;
    }

    public String getAvatar() {
        return avatar;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public Integer getRewardAdScore() {
        return rewardAdScore;
    }

    public Integer getScore() {
        return score;
    }

    public Integer getSignScore() {
        return signScore;
    }

    public String getToken() {
        return token;
    }

    public Integer getVipDays() {
        return vipDays;
    }

    public Date getVipExpireDate() {
        return vipExpireDate;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public boolean isVip() {
        return vip;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setContinueSignInCount(Integer continueSignInCount) {
        this.continueSignInCount = continueSignInCount;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRewardAdScore(Integer rewardAdScore) {
        this.rewardAdScore = rewardAdScore;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
    }

    public void setSignScore(Integer signScore) {
        this.signScore = signScore;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTokenExpire(Date tokenExpire) {
        this.tokenExpire = tokenExpire;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
