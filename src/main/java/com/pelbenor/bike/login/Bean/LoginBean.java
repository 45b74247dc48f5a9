/*
 * Holds the user data returned by login: id, nickname, industry id, token, auth status, a
 * new-registration flag and a third-party id. All are strings that can only be read.
 */
package com.pelbenor.bike.login.Bean;

/**
 * 登录返回的用户信息
 */
public class LoginBean {

    private String uId;
    private String nickName;
    private String industryId;
    private String token;
    private String authStatus;
    private String isRegister;//1 是新注册的用户
    private String thirdId;

    public String getuId() {
        return uId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getIndustryId() {
        return industryId;
    }

    public String getToken() {
        return token;
    }

    public String getAuthStatus() {
        return authStatus;
    }

    public String getIsRegister() {
        return isRegister;
    }

    public String getThirdId() {
        return thirdId;
    }

    @Override
    public String toString() {
        // Lists every field except industryId.
        return "LoginBean{uId=" + uId + ",nickName=" + nickName + ",token=" + token + ",authStatus=" + authStatus
                + ",isRegister=" + isRegister + ",thirdId=" + thirdId + '}';
    }
}
