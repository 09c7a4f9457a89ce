/*
 * Part of the backend stand-in (see StubServer): accounts, login, captcha, tickets, sign-in,
 * redeem codes and points, all in memory.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import stubserver.StubServer.Request;

class Accounts {

    /** Status codes the app reads. */
    static final int NOT_ENOUGH_SCORE = 100003;
    static final int ALREADY_SIGNED_IN = 100004;
    static final int CAPTCHA_WRONG = 100006;
    static final int PASSWORD_WRONG = 100007;
    static final int LOGIN_REQUIRED = 100008;
    static final int REDEEM_NO_SUCH_CODE = 100016;
    static final int REDEEM_USED = 100017;
    static final int REDEEM_EXPIRED = 100018;
    static final int REDEEM_DISABLED = 100019;
    static final int REDEEM_ONCE_PER_ACCOUNT = 100020;

    static final int SIGN_SCORE = 10;
    static final int REWARD_AD_SCORE = 5;
    static final long DAY_MS = 24L * 3600 * 1000;
    static final long TOKEN_LIFE_MS = 30 * DAY_MS;

    private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    static class Account {
        long id;
        String username;
        String password;
        String name;
        String avatar;
        String gender;
        String token;
        long tokenExpire;
        int score;
        long vipExpire;
        LocalDate lastSignIn;
        int continueSignInCount;
        String deviceId;
        String deviceName;
    }

    static class ScoreLog {
        long id;
        long accountId;
        int change;
        int score;
        String type;
        String info;
        long created;
    }

    static class RedeemCode {
        String code;
        int vipDays;
        int score;
        long expire;
        boolean disabled;
        Long usedBy;
    }

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(10000);
    private final Map<Long, Account> byId = new ConcurrentHashMap<>();
    private final Map<String, Account> byLogin = new ConcurrentHashMap<>();
    private final List<ScoreLog> scoreLogs = new ArrayList<>();
    private final Map<String, RedeemCode> codes = new ConcurrentHashMap<>();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, Long> tickets = new ConcurrentHashMap<>();

    Accounts() {
        addRedeemCode("VIP7-2024", 7, 0, 365);
        addRedeemCode("VIP30-2024", 30, 0, 365);
        addRedeemCode("SCORE100-2024", 0, 100, 365);
        addRedeemCode("SCORE500-2024", 0, 500, 365);
        addRedeemCode("EXPIRED-2020", 7, 0, -1);
        RedeemCode disabled = new RedeemCode();
        disabled.code = "DISABLED-2024";
        disabled.vipDays = 7;
        disabled.expire = System.currentTimeMillis() + 365 * DAY_MS;
        disabled.disabled = true;
        codes.put(disabled.code, disabled);
    }

    void addRedeemCode(String code, int vipDays, int score, int validDays) {
        RedeemCode rc = new RedeemCode();
        rc.code = code;
        rc.vipDays = vipDays;
        rc.score = score;
        rc.expire = System.currentTimeMillis() + validDays * DAY_MS;
        codes.put(code, rc);
    }

    JSONObject handle(Request req) {
        String action = req.path.substring("/api/app/".length());
        if (action.startsWith("account/login/")) {
            return login(req, action.substring("account/login/".length()));
        }
        switch (action) {
            case "account/ping2":
                return StubServer.ok(null);
            case "account/ticket":
                return ticket(req);
            default:
                break;
        }
        Account acc = caller(req);
        if (acc == null) {
            return StubServer.fail(LOGIN_REQUIRED, "login required");
        }
        switch (action) {
            case "account/info":
                return StubServer.ok(userInfo(acc));
            case "account/signin":
                return signIn(acc);
            case "account/unregister":
                return unregister(acc);
            case "account/redeem":
                return redeem(acc, req.body.getString("code"));
            case "account/score/list":
                return scoreList(acc, req.body.getIntValue("page"));
            case "score/deduct":
                return deduct(acc, req.body.getIntValue("score"), req.body.getString("info"));
            default:
                return null;
        }
    }

    /**
     * The caller is the body's accountId; when a token header comes along it must be that
     * account's live token.
     */
    Account caller(Request req) {
        Long id = req.body.getLong("accountId");
        if (id == null) {
            return null;
        }
        Account acc = byId.get(id);
        if (acc == null) {
            return null;
        }
        if (req.token != null && !req.token.isEmpty()
                && !(req.token.equals(acc.token) && acc.tokenExpire > System.currentTimeMillis())) {
            return null;
        }
        return acc;
    }

    Account byId(long id) {
        return byId.get(id);
    }

    // ---- captcha ----

    byte[] newCaptcha(String client) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append(CAPTCHA_CHARS.charAt(random.nextInt(CAPTCHA_CHARS.length())));
        }
        String text = sb.toString();
        captchas.put(client, text);

        BufferedImage img = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, 120, 44);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(0xFFFFFF)));
            g.drawLine(random.nextInt(120), random.nextInt(44), random.nextInt(120), random.nextInt(44));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        for (int i = 0; i < text.length(); i++) {
            g.setColor(new Color(random.nextInt(0x808080)));
            g.drawString(String.valueOf(text.charAt(i)), 10 + i * 26, 32 + random.nextInt(6) - 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", out);
        return out.toByteArray();
    }

    String captchaFor(String client) {
        return captchas.get(client);
    }

    // ---- login ----

    /**
     * account/login/token: {accountId, token}. account/login/pwd: {account, password, captcha}; the
     * account is made on its first login. account/login/{wx|qq}: {code}; account/login/{google|
     * facebook}: {openId, name, avatar, ...}: the provider's code or id names the account.
     */
    private JSONObject login(Request req, String type) {
        JSONObject b = req.body;
        Account acc;
        switch (type) {
            case "token": {
                acc = byId.get(b.getLongValue("accountId"));
                String token = b.getString("token");
                if (acc == null || token == null || !token.equals(acc.token) || acc.tokenExpire < System.currentTimeMillis()) {
                    return StubServer.fail(LOGIN_REQUIRED, "token invalid");
                }
                break;
            }
            case "pwd": {
                String username = b.getString("account");
                String password = b.getString("password");
                String captcha = b.getString("captcha");
                String expected = captchas.remove(req.client);
                if (captcha == null || expected == null || !expected.equalsIgnoreCase(captcha.trim())) {
                    return StubServer.fail(CAPTCHA_WRONG, "captcha wrong");
                }
                if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) {
                    return StubServer.fail(PASSWORD_WRONG, "account or password empty");
                }
                username = username.trim();
                synchronized (byLogin) {
                    acc = byLogin.get("pwd:" + username);
                    if (acc == null) {
                        acc = newAccount("pwd:" + username, username);
                        acc.password = password;
                    }
                }
                if (!password.equals(acc.password)) {
                    return StubServer.fail(PASSWORD_WRONG, "password wrong");
                }
                issueToken(acc);
                break;
            }
            case "wx":
            case "qq":
            case "google":
            case "facebook": {
                String uid = first(b, "openId", "code");
                if (uid == null || uid.isEmpty()) {
                    return StubServer.fail(LOGIN_REQUIRED, "no uid");
                }
                synchronized (byLogin) {
                    acc = byLogin.get(type + ":" + uid);
                    if (acc == null) {
                        String name = b.getString("name");
                        acc = newAccount(type + ":" + uid, name != null ? name : type + "_" + uid);
                        if (b.getString("avatar") != null) {
                            acc.avatar = b.getString("avatar");
                        }
                        if (b.getString("gender") != null) {
                            acc.gender = b.getString("gender");
                        }
                    }
                }
                issueToken(acc);
                break;
            }
            default:
                return null;
        }
        readDevice(acc, b);
        return StubServer.ok(userInfo(acc));
    }

    private static String first(JSONObject b, String... keys) {
        for (String k : keys) {
            String v = b.getString(k);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private Account newAccount(String loginKey, String name) {
        Account acc = new Account();
        acc.id = ids.incrementAndGet();
        acc.username = name;
        acc.name = name;
        acc.gender = "UNKNOWN";
        acc.avatar = StubServer.baseUrl() + "/media/avatar_" + acc.id + ".png";
        byId.put(acc.id, acc);
        byLogin.put(loginKey, acc);
        return acc;
    }

    private void issueToken(Account acc) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        acc.token = sb.toString();
        acc.tokenExpire = System.currentTimeMillis() + TOKEN_LIFE_MS;
    }

    private static void readDevice(Account acc, JSONObject b) {
        Object di = b.get("deviceInfo");
        JSONObject d = null;
        if (di instanceof JSONObject) {
            d = (JSONObject) di;
        } else if (di instanceof String && ((String) di).startsWith("{")) {
            d = JSONObject.parseObject((String) di);
        }
        if (d != null) {
            if (d.getString("deviceId") != null) {
                acc.deviceId = d.getString("deviceId");
            }
            if (d.getString("deviceName") != null) {
                acc.deviceName = d.getString("deviceName");
            }
        }
    }

    JSONObject userInfo(Account acc) {
        long now = System.currentTimeMillis();
        boolean vip = acc.vipExpire > now;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("id", acc.id);
        o.put("deviceId", acc.deviceId);
        o.put("deviceName", acc.deviceName);
        o.put("vip", vip);
        o.put("score", acc.score);
        o.put("signIned", LocalDate.now().equals(acc.lastSignIn));
        o.put("continueSignInCount", acc.continueSignInCount);
        o.put("signScore", SIGN_SCORE);
        o.put("rewardAdScore", REWARD_AD_SCORE);
        o.put("vipDays", vip ? (int) ((acc.vipExpire - now + DAY_MS - 1) / DAY_MS) : 0);
        o.put("vipExpireDate", acc.vipExpire > 0 ? fmt.format(new Date(acc.vipExpire)) : null);
        JSONObject user = new JSONObject(new LinkedHashMap<>());
        user.put("avatar", acc.avatar);
        user.put("gender", acc.gender);
        user.put("id", acc.id);
        user.put("name", acc.name);
        user.put("status", "NORMAL");
        user.put("token", acc.token);
        user.put("tokenExpire", acc.tokenExpire);
        user.put("username", acc.username);
        o.put("user", user);
        return o;
    }

    // ---- ticket ----

    /** A one-line ticket for the media engine; tied to the caller when the body names one. */
    private JSONObject ticket(Request req) {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder("T");
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        Account acc = caller(req);
        tickets.put(sb.toString(), acc == null ? 0L : acc.id);
        return StubServer.ok(sb.toString());
    }

    // ---- sign-in, unregister ----

    private synchronized JSONObject signIn(Account acc) {
        LocalDate today = LocalDate.now();
        if (today.equals(acc.lastSignIn)) {
            return StubServer.fail(ALREADY_SIGNED_IN, "already signed in today");
        }
        acc.continueSignInCount = today.minusDays(1).equals(acc.lastSignIn) ? acc.continueSignInCount + 1 : 1;
        acc.lastSignIn = today;
        addScore(acc, SIGN_SCORE, "SIGN_IN", "sign in");
        return StubServer.ok(userInfo(acc));
    }

    private JSONObject unregister(Account acc) {
        byId.remove(acc.id);
        byLogin.values().removeIf(a -> a.id == acc.id);
        acc.token = null;
        return StubServer.ok(null);
    }

    // ---- redeem ----

    private synchronized JSONObject redeem(Account acc, String code) {
        RedeemCode rc = code == null ? null : codes.get(code.trim());
        long now = System.currentTimeMillis();
        if (rc == null) {
            return StubServer.fail(REDEEM_NO_SUCH_CODE, "no such code");
        }
        if (rc.usedBy != null) {
            return StubServer.fail(rc.usedBy == acc.id ? REDEEM_ONCE_PER_ACCOUNT : REDEEM_USED,
                    rc.usedBy == acc.id ? "code already used by this account" : "code already used");
        }
        if (rc.expire < now) {
            return StubServer.fail(REDEEM_EXPIRED, "code expired");
        }
        if (rc.disabled) {
            return StubServer.fail(REDEEM_DISABLED, "code disabled");
        }
        rc.usedBy = acc.id;
        if (rc.vipDays > 0) {
            addVipDays(acc, rc.vipDays);
        }
        if (rc.score > 0) {
            addScore(acc, rc.score, "REDEEM", "redeem " + rc.code);
        }
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("id", (long) Math.abs(rc.code.hashCode()));
        o.put("vipDays", rc.vipDays);
        o.put("earnScore", rc.score);
        o.put("expiredDate", rc.expire);
        o.put("appId", 1);
        o.put("accountId", acc.id);
        o.put("redeemDate", now);
        return StubServer.ok(o);
    }

    synchronized void addVipDays(Account acc, int days) {
        long now = System.currentTimeMillis();
        acc.vipExpire = Math.max(acc.vipExpire, now) + days * DAY_MS;
    }

    // ---- points ----

    synchronized void addScore(Account acc, int change, String type, String info) {
        acc.score += change;
        ScoreLog log = new ScoreLog();
        log.id = scoreLogs.size() + 1;
        log.accountId = acc.id;
        log.change = change;
        log.score = acc.score;
        log.type = type;
        log.info = info;
        log.created = System.currentTimeMillis();
        scoreLogs.add(log);
    }

    /** Takes points when the balance covers them; false leaves the account as it was. */
    synchronized boolean takeScore(Account acc, int score, String type, String info) {
        if (score < 0 || acc.score < score) {
            return false;
        }
        if (score > 0) {
            addScore(acc, -score, type, info);
        }
        return true;
    }

    private JSONObject deduct(Account acc, int score, String info) {
        if (!takeScore(acc, score, "DEDUCT", info)) {
            return StubServer.fail(NOT_ENOUGH_SCORE, "not enough score");
        }
        return StubServer.ok(acc.score);
    }

    /** Newest first, 20 a page, page numbers from 0. */
    private synchronized JSONObject scoreList(Account acc, int page) {
        List<ScoreLog> mine = new ArrayList<>();
        for (int i = scoreLogs.size() - 1; i >= 0; i--) {
            if (scoreLogs.get(i).accountId == acc.id) {
                mine.add(scoreLogs.get(i));
            }
        }
        JSONArray content = new JSONArray();
        int size = 20;
        for (int i = page * size; i < Math.min(mine.size(), (page + 1) * size); i++) {
            ScoreLog l = mine.get(i);
            JSONObject o = new JSONObject(new LinkedHashMap<>());
            o.put("id", l.id);
            o.put("accountId", l.accountId);
            o.put("chage", l.change);
            o.put("score", l.score);
            o.put("type", l.type);
            o.put("info", l.info);
            o.put("created", l.created);
            content.add(o);
        }
        return StubServer.ok(page(content, page, size, mine.size()));
    }

    static JSONObject page(JSONArray content, int page, int size, int total) {
        int totalPages = (total + size - 1) / size;
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("content", content);
        o.put("number", page);
        o.put("size", size);
        o.put("totalElements", total);
        o.put("totalPages", totalPages);
        o.put("last", page >= totalPages - 1);
        return o;
    }
}
