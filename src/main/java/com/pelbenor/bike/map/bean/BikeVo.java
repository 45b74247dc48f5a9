/*
 * Carries a bike's number and price as read-only strings. It is Serializable, so it can go into an
 * Intent extra, and toString prints both fields for logging.
 */
package com.pelbenor.bike.map.bean;

import java.io.Serializable;

/**
 * 单车信息
 */
public class BikeVo implements Serializable {

    private String number;
    private String price;

    public String getNumber() {
        return number;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "BikeVo{number=" + number + ",price=" + price + '}';
    }
}
