/*
 * Models a finished ride in three parts: the trade, a red packet and a coupon. The trade carries
 * the amount and payment status and wraps the ride itself. The static nested TradeVo, BikeUseVo
 * and RedpackVo are reused by EndBike, DealDetailsBean and MyTripBean, so changing their fields
 * affects all of them. Every field is a String read through a getter, so callers must parse values
 * such as amount or distance before doing arithmetic.
 */
package com.pelbenor.bike.map.bean;

import com.pelbenor.bike.personal.bean.MyRewardsBean;

import java.io.Serializable;

/**
 * 进入首页时已结束但未支付的行程
 */
public class FinishBikeState implements Serializable {

    private TradeVo tradeVo;
    private RedpackVo redpackVo;//本次骑行得到的红包
    private MyRewardsBean couponVo;//本次骑行用的优惠券

    public TradeVo getTradeVo() {
        return tradeVo;
    }

    public RedpackVo getRedpackVo() {
        return redpackVo;
    }

    public MyRewardsBean getCouponVo() {
        return couponVo;
    }

    @Override
    public String toString() {
        return "FinishBikeState{tradeVo=" + tradeVo + '}';
    }

    /**
     * 行程的交易：amount 费用，status 0 未支付 1 已支付
     */
    public static class TradeVo implements Serializable {

        private String amount;
        private String status;
        private BikeUseVo bikeUseVo;

        public String getAmount() {
            return amount;
        }

        public String getStatus() {
            return status;
        }

        public BikeUseVo getBikeUseVo() {
            return bikeUseVo;
        }

        @Override
        public String toString() {
            // Printing a TradeVo also prints its BikeUseVo through that class's own toString,
            // giving nested output such as TradeVo{amount=2,status=0,bikeUseVo=BikeUseVo{id=...}}.
            return "TradeVo{amount=" + amount + ",status=" + status + ",bikeUseVo=" + bikeUseVo + '}';
        }
    }

    /**
     * 一次骑行：时间为秒，距离为米，时长为分钟，orbit 为 "纬度,经度;纬度,经度..."
     */
    public static class BikeUseVo implements Serializable {

        private String id;
        private String number;
        private String startTime;
        private String endTime;
        private String distance;
        private String duration;
        private String calorie;
        /**
         * Kept as one raw string. Splitting on ';' and then on ',' gives one latitude and
         * longitude pair per point, so "30.1,120.2;30.2,120.3" yields two points.
         */
        private String orbit;
        /**
         * Start and end coordinates are strings, not numbers, so they must be parsed before
         * building a map position.
         */
        private String startLat;
        private String startLng;
        private String endLat;
        private String endLng;

        public String getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getDistance() {
            return distance;
        }

        public String getDuration() {
            return duration;
        }

        public String getCalorie() {
            return calorie;
        }

        public String getOrbit() {
            return orbit;
        }

        public String getStartLat() {
            return startLat;
        }

        public String getStartLng() {
            return startLng;
        }

        public String getEndLat() {
            return endLat;
        }

        public String getEndLng() {
            return endLng;
        }

        @Override
        public String toString() {
            // Leaves out the times, calorie, orbit and coordinates, which keeps log lines short
            // even when the orbit holds many points.
            return "BikeUseVo{id=" + id + ",number=" + number + ",distance=" + distance + ",duration=" + duration + '}';
        }
    }

    /**
     * The red packet earned on the ride; its amount is kept as a string.
     */
    public static class RedpackVo implements Serializable {

        private String amount;

        public String getAmount() {
            return amount;
        }
    }
}
