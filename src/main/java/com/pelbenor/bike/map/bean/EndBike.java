/*
 * Groups the result of locking a ride: the trade, any red packet and the coupon used. It reuses
 * the nested trade and red-packet types of FinishBikeState. Its toString prints only the trade, so
 * log lines leave out the red packet and the coupon.
 */
package com.pelbenor.bike.map.bean;

import com.pelbenor.bike.personal.bean.MyRewardsBean;

import java.io.Serializable;

/**
 * 骑行中锁车后返回的行程
 */
public class EndBike implements Serializable {

    private FinishBikeState.TradeVo tradeVo;
    private FinishBikeState.RedpackVo redpackVo;
    private MyRewardsBean couponVo;

    public FinishBikeState.TradeVo getTradeVo() {
        return tradeVo;
    }

    public FinishBikeState.RedpackVo getRedpackVo() {
        return redpackVo;
    }

    public MyRewardsBean getCouponVo() {
        return couponVo;
    }

    @Override
    public String toString() {
        return "EndBike{tradeVo=" + tradeVo + '}';
    }
}
