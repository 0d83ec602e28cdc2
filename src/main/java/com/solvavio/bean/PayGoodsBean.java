/*
 * Holds one membership plan from the pay server's goods list as plain fields with getters and
 * setters, and does no checking of its own.
 */
package com.solvavio.bean;

/**
 * One goods row of the pay server's list (pay_goods_list.jsp): a membership plan and its price.
 */
public class PayGoodsBean {
    /** 商品类型 */
    int type;
    /** 分类名称，如 "VIP会员" */
    String categoryName;
    /**
     * Stored exactly as given; nothing here rejects zero, negative or duplicate ids.
     */
    int goodsId;
    /** 价格（元） */
    float price;
    /** 描述 */
    String describe;
    /** 名称 */
    String name;

    public void setType(int type) {
        this.type = type;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(int goodsId) {
        this.goodsId = goodsId;
    }

    public float getPrice() {
        return price;
    }

    /**
     * Kept as a float with no rounding or range check, so a negative value is accepted and a value
     * like 0.1 is only approximate.
     */
    public void setPrice(float price) {
        this.price = price;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
