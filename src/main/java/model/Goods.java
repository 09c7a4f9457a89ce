package model;

import com.alibaba.fastjson.JSONObject;

import app.media.TypedEntry;

/**
 * One goods record from the server: a VIP plan, a donation option or a points-mall item. Prices are
 * in cents, the discount in percent (100 = no discount).
 */
public class Goods implements TypedEntry {
    private Long id;
    private String name;
    private String description;
    private String image;
    private Integer cashPrice;
    private Integer discount;
    private Integer score;
    private Integer pointsPrice;
    private Integer stock;

    /**
     * Keys: id, name, description, image, cashPrice, discount, score (points needed),
     * pointsPrice (cash added when paying with points), stock. Absent keys read as null.
     */
    public Goods(JSONObject json) {
        id = json.getLong("id");
        name = json.getString("name");
        description = json.getString("description");
        image = json.getString("image");
        cashPrice = json.getInteger("cashPrice");
        discount = json.getInteger("discount");
        score = json.getInteger("score");
        pointsPrice = json.getInteger("pointsPrice");
        stock = json.getInteger("stock");
    }

    /**
     * Row type 1 in the points-mall grid.
     */
    @Override
    public int getType() {
        return 1;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public Integer getCashPrice() {
        return cashPrice;
    }

    public Integer getDiscount() {
        return discount;
    }

    public Integer getScore() {
        return score;
    }

    public Integer getPointsPrice() {
        return pointsPrice;
    }

    public Integer getStock() {
        return stock;
    }
}
