/*
 * One transaction record with its type, payment way and status codes, plus typeStr as ready
 * display text. It is Serializable, so a record can be put into an Intent extra.
 */
package com.pelbenor.bike.personal.bean;

import java.io.Serializable;

/**
 * 交易明细：type 1 骑行 2 充值 3 押金 4 押金退款；way 1 余额 2 微信 3 支付宝；status 0 失败 1 成功
 */
public class TransactionDetailBean implements Serializable {

    private String id;
    private String date;
    private String type;
    private String typeStr;
    private String amount;
    private String way;
    private String status;

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getTypeStr() {
        return typeStr;
    }

    public String getAmount() {
        return amount;
    }

    public String getWay() {
        return way;
    }

    public String getStatus() {
        return status;
    }
}
