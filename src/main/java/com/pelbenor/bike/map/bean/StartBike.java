/*
 * Progress figures returned after each location upload during a ride, including the estimated fee
 * so far. All values are strings, so showing them as numbers or comparing them needs parsing
 * first.
 */
package com.pelbenor.bike.map.bean;

/**
 * 骑行中上传位置后返回的骑行信息
 */
public class StartBike {

    private String distance;//米
    private String duration;//分钟
    private String calorie;
    private String amount;//预计费用

    public String getDistance() {
        return distance;
    }

    public String getDuration() {
        return duration;
    }

    public String getCalorie() {
        return calorie;
    }

    public String getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "StartBike{distance=" + distance + ",duration=" + duration + ",calorie=" + calorie + ",amount=" + amount + '}';
    }
}
