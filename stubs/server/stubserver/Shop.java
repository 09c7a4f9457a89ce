/*
 * Part of the backend stand-in (see StubServer): goods and orders. Orders are created and stay
 * WAITING_PAY: no stand-in pays them (Google Play pays one only when a test put a purchase in the
 * billing stand-in); a mall order paid with points takes them at once and, without a cash part,
 * is paid by them. Cancel closes a waiting order and gives its points back.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import stubserver.Accounts.Account;
import stubserver.StubServer.Request;

class Shop {

    static final int OUT_OF_STOCK = 100005;
    static final int NO_SUCH_THING = 100404;

    static class Goods {
        long id;
        String type;
        String name;
        String description;
        String image;
        int cashPrice;
        Integer score;
        Integer pointsPrice;
        Integer discount = 100;
        int stock;
        int vipDays;
    }

    static class Order {
        long id;
        String tradeNo;
        long accountId;
        long goodsId;
        String goodsType;
        String title;
        String icon;
        int fee;
        int points;
        int vipDays;
        boolean useScore;
        String payMethod;
        String status;
        String name;
        String cell;
        String address;
        String comments;
        long created;
    }

    private final Accounts accounts;
    private final Map<Long, Goods> goods = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new ConcurrentHashMap<>();
    private final AtomicLong orderIds = new AtomicLong(0);

    Shop(Accounts accounts) {
        this.accounts = accounts;
        addGoods(1, "VIP", "VIP 1 month", "30 days of VIP", 1800, null, null, 100, 9999, 30);
        addGoods(2, "VIP", "VIP 1 year", "365 days of VIP", 12800, null, null, 80, 9999, 365);
        addGoods(11, "MALL", "Phone stand", "A folding phone stand", 990, 500, 0, 100, 20, 0);
        addGoods(12, "MALL", "USB cable", "One metre USB-C cable", 590, 300, 100, 100, 0, 0);
        addGoods(21, "DONATE", "A cup of coffee", "Buy the developers a coffee", 600, null, null, 100, 9999, 0);
        // no discount given: the full price
        addGoods(22, "DONATE", "A lunch", "Buy the developers a lunch", 2000, null, null, null, 9999, 0);
    }

    /** score: points needed to pay with points; pointsPrice: the cash paid along with them. */
    private void addGoods(long id, String type, String name, String desc, int cash, Integer score, Integer pointsPrice, Integer discount, int stock, int vipDays) {
        Goods g = new Goods();
        g.id = id;
        g.type = type;
        g.name = name;
        g.description = desc;
        g.image = "/media/goods_" + id + ".png";
        g.cashPrice = cash;
        g.score = score;
        g.pointsPrice = pointsPrice;
        g.discount = discount;
        g.stock = stock;
        g.vipDays = vipDays;
        goods.put(id, g);
    }

    JSONObject handle(Request req) {
        JSONObject b = req.body;
        String action = req.path.substring("/api/app/".length());
        switch (action) {
            case "goods": {
                JSONArray arr = new JSONArray();
                for (Goods g : goods.values()) {
                    if (g.type.equalsIgnoreCase(b.getString("type"))) {
                        arr.add(goodsJson(g));
                    }
                }
                return StubServer.ok(arr);
            }
            case "goods/detail": {
                Goods g = goods.get(b.getLongValue("id"));
                return g == null ? StubServer.fail(NO_SUCH_THING, "no such goods") : StubServer.ok(goodsJson(g));
            }
            case "donate/order/create":
                // accountId 0 is an anonymous donation.
                if (b.getLongValue("accountId") == 0) {
                    return donate(null, b);
                }
                break;
            case "order/google/notify":
                return googleNotify(b);
            default:
                break;
        }
        Account acc = accounts.caller(req);
        if (acc == null) {
            return StubServer.fail(Accounts.LOGIN_REQUIRED, "login required");
        }
        switch (action) {
            case "order/detail": {
                Order o = orders.get(b.getLongValue("orderId"));
                if (o == null || o.accountId != acc.id) {
                    return StubServer.fail(NO_SUCH_THING, "no such order");
                }
                return StubServer.ok(orderJson(o));
            }
            case "order/recent": {
                List<Order> mine = new ArrayList<>();
                for (Order o : orders.values()) {
                    if (o.accountId == acc.id) {
                        mine.add(o);
                    }
                }
                mine.sort((x, y) -> Long.compare(y.id, x.id));
                JSONArray arr = new JSONArray();
                for (Order o : mine) {
                    arr.add(orderJson(o));
                }
                return StubServer.ok(arr);
            }
            case "order/cancel": {
                Order o = orders.get(b.getLongValue("orderId"));
                if (o == null || o.accountId != acc.id) {
                    return StubServer.fail(NO_SUCH_THING, "no such order");
                }
                if ("WAITING_PAY".equals(o.status)) {
                    o.status = "CLOSED";
                    if (o.points > 0) {
                        accounts.addScore(acc, o.points, "MALL", o.title);
                    }
                }
                return StubServer.ok(orderJson(o));
            }
            case "vip/order/create": {
                Goods g = goods.get(b.getLongValue("goodsId"));
                if (g == null || !"VIP".equals(g.type)) {
                    return StubServer.fail(NO_SUCH_THING, "no such goods");
                }
                Order o = newOrder(acc.id, g, b.getString("payMethod"));
                o.fee = g.cashPrice * g.discount / 100;
                o.vipDays = g.vipDays;
                return StubServer.ok(orderJson(o));
            }
            case "mall/order/create": {
                Goods g = goods.get(b.getLongValue("goodsId"));
                if (g == null || !"MALL".equals(g.type)) {
                    return StubServer.fail(NO_SUCH_THING, "no such goods");
                }
                if (g.stock <= 0) {
                    return StubServer.fail(OUT_OF_STOCK, "out of stock");
                }
                boolean useScore = b.getBooleanValue("useScore");
                if (useScore && (g.score == null || !accounts.takeScore(acc, g.score, "MALL", g.name))) {
                    return StubServer.fail(Accounts.NOT_ENOUGH_SCORE, "not enough score");
                }
                Order o = newOrder(acc.id, g, b.getString("payMethod"));
                o.useScore = useScore;
                o.fee = useScore ? g.pointsPrice : g.cashPrice * g.discount / 100;
                o.points = useScore ? g.score : 0;
                // The points are taken with the order: one without a cash part is paid by them.
                if (useScore && o.fee == 0) {
                    o.status = "PAYED";
                }
                o.name = b.getString("name");
                o.cell = b.getString("cell");
                o.address = b.getString("address");
                o.comments = b.getString("comments");
                return StubServer.ok(orderJson(o));
            }
            case "donate/order/create":
                return donate(acc, b);
            default:
                return null;
        }
    }

    /**
     * Google Play's purchase of an order, as GooglePayChannel reports it: the purchase names the
     * order's trade number (obfuscatedProfileId) and account. A purchased (not pending) one pays the
     * waiting order and gives its VIP days and points. The store's signature can't be checked here.
     */
    private JSONObject googleNotify(JSONObject b) {
        JSONObject purchase = JSONObject.parseObject(b.getString("purchaseJson"));
        if (purchase == null || purchase.getIntValue("purchaseState") == 4) {
            return StubServer.fail(NO_SUCH_THING, "no purchase");
        }
        for (Order o : orders.values()) {
            if (o.tradeNo.equals(purchase.getString("obfuscatedProfileId"))
                    && String.valueOf(o.accountId).equals(purchase.getString("obfuscatedAccountId"))
                    && "GOOGLE_PLAY".equals(o.payMethod)) {
                Account acc = accounts.byId(o.accountId);
                if ("WAITING_PAY".equals(o.status) && acc != null) {
                    o.status = "PAYED";
                    if (o.vipDays > 0) {
                        accounts.addVipDays(acc, o.vipDays);
                    }
                }
                return StubServer.ok(orderJson(o));
            }
        }
        return StubServer.fail(NO_SUCH_THING, "no such order");
    }

    private JSONObject donate(Account acc, JSONObject b) {
        Goods g = goods.get(b.getLongValue("goodsId"));
        Order o = newOrder(acc == null ? 0 : acc.id, g, b.getString("payMethod"));
        o.goodsType = "DONATE";
        o.title = b.getString("title") != null ? b.getString("title") : o.title;
        o.icon = b.getString("icon") != null ? b.getString("icon") : o.icon;
        o.fee = b.getIntValue("fee");
        return StubServer.ok(orderJson(o));
    }

    private Order newOrder(long accountId, Goods g, String payMethod) {
        Order o = new Order();
        o.id = orderIds.incrementAndGet();
        o.tradeNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", o.id);
        o.accountId = accountId;
        if (g != null) {
            o.goodsId = g.id;
            o.goodsType = g.type;
            o.title = g.name;
            o.icon = g.image;
        }
        o.payMethod = payMethod;
        o.status = "WAITING_PAY";
        o.created = System.currentTimeMillis();
        orders.put(o.id, o);
        return o;
    }

    /** Images are served by this server; a path is given with its base. */
    static String absolute(String url) {
        return url != null && url.startsWith("/") ? StubServer.baseUrl() + url : url;
    }

    static JSONObject goodsJson(Goods g) {
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("id", g.id);
        o.put("type", g.type);
        o.put("name", g.name);
        o.put("description", g.description);
        o.put("image", absolute(g.image));
        o.put("cashPrice", g.cashPrice);
        o.put("score", g.score);
        o.put("pointsPrice", g.pointsPrice);
        o.put("discount", g.discount);
        o.put("stock", g.stock);
        o.put("vipDays", g.vipDays);
        return o;
    }

    static JSONObject orderJson(Order r) {
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("id", r.id);
        o.put("tradeNo", r.tradeNo);
        o.put("accountId", r.accountId);
        o.put("goodsId", r.goodsId);
        o.put("goodsType", r.goodsType);
        o.put("title", r.title);
        o.put("icon", absolute(r.icon));
        o.put("fee", r.fee);
        o.put("points", r.points);
        o.put("vipDays", r.vipDays);
        o.put("useScore", r.useScore);
        o.put("payMethod", r.payMethod);
        o.put("status", r.status);
        o.put("name", r.name);
        o.put("cell", r.cell);
        o.put("address", r.address);
        o.put("comments", r.comments);
        o.put("created", r.created);
        if ("GOOGLE_PLAY".equals(r.payMethod)) {
            // the product Play sells for this goods, and where the app reports the purchase
            o.put("googleSku", "goods_" + r.goodsId);
            o.put("googleSkuType", "INAPP");
            o.put("googleCallbackUrl", StubServer.baseUrl() + "/api/app/order/google/notify");
        }
        return o;
    }
}
