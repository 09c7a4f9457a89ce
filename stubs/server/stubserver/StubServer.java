/*
 * Stand-in for the app's backend (the `/api/...` paths reached through HttpHelper, AccountManager,
 * PayManager, LoginPresenterImpl, the presenters and CosStorageHelper), plus the object store the
 * Tencent COS SDK stand-in moves files to and from, a page with media links for online detect
 * and the tutorial page and banner image (/static/...) the feature config links to.
 * JDK com.sun.net.httpserver only, bound to 127.0.0.1, all state in memory.
 *
 * Requests: the body is the JSON text encrypted by Bunker (HttpHelper.postJson); plain JSON text is
 * read too. The caller is the body's accountId (else the accountId header); a token header, when
 * sent, must be that account's. Replies: plain JSON (application/json, which app.http.HttpInterceptor
 * passes unchanged) {"status":0,"msg":"ok","data":...}, HTTP 200 for every answered call.
 *
 * Start: java -cp <test classes and libraries> stubserver.StubServer  [port]
 * or StubServer.start(port) / StubServer.stop() from tests. Port: system property stub.server.port,
 * default 18089.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.utils.Bunker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

public class StubServer {

    public static final int DEFAULT_PORT = 18089;

    private static HttpServer server;
    private static ExecutorService executor;
    private static int port;

    /** The state: new at every start, as a restarted server has it. */
    static Accounts accounts;
    static Shop shop;
    static MediaJobs media;

    public static void main(String[] args) throws IOException {
        int p = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.server.port", DEFAULT_PORT);
        start(p);
        System.out.println("StubServer listening on http://127.0.0.1:" + p);
    }

    public static synchronized void start(int listenPort) throws IOException {
        if (server != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        port = listenPort;
        accounts = new Accounts();
        shop = new Shop(accounts);
        media = new MediaJobs(accounts);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), listenPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", StubServer::handle);
        server.start();
    }

    /** Starts on the port named by stub.server.port (default 18089). */
    public static void start() throws IOException {
        start(Integer.getInteger("stub.server.port", DEFAULT_PORT));
    }

    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        executor.shutdownNow();
        media.shutdown();
        server = null;
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** The captcha text last issued to a client address, e.g. "127.0.0.1"; null when none is open. */
    public static String captchaFor(String clientAddress) {
        return accounts.captchaFor(clientAddress);
    }

    /** Adds a redeem code: VIP days and points it grants, valid for validDays from now. */
    public static void addRedeemCode(String code, int vipDays, int score, int validDays) {
        accounts.addRedeemCode(code, vipDays, score, validDays);
    }

    /** The bytes the object store holds under a key (a task output's path); null when none. */
    public static byte[] storedObject(String key) {
        return media.object(key);
    }

    /** The newest version the channel config offers (0: none, the installed one is newest) and its notes. */
    private static volatile long updateVersionCode = 0;
    private static volatile String updateInfo = "";

    /**
     * Offers a newer version at /static/update.apk (a stand-in package: the app's own APK can't be
     * built here); versionCode 0 withdraws it.
     */
    public static void offerUpdate(long versionCode, String info) {
        updateVersionCode = versionCode;
        updateInfo = info;
    }

    /** The page the feature config's tutorial item (tutorial_ad_item) opens. */
    private static final String TUTORIAL = "<!DOCTYPE html><html><head><title>Tutorial</title></head><body>"
            + "<h1>Tutorial</h1><p>Tap a tool, pick a file, set the options and tap OK. The result is saved"
            + " in the app's output folder; open it from the file library.</p></body></html>";

    /** The main screen's banner image (the feature config's carousel_ads): 16:9 with its title. */
    private static byte[] bannerImage() throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(640, 360, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(0x3F51B5));
        g.fillRect(0, 0, 640, 360);
        g.setColor(java.awt.Color.WHITE);
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 40));
        g.drawString("Sample media", 180, 195);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/cos/")) {
                media.handleCos(ex);
            } else if (path.startsWith("/media/")) {
                media.handleSample(ex);
            } else if (path.startsWith("/api/")) {
                handleApi(ex, path);
            } else if (path.equals("/static/tutorial.html")) {
                sendBytes(ex, 200, "text/html;charset=utf-8", TUTORIAL.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/static/banner.png")) {
                sendBytes(ex, 200, "image/png", bannerImage());
            } else if (path.equals("/static/update.apk") && updateVersionCode > 0) {
                sendBytes(ex, 200, "application/octet-stream",
                        ("stand-in update package, version " + updateVersionCode).getBytes(StandardCharsets.UTF_8));
            } else {
                sendText(ex, 404, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, fail(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static void handleApi(HttpExchange ex, String path) throws IOException {
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        switch (path) {
            case "/api/captcha":
                sendBytes(ex, 200, "image/gif", accounts.newCaptcha(client));
                return;
            case "/api/test/captcha":
                String text = accounts.captchaFor(client);
                sendJson(ex, text == null ? 404 : 200, text == null ? fail(404, "no captcha issued") : ok(text));
                return;
            default:
                break;
        }
        if (path.startsWith("/api/audioextractor/demo/")) {
            media.sendVoiceDemo(ex, path.substring("/api/audioextractor/demo/".length()));
            return;
        }

        JSONObject body = readBody(ex);
        String headerAccount = ex.getRequestHeaders().getFirst("accountId");
        if (!body.containsKey("accountId") && headerAccount != null) {
            body.put("accountId", headerAccount);
        }
        Request req = new Request(path, body, ex.getRequestHeaders().getFirst("token"), client);
        JSONObject reply;
        if (path.equals("/api/app/channel/config")) {
            reply = ok(channelConfig(body.getIntValue("channelId")));
        } else if (path.startsWith("/api/app/account/") || path.equals("/api/app/score/deduct")) {
            reply = accounts.handle(req);
        } else if (path.startsWith("/api/app/")) {
            reply = shop.handle(req);
        } else if (path.startsWith("/api/mediatask/") || path.startsWith("/api/audioextractor/")) {
            reply = media.handle(req);
        } else {
            reply = null;
        }
        if (reply == null) {
            sendJson(ex, 404, fail(404, "no such api: " + path));
            return;
        }
        sendJson(ex, 200, reply);
    }

    /**
     * The channel's settings that the welcome screen loads (WelcomePresenter.loadChannel): VIP on,
     * password, WeChat, QQ, Google and Facebook login, the Alipay, WeChat and Google Play pay
     * channels (their stand-ins never pay), links, the recommended apps and the newest version (the
     * installed one, so no update is offered, unless offerUpdate named a newer one).
     */
    static JSONObject channelConfig(int channelId) {
        JSONObject data = new JSONObject(true);
        data.put("channelId", channelId);
        data.put("vipEnabled", true);
        data.put("reviewMode", false);
        data.put("overseas", false);
        data.put("appName", "Video Compressor");
        data.put("supportEmail", "support@example.com");
        data.put("feedbackUrl", baseUrl() + "/media/about.html");
        data.put("helpUrl", baseUrl() + "/media/about.html");
        data.put("shareUrl", baseUrl() + "/media/about.html");
        data.put("userAgreementUrl", baseUrl() + "/media/about.html");
        data.put("pageSize", 10);
        JSONObject extras = new JSONObject(true);
        extras.put("currency_mark", "\uffe5");
        extras.put("can_ali_pay", true);
        extras.put("can_wx_pay", true);
        extras.put("can_google_pay", true);
        data.put("extras", extras);
        JSONObject loginTypes = new JSONObject(true);
        loginTypes.put("can_pwd_login", true);
        loginTypes.put("can_wx_login", true);
        loginTypes.put("can_qq_login", true);
        loginTypes.put("can_google_login", true);
        loginTypes.put("can_facebook_login", true);
        data.put("loginTypes", loginTypes);
        com.alibaba.fastjson.JSONArray apps = new com.alibaba.fastjson.JSONArray();
        JSONObject promo = new JSONObject(true);
        promo.put("type", 2);
        promo.put("title", "Sample media");
        promo.put("info", "Videos and sounds to try the tools with");
        promo.put("linkUrl", baseUrl() + "/media/page.html");
        apps.add(promo);
        data.put("apps", apps);
        data.put("versionCode", updateVersionCode);
        data.put("versionInfo", updateInfo);
        data.put("downloadUrl", updateVersionCode > 0 ? baseUrl() + "/static/update.apk" : "");
        return data;
    }

    /** API answers are JSON, errors too: a text/plain answer would be taken for encrypted text. */
    static void sendJson(HttpExchange ex, int code, JSONObject reply) throws IOException {
        sendBytes(ex, code, "application/json;charset=utf-8", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** One API call: its path, its decoded body, the token header, the client address. */
    static class Request {
        final String path;
        final JSONObject body;
        final String token;
        final String client;

        Request(String path, JSONObject body, String token, String client) {
            this.path = path;
            this.body = body;
            this.token = token;
            this.client = client;
        }
    }

    static JSONObject ok(Object data) {
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("status", 0);
        o.put("msg", "ok");
        o.put("data", data);
        return o;
    }

    static JSONObject fail(int status, String msg) {
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("status", status);
        o.put("msg", msg);
        o.put("data", null);
        return o;
    }

    /**
     * The body is Bunker text (one line) or plain JSON; a form or query string is read as fields.
     */
    static JSONObject readBody(HttpExchange ex) throws IOException {
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        JSONObject body = new JSONObject();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            body.putAll(parseForm(query));
        }
        if (text.isEmpty()) {
            return body;
        }
        if (!text.startsWith("{")) {
            try {
                text = new String(Bunker.xtdcbs(text), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                body.putAll(parseForm(text));
                return body;
            }
        }
        body.putAll(JSON.parseObject(text));
        return body;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void sendText(HttpExchange ex, int code, String text) throws IOException {
        sendBytes(ex, code, "text/plain;charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void sendBytes(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
