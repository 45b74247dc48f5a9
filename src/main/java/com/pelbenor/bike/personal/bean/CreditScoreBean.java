/*
 * One entry in the credit history: the rule name, whether it adds or subtracts points, the point
 * count and the date, all kept as strings.
 */
package com.pelbenor.bike.personal.bean;

/**
 * 信用记录：rule_type 1 加分 2 减分
 */
public class CreditScoreBean {

    private String rule_name;
    private String rule_type;
    private String count;
    private String date;

    public String getRule_name() {
        return rule_name;
    }

    public String getRule_type() {
        return rule_type;
    }

    public String getCount() {
        return count;
    }

    public String getDate() {
        return date;
    }
}
