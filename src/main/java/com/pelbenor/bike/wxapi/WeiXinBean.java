/*
 * A single process-wide holder for WeChat payment parameters. Callers fill it through the setters,
 * and later readers reach the same object through getInstance(). Nothing resets the fields, so
 * each value stays until it is set again.
 */
package com.pelbenor.bike.wxapi;

/**
 * 微信下单返回的支付参数（服务器返回的xml），支付结果页用tradeNo查询
 */
public class WeiXinBean {

    private static WeiXinBean instance;

    private String appid;
    private String noncestr;
    private String packageValue;
    private String partnerid;
    private String prepayid;
    private String timestamp;
    private String tradeNo;
    private String sign;

    private WeiXinBean() {
    }

    /**
     * Being synchronized ensures that concurrent first calls create only one instance.
     */
    public static synchronized WeiXinBean getInstance() {
        if (instance == null) {
            instance = new WeiXinBean();
        }
        return instance;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public void setNoncestr(String noncestr) {
        this.noncestr = noncestr;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public void setPackageValue(String packageValue) {
        this.packageValue = packageValue;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public void setPartnerid(String partnerid) {
        this.partnerid = partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public void setPrepayid(String prepayid) {
        this.prepayid = prepayid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
