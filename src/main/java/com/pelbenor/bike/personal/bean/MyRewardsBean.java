/*
 * A coupon the user owns: its expiry, its used flag and the coupon's name, type and value. What
 * value means depends on type: a discount for type 1 and a money amount for type 2.
 */
package com.pelbenor.bike.personal.bean;

import java.io.Serializable;

/**
 * 我的优惠券：end_time 为秒，used 1 已使用
 */
public class MyRewardsBean implements Serializable {

    /**
     * Given in seconds, so it must be multiplied by 1000 before building a java.util.Date from it.
     */
    private String end_time;
    private String used;
    private CouponVo couponVo;

    public String getEnd_time() {
        return end_time;
    }

    public String getUsed() {
        return used;
    }

    public CouponVo getCouponVo() {
        return couponVo;
    }

    /**
     * 优惠券：type 1 折扣 2 金额 3、4 免费
     */
    public static class CouponVo implements Serializable {

        private String name;
        private String type;
        private String value;

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }
}
