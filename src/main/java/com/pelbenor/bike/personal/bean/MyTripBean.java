/*
 * One row of the trip list: status, date and amount, with the ride's details in a
 * FinishBikeState.BikeUseVo.
 */
package com.pelbenor.bike.personal.bean;

import com.pelbenor.bike.map.bean.FinishBikeState;

/**
 * 我的行程：status 0 未支付 1 已完成
 */
public class MyTripBean {

    private String status;
    private String date;
    private String amount;
    private FinishBikeState.BikeUseVo bikeUseVo;

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public String getAmount() {
        return amount;
    }

    public FinishBikeState.BikeUseVo getBikeUseVo() {
        return bikeUseVo;
    }
}
