/*
 * Describes one bike near the user, with its pricing, position and red-packet rules. Latitude and
 * longitude are stored as doubles and are only combined into a map LatLng when asked for.
 */
package com.pelbenor.bike.map.bean;

import com.amap.api.maps.model.LatLng;

/**
 * 附近的单车
 */
public class NearbyBike {

    private int bid;
    private String number;
    /**
     * With price "1" and typeCount 30, each 30-minute billing period costs 1 yuan.
     */
    private String price;//每个计费时段的价格（元）
    private int typeCount;//计费时段（分钟）
    private double lat;
    private double lng;
    private int readpack;//1 红包车
    private RedpackRuleVo redpackRuleVo;

    public int getBid() {
        return bid;
    }

    public String getNumber() {
        return number;
    }

    public String getPrice() {
        return price;
    }

    public int getTypeCount() {
        return typeCount;
    }

    /**
     * Builds a new LatLng on every call rather than caching one.
     */
    public LatLng getPosition() {
        return new LatLng(lat, lng);
    }

    public int getReadpack() {
        return readpack;
    }

    public RedpackRuleVo getRedpackRuleVo() {
        return redpackRuleVo;
    }

    /**
     * 红包车规则
     */
    public static class RedpackRuleVo {

        private int free_use_time;//免费骑行的分钟数
        private int least_use_time;//领红包至少骑行的分钟数
        private String max_amount;//红包最高金额

        public int getFree_use_time() {
            return free_use_time;
        }

        public int getLeast_use_time() {
            return least_use_time;
        }

        public String getMax_amount() {
            return max_amount;
        }
    }
}
