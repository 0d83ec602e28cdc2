package com.solvavio.bean;

/**
 * An order waiting for the server's check. PayActivity and PayDialog store it with Gson under
 * MyApplication.orderInfoKey, so the field names below are the keys of that JSON; renaming one
 * loses orders saved by an older build.
 */
public class PayOrderBean {
    /** 商品ID */
    int goodsId;
    /** 订单号 */
    String odreId;
    /** 支付方式, the PayType name */
    String payType;
    /** 金额 */
    float price;
    /** 下单用户 */
    String openId;
    /** 下单用户昵称 */
    String nickname;

    public int getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(int goodsId) {
        this.goodsId = goodsId;
    }

    public String getOdreId() {
        return odreId;
    }

    public void setOdreId(String odreId) {
        this.odreId = odreId;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
