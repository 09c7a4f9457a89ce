package models;

import java.util.Date;

import adapter.BaseListAdapter;
import app.core.App;
import app.core.StringIds;
import model.Order;

/**
 * One row of the order list: an order (type 0) or an ad row (type 1, no order).
 */
public class OrderItem implements BaseListAdapter.AttemptCounter {
    private final int type;
    private final Order order;

    public OrderItem(Order order) {
        this.type = 0;
        this.order = order;
    }

    public OrderItem(int type) {
        this.type = type;
        this.order = null;
    }

    @Override
    public int getType() {
        return type;
    }

    public String getIconUrl() {
        return order.getIcon();
    }

    public String getTitle() {
        return order.getTitle();
    }

    /**
     * The amount paid, in cents.
     */
    public int getAmount() {
        return order.getFee();
    }

    /**
     * What the order gave: VIP days and points, one line each; empty when it gave neither.
     */
    public String getRemark(App app) {
        StringBuilder sb = new StringBuilder();
        if (order.getVipDays() != null && order.getVipDays() > 0) {
            sb.append(app.getString(StringIds.vipDaysFormat, order.getVipDays()));
        }
        if (order.getPoints() != null && order.getPoints() > 0) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(app.getString(StringIds.pointsFormat, order.getPoints()));
        }
        return sb.toString();
    }

    public String getOrderNo() {
        return order.getTradeNo();
    }

    public String getNote() {
        return order.getComments();
    }

    public String getExpressInfo() {
        return order.getExpressInfo();
    }

    public String getExpressNo() {
        return order.getExpressNo();
    }

    public Date getCreateTime() {
        return order.getCreateTime();
    }

    public String getPayMethod() {
        return order.getPayMethod();
    }

    public String getStatus() {
        return order.getStatus();
    }
}
