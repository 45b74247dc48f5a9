/*
 * Result of a real-name verification submission: a result flag, a token and the deposit owed, each
 * a read-only string.
 */
package com.pelbenor.bike.login.Bean;

/**
 * 实名认证提交结果：result 1 成功，deposit 需交的押金
 */
public class RegistrationBean {

    private String result;
    private String token;
    private String deposit;

    public String getResult() {
        return result;
    }

    public String getToken() {
        return token;
    }

    public String getDeposit() {
        return deposit;
    }
}
