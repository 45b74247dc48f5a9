/*
 * A snapshot of a ride in progress when the home screen opens: distance, duration and calorie as
 * strings, plus the bike being ridden. toString nests BikeVo's own output for logging.
 */
package com.pelbenor.bike.map.bean;

/**
 * 进入首页时正在骑行的状态
 */
public class RunBikeState {

    private String distance;//米
    private String duration;//分钟
    private String calorie;
    private BikeVo bikeVo;

    public String getDistance() {
        return distance;
    }

    public String getDuration() {
        return duration;
    }

    public String getCalorie() {
        return calorie;
    }

    public BikeVo getBikeVo() {
        return bikeVo;
    }

    @Override
    public String toString() {
        return "RunBikeState{distance=" + distance + ",duration=" + duration + ",calorie=" + calorie + ",bikeVo=" + bikeVo + '}';
    }
}
