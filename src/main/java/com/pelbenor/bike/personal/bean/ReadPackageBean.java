/*
 * A red-packet balance with its withdrawal threshold and monthly withdrawal count, all kept as
 * strings.
 */
package com.pelbenor.bike.personal.bean;

/**
 * 我的红包：minAmount 满多少可提现，cashCount 每月可提现次数
 */
public class ReadPackageBean {

    private String amount;
    private String minAmount;
    private String cashCount;

    public String getAmount() {
        return amount;
    }

    public String getMinAmount() {
        return minAmount;
    }

    public String getCashCount() {
        return cashCount;
    }
}
