/*
 * The detail of one ride trade together with the coupon used. It reuses FinishBikeState.TradeVo,
 * so the ride data sits nested inside the trade.
 */
package com.pelbenor.bike.personal.bean;

import com.pelbenor.bike.map.bean.FinishBikeState;

import java.io.Serializable;

/**
 * 交易详情（骑行行程）
 */
public class DealDetailsBean implements Serializable {

    private FinishBikeState.TradeVo tradeVo;
    private MyRewardsBean couponVo;

    public FinishBikeState.TradeVo getTradeVo() {
        return tradeVo;
    }

    public MyRewardsBean getCouponVo() {
        return couponVo;
    }
}
