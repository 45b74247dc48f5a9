/*
 * One top-up option with its amount and gift. click is the only field with a setter and holds the
 * list's selection state on the client.
 */
package com.pelbenor.bike.personal.bean;

/**
 * 充值金额：gift 赠送金额（整数）
 */
public class MoneyBean {

    private String id;
    private String amount;
    private String gift;
    private boolean click;//是否选中

    public String getId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public String getGift() {
        return gift;
    }

    public boolean isClick() {
        return click;
    }

    public void setClick(boolean click) {
        this.click = click;
    }
}
