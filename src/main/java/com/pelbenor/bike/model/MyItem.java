/*
 * Represents one bike marker on the map. The position is fixed at construction, while the number,
 * price, red-packet flag and rule values are filled in through setters. It flattens into one
 * object the data that NearbyBike spreads over a bike and its nested RedpackRuleVo.
 */
package com.pelbenor.bike.model;

import com.amap.api.maps.model.LatLng;

/**
 * @description 地图上的一辆单车（一个标记点）
 */
public class MyItem {

    /**
     * Final and set only in the constructor, so an item's position never changes; a bike at a new
     * spot needs a new item.
     */
    private final LatLng mPosition;
    private String number;
    private String price;//每个计费时段的价格（元）
    private int bid;
    private int typeCount;//计费时段（分钟）
    private int readpack;//1 红包车
    /**
     * These three copy the red-packet rules. They keep the defaults 0, 0 and null until their
     * setters are called.
     */
    private int free_use_time;
    private int least_use_time;
    private String max_amount;

    public MyItem(LatLng latLng) {
        mPosition = latLng;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getBid() {
        return bid;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public int getTypeCount() {
        return typeCount;
    }

    public void setTypeCount(int typeCount) {
        this.typeCount = typeCount;
    }

    public int getReadpack() {
        return readpack;
    }

    public void setReadpack(int readpack) {
        this.readpack = readpack;
    }

    public int getFree_use_time() {
        return free_use_time;
    }

    public void setFree_use_time(int free_use_time) {
        this.free_use_time = free_use_time;
    }

    public int getLeast_use_time() {
        return least_use_time;
    }

    public void setLeast_use_time(int least_use_time) {
        this.least_use_time = least_use_time;
    }

    public String getMax_amount() {
        return max_amount;
    }

    public void setMax_amount(String max_amount) {
        this.max_amount = max_amount;
    }
}
