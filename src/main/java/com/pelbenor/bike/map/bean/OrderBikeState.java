/*
 * Holds a response payload of two date strings and a nested BikeVo, set and read through plain
 * accessors; it extends BaseBean and adds nothing beyond these fields and a debugging string.
 */
package com.pelbenor.bike.map.bean;

import com.pelbenor.bike.net.BaseBean;

/**
 * 扫描二维码，获取车的信息实体类
 */
public class OrderBikeState extends BaseBean {

    private String date;
    private String out_date;
    private BikeVo bikeVo;

    public String getDate() {
        return date;
    }
    public void setDate(String date) {
        this.date = date;
    }

    public String getOut_date() {
        return out_date;
    }
    public void setOut_date(String out_date) {
        this.out_date = out_date;
    }

    public BikeVo getBikeVo() {
        return bikeVo;
    }

    public void setBikeVo(BikeVo bikeVo) {
        this.bikeVo = bikeVo;
    }

    /**
     * The nested bikeVo is rendered through its own toString, and any null field prints as null.
     */
    @Override
    public String toString() {
        return "OrderBikeState{" +
                "date=" + date +
                ",out_date=" + out_date +
                ",bikeVo=" + bikeVo +
                '}';
    }
}
